/*
 * Balance tables for the giant meteor and meteor shower spells, keyed by their two spell ids.
 * Every stat method clamps level to 0..10 and tier to 0..2 before use, so out-of-range input gets
 * the nearest valid value instead of failing. Size, radius and damage take a per-tier base and
 * scale it up linearly by level. Speed joins the approach distance, altitude, size and flight
 * ticks into a per-tick step along the slanted flight path.
 */
package dev.arcana.magic.meteor;

public final class MeteorBalance {
	public static final String GIANT = "arcana:giant_meteor", SHOWER = "arcana:meteor_shower";
	public static final int INTERVAL = 6, LIFETIME = 220, PLACEMENT_ATTEMPTS = 24, MAX_SPAWNS_PER_TICK = 4;

	private MeteorBalance() {}

	public static boolean isSpell(String id) {
		return GIANT.equals(id) || SHOWER.equals(id);
	}

	public static boolean isMeteor(String id) {
		return isSpell(id);
	}

	public static int level(int level) {
		return Math.clamp(level, 0, 10);
	}

	public static int tier(int tier) {
		return Math.clamp(tier, 0, 2);
	}

	public static int releaseTick(boolean shower) {
		return shower ? 120 : 160;
	}

	public static int chargeTicks(boolean shower, int level) {
		// Higher levels shorten the charge: shower level 10 gives 120 - 6*10 = 60 ticks, giant
		// level 10 gives 160 - 8*10 = 80. Because level is clamped, these are the floors.
		return releaseTick(shower) - (shower ? 6 : 8) * level(level);
	}

	public static float size(boolean shower, int level, int tier) {
		double base = shower
				? switch (tier(tier)) {
					case 1 -> 3.5;
					case 2 -> 5.0;
					default -> 2.5;
				}
				: switch (tier(tier)) {
					case 1 -> 9.0;
					case 2 -> 13.0;
					default -> 6.0;
				};

		// Example: giant, tier 1, level 10 gives 9.0 * (1.0 + 0.15) = 10.35.
		return (float) (base * (1.0 + 0.015 * level(level)));
	}

	public static float radius(boolean shower, int level, int tier) {
		double base = shower
				? switch (tier(tier)) {
					case 1 -> 4.5;
					case 2 -> 7.0;
					default -> 3.0;
				}
				: switch (tier(tier)) {
					case 1 -> 12.0;
					case 2 -> 16.0;
					default -> 8.0;
				};

		return (float) (base * (1.0 + 0.01 * level(level)));
	}

	public static float damage(boolean shower, int level, int tier) {
		double base = shower
				? switch (tier(tier)) {
					case 1 -> 22.0;
					case 2 -> 38.0;
					default -> 12.0;
				}
				: switch (tier(tier)) {
					case 1 -> 60.0;
					case 2 -> 100.0;
					default -> 36.0;
				};

		return (float) (base * (1.0 + 0.05 * level(level)));
	}

	public static double range(boolean shower, int tier) {
		return switch (tier(tier)) {
			case 1 -> 128.0;
			// Tier 2 is the only case where shower and giant ranges differ.
			case 2 -> shower ? 256.0 : 192.0;
			default -> 96.0;
		};
	}

	public static double area(int tier) {
		return switch (tier(tier)) {
			case 1 -> 18.0;
			case 2 -> 36.0;
			default -> 12.0;
		};
	}

	public static int count(boolean shower, int tier) {
		return shower
				? switch (tier(tier)) {
					case 1 -> 12;
					case 2 -> 18;
					default -> 8;
				}
				: 1;
	}

	public static double altitude(int tier) {
		return 45 + 10 * tier(tier);
	}

	public static double approachDistance(int tier) {
		return 110 + 25 * tier(tier);
	}

	public static int flightTicks(boolean shower, int level) {
		level = level(level);
		return shower
				? 75 - 3 * level / 2
				: 90 - 2 * level;
	}

	public static double speed(boolean shower, int level, int tier) {
		// Straight-line distance from the spawn point to the target. Example: giant tier 0 level 0
		// gives hypot(110, 45 - 3) ≈ 117.75, and over 90 ticks that is about 1.31 per tick.
		double distance = Math.hypot(approachDistance(tier), altitude(tier) - size(shower, level, tier) * 0.5);
		return distance / flightTicks(shower, level);
	}

	public static double finite(double value, double minimum, double maximum, double fallback) {
		// NaN and both infinities return the fallback unchanged. Finite values are clamped into
		// the range.
		return Double.isFinite(value)
				? Math.clamp(value, minimum, maximum)
				: fallback;
	}
}
