/*
 * Holds the Fire Gun's tuning numbers. It turns a level clamped to 0 to 10 and a tier clamped to 0
 * to 2 into fire rate, size, speed, spread, damage, burn time, ignition odds, pitch and kick. Each
 * formula runs its inputs through level or tier first, so out-of-range values are pinned to a
 * bound instead of rejected. The geometry helpers pass every input through finite before any
 * trigonometry. The two tick checks compare the current game tick with per-player timestamps that
 * the caller supplies.
 */
package dev.arcana.magic.firegun;

import java.util.List;

/**
 * Pure, Minecraft-free policy for the Fire Gun. Side effects live in {@link FireGunShot},
 * {@link FireGunStreams}, and {@link FireGunVisuals}.
 */
public final class FireGunBalance {
    public static final String SPELL = "arcana:fire_gun";
    public static final double BASE_DAMAGE = 2.5;
    public static final double RANGE = 32;
    public static final double MAX_MOTION_SQR = 64;
    public static final double MUZZLE_RIGHT = 0.16;
    public static final double MUZZLE_DOWN = 0.30;
    public static final double MUZZLE_FORWARD = 0.62;
    public static final float BASE_SIZE = 0.30f;
    public static final int RELEASE_TICK = 1;
    public static final int FASTEST = 3;
    public static final int LIFETIME = 24;
    public static final int REFLECT_LIFE = 16;
    public static final int STREAM_GAP = 8;
    public static final int IGNITE_GAP = 40;
    public static final int CLIENT_LIFETIME = 60;
    public static final int TRAIL_BUDGET = 32;
    /** Every sound this weapon registers. */
    public static final List<String> SOUNDS = List.of(
            "fire_gun_shot", "fire_gun_heavy", "fire_gun_hit",
            "fire_gun_fizzle", "fire_gun_cock", "fire_gun_cool");
    private FireGunBalance() {}

    public static int level(int level) { return Math.clamp(level, 0, 10); }
    public static int tier(int tier) { return Math.clamp(tier, 0, 2); }
    public static int interval(int tier) { return tier(tier) == 0 ? 5 : FASTEST; }
    /**
     * Only an interval slower than FASTEST yields an extension, one tick less than the interval.
     * Tier 0 has interval 5 and extension 4; tiers 1 and 2 have 0.
     */
    public static int cooldownExtension(int tier) { int i = interval(tier); return i > FASTEST ? i - 1 : 0; }
    /**
     * Converts ticks per shot into shots per second at 20 ticks a second, giving 4 for tier 0 and
     * about 6.67 for tiers 1 and 2.
     */
    public static double shotsPerSecond(int tier) { return 20.0 / interval(tier); }
    public static double sizeScale(int tier) { return tier(tier) == 2 ? 2.0 : 1.0; }
    public static float size(int level, int tier) { return (float) (BASE_SIZE * (1 + 0.02 * level(level)) * sizeScale(tier)); }
    public static double speed(int level, int tier) { return (tier(tier) == 1 ? 2.2 : 2.0) * (1 + 0.015 * level(level)); }
    public static double spreadDegrees(int level, int tier) { return (tier(tier) == 1 ? 1.5 : 1.0) * (1 - 0.05 * level(level)); }
    public static int burnSeconds(int tier) { return 2 + tier(tier); }
    public static double igniteChance(int tier) { return switch (tier(tier)) { case 1 -> 0.04; case 2 -> 0.08; default -> 0.03; }; }
    public static double tierDamage(int tier) { return switch (tier(tier)) { case 1 -> 1.2; case 2 -> 1.6; default -> 1.0; }; }
    /**
     * Example: level 10 at tier 2 gives 2.5 × 1.5 × 1.6 = 6.0.
     */
    public static double damage(int level, int tier) { return BASE_DAMAGE * (1 + 0.05 * level(level)) * tierDamage(tier); }
    public static float shotPitch(int tier) { return switch (tier(tier)) { case 1 -> 1.06f; case 2 -> 0.9f; default -> 1.0f; }; }
    public static float kickDegrees(int tier) { return switch (tier(tier)) { case 1 -> 0.25f; case 2 -> 0.55f; default -> 0.3f; }; }
    public static double trailSpacing(int tier) { return tier(tier) == 2 ? 0.5 : 0.7; }
    public static int tongues(int tier) { return tier(tier) == 2 ? 5 : 4; }
    /**
     * With IGNITE_GAP 40, an attempt at tick 1000 blocks the next one until tick 1040. Tick 1039
     * is refused.
     */
    public static boolean mayIgnite(long gameTick, long lastAttempt) { return gameTick - lastAttempt >= IGNITE_GAP; }
    /**
     * The gap must be strictly greater than STREAM_GAP. A shot 8 ticks after the last one
     * continues the burst, and a shot 9 ticks after starts a new one.
     */
    public static boolean firstOfBurst(long gameTick, long lastShot) { return gameTick - lastShot > STREAM_GAP; }

    public static double[] muzzleOffset(double yaw, double lookX, double lookY, double lookZ, double scale) {
        // A non-finite look falls back to +Z and a bad scale falls back to 1. Example: yaw 0, look
        // (0, 0, 1) and scale 1 give (-0.16, -0.30, 0.62) relative to the eye.
        double factor = finite(scale, 0.05, 16, 1), radian = Math.toRadians(finite(yaw, -1_000_000, 1_000_000, 0));
        double lx = finite(lookX, -1, 1, 0), ly = finite(lookY, -1, 1, 0), lz = finite(lookZ, -1, 1, 1);
        return new double[]{
                -Math.cos(radian) * MUZZLE_RIGHT * factor + lx * MUZZLE_FORWARD * factor,
                -MUZZLE_DOWN * factor + ly * MUZZLE_FORWARD * factor,
                -Math.sin(radian) * MUZZLE_RIGHT * factor + lz * MUZZLE_FORWARD * factor};
    }

    public static double[] spreadOffset(double radius, double angle, double degrees) {
        double spread = finite(radius, 0, 1, 0), around = finite(angle, 0, 1, 0), cone = finite(degrees, 0, 10, 0);
        // The square root spreads a uniformly drawn radius evenly over the disc instead of
        // crowding the centre. The angle is a fraction of a full turn. Example: radius 1, angle
        // 0.25 and 1 degree give about (0, 0.0175).
        double offset = Math.tan(Math.toRadians(cone)) * Math.sqrt(spread), radians = Math.PI * 2 * around;
        return new double[]{offset * Math.cos(radians), offset * Math.sin(radians)};
    }

    public static double finite(double value, double low, double high, double substitute) {
        // NaN and the infinities become the substitute. Large finite values are clamped to a bound
        // instead.
        return Double.isFinite(value) ? Math.clamp(value, low, high) : substitute;
    }
}
