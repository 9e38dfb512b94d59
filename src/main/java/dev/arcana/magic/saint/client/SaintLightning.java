/*
 * Draws a lightning strike and its smoke cloud in camera space. light() draws one or two jagged
 * bolts, then flash billboards at the impact, then sparks that fly out and fall. smoke() draws
 * drifting puffs for kind 6 in phase 2. Every random value is a hash of the effect id, so one
 * effect looks the same from frame to frame.
 */
package dev.arcana.magic.saint.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.magic.fire.client.FireGeometry;
import dev.arcana.magic.rebirth.client.RebirthGeometry;
import dev.arcana.magic.saint.SaintVisuals;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

final class SaintLightning {
    static final RenderType SMOKE = RebirthGeometry.material("thunder_storm_puff");

    static void light(VertexConsumer consumer, Matrix4f pose, SaintVisuals.Effect effect,
                      double age, float presence, Vec3 camera) {
        // The bolt runs from the first point to the second. Without points it falls back to 14 and
        // 1 above the origin.
        Vec3 hit = (effect.points().size() > 1 ? effect.points().get(1) : effect.origin().add(0, 1, 0)).subtract(camera);
        Vec3 from = (effect.points().isEmpty() ? effect.origin().add(0, 14, 0) : effect.points().getFirst()).subtract(camera);
        double seed = random(effect.id().getLeastSignificantBits());
        double power = effect.radius() > 3.0 ? 1.8 : 1.0;
        // The strike fades by exp(-age/3.8), with a sin² flicker that keeps at least 65% of it.
        double strike = Math.exp(-age / 3.8) * (0.65 + 0.35 * Math.pow(Math.sin(age * 2.2 + seed * 8), 2));
        if (age < 13) bolt(consumer, pose, from, hit, seed, (float) (presence * strike), power, age);
        // Large strikes add a second bolt that drops from 18 above into the same impact.
        if (effect.radius() > 3.0 && age < 12) bolt(consumer, pose, hit.add(0.8, 18, -0.4), hit, seed + 0.38, (float) (presence * strike * 0.85), 1.7, age);
        Quaternionf rotation = Minecraft.getInstance().gameRenderer.getMainCamera().rotation();
        float near = (float) SaintGeometry.smooth((hit.length() - 0.3) / 3.0);
        float flash = (float) (Math.exp(-age / 3.5) * presence * near);
        FireGeometry.billboard(consumer, pose, hit, rotation, power * 2.1, power * 2.1, 0, 0, 1, 0x7bbdff, flash * 0.42f);
        FireGeometry.billboard(consumer, pose, hit, rotation, power * 0.52, power * 0.52, 0, 0, 1, 0xffffff, flash);
        FireGeometry.billboard(consumer, pose, hit, rotation, power * 3.2, power * 0.12, seed * 6.28, 0, 1, 0xc5e8ff, flash * 0.45f);
        int thunder = effect.radius() > 3.0 ? 34 : 17;
        for (int i = 0; i < thunder; i++) {
            // a and b are independent hashes per spark, keyed by different halves of the id.
            double a = random(effect.id().getMostSignificantBits() + i * 83), b = random(effect.id().getLeastSignificantBits() + i * 41);
            double delay = b * 3.0;
            double t = Math.max(0.0, age - delay);
            double life = 20 + a * 24;
            // A spark starts after up to 3 units of delay and lives 20 to 44 units. After that it
            // is skipped.
            if (t >= life) continue;
            double angle = a * 6.283185, speed = (0.1 + b * 0.23) * power;
            Vec3 velocity = new Vec3(Math.cos(angle) * speed, 0.09 + a * 0.21, Math.sin(angle) * speed);
            // The head moves at 0.75 of the velocity per unit of age and sinks by 0.0035t², which
            // makes a falling arc.
            Vec3 head = hit.add(velocity.scale(t * 0.75)).add(0, -0.0035 * t * t, 0);
            Vec3 tail = head.subtract(velocity.scale(0.55 + b));
            // Spark alpha falls as (1 - t/life) to the power 1.8.
            float alpha = (float) (presence * Math.pow(1 - t / life, 1.8) * SaintGeometry.smooth((head.length() - 0.3) / 2.0));
            FireGeometry.streak(consumer, pose, tail, head, 0.032 * power, 0.012, 0x519bea, alpha * 0.3f, 0xdff5ff, alpha);
            FireGeometry.billboard(consumer, pose, head, rotation, 0.035, 0.035, 0, 0, 1, 0xe5f6ff, alpha);
        }
    }

    /**
     * Splits the bolt into count segments, about two per block and held between 12 and 48, so a
     * length of 10 gives 20. A sine envelope pins the offsets to zero at both ends, and the final
     * point lands exactly on to.
     */
    private static void bolt(VertexConsumer consumer, Matrix4f pose, Vec3 from, Vec3 to,
                             double seed, float alpha, double power, double age) {
        Vec3 delta = to.subtract(from);
        Vec3 right = FireGeometry.perpendicular(delta.normalize()), up = delta.normalize().cross(right);
        int count = (int) Math.clamp(delta.length() * 2.0, 12, 48);
        Vec3 previous = from;
        for (int i = 1; i <= count; i++) {
            double t = (double) i / count;
            double envelope = Math.sin(t * Math.PI);
            double jitter = i == count ? 0 : Math.min(1.25, delta.length() * 0.07) * envelope;
            // The noise key changes every 2 units of age, so the bolt shape jumps at that rate.
            double noise = random((long) (seed * 9.0e8) + i * 719 + (int) (age / 2.0) * 151);
            Vec3 point = from.lerp(to, t).add(right.scale((noise - 0.5) * jitter * 2)).add(up.scale(Math.sin(i * 2.7 + seed * 16) * jitter * 0.7));
            ribbon(consumer, pose, previous, point, 0.28 * power, 0x448dec, alpha * 0.24f);
            ribbon(consumer, pose, previous, point, 0.075 * power, 0x82cfff, alpha * 0.72f);
            ribbon(consumer, pose, previous, point, 0.023 * power, 0xf3fbff, alpha);
            // Side branches leave segments 3, 10, 17 and so on, except within the last two.
            if (i % 7 == 3 && i < count - 2) {
                Vec3 bend = point.add(right.scale((noise - 0.5) * power * 3)).add(up.scale(power * (0.35 + noise)));
                Vec3 tip = bend.add(delta.normalize().scale(power * 1.5)).add(right.scale((noise - 0.5) * 2));
                ribbon(consumer, pose, point, bend, 0.065 * power, 0x73bfff, alpha * 0.5f);
                ribbon(consumer, pose, bend, tip, 0.018 * power, 0xd0f0ff, alpha * 0.35f);
            }
            previous = point;
        }
    }

    private static void ribbon(VertexConsumer consumer, Matrix4f pose, Vec3 a, Vec3 b, double width, int rgb, float alpha) {
        // Both ends must be farther than 0.2 from the camera to draw at all, with full strength
        // from about 1.7.
        float near = (float) SaintGeometry.smooth((Math.min(a.length(), b.length()) - 0.2) / 1.5);
        FireGeometry.streak(consumer, pose, a, b, width, width * 0.65, rgb, alpha * near, rgb, alpha * near);
    }

    static void smoke(VertexConsumer consumer, Matrix4f pose, SaintVisuals.Effect effect,
                      double age, float presence, Vec3 camera) {
        if (effect.kind() != 6 || effect.phase() != 2) return;
        Vec3 hit = effect.origin().add(0, 0.5, 0).subtract(camera);
        Quaternionf rotation = Minecraft.getInstance().gameRenderer.getMainCamera().rotation();
        double power = effect.radius() > 3.0 ? 1.8 : 1.0;
        for (int i = 0; i < 12; i++) {
            double seed = random(effect.id().getLeastSignificantBits() + i * 197), angle = seed * 6.283185;
            // Each puff starts up to 4 units late. Its spread eases toward the full distance as 1
            // - exp(-t/10).
            double t = Math.max(0.0, age - seed * 4.0), grow = 1.0 - Math.exp(-t / 10.0);
            double distance = power * grow * (0.6 + seed * 2.1);
            Vec3 at = hit.add(Math.cos(angle) * distance, 0.07 * t * (0.4 + seed), Math.sin(angle) * distance);
            double size = power * (0.16 + grow * 0.6) * (0.75 + seed * 0.6);
            // Alpha fades in over 4 units of age and reaches zero at 48.
            float alpha = (float) (presence * SaintGeometry.smooth(t / 4.0) * Math.pow(Math.max(0.0, 1.0 - t / 48.0), 1.5) * 0.2 * SaintGeometry.smooth((at.length() - 0.3) / 2.0));
            FireGeometry.billboard(consumer, pose, at, rotation, size * 1.3, size, 0.5 * Math.sin(t * 0.026 + seed * 8.0), i % 4, 4, 0x6e849e, alpha);
        }
    }

    // Hashes a long into a stable value in [0, 1).
    private static double random(long value) {
        // Xor-shift and multiply rounds mix the bits. Keeping the top 53 bits and scaling by 2^-53
        // keeps the result below 1.
        value = (value ^ (value >>> 30)) * -4658895280553007687L;
        value = (value ^ (value >>> 27)) * -7723592293110705685L;
        return ((value ^ (value >>> 31)) >>> 11) * 0x1.0p-53;
    }

    private SaintLightning() {}
}
