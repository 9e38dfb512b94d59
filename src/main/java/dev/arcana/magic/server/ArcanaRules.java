/*
 * Holds the server-wide Arcana settings (disabled spells, terrain and debris switches, gain
 * multipliers, flight speed, All-Seeing Eye range, spell and PvP damage, and Shadow Training
 * tunables) in volatile static snapshots that gameplay code reads without locking. load() parses
 * arcana-server.toml from the config directory with regular expressions, validates every value,
 * and only then swaps all fields together. The synchronized setters validate one value, assign it
 * and call save(), which regenerates the whole file from the in-memory values. Server start
 * triggers the first load, and a tick handler reloads whenever the file's modification time
 * differs from the one recorded by the last load or save.
 */
package dev.arcana.magic.server;

import dev.arcana.magic.data.MagicCatalog;
import dev.arcana.text.ArcanaText;
import dev.arcana.text.Refusal;
import dev.arcana.util.Guard;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@EventBusSubscriber(modid = "arcana")
public final class ArcanaRules {
    /** The fault label the engine uses for this file. */
    public static final String FEATURE = "Arcana server settings";

    /** The multiplier cap. */
    public static final double MAX_GAIN_MULTIPLIER = 1000;
    /**
     * Inclusive bounds enforced by validFlightSpeed; 1.0 is both the default and the ceiling, so
     * the setting can only slow flight.
     */
    public static final double MIN_FLIGHT_SPEED_MULTIPLIER = 0.05;
    public static final double MAX_FLIGHT_SPEED_MULTIPLIER = 1.0;
    /**
     * Used both as the fallback when allSeeingEyeRange is absent and as the value written to a
     * fresh file.
     */
    public static final double DEFAULT_SEER_RANGE = 50_000;
    /**
     * Inclusive bounds for allSeeingEyeRange, checked in validSeerRange.
     */
    public static final double MIN_SEER_RANGE = 16;
    public static final double MAX_SEER_RANGE = 30_000_000;
    /**
     * Default pvpSpellDamagePercent, a percentage, so 3.5 means spells deal 3.5% of their damage
     * to players.
     */
    public static final double DEFAULT_PVP_SPELL_DAMAGE = 3.5;

    /** Shadow Training's tunables, checked by {@link #validate()}. */
    public record ShadowTrainingRate(double killBase, double killMaster, double killMaximum, double damping,
                                     double fatigue, double fatigueHours, int fatigueSessions,
                                     double bonusCap) {
        /**
         * Kill rates per ascension, damping 20, fatigue 0.85 per session over 6 hours counting at
         * most 10 sessions, and a bonus cap of 1.5; load() falls back to these field by field for
         * keys the file lacks.
         */
        public static final ShadowTrainingRate DEFAULT =
            new ShadowTrainingRate(0.40, 0.48, 0.56, 20.0, 0.85, 6.0, 10, 1.5);

        /**
         * Ascension 0 or lower gives killBase, 1 gives killMaster, and 2 or higher gives
         * killMaximum; for example, kill(3) returns killMaximum.
         */
        public double kill(int ascension) {
            return ascension >= 2 ? killMaximum : ascension == 1 ? killMaster : killBase;
        }

        /**
         * Converts hours to milliseconds and rounds; for example, 6.0 hours gives 21,600,000.
         */
        public long fatigueMillis() {
            return Math.round(fatigueHours * 3_600_000.0);
        }

        /**
         * Returns this so callers can validate and assign in one expression; the first value out
         * of range throws, naming its file key.
         */
        ShadowTrainingRate validate() {
            range("shadowTrainingKillBase", killBase, 0, 100);
            range("shadowTrainingKillMaster", killMaster, 0, 100);
            range("shadowTrainingKillMaximum", killMaximum, 0, 100);
            range("shadowTrainingKillDamping", damping, 1, 1_000_000);
            range("shadowTrainingSessionFatigue", fatigue, 0, 1);
            range("shadowTrainingFatigueHours", fatigueHours, 0, 168);
            // The int is widened to double for the shared range check, so 0 to 100 sessions are
            // accepted.
            range("shadowTrainingFatigueSessions", fatigueSessions, 0, 100);
            range("shadowTrainingBonusCap", bonusCap, 1, 1000);
            return this;
        }

        /**
         * Rejects NaN and infinities as well as out-of-range values; bounds print through
         * percent(), so the message for a bonus cap of 0.5 reads "shadowTrainingBonusCap must be
         * from 1 to 1000, not 0.5".
         */
        private static void range(String key, double value, double low, double high) {
            if (!Double.isFinite(value) || value < low || value > high) {
                throw new IllegalArgumentException(key + " must be from " + percent(low) + " to "
                    + percent(high) + ", not " + value);
            }
        }
    }

    /**
     * Every Shadow Training key load() expects; if any is missing from the file, the file is
     * rewritten so that it lists all of them.
     */
    private static final List<String> SHADOW_KEYS = List.of("shadowTrainingKillBase",
        "shadowTrainingKillMaster", "shadowTrainingKillMaximum", "shadowTrainingKillDamping",
        "shadowTrainingSessionFatigue", "shadowTrainingFatigueHours",
        "shadowTrainingFatigueSessions", "shadowTrainingBonusCap");

    private static final Logger LOG = LoggerFactory.getLogger("Arcana");
    /**
     * DOTALL lets the bracketed list span several lines, and the lazy group stops at the first
     * closing bracket; only the first disabled list in the file is read.
     */
    private static final Pattern DISABLED =
        Pattern.compile("(?s)\\bdisabled\\s*=\\s*\\[(.*?)]");
    /**
     * Group 1 holds a double-quoted id and group 2 a single-quoted one; exactly one of them is
     * non-null per match.
     */
    private static final Pattern QUOTED =
        Pattern.compile("\"([^\"]*)\"|'([^']*)'");
    /**
     * Only the literal words true or false match; any other value leaves the switch at its default
     * of on.
     */
    private static final Pattern TERRAIN =
        Pattern.compile("\\bspellsChangeTerrain\\s*=\\s*(true|false)\\b");
    private static final Pattern DEBRIS =
        Pattern.compile("\\bflyingDebris\\s*=\\s*(true|false)\\b");

    /** Immutable snapshots, replaced whole on load. The defaults apply until the file says otherwise. */
    private static volatile Set<String> disabled = Set.of();
    /**
     * Writes happen under the class lock, and volatile makes each new value visible to other
     * threads at once.
     */
    private static volatile boolean terrain = true;
    private static volatile boolean debris = true;
    private static volatile double meditationGain = 1;
    private static volatile double insightGain = 1;
    private static volatile double flightSpeed = 1;
    private static volatile double seerRange = DEFAULT_SEER_RANGE;
    /**
     * Whole percent from 0 to 100, unlike pvpSpellDamage, which keeps two decimals.
     */
    private static volatile int spellDamage = 100;
    private static volatile double pvpSpellDamage = DEFAULT_PVP_SPELL_DAMAGE;
    private static volatile ShadowTrainingRate shadowTraining = ShadowTrainingRate.DEFAULT;
    /**
     * Modification time in milliseconds recorded after the last successful load or write; tick()
     * compares the file against it. The Long.MIN_VALUE start differs from any real time, so an
     * existing file is reloaded on the first check if no load has recorded a time yet.
     */
    private static long modified = Long.MIN_VALUE;

    private ArcanaRules() {
    }

    /** Whether a spell is switched off on this server. Hot path: an immutable-set lookup. */
    public static boolean disabled(String spell) {
        // A null id counts as not disabled; ids are compared exactly, so they must already be
        // normalized.
        return spell != null && disabled.contains(spell);
    }

    public static Set<String> disabledSpells() {
        // Returns the current unmodifiable snapshot, which a later change replaces rather than
        // mutates.
        return disabled;
    }

    /** Whether spells may reshape blocks at all. False also turns debris off. */
    public static boolean terrain() {
        return terrain;
    }

    /** Whether spells are blocked from changing terrain. */
    public static boolean terrainLocked() {
        return !terrain;
    }

    /** Whether spell-caused block lifts throw a flying block. Always false while {@link #terrain} is off. */
    public static boolean debris() {
        return terrain && debris;
    }

    /** Multiplier on meditation's maximum Magicule/EP growth. */
    public static double meditationGainMultiplier() {
        return meditationGain;
    }

    /** All earned Insight, including discoveries and kills. */
    public static double insightGainMultiplier() {
        return insightGain;
    }

    /** Wind Flight and Shadow Flight ground/climb/descent/takeoff speed. */
    public static double flightSpeedMultiplier() {
        return flightSpeed;
    }

    public static double allSeeingEyeRange() {
        return seerRange;
    }

    /** Spell damage in percent of normal: 100 is normal, 0 is harmless. */
    public static int spellDamage() {
        return spellDamage;
    }

    /** How much of their damage ordinary spells deal to players. */
    public static double pvpSpellDamage() {
        return pvpSpellDamage;
    }

    public static ShadowTrainingRate shadowTraining() {
        return shadowTraining;
    }

    /** Refuses the cast of a disabled spell. */
    public static void validate(ServerPlayer player, String spell) {
        // The player is not consulted; the outcome depends only on whether the spell id is in the
        // disabled set.
        if (disabled(spell)) {
            throw Refusal.of(disabledText(spell));
        }
    }

    public static Component disabledText(String spell) {
        return ArcanaText.tr("arcana.rules.spell_disabled", ArcanaText.spell(spell));
    }

    /** The display name, or the id for a spell this version does not have. */
    public static String name(String spell) {
        // Falls back to the raw id when the catalog has no such spell, which lets disabled entries
        // unknown to MagicCatalog still display.
        MagicCatalog.Spell found = MagicCatalog.INSTANCE.spell(spell);
        return found == null ? spell : found.name();
    }

    /** Adds or removes the spell and saves the file. False means it was already in that state. */
    public static synchronized boolean disable(String spell, boolean off) {
        // Copy-on-write: readers keep the old set while the new one is built. LinkedHashSet keeps
        // insertion order, and save() writes ids in that order.
        var next = new java.util.LinkedHashSet<>(disabled);
        // When off is true the spell is added, otherwise removed; both calls return false when the
        // set already had that state.
        boolean changed = off ? next.add(spell) : next.remove(spell);
        // An unchanged state skips both the field swap and the file write.
        if (!changed) {
            return false;
        }
        disabled = java.util.Collections.unmodifiableSet(next);
        save();
        return true;
    }

    public static synchronized void terrain(boolean on) {
        // Turning terrain off also makes debris() false without changing the stored debris value,
        // so turning terrain back on restores the earlier debris setting.
        terrain = on;
        save();
    }

    public static synchronized void debris(boolean on) {
        debris = on;
        save();
    }

    public static synchronized void meditationGainMultiplier(double multiplier) {
        // Validation runs before the assignment, so an out-of-range value throws and leaves both
        // the field and the file unchanged; the setters below follow the same order.
        meditationGain = validMultiplier(multiplier);
        save();
    }

    public static synchronized void insightGainMultiplier(double multiplier) {
        insightGain = validMultiplier(multiplier);
        save();
    }

    public static synchronized void flightSpeedMultiplier(double multiplier) {
        flightSpeed = validFlightSpeed(multiplier);
        save();
    }

    public static synchronized void allSeeingEyeRange(double blocks) {
        seerRange = validSeerRange(blocks);
        save();
    }

    public static synchronized void spellDamage(int percent) {
        spellDamage = validSpellDamage(percent);
        save();
    }

    public static synchronized void pvpSpellDamage(double percent) {
        pvpSpellDamage = validPvpSpellDamage(percent);
        save();
    }

    public static synchronized void shadowTraining(ShadowTrainingRate rate) {
        // A null rate throws NullPointerException here, before anything is changed.
        shadowTraining = rate.validate();
        save();
    }

    public static String normalize(String spell) {
        // Trims and lower-cases with Locale.ROOT, then adds the "arcana:" namespace only when none
        // is present; for example, " Wrath " becomes "arcana:wrath", "other:x" stays as it is, and
        // a blank string becomes "" so callers can drop it.
        String id = spell.trim().toLowerCase(Locale.ROOT);
        return id.isEmpty() || id.contains(":") ? id : "arcana:" + id;
    }

    public static Path file() {
        // The configuration directory is resolved on every call, so load(), save() and tick() all
        // use the same path.
        return FMLPaths.CONFIGDIR.get().resolve("arcana-server.toml");
    }

    public static synchronized void load() {
        Path path = file();
        try {
            // With no file present, save() writes the current in-memory values, which are the
            // defaults on a fresh server, and nothing is parsed.
            if (!Files.exists(path)) {
                save();
                return;
            }
            String text = Files.readString(path, StandardCharsets.UTF_8);
            // Comments are stripped first, so a key or value that appears only inside a # comment
            // is not read.
            String plain = stripComments(text);

            LinkedHashSet<String> ids = new LinkedHashSet<>();
            Matcher list = DISABLED.matcher(plain);
            if (list.find()) {
                Matcher quoted = QUOTED.matcher(list.group(1));
                while (quoted.find()) {
                    String id = normalize(quoted.group(1) != null ? quoted.group(1) : quoted.group(2));
                    // An entry that is empty after trimming is skipped rather than stored as "".
                    if (!id.isEmpty()) {
                        ids.add(id);
                    }
                }
            }
            // Missing switches default to on.
            Matcher t = TERRAIN.matcher(plain);
            Matcher d = DEBRIS.matcher(plain);

            // Every next value is parsed and validated before any field is assigned, so a
            // NumberFormatException or a validation failure reaches the catch below with the
            // previous settings untouched.
            double nextMeditation = multiplier(plain, "meditationGainMultiplier");
            double nextInsight = multiplier(plain, "insightGainMultiplier");
            // A missing flightSpeedMultiplier falls back to 1 through the two-argument
            // configuredNumber.
            double nextFlight = validFlightSpeed(configuredNumber(plain, "flightSpeedMultiplier"));
            double nextSeer = validSeerRange(
                configuredNumber(plain, "allSeeingEyeRange", DEFAULT_SEER_RANGE));
            int nextDamage = validSpellDamage(
                configuredNumber(plain, "spellDamagePercent", 100));
            double nextPvp = validPvpSpellDamage(
                configuredNumber(plain, "pvpSpellDamagePercent", DEFAULT_PVP_SPELL_DAMAGE));
            var shadowDefault = ShadowTrainingRate.DEFAULT;
            var nextShadow = new ShadowTrainingRate(
                configuredNumber(plain, "shadowTrainingKillBase", shadowDefault.killBase()),
                configuredNumber(plain, "shadowTrainingKillMaster", shadowDefault.killMaster()),
                configuredNumber(plain, "shadowTrainingKillMaximum", shadowDefault.killMaximum()),
                configuredNumber(plain, "shadowTrainingKillDamping", shadowDefault.damping()),
                configuredNumber(plain, "shadowTrainingSessionFatigue", shadowDefault.fatigue()),
                configuredNumber(plain, "shadowTrainingFatigueHours", shadowDefault.fatigueHours()),
                (int) Math.round(configuredNumber(plain, "shadowTrainingFatigueSessions", shadowDefault.fatigueSessions())),
                configuredNumber(plain, "shadowTrainingBonusCap", shadowDefault.bonusCap())).validate();
            disabled = Collections.unmodifiableSet(ids);
            // The matchers run only here, after validation: a missing switch gives true, and a
            // present one gives its parsed word.
            terrain = !t.find() || Boolean.parseBoolean(t.group(1));
            debris = !d.find() || Boolean.parseBoolean(d.group(1));
            meditationGain = nextMeditation;
            insightGain = nextInsight;
            flightSpeed = nextFlight;
            seerRange = nextSeer;
            spellDamage = nextDamage;
            pvpSpellDamage = nextPvp;
            shadowTraining = nextShadow;
            // The file's own modification time is recorded so that the next tick does not reload
            // what was just read.
            modified = Files.getLastModifiedTime(path).toMillis();
            // If any expected key is absent, the file is regenerated from the values just loaded,
            // which fills absent keys with their defaults; this rewrite replaces any hand-written
            // comments and layout.
            if (!plain.contains("meditationGainMultiplier") || !plain.contains("insightGainMultiplier")
                    || !plain.contains("flightSpeedMultiplier") || !plain.contains("allSeeingEyeRange")
                || !plain.contains("spellDamagePercent") || !plain.contains("pvpSpellDamagePercent")
                || SHADOW_KEYS.stream().anyMatch(key -> !plain.contains(key))) {
                // save() runs while this thread still holds the class lock, since both methods are
                // synchronized on the class, so no setter can interleave.
                save();
            }

            // Unknown ids are logged, but the entries are kept.
            List<String> unknown = ids.stream().filter(id -> MagicCatalog.INSTANCE.spell(id) == null).toList();
            if (!unknown.isEmpty()) {
                LOG.warn("[Arcana] {} lists spells this version does not have: {}", path.getFileName(), unknown);
            }
            // The log reads the fields just assigned and prints the eye range through blocks(), so
            // a whole number shows without ".0".
            LOG.info("[Arcana] Server settings: {} disabled spell(s), spell damage {}%, PvP spell damage {}%, spell terrain {}, flying debris {}, meditation {}x, Insight {}x, flight speed {}x, All-Seeing Eye {} blocks",
                ids.size(), spellDamage, pvpSpellDamage, terrain ? "on" : "off", debris ? "on" : "off",
                meditationGain, insightGain, flightSpeed, blocks(seerRange));
        } catch (IOException | RuntimeException failure) {
            // Read failures, parse errors and validation failures all end here; fields already in
            // use stay as they were, since assignment happens only after every value has passed.
            LOG.error("[Arcana] Could not read {}; keeping the settings already in use", path, failure);
        }
    }

    /**
     * Package-private and synchronized: it reads every field under the class lock, so the written
     * file is a consistent snapshot of one moment.
     */
    static synchronized void save() {
        Path path = file();
        var lines = new ArrayList<String>();
        lines.add("# Arcana server settings. Edits apply within a few seconds; operators can also use /arcana config in game.");
        lines.add("");
        lines.add("[spells]");
        lines.add("# Spells nobody can cast on this server (players or spellcasting mobs), by id. Players keep them in their");
        lines.add("# grimoire, casting is refused, and a sustained spell that is switched on ends.");
        lines.add("# Example: disabled = [\"arcana:wrath\", \"arcana:black_hole\"]   (tab completion: /arcana config spell disable)");
        // An empty set is written on one line; otherwise each id goes on its own line, with commas
        // between entries and none after the last.
        if (disabled.isEmpty()) {
            lines.add("disabled = []");
        } else {
            lines.add("disabled = [");
            // List.copyOf fixes the set's iteration order so that the index-based comma logic
            // matches the ids written.
            var ids = List.copyOf(disabled);
            for (int i = 0; i < ids.size(); i++) {
                lines.add("    \"" + ids.get(i) + "\"" + (i < ids.size() - 1 ? "," : ""));
            }
            lines.add("]");
        }
        lines.add("# The damage every spell deals, in percent of normal: 100 = normal, 50 = half, 0 = no damage at all. Range: 0 to 100.");
        lines.add("# Players' and spellcasting mobs' spells (hits, blasts, beams, projectiles). Creatures' own attacks, weapons,");
        lines.add("# healing and terrain are unchanged.   (in game: /arcana config spellDamage <percent>)");
        lines.add("spellDamagePercent = " + spellDamage);
        lines.add("# The share of their damage players' spells deal to other players, in percent: 100 = the same as to anything");
        lines.add("# else. Their summons' blows count too; God spells keep their whole blow. Range: 0.1 to 100 (decimals allowed). Default " + percent(DEFAULT_PVP_SPELL_DAMAGE) + ".");
        lines.add("#   (in game: /arcana config pvpSpellDamage <percent>)");
        // percent() writes whole values without a decimal point, for example 100 instead of 100.0,
        // and keeps fractions such as 3.5.
        lines.add("pvpSpellDamagePercent = " + percent(pvpSpellDamage));
        lines.add("");
        lines.add("[terrain]");
        lines.add("# false: spells cannot break or replace blocks, blow up terrain, throw blocks, set fire or pour lava or water,");
        lines.add("# anywhere. They still hit creatures and players, may place new blocks into empty air, and clean up what they");
        lines.add("# placed. Altars, rituals, realms and dungeons are not spells and keep working.");
        // Booleans are written as true or false, the only words TERRAIN and DEBRIS match on the
        // next load.
        lines.add("spellsChangeTerrain = " + terrain);
        lines.add("# false: spells throw no flying block debris (less lag); blocks still break. Off while spellsChangeTerrain is false.");
        lines.add("flyingDebris = " + debris);
        lines.add("");
        lines.add("[progression]");
        lines.add("# Gain multipliers: 1.0 = normal, 2.0 = double, 0.5 = half, 0.0 = no gain. Range: 0 to 1000.");
        lines.add("# Meditation's permanent maximum Magicule/EP growth. Stacks with spring, realm and rebirth bonuses.");
        // Doubles are written with Java's default formatting, for example 1.0, which
        // configuredNumber parses back.
        lines.add("meditationGainMultiplier = " + meditationGain);
        lines.add("# All earned Insight, including meditation, books, crystals, discoveries and kills. Existing bonuses still apply.");
        lines.add("# Fractional points carry over. Gifts, siphoning, spending and operator-set totals are not multiplied.");
        lines.add("insightGainMultiplier = " + insightGain);
        lines.add("");
        // The record is read once into a local so all eight Shadow Training lines come from the
        // same snapshot.
        var shadow = shadowTraining;
        lines.add("[shadowTraining]");
        lines.add("# Shadow Training's EP reward. Each shadow defeated grows EP by k x the square root of the EP the session began");
        lines.add("# with; k by the spell's ascension (base, Master, Maximum). Defaults 0.4, 0.48, 0.56; range 0 to 100.");
        lines.add("shadowTrainingKillBase = " + percent(shadow.killBase()));
        lines.add("shadowTrainingKillMaster = " + percent(shadow.killMaster()));
        lines.add("shadowTrainingKillMaximum = " + percent(shadow.killMaximum()));
        lines.add("# Within a session the n-th kill (counting from 0) pays 1 / (1 + n / this). Default 20; range 1 to 1000000.");
        lines.add("shadowTrainingKillDamping = " + percent(shadow.damping()));
        lines.add("# A session started within shadowTrainingFatigueHours after earlier sessions pays shadowTrainingSessionFatigue");
        lines.add("# for each of them, counting at most shadowTrainingFatigueSessions. Defaults 0.85 (0 to 1), 6 hours (0 to 168),");
        lines.add("# 10 sessions (0 to 100); 1, 0 or 0 turns this off.");
        lines.add("shadowTrainingSessionFatigue = " + percent(shadow.fatigue()));
        lines.add("shadowTrainingFatigueHours = " + percent(shadow.fatigueHours()));
        // Written as a plain int, which load() reads as a double and rounds back.
        lines.add("shadowTrainingFatigueSessions = " + shadow.fatigueSessions());
        lines.add("# Rebirth, Greed and Ether Brew bonuses together count at most this much on its rewards. Default 1.5; range 1 to 1000.");
        lines.add("shadowTrainingBonusCap = " + percent(shadow.bonusCap()));
        lines.add("");
        lines.add("[flight]");
        lines.add("# Wind Flight and Shadow Flight speed: 1.0 = normal, 0.5 = half speed. Range: 0.05 to 1.0.");
        lines.add("# Applies to cruise, boost, climbing, descent and takeoff at every mastery form. Other flight is unchanged.");
        lines.add("# This changes speed only; Magicule costs are unchanged. Synced to players automatically.");
        lines.add("flightSpeedMultiplier = " + flightSpeed);
        lines.add("");
        lines.add("[eyes]");
        lines.add("# How far the All-Seeing Demon Eye sees players in its dimension, in blocks. Default 50000; range 16 to 30000000.");
        lines.add("# Its boss markers reach 2000 blocks, or this range if it is smaller. Synced to players automatically.");
        // blocks() turns 50000.0 into "50000", matching the underscore-free digits
        // configuredNumber accepts.
        lines.add("allSeeingEyeRange = " + blocks(seerRange));

        try {
            // Creates the config directory if needed, so the write succeeds on a fresh install.
            Files.createDirectories(path.getParent());
            Files.writeString(path, String.join(System.lineSeparator(), lines) + System.lineSeparator(),
                StandardCharsets.UTF_8);
            // The new modification time is recorded so that tick() does not treat this write as an
            // outside edit and reload it.
            modified = Files.getLastModifiedTime(path).toMillis();
        } catch (IOException failure) {
            // A failed write is only logged; the in-memory value set by the caller stays in
            // effect.
            LOG.error("[Arcana] Could not write {}", path, failure);
        }
    }

    /** Each line with {@code # comments} removed, quote-aware: a {@code #} inside quotes is kept. */
    private static String stripComments(String text) {
        var out = new StringBuilder(text.length());
        // Every line ending kind is split on and rejoined with '\n', so the (?m) anchors in
        // configuredNumber see one line per setting.
        for (String line : text.split("\\R")) {
            boolean quoted = false;
            char quote = 0;
            int end = line.length();
            // Tracks whether the scan is inside a quoted run and which quote opened it, so
            // `disabled = ["a#b"] # note` keeps "a#b" and loses only " # note". A line with an
            // unclosed quote keeps everything after it.
            for (int i = 0; i < line.length(); i++) {
                char c = line.charAt(i);
                if (quoted) {
                    if (c == quote) {
                        quoted = false;
                    }
                } else if (c == '"' || c == '\'') {
                    quoted = true;
                    quote = c;
                } else if (c == '#') {
                    end = i;
                    break;
                }
            }
            // The kept prefix still includes trailing spaces before the #; configuredNumber trims
            // the value it captures.
            out.append(line, 0, end).append('\n');
        }
        return out.toString();
    }

    /** A gain multiplier from the file; absent values count as 1. */
    private static double multiplier(String text, String key) {
        // Absent keys give 1, and the value must then pass the 0 to 1000 check.
        return validMultiplier(configuredNumber(text, key));
    }

    private static double configuredNumber(String text, String key) {
        return configuredNumber(text, key, 1);
    }

    /**
     * Matches the key only at the start of a line, allowing leading blanks, and captures the rest
     * of that line. Underscores are removed before parsing, so "50_000" reads as 50000; a
     * non-numeric value throws NumberFormatException.
     */
    private static double configuredNumber(String text, String key, double absent) {
        // A fresh pattern is compiled per key; Pattern.quote makes the key match literally.
        Matcher value = Pattern
            .compile("(?m)^[ \\t]*" + java.util.regex.Pattern.quote(key) + "[ \\t]*=[ \\t]*([^\\r\\n]*)$")
            .matcher(text);
        return value.find() ? Double.parseDouble(value.group(1).trim().replace("_", "")) : absent;
    }

    private static double validSeerRange(double blocks) {
        if (!Double.isFinite(blocks) || blocks < MIN_SEER_RANGE || blocks > MAX_SEER_RANGE) {
            throw dev.arcana.text.ArgRefusal.of("arcana.rules.invalid.seer_range");
        }
        return blocks;
    }

    private static double validPvpSpellDamage(double percent) {
        if (!Double.isFinite(percent) || percent < 0.1 || percent > 100) {
            throw dev.arcana.text.ArgRefusal.of("arcana.rules.invalid.pvp_spell_damage");
        }
        // Rounds to two decimals; for example, 3.456 becomes round(345.6) = 346, then 3.46. The
        // 0.1 floor means PvP spell damage can never reach zero.
        return Math.round(percent * 100) / 100.0;
    }

    public static String percent(double value) {
        // A whole value prints without a decimal point (20.0 gives "20"). Other values go through
        // BigDecimal.valueOf, which uses the double's shortest decimal form, so 0.4 gives "0.4"
        // and 0.85 gives "0.85".
        return value == Math.rint(value)
            ? Long.toString((long) value)
            : java.math.BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
    }

    private static int validSpellDamage(double percent) {
        if (!Double.isFinite(percent) || percent < 0 || percent > 100) {
            throw dev.arcana.text.ArgRefusal.of("arcana.rules.invalid.spell_damage");
        }
        // The check allows fractions, and the result is rounded to a whole percent; for example,
        // 49.5 gives 50 and 49.4 gives 49.
        return (int) Math.round(percent);
    }

    private static String blocks(double value) {
        // Like percent() for whole values, but fractions keep Java's default double text, for
        // example 16.5.
        return value == Math.rint(value) ? String.valueOf((long) value) : String.valueOf(value);
    }

    private static double validFlightSpeed(double multiplier) {
        if (!Double.isFinite(multiplier) || multiplier < MIN_FLIGHT_SPEED_MULTIPLIER
                || multiplier > MAX_FLIGHT_SPEED_MULTIPLIER) {
            throw dev.arcana.text.ArgRefusal.of("arcana.rules.invalid.flight_speed");
        }
        return multiplier;
    }

    private static double validMultiplier(double multiplier) {
        // Both bounds are inclusive, so 0 disables gains and 1000 is the largest accepted
        // multiplier; the message carries the cap as text.
        if (!Double.isFinite(multiplier) || multiplier < 0 || multiplier > MAX_GAIN_MULTIPLIER) {
            throw dev.arcana.text.ArgRefusal.of(
                "arcana.rules.invalid.gain_multiplier", String.valueOf(MAX_GAIN_MULTIPLIER));
        }
        return multiplier;
    }

    /**
     * Builds a fresh ordered map of the current values plus the resolved file path; Shadow
     * Training is given as the record's toString text rather than a structure.
     */
    public static Map<String, Object> snapshot() {
        var out = new LinkedHashMap<String, Object>();
        // The set is copied into a list so the returned map does not expose the live snapshot.
        out.put("disabled", List.copyOf(disabled));
        out.put("spellsChangeTerrain", terrain);
        out.put("flyingDebris", debris);
        out.put("meditationGainMultiplier", meditationGain);
        out.put("insightGainMultiplier", insightGain);
        out.put("flightSpeedMultiplier", flightSpeed);
        out.put("allSeeingEyeRange", seerRange);
        out.put("pvpSpellDamagePercent", pvpSpellDamage);
        out.put("spellDamagePercent", spellDamage);
        out.put("shadowTraining", shadowTraining.toString());
        out.put("file", file().toString());
        return out;
    }

    /** When flyingDebris is off, refuses the falling-block entity a spell-caused lift spawns. */
    @SubscribeEvent(priority = net.neoforged.bus.api.EventPriority.HIGH)
    public static void joining(net.neoforged.neoforge.event.entity.EntityJoinLevelEvent event) {
        // Leaves early when debris is on, on the client, for entities loaded from disk, or for
        // anything other than a falling block; only newly spawned falling blocks are considered.
        if (debris() || event.getLevel().isClientSide()
                || event.loadedFromDisk() || !(event.getEntity() instanceof net.minecraft.world.entity.item.FallingBlockEntity)) {
            return;
        }
        // The check runs through Guard under the FEATURE label, and the spawn is cancelled only
        // when ShieldTerrain.spellCaused() reports a spell-caused lift.
        Guard.run(FEATURE, () -> {
            if (dev.arcana.magic.shield.ShieldTerrain.spellCaused()) {
                event.setCanceled(true);
            }
        });
    }

    @SubscribeEvent
    public static void starting(ServerAboutToStartEvent event) {
        // Loading before the server starts means the settings are in place before any world ticks;
        // Guard wraps the call under the FEATURE label.
        Guard.always(FEATURE, ArcanaRules::load);
    }

    /** Every 100 ticks: reloads the file when its modification time has changed. */
    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        // Runs on ticks divisible by 100, which is about every five seconds at the normal 20 ticks
        // per second.
        if (event.getServer().getTickCount() % 100 != 0) {
            return;
        }
        Guard.always(FEATURE, () -> {
            Path path = file();
            // A deleted file is not recreated here; the current values stay in effect until a load
            // or save runs again.
            if (!Files.exists(path)) {
                return;
            }
            try {
                // Any difference triggers a reload, including a time earlier than the recorded
                // one, so restoring an older copy of the file is picked up too.
                if (Files.getLastModifiedTime(path).toMillis() != modified) {
                    load();
                }
            } catch (IOException ignored) {
                // Checked again on the next pass.
            }
        });
    }
}
