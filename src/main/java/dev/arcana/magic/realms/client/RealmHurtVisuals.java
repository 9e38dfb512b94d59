/*
 * Turns an entity's hurt timer into animation values: progress maps the remaining hurtTime onto 0
 * to 1, and flash and flinch reshape that with a smoothstep. tint blends an RGB colour towards
 * (255, 51, 65) by a flash amount. debug collects these values for realm spirits in the client
 * level.
 */
package dev.arcana.magic.realms.client;

import dev.arcana.magic.realms.RealmSpirit;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/** Pure timing for the strike flash and the small flinch of hurt entities. */
public final class RealmHurtVisuals {
    private RealmHurtVisuals() {
    }

    private static double progress(LivingEntity entity, float partialTick) {
        // Returns 1.0, meaning the animation is finished, when there is no hurt; this also avoids
        // dividing by a zero duration.
        if (entity.hurtTime <= 0 || entity.hurtDuration <= 0) return 1.0;
        // For hurtTime 10, duration 10 and partialTick 0 this gives 0, and for hurtTime 5 it gives
        // 0.5.
        return Math.clamp(1F - (entity.hurtTime - partialTick) / entity.hurtDuration, 0F, 1F);
    }

    public static double flash(LivingEntity entity, float partialTick) {
        return 1.0 - smooth(progress(entity, partialTick));
    }

    /** Rises over the first 18% of the hurt animation, then eases back over the rest. */
    public static double flinch(LivingEntity entity, float partialTick) {
        double t = progress(entity, partialTick);
        // At t 0.09 the rise is 0.5 and the fall factor is 1, so the result is 0.5. It peaks at 1
        // at t 0.18 and returns to 0 at t 1.
        return smooth(t / 0.18) * (1.0 - smooth((t - 0.18) / 0.82));
    }

    public static int tint(int color, double flash) {
        // The blend is capped at 88%. Black at full flash becomes (224, 45, 57).
        double amount = Math.clamp(flash, 0.0, 1.0) * 0.88;
        int red = (int) Math.round(((color >> 16) & 0xFF) * (1.0 - amount) + 255.0 * amount);
        int green = (int) Math.round(((color >> 8) & 0xFF) * (1.0 - amount) + 51.0 * amount);
        int blue = (int) Math.round((color & 0xFF) * (1.0 - amount) + 65.0 * amount);
        // The result carries no alpha byte, so its top 8 bits are zero.
        return (red << 16) | (green << 8) | blue;
    }

    private static double smooth(double value) {
        double t = Math.clamp(value, 0.0, 1.0);
        // Smoothstep 3t² - 2t³, which is flat at both ends.
        return t * t * (3.0 - 2.0 * t);
    }

    /** Snapshot of rendered realm spirits: at most 32, taken from the first 512 entities. */
    public static Object debug() {
        Minecraft client = Minecraft.getInstance();
        List<Map<String, Object>> spirits = new ArrayList<>();
        if (client.level != null) {
            int scanned = 0;
            for (Entity entity : client.level.entitiesForRendering()) {
                // The counter is incremented before the check, so the scan stops at the 513th
                // entity or once 32 spirits are collected.
                if (++scanned > 512 || spirits.size() >= 32) break;
                if (!(entity instanceof RealmSpirit spirit)) continue;
                // Flash and flinch are sampled at partial tick 0, the start of the current tick.
                spirits.add(Map.of(
                        "id", spirit.getId(),
                        "name", spirit.getName().getString(),
                        "hurtTicks", spirit.hurtTime,
                        "flash", flash(spirit, 0F),
                        "flinch", flinch(spirit, 0F),
                        "fading", spirit.fading(),
                        "deathTicks", spirit.deathTime));
            }
        }
        return spirits;
    }
}
