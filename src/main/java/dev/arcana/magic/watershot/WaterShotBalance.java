package dev.arcana.magic.watershot;

import java.util.List;

/** Scaling math for the WaterShot spell by mastery level and evolution tier. */
public final class WaterShotBalance {
    /** Stable WaterShot spell identifier. */
    public static final String SPELL = "arcana:water_shot";
    /** Damage at mastery 0, evolution 0, out of water. */
    public static final double BASE_DAMAGE = 5.0D;
    /** Spell range in blocks. */
    public static final double RANGE = 48.0D;
    /** Projectile lifetime in ticks. */
    public static final int LIFETIME = 80;

    /** Water source placement relative to the impact block. */
    public record Offset(int x, int z) {}

    private static final List<Offset> ONE = List.of(new Offset(0, 0));
    private static final List<Offset> CROSS = List.of(
            new Offset(0, 0), new Offset(1, 0), new Offset(-1, 0), new Offset(0, 1), new Offset(0, -1));

    private WaterShotBalance() {}

    /** Clamps a mastery level to the range 0..10. */
    public static int level(final int v) { return Math.clamp(v, 0, 10); }
    /** Clamps a chosen evolution tier to the three-tier catalog range. */
    public static int tier(final int v) { return Math.clamp(v, 0, 2); }

    /** Combines linear mastery growth, the evolution rank, and the underwater bonus. */
    public static double damageMultiplier(final int mastery, final int evolution, final boolean underwater) {
        // Evolution values outside 0..2 are clamped first, so any tier below 0 uses rank 1.0 and
        // any tier above 2 uses 2.6.
        final double rank = switch (tier(evolution)) { case 1 -> 1.5D; case 2 -> 2.6D; default -> 1.0D; };
        // Example: mastery 10, tier 2, underwater gives 1.5 * 2.6 * 1.5 = 5.85, which is 29.25
        // damage at the base of 5.
        return (1.0D + 0.05D * level(mastery)) * rank * (underwater ? 1.5D : 1.0D);
    }

    /** Computes final direct damage from the mastery level and evolution tier. */
    public static double damage(final int mastery, final int evolution, final boolean underwater) {
        return BASE_DAMAGE * damageMultiplier(mastery, evolution, underwater);
    }

    /** Grows speed with mastery and evolution, with a boost underwater. */
    public static double speed(final int mastery, final int evolution, final boolean underwater) {
        // Example: mastery 10, tier 2, out of water gives 1.2 * 1.25 * 1.3 = 1.95; underwater this
        // becomes 3.12.
        return 1.2D * (1.0D + 0.025D * level(mastery)) * (1.0D + 0.15D * tier(evolution))
                * (underwater ? 1.6D : 1.0D);
    }

    /** Projectile diameter, widened by mastery and evolution. */
    public static float diameter(final int mastery, final int evolution) {
        // These ranks are lower than the damage ranks, so tier 2 widens by 2.2 but hits 2.6 times
        // harder.
        final double rank = switch (tier(evolution)) { case 1 -> 1.5D; case 2 -> 2.2D; default -> 1.0D; };
        // Example: mastery 10, tier 2 gives 0.36 * 1.4 * 2.2, which is about 1.11.
        return (float) (0.36D * (1.0D + 0.04D * level(mastery)) * rank);
    }

    /** Returns deterministic impact water placements for the selected evolution tier. */
    public static List<Offset> waterOffsets(final int evolution) {
        // Tier 0 places no water, tier 1 places one source and tier 2 places a plus-shaped cross
        // of five sources; the lists are immutable and shared.
        return switch (tier(evolution)) {
            case 1 -> ONE;
            case 2 -> CROSS;
            default -> List.<Offset>of();
        };
    }

    /** Number of water sources created per impact. */
    public static int waterSources(final int evolution) { return waterOffsets(evolution).size(); }
}
