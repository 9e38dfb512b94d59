/*
 * Gathers the ART descriptor of every saint art into one fixed list with a set order; List.of
 * makes that list unmodifiable.
 */
package dev.arcana.magic.arts.saint;

import dev.arcana.magic.arts.Art;

import java.util.List;

/** The registry of the saint arts. */
public final class SaintArts {

    public static List<Art> all() {
        return List.of(
                ExodusFlame.ART, StoneCannon.ART, GlacierFall.ART, FaultLine.ART, MagmaGeyser.ART,
                Downburst.ART, ThornwoodSerpent.ART, WaterDragon.ART, CometDive.ART, BlinkRend.ART);
    }

    private SaintArts() {}
}
