/*
 * Assembles the ten intermediate arts in a fixed order and checks that their styles form a valid
 * set for this rank. It also gathers each art's per-player debug state under a readable key. all()
 * builds a new list on each call and throws IllegalStateException before returning if any style is
 * bad.
 */
package dev.arcana.magic.arts.intermediate;

import dev.arcana.magic.arts.Art;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.server.level.ServerPlayer;

/**
 * The intermediate arts, which own the styles {@link #FIRST_STYLE} to {@link #LAST_STYLE}.
 */
public final class IntermediateArts {

    public static final int FIRST_STYLE = 601;
    public static final int LAST_STYLE = 610;

    public static List<Art> all() {
        var out = new ArrayList<Art>();
        out.add(OmenLines.ART);
        out.add(PistonPalm.ART);
        out.add(WayfarersHearth.ART);
        out.add(BorrowedFuse.ART);
        out.add(GaleRebound.ART);
        out.add(UndertowWard.ART);
        out.add(AlchemicBreath.ART);
        out.add(Packbond.ART);
        out.add(ChallengersBrand.ART);
        out.add(Stampede.ART);
        // Every art needs its own style inside this rank's range.
        var seen = new HashSet<Integer>();
        for (var a : out) {
            // The range is inclusive, so 610 passes and 611 fails. seen.add returns false on a
            // repeat, so a second art using style 603 fails even though 603 is in range.
            if (a.style() < FIRST_STYLE || a.style() > LAST_STYLE || !seen.add(a.style())) {
                throw new IllegalStateException("IntermediateArts: style " + a.style()
                        + " of " + a.id() + " is outside " + FIRST_STYLE + "-" + LAST_STYLE
                        + " or used twice");
            }
        }
        return out;
    }

    public static Map<String, Object> debug(ServerPlayer p) {
        // A LinkedHashMap keeps insertion order, so the keys come out in the same order as all().
        var out = new LinkedHashMap<String, Object>();
        out.put("omenLines", OmenLines.debug(p));
        out.put("pistonPalm", PistonPalm.debug(p));
        out.put("wayfarersHearth", WayfarersHearth.debug(p));
        out.put("borrowedFuse", BorrowedFuse.debug(p));
        out.put("galeRebound", GaleRebound.debug(p));
        out.put("undertowWard", UndertowWard.debug(p));
        out.put("alchemicBreath", AlchemicBreath.debug(p));
        out.put("packbond", Packbond.debug(p));
        out.put("challengersBrand", ChallengersBrand.debug(p));
        out.put("stampede", Stampede.debug(p));
        return out;
    }

    private IntermediateArts() {}
}
