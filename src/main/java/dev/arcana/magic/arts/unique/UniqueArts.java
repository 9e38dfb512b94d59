/*
 * Gathers the three one-off arts into a fresh list and checks that each style sits in the reserved
 * band and is not shared with another art. It also collects each art's debug state for a player
 * under fixed keys.
 */
package dev.arcana.magic.arts.unique;

import dev.arcana.magic.arts.Art;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.server.level.ServerPlayer;

/**
 * The registry of one-off arts.
 */
public final class UniqueArts {
    private UniqueArts() {}

    public static final int FIRST_STYLE = 521;

    public static final int LAST_STYLE = 530;

    public static List<Art> all() {
        var out = new ArrayList<Art>();
        out.add(HeartUnbound.ART);
        out.add(Glintblood.ART);
        out.add(TheOneIWas.ART);
        // each style must lie in this band and be used only once
        var seen = new HashSet<Integer>();
        for (var a : out) {
            // Bounds are inclusive, so 521 and 530 pass and 520 fails. A second art reusing 525
            // fails because seen.add returns false, and the first failure throws.
            if (a.style() < FIRST_STYLE || a.style() > LAST_STYLE || !seen.add(a.style())) {
                throw new IllegalStateException(
                        "UniqueArts: style " + a.style() + " of " + a.id() + " is outside " + FIRST_STYLE + "-"
                                + LAST_STYLE + " or used twice");
            }
        }
        return out;
    }

    /** Debug state of each unique art for the player. */
    public static Map<String, Object> debug(ServerPlayer p) {
        // Insertion order keeps the keys in the same order as all().
        var out = new LinkedHashMap<String, Object>();
        out.put("heartUnbound", HeartUnbound.debug(p));
        out.put("glintblood", Glintblood.debug(p));
        out.put("theOneIWas", TheOneIWas.debug(p));
        return out;
    }
}
