/*
 * Keeps per-player Fire Gun state on the server and makes two decisions for the shot code: whether
 * a cast may start and whether a hit block catches fire. The ritual's validate refuses a cast when
 * the eyes or the muzzle point are in water, using the balance rules' muzzle offset. Timing lives
 * in one concurrent map whose entries stream creates lazily. cancel rewinds the burst, and logout,
 * dimension change, server stop and the ritual's clear all drop entries.
 */
package dev.arcana.magic.firegun;

import dev.arcana.ability.server.AbilityInstance;
import dev.arcana.magic.fire.FireRitual;
import dev.arcana.magic.fire.FireWorld;
import dev.arcana.text.Refusal;
import dev.arcana.util.Guard;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

/**
 * WHAT: refuses casts with the eyes or muzzle underwater and keeps per-player burst and ignition timing.
 */
@EventBusSubscriber(modid = "arcana")
public final class FireGunStreams {
    static final class Stream {
        /**
         * The sentinel lies far in the past, so a fresh entry's first shot starts a burst and its
         * first ignition passes the gap check. Dividing by four keeps now minus the sentinel from
         * overflowing.
         */
        long lastShot = Long.MIN_VALUE / 4, lastIgnite = Long.MIN_VALUE / 4;
        int shots;
    }

    private static final Map<UUID, Stream> STREAMS = new ConcurrentHashMap<>();
    private FireGunStreams() {}

    static Stream stream(ServerPlayer player) { return STREAMS.computeIfAbsent(player.getUUID(), id -> new Stream()); }

    public static final FireRitual RITUAL = new FireRitual() {
        /** Refuses the cast when either the eyes or the muzzle are in water. */
        @Override public void validate(ServerPlayer player) {
            if (player.isEyeInFluid(FluidTags.WATER) || muzzleInWater(player))
                throw Refusal.of("arcana.fire_gun.refusal.underwater");
        }

        /** Resets the burst so the next shot starts a new one. */
        @Override public void cancel(ServerPlayer player, @Nullable AbilityInstance active) {
            // Uses get rather than stream so a cancel never creates an entry. lastIgnite is kept,
            // so the ignition throttle survives a cancel.
            Stream stream = STREAMS.get(player.getUUID());
            if (stream != null) { stream.lastShot = Long.MIN_VALUE / 4; stream.shots = 0; }
        }

        /** Drops all burst state. */
        @Override public void clear() { STREAMS.clear(); }

        @Override public String feature() { return "Fire Gun"; }
    };

    private static boolean muzzleInWater(ServerPlayer player) {
        Vec3 look = player.getLookAngle();
        double[] offset = FireGunBalance.muzzleOffset(player.getYRot(), look.x, look.y, look.z, player.getScale());
        BlockPos cell = BlockPos.containing(player.getEyePosition().add(offset[0], offset[1], offset[2]));
        // A muzzle cell in an unloaded chunk counts as dry instead of being looked up.
        return player.level().hasChunkAt(cell) && player.level().getFluidState(cell).is(FluidTags.WATER);
    }

    /**
     * Rolls for igniting the hit block, throttled per player; only a placed fire restarts the throttle.
     * Returns the outcome, or "rule_failed" when the rule check fails.
     */
    static String tryIgnite(ServerPlayer original, BlockHitResult hit, int tier, RandomSource random, long now) {
        // The one-element array lets the lambdas hand back a result. "none" is returned only if
        // neither lambda sets it.
        String[] cause = {"none"};
        Guard.rule("Fire Gun (rules)", () -> cause[0] = attempt(original, hit, tier, random, now), () -> cause[0] = "rule_failed");
        return cause[0];
    }

    private static String attempt(ServerPlayer player, BlockHitResult hit, int tier, RandomSource random, long now) {
        // Rolling first means a missed roll never reads or creates the player's entry. At tier 0
        // the roll passes 3% of the time.
        if (random.nextDouble() >= FireGunBalance.igniteChance(tier)) return "roll";
        Stream stream = stream(player);
        if (!FireGunBalance.mayIgnite(now, stream.lastIgnite)) return "throttled";
        ServerLevel level = player.serverLevel();
        BlockPos base = hit.getBlockPos();
        // Both the hit block and the cell on the hit face, where the fire would go, must be
        // loaded.
        if (!FireWorld.loaded(level, base) || !FireWorld.loaded(level, base.relative(hit.getDirection())))
            return "unloaded";
        if (!level.getBlockState(base).isFlammable(level, base, hit.getDirection())) return "not_flammable";
        String outcome = FireWorld.ignite(player, hit);
        // Only a placed fire stamps the throttle, so any other outcome lets the next successful
        // roll try again at once.
        if ("placed".equals(outcome)) stream.lastIgnite = now;
        return outcome;
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        Guard.always("Fire Gun (cleanup)", () -> STREAMS.remove(event.getEntity().getUUID()));
    }

    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        Guard.always("Fire Gun (cleanup)", () -> STREAMS.remove(event.getEntity().getUUID()));
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) { Guard.always("Fire Gun (cleanup)", STREAMS::clear); }
}
