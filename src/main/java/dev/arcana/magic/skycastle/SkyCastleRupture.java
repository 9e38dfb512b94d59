/*
 * Runs a one-shot encounter for each controller. The controller calls tick(level, controller)
 * every tick. That call starts the encounter once an eligible player stands in the room, then
 * advances it: after WARNING ticks the barrier seals and six portal summons spawn in turn. The
 * encounter finishes when cleared, on timeout, stall or peaceful, or when no player is inside. The
 * server tick ends encounters whose controller stopped calling and expires old endings. ACTIVE and
 * ENDINGS are static and shared by all levels; refresh turns them into ShieldIndex barriers and
 * client dome packets.
 */
package dev.arcana.magic.skycastle;

import dev.arcana.magic.blockmimic.BlockMimicAggro;
import dev.arcana.magic.king.RuptureSummons;
import dev.arcana.magic.shield.ShieldBalance;
import dev.arcana.magic.shield.ShieldIndex;
import dev.arcana.magic.shield.ShieldPackets;
import dev.arcana.text.ArcanaText;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/** One-time Breeze encounter started when a player enters the rupture room. */
@EventBusSubscriber(modid = "arcana")
public final class SkyCastleRupture {
    /**
     * One owner id given to every barrier this class builds.
     */
    private static final UUID WARD_OWNER = UUID.fromString("dfb6ae09-2aaf-4ad0-b412-bf716c1efdb1");
    /**
     * Ticks between start and sealing; portal spawn times count from this too.
     */
    static final int WARNING = 60;
    /**
     * Hard cap in ticks on an encounter's life; born + DURATION is also passed to the summons as
     * their expiry tick.
     */
    static final int DURATION = 3000;
    /**
     * Insertion-ordered, so lookups by controller return the earliest match.
     */
    private static final Map<UUID, Encounter> ACTIVE = new LinkedHashMap<>();
    /**
     * Finished sealed encounters, kept 80 ticks so clients can be sent the barrier's closing
     * transition.
     */
    private static final List<Ending> ENDINGS = new ArrayList<>();

    private static final class Encounter {
        final UUID id = UUID.randomUUID();
        final ServerLevel level;
        final SkyCastleSentinel controller;
        final long born;
        /**
         * Packed position ten blocks above the room center, used as the barrier core.
         */
        final long core;
        final List<SkyCastleRuptureRoom.Rift> portals;
        /**
         * Updated on each controller call; the server tick finishes the encounter once this is
         * more than 3 ticks old.
         */
        long lastSeen;
        /**
         * Bit i is set once portal i has spawned its summon, so 63 means all six.
         */
        int spawned;
        boolean sealed;

        Encounter(ServerLevel level, SkyCastleSentinel controller) {
            this.level = level; this.controller = controller; this.born = level.getGameTime();
            this.lastSeen = born;
            this.core = controller.roomCenter().above(10).asLong();
            this.portals = SkyCastleRuptureRoom.portals(controller.roomCenter(), controller.roomRotation());
        }

        ShieldIndex.Barrier barrier() { return ShieldIndex.Barrier.of(core, WARD_OWNER, SkyCastleRuptureRoom.BARRIER_RADIUS, false); }
        /**
         * Tests the middle of the player's bounding box, not the feet.
         */
        boolean inside(ServerPlayer player) {
            return eligible(player) && player.level() == level
                    && barrier().inside(player.getX(), player.getY() + player.getBbHeight() * 0.5, player.getZ());
        }
    }

    private SkyCastleRupture() {}

    private static boolean eligible(ServerPlayer player) {
        return player.isAlive() && !player.isRemoved() && !player.isCreative() && !player.isSpectator();
    }

    public static boolean active(ServerLevel level, UUID encounter) {
        Encounter state = ACTIVE.get(encounter);
        return state != null && state.level == level;
    }

    /**
     * Summons carry their encounter id in the "arcana_rupture" tag, so they only target eligible,
     * attackable, unhidden players inside their own live barrier.
     */
    public static boolean canAttack(Mob source, LivingEntity target) {
        if (!(target instanceof ServerPlayer player) || !eligible(player) || player.isInvulnerable()
                || !player.isAttackable() || BlockMimicAggro.hidden(player)) return false;
        Encounter state = source.getPersistentData().hasUUID("arcana_rupture")
                ? ACTIVE.get(source.getPersistentData().getUUID("arcana_rupture")) : null;
        return state != null && state.inside(player);
    }

    static void tick(ServerLevel level, SkyCastleSentinel controller) {
        Encounter state = ACTIVE.values().stream()
                .filter(encounter -> encounter.level == level && encounter.controller == controller)
                .findFirst().orElse(null);
        if (state == null) {
            // A new encounter needs an unused room and non-peaceful difficulty, and there must be
            // fewer than 32 running and 256 pending endings.
            if (controller.ruptureConsumed() || level.getDifficulty() == Difficulty.PEACEFUL
                    || ACTIVE.size() >= 32 || ENDINGS.size() >= 256) return;
            BlockPos center = controller.roomCenter();
            // Trigger box: for room center y 64, feet from 64.8 up to below 72, and less than 8
            // blocks horizontally from the block's center.
            boolean party = level.players().stream().anyMatch(player -> eligible(player)
                    && player.getY() >= center.getY() + 0.8 && player.getY() < center.getY() + 8
                    && Math.abs(player.getX() - center.getX() - 0.5) < 8.0
                    && Math.abs(player.getZ() - center.getZ() - 0.5) < 8.0);
            if (!party) return;
            // Marked used before any spawning, so the room cannot start a second time.
            controller.consumeRupture();
            state = new Encounter(level, controller);
            ACTIVE.put(state.id, state);
            for (ServerPlayer player : level.players()) {
                if (state.inside(player)) player.displayClientMessage(
                        ArcanaText.tr("arcana.sky_castle.rupture.warning"), true);
            }
            level.playSound(null, center, SoundEvents.BEACON_ACTIVATE, SoundSource.BLOCKS, 0.8f, 0.65f);
        }
        // Refreshed only while the controller keeps calling in; see the server tick's 3-tick
        // check.
        state.lastSeen = level.getGameTime();
        advance(state);
    }

    private static void advance(Encounter state) {
        ServerLevel level = state.level;
        long age = level.getGameTime() - state.born;
        // Checked before the warning gate, so leaving the room during the warning also ends the
        // encounter.
        if (level.getDifficulty() == Difficulty.PEACEFUL || age >= DURATION
                || level.players().stream().noneMatch(state::inside)) { finish(state); return; }
        if (age < WARNING) return;
        // The first tick at or past WARNING seals the barrier and pushes it to the index and
        // clients at once.
        if (!state.sealed) { state.sealed = true; refresh(level); }
        for (int index = 0; index < state.portals.size(); index++) {
            // Portal i is due at tick 84 + 17i of the encounter's age, so 84, 101, … up to 169 for
            // portal 5.
            if ((state.spawned & 1 << index) == 0 && age >= WARNING + 24 + index * 17) {
                SkyCastleRuptureRoom.Rift portal = state.portals.get(index);
                // A failed spawn leaves the bit clear, so it is retried on later ticks.
                if (RuptureSummons.spawnEnvironmental(level, state.id, index,
                    Vec3.atBottomCenterOf(portal.arrival()).add(0, 0.05, 0), portal.inward(),
                    state.born + DURATION)) {
                    state.spawned |= 1 << index;
                }
            }
        }
        // Ends once all six portals have spawned and the fight is cleared, or if spawning stalls too long.
        if (state.spawned == (1 << 6) - 1 && RuptureSummons.combatCount(state.id) == 0
                || age > 360 && state.spawned != (1 << 6) - 1) finish(state);
    }

    static void finish(UUID id) {
        Encounter state = ACTIVE.get(id);
        if (state != null) finish(state);
    }

    private static void finish(Encounter state) {
        // A null remove means it already finished, which makes repeat calls harmless.
        if (ACTIVE.remove(state.id) == null) return;
        RuptureSummons.end(state.id);
        if (state.sealed) {
            long now = state.level.getGameTime();
            // The value handed to ShieldBalance.shown at the end becomes the starting point of the
            // closing transition sent to clients.
            float shown = (float) ShieldBalance.shown(0.0, SkyCastleRuptureRoom.BARRIER_RADIUS, state.born + WARNING, now);
            ENDINGS.add(new Ending(state.level, state.core, now, shown));
        }
        refresh(state.level);
        state.level.playSound(null, state.controller.roomCenter(), SoundEvents.BEACON_DEACTIVATE,
                SoundSource.BLOCKS, 0.7f, 0.8f);
    }

    /**
     * Only the core, active flag, change time and transition value differ between entries.
     */
    private static ShieldPackets.Entry entry(long core, boolean active, long changed, float transitionShown) {
        return new ShieldPackets.Entry(core, (byte) 1, active,
                (byte) 0, 1f, 1f, transitionShown, changed, false, new long[0]);
    }

    /**
     * Rebuilds the level's whole barrier set and dome list from scratch, covering sealed
     * encounters and pending endings.
     */
    private static void refresh(ServerLevel level) {
        List<ShieldIndex.Barrier> barriers = new ArrayList<>();
        List<ShieldPackets.Entry> entries = new ArrayList<>();
        for (Encounter state : ACTIVE.values()) if (state.level == level && state.sealed) {
            barriers.add(state.barrier()); entries.add(entry(state.core, true, state.born + WARNING, 0f));
        }
        for (Ending ending : ENDINGS) if (ending.level == level) {
            entries.add(entry(ending.core, false, ending.at, ending.from));
        }
        ShieldIndex.castleServer(level.dimension(), new ShieldIndex.Index(barriers));
        for (ServerPlayer player : level.players()) PacketDistributor.sendToPlayer(player,
                new SkyCastleWardVisuals.Snapshot(new ShieldPackets.Domes(level.dimension().location(), List.copyOf(entries))));
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        Set<ServerLevel> changed = new HashSet<>();
        // Iterates a copy because finish removes from ACTIVE.
        for (Encounter state : List.copyOf(ACTIVE.values())) {
            ServerLevel level = state.level;
            BlockPos controllerPos = state.controller.getBlockPos();
            // The encounter ends if the controller missed over 3 ticks, its chunk is unloaded or
            // its block entity was replaced.
            if (level.getGameTime() - state.lastSeen > 3L || !level.hasChunkAt(controllerPos)
                    || level.getBlockEntity(controllerPos) != state.controller) finish(state);
        }
        ENDINGS.removeIf(ending -> {
            // Each ending is dropped 80 ticks after it was recorded, and its level is refreshed so
            // the dome goes away.
            if (ending.level.getGameTime() - ending.at < 80) return false;
            changed.add(ending.level);
            return true;
        });
        for (ServerLevel level : event.getServer().getAllLevels()) {
            // Every level is resent once a second regardless, so new or missed clients catch up.
            if (level.getGameTime() % 20L == 0L || changed.contains(level)) refresh(level);
        }
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        // Static state outlives the server, so indexes and maps are cleared before a later server
        // starts in the same JVM.
        for (ServerLevel level : event.getServer().getAllLevels()) {
            ShieldIndex.castleServer(level.dimension(), ShieldIndex.Index.EMPTY);
        }
        ACTIVE.clear();
        ENDINGS.clear();
    }

    static UUID encounterAt(SkyCastleSentinel controller) {
        return ACTIVE.values().stream().filter(encounter -> encounter.controller == controller)
                .map(encounter -> encounter.id).findFirst().orElse(null);
    }

    /**
     * Where a sealed barrier closed, when, and the value its closing transition starts from.
     */
    private record Ending(ServerLevel level, long core, long at, float from) {}
}
