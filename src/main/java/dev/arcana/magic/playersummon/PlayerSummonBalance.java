/*
 * Pure numeric rules for player summoning: how many targets a tier allows, when a tier bypasses,
 * the experience and distance costs, the ritual duration and radius, and the rise animation
 * offset. Inputs are clamped or checked for finiteness, so extreme or invalid values still give
 * bounded results.
 */
package dev.arcana.magic.playersummon;

public final class PlayerSummonBalance {
    public static final String SPELL = "arcana:summon_player";
    public static final String SKILL = "arcana:soul_anchor";
    public static final int PAGE_SIZE = 4;
    public static final int REQUEST_TICKS = 600, RELEASE_TICK = 400, RISE_TICKS = 40;
    public static final double MAGICULE_PER_BLOCK = 1;
    private PlayerSummonBalance() {}
    /**
     * Tier 1 or higher allows 3 targets, lower tiers 1; the Roster payload accepts only these two
     * limits.
     */
    public static int limit(int tier) {return tier >= 1 ? 3 : 1;}
    public static boolean bypass(int tier, double caster, double target) {
        // Non-finite maxima never bypass.
        return tier >= 2 && Double.isFinite(caster) && Double.isFinite(target) && caster > target;
    }
    public static int cost(int experience, int tier) {
        // Experience 10,000 gives 55 + 100 × 1.4 = 195, and at tier 2 gives 195 × 1.35 = 263.25,
        // rounded up to 264.
        return (int) Math.ceil((55 + Math.sqrt(Math.clamp(experience, 0, 1_000_000)) * 1.4)
                * (tier >= 2 ? 1.35 : 1));
    }
    /** Cost per block of distance, with the distance bounded to 60,000,000 blocks. */
    public static int distanceCost(double blocks) {
        // NaN or infinite distances count as 0 blocks.
        return (int) Math.ceil(Math.clamp(Double.isFinite(blocks) ? blocks : 0, 0, 60_000_000) * MAGICULE_PER_BLOCK);
    }
    public static int duration(int experience, int skillLevel, int tier, int summoned) {
        // Experience 0 and one target give 140 ticks; each extra target adds 25.
        double ticks = 140 + 2 * Math.sqrt(Math.clamp(experience, 0, 1_000_000)) + Math.max(0, summoned - 1) * 25;
        // Each skill level takes 2.5% off, up to 25% at level 10, and tier 1 or 2 scales by 0.9 or
        // 0.8.
        ticks *= (1 - 0.025 * Math.clamp(skillLevel, 0, 10)) * (tier >= 2 ? 0.8 : tier == 1 ? .9 : 1);
        // The result always lies in 100–640, the tick range a summon Candidate accepts.
        return Math.clamp((int) Math.ceil(ticks), 100, 640);
    }
    public static float radius(int experience, int summoned) {
        // Experience 10,000 and one target give 1.6 + 100 × 0.014 = 3.0; the clamp keeps it within
        // 1.6–7.0.
        return (float) Math.clamp(1.6 + Math.sqrt(Math.max(0, experience)) * .014
                + Math.max(0, summoned - 1) * .3, 1.6, 7.0);
    }
    /** Offset below the final position, eased with smoothstep over RISE_TICKS. */
    public static double riseOffset(double ticks, double height) {
        double progress = Math.clamp(ticks / RISE_TICKS, 0, 1);
        // Progress 0 gives -(height + 0.2), progress 1 gives 0, and progress 0.5 gives half the
        // starting depth.
        return -(height + .2) * (1 - progress * progress * (3 - 2 * progress));
    }
}
