/*
 * Holds the static constants and pure formulas for eye combat: timing windows, distances,
 * eye-count multipliers, execution and fire values, and challenge sequence length. The methods
 * keep no state. Negative inputs are generally floored at zero or one, so the results stay within
 * their stated bounds.
 */
package dev.arcana.magic.eyes;

import java.util.Set;

/**
 * Shared balance constants and formulas for the Eye system.
 */
public final class NewEyeRules {
    /**
     * Tick limits for the escape and exchange windows. NewEyePackets.Challenge uses them to bound
     * its timer fields.
     */
    public static final int ESCAPE_TICKS = 40;
    public static final int EXCHANGE_TICKS = 140;
    public static final int REWIND_TICKS = 40;
    public static final double CHANGE_RANGE = 12.0;
    /**
     * The escape method compares against the square of this value (324), which avoids a square
     * root.
     */
    public static final double ESCAPE_RANGE = 18.0;
    public static final double COURT_RANGE = 24.0;

    /** Attack ability ids, matched with or without the arcana: prefix. */
    private static final Set<String> ATTACKS = Set.of(
            "arc_bolt", "fireball", "tornado", "air_slashes", "homing_light", "water_shot",
            "explosion_shot", "fire_arrow", "water_arrow", "light_arrow", "explosion_arrow", "earth_drill",
            "beaming_sky", "giant_meteor", "meteor_shower", "earth_spike", "earth_prison", "thunder_storm",
            "time_stop", "fire_gun", "fire_fist", "fire_pillar", "crossfire_beam", "flame_emperor",
            "prison_capture", "lift_ground", "radiation_circle", "death_ash", "decay_floor", "genesis",
            "block_blow", "insane_gravity", "telekinesis", "force_drop", "black_lightning", "black_hole",
            "web_snare", "tidal_prison", "radiant_lances", "chain_verdict", "earthquake_crown",
            "tsunami_march", "razor_atmosphere", "spatial_rupture", "arcane_bombardment", "cheese_touch",
            "exodus_flame", "stone_cannon", "thunder_cathedral", "glacier_fall", "fault_line", "starfall_garden",
            "heavens_nail", "magma_geyser", "downburst", "thornwood_serpent", "water_dragon", "comet_dive",
            "blink_rend", "white_flame", "the_duel", "omen_lines", "piston_palm", "furnace_soul",
            "monarchs_pressure", "borrowed_fuse", "challengers_brand", "stampede", "quarry_blade", "stormleash",
            "crystal_covenant", "homing_rapture", "wrath", "sympathy_strike", "static_snap",
            "planetary_devastation", "shadow_clone", "gale_pulse", "maelstrom", "whistling_arrow", "frost_dart",
            "shield_turret", "slingstone", "thorn_burst", "fallout_spit", "counterspell", "rift_needle",
            "shade_fang", "echo_bolt", "sigil_shot", "gale_shot", "ember_orbit", "storm_thread", "cinder_torrent",
            "rime_ray", "gloom_ray", "galactic_donut", "deepwood_emergence", "gale_cleave", "shadow_reprisal",
            "magebane_infusion", "spirit_sphere", "circle_of_forfeit", "echo_sanctum");

    private NewEyeRules() {
    }

    public static boolean attacking(String id) {
        // replace strips every "arcana:" in the string, so "arcana:fireball" and "fireball" both
        // match. A null id returns false.
        return id != null && ATTACKS.contains(id.replace("arcana:", ""));
    }

    public static double kingBonus(int eyes) {
        // Grows by 0.2 per eye with no cap, so 3 eyes give 1.6. A negative count is treated as
        // zero.
        return 1.0 + 0.2 * Math.max(0, eyes);
    }

    public static double kingGuard(int eyes) {
        // Drops by 0.1 per eye and stops at 0.4 once there are 6 or more eyes.
        return 1.0 - Math.min(0.6, 0.1 * Math.max(0, eyes));
    }

    public static double courtBonus(int eyes) {
        // The smaller court multiplier grows by 0.1 per eye with no cap.
        return 1.0 + 0.1 * Math.max(0, eyes);
    }

    public static double courtGuard(int eyes) {
        // Drops by 0.05 per eye and stops at 0.7 at 6 eyes.
        return 1.0 - Math.min(0.3, 0.05 * Math.max(0, eyes));
    }

    public static boolean execution(float health, float maximum) {
        // True at or below 20% of maximum, so with maximum 20 it holds at health 4. A non-positive
        // maximum never qualifies.
        return maximum > 0 && health <= maximum * 0.2F;
    }

    public static int fireSeconds(float health, float maximum) {
        return execution(health, maximum) ? 30 : 8;
    }

    public static float fireDamage(float maximum) {
        // Returns one eighth of 15% of the maximum, so maximum 40 gives 0.75. A negative maximum
        // gives 0.
        return Math.max(0, maximum) * 0.15F / 8F;
    }

    public static float rewind(float health, float maximum) {
        // Returns 75% of missing health, so health 8 of 20 gives 9. Health above maximum gives 0.
        return Math.max(0, maximum - health) * 0.75F;
    }

    public static float debt(float stored) {
        return Math.max(0, stored) * 0.8F;
    }

    public static int sequenceLength(double attacker, double victim) {
        double ratio = Math.max(1, attacker) / Math.max(1, victim);
        // Both sides are floored at 1, and the length is ceil(5 + 2·log2(ratio)) clamped to 3..12.
        // Equal power gives 5 and a 4x attacker gives 9. A ratio of about 11.3 or more gives 12,
        // and a ratio of 0.5 or less gives 3.
        return (int) Math.clamp(Math.ceil(5 + (Math.log(ratio) / Math.log(2)) * 2), 3.0, 12.0);
    }

    public static boolean overwhelming(double attacker, double victim) {
        // The victim is floored at 1, so any attacker at 10 or more overwhelms a victim at 0.
        return attacker >= Math.max(1, victim) * 10;
    }

    public static boolean escape(long elapsed, double distanceSquared) {
        // An escape counts only within the first 40 ticks and only beyond 18 of distance.
        return elapsed < ESCAPE_TICKS && distanceSquared > ESCAPE_RANGE * ESCAPE_RANGE;
    }
}
