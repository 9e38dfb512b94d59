/*
 * Builds the list of god-tier arts and a per-player debug map for them; all() rejects the whole
 * list if any style clashes or falls out of range.
 */
package dev.arcana.magic.arts.godtier;

import dev.arcana.magic.arts.Art;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.server.level.ServerPlayer;

/** God-tier arts; each must use its own style within {@link #FIRST_STYLE}-{@link #LAST_STYLE}. */
public final class GodTierArts {
    public static final int FIRST_STYLE = 421;
    public static final int LAST_STYLE = 430;

    public static List<Art> all() {
        List<Art> out = new ArrayList<>();
        out.add(WorldseedRecall.ART);
        // HashSet.add returns false on a repeated style, so a second art claiming a style trips
        // the same exception as an out-of-range one, such as 431.
        Set<Integer> seen = new HashSet<>();
        for (Art art : out) {
            if (art.style() < FIRST_STYLE || art.style() > LAST_STYLE || !seen.add(art.style())) {
                throw new IllegalStateException(
                        "GodTierArts: style " + art.style() + " of " + art.id()
                                + " is outside " + FIRST_STYLE + "-" + LAST_STYLE + " or used twice");
            }
        }
        return out;
    }

    public static Map<String, Object> debug(ServerPlayer player) {
        // LinkedHashMap keeps keys in insertion order for display.
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("worldseedRecall", WorldseedRecall.debug(player));
        return out;
    }

    private GodTierArts() { }
}
