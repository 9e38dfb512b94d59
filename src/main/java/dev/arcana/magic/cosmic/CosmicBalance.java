package dev.arcana.magic.cosmic;

import java.util.Set;

import net.minecraft.world.phys.Vec3;

/** Numbers for Black Lightning, Holy Cow and Black Hole, shared by the server and the client. */
public final class CosmicBalance {
    public static final Set<String> SPELLS = Set.of("arcana:black_lightning", "arcana:holy_cow", "arcana:black_hole");

    private CosmicBalance() {
    }

    private static int level(int mastery) {
        // Out-of-range mastery is clamped to 0..10, so callers may pass raw values.
        return Math.clamp(mastery, 0, 10);
    }

    private static int tier(int tier) {
        return Math.clamp(tier, 0, 2);
    }

    private static double smooth(double t) {
        t = Math.clamp(t, 0.0D, 1.0D);
        // Smoothstep: 0 at t = 0, 0.5 at 0.5 and 1 at 1, with flat slopes at both ends, so motion
        // eases in and out.
        return t * t * (3.0D - 2.0D * t);
    }

    // ---------------------------------------------------------------- Black Lightning

    /** Gives 1, 3 or 6 strikes for tiers 0, 1 and 2; the sixth is the heavy closing strike. */
    public static int strikes(int tier) {
        return tier(tier) == 2 ? 6 : tier(tier) == 1 ? 3 : 1;
    }

    /** The first strike falls 10 ticks after the cloud forms, then one every 8 ticks; the closing strike waits 6 more. */
    public static int strikeTick(int tier, int index) {
        // At tier 2 strikes fall on ticks 10, 18, 26, 34 and 42, and the closing strike on 10 + 40
        // + 6 = 56.
        return 10 + 8 * index + (isFinale(tier, index) ? 6 : 0);
    }

    private static boolean isFinale(int tier, int index) {
        return tier(tier) == 2 && index == 5;
    }

    /** The cloud lasts until 30 ticks after its last strike. */
    public static int stormDuration(int tier) {
        // 40 ticks at tier 0, 56 at tier 1 and 86 at tier 2.
        return strikeTick(tier, strikes(tier) - 1) + 30;
    }

    /** Strike 0 and the closing strike fall on the centre; the others on a golden-angle ring. */
    public static Vec3 strikeOffset(int tier, int index) {
        if (index <= 0 || isFinale(tier, index)) {
            return Vec3.ZERO;
        }
        // Stepping by the golden angle spreads successive strikes around the ring without lining
        // them up.
        double angle = index * 2.39996D;
        double range = 2.5D + 0.75D * tier(tier);
        return new Vec3(Math.cos(angle) * range, 0.0D, Math.sin(angle) * range);
    }

    public static double blastRadius(int mastery) {
        return 3.0D + 0.1D * level(mastery);
    }

    public static double strikeRadius(int mastery, int tier, int index) {
        // At mastery 10, the tier 2 closing strike has a radius of 4.0 × 1.3 × 1.6 = 8.32.
        return blastRadius(mastery) * (1.0D + 0.15D * tier(tier)) * (isFinale(tier, index) ? 1.6D : 1.0D);
    }

    /** 14 at level 0, rising 5% a level; the closing strike hits 1.5 times as hard. */
    public static double strikeDamage(int mastery, int tier, int index) {
        // At mastery 10 a strike deals 21, and the closing strike deals 31.5.
        return 14.0D * (1.0D + 0.05D * level(mastery)) * (isFinale(tier, index) ? 1.5D : 1.0D);
    }

    // ---------------------------------------------------------------- Black Hole

    public static int lifetime(int tier) {
        // 200, 300 or 400 ticks.
        return 200 + 100 * tier(tier);
    }

    /** The hole drifts along the cast direction, easing to a stop 8 to 16 blocks out over 60 ticks. */
    public static Vec3 holePosition(Vec3 origin, Vec3 direction, int tier, int age) {
        // At age 30 the hole has covered half its travel: 4 of 8 blocks at tier 0. Past age 60 it
        // stays put.
        double travel = (8.0D + 4.0D * tier(tier)) * smooth(age / 60.0D);
        return origin.add(direction.normalize().scale(travel));
    }

    /** Grows from the charge's 0.12 to its full core over the first 40 ticks. */
    public static double holeRadius(int mastery, int tier, double age) {
        // The full core is 1.2 at mastery 0, tier 0, and 3.2 at mastery 10, tier 2.
        double full = 1.2D + 0.08D * level(mastery) + 0.6D * tier(tier);
        return 0.12D + (full - 0.12D) * smooth(age / 40.0D);
    }

    public static double pullRadius(double core, int tier) {
        // A 1.2 core at tier 0 pulls from 10 blocks out.
        return core * (5.0D + tier(tier)) + 4.0D;
    }

    /** The inward speed added each tick: strongest at the core, a third of that at the edge. */
    public static double pull(double distance, double radius, int tier) {
        // The max keeps a zero radius from dividing by zero. At tier 0 the pull is 0.12 at the
        // core and 0.042 at the edge.
        double near = 1.0D - Math.clamp(distance / Math.max(0.001D, radius), 0.0D, 1.0D);
        return (0.12D + 0.04D * tier(tier)) * (0.35D + 0.65D * near);
    }

    public static float holeDamage(int mastery, int tier) {
        return (float) (4.0D + 0.3D * level(mastery) + 2.0D * tier(tier));
    }

    public static double terrainRadius(double radius, int tier) {
        return radius * (1.6D + 0.3D * tier(tier)) + 1.0D;
    }

    public static int blockBudget(int tier) {
        // 4, 8 or 12 blocks.
        return 4 + 4 * tier(tier);
    }

    /** How far below the hole the torn-up ground lies, for the rising trails. */
    public static double hoverHeight(int tier) {
        return 3.0D + tier(tier);
    }
}
