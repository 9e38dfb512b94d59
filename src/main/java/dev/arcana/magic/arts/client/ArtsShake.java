package dev.arcana.magic.arts.client;

import dev.arcana.util.Guard;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ViewportEvent;

/**
 * Screen shake for the heavy Arts.
 *
 * <p>A quake is noise-based so it never loops, quadratic out so it ends without a cut, scaled by the
 * player's screen effect setting, and run under a guard so an error does not break the camera event.
 */
@EventBusSubscriber(modid = "arcana", value = Dist.CLIENT)
public final class ArtsShake {

    private record Quake(Vec3 at, float strength, double reach, double start,
                         int length, int seed) {}

    private static final List<Quake> QUAKES = new ArrayList<>();

    private ArtsShake() {}

    /** Queue a quake at {@code at}, felt within {@code reach} blocks and fading over {@code length} ticks. */
    public static void add(Vec3 at, float strength, double reach, int length) {
        ClientLevel level = Minecraft.getInstance().level;
        // At most 25 quakes can be queued. The check runs before the add.
        if (level == null || QUAKES.size() > 24) {
            return; // Too many queued quakes: drop the new one.
        }
        QUAKES.add(new Quake(at, strength, reach, level.getGameTime(),
                Math.max(1, length), QUAKES.size() * 7919 + (int) level.getGameTime()));
    }

    @SubscribeEvent
    public static void angles(ViewportEvent.ComputeCameraAngles event) {
        Guard.run("Arcana Arts shake", () -> {
            Minecraft mc = Minecraft.getInstance();
            if (mc.level == null || QUAKES.isEmpty()) {
                return;
            }
            double now = mc.level.getGameTime() + event.getPartialTick();
            Vec3 eye = event.getCamera().getPosition();
            double pitch = 0, yaw = 0, roll = 0;
            Iterator<Quake> it = QUAKES.iterator();
            while (it.hasNext()) {
                Quake q = it.next();
                double age = now - q.start;
                // Expired quakes are removed here, in the camera event, so the list only shrinks
                // while a level is loaded.
                if (age > q.length) {
                    it.remove();
                    continue;
                }
                // Falloff is quadratic in distance. At half the reach, near is 0.5 and contributes
                // 0.25 of the strength.
                double near = 1.0 - Math.min(1.0, eye.distanceTo(q.at) / q.reach);
                if (near <= 0) {
                    continue;
                }
                double decay = Math.pow(1.0 - age / q.length, 2); // quadratic out
                double amount = q.strength * near * near * decay;
                // Each axis uses its own seed offset and rate so pitch, yaw and roll do not move
                // together.
                pitch += amount * ArtsGeometry.noise(age * 0.9, q.seed);
                yaw += amount * 0.8 * ArtsGeometry.noise(age * 0.8, q.seed + 31);
                // Roll is kept at half strength so the horizon does not swing too far.
                roll += amount * 0.5 * ArtsGeometry.noise(age * 1.1, q.seed + 57);
            }
            // The player's screen effect setting scales the sum, so a setting of 0 removes the
            // shake completely.
            float scale = ((Double) mc.options.screenEffectScale().get()).floatValue();
            event.setPitch(event.getPitch() + (float) (pitch * scale));
            event.setYaw(event.getYaw() + (float) (yaw * scale));
            event.setRoll(event.getRoll() + (float) (roll * scale));
        });
    }

    /** A world change drops every quake without waiting for one to expire. */
    static void clear() {
        QUAKES.clear();
    }
}
