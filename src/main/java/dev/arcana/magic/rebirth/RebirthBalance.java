package dev.arcana.magic.rebirth;

import dev.arcana.magic.data.MagicCatalog;
import dev.arcana.text.ArcanaText;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;

/**
 * Rebirth tuning in one table: the Insight and Ether thresholds, the ceremony's beat lengths, what
 * survives a new life, and the harvest formulas.
 */
public final class RebirthBalance {
	private RebirthBalance() {
	}

	/* Tiers, ordered by cost. */

	public static final int THRESHOLD = 50_000;
	/**
	 * Insight and Ether thresholds are paired by tier; eligibleTier checks the higher pair first,
	 * so each tier's costs must stay at or above the one below it.
	 */
	public static final int TRANSCENDENCE = 100_000;
	public static final int REBIRTH_EP = 50_000;
	public static final int TRANSCENDENCE_EP = 100_000;

	/**
	 * Tiers are ordered integers; tier() clamps any value into TIER_NONE..TIER_TRANSCENDENCE.
	 */
	public static final int TIER_NONE = 0;
	public static final int TIER_REBIRTH = 1;
	public static final int TIER_TRANSCENDENCE = 2;

	/** Upper bound on the cycle count used by the formulas below. */
	public static final int MAX_CYCLES = 4096;

	/** Tick lengths of the seven beats, in {@link RebirthBeat} order; each sums to its ceremony length. */
	public static final int[] BEATS_REBIRTH = {40, 100, 120, 40, 120, 100, 40};
	/**
	 * Both tables hold seven entries, one per RebirthBeat; 40+100+120+40+120+100+40 = 560 and
	 * 60+140+180+60+80+200+80 = 800, which must match the ceremony lengths below.
	 */
	public static final int[] BEATS_TRANSCENDENCE = {60, 140, 180, 60, 80, 200, 80};
	/**
	 * Must equal the sum of BEATS_REBIRTH, or the last beat either never ends or is cut short by
	 * the window.
	 */
	public static final int CEREMONY_REBIRTH = 560;
	public static final int CEREMONY_TRANSCENDENCE = 800;

	public static final double RISE_REBIRTH = 30.0D;
	public static final double RISE_TRANSCENDENCE = 60.0D;

	public static final double VIEW_REBIRTH = 192.0D;
	public static final double VIEW_TRANSCENDENCE = 256.0D;

	public static final double INTIMATE_RADIUS = 0.0D;
	public static final double CORE_RADIUS = 4.0D;

	public static final int CONFIRM_HOLD_MILLIS = 3_000;

	/* Survival. */

	public static final double REBIRTH_EP_KEPT = 0.10D;
	public static final double TRANSCENDENCE_EP_KEPT = 0.50D;

	public static final int LEDGER_MAX = 128;
	public static final int MAX_ANCHORS = 3;
	public static final int MAX_RECALLS = 9;
	public static final int ECHO_CAST_COOLDOWN = 900;

	public static final double GENESIS_COST_FRACTION = 0.90D;

	public static final double HARVEST_CAP = 250.0D;
	public static final double HARVEST_DIVISOR = 120.0D;

	public static int tier(final int value) {
		// Out-of-range values collapse to the nearest tier, so -3 reads as TIER_NONE and 7 as
		// TIER_TRANSCENDENCE.
		return Math.clamp(value, TIER_NONE, TIER_TRANSCENDENCE);
	}

	public static int insightRequired(final int tier) {
		// Every tier other than Transcendence, TIER_NONE included, uses the Rebirth threshold.
		return tier == TIER_TRANSCENDENCE ? TRANSCENDENCE : THRESHOLD;
	}

	public static int epRequired(final int tier) {
		return tier == TIER_TRANSCENDENCE ? TRANSCENDENCE_EP : REBIRTH_EP;
	}

	/** The highest tier both gates clear, or TIER_NONE. */
	public static int eligibleTier(final int insight, final int ether) {
		if (insight >= TRANSCENDENCE && ether >= TRANSCENDENCE_EP) {
			return TIER_TRANSCENDENCE;
		}
		if (insight >= THRESHOLD && ether >= REBIRTH_EP) {
			return TIER_REBIRTH;
		}
		return TIER_NONE;
	}

	/** Why a tier is not yet reachable, or null when it is. */
	@Nullable
	public static Component refusalText(final int insight, final int ether, final int tier) {
		// TIER_NONE and out-of-range tiers get the "choose a tier" text rather than a requirement
		// message.
		if (tier < TIER_REBIRTH || tier > TIER_TRANSCENDENCE) {
			return ArcanaText.tr("arcana.rebirth.refusal.choose_tier");
		}
		if (insight >= insightRequired(tier) && ether >= epRequired(tier)) {
			return null;
		}
		// Argument order is required Ether, required Insight, current Ether, current Insight; the
		// translation strings depend on it.
		return ArcanaText.tr(tier == TIER_TRANSCENDENCE
			? "arcana.rebirth.refusal.requires.transcendence"
			: "arcana.rebirth.refusal.requires.rebirth",
			ArcanaText.num(epRequired(tier)),
			ArcanaText.num(insightRequired(tier)),
			ArcanaText.num(ether),
			ArcanaText.num(insight));
	}

	public static String refusal(final int insight, final int ether, final int tier) {
		final Component text = refusalText(insight, ether, tier);
		// Returns null, not an empty string, when the tier is reachable.
		return text == null ? null : ArcanaText.english(text);
	}

	public static int ceremonyTicks(final int tier) {
		return tier(tier) == TIER_TRANSCENDENCE ? CEREMONY_TRANSCENDENCE : CEREMONY_REBIRTH;
	}

	public static int[] beats(final int tier) {
		// A copy is returned so callers cannot alter the shared beat tables.
		return (tier(tier) == TIER_TRANSCENDENCE ? BEATS_TRANSCENDENCE : BEATS_REBIRTH).clone();
	}

	/**
	 * The beat the elapsed ticks fall in. Anything at or past the total reads as the last beat, DESCENT.
	 */
	public static RebirthBeat beatAt(final int tier, final int elapsed) {
		final int[] durations = tier(tier) == TIER_TRANSCENDENCE ? BEATS_TRANSCENDENCE : BEATS_REBIRTH;
		// Negative elapsed counts as zero, so it reads as ANCHOR.
		int remaining = Math.max(0, elapsed);
		for (int index = 0; index < durations.length; index++) {
			remaining -= durations[index];
			// A beat owns ticks [start, start + length); with Rebirth, elapsed 40 leaves 0 after
			// ANCHOR and falls into RISE.
			if (remaining < 0) {
				return RebirthBeat.of(index);
			}
		}
		return RebirthBeat.of(durations.length - 1);
	}

	/** Ticks from the ceremony start to the beat. */
	public static int beatStart(final int tier, final RebirthBeat beat) {
		final int[] durations = tier(tier) == TIER_TRANSCENDENCE ? BEATS_TRANSCENDENCE : BEATS_REBIRTH;
		int start = 0;
		// The second bound keeps an ordinal past the table from indexing beyond it.
		for (int index = 0; index < beat.ordinal() && index < durations.length; index++) {
			start += durations[index];
		}
		return start;
	}

	public static int beatTicks(final int tier, final RebirthBeat beat) {
		final int[] durations = tier(tier) == TIER_TRANSCENDENCE ? BEATS_TRANSCENDENCE : BEATS_REBIRTH;
		return durations[Math.clamp(beat.ordinal(), 0, durations.length - 1)];
	}

	public static double rise(final int tier) {
		return tier(tier) == TIER_TRANSCENDENCE ? RISE_TRANSCENDENCE : RISE_REBIRTH;
	}

	public static double view(final int tier) {
		return tier(tier) == TIER_TRANSCENDENCE ? VIEW_TRANSCENDENCE : VIEW_REBIRTH;
	}

	public static double epKept(final int tier) {
		return tier(tier) == TIER_TRANSCENDENCE ? TRANSCENDENCE_EP_KEPT : REBIRTH_EP_KEPT;
	}

	/** Ether carried into the new life: a fraction of what stood. */
	public static int retainedEp(final int epBefore, final int tier) {
		// Clamping before the multiply keeps negative Ether at zero; 1,000 Ether at Rebirth keeps
		// round(100.0) = 100.
		return (int) Math.round(Math.clamp(epBefore, 0, 1_000_000_000) * epKept(tier));
	}

	/** 250 per survived cycle, plus 1000 for Transcendence. */
	public static double echoReserve(final int cycle, final int tier) {
		final int survived = Math.clamp(cycle, 0, MAX_CYCLES);
		// Cycle 3 at Transcendence gives 250 * 3 + 1000 = 1750.
		return 250.0D * survived + (tier(tier) == TIER_TRANSCENDENCE ? 1_000 : 0);
	}

	/** Three charges plus two per rebirth, capped at MAX_RECALLS. */
	public static int recallCharges(final int rebirths) {
		// Zero rebirths give 3, three give 9, and anything above three stays at 9.
		return Math.min(MAX_RECALLS, 3 + 2 * Math.clamp(rebirths, 0, MAX_CYCLES));
	}

	/** 400 per rank step; a missing rank costs as BEGINNER. */
	public static int recallCost(final MagicCatalog.Rank rank) {
		// Each rank ordinal adds 400, so the first rank costs 400 and the third 1200.
		return ((rank == null ? MagicCatalog.Rank.BEGINNER : rank).ordinal() + 1) * 400;
	}

	/** One anchor slot per completed Transcendence, up to MAX_ANCHORS. */
	public static int anchorSlots(final int transcendences) {
		return Math.clamp(transcendences, 0, MAX_ANCHORS);
	}

	/* Karmic multiplier and retained ether gain. */

	/** 1.0 plus 0.1 per rebirth, capped at 2.0. */
	public static double karmic(final int rebirths) {
		// Reaches the 2.0 cap at ten rebirths.
		return Math.min(2.0D, 1.0D + 0.1D * Math.clamp(rebirths, 0, MAX_CYCLES));
	}

	/** 1.0 plus 0.5 per rebirth: 1.0, 1.5, 2.0 ... capped at 5.0 from cycle 8. */
	public static double epGain(final int rebirths) {
		// 1.0 + 0.5 * 8 = 5.0, so every count from eight up returns 5.0.
		return Math.min(5.0D, 1.0D + 0.5D * Math.clamp(rebirths, 0, MAX_CYCLES));
	}

	/** A third of the remembered XP, or all of it when transcendent. */
	public static double recalledXp(final int rememberedXp, final boolean transcendent) {
		final double remembered = Math.clamp(rememberedXp, 0, 1_000_000);
		return transcendent ? remembered : remembered / 3.0D;
	}

	/* Harvest tuning. */

	/**
	 * Insight per kill: ep / 120, damped by the square root of prior kills, capped at 250.
	 *
	 * @param mobEp   Ether per kill, clamped to 1..100000
	 * @param repeats kills of this species already banked
	 */
	public static double harvest(final int mobEp, final int repeats) {
		// A kill worth 1,200 Ether yields 10 Insight before damping.
		final double value = Math.clamp(mobEp, 1, 100_000) / 120.0D;
		// Nine prior kills give 1 + 3/6 = 1.5, so that 10 becomes about 6.67; negative repeats
		// count as none.
		final double damping = 1.0D + Math.sqrt(Math.max(0, repeats)) / 6.0D;
		return Math.min(250.0D, value / damping);
	}

	/** Hours of farming one species to reach an Insight amount. */
	public static double hoursTo(final int insight, final int killsPerHour, final int mobEp, final int repeats, final int rebirths) {
		// killsPerHour below 1 counts as 1, keeping the divisor positive for any mobEp.
		final double perHour = harvest(mobEp, repeats) * Math.max(1, killsPerHour) * karmic(rebirths);
		return perHour <= 0.0D ? Double.POSITIVE_INFINITY : Math.max(0, insight) / perHour;
	}
}
