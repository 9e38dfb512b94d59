// Stand-in for Minecraft's MobEffectUtil: helpers to format an effect's time left and to give an effect to nearby players.
package net.minecraft.world.effect;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Minecraft's helpers for dig speed and water breathing are absent here.
 */
public final class MobEffectUtil {
    private MobEffectUtil() { }

    public static Component formatDuration(MobEffectInstance effect, float multiplier, float ticksPerSecond) {
        if (effect.isInfiniteDuration()) return Component.translatable("effect.duration.infinite");
        int seconds = (int) Math.floor(effect.getDuration() * multiplier / ticksPerSecond);
        int h = seconds / 3600, m = seconds / 60 % 60, s = seconds % 60;
        return Component.literal(h > 0 ? String.format("%d:%02d:%02d", h, m, s) : String.format("%02d:%02d", m, s));
    }

    // Gives the effect to every player within the radius who lacks it or has it about to run out.
    public static List<ServerPlayer> addEffectToPlayersAround(ServerLevel level, Entity source, Vec3 pos, double radius,
                                                              MobEffectInstance effect, int displayDuration) {
        List<ServerPlayer> out = new ArrayList<>();
        for (ServerPlayer p : level.players()) {
            if (!p.isCreative() && !p.isSpectator() && (source == null || !source.isAlliedTo(p)) && pos.closerThan(p.position(), radius)
                    && (!p.hasEffect(effect.getEffect()) || p.getEffect(effect.getEffect()).getAmplifier() < effect.getAmplifier()
                        || p.getEffect(effect.getEffect()).endsWithin(displayDuration - 1))) {
                p.addEffect(new MobEffectInstance(effect), source);
                out.add(p);
            }
        }
        return out;
    }
}
