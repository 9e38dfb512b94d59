/*
 * Maps each Saint spell id to fixed base numbers and derives cast values from them. strength turns
 * a clamped mastery into a multiplier that duration, radius and range all apply to a per-spell
 * base. Duration and radius are also scaled by tier.
 */
package dev.arcana.magic.saint;

import java.util.List;
import java.util.Set;

/** Spell ids and scaling values for the Saint spells. */
public final class SaintBalance {
	public static final String CAVE = "arcana:cavern_illumination";
	public static final String RAIL = "arcana:thunder_rail";
	public static final String AIR = "arcana:air_bastion";
	public static final String TIDE = "arcana:tidal_prison";
	public static final String PHASE = "arcana:phase_corridor";
	public static final String LANCE = "arcana:radiant_lances";
	public static final String CHAIN = "arcana:chain_verdict";
	public static final String PHOENIX = "arcana:phoenix_mark";
	public static final String MIRROR = "arcana:mirror_ward";

	public static final List<String> SPELLS = List.of(CAVE, RAIL, AIR, TIDE, PHASE, LANCE,
			CHAIN, PHOENIX, MIRROR);

	/**
	 * Position in SPELLS, or -1 for an id not in the list.
	 */
	public static int kind(String spell) { return SPELLS.indexOf(spell); }

/**
 * True only for the six spells with an option menu; TIDE, CHAIN and PHOENIX give false.
 */
public static boolean options(String spell) {
	return Set.of(CAVE, RAIL, AIR, PHASE, LANCE, MIRROR).contains(spell);
}

	/**
	 * Mastery outside 0 to 10 is clamped, so the multiplier stays between 1.0 and 1.9; mastery 5
	 * gives 1.45.
	 */
	public static double strength(int mastery) {
		// Mastery intensifies every effect but has no success threshold.
		return 1.0 + Math.clamp(mastery, 0, 10) * 0.09;
	}

	public static int duration(String id, int mastery, int tier) {
		int base = switch (id) {
			case CAVE -> 1200;
			case TIDE -> 140;
			case PHOENIX -> 2400;
			case RAIL, PHASE -> 400;
			case AIR, MIRROR -> 360;
			default -> 240;
		};
		// Each tier adds 30% of the mastery-scaled base before the result is truncated to an int.
		return (int) (base * strength(mastery) * (1.0 + tier * 0.30));
	}

	public static double radius(String id, int mastery, int tier) {
		int base = switch (id) {
			case AIR, MIRROR -> 6;
			case TIDE -> 4;
			case LANCE -> 20;
			case CHAIN -> 7;
			default -> 3;
		};
		// Each tier adds 22%; radius(LANCE, 0, 1) is 20 × 1.0 × 1.22, about 24.4.
		return base * strength(mastery) * (1.0 + tier * 0.22);
	}

	public static double range(String id, int mastery) {
		int base = id.equals(RAIL) ? 64 : id.equals(PHASE) ? 24 : 40;
		return base * strength(mastery);
	}

	private SaintBalance() {}
}
