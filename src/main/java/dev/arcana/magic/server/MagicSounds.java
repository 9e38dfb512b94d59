/*
 * Looks up sound events by short path and plays them on the server at an entity or a position. IDS
 * holds the short paths. sound turns a path into a lookup in the built-in sound registry through
 * MagicContent.id. Both at overloads end in ServerLevel.playSound in the PLAYERS category.
 */
package dev.arcana.magic.server;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** Server side sound IDs for server owned magic cues. */
public final class MagicSounds {
    /**
     * Immutable, ordered list of the short sound paths. List.of rejects null entries and throws on
     * any attempt to change the list.
     */
    public static final List<String> IDS = List.of("menu_open", "menu_close", "page_turn", "slot_select", "study_begin", "learned", "error",
            "player_summon_begin", "player_summon_request", "player_summon_depart", "player_summon_arrive", "earth_prison_charge",
            "earth_prison_seal",
            "bolt_charge", "bolt_release", "bolt_hit", "cast_cancel", "summon_begin", "summon_charge", "summon_rise", "summon_awaken",
            "summon_dismiss", "aura_on", "aura_off", "charge_prepare", "flight_takeoff", "flight_boost", "flight_land", "light_on",
            "light_off", "ward_on", "ward_off", "mount", "fireball_charge", "fireball_release", "fireball_hit", "wither_release",
            "wither_hit", "shape_on", "shape_howl", "shape_off", "shape_fall", "sniff", "scent_wave", "bite", "bubble_form",
            "bubble_burst", "smelt_start", "smelt_item", "smelt_done", "tornado_charge", "tornado_cast", "tornado_loop",
            "tornado_gust", "tornado_end", "homing_gather", "homing_launch", "homing_bounce", "homing_hit", "water_shot_charge",
            "explosion_shot_charge", "deflecting_aura_on", "deflecting_aura_hit", "deflecting_aura_off", "absorbing_aura_on",
            "absorbing_aura_hit", "absorbing_aura_off", "skill_upgrade",
            "arrow_enchant_on", "arrow_enchant_off", "arrow_charge", "arrow_release", "arrow_impact",
            "beaming_sky_charge", "beaming_sky_release", "beaming_sky_beam",
            "thunder_storm_charge", "thunder_storm_release", "thunder_storm_strike", "thunder_storm_rumble",
            "local_enchanter_open", "local_enchanter_charge", "local_enchanter_burst",
            "earth_drill_loop",
            "meteor_charge", "meteor_release", "meteor_fall",
            "earth_spike_charge", "earth_spike_release", "earth_spike_rise", "earth_spike_hit", "earth_spike_shatter",
            "float_item_on", "float_item_off", "float_item_lift", "float_item_settle",
            "water_walk_apply", "water_breathing_apply", "water_walk_step", "feather_fall_apply",
            "impact_boots_on", "impact_boots_off", "impact_boots_land",
            "rebirth_ready", "rebirth_anchor", "rebirth_rise", "rebirth_reading", "rebirth_shatter", "rebirth_silence",
            "rebirth_naming", "rebirth_descent", "transcend_collapse", "transcend_dawn",
            "genesis_chant", "genesis_unmaking", "genesis_judgement", "genesis_bloom", "genesis_word", "genesis_far", "genesis_dawn",
            "genesis_dawn_close");

    /**
     * Looks the path up again on every call, with no caching. The name is built by
     * MagicContent.id, so callers pass the bare path such as "aura_on", not a namespaced id.
     */
    public static SoundEvent sound(String path) {
        return BuiltInRegistries.SOUND_EVENT.get(MagicContent.id(path));
    }

    /**
     * Does nothing unless the entity's level is a ServerLevel, so calling it on the client is a
     * silent no-op. Plays at the entity's current position with volume 1 and pitch 1.
     */
    public static void at(Entity entity, String path) {
        if (entity.level() instanceof ServerLevel server) at(server, entity.position(), path, 1, 1);
    }

    /** Plays a sound at a position for nearby players. */
    public static void at(ServerLevel level, Vec3 position, String path, float volume, float pitch) {
        // Passing null as the player excludes nobody, so the player who caused the cue hears it
        // too. The PLAYERS category means listeners' player volume setting scales it.
        level.playSound(null, position.x, position.y, position.z, sound(path), SoundSource.PLAYERS, volume, pitch);
    }
}
