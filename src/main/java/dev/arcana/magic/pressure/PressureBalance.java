/*
 * Holds the pressure spells' ids, range and caps, and the formulas the spell code uses for ep
 * comparisons, fear, radius, hold duration and anvil damage.
 */
package dev.arcana.magic.pressure;

import java.util.List;

public final class PressureBalance {
	public static final String ANVIL = "arcana:anvil";
	public static final String GRAVITY = "arcana:insane_gravity";
	public static final String DROP = "arcana:force_drop";
	public static final String WALL = "arcana:lesser_lesser_earth_wall";
	public static final List<String> SPELLS = List.of(ANVIL, GRAVITY, DROP, WALL);
	public static final int WALL_COOLDOWN = 200 * 50;
	public static final int RANGE = 32;
	public static final int MAX_HELD = 256;

	private PressureBalance() {}

	public static boolean overpowers(double caster, double target) {
		// An ep that is NaN or infinite always fails, and a tie counts as overpowering.
		return Double.isFinite(caster) && Double.isFinite(target) && caster >= target;
	}

	public static boolean fear(double caster, double target, int tier) {
		// Fear needs tier 2 or higher and a strict ep lead; the overpowers call adds the
		// finiteness check.
		return tier >= 2 && overpowers(caster, target) && caster > target;
	}

	public static double radius(int tier) { return tier >= 2 ? 10.0 : tier == 1 ? 5.0 : 0.0; }

	public static int duration(int mastery, int tier) {
		// With both inputs clamped, this runs from 120 ticks at mastery 0 and tier 0 up to 120 +
		// 120 + 80 = 320 at mastery 10 and tier 2.
		return 120 + 12 * Math.clamp(mastery, 0, 10) + 40 * Math.clamp(tier, 0, 2);
	}

	public static float anvilDamage(int mastery) {
		// Mastery is clamped to 0..10, so damage ranges from 12 to 28.
		return 12.0F + 1.6F * Math.clamp(mastery, 0, 10);
	}
}
