/*
 * Gathers the ten Emperor arts into one fixed, ordered list and collects each art's per-player
 * debug output into one map keyed by a camel-case name, so every art appears in both places.
 */
package dev.arcana.magic.arts.emperor;

import dev.arcana.magic.arts.Art;

import java.util.List;
import java.util.Map;

import net.minecraft.server.level.ServerPlayer;

public final class EmperorArts {
    private EmperorArts() {}

    public static List<Art> all() {
        return List.of(
                ThunderCathedral.ART, StarfallGarden.ART, HeavensNail.ART,
                TheDuel.ART, WhiteFlame.ART, ShadowPassage.ART,
                Infinity.ART, FurnaceSoul.ART, SecondHand.ART,
                MonarchsPressure.ART);
    }

    public static Map<String, Object> debug(ServerPlayer p) {
        // Map.of has overloads for at most ten key-value pairs, and exactly ten are used here, so
        // an eleventh art would need Map.ofEntries. Map.of also throws on a null value or a
        // repeated key.
        return Map.of("thunderCathedral", ThunderCathedral.debug(p),
                "starfallGarden", StarfallGarden.debug(p),
                "heavensNail", HeavensNail.debug(p),
                "theDuel", TheDuel.debug(p),
                "whiteFlame", WhiteFlame.debug(p),
                "shadowPassage", ShadowPassage.debug(p),
                "infinity", Infinity.debug(p),
                "furnaceSoul", FurnaceSoul.debug(p),
                "secondHand", SecondHand.debug(p),
                "monarchsPressure", MonarchsPressure.debug(p));
    }
}
