/*
 * Maps each spell id to a primary school and sometimes a second one, then turns those schools into
 * labels, translated text, search matches and rank colours. A static block fills two
 * insertion-ordered maps once, at class load, through put and second, which add the "arcana:"
 * prefix to each short id; no other code writes to them. The of method gives the single school
 * that SpellBooks prints in a book's subtitle and stamps into a book stack. The types, label,
 * labelText and hasType methods also bring in the second school. The all method lists the filter
 * choices, led by an "All types" entry that text renders through its own key.
 */
package dev.arcana.magic.progression;

import dev.arcana.magic.data.MagicCatalog;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class SpellTypes {

    /**
     * Full spell id to primary school. Both maps are declared above the static block because
     * static initialisers run in source order; declared below it, they would still be null while
     * the block fills them.
     */
    private static final Map<String, String> TYPES = new LinkedHashMap<>();
    /**
     * Full spell id to an optional second school, read only by types.
     */
    private static final Map<String, String> SECOND = new LinkedHashMap<>();

    static {
        // Ids are grouped by school, and a school can appear in several put calls. Because put
        // overwrites, an id listed under two schools keeps the later one: nameless is put under
        // Shadow and again under Arcane, so of returns Arcane for it.
        put("Fire",
                "ember_orbit",
                "cinder_torrent");
        put("Water",
                "rime_ray");
        put("Lightning",
                "storm_thread");
        put("Shadow",
                "gloom_ray",
                "shadow_reprisal",
                "magebane_infusion",
                "circle_of_forfeit");
        put("Earth",
                "deepwood_emergence");
        put("Space",
                "galactic_donut");
        put("Wind",
                "gale_cleave");
        put("Light",
                "soul_concord",
                "mending_familiar",
                "spirit_sphere");
        put("Arcane",
                "echo_sanctum");
        // These three entries go into SECOND directly, so the "arcana:" prefix that second would
        // add is written out here. For example, soul_concord reads Light first and Space second.
        SECOND.put("arcana:deepwood_emergence", "Nature");
        SECOND.put("arcana:mending_familiar", "Healing");
        SECOND.put("arcana:soul_concord", "Space");
        put("Fire",
                "phoenix_mark",
                "fireball",
                "flame_smelter",
                "explosion_shot",
                "fire_arrow",
                "explosion_arrow",
                "fire_fist",
                "fire_gun",
                "fire_pillar",
                "crossfire_beam",
                "flame_emperor");
        put("Water",
                "tsunami_march",
                "tidal_prison",
                "creeper_quench",
                "water_bubble",
                "water_shot",
                "water_arrow",
                "water_walk",
                "water_breathing",
                "rain",
                "watering_can",
                "sprinkler");
        put("Earth",
                "earthquake_crown",
                "ore_ping",
                "ore_sight",
                "earth_drill",
                "earth_movement",
                "earth_spike",
                "earth_prison",
                "giant_meteor",
                "meteor_shower",
                "block_blow",
                "anvil",
                "lesser_lesser_earth_wall");
        put("Wind",
                "razor_atmosphere",
                "air_bastion",
                "leaf_sweep",
                "wind_flight",
                "tornado",
                "air_slashes",
                "air_dash",
                "feather_fall",
                "impact_boots",
                "float_item");
        put("Lightning",
                "chain_verdict",
                "thunder_rail",
                "arc_bolt",
                "thunder_storm",
                "lightning_test",
                "human_battery",
                "black_lightning");
        put("Light",
                "radiant_lances",
                "cavern_illumination",
                "trail_light",
                "guiding_light",
                "homing_light",
                "light_arrow",
                "beaming_sky");
        put("Healing",
                "milk_touch",
                "healing",
                "self_regeneration",
                "purity",
                "healing_circle");
        put("Nature",
                "web_snare",
                "growth",
                "sapling_growth",
                "flower_growth",
                "mossification");
        put("Enhancement",
                "hunger_bite",
                "nightsight",
                "strength_buff",
                "defense_buff",
                "magicule_buff",
                "grow_animal");
        put("Protection",
                "citadel_of_mercy",
                "butterfly_aegis",
                "mirror_ward",
                "aether_ward",
                "deflecting_aura",
                "absorbing_aura",
                "protection_shield",
                "mend_shield",
                "expand_shield",
                "support_beam",
                "shield_turret");
        put("Radiation",
                "radiation_circle",
                "death_ash",
                "decay_floor");
        put("Radiation",
                "elephants_foot",
                "radiation_sickness",
                "mutate");
        put("Transformation",
                "cheese_touch",
                "wild_shape",
                "block_mimicry");
        put("Space",
                "cosmic_flight",
                "void_coat",
                "spatial_rupture",
                "phase_corridor",
                "chest_reach",
                "pocket_dimension",
                "dimensional_recall",
                "summon_player",
                "black_hole",
                "rift_travel");
        put("Shadow",
                "shadow_flight",
                "shadow_clone",
                "nameless");
        put("Shadow",
                "whistling_arrow");
        put("Summoning",
                "holy_cow",
                "dragon_rebirth");
        put("Time",
                "furnace_nudge",
                "time_stop",
                "day",
                "night");
        put("Arcane",
                "lodestar_seal",
                "counterspell",
                "dispel",
                "arcane_bombardment",
                "experience_gather",
                "magicule_charge",
                "arcane_touch",
                "local_enchanter",
                "fountain",
                "air_walk",
                "farsight",
                "repair",
                "insane_gravity",
                "telekinesis",
                "force_drop");
        put("Time",
                "omen_lines",
                "belated_ruin",
                "epitaph");
        put("Earth",
                "piston_palm",
                "quarry_blade",
                "keystone_sight",
                "the_loosening",
                "worldseed_recall",
                "planetary_devastation");
        put("Fire",
                "wayfarers_hearth");
        put("Radiation",
                "borrowed_fuse");
        put("Wind",
                "gale_rebound",
                "air_bubble",
                "trade_wind",
                "gale_pulse");
        put("Water",
                "undertow_ward",
                "frostline_road",
                "drowned_sky");
        put("Transformation",
                "alchemic_breath",
                "heart_unbound");
        put("Nature",
                "packbond",
                "stampede",
                "law_of_the_apex");
        put("Protection",
                "challengers_brand",
                "ceiling_of_heaven",
                "antithesis");
        put("Lightning",
                "circuit_dominion",
                "stormleash",
                "iron_dominion");
        put("Space",
                "rift_riposte",
                "crystal_covenant",
                "closed_horizon",
                "transposition",
                "crooked_heaven");
        put("Space",
                "spatial_anchor");
        put("Space",
                "gravity_anchor");
        put("Space",
                "planetfall");
        put("Light",
                "beacon_bearer",
                "sunscorn");
        put("Summoning",
                "turncoat_cage",
                "militia_bell",
                "the_one_i_was");
        put("Enhancement",
                "sympathy_strike",
                "glintblood");
        put("Arcane",
                "rulewright",
                "unmaking_cut",
                "nameless",
                "maelstrom");
        put("Lightning",
                "divine_bolt");
        put("Shadow",
                "soul_chain");
        put("Light",
                "judgement_circle");
        put("Lightning",
                "static_snap");
        put("Water",
                "frost_dart");
        put("Earth",
                "slingstone");
        put("Nature",
                "thorn_burst");
        put("Radiation",
                "fallout_spit");
        put("Space",
                "rift_needle");
        put("Shadow",
                "shade_fang");
        put("Time",
                "echo_bolt");
        put("Arcane",
                "sigil_shot");
        put("Wind",
                "gale_shot");
        put("Protection",
                "bulwark");
        put("Arcane",
                "experience_recall");
        put("Anti-Magic",
                "devour",
                "black_arm",
                "black_form",
                "devil_union",
                "devil_wings");
        put("Anti-Magic",
                "black_slashes",
                "black_fang",
                "black_barrage",
                "black_pulse",
                "black_dash",
                "black_step",
                "black_bulwark",
                "black_grip",
                "black_weight",
                "black_mending",
                "devils_instinct",
                "black_sun",
                "dark_rapture");
        // Each second school pairs with a primary set by put above. For example, wayfarers_hearth
        // is Fire from put and Healing from here, so label gives "Fire / Healing". Only SECOND
        // holds these, so of and the book stack still report Fire alone.
        second("Space", "experience_recall");
        second("Healing", "wayfarers_hearth", "crystal_covenant", "heart_unbound");
        second("Space", "planetary_devastation");
        second("Protection", "undertow_ward", "packbond", "militia_bell");
        second("Wind", "alchemic_breath");
        second("Fire", "challengers_brand");
        second("Transformation", "quarry_blade", "unmaking_cut");
        second("Enhancement", "rift_riposte", "beacon_bearer");
        second("Radiation", "sunscorn");
        second("Light", "ceiling_of_heaven");
        second("Time", "worldseed_recall", "the_one_i_was");
        second("Water", "antithesis");
        second("Arcane", "glintblood");
    }

    private SpellTypes() {
    }

    /**
     * Stores each id with the "arcana:" prefix, replacing any school an earlier call set for the
     * same id.
     */
    private static void put(String type, String... ids) {
        for (String id : ids) {
            TYPES.put("arcana:" + id, type);
        }
    }

    /**
     * Prefixes ids the same way into SECOND; a later call for the same id replaces the earlier
     * second school.
     */
    private static void second(String type, String... ids) {
        for (String id : ids) {
            SECOND.put("arcana:" + id, type);
        }
    }

    /**
     * A spell of kind SUMMON is always "Summoning", whatever TYPES holds, and an id missing from
     * TYPES falls back to "Arcane". So an unlisted spell and one listed as Arcane look the same to
     * every caller.
     */
    public static String of(MagicCatalog.Spell spell) {
        return spell.kind() == MagicCatalog.Kind.SUMMON ? "Summoning" : TYPES.getOrDefault(spell.id(), "Arcane");
    }

    /**
     * Returns one or two schools, primary first. The list is never empty, which labelText relies
     * on when it calls getFirst.
     */
    public static List<String> types(MagicCatalog.Spell spell) {
        // citadel_of_mercy is answered directly with Protection and Healing, bypassing both of and
        // SECOND, so this pair holds even if its kind were SUMMON.
        if (spell.id().equals("arcana:citadel_of_mercy")) {
            return List.of("Protection", "Healing");
        }
        String second = SECOND.get(spell.id());
        return second == null ? List.of(of(spell)) : List.of(of(spell), second);
    }

    /**
     * Joins the schools with " / ", giving "Earth / Time" for worldseed_recall; matches searches
     * this string.
     */
    public static String label(MagicCatalog.Spell spell) {
        return String.join(" / ", types(spell));
    }

    /**
     * "All types" is the filter entry from all, not a school, so it gets its own translation key;
     * every other string goes through ArcanaText.school.
     */
    public static net.minecraft.network.chat.Component text(String type) {
        return "All types".equals(type) ? dev.arcana.text.ArcanaText.tr("arcana.school.all")
                : dev.arcana.text.ArcanaText.school(type);
    }

    public static net.minecraft.network.chat.Component ofText(MagicCatalog.Spell spell) {
        return text(of(spell));
    }

    /**
     * Starts from the first school's text and wraps each further school, together with the text
     * built so far, into the "arcana.school.pair" translation. Two schools give one pair
     * component; one school gives its plain text.
     */
    public static net.minecraft.network.chat.Component labelText(MagicCatalog.Spell spell) {
        List<String> types = types(spell);
        net.minecraft.network.chat.Component out = text(types.getFirst());
        for (int i = 1; i < types.size(); i++) {
            out = dev.arcana.text.ArcanaText.tr("arcana.school.pair", out, text(types.get(i)));
        }
        return out;
    }

    /**
     * Tests against both schools, so a filter on "Healing" finds wayfarers_hearth even though of
     * calls it Fire.
     */
    public static boolean hasType(MagicCatalog.Spell spell, String type) {
        return types(spell).contains(type);
    }

    /**
     * The filter choices: "All types" first, then the schools in alphabetical order.
     */
    public static List<String> all() {
        return List.of(
                "All types",
                "Arcane",
                "Earth",
                "Enhancement",
                "Fire",
                "Healing",
                "Light",
                "Lightning",
                "Nature",
                "Protection",
                "Radiation",
                "Shadow",
                "Space",
                "Summoning",
                "Time",
                "Transformation",
                "Water",
                "Wind");
    }

    /**
     * Every whitespace-separated word of the lowercased search must occur somewhere in the
     * lowercased name, label, rank label, kind and description. Words match in any order and may
     * sit inside longer words, so "fire heal" matches wayfarers_hearth through its label "fire /
     * healing". A blank search trims to "" and splits into one empty word, which every string
     * contains, so it matches every spell.
     */
    public static boolean matches(MagicCatalog.Spell spell, String search) {
        String words = (spell.name() + " " + label(spell) + " " + spell.rank().label()
                + " " + spell.kind() + " " + spell.description()).toLowerCase(java.util.Locale.ROOT);
        return java.util.Arrays.stream(search.trim().toLowerCase(java.util.Locale.ROOT).split("\\s+"))
                .allMatch(words::contains);
    }

    /**
     * Gives each rank a 24-bit RGB value. Because this is a switch expression over the enum with
     * no default, adding a Rank constant will not compile until it gets a colour here.
     */
    public static int color(MagicCatalog.Rank rank) {
        return switch (rank) {
            case BEGINNER -> 0xe2ded6;
            case INTERMEDIATE -> 0x70cf88;
            case ADVANCED -> 0x70abf5;
            case SAINT -> 0xbd86eb;
            case KING -> 0xf0c05d;
            case EMPEROR -> 0xf17c79;
            case GOD -> 0x80f5ee;
            case PRIMORDIAL -> 0xb79bff;
        };
    }
}
