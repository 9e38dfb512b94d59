/*
 * Turns a player with this passive into a moving redstone source: every tick the blocks touched by
 * the player's slightly enlarged bounding box are recorded as that player's Contact. POWER keeps a
 * count per block per level, so overlapping players add up and a block stays powered until its
 * last contact leaves. powers() is the query redstone code asks, and it also checks two other
 * power sources. Each change sends neighbour updates with a redstone block as the source so nearby
 * blocks re-read their signal. Both maps are static and are emptied when the server stops.
 */
package dev.arcana.magic.utility;

import dev.arcana.magic.arts.emperor.ThunderCathedral;
import dev.arcana.magic.data.MagicCatalog;
import dev.arcana.magic.saint.SaintTravel;
import dev.arcana.magic.server.PassiveHooks;

import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.SignalGetter;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

@EventBusSubscriber(modid = "arcana")
public final class HumanBattery {
    private HumanBattery() {}

    /**
     * Record equality compares the level and the whole cell set, which lets update() skip a tick
     * in which nothing moved.
     */
    private record Contact(ServerLevel level, Set<BlockPos> cells) {}

    /**
     * Keyed by player UUID, so each player holds at most one contact at a time.
     */
    private static final Map<UUID, Contact> ACTIVE = new HashMap<>();
    /**
     * Levels are compared by reference; the inner map counts contacts per cell and never keeps a
     * count of zero or less.
     */
    private static final Map<ServerLevel, Map<BlockPos, Integer>> POWER = new IdentityHashMap<>();

    /**
     * A level that is not a ServerLevel can only be powered through the first two sources.
     */
    public static boolean powers(SignalGetter level, BlockPos pos) {
        return SaintTravel.powered(level, pos)
                || ThunderCathedral.powered(level, pos)
                || level instanceof ServerLevel server
                && POWER.getOrDefault(server, Map.of()).getOrDefault(pos, 0) > 0;
    }

    /**
     * Two players on the same cell bring its count to 2; if one leaves it drops to 1 and stays
     * powered, and at 0 it is removed. An emptied level map is dropped from POWER.
     */
    private static void adjust(Contact contact, int delta) {
        Map<BlockPos, Integer> powers = POWER.computeIfAbsent(contact.level(), ignored -> new HashMap<>());
        for (BlockPos pos : contact.cells()) {
            int next = powers.getOrDefault(pos, 0) + delta;
            if (next <= 0) powers.remove(pos);
            else powers.put(pos, next);
        }
        if (powers.isEmpty()) POWER.remove(contact.level());
    }

    /**
     * Updates at the cell and at each of its six neighbours, so blocks two steps away also react.
     * Unloaded or out-of-height cells are skipped, and so are unloaded neighbours.
     */
    private static void notify(Contact contact, Set<BlockPos> positions) {
        ServerLevel level = contact.level();
        for (BlockPos pos : positions) {
            if (!level.hasChunkAt(pos) || level.isOutsideBuildHeight(pos)) continue;
            level.updateNeighborsAt(pos, Blocks.REDSTONE_BLOCK);
            for (Direction side : Direction.values()) {
                BlockPos next = pos.relative(side);
                if (level.hasChunkAt(next)) level.updateNeighborsAt(next, Blocks.REDSTONE_BLOCK);
            }
        }
    }

    /**
     * Called with true on enable and on every tick, and with false on disable.
     */
    private static void update(ServerPlayer player, boolean active) {
        Contact old = ACTIVE.get(player.getUUID());
        Contact next = null;
        if (active) {
            HashSet<BlockPos> cells = new HashSet<>();
            // The 0.075 margin reaches the blocks the player stands on or leans against. Feet at
            // y=64 give minY 63.925, so containing() yields y=63, the block underneath.
            AABB box = player.getBoundingBox().inflate(0.075D);
            for (BlockPos pos : BlockPos.betweenClosed(
                    BlockPos.containing(box.minX, box.minY, box.minZ),
                    BlockPos.containing(box.maxX, box.maxY, box.maxZ)))
                if (!player.level().isOutsideBuildHeight(pos) && player.level().hasChunkAt(pos))
                    cells.add(pos.immutable());
            next = new Contact(player.serverLevel(), Set.copyOf(cells));
        }
        // This also returns when both are null, so no counts or updates change.
        if (Objects.equals(old, next)) return;
        // The old contact is removed before the new one is added, so cells present in both end at
        // the same count.
        if (old != null) adjust(old, -1);
        if (next != null) {
            adjust(next, 1);
            ACTIVE.put(player.getUUID(), next);
        } else {
            ACTIVE.remove(player.getUUID());
        }
        if (old != null && next != null && old.level() == next.level()) {
            // Only the cells that gained or lost power need neighbour updates.
            HashSet<BlockPos> changed = new HashSet<>(old.cells());
            // Symmetric difference: old {A,B} and new {B,C} leave {A,C} to notify.
            changed.addAll(next.cells());
            HashSet<BlockPos> same = new HashSet<>(old.cells());
            same.retainAll(next.cells());
            changed.removeAll(same);
            notify(old, changed);
        } else {
            // When the player starts, stops or changes level, every cell of each contact is
            // notified in that contact's own level.
            if (old != null) notify(old, old.cells());
            if (next != null) notify(next, next.cells());
        }
    }

    public static final PassiveHooks HOOKS = new PassiveHooks() {
        @Override
        public void enable(ServerPlayer p, MagicCatalog.Spell spell) {
            update(p, true);
            UtilityVisuals.passive(p, 0, true);
            UtilityVisuals.sound(p.serverLevel(), p.position(), "human_battery_on", 0.65F);
        }

        @Override
        public boolean tick(ServerPlayer p) {
            update(p, true);
            // update(p, true) runs on every tick, so the powered cells follow the player; only the
            // visual is refreshed every 40 ticks.
            if (p.tickCount % 40 == 0) UtilityVisuals.passive(p, 0, true);
            return true;
        }

        @Override
        public void disable(ServerPlayer p, boolean recoil, boolean quiet) {
            update(p, false);
            UtilityVisuals.passive(p, 0, false);
            if (!quiet) UtilityVisuals.sound(p.serverLevel(), p.position(), "utility_off", 0.4F);
        }
    };

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        // Clearing prevents level references and counts from one server run from carrying over
        // into the next.
        ACTIVE.clear();
        POWER.clear();
    }

    public static Map<String, Object> debug(ServerPlayer p) {
        // Reports whether the player has a contact, with each cell as an [x, y, z] list.
        Contact value = ACTIVE.get(p.getUUID());
        return Map.of("active", value != null,
                "cells", value == null ? List.of() : value.cells().stream()
                        .map(v -> List.of(v.getX(), v.getY(), v.getZ())).toList());
    }
}
