/*
 * Pure tuning math for the lift ground spell, indexed by tier t clamped to 0..2 and by c clamped
 * to 0..10. Size, timing, speed and damage curves are simple linear formulas, while voxel decides
 * which offsets around a target belong to the lifted chunk of ground, and its seeded overload
 * roughens the edges with a hash. ease and lifted interpolate the chunk's rise from its start to
 * its top.
 */
package dev.arcana.magic.liftground;

import net.minecraft.world.phys.Vec3;

public final class LiftGroundBalance {
    public static final String SPELL = "arcana:lift_ground";
    public static final int MAX_VOXELS = 256, MAX_ACTIVE = 24, FLIGHT_TICKS = 120;
    public static final int IMPACT_TICKS = 16, LAUNCH_GAP = 5, MAX_RUBBLE = 256;

    private LiftGroundBalance() {}

    /**
     * Tier 0 gives one chunk 3 wide and 2 deep; tier 2 gives three chunks 7 wide and 4 deep.
     */
    public static int count(int t) { return Math.clamp(t, 0, 2) + 1; }
    public static int width(int t) { return 3 + 2 * Math.clamp(t, 0, 2); }
    public static int depth(int t) { return 2 + Math.clamp(t, 0, 2); }

    public static int duration(int c, int t) {
        // Integer division floors c*2/5, so c = 3 takes 1 tick off; tier 2 with c = 10 yields 20 -
        // 4 - 4 = 12.
        return 20 - Math.clamp(c, 0, 10) * 2 / 5 - 2 * Math.clamp(t, 0, 2);
    }

    public static int liftTicks(int t) { return 8 - Math.clamp(t, 0, 2); }

    public static double range(int t) { return 64 + 18 * Math.clamp(t, 0, 2); }

    public static double speed(int c, int t) { return 3.5 + Math.clamp(t, 0, 2); }

    public static double flightSpeed(int c, int t, int age) {
        // Starts at 0.5 and grows each tick of age until capped by speed; at tier 0 with c = 0 it
        // reaches the 3.5 cap at age 17.
        return Math.min(speed(c, t), 0.5 + Math.max(0, age) * (0.18 + 0.06 * Math.clamp(t, 0, 2)
                + 0.005 * Math.clamp(c, 0, 10)));
    }

    public static float damage(int c, int t) {
        int tier = Math.clamp(t, 0, 2);
        // Tier 0 gives 22 + 1.2c, for example 34 at c = 10; tier 2 with c = 5 gives 22 + 9 = 31.
        return (tier == 2 ? 22 : tier == 1 ? 36 : 22) + (tier == 2 ? 1.8f : tier == 1 ? 1.4f : 1.2f)
                * Math.clamp(c, 0, 10);
    }

    /**
     * The bonus 2 tests t before clamping, so tier 2 and above give 10 + 12 + 2 = 24.
     */
    public static int rubble(int t) { return 10 + 6 * Math.clamp(t, 0, 2) + (t >= 2 ? 2 : 0); }

    public static double lift(int t) { return 4.0 + Math.clamp(t, 0, 2) * 1.5; }

    public static double ease(double value) {
        double t = Math.clamp(value, 0, 1);
        // Smoothstep curve: 0.25 maps to 0.15625 and 0.5 to 0.5, with ends held at 0 and 1.
        return t * t * (3 - 2 * t);
    }

    public static Vec3 lifted(Vec3 start, Vec3 top, int age, int duration) {
        // Math.max keeps a zero duration from dividing by zero, and ages past duration stay at top
        // through the clamp in ease.
        return start.lerp(top, ease((double) age / Math.max(1, duration)));
    }

    public static boolean voxel(int x, int y, int z, int tier) {
        int half = width(tier) / 2, below = depth(tier);
        // Only offsets from y = 0 down to y = 1 - depth fit; the allowed radius shrinks by 0.33
        // per block of depth, so at tier 0 the corners are kept at y = 0 but not at y = -1.
        if (Math.abs(x) > half || Math.abs(z) > half || y > 0 || y <= -below) return false;
        double radius = half + 0.55 - Math.max(0, -y - 0.5) * 0.33;
        return x * x + z * z <= radius * radius;
    }

    public static boolean voxel(int x, int y, int z, int tier, long seed) {
        if (!voxel(x, y, z, tier)) return false;
        int core = Math.max(0, width(tier) / 2 - 1);
        // The core square is always kept; at tier 0 it is just the column at x = z = 0.
        if (Math.abs(x) <= core && Math.abs(z) <= core) return true;
        // Outer columns pass or fail as a whole on one hash per column, and the bottom layer needs
        // a second, per-voxel hash as well.
        return noise(seed, x, 0, z) > 0.24 && (y != 1 - depth(tier)
                || noise(seed ^ 0x75261L, x, y, z) > 0.25);
    }

    // Hashes the seed and coordinates into a value in [0, 1).
    private static double noise(long seed, int x, int y, int z) {
        long v = seed ^ x * -7046029254386353131L ^ y * -4417276706812531889L
                ^ z * 1609587929392839161L;
        v = (v ^ v >>> 30) * -4658895280553007687L;
        v = (v ^ v >>> 27) * -7723592293110705685L;
        return ((v ^ v >>> 31) >>> 11) * 1.1102230246251565e-16;
    }
}
