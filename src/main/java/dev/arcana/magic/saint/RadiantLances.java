/*
 * Computes mastery-scaled numbers, resting positions for slots around a base point, and a small
 * knockback, and sends visual parts through ArtsVisuals under one style id. battery, flight and
 * embed update a visual under an id the caller supplies, which end later finishes with SHATTER,
 * while strike and intercept send one-shot effects with a random seed.
 */
package dev.arcana.magic.saint;

import dev.arcana.magic.arts.ArtsVisuals;

import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public final class RadiantLances {
    /**
     * The style shared by every visual here; the part constants select which piece is drawn.
     */
    public static final int STYLE  = 1514;
    public static final int BATTERY   = 0;
    public static final int FLIGHT  = 1;
    public static final int STRIKE    = 2;
    public static final int EMBED  = 3;
    public static final int INTERCEPT = 4;
    public static final int SHATTER   = 8;
    public static final int STRUCK    = 16;

    private RadiantLances() {
    }

    public static double speed(int mastery) {
        return 1.8D + mastery * 0.18D;
    }

    public static double padding(int mastery) {
        return 0.28D + mastery * 0.01D;
    }

    public static int interval(int mastery) {
        // 14 minus half the mastery, never below 6: mastery 4 gives 12, and mastery 16 or more
        // gives 6.
        return Math.max(6, 14 - mastery / 2);
    }

    public static int count(int mastery) {
        // Integer division: mastery 5 gives 5.
        return 3 + mastery / 2;
    }

    /**
     * Pushes along the horizontal heading; the components are negated because
     * LivingEntity.knockback pushes away from the given direction. A near-vertical heading does
     * nothing, and hurtMarked makes the server send the new velocity to a player.
     */
    public static void knock(LivingEntity target, Vec3 heading, int tier) {
        var flat = new Vec3(heading.x, 0D, heading.z);
        if (flat.lengthSqr() < 1.0E-6D) return;
        flat = flat.normalize();
        target.knockback(0.18D + 0.04D * tier, -flat.x, -flat.z);
        if (target instanceof ServerPlayer player) player.hurtMarked = true;
    }

    /**
     * spread runs from -1 to 1 across the slots and arch is 1 at the middle. With 3 slots the
     * middle one sits 2.7 up and 1.0 back, and the ends sit 2.05 up, 0.75 back and 1.46 to either
     * side, before the bob.
     */
    public static Vec3 slot(Vec3 base, float yaw, int index, int slots, double time, int seed) {
        var radians = Math.toRadians(yaw);
        var forward = new Vec3(-Math.sin(radians), 0D, Math.cos(radians));
        var right = new Vec3(-forward.z, 0D, forward.x);
        var spread = slots <= 1 ? 0D : ((double) index / (slots - 1) - 0.5D) * 2D;
        var arch = 1D - spread * spread;
        // Faint bob with a per-slot seeded rate and phase.
        var bob = Math.sin(time * (0.07D + 0.03D * frac(seed, index)) + frac(seed, index + 40) * 6.28D) * 0.12D;
        return base.add(0D, 2.05D + 0.65D * arch + bob, 0D)
            .add(forward.scale(-0.75D - 0.25D * arch))
            .add(right.scale(spread * (1.1D + 0.12D * slots)));
    }

    /**
     * Multiply and xor-shift steps mix seed and index; the top 53 bits are scaled into [0, 1).
     */
    private static double frac(int seed, int index) {
        var hash = seed * 0x9E3779B97F4A7C15L + index * 0xC2B2AE3D27D4EB4FL;
        hash ^= hash >>> 29; hash *= 0xBF58476D1CE4E5B9L; hash ^= hash >>> 32;
        return (hash >>> 11) * 0x1.0p-53;
    }

    /**
     * The vector carries mode, count and interval rather than a direction.
     */
    public static void battery(ServerLevel level, UUID id, ServerPlayer owner, Entity around, int mastery, int tier, int mode, long born, int duration) {
        ArtsVisuals.update(ArtsVisuals.make(level, STYLE).id(id).part(BATTERY).phase(1).owner(owner).target(around).power(mastery, tier)
            .at(around.position()).vector(new Vec3(mode, count(mastery), interval(mastery))).born(born).duration(duration).build(), level);
    }

    /**
     * The visual lasts life plus 2 ticks, at least 2.
     */
    public static void flight(ServerLevel level, UUID id, ServerPlayer owner, Vec3 from, Vec3 to, Vec3 velocity,
                              int life, int mastery, int tier) {
        ArtsVisuals.update(ArtsVisuals.make(level, STYLE).id(id).part(FLIGHT).phase(1).owner(owner).power(mastery, tier).at(from)
            .vector(velocity).points(List.of(to)).duration(Math.max(2, life + 2)).build(), level);
    }

    public static void end(UUID id, Vec3 at) {
        ArtsVisuals.finish(id, at, SHATTER);
    }

    public static void strike(ServerPlayer owner, LivingEntity target, Vec3 heading, int mastery, int tier) {
        ArtsVisuals.make(owner.serverLevel(), STYLE).part(STRIKE).owner(owner).target(target).power(mastery, tier)
            .at(target.getBoundingBox().getCenter()).vector(heading).duration(16).seed(owner.serverLevel().random.nextInt()).send();
    }

    public static void intercept(ServerPlayer owner, Vec3 from, Vec3 shot, int mastery, int tier) {
        ArtsVisuals.make(owner.serverLevel(), STYLE).part(INTERCEPT).owner(owner).power(mastery, tier).at(from)
            .points(List.of(shot)).duration(12).seed(owner.serverLevel().random.nextInt()).send();
    }

    public static void embed(ServerLevel level, UUID id, ServerPlayer owner, Vec3 at, long born, int duration, int mastery, int tier) {
        ArtsVisuals.update(ArtsVisuals.make(level, STYLE).id(id).part(EMBED).phase(1).owner(owner).power(mastery, tier).at(at).born(born).duration(duration).build(), level);
    }
}
