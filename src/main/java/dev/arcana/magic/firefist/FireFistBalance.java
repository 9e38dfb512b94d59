package dev.arcana.magic.firefist;

import java.util.List;

/**
 * Canonical numbers and predicates for Fire Fist.
 *
 * <p>Caps prevent arithmetic overflow from becoming an instant-kill damage number.
 * The charge curve starts above zero and reaches one, so every amount of charge still matters.
 */
public final class FireFistBalance {
	public static final String SPELL = "arcana:fire_fist", FEATURE = "Fire Fist",
			EFFECTS = FEATURE + " (effects)", CLEANUP = FEATURE + " (cleanup)";

	public static final List<String> SOUNDS = List.of("fire_fist_on",
			"fire_fist_clash", "fire_fist_off", "fire_fist_hit", "fire_fist_ignite",
			"fire_fist_flare", "fire_fist_crackle");

	public static final double BASE_BONUS = 2.5, BASE_FIRE = 1.5, CHARGED = 0.9,
			/** The flare deals half of the punch fire. */
			FLARE_FRACTION = 0.5, FLARE_RANGE = 3D, FLARE_RADIUS = 1.2, PUNCH_SEND_RANGE = 48D;
	public static final double FLARE_COS = Math.cos(Math.toRadians(40D));

	public static final int FLARE_TARGETS = 3, HEARTBEAT = 40, CLIENT_TTL = 120,
			IGNITE_COOLDOWN = 10;
	/** Longest press-to-release span, in ticks, that still counts as a tap. */
	public static final int TAP_TICKS = 8, WINDOW_TICKS = 10, MAX_WINDOWS = 256,
			FRESH_INVULNERABILITY = 10, GROW_TICKS = 6, SNUFF_TICKS = 10;
	/**
	 * The strike lands on the tick the grow animation finishes.
	 */
	public static final int STRIKE_TICK = GROW_TICKS;

	private static final int[] BURN = {3, 4, 6};
	private static final float[] WOOD = {2.5F, 3.5F, 5F};
	private static final double[] VISUAL = {1D, 1.25, 1.5}, VISUAL_FP = {1D, 1.20, 1.40};

	private FireFistBalance() {}

	/**
	 * Clamping keeps tier inside the three-entry tables below, so any int indexes safely.
	 */
	public static int tier(int value) { return Math.clamp(value, 0, 2); }
	public static int level(int value) { return Math.clamp(value, 0, 10); }
	public static double power(double value) { return Double.isFinite(value) ? Math.clamp(value, 0D, 40D) : 0D; }
	public static double charge(double value) {
		return Double.isFinite(value) ? Math.clamp(value, 0D, 1D) : 0D;
	}
	public static double curve(double charge) {
		double c = charge(charge);
		// At zero charge the curve gives 0.2 and at full charge 1.0; half charge gives 0.2 + 0.8 ×
		// 0.25 = 0.4.
		return 0.2 + 0.8 * c * c;
	}
	/**
	 * Only charge strictly above 0.9 counts as charged.
	 */
	public static boolean charged(double charge) { return charge(charge) > CHARGED; }
	public static double crit(double multiplier) {
		return Double.isFinite(multiplier) ? Math.clamp(multiplier, 1D, 3D) : 1D;
	}

	public static double bonus(double power, double charge, double critMultiplier) {
		// Inputs are capped first, so the largest result is 2.5 × 40 × 1 × 3 = 300, below the 2048
		// cap.
		return Math.min(2048D, BASE_BONUS * power(power) * curve(charge) * crit(critMultiplier));
	}
	public static double fire(double power) { return Math.min(2048D, BASE_FIRE * power(power)); }
	public static double flare(double fire) {
		return Double.isFinite(fire) ? FLARE_FRACTION * Math.clamp(fire, 0D, 2048D) : 0D;
	}

	public static int burnSeconds(int tier) { return BURN[tier(tier)]; }
	public static float woodMultiplier(int tier) { return WOOD[tier(tier)]; }
	public static float woodSpeed(float base, int tier) {
		// Zero, negative or non-finite base speeds pass through unscaled.
		return Float.isFinite(base) && base > 0F
				? Math.min(1024F, base * woodMultiplier(tier)) : base;
	}

	public static boolean tap(int startedTick, int releasedTick) {
		// A release before the press gives a negative span and is never a tap.
		int elapsed = releasedTick - startedTick;
		return elapsed >= 0 && elapsed <= TAP_TICKS;
	}

	/**
	 * NaN when the amount does not exceed the vanilla amount; otherwise the amount reduced by the
	 * non-negative offset, floored at zero. Non-finite inputs return the amount unchanged.
	 */
	public static float settle(float amount, float vanilla, float offset) {
		if (!Float.isFinite(amount) || !Float.isFinite(vanilla) || !Float.isFinite(offset)) return amount;
		// NaN marks that nothing needs changing, so callers must test with isNaN rather than
		// compare values.
		return amount <= vanilla ? Float.NaN : Math.max(0F, amount - Math.max(0F, offset));
	}

	/**
	 * Inside the 3-block forward cone (40 degrees either side of the facing), or within a 1.2-block
	 * sphere around the origin.
	 */
	public static boolean inFlare(
			double dx,
			double dy,
			double dz,
			double fx,
			double fy,
			double fz
	) {
		double d2 = dx * dx + dy * dy + dz * dz;
		if (!Double.isFinite(d2)) return false;
		// The near sphere ignores facing, so it also covers a zero facing vector.
		if (d2 <= FLARE_RADIUS * FLARE_RADIUS) return true;
		double fl = Math.sqrt(fx * fx + fy * fy + fz * fz);
		if (fl <= 1e-6 || d2 > FLARE_RANGE * FLARE_RANGE) return false;
		// The projection onto the unit facing must be at least cos 40° of the distance, which puts
		// the point within the cone without a square root of the dot product.
		return (dx * fx + dy * fy + dz * fz) / fl >= FLARE_COS * Math.sqrt(d2);
	}

	public static double visualScale(int tier, int level) {
		// At tier 2 and level 10 the third-person scale is 1.5 × 1.3 = 1.95.
		return VISUAL[tier(tier)] * (1D + 0.03 * level(level));
	}
	public static double visualScaleFp(int tier, int level) {
		return VISUAL_FP[tier(tier)] * (1D + 0.02 * level(level));
	}

	/**
	 * Without ignite: a smoothstep rise to one over the grow ticks. With ignite: a low ramp to 0.15,
	 * then a 1.3 peak that eases back to one over the next grow ticks.
	 */
	public static double intensity(double age, boolean ignite) {
		if (!Double.isFinite(age) || age <= 0D) return 0D;
		if (!ignite) {
			double u = Math.min(1D, age / GROW_TICKS);
			return u * u * (3D - 2D * u);
		}
		// With ignite and GROW_TICKS of 6, age 3 gives 0.075, age 6 peaks at 1.3 and age 9 gives
		// 1.075.
		if (age < GROW_TICKS) return 0.15 * age / GROW_TICKS;
		if (age < 2D * GROW_TICKS) {
			double u = 1D - (age - GROW_TICKS) / GROW_TICKS;
			return 1D + 0.3 * u * u;
		}
		return 1D;
	}

	public static double fade(double ageSinceStop) {
		double u = Double.isFinite(ageSinceStop) ? Math.clamp(ageSinceStop / SNUFF_TICKS, 0D, 1D) : 1D;
		// The fade is quadratic over SNUFF_TICKS; half way gives 0.25, and a non-finite age is
		// treated as fully faded.
		return (1D - u) * (1D - u);
	}
}
