/*
 * Holds the tuning formulas for the radiation spells, which clamp mastery to 0..10 and tier to
 * 0..2 before use, plus two per-target trackers. Exposure keeps, per UUID, when exposure began,
 * the last tick it was seen and the last hit, and decides each tick whether a sickness hit lands,
 * using interval. Drain fixes a health budget when it is built and hands it out in equal pulses:
 * callers ask next() for an amount, apply it, then report it through applied().
 */
package dev.arcana.magic.arts.radiation;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/** Pure tuning and rules shared by the three radiation-school spells. */
public final class RadiationSpellBalance {
	public static final String FOOT = "arcana:elephants_foot", SICKNESS = "arcana:radiation_sickness";
	public static final String MUTATE = "arcana:mutate";
	public static final int FOOT_STYLE = 1301, SICKNESS_STYLE = 1302, MUTATE_STYLE = 1303;
	public static final int BODY = 10, BENEFIT = 20, IMPACT = 30, FADE = 20;

	private static int mastery(int m) { return Math.clamp(m, 0, 10); }
	private static int tier(int t) { return Math.clamp(t, 0, 2); }
	public static double radius(int m, int t) { return 5 + 0.2 * mastery(m) + 1.5 * tier(t); }
	public static int rampTicks(int m, int t) { return 240 - 6 * mastery(m) - 30 * tier(t); }
	/**
	 * With mastery 0 and tier 0 the ramp is 240 ticks, so hits come 20 ticks apart at exposure age
	 * 0, 20 - 120*18/240 = 11 apart at age 120, and 2 apart from age 240 on.
	 */
	public static int interval(int age, int m, int t) { return Math.max(2, 20 - Math.max(0, age) * 18 / rampTicks(m, t)); }
	public static float damage(int t) { return 1 + 0.5f * tier(t); }
	public static double footUpkeep(int t) { return 12 + 4.0 * tier(t); }
	public static double drainFraction(int t) { return 0.3 + 0.1 * tier(t); }
	public static int drainTicks(int t) { return 120 - 20 * tier(t); }
	public static double streamReach(int m, int t) { return 20 + mastery(m) + 5.0 * tier(t); }
	public static int streamTicks(int t) { return 160 + 40 * tier(t); }
	public static double streamUpkeep(int t) { return 8 + 2.0 * tier(t); }
	public static int braceTicks(int m, int t) { return 200 + 10 * mastery(m) + 60 * tier(t); }
	public static int healthTicks(int t) { return 400 + 100 * tier(t); }

	public static float temporaryHealth(float maximum, double output) {
		return Float.isFinite(maximum) && maximum > 0
				? (float) (maximum * 0.5 * Math.clamp(output, 0, 1)) : 0;
	}

	/** Per-target sickness timer: the first exposure hits at once, later hits come faster the longer the target stays. */
	public static final class Exposure {
		private static final class Dose {
			int start, seen, hit;
			Dose(int age) { start = age; seen = age; hit = age; }
		}
		private final Map<UUID, Dose> doses = new HashMap<>();
		public boolean tick(UUID id, int age, int mastery, int tier) {
			Dose dose = doses.get(id);
			// A missing entry or a skipped age starts a fresh dose and hits at once, so tick must
			// be called for every consecutive age the target stays exposed.
			if (dose == null || dose.seen != age - 1) {
				doses.put(id, new Dose(age));
				return true;
			}
			dose.seen = age;
			if (age - dose.hit < interval(age - dose.start, mastery, tier)) return false;
			dose.hit = age;
			return true;
		}
		public void retain(Set<UUID> present) { doses.keySet().retainAll(present); }
		public int size() { return doses.size(); }
	}

	/** Bounded per-target drain budget, spread evenly over a fixed number of pulses. */
	public static final class Drain {
		private final double budget;
		private final int pulses;
		private int applied;
		private double removed;

		public Drain(double maxHealth, int tier, double output) {
			budget = Double.isFinite(maxHealth) ? Math.max(0, maxHealth) * drainFraction(tier)
					* Math.clamp(output, 0, 1) : 0;
			// Tier 0 gives 120/5 = 24 pulses and tier 2 gives 80/5 = 16.
			pulses = drainTicks(tier) / 5;
		}

		public double next() {
			return applied >= pulses ? 0 : Math.max(0, Math.min(budget - removed, budget / pulses));
		}

		public void applied(double amount) {
			// The credit is clamped to what next() offers, so an over-reported or non-finite
			// amount cannot push removed past the budget.
			removed += Math.clamp(Double.isFinite(amount) ? amount : 0, 0, next());
			applied++;
		}

		public double removed() { return removed; }
		public double budget() { return budget; }
	}

	private RadiationSpellBalance() {}
}
