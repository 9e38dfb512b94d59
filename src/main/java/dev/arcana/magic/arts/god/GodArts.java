/*
 * Gathers the arts in this package into one list and their debug data into a map under one key
 * each; Ultra Instinct is the only entry.
 */
package dev.arcana.magic.arts.god;

import dev.arcana.magic.arts.Art;

import java.util.List;
import java.util.Map;

import net.minecraft.server.level.ServerPlayer;

public final class GodArts {
    private GodArts() {}

    public static List<Art> all() {
        return List.of(UltraInstinct.ART);
    }

    public static Map<String, Object> debug(ServerPlayer p) {
        return Map.of("ultraInstinct", UltraInstinct.debug(p));
    }
}
