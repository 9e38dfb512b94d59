package dev.arcana.magic.absorbingaura;

/** Pure conversion tuning for projectiles intercepted by Absorbing Aura. */
public final class AbsorbingAuraBalance {
	public static final String SPELL = "arcana:absorbing_aura";
	public static final double MAX_RECOVERY = 64.0;

	private AbsorbingAuraBalance() {}

	/** Converts an absorbed threat into 4–64 mana, scaled by mastery and tier. */
	public static double recovery(double incomingHealth, int mastery, int tier) {
		if (!Double.isFinite(incomingHealth) || incomingHealth < 0.0)
			throw new IllegalArgumentException("Invalid absorbed threat");
		// Mastery adds 2.5 percent per level, clamped to 0..10, so at most 1.25.
		double masteryMul = 1.0 + 0.025 * Math.clamp(mastery, 0, 10);
		double ascension = switch (Math.clamp(tier, 0, 2)) {
			case 1 -> 1.15;
			case 2 -> 1.3;
			default -> 1.0;
		};
		// Threat above 1000 is capped. Example: threat 10, mastery 4, tier 1 gives (6 + 6) * 1.1 *
		// 1.15 = 15.18.
		return Math.clamp((6.0 + 0.6 * Math.min(incomingHealth, 1000.0))
				* masteryMul * ascension, 4.0, MAX_RECOVERY);
	}

	/** Amount vented per overflow pulse: one percent of the maximum magicule. */
	public static double vent(double maximum) {
		// A zero, negative or non-finite maximum throws.
		if (!Double.isFinite(maximum) || maximum <= 0.0)
			throw new IllegalArgumentException("Invalid maximum magicule");
		return maximum * 0.01;
	}
}
