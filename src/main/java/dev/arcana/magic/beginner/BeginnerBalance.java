/*
 * Names the beginner spells and turns mastery into ranges, costs and durations. Mastery outside 0
 * to 10 acts as the nearest bound.
 */
package dev.arcana.magic.beginner;

import java.util.List;

/** Shared balance values for the beginner spell tier. */
public final class BeginnerBalance {
	public static final String ORE = "arcana:ore_ping", FURNACE = "arcana:furnace_nudge", CHEST = "arcana:chest_reach", LEAF = "arcana:leaf_sweep";
	public static final String XP = "arcana:experience_gather", QUENCH = "arcana:creeper_quench", WEB = "arcana:web_snare";
	public static final String BITE = "arcana:hunger_bite", MILK = "arcana:milk_touch", CHEESE = "arcana:cheese_touch";
	public static final List<String> SPELLS = List.of(ORE, FURNACE, CHEST, LEAF, XP, QUENCH, WEB, BITE, MILK, CHEESE);
	public static final int BANK_LIMIT = 1_000_000;

	public static boolean options(String id) { return ORE.equals(id) || CHEST.equals(id) || XP.equals(id) || MILK.equals(id); }
	public static int level(int value) { return Math.clamp(value, 0, 10); }
	/**
	 * CHEST at mastery 3 gives 8 + 6 = 14; FURNACE, BITE and CHEESE fall to a fixed 12.
	 */
	public static int range(String id, int mastery) { int m=level(mastery); return switch(id){case ORE->6+m;case CHEST->8+m*2;case LEAF->5+m;case XP->6+m*2;case QUENCH, WEB, MILK->8+m*2;default->12;}; }
	public static int advance(int mastery) { return 60 + level(mastery) * 14; }
	/**
	 * Mastery 9 gives 28; 10 or more jumps to 64, not 31.
	 */
	public static int transfer(int mastery) { return mastery >= 10 ? 64 : 1 + level(mastery) * 3; }
	public static int webTicks(int mastery) { return 100 + level(mastery) * 20; }
	/**
	 * Integer division floors the bonus: mastery 5 gives 4, mastery 2 gives 2.
	 */
	public static int hunger(int mastery) { return 2 + level(mastery) * 4 / 10; }
	private BeginnerBalance() {}
}
