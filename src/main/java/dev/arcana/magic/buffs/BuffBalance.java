/*
 * Holds the fixed ids and number rules for six buff spells. It decides which ids count as buffs
 * and when automatic casting unlocks. It also gives each buff's strength and duration by mastery
 * and tier, its reach and who it may target and how many, and whether a new effect may replace a
 * running one. All methods are static and keep no state, and buff ids are passed as the
 * "arcana:..." strings listed in SPELLS. For feather fall and the two water spells, the strength
 * and some durations come from the fall and water balance classes.
 */
package dev.arcana.magic.buffs;

import dev.arcana.magic.fallmagic.FallMagicBalance;
import dev.arcana.magic.waterutility.WaterUtility;

import java.util.List;
import java.util.Set;

/** Central buff numbers. */
public final class BuffBalance {
    public static final String STRENGTH = "arcana:strength_buff";
    public static final String DEFENSE = "arcana:defense_buff";
    public static final String MAGICULE = "arcana:magicule_buff";
    public static final Set<String> SPELLS = Set.of(STRENGTH, DEFENSE, MAGICULE, "arcana:water_walk",
            "arcana:water_breathing", "arcana:feather_fall");
    public static final List<String> AUTO_ORDER = List.of(MAGICULE, STRENGTH, DEFENSE, "arcana:water_walk",
            "arcana:water_breathing", "arcana:feather_fall");

    private BuffBalance() {}

    public static boolean isBuff(String id) {
        return SPELLS.contains(id);
    }

    /**
     * The three core buffs (strength, defense, magicule) unlock automation at tier 1 or higher,
     * and the other three need 10,000 xp; ids outside SPELLS return false.
     */
    public static boolean autoUnlocked(String id, int xp, int tier) {
        if (!SPELLS.contains(id)) return false;
        if (id.equals(STRENGTH) || id.equals(DEFENSE) || id.equals(MAGICULE)) return tier >= 1;
        return xp >= 10_000;
    }

    public static boolean autoByScroll(String id) {
        return id.equals(STRENGTH) || id.equals(DEFENSE) || id.equals(MAGICULE);
    }

    public static String autoRequirement(String id) {
        return autoByScroll(id) ? "Master Scroll" : "full mastery";
    }

    /** Mana per second of recasting the buff each time it runs out. */
    public static double autoUpkeep(int manualCastMana, int durationTicks) {
        // Floors the duration at 20 ticks so that very short, zero or negative durations cannot
        // divide into huge or infinite values; for example, 30 mana over 600 ticks gives 30 * 20 /
        // 600 = 1.0 mana per second.
        return manualCastMana * 20.0 / Math.max(20, durationTicks);
    }

    public static int percent(String id, int mastery, int tier) {
        if (!SPELLS.contains(id)) throw new IllegalArgumentException("Unknown buff: " + id);
        // Mastery is clamped to 0..10 so the tier-0 formulas below stay bounded.
        int m = Math.clamp(mastery, 0, 10);
        if (id.equals("arcana:feather_fall")) return 1 + FallMagicBalance.strength(m, tier);
        if (id.equals("arcana:water_walk") || id.equals("arcana:water_breathing"))
            return 1 + WaterUtility.strength(m, tier);
        // Any tier below 1 uses the mastery formula; mastery 10 gives 20 + 30 = 50, against a
        // fixed 65 at tier 1 and 80 at tier 2 or above.
        if (id.equals(STRENGTH)) return tier >= 2 ? 80 : tier == 1 ? 65 : 20 + 3 * m;
        if (id.equals(DEFENSE)) return tier >= 2 ? 45 : tier == 1 ? 35 : 10 + 2 * m;
        // The remaining id is MAGICULE; for example, tier 0 with mastery 5 gives 10 + 10 = 20.
        return tier >= 2 ? 40 : tier == 1 ? 35 : 10 + 2 * m;
    }

    public static int durationTicks(int mastery, int tier) {
        // At tier 0, mastery 10 gives 90 seconds, or 1800 ticks; tier 2 gives 150 seconds, or 3000
        // ticks.
        int seconds = tier >= 2 ? 150 : tier == 1 ? 120 : 30 + 6 * Math.clamp(mastery, 0, 10);
        return seconds * 20;
    }

    public static int durationTicks(String id, int mastery, int tier) {
        if (id.equals("arcana:feather_fall")) return FallMagicBalance.duration(mastery, tier);
        if (id.equals("arcana:water_breathing")) return WaterUtility.breathingTicks(mastery, tier);
        // Water walk and the three core buffs fall through to the shared mastery and tier
        // duration.
        return durationTicks(mastery, tier);
    }

    /** Area buffs reach 50 blocks, all others 12. */
    public static int range(String id) {
        return targetedArea(id) ? 50 : 12;
    }

    public static boolean targetedArea(String id) {
        return id.equals("arcana:feather_fall");
    }

    public static boolean requiresParty(String id) {
        return !id.equals("arcana:water_breathing");
    }

    /** Area buffs and buffs without a party requirement may always target others. */
    public static boolean canTargetOthers(String id, int masteryXp) {
        // The xp check therefore matters only for strength, defense, magicule and water walk.
        return targetedArea(id) || !requiresParty(id) || canTargetOthers(masteryXp);
    }

    /** Target limit for the given tier. */
    public static int cap(int tier) {
        // Tier 2 or above has no practical limit.
        return tier >= 2 ? Integer.MAX_VALUE : tier == 1 ? 3 : 1;
    }

    public static boolean canTargetOthers(int masteryXp) {
        return masteryXp >= 10_000;
    }

    public static boolean selfAim(float pitch) {
        // NaN and infinite pitches are rejected; 60 degrees or more means the player is looking
        // steeply down.
        return Float.isFinite(pitch) && pitch >= 60f;
    }

    /** Mana cost multiplier for a magicule buff percent (maximum -40%). */
    public static double manaMultiplier(int magiculePercent) {
        // For example, magicule 25 gives 0.75, and negative percents give 1.0.
        return 1.0 - Math.clamp(magiculePercent, 0, 40) / 100.0;
    }

    public static boolean fitsCap(int active, int additional, int tier) {
        // The sum is widened to long so it cannot wrap; for example, 1 active plus
        // Integer.MAX_VALUE more at tier 2 correctly fails.
        return (long) active + additional <= cap(tier);
    }

    /** Higher amplifier replaces; an equal one only replaces a finite effect that ends sooner. */
    public static boolean canReplace(int old, int oldTicks, boolean oldInfinite, int next, int nextTicks) {
        // For example, old and new amplifier 2, old 100 ticks finite and new 200 ticks means
        // replace; an infinite old effect is never replaced by an equal amplifier.
        return old < next || old == next && !oldInfinite && oldTicks < nextTicks;
    }
}
