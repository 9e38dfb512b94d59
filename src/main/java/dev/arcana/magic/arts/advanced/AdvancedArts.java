/*
 * Gathers the five advanced Arts into one list and rejects the whole set with
 * IllegalStateException unless every style number lies between FIRST_STYLE and LAST_STYLE and
 * appears only once; it also collects each Art's per-player debug map under a fixed key order.
 */
package dev.arcana.magic.arts.advanced;

import dev.arcana.magic.arts.Art;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.server.level.ServerPlayer;

/** All advanced Arts in one table. */
public final class AdvancedArts {

    private AdvancedArts() {
    }

    /**
     * These are the inclusive bounds of the style numbers reserved for advanced Arts, and all()
     * enforces them.
     */
    public static final int FIRST_STYLE = 701;
    public static final int LAST_STYLE = 710;

    public static List<Art> all() {
        List<Art> out = new ArrayList<>();
        out.add(QuarryBlade.ART);
        out.add(Stormleash.ART);
        out.add(KeystoneSight.ART);
        out.add(CrystalCovenant.ART);
        out.add(FrostlineRoad.ART);
        Set<Integer> seen = new HashSet<>();
        for (Art art : out) {
            // seen.add returns false for a repeated style, so one test covers both the range and
            // duplicates; for example, two Arts at 703 fail on the second one.
            if (art.style() < FIRST_STYLE || art.style() > LAST_STYLE || !seen.add(art.style())) {
                throw new IllegalStateException("AdvancedArts: style " + art.style() + " of " + art.id()
                        + " is outside 701-710 or used twice");
            }
        }
        return out;
    }

    public static Map<String, Object> debug(ServerPlayer p) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("quarryBlade", QuarryBlade.debug(p));
        out.put("stormleash", Stormleash.debug(p));
        out.put("keystoneSight", KeystoneSight.debug(p));
        out.put("crystalCovenant", CrystalCovenant.debug(p));
        out.put("frostlineRoad", FrostlineRoad.debug(p));
        return out;
    }
}
