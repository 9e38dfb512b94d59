package dev.arcana.magic.airdash;

import java.util.List;

/**
 * Air Dash's fixed constants and tunables: launch speed, mastery and evolution
 * scaling, dodge grace.
 */
public final class AirDashBalance {

	private AirDashBalance() {}

	/** The air dash ability id. */
	public static final String SPELL = "arcana:air_dash";

	/** The feature name. */
	public static final String FEATURE = "Air Dash";

	/** The feature name for the client-side Guard rules. */
	public static final String EFFECTS = "Air Dash (effects)";

	/** The feature name for the dodge Guard rule. */
	public static final String RULES = "Air Dash (dodge)";

	/** The launch cooldown. */
	public static final int COOLDOWN = 60;

	/** The dodge window's grace, in ticks, past the end of the launch. */
	public static final int DODGE_GRACE = 2;

	/** The air-dash sound ids. */
	public static final List<String> SOUNDS = List.of("air_dash_burst", "air_dash_rush");

	/** Clamps a mastery level to 0..10. */
	public static int level(int level) {
		// Clamping here means callers may pass any int, including negatives, which become 0.
		return Math.clamp(level, 0, 10);
	}

	/** Clamps an evolution tier to 0..2. */
	public static int tier(int tier) {
		return Math.clamp(tier, 0, 2);
	}

	/**
	 * Launch speed: the tier's base times the mastery factor, 1.0 + 2.5% per level
	 * (max +25%).
	 */
	public static double speed(int level, int tier) {
		// At level 10 and tier 2 this gives 1.25 × 2.20 = 2.75; at level 0 and tier 0 it gives
		// exactly 1.0.
		double curve = 1.0 + 0.025 * level(level);
		// Tier is clamped before the switch, so out-of-range tiers fall to the nearest end rather
		// than the default.
		double base = switch (tier(tier)) {
			case 1 -> 1.80;
			case 2 -> 2.20;
			default -> 1.00;
		};
		return curve * base;
	}

	/** The launch's duration in ticks: 5 at the first tier, 4 above. */
	public static int ticks(int tier) {
		// Each result stays within the 1..20 tick range that Go and Burst enforce.
		return tier(tier) == 0 ? 5 : 4;
	}

	/** Whether this tier aims the launch; true from the second tier on. */
	public static boolean aims(int tier) {
		return tier(tier) >= 1;
	}

	/** Whether this tier grants the dodge window; only the top tier does. */
	public static boolean dodges(int tier) {
		return tier(tier) == 2;
	}

	/** The carried speed factor: 0.25 on the ground, 0.45 in the air. */
	public static double carry(boolean onGround) {
		// Ground carry is lower than air carry, so a dash from the air keeps more speed.
		return onGround ? 0.25 : 0.45;
	}

}
