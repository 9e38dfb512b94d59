/*
 * Works out how much of a player's or mob's existence (EP) is shown to others, scaled by the
 * power-suppression skill's output percentage. Players read it from their magic profile, and other
 * living entities read it from MobExistence. `set` stores a new percentage and pushes it out.
 */
package dev.arcana.magic.server;

import dev.arcana.magic.data.MobExistence;
import dev.arcana.text.Refusal;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

public final class EpOutput {
    public static final String SKILL = "arcana:power_suppression";
    public static final int MIN = 1;
    public static final int MAX = 100;

    private EpOutput() {}

    /**
     * The stored meter only counts while the skill is both owned and enabled; in every other case
     * the full 100 percent applies.
     */
    public static int percent(MagicProfile profile) {
        return profile.skills.contains(SKILL) && profile.enabledSkills.contains(SKILL) ? meter(profile) : 100;
    }

    /**
     * A stored value of zero or below means the meter was never set, so it reads as 100; any other
     * value is clamped to 1..100.
     */
    public static int meter(MagicProfile profile) {
        return profile.epOutput <= 0 ? 100 : Math.clamp(profile.epOutput, MIN, MAX);
    }

    public static int percent(ServerPlayer player) {
        return percent(MagicServer.INSTANCE.profile(player));
    }

    public static int shown(MagicProfile profile) {
        int ep = profile.existence();
        int output = percent(profile);
        // Below full output the existence is scaled and rounded, but never drops under 1. For
        // example, EP 37 at 50 percent gives 18.5, which rounds to 19.
        return output >= MAX ? ep : (int) Math.max(1L, Math.round(ep * (output / 100.0)));
    }

    public static int shown(ServerPlayer player) {
        return shown(MagicServer.INSTANCE.profile(player));
    }

    public static double of(LivingEntity entity) {
        return entity instanceof ServerPlayer player ? shown(player) : MobExistence.INSTANCE.ep(entity);
    }

    /**
     * Setting needs the skill to be owned but not enabled. An unchanged value returns early, so
     * the save, presence update and sync run only on a real change.
     */
    public static void set(ServerPlayer player, int percent) {
        MagicProfile profile = MagicServer.INSTANCE.profile(player);
        if (!profile.skills.contains(SKILL)) throw Refusal.of("arcana.ep_output.needs_skill");
        int value = Math.clamp(percent, MIN, MAX);
        if (profile.epOutput == value) return;
        profile.epOutput = value;
        profile.save(player);
        MagicServer.INSTANCE.presence(player);
        MagicServer.INSTANCE.sync(player, false);
    }
}
