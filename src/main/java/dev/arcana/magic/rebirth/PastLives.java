/*
 * Builds and reads the per-player archive of past lives for the rebirth feature. record snapshots
 * the current magic profile when a life ends, adds the selected title, and passes the snapshot to
 * rememberLife on the rebirth data. of, latest and newestFirst read that archive back as immutable
 * lists, newest first. strongest keeps up to three spells, ranked by mastery. role decides which
 * spells are eligible and what role each gets, using fixed ID sets built by ids, and attacks
 * applies a similar filter to find active attack spells.
 */
package dev.arcana.magic.rebirth;

import dev.arcana.magic.arrows.ArrowSpells;
import dev.arcana.magic.combo.ComboRecipe;
import dev.arcana.magic.data.MagicCatalog;
import dev.arcana.magic.progression.SpellTypes;
import dev.arcana.magic.server.MagicProfile;
import dev.arcana.magic.titles.PlayerTitles;
import dev.arcana.util.Guard;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import net.minecraft.server.level.ServerPlayer;

/** Safe views over the past lives stored on each player. */
public final class PastLives {
    /**
     * Label passed to both Guard calls in record.
     */
    public static final String FEATURE = "Rebirth (past lives)";
    /**
     * Cap on the number of spells strongest keeps for one past life.
     */
    public static final int SPELLS = 3;

    /**
     * Role strings stored on each PastSpell; role returns one of these three or null.
     */
    public static final String ATTACK = "attack";
    public static final String DEFENSE = "defense";
    public static final String HEALING = "healing";

    /** World-scale spells excluded from an automatic profile. */
    private static final Set<String> WORLD_SCALE = ids("day", "night", "rain", "thunder_storm",
            "earthquake_crown", "citadel_of_mercy", "expand_shield", "death_ash",
            "spatial_rupture");

    /** Control, movement, logistics, and farming spells excluded from an automatic profile. */
    private static final Set<String> UTILITY = ids(
            "magicule_charge", "air_dash", "guiding_light", "pocket_dimension",
            "dimensional_recall", "magicule_buff", "flame_smelter", "water_bubble", "wind_flight",
            "shadow_flight", "wild_shape", "earth_drill", "earth_movement", "float_item",
            "water_walk", "water_breathing", "feather_fall", "impact_boots", "summon_player",
            "block_mimicry", "arcane_touch", "local_enchanter", "grow_animal", "fountain",
            "air_walk", "growth", "sapling_growth", "flower_growth", "mossification",
            "human_battery", "farsight", "watering_can", "sprinkler", "repair",
            "lesser_lesser_earth_wall",
            "trail_light", "ore_ping", "furnace_nudge", "chest_reach", "leaf_sweep",
            "experience_gather", "creeper_quench", "hunger_bite", "cavern_illumination",
            "thunder_rail", "phase_corridor", "rift_travel", "cheese_touch", "gate_of_worlds",
            "mend_shield", "support_beam", "prison_capture", "packbond", "circuit_dominion",
            "frostline_road", "keystone_sight", "ore_sight", "spatial_anchor",
            "wayfarers_hearth", "holy_cow", "block_blow", "decay_floor", "alchemic_breath");

    /** Defensive spells not already given to healing/protection by SpellTypes. */
    private static final Set<String> DEFENSIVE = ids("defense_buff", "air_bastion", "omen_lines");

    /** Spells that can harm allies; excluded from an automatic profile. */
    private static final Set<String> ALLY_HARMING = ids("black_lightning");

    /**
     * Static helpers only; no instances.
     */
    private PastLives() {}

    /** A defensive snapshot, newest first; never the live mutable archive list. */
    public static List<RebirthData.PastLife> of(ServerPlayer player) {
        // A null player gets an empty list instead of an exception.
        if (player == null) return List.of();
        return List.copyOf(newestFirst(RebirthState.of(player)));
    }

    /** The latest completed life, or {@code null} for a new player. */
    public static RebirthData.PastLife latest(ServerPlayer player) {
        List<RebirthData.PastLife> lives = of(player);
        // Because the list is newest first, its first entry is the latest life.
        return lives.isEmpty() ? null : lives.getFirst();
    }

    /** An immutable newest-first copy suitable for commands and interface rendering. */
    public static List<RebirthData.PastLife> newestFirst(RebirthData data) {
        if (data == null) return List.of();
        // The stored list is read in reverse, so its last entry comes first; copyOf detaches the
        // result from the live list.
        return List.copyOf(data.pastLives.reversed());
    }

    /** Append the just-spent life to the archive, attaching a selected title when safely available. */
    public static void record(ServerPlayer player, MagicProfile profile, RebirthData data, int tier) {
        Guard.always(FEATURE, player, () -> {
            // Single-element arrays let the lambda below write results, since captured locals must
            // be effectively final.
            String[] title = {""};
            int[] color = {0xFFFFFF};
            // The second lambda restores the defaults of an empty title and white, so a title
            // lookup that fails leaves no partial value behind.
            Guard.rule(FEATURE, () -> {
                PlayerTitles.Entry chosen = PlayerTitles.selected(player);
                if (chosen != null) {
                    title[0] = chosen.name();
                    color[0] = chosen.color();
                }
            }, () -> { title[0] = ""; color[0] = 0xFFFFFF; });
            // The shared catalog is passed as the ID-to-spell resolver.
            data.rememberLife(capture(profile, data, tier, title[0], color[0],
                    MagicCatalog.INSTANCE::spell));
        });
    }

    /**
     * An immutable past-life snapshot. Anchored and ineligible IDs are removed; at most three
     * spells are kept.
     */
    public static RebirthData.PastLife capture(MagicProfile profile, RebirthData data, int tier,
                                               String title, int titleColor,
                                               Function<String, MagicCatalog.Spell> catalog) {
        // A soul color of 0 is stored as -1.
        int soul = profile.soulColor == 0 ? -1 : profile.soulColor;
        // The life number is one past the current rebirth count, so a player with 2 rebirths
        // records life 3.
        return new RebirthData.PastLife(data.rebirths + 1, RebirthBalance.tier(tier),
                profile.rank.ordinal(), title, titleColor, soul,
                strongest(profile, data.anchors, catalog));
    }

    /** Pure, deterministic strongest-three selection. */
    public static List<RebirthData.PastSpell> strongest(MagicProfile profile,
                                                         Collection<String> anchored,
                                                         Function<String, MagicCatalog.Spell> catalog) {
        // Local record that holds the sort keys for one eligible spell.
        record Candidate(MagicCatalog.Spell spell, String role, int xp, int tier) {}
        ArrayList<Candidate> candidates = new ArrayList<>();
        for (String id : profile.spells) {
            // Anchored IDs are never captured; a null collection means nothing is anchored.
            if (anchored != null && anchored.contains(id)) continue;
            // With a null catalog every spell resolves to null, role rejects it, and the result is
            // empty.
            MagicCatalog.Spell spell = catalog == null ? null : catalog.apply(id);
            String role = role(spell);
            if (role == null) continue;
            // Missing mastery or ascension entries count as 0.
            candidates.add(new Candidate(spell, role, profile.mastery.getOrDefault(id, 0),
                    profile.ascensions.getOrDefault(id, 0)));
        }
        // Sorts by mastery descending, then ascension tier descending, then rank ordinal
        // descending, then ID ascending. For example, two spells at 500 XP with tiers 2 and 1 put
        // the tier-2 spell first. If XP, tier and rank are all equal, the IDs decide in
        // alphabetical order, so the same input always gives the same result.
        candidates.sort(Comparator.comparingInt(Candidate::xp).reversed()
                .thenComparing(Comparator.comparingInt(Candidate::tier).reversed())
                .thenComparing(Comparator.comparingInt((Candidate c) -> c.spell().rank().ordinal()).reversed())
                .thenComparing(c -> c.spell().id()));
        ArrayList<RebirthData.PastSpell> result = new ArrayList<>();
        for (Candidate candidate : candidates) {
            // Stops once SPELLS entries are kept, so only the top three candidates survive.
            if (result.size() >= SPELLS) break;
            result.add(new RebirthData.PastSpell(candidate.spell().id(), candidate.xp(),
                    candidate.tier(), candidate.role()));
        }
        return List.copyOf(result);
    }

    /** Eligibility and role for a spell; {@code null} means automatic capture omits it. */
    public static String role(MagicCatalog.Spell spell) {
        // Any missing field makes the spell ineligible.
        if (spell == null || spell.id() == null || spell.rank() == null || spell.kind() == null) return null;
        String id = spell.id();
        if (RebirthUnique.isUnique(id)) return null;
        // Ranks that come after KING in enum order are excluded.
        if (spell.rank().ordinal() > MagicCatalog.Rank.KING.ordinal()) return null;
        List<String> types = SpellTypes.types(spell);
        // A spell is excluded if its kind is SUMMON or if SpellTypes lists it as Summoning.
        if (spell.kind() == MagicCatalog.Kind.SUMMON || types.contains("Summoning")) return null;
        if (spell.kind() == MagicCatalog.Kind.PASSIVE) return null;
        if (ComboRecipe.isCombo(id) || ArrowSpells.isArrowSpell(id)) return null;
        if (WORLD_SCALE.contains(id) || UTILITY.contains(id) || ALLY_HARMING.contains(id)) return null;
        // Healing is checked before Protection, so a spell with both types gets the healing role.
        if (types.contains("Healing")) return HEALING;
        if (types.contains("Protection") || DEFENSIVE.contains(id)) return DEFENSE;
        // Any spell that survives every filter counts as attack.
        return ATTACK;
    }

    /** Whether a spell is an active, attack-oriented spell. */
    public static boolean attacks(MagicCatalog.Spell spell) {
        // Only the ACTIVE kind passes, and there is no rank cap here, unlike in role.
        if (spell == null || spell.id() == null || spell.rank() == null
                || spell.kind() != MagicCatalog.Kind.ACTIVE) return false;
        String id = spell.id();
        if (RebirthUnique.isUnique(id) || ComboRecipe.isCombo(id)
                || ArrowSpells.isArrowSpell(id)) return false;
        // DEFENSIVE IDs are rejected here, whereas role maps them to the defense role.
        if (WORLD_SCALE.contains(id) || UTILITY.contains(id)
                || ALLY_HARMING.contains(id) || DEFENSIVE.contains(id)) return false;

        List<String> types = SpellTypes.types(spell);
        return !types.contains("Summoning") && !types.contains("Healing")
                && !types.contains("Protection");
    }

    /**
     * Prefixes each name with the arcana namespace, so "day" becomes "arcana:day"; Set.copyOf
     * returns an unmodifiable set.
     */
    private static Set<String> ids(String... paths) {
        HashSet<String> result = new HashSet<>();
        for (String path : paths) result.add("arcana:" + path);
        return Set.copyOf(result);
    }
}
