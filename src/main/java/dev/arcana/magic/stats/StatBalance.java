package dev.arcana.magic.stats;

import dev.arcana.text.ArcanaText;

import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * Character stats: Health, Defense, Spell Damage and Speed, and the whole of their arithmetic.
 *
 * <p>The balancing lives in one class, so that the Character stats page states every effect with the same
 * numbers the world applies.
 *
 * <p>The cost of a level climbs quadratically with the level already held.
 */
public final class StatBalance {

    /** The floor Speed cannot wear a cooldown below; shorter cooldowns are not cut under their own length. */
    public static final int MIN_COOLDOWN = 10;
    /** Defense levels past this add no more armour. */
    public static final int ARMOR_LEVELS = 30;

    /** One way a sorcerer can be made firmer, stronger or quicker. */
    public enum Stat {
        HEALTH("health", "Health", 100),
        DEFENSE("defense", "Defense", 100),
        /** Scales spells a player casts at others. */
        DAMAGE("damage", "Spell Damage", 100),
        SPEED("speed", "Speed", 100);

        public final String key;
        public final String label;
        public final int max;

        Stat(String key, String label, int max) {
            this.key = key;
            this.label = label;
            this.max = max;
        }

        public Component labelText() {
            return switch (this) {
                case HEALTH -> ArcanaText.tr("arcana.stats.stat.health");
                case DEFENSE -> ArcanaText.tr("arcana.stats.stat.defense");
                case DAMAGE -> ArcanaText.tr("arcana.stats.stat.damage");
                case SPEED -> ArcanaText.tr("arcana.stats.stat.speed");
            };
        }

        public static Stat of(String key) {
            for (Stat stat : values()) {
                if (stat.key.equals(key)) {
                    return stat;
                }
            }
            return null;
        }
    }

    private StatBalance() {
    }

    /** The insight raising a stat from {@code level} to {@code level + 1} costs. */
    public static int cost(int level) {
        // Grows as the square of the current level: cost(0) is 10, and cost(99), the last raise
        // below 100, is 9811.
        return 10 + level * level;
    }

    /** Bonus maximum health, in half-hearts. */
    public static double health(int level) {
        return 2.0 * level;
    }

    /** Bonus armour, growing only up to {@link #ARMOR_LEVELS} levels. */
    public static double armor(int level) {
        // Capped at ARMOR_LEVELS: level 30 and level 100 both give 15 armour.
        return 0.5 * Math.min(level, ARMOR_LEVELS);
    }

    /**
     * What survives of a spell's raw damage once a sorcerer's Defense is counted, as a fraction. Level 0
     * leaves it unchanged.
     */
    public static double spellGuard(int level) {
        // Falls off as a hyperbola and never reaches zero: level 50 gives 0.5, and level 100 gives
        // 1/3. Negative levels count as 0.
        return 1.0 / (1.0 + 0.02 * Math.max(0, level));
    }

    /** The share of a spell's raw damage that a sorcerer's Defense turns away. */
    public static int spellGuardPercent(int level) {
        // Level 50 gives 50, and level 100 gives 67 after rounding.
        return (int) Math.round((1.0 - spellGuard(level)) * 100.0);
    }

    /** Spell damage multiplier, 2% more per level. */
    public static double damage(int level) {
        // Level 100 doubles the damage, giving a factor of 3.0.
        return 1.0 + 0.02 * level;
    }

    /** Ticks taken off a spell's cooldown; a flat amount, not a percentage. */
    public static int cooldownCut(int level) {
        // Level 1 rounds to 0, level 2 gives 1 tick, and level 100 gives 40 ticks, which is 2
        // seconds.
        return (int) Math.round(0.4 * level);
    }

    /**
     * A cooldown with a player's Speed levels counted against it, the floor in {@link #MIN_COOLDOWN} intact
     * however fast they have become. The cut is also stopped at half of what the spell asked for.
     */
    public static int cooldown(int ticks, int speedLevel) {
        // For example, 100 ticks at Speed 100 gives a cut of min(40, 50) = 40, so the result is
        // 60. With 12 ticks the cut is 6, and the floor raises the result to 10. With 8 ticks, the
        // floor min(8, 10) leaves it at 8.
        int cut = Math.min(cooldownCut(speedLevel), ticks / 2);
        if (ticks <= 0 || cut <= 0) {
            return ticks;
        }
        return Math.max(ticks - cut, Math.min(ticks, MIN_COOLDOWN));
    }

    /** What the level actually changes, in the words the stats page shows. */
    public static Component effectText(Stat stat, int level) {
        return switch (stat) {
            case HEALTH -> ArcanaText.plural("arcana.stats.effect.health", level);
            case DEFENSE -> ArcanaText.tr("arcana.stats.effect.defense",
                    ArcanaText.num(spellGuardPercent(level)), number(armor(level)));
            case DAMAGE -> ArcanaText.tr("arcana.stats.effect.damage", ArcanaText.num(2L * level));
            case SPEED -> ArcanaText.tr("arcana.stats.effect.speed", seconds(cooldownCut(level)));
        };
    }

    public static String effect(Stat stat, int level) {
        return ArcanaText.english(effectText(stat, level));
    }

    /** What one more level changes, read before saying yes. */
    public static Component stepText(Stat stat) {
        return switch (stat) {
            case HEALTH -> ArcanaText.tr("arcana.stats.step.health");
            case DEFENSE -> ArcanaText.tr("arcana.stats.step.defense",
                    number(armor(1)), ArcanaText.num(ARMOR_LEVELS));
            case DAMAGE -> ArcanaText.tr("arcana.stats.step.damage");
            case SPEED -> ArcanaText.tr("arcana.stats.step.speed");
        };
    }

    public static String step(Stat stat) {
        return ArcanaText.english(stepText(stat));
    }

    /** A number to one decimal, or whole when it is whole: "2" rather than "2.0". */
    static String number(double value) {
        // For example, armor(1) shows as "0.5" and armor(30) shows as "15".
        return value == Math.rint(value) ? Long.toString((long) value) : String.format(Locale.ROOT, "%.1f", value);
    }

    /** Ticks spelled as the seconds a player actually clocks: "2.5" rather than "50 ticks". */
    public static String seconds(int ticks) {
        double s = ticks / 20.0;
        // Trailing zeros are removed from the two-decimal form, so 50 ticks shows as "2.5", 45
        // ticks as "2.25", and 40 ticks as "2".
        return s == Math.rint(s) ? Integer.toString((int) s) : String.format(Locale.ROOT, "%.2f", s).replaceAll("0+$", "");
    }
}
