/*
 * Holds the fixed rules of the meteor ritual: cost and phase lengths, the payment decision, altar
 * pattern matching and spell selection. pattern() uses altar() to walk the 3x3 area and reads the
 * corner block to pick a Grade, whose per-rank weights then drive both choose() overloads.
 * duration() gives each phase's length in ticks and also serves as the bound that saved rituals
 * are validated against.
 */
package dev.arcana.magic.ritual;

import dev.arcana.magic.data.MagicCatalog;
import dev.arcana.magic.progression.ProgressionLoot;
import dev.arcana.magic.progression.SpellTypes;
import dev.arcana.magic.rebirth.RebirthUnique;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/// Pure rules for the meteor ritual. The spirit-typed pick never selects unique spells.
public final class MeteorRitualBalance {
	/**
	 * Magicule needed when no heart is offered; payment() accepts exactly this amount or more.
	 */
	public static final int COST = 1_000;
	public static final int WARMUP = 20 * 40;
	public static final int GATHER = 20 * 10;
	public static final int DESCENT = 20 * 5;
	public static final int IMPACT = 40;
	public static final int BLAST_RADIUS = 5;
	public static final int MAX_ACTIVE = 64;
	public static final String HEART = "heart_of_the_fire_spirit";

	/// The ring block of the altar sets the rank weights of the chosen spell.
	public enum Grade {
		/**
		 * Each row holds one weight per rank in rank order and sums to 10,000; EMERALD gives the
		 * first four ranks no chance.
		 */
		COAL(Blocks.COAL_BLOCK, new int[] {5_000, 2_800, 1_400, 600, 160, 35, 5}),
		IRON(Blocks.IRON_BLOCK, new int[] {3_000, 3_100, 2_200, 1_100, 490, 100, 10}),
		GOLD(Blocks.GOLD_BLOCK, new int[] {1_200, 2_300, 3_200, 2_100, 950, 225, 25}),
		DIAMOND(Blocks.DIAMOND_BLOCK, new int[] {300, 1_000, 2_400, 3_100, 2_400, 700, 100}),
		EMERALD(Blocks.EMERALD_BLOCK, new int[] {0, 0, 0, 0, 7_500, 2_250, 250});

		public final Block block;
		private final int[] weights;

		Grade(Block block, int[] weights) {
			this.block = block;
			this.weights = weights;
		}

		public int weight(MagicCatalog.Rank rank) {
			// Ranks past the end of the array get weight 0 instead of throwing.
			return rank.ordinal() < weights.length ? weights[rank.ordinal()] : 0;
		}

		public int[] weights() {
			// Returns a copy so callers cannot change the shared table.
			return weights.clone();
		}
	}

	public enum Payment {
			MAGICULE, HEART, INSUFFICIENT
	}

	private MeteorRitualBalance() {
	}

	public static Payment payment(double magicule, boolean hasHeart) {
		// A heart wins regardless of the magicule value.
		if (hasHeart)
			return Payment.HEART;
		// NaN or infinite magicule counts as insufficient; 999.9 gives INSUFFICIENT, 1,000 gives
		// MAGICULE.
		return Double.isFinite(magicule) && magicule >= COST ? Payment.MAGICULE : Payment.INSUFFICIENT;
	}

	/// The nine cells of the 3x3 altar, including the center.
	public static List<BlockPos> altar(BlockPos center) {
		var positions = new ArrayList<BlockPos>(9);
		// x is the outer loop, so the first cell is the (-1, 0, -1) corner and the center is the
		// fifth.
		for (int x = -1; x <= 1; x++)
			for (int z = -1; z <= 1; z++)
				positions.add(center.offset(x, 0, z));
		return List.copyOf(positions);
	}

	/// Returns the grade of a complete altar, or null if the pattern does not match.
	public static Grade pattern(BlockPos center, Function<BlockPos, Block> blockAt) {
		if (blockAt.apply(center) != Blocks.CHISELED_STONE_BRICKS)
			return null;
		// The (-1, 0, -1) corner decides the grade; all eight non-center cells must then match
		// that same block.
		Block material = blockAt.apply(center.offset(-1, 0, -1));
		Grade grade = Arrays.stream(Grade.values()).filter(value -> value.block == material).findFirst().orElse(null);
		if (grade == null)
			return null;
		for (var position : altar(center))
			if (!position.equals(center) && blockAt.apply(position) != material)
				return null;
		return grade;
	}

	public static MagicCatalog.Spell choose(Grade grade, MagicCatalog.Data catalog, RandomSource random) {
		return ProgressionLoot.choose(new ProgressionLoot.Pool(1.0, grade.weights(), Set.of(), true), catalog,
				random);
	}

	/// Picks a non-unique spell of the given spirit type, weighting its rank by the grade. Returns
	/// null if no spell fits.
	public static MagicCatalog.Spell choose(Grade grade, MagicCatalog.Data catalog, String feedSpirit,
			RandomSource random) {
		// The "All types" entry is rejected even though it is in the type list, since it names no
		// single spirit.
		if (grade == null || catalog == null || random == null
				|| !SpellTypes.all().contains(feedSpirit) || feedSpirit.equals("All types"))
			return null;
		EnumMap<MagicCatalog.Rank, List<MagicCatalog.Spell>> buckets = new EnumMap<>(MagicCatalog.Rank.class);
		for (MagicCatalog.Spell spell : catalog.spells()) {
			// Spells are grouped by rank so a rank is drawn first and then a spell within it.
			if (SpellTypes.hasType(spell, feedSpirit) && !RebirthUnique.isUniqueSpell(spell.id()))
				buckets.computeIfAbsent(spell.rank(), rank -> new ArrayList<>()).add(spell);
		}
		if (buckets.isEmpty())
			return null;
		// Only ranks that have candidates count; with IRON and only the first two ranks present,
		// top is 3,000 + 3,100 = 6,100 and a ticket below 3,000 selects the first rank.
		int top = 0;
		for (var rank : buckets.keySet())
			top += grade.weight(rank);
		MagicCatalog.Rank selected = null;
		if (top > 0) {
			int ticket = random.nextInt(top);
			// Subtracting in rank order over the same ranks that made up top always reaches below
			// zero, so a rank is always selected here.
			for (var rank : MagicCatalog.Rank.values()) {
				if (!buckets.containsKey(rank))
					continue;
				ticket -= grade.weight(rank);
				if (ticket < 0) {
					selected = rank;
					break;
				}
			}
		} else {
			// When every present rank has weight 0, as with EMERALD and only low-rank spells, the
			// highest present rank by enum order is taken.
			selected = buckets.keySet().stream().max(Comparator.naturalOrder()).orElseThrow();
		}
		List<MagicCatalog.Spell> candidates = buckets.get(selected);
		return candidates.get(random.nextInt(candidates.size()));
	}

	public static int duration(int phase) {
		// Phase lengths in ticks: 800, 200, 100 and 40; any other phase throws.
		return switch (phase) {
			case 0 -> WARMUP;
			case 1 -> GATHER;
			case 2 -> DESCENT;
			case 3 -> IMPACT;
			default -> throw new IllegalArgumentException("Invalid meteor ritual phase");
		};
	}
}
