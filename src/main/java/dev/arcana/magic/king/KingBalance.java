/*
 * Holds the tuning numbers for six spell ids: kind maps an id to its index in SPELLS, and the
 * other methods turn that index, a mastery level and a tier into radius, duration, wind reach and
 * damage, column height and display color.
 */
package dev.arcana.magic.king;

import java.util.List;

public final class KingBalance {
	public static final String EARTH = "arcana:earthquake_crown";
	public static final String WATER = "arcana:tsunami_march";
	public static final String WIND = "arcana:razor_atmosphere";
	public static final String SPACE = "arcana:spatial_rupture";
	public static final String ARCANE = "arcana:arcane_bombardment";
	public static final String MERCY = "arcana:citadel_of_mercy";
	public static final List<String> SPELLS = List.of(EARTH, WATER, WIND, SPACE, ARCANE, MERCY);
	public static final int WIND_INTERVAL = 10;

	/**
	 * Returns -1 for an id not in SPELLS; the formulas below then take their default branches.
	 */
	public static int kind(String id) {
		return SPELLS.indexOf(id);
	}

	/**
	 * Mastery is clamped to 0..10, so the multiplier runs from 1.0 to 1.75; mastery 4 gives 1.3.
	 */
	public static double power(int m) {
		return 1 + Math.clamp(m, 0, 10) * 0.075;
	}

	public static double radius(int kind, int mastery, int tier) {
		var base = kind == 2 ? 12 : kind == 1 ? 22 : 48;
		return base * (1 + mastery * 0.05) * (tier == 2 ? 1.18 : 1);
	}

	public static int duration(int kind, int mastery, int tier) {
		if (kind == 2) return (int) (160.0 * (1 + Math.clamp(mastery, 0, 10) * 0.04) * (tier == 2 ? 1.25 : 1));
		// Capped at 4800 ticks: mastery 10 at tier 2 gives 2400 + 1200 + 1200 = 4800.
		if (kind == 3) return Math.min(4800, 2400 + Math.clamp(mastery, 0, 10) * 120 + Math.clamp(tier, 0, 2) * 600);
		var base = kind == 5 ? 1200 : kind == 1 ? 170 : 360;
		return (int) (base * (1 + mastery * 0.065) * (tier == 2 ? 1.35 : 1));
	}

	public static double windRange(int tier) {
		return 32 + 8 * Math.clamp(tier, 0, 2);
	}

	public static float windDamage(int mastery, int tier, boolean finale) {
		var base = finale ? 4.0 : tier >= 1 ? 2.0 : 1.6;
		return (float) (base * power(mastery));
	}

	public static double height(int mastery) {
		return 14 + mastery * 0.9;
	}

	public static int color(int kind) {
		return switch (kind) {
			case 0 -> 0xffb752;
			case 1 -> 0x66e6ef;
			case 2 -> 0xd5f3dd;
			case 3 -> 0xad81ff;
			case 4 -> 0xe6a4ff;
			default -> 0xffefb8;
		};
	}

	private KingBalance() {
	}
}
