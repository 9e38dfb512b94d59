/*
 * Runs a capture from server-side names and reports prison state as a string-keyed map that keeps
 * insertion order. capture finds the keeper by name, then targets either the nearest living mob of
 * a namespaced entity type or another player, and calls PrisonRealms.capture on it. info collects
 * position, elevator, chain, prison and ward figures for one player.
 */
package dev.arcana.magic.prison;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;

/** Debug helper: runs a capture on a named player or the nearest mob of a given entity type,
 *  and reports the resulting prison state as a map. */
public final class PrisonProbe {
    private PrisonProbe() {}

    /**
     * Throws instead of returning null, so every caller can use the result directly.
     */
    private static ServerPlayer player(MinecraftServer server, String name) {
        var found = server.getPlayerList().getPlayerByName(name);
        if (found == null) throw new IllegalStateException("No player named " + name);
        return found;
    }

    public static Map<String, Object> capture(MinecraftServer server, String keeperName,
                                              String targetName) {
        var out = new LinkedHashMap<String, Object>();
        var keeper = player(server, keeperName);
        // A colon marks the name as an entity type id; any other name is looked up as a player.
        // The mob search covers the keeper's bounding box grown by 32 blocks in every direction
        // and keeps the closest living match. If nothing matches, orElseThrow raises
        // NoSuchElementException.
        if (targetName.contains(":")) {
            EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.parse(targetName));
            var mob = keeper.serverLevel().getEntitiesOfClass(LivingEntity.class,
                    keeper.getBoundingBox().inflate(32.0),
                    entity -> entity.getType() == type && entity.isAlive()).stream()
                    .min(Comparator.comparingDouble(entity -> entity.distanceToSqr(keeper)))
                    .orElseThrow();
            out.put("uuid", mob.getUUID().toString());
            out.put("captured", PrisonRealms.capture(keeper, mob));
        } else {
            out.put("captured", PrisonRealms.capture(keeper, player(server, targetName)));
            // Only the player branch appends the target's info; the mob branch records the mob's
            // UUID instead.
            out.putAll(info(server, targetName));
        }
        return out;
    }

    public static Map<String, Object> info(MinecraftServer server, String name) {
        var player = player(server, name);
        var out = new LinkedHashMap<String, Object>(PrisonRealms.debug(player));
        out.put("position", List.of(player.getX(), player.getY(), player.getZ()));
        out.put("riding", PrisonElevator.riding(player));
        out.put("climb", PrisonElevator.climb(player));
        out.put("chains", PrisonChains.count(player));
        out.put("drag", PrisonChains.drag(player));
        var prison = PrisonRealms.prisonOf(player);
        if (prison != null) {
            out.put("keeper", prison.keeper().toString());
            out.put("color", prison.color());
            out.put("ep", prison.ep());
            out.put("layers", PrisonWard.layers(prison.ep()));
        }
        // The cell is looked up by the prison's keeper only when the player has a prison. The ward
        // figures below need both the prison and the cell, so they appear only when both are
        // present.
        var cell = prison == null ? null : PrisonRealms.cell(server, prison.keeper());
        if (cell != null) {
            out.put("ward", PrisonWard.integrity(cell));
            out.put("wardMax", PrisonWard.maximum(cell.ep));
            out.put("standing", PrisonWard.standing(cell));
            out.put("coreHealth", PrisonWard.core(cell));
            out.put("opening", PrisonWard.opening(prison.keeper()));
        }
        return out;
    }
}
