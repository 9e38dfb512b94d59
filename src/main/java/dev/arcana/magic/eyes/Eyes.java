/*
 * Holds the static catalog of eye definitions as Kind records: id, name, two colors, activation
 * Mode, magicule cost and upkeep, duration and cooldown in ticks, and English summary and
 * description. The BUILT_IN list seeds the live KINDS list, and register appends add-on kinds
 * while recording their family in FAMILIES; these two collections are the only shared state, and
 * register is the only place that changes them. get resolves a plain id or an
 * "arcana:eye/"-prefixed ability id against that list. Kind's text methods turn its fields into
 * plain strings or into translatable components with English fallbacks, built through keyed and
 * secondsValue. The All-Seeing Eye alone gets its description rebuilt for a live sensing range
 * through description and descriptionText.
 */
package dev.arcana.magic.eyes;

import dev.arcana.text.ArcanaText;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * The registry of every eye: identity, mode, costs, timing, colors and flavor.
 */
public final class Eyes {

    /**
     * Add-on eye id to family name, such as "Void Eye". Only register writes here, and it refuses
     * ids that already exist, so built-in eyes never have an entry and keep the family that
     * Kind.family derives. A concurrent map is used because family() reads it without taking
     * register's lock.
     */
    private static final Map<String, String> FAMILIES = new ConcurrentHashMap<>();

    /** Feature labels. */
    public static final String FEATURE  = "Demon Eyes";
    public static final String EFFECTS  = "Demon Eyes (effects)";

    /** Eye sides. */
    public static final int LEFT   = 0;
    /**
     * side() maps only LEFT (0) to "left". Every other int, not just RIGHT, reads as "right".
     */
    public static final int RIGHT  = 1;

    /**
     * The 37 built-in ids. Each is used as the record id, the suffix of the ability id and item
     * id, and the middle segment of the "arcana.eye.<id>.*" translation keys. Each one is
     * lowercase with underscores, which also satisfies the id pattern that register enforces on
     * add-ons.
     */
    public static final String FORESIGHT             = "foresight";
    public static final String CLAIRVOYANCE          = "clairvoyance";
    public static final String MAGIC_POWER           = "magic_power";
    public static final String IDENTIFICATION        = "identification";
    public static final String TRANSPARENCY          = "transparency";
    public static final String ABSORPTION            = "absorption";
    public static final String ALL_SEEING            = "all_seeing";
    public static final String AFFECTION             = "affection";
    public static final String LAPLACE               = "laplace";
    public static final String DEATH_LINES           = "death_lines";
    public static final String SERAPH                = "seraph";
    public static final String DOMINION              = "dominion";
    public static final String ETERNITY              = "eternity";
    public static final String PROVIDENCE            = "providence";
    public static final String AEGIS                 = "aegis";
    public static final String SHADOW                = "shadow";
    public static final String REALM                 = "realm";
    public static final String IMMORTALITY           = "immortality";
    public static final String RESILIENCE            = "resilience";
    public static final String PAIN                  = "pain";
    public static final String DEATH                 = "death";
    public static final String SACRIFICE             = "sacrifice";
    public static final String INSIGHT               = "insight";
    public static final String GRAVITY               = "gravity";
    public static final String MISCHIEF              = "mischief";
    public static final String SILENCE               = "silence";
    public static final String FIRE                  = "fire";
    public static final String ACCURACY              = "accuracy";
    public static final String KING                  = "king";
    public static final String REAPER                = "reaper";
    public static final String CHANGE                = "change";
    public static final String HYPNOSIS              = "hypnosis";
    public static final String BEAST                 = "beast";
    public static final String FORGIVING             = "forgiving";
    public static final String POWER                 = "power";
    public static final String TIME                  = "time";
    public static final String ISOLATION             = "isolation";

    /** All-Seeing senses this many blocks by default. */
    public static final double ALL_SEEING_RANGE = 50000;

    /** How an eye is activated. */
    public enum Mode {
        /** Always on. Costs nothing; its effect is the passive. */
        PASSIVE("Passive"),
        /** Opened once: runs for a while, then goes on cooldown. */
        TIMED("Opened"),
        /** Held open while paying upkeep, cooldown after it closes. */
        SUSTAINED("Held open"),
        /** Toggle on and off, paying upkeep each second it is on. */
        TOGGLE("Toggle");

        /**
         * Plain English label, used where no translation is needed. It need not equal the enum
         * name: TIMED reads "Opened".
         */
        public final String label;
        Mode(String label) { this.label = label; }

        /**
         * Translated counterpart of label. The switch expression has no default branch, so adding
         * a Mode constant will not compile until it gets a key here, and also in Kind.numbers and
         * Kind.numbersText.
         */
        public Component text() {
            return switch (this) {
                case PASSIVE   -> ArcanaText.tr("arcana.eye.mode.passive");
                case TIMED     -> ArcanaText.tr("arcana.eye.mode.timed");
                case SUSTAINED -> ArcanaText.tr("arcana.eye.mode.sustained");
                case TOGGLE    -> ArcanaText.tr("arcana.eye.mode.toggle");
            };
        }
    }

    /**
     * Full description at this eye's current scale. Only the All-Seeing Eye
     * has a live range stat; every other eye reads its static description.
     */
    public static String description(Kind kind, double seerRange) {
        // The static text is returned for every eye except All-Seeing, and for All-Seeing when the
        // range is exactly the default 50000. In that case the stored text already states "50,000"
        // and "2,000".
        if (!kind.id().equals(ALL_SEEING) || seerRange == ALL_SEEING_RANGE) {
            return kind.description();
        }
        // With Locale.ROOT, "%,d" always groups with commas, whatever the system locale, so the
        // substituted figures read like the "50,000" in the stored text.
        Locale loc = Locale.ROOT;
        // Boss marking is capped at 2,000 blocks while player sensing follows the full range. For
        // example, seerRange 12345.6 gives range 12346 and near 2000, so the text reads "within
        // 12,346 blocks" and "bosses within 2,000 blocks". With seerRange 1500, both become 1,500.
        long range = Math.round(seerRange);
        long near  = Math.round(Math.min(2000.0, seerRange));
        // The two replace calls only take effect if the description still contains these exact
        // phrases. If the English text is reworded, the old numbers are returned unchanged. The
        // two phrases do not overlap, so the order of the replacements does not matter.
        return kind.description()
                .replace("within 50,000 blocks", "within " + String.format(loc, "%,d", range) + " blocks")
                .replace("bosses within 2,000 blocks", "bosses within " + String.format(loc, "%,d", near) + " blocks");
    }

    /**
     * Component form of description(). A null kind gives an empty component rather than an
     * exception.
     */
    public static Component descriptionText(Kind kind, double seerRange) {
        if (kind == null) return Component.empty();
        // Non-All-Seeing eyes go to Kind.descriptionText, which reaches keyed directly.
        // Kind.descriptionText calls back here only for All-Seeing, so the two methods cannot
        // loop.
        if (!kind.id().equals(ALL_SEEING)) return kind.descriptionText();
        // The record's English description is compared with ArcanaText.english of the translated
        // template at the default range. When they differ, a literal string built by description()
        // is returned, so the text actually stored in the record wins over the translation, with
        // its ranges still substituted. When they match, the translatable form below is used, so
        // localized text also gets the live numbers.
        if (!kind.description().equals(ArcanaText.english(seerText(ALL_SEEING_RANGE)))) {
            return Component.literal(description(kind, seerRange));
        }
        return seerText(seerRange);
    }

    /**
     * Builds the All-Seeing translation with two arguments: the rounded range, and the range
     * capped at 2000 for bosses. It uses the same rounding and cap as description().
     */
    private static MutableComponent seerText(double seerRange) {
        return ArcanaText.tr("arcana.eye.all_seeing.description",
                ArcanaText.num(Math.round(seerRange)),
                ArcanaText.num(Math.round(Math.min(2000.0, seerRange))));
    }

    /**
     * Shared by all the Kind text methods. The key names a translation, and the English string is
     * its fallback. A null or empty English string yields an empty component, whatever the key
     * would have held.
     */
    private static Component keyed(String key, @Nullable String english) {
        if (english == null || english.isEmpty()) return Component.empty();
        // A translatable fallback is treated as a format pattern, so each literal "%" is doubled.
        // Otherwise text such as "40% less" in the Magic Power description would be read as a
        // format specifier. ArcanaText.hooked receives the raw English alongside the component.
        return ArcanaText.hooked(english, Component.translatableWithFallback(key, english.replace("%", "%%")));
    }

    /**
     * Ticks to seconds at 20 ticks per second, without a unit, as arguments for the numbers
     * translations. Whole seconds go through ArcanaText.num: 600 ticks gives num(30). Anything
     * else goes through ArcanaText.dec with one decimal: 30 ticks gives dec(1.5, 1). Kind.numbers
     * uses seconds() for its plain-text form instead.
     */
    private static String secondsValue(int ticks) {
        return ticks % 20 == 0 ? ArcanaText.num(ticks / 20) : ArcanaText.dec(ticks / 20D, 1);
    }

    /** One eye's full definition. Extension add-ons append more. */
    public record Kind(String id, String name, int color, int deep,
                       Mode mode, int cost, int upkeep, int duration, int cooldown,
                       String summary, String description) {

        /**
         * Namespaced ability id, for example "arcana:eye/foresight". get() accepts this form and
         * strips the 11-character "arcana:eye/" prefix back to the bare id.
         */
        public String ability() { return "arcana:eye/" + id; }

        /** Passive eyes work while set. */
        public boolean passive() { return mode == Mode.PASSIVE; }

        /** Toggle eyes are switched on and off. */
        public boolean toggle() { return mode == Mode.TOGGLE; }

        /** The Heaven Eyes. */
        public boolean heavenly() {
            // Membership is decided by a fixed list of six built-in ids, not by the name or by
            // FAMILIES. That is why "Angel Eye of Forgiving" counts as a Heaven Eye. An add-on can
            // never match, because register rejects ids already in use.
            return id.equals(SERAPH) || id.equals(DOMINION) || id.equals(ETERNITY)
                    || id.equals(PROVIDENCE) || id.equals(AEGIS) || id.equals(FORGIVING);
        }

        /** The Ancient Eyes. */
        public boolean ancient() {
            // Fixed to exactly two built-in ids; heavenly() and ancient() never both hold for the
            // same id.
            return id.equals(POWER) || id.equals(TIME);
        }

        /** The family registered for this eye, or its built-in family. */
        public String family() {
            // A registered add-on family takes precedence. Otherwise the family is derived:
            // "Heaven Eye" for the six heavenly ids, "Ancient Eye" for POWER and TIME, and "Demon
            // Eye" for every other built-in. This is the same split that the DEMON, HEAVEN and
            // ANCIENT lists use.
            return FAMILIES.getOrDefault(id, heavenly() ? "Heaven Eye" : ancient() ? "Ancient Eye" : "Demon Eye");
        }

        /** Item id of this eye's item. */
        public String item() { return family().toLowerCase(Locale.ROOT).replace(' ', '_') + "_" + id; }

        /** Costs and timings as plain text. */
        public String numbers() {
            // Plain-text figures, with all times passed through seconds(). Clairvoyance
            // (SUSTAINED, 10, 1, 6000, 200) reads "10 magicule, then 1 per second / up to 300s /
            // 10s cooldown". Absorption (cost 0, upkeep 0, 600, 1800) reads "no upkeep / up to 30s
            // / 90s cooldown".
            return switch (mode) {
                case PASSIVE   -> "Passive / free";
                // For example, Affection (60, 400, 2400) reads "60 magicule / 20s open / 120s
                // cooldown".
                case TIMED     -> cost + " magicule / " + seconds(duration) + " open / " + seconds(cooldown) + " cooldown";
                case SUSTAINED -> (cost > 0 ? cost + " magicule, then " : "")
                        + (upkeep > 0 ? upkeep + " per second" : "no upkeep")
                        + " / up to " + seconds(duration) + " / " + seconds(cooldown) + " cooldown";
                // Toggle text shows no duration or cooldown. Transparency (10, 1) reads "10
                // magicule, then 1 per second while on".
                case TOGGLE    -> cost + " magicule, then " + upkeep + " per second while on";
            };
        }

        /**
         * The name, short name and summary each use key "arcana.eye.<id>.<part>", falling back to
         * the record's English through keyed.
         */
        public Component nameText() { return Eyes.keyed("arcana.eye." + id + ".name", name); }

        /**
         * The fallback is shortName(), derived from name, so an untranslated short label follows
         * any change to the name.
         */
        public Component shortText() { return Eyes.keyed("arcana.eye." + id + ".short", shortName()); }

        public Component summaryText() { return Eyes.keyed("arcana.eye." + id + ".summary", summary); }

        /**
         * All-Seeing goes through Eyes.descriptionText at the default range, so it uses the ranged
         * translation template rather than a plain ".description" key.
         */
        public Component descriptionText() {
            return id.equals(ALL_SEEING)
                    ? Eyes.descriptionText(this, ALL_SEEING_RANGE)
                    : Eyes.keyed("arcana.eye." + id + ".description", description);
        }

        /**
         * The key is built from the family with spaces turned to underscores, as in item().
         * "Heaven Eye" gives "arcana.eye.family.heaven_eye". An add-on family such as "Void Eye"
         * gets its own key, with the family name as English fallback.
         */
        public Component familyText() {
            String english = family();
            return Eyes.keyed("arcana.eye.family." + english.toLowerCase(Locale.ROOT).replace(' ', '_'), english);
        }

        /**
         * Removes the family wording from name. "Demon Eye of the King" gives "King", "Angel Eye
         * of Forgiving" gives "Forgiving", and "Ancient Eye of Power" gives "Power". A bare "Eye
         * of " prefix is removed without removing "the ", so "Eye of the Realm" gives "the Realm".
         * Names ending in " Eye" lose the suffix: "All-Seeing Eye" gives "All-Seeing". Any other
         * name is returned whole.
         */
        public String shortName() {
            // Only these three prefixes are tried. No built-in name starts with "Heaven Eye of",
            // so the Heaven Eyes named "Eye of ..." fall through to the bare prefix below.
            for (String prefix : List.of("Demon", "Angel", "Ancient")) {
                String family = prefix + " Eye of ";
                if (name.startsWith(family)) {
                    String result = name.substring(family.length());
                    return result.startsWith("the ") ? result.substring(4) : result;
                }
            }
            String prefix = "Eye of ";
            if (name.startsWith(prefix)) return name.substring(prefix.length());
            String suffix = " Eye";
            return name.endsWith(suffix) ? name.substring(0, name.length() - suffix.length()) : name;
        }

        /**
         * Translated counterpart of numbers(), passing the values as arguments: counts through
         * ArcanaText.num, times through secondsValue. Each mode uses its own key, and the key's
         * arguments must follow the order given here.
         */
        public Component numbersText() {
            return switch (mode) {
                case PASSIVE -> ArcanaText.tr("arcana.eye.numbers.passive");
                case TIMED -> ArcanaText.tr("arcana.eye.numbers.timed", ArcanaText.num(cost),
                        Eyes.secondsValue(duration), Eyes.secondsValue(cooldown));
                // Sustained eyes choose one of four keys, depending on whether cost and upkeep are
                // positive. All-Seeing (30, 2) uses cost_upkeep with 30, 2, 120 and 60. Absorption
                // (0, 0) uses "free" with only 30 and 90.
                case SUSTAINED -> cost > 0
                        ? upkeep > 0
                                ? ArcanaText.tr("arcana.eye.numbers.sustained.cost_upkeep", ArcanaText.num(cost),
                                        ArcanaText.num(upkeep), Eyes.secondsValue(duration), Eyes.secondsValue(cooldown))
                                : ArcanaText.tr("arcana.eye.numbers.sustained.cost", ArcanaText.num(cost),
                                        Eyes.secondsValue(duration), Eyes.secondsValue(cooldown))
                        : upkeep > 0
                                ? ArcanaText.tr("arcana.eye.numbers.sustained.upkeep", ArcanaText.num(upkeep),
                                        Eyes.secondsValue(duration), Eyes.secondsValue(cooldown))
                                : ArcanaText.tr("arcana.eye.numbers.sustained.free", Eyes.secondsValue(duration),
                                        Eyes.secondsValue(cooldown));
                // As in numbers(), a toggle carries only cost and upkeep; duration and cooldown
                // are not shown.
                case TOGGLE -> ArcanaText.tr("arcana.eye.numbers.toggle", ArcanaText.num(cost), ArcanaText.num(upkeep));
            };
        }
    }

    /**
     * Built-in eyes in display order; this order is also the start of ALL. Duration and cooldown
     * are in ticks, so 6000 is five minutes. Passive eyes carry zero for cost, upkeep, duration
     * and cooldown. The English summary and description are the fallbacks for the
     * "arcana.eye.<id>.*" keys. The All-Seeing description must keep the exact phrases "within
     * 50,000 blocks" and "bosses within 2,000 blocks", because description() substitutes the live
     * range into them.
     */
    private static final List<Kind> BUILT_IN = List.of(

            new Kind(FORESIGHT, "Eye of Foresight", 0xFFD03D, 0x8A5A12,
                    Mode.TOGGLE, 50, 2, 0, 40, "See the blow coming. Move before it lands.",
                    "A toggle. Foresees nearby creatures, attacks and missile paths within 48 blocks. "
                    + "Your body automatically dodges like a fully practised Ultra Instinct: eight dodges, "
                    + "one returning every 30 seconds, with magicule spent for each attack avoided. Blows "
                    + "above 50 raw damage, restraint, silence and environmental harm can break through. "
                    + "Golden afterimages and a gold dodge bar mark each escape. No counterattack or body "
                    + "aura. 50 magicule to open, then 2 a second."),

            new Kind(CLAIRVOYANCE, "Eye of Clairvoyance", 0xFF9A3D, 0x8C3F0E,
                    Mode.SUSTAINED, 10, 1, 6000, 200, "Send your sight anywhere, then follow it.",
                    "Your sight leaves your body and flies along your gaze, through walls, up to 256 "
                    + "blocks (as far as your render distance reaches). Scroll to send it nearer or "
                    + "farther. Every creature and player near your sight glows for you. Click to step "
                    + "through: your body appears where your sight is (three steps each time you open it, "
                    + "20 magicule each). 10 magicule, then 1 a second, up to 5 minutes."),

            new Kind(MAGIC_POWER, "Eye of Magic Power", 0x2EE07A, 0x0E6B34,
                    Mode.PASSIVE, 0, 0, 0, 0, "Master the flow of magic.",
                    "While it is set, you read every living thing's power as a scouter does: Existence, "
                    + "magicule, rank, soul, health and the spells they carry, over their heads and in "
                    + "full when you look at them, with their auras shown as Aura Sight shows them. "
                    + "Seeing the flow of mana, your spells cost 40% less, deal 25% more damage, and "
                    + "your magicule refills twice as fast. Its key shows or hides the readings."),

            new Kind(IDENTIFICATION, "Eye of Identification", 0xF2EEDD, 0x8C7A4C,
                    Mode.PASSIVE, 0, 0, 0, 0,
                    "Know everything, and every weakness.",
                    "Look at a creature, player, block, dropped item or container within 48 blocks to read "
                    + "it: health, Existence, armour, traits, the spells and gear a player carries, and what "
                    + "a chest or barrel holds without opening it. Whatever you have read in the last minute "
                    + "takes double damage from you (players take 50% more). Anyone of ten times your "
                    + "Existence reads as unknown. Its key turns the readings on or off."),

            new Kind(TRANSPARENCY, "Eye of Transparency", 0x36E2CF, 0x0B6A60,
                    Mode.TOGGLE, 10, 1, 0, 40, "Walls, armour and earth hide nothing.",
                    "A toggle. While it is on, every creature and player within 96 blocks shows through "
                    + "walls as a glowing outline, chests, barrels and every container within 32 blocks "
                    + "shine through the stone, and every ore within 32 blocks glows in its own colour. "
                    + "You see through armour too: your attacks ignore armour and protective enchantments. "
                    + "10 magicule to open, then 1 a second. Dense magic (ten times your Existence) stays hidden."),

            new Kind(ABSORPTION, "Eye of Absorption", 0x9D5CFF, 0x44207E,
                    Mode.SUSTAINED, 0, 0, 600, 1800,
                    "Channel incoming magic into your own reserves.",
                    "Hold your eye key to channel for up to 30 seconds, followed by a 90-second cooldown when "
                    + "it closes. Counterable magical attacks are consumed before impact and converted into "
                    + "magicule. Releasing the key ends the channel. Aura bypass skills and overwhelming "
                    + "attacks retain their exceptions. It no longer drains life or magicule through your gaze."),

            new Kind(ALL_SEEING, "All-Seeing Eye", 0xFF3B55, 0x7A1022,
                    Mode.SUSTAINED, 30, 2, 2400, 1200, "See distant lives in your dimension.",
                    "While open, see players within 50,000 blocks in your current dimension, with coordinates, "
                    + "distance, health and held items. Nearby players glow through walls; bosses within 2,000 "
                    + "blocks are marked. Other dimensions remain hidden. Only magic fifty times denser than yours clouds it."),

            new Kind(AFFECTION, "Eye of Affection", 0xFF73C6, 0x7C1F57,
                    Mode.TIMED, 60, 0, 400, 2400, "Make an army of the willing.",
                    "Opening it enthralls every creature within 12 blocks; for 20 seconds after, every creature "
                    + "you look at within 32 blocks falls too. Thralls stay yours for 10 minutes (16 at most): "
                    + "they never attack you or your allies, follow you, and fight whatever attacks you or "
                    + "whatever you attack. A player you look at falls for you for 8 seconds: they cannot hurt "
                    + "you and are slowed. Bosses do not fall for it; striking a thrall frees it."),

            new Kind(LAPLACE, "Laplace's Eye", 0xB8F53C, 0x4C6E0E,
                    Mode.TOGGLE, 10, 1, 0, 40, "Nobody escapes you.",
                    "A toggle. While it is on you see the footprints of every player who walked within 256 "
                    + "blocks in the last 30 minutes, and of creatures from the last 5 minutes, fading with "
                    + "age, with a marker on where each of those players is right now. Look at a track and "
                    + "click to leap to its freshest end (30 magicule). 10 magicule to open, then 1 a second."),

            new Kind(DEATH_LINES, "Eye of Death Lines", 0x4FA8FF, 0x123E73,
                    Mode.TIMED, 60, 0, 300, 1800, "Cut the lines, and it dies.",
                    "For 15 seconds you see the lines of death on everything. Any creature that is not a boss "
                    + "dies to a single melee blow or arrow of yours. Bosses and players take five times the "
                    + "damage, through their armour. Any block you strike breaks at once, however hard "
                    + "(bedrock and other unbreakable blocks excepted)."),

            new Kind(SHADOW, "Eye of Shadow", 0x9070D9, 0x291D46,
                    Mode.TOGGLE, 100, 2, 0, 40,
                    "Unleash a shadow that fights or meditates for you.",
                    "Press to unleash or dismiss your shadow. Right-click it to choose Mirror, Command or Meditate. Mirror repeats your castable spells, Command attacks a selected enemy with your learned spells, and Meditate advances your meditation while it rests. Its spells spend your magicule, respect their normal combat rules and retain their chant and cooldown. No past life is required."),

            new Kind(REALM, "Eye of the Realm", 0x738CFF, 0x232C66,
                    Mode.TIMED, 100, 0, 1, 200,
                    "Cross a small realm to travel enormous distances.",
                    "Enter a quiet 256-block realm with a central return fountain. Allies can follow through the brief entrance gate. Each block traveled maps to 1,000 blocks from your entry location when you return with the eye key. Anyone can use the fountain to return to their own entry point. You cannot be summoned into or out of it, even at Maximum. Shift plus your eye key banishes a visible target within 48 blocks, resisted by greater EP. The bearer regenerates health and magicule faster inside."),

            new Kind(IMMORTALITY, "Eye of Immortality", 0xFFF1BC, 0x926435,
                    Mode.TOGGLE, 100, 10, 0, 600,
                    "Send the dying to Heaven, leaving yourself unprotected.",
                    "While active, lethal damage to other living beings within 24 blocks transports them alive to Heaven. Each rescue costs an additional 100 magicule and the same victim can be rescued only once per minute. It never rescues you, cannot override protected souls, and cannot stop unavoidable death."),

            new Kind(RESILIENCE, "Eye of Resilience", 0x80BCD4, 0x2D5463,
                    Mode.TOGGLE, 40, 2, 0, 40,
                    "Every wound strengthens your armor.",
                    "Each actual damaging hit while active adds two temporary armor points for 10 seconds, independently expiring and stacking to 20. Closing the eye removes the armor immediately."),

            new Kind(PAIN, "Eye of Pain", 0xFF8D42, 0x8B2616,
                    Mode.TIMED, 150, 0, 200, 600,
                    "Turn recent suffering into a burning sun.",
                    "Unleash a sun for 10 seconds. Damage you actually suffered during the last 30 seconds determines its size and damage, up to a 24-block radius. It burns enemies in view and consumes the recorded pain when summoned."),

            new Kind(DEATH, "Eye of Death", 0xC45C78, 0x3D1224,
                    Mode.TOGGLE, 150, 8, 0, 40,
                    "Drain nearby lives and trade one for your own.",
                    "Enemies within 16 blocks continuously take damage while active. When you would die, a nearby unprotected enemy with at most half your EP may die instead, restoring a quarter of your health. The substitution must actually kill its victim and has a five-minute cooldown. Unavoidable death cannot be traded."),

            new Kind(SACRIFICE, "Eye of Sacrifice", 0xE0B75D, 0x675020,
                    Mode.PASSIVE, 0, 0, 0, 0,
                    "Sense eye bearers. Consume eyes to strengthen your body.",
                    "While equipped, sense eye holders within 3,000 blocks in your dimension. Sneak-use a true loose eye item to sacrifice it, once per kind, releasing that eye back into its family's pool and gaining two maximum hearts. Every five sacrifices also grant armor and a stronger aura. Losing this eye removes all granted bonuses. Sacrifices persist while unequipped."),

            new Kind(INSIGHT, "Eye of Insight", 0x52DCCF, 0x185D5A,
                    Mode.SUSTAINED, 80, 2, 600, 1800,
                    "Siphon another player's stored Insight over 30 seconds.",
                    "Look at a hostile player within eight blocks to begin. Their stored Insight at activation drains steadily over exactly 30 seconds while you remain within 16 blocks with direct sight. Leaving range, losing sight, closing the eye or filling your Insight capacity ends the drain. Newly earned Insight is not part of the original siphon; nothing is multiplied or created."),

            new Kind(GRAVITY, "Eye of Gravity", 0xC4A2FF, 0x503670,
                    Mode.TOGGLE, 80, 4, 0, 40,
                    "Bring flyers down to the ground.",
                    "While active, enemy players within 24 blocks with less EP cannot jump or fly and are pulled "
                    + "downward. Players with equal or greater EP keep their flight, slowed, but cannot climb or "
                    + "hover: they are drawn steadily down, and their jumps are restricted. Walls and Protection "
                    + "Shields block the field; leaving it immediately ends the restriction."),

            new Kind(MISCHIEF, "Demon Eye of Mischief", 0xE8B85D, 0x6A3D20,
                    Mode.PASSIVE, 0, 0, 0, 0,
                    "Every third hit may steal something from your foe.",
                    "While equipped, every third damaging hit on an enemy player has a 35% chance to steal one item from their carried inventory. Equipped armor is left alone. If your inventory is full, the stolen item drops at your feet. Hits against protected or friendly targets do not count."),

            new Kind(SILENCE, "Demon Eye of Silence", 0xB1A1E8, 0x40315C,
                    Mode.TIMED, 100, 0, 240, 1200, "Seal one target's attack spells without grounding them.",
                    "Aim at an enemy within 32 blocks. For 12 seconds they cannot begin or continue attack spells. Their eyes, flight and transport still work, as do healing and utility spells. A creature becomes temporarily passive instead: it cannot target or attack anyone until the silence ends."),

            new Kind(FIRE, "Demon Eye of Fire", 0xFF823C, 0x882C18,
                    Mode.TIMED, 100, 0, 160, 1200, "Burn a foe's life; low health makes the flame linger.",
                    "Ignite one enemy within 32 blocks. The curse deals 15% of their maximum health over eight seconds. Applied at 20% health or below, it instead burns for 30 seconds at the same rate. Water, ordinary fire resistance and cleansing potions cannot extinguish the curse. Shields still block its application."),

            new Kind(ACCURACY, "Demon Eye of Accuracy", 0x7EE6FA, 0x244D73,
                    Mode.PASSIVE, 0, 0, 0, 0, "Your projectiles pierce auras, and every melee hit is critical.",
                    "While equipped, your directed projectiles and beams bypass Deflecting Aura, Absorbing Aura and magical interception defenses, including Infinity. Solid terrain and Protection Shields still stop them. Your melee attacks always qualify for a critical hit; critical damage is never applied twice."),

            new Kind(KING, "Demon Eye of the King", 0xDEB05B, 0x5F2C79,
                    Mode.PASSIVE, 0, 0, 0, 0,
                    "The bane of eye hoarders: every eye they carry makes you stronger against them, and your court with you.",
                    "Only someone who holds no other eye can take it in, and while it is yours you take in no "
                    + "other. While equipped, deal 20% more damage for each distinct true eye your target possesses "
                    + "(including unequipped eyes and authentic loose eyes in their inventory; counterfeit and "
                    + "expired copies do not count), and take 10% less damage from an attacker for each eye "
                    + "they carry, at most 60% less; eye holds they put on you (Silence, Hypnosis) are shortened "
                    + "the same way. Your court shares half of it: party and team members within 24 blocks deal "
                    + "10% more per eye their target carries and take 5% less per eye their attacker carries, "
                    + "at most 30% less."),

            new Kind(REAPER, "Demon Eye of the Reaper", 0xDE6E89, 0x4D172C,
                    Mode.PASSIVE, 0, 0, 0, 0, "Harvest health from your kills.",
                    "A credited enemy player kill fully heals you, removes debuffs and grants five temporary health for two minutes. Repeated player kills add five, up to twenty temporary health. A creature kill heals three hearts. Allied, summoned-by-you and training creatures grant nothing."),

            new Kind(CHANGE, "Demon Eye of Change", 0xDD82DC, 0x3C326F,
                    Mode.TIMED, 150, 0, 140, 3600, "Challenge another eye bearer and exchange their eye for yours.",
                    "Look at an enemy eye bearer within 12 blocks. They have two seconds to get more than 18 "
                    + "blocks away, or solve an on-screen sequence before the exchange completes. Its difficulty "
                    + "scales with EP; ten times their EP makes it impossible. Once the escape window shuts, "
                    + "they enter combat and the sequence is their only escape. Failure swaps their equipped "
                    + "eye, or first authentic carried eye, with Change. A successful exchange has a three-minute "
                    + "cooldown; a resisted or interrupted attempt has a six-minute cooldown."),

            new Kind(HYPNOSIS, "Demon Eye of Hypnosis", 0x8BD6BB, 0x483568,
                    Mode.TIMED, 180, 0, 160, 2400, "Turn a foe's spells against their nearest ally.",
                    "Hypnotize a visible enemy within 24 blocks for eight seconds. A player involuntarily casts eligible learned attack spells at their nearest ally, spending their own magicule and retaining their normal cast times and cooldowns. Creatures and summons turn on their own allies instead. Without a nearby ally the eye will not activate. Shields and disabled PvP still protect players."),

            new Kind(BEAST, "Demon Eye of the Beast", 0x8AE39C, 0x294D34,
                    Mode.TIMED, 120, 0, 20, 400, "Keep a weakened creature within your eye, then unleash it.",
                    "Aim at a non-player creature at 20% health or below within 16 blocks to store its living "
                    + "form, including its health and equipment. Press again to release it in clear space ahead. "
                    + "One creature fits inside; players, bosses and someone else's pets or summons cannot be "
                    + "taken. Stored creatures survive saving and changing dimensions, and remain stored in "
                    + "the unique eye if it changes hands."),

            new Kind(ISOLATION, "Demon Eye of Isolation", 0x8FA6C4, 0x2E3B52,
                    Mode.TIMED, 200, 0, 2460, 12000, "Seal one foe in an arena with you for a fight to the death.",
                    "Look at an enemy player within 32 blocks to seal you both in an enclosed arena with a solid "
                    + "floor, built anew in a different style each time, at opposite ends. After a three-second "
                    + "count it is a fight to the death: the loser dies as in any fight, and the survivor returns "
                    + "where they stood after 15 seconds, bringing whatever lies on the floor. After two minutes "
                    + "without a winner both return. Nobody else can enter and neither can leave. PvP rules and "
                    + "parties protect. Ten-minute cooldown."),

            new Kind(FORGIVING, "Angel Eye of Forgiving", 0xFFF2CA, 0xAD874C,
                    Mode.TIMED, 250, 0, 200, 3600, "Defer every wound for ten seconds, then bear most of it.",
                    "For ten seconds incoming damage is held back. When the time ends, take 80% of all deferred "
                    + "damage in a single unavoidable payment. Closing, losing the eye or leaving early still "
                    + "settles the debt, and it persists through logout. Operator kill commands and an existing "
                    + "deferred debt cannot be deferred again. Three-minute cooldown."),

            new Kind(POWER, "Ancient Eye of Power", 0xDDAAFF, 0x6C476F,
                    Mode.TIMED, 300, 10, 1200, 3600, "Awaken your soul's power in a radiant transformation.",
                    "For one minute your soul color flares around your body in twisting currents and rising "
                    + "fragments. Deal 50% more spell damage and 25% more melee damage, move 20% faster and "
                    + "resist 25% of incoming damage. Costs 300 magicule then ten a second; three-minute "
                    + "cooldown. This ancient eye has no survival acquisition yet."),

            new Kind(TIME, "Ancient Eye of Time", 0x8FE3D8, 0x3D6267,
                    Mode.TIMED, 400, 0, 80, 6000, "Stop time briefly, rewind wounds, or advance growth.",
                    "Stop time for four seconds within 12 blocks. Press again within two seconds, before "
                    + "attempting an attack, to release the stop and restore 75% of your and nearby allies' "
                    + "missing health instead. Aimed at crops, saplings or processing blocks, it advances "
                    + "their growth or work over four seconds instead. Costs 400 magicule and has a "
                    + "five-minute cooldown. No survival acquisition yet."),

            new Kind(SERAPH, "Eye of the Seraph", 0xFFE8A1, 0xAA782B,
                    Mode.TIMED, 150, 0, 400, 1200, "Restore life. Refuse death.",
                    "A Heaven Eye. While set, restores 5% of your maximum health each second. Once every five "
                    + "minutes, a fatal blow instead restores all health and magicule and grants five seconds "
                    + "of protection. Opening it for 20 seconds heals you and allies within 16 blocks for 15% "
                    + "of maximum health each second, cleanses harmful effects and breaks magical control. "
                    + "Heaven's judgment and unavoidable death still prevail."),

            new Kind(DOMINION, "Eye of Dominion", 0xD9A0FF, 0x745023,
                    Mode.TIMED, 300, 10, 400, 2400, "Command the battlefield to kneel.",
                    "A Heaven Eye. For 20 seconds, visible enemies within 24 blocks are held in place and "
                    + "silenced, including bosses. Your attacks against those enemies deal triple damage and "
                    + "ignore armour and protective enchantments. Protection Shields shelter their occupants, "
                    + "and Steadfast can resist the control. The hold ends immediately when the eye closes "
                    + "or you leave."),

            new Kind(ETERNITY, "Eye of Eternity", 0x9CEFFF, 0x28678C,
                    Mode.TIMED, 200, 0, 400, 1800, "An inexhaustible well of heavenly magic.",
                    "A Heaven Eye. While set, magicule costs fall by 80%, natural regeneration is four times "
                    + "faster, and magic damage doubles. Opening it for 20 seconds restores 10% of your "
                    + "maximum magicule each second and makes ordinary spell cooldowns recover four times "
                    + "faster. Unique powers and eye cooldowns retain their normal recovery. Its passive "
                    + "bonuses replace the weaker Eye of Magic Power bonuses."),

            new Kind(PROVIDENCE, "Eye of Providence", 0x9CE5AA, 0x346C48,
                    Mode.PASSIVE, 0, 0, 0, 0, "Every experience reveals three times as much.",
                    "A Heaven Eye. While set, earned Insight is tripled: creature encounters, meditation, "
                    + "spell practice, ascension, discoveries, tome study and research fragments. Existing "
                    + "realm and rebirth bonuses still apply where they normally do. Gifts and operator "
                    + "grants are unchanged. Insight still stops at its cap of 1,000,000,000."),

            new Kind(AEGIS, "Eye of Aegis", 0xFFC5A5, 0x99593F,
                    Mode.TIMED, 400, 0, 240, 2400, "Stand untouched beneath Heaven's protection.",
                    "A Heaven Eye. While set, damage taken is reduced by 60%. Opening it protects you and "
                    + "visible allies within 16 blocks from damage for 12 seconds. Protection lasts while "
                    + "the eye is open and you remain nearby. The void, Heaven's judgment and other "
                    + "unavoidable damage still prevail."));

    /**
     * The live list of eyes: the 37 built-ins first, then add-ons in registration order.
     * Copy-on-write means the loop in get() and any reader of ALL walk a consistent snapshot while
     * register appends.
     */
    private static final CopyOnWriteArrayList<Kind> KINDS =
            new CopyOnWriteArrayList<>(BUILT_IN);

    /**
     * Read-only view over KINDS, so it shows add-ons once they are registered. Callers cannot
     * modify the list through this view.
     */
    public static final List<Kind> ALL = Collections.unmodifiableList(KINDS);
    /**
     * These three lists are computed once, at class load, from BUILT_IN only, so add-on eyes never
     * appear in them whatever family they register. The built-ins split into 29 Demon, 6 Heaven
     * and 2 Ancient eyes.
     */
    public static final List<Kind> DEMON = BUILT_IN.stream().filter(k -> !k.heavenly() && !k.ancient()).toList();
    public static final List<Kind> HEAVEN = BUILT_IN.stream().filter(Kind::heavenly).toList();
    public static final List<Kind> ANCIENT = BUILT_IN.stream().filter(Kind::ancient).toList();

    /** Extension add-on eyes, appended after the built-ins. */
    public static synchronized void register(Kind kind, String family) {
        // register is synchronized, so this check and the add below happen as one step between
        // concurrent registrations; two add-ons with the same id cannot both pass. The id must be
        // 1 to 32 characters from a-z, 0-9 and underscore. The family must be one word of letters
        // followed by " Eye". The total is capped at 64, which leaves room for 27 add-ons after
        // the 37 built-ins.
        if (kind == null || !kind.id().matches("[a-z0-9_]{1,32}") || get(kind.id()) != null
                || family == null || !family.matches("[A-Za-z]+ Eye") || ALL.size() >= 64) {
            // Every rejection case, including null arguments and an id that is already taken,
            // gives this same exception, and nothing is stored.
            throw new IllegalArgumentException("Invalid or duplicate add-on eye");
        }
        // The family is stored before the kind is appended. By the time the kind shows up in ALL,
        // family() already returns the registered name rather than "Demon Eye".
        FAMILIES.put(kind.id(), family);
        KINDS.add(kind);
    }

    /**
     * Static-only holder; it is never instantiated.
     */
    private Eyes() {}

    /**
     * Returns null, not an exception, for a null, blank or unknown id, so callers must check the
     * result. The match is exact and case-sensitive, and a linear scan suffices for at most 64
     * entries.
     */
    public static Kind get(String id) {
        if (id == null || id.isBlank()) return null;
        // Accepts the ability() form. "arcana:eye/time" gives "time". A bare "arcana:eye/" leaves
        // an empty key that matches nothing.
        String key = id.startsWith("arcana:eye/") ? id.substring(11) : id;
        for (Kind eye : ALL) if (eye.id.equals(key)) return eye;
        return null;
    }

    /**
     * Plain-text duration at 20 ticks per second. Whole seconds print without a decimal: 6000
     * gives "300s". Anything else prints with one decimal: 30 gives "1.5s". Locale.ROOT keeps the
     * decimal point a dot on every system.
     */
    public static String seconds(int ticks) {
        return ticks % 20 == 0 ? (ticks / 20) + "s" : String.format(Locale.ROOT, "%.1fs", ticks / 20.0);
    }

    /** The side's name: "left" or "right". */
    public static String side(int side) { return side == LEFT ? "left" : "right"; }
}
