/*
 * Draws light wisps for a Saint effect in phases 1, 5 and 6. For each anchor within 76 blocks, it
 * derives three stable random values from the anchor's block, uses them to shape a sine drift, and
 * draws a dim glow, a bright core and a five-segment trailing streak. Nothing is stored between
 * frames: time t and the seeds alone fix every wisp's position.
 */
package dev.arcana.magic.saint.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.magic.fire.client.FireGeometry;
import dev.arcana.magic.saint.SaintVisuals;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

/** Pale light-wisps drawn at each effect point within range. Each wisp hangs at its anchor and flutters with sine motion derived from a per-position seed, so no state is stored between frames. */
final class CaveWisps {

    private CaveWisps() {}

    static void draw(VertexConsumer out, Matrix4f pose, SaintVisuals.Effect fx, double t, float fade, Vec3 cam) {
        // Only phases 1, 5 and 6 show wisps
        var phase = fx.phase();
        if (phase != 1 && phase != 5 && phase != 6) return;
        var camera = Minecraft.getInstance().gameRenderer.getMainCamera();
        Quaternionf orient = camera.rotation();
        // Phase 5 tints glow and streak with a landmark colour picked by the effect radius; other
        // phases use a fixed warm tint.
        int breach = phase == 5 ? SaintClient.landmarkColor((int) fx.radius()) : 0xFFE9AD;
        for (Vec3 anchor : fx.points()) {
            Vec3 pos = anchor.subtract(cam);
            double dist = pos.length();
            // Past 76 the wisp is culled. The last alpha factor's argument falls from 1 at
            // distance 64 to 0 here.
            if (dist > 76) continue;
            // Stable per-wisp random values from the anchor's block position
            long seed = BlockPos.containing(anchor).asLong();
            double s1 = rnd(seed), s2 = rnd(seed + 73), s3 = rnd(seed + 231);
            // Flutter speed ranges 0.033 to 0.070 per time unit; the 80 * s1 offset keeps wisps
            // out of step.
            double flutter = t * (0.033 + 0.037 * s2) + 80 * s1;
            Vec3 drift = new Vec3(Math.sin(6.28 * s1), 0, Math.cos(6.28 * s1))
                    .scale(Math.sin(flutter) * (0.045 + 0.06 * s2))
                    .add(0, Math.sin(flutter * 0.73 + 9 * s3) * 0.13, 0);
            Vec3 at = pos.add(drift);
            double shimmer = 0.62 + 0.38 * Math.sin(flutter * 0.47 + 5 * s1);
            // In phase 1 each wisp's ramp starts after up to 7 time units and spans 10.
            double grow = phase == 1 ? SaintGeometry.smooth((t - 7 * s2) / 10) : 1;
            float alpha = (float) (fade * grow * (phase == 6 ? 0.45 : 1) * (0.6 + 0.4 * shimmer)
                    * SaintGeometry.smooth((dist - 0.25) / 1.8) * SaintGeometry.smooth((76 - dist) / 12));
            double wisp = 0.025 + 0.025 * s2;
            double glow = 0.23 + 0.19 * s3;
            FireGeometry.billboard(out, pose, at, orient, glow, glow * 1.2, 6.28 * s1, 0, 1, breach, alpha * 0.2f);
            FireGeometry.billboard(out, pose, at, orient, wisp, wisp * 1.25, flutter, 0, 1, 0xFFFBE4, alpha * 0.86f);
            // Fading motion streak: the wisp's last movements trail off behind it
            Vec3 trail = at;
            // Each trail point replays the drift at a flutter value back * 0.8 earlier, sunk
            // lower, and joins the previous point. At i = 5, back is 1, so width falls to 0.004
            // and alpha to 0.
            for (int i = 1; i <= 5; i++) {
                double back = i / 5.0;
                Vec3 older = pos.add(new Vec3(Math.sin(6.28 * s1), 0, Math.cos(6.28 * s1))
                                .scale(Math.sin(flutter - back * 0.8) * (0.045 + 0.06 * s2)))
                        .add(0, Math.sin((flutter - back * 0.8) * 0.73 + 9 * s3) * 0.13 - back * (0.1 + 0.12 * s3), 0);
                float streak = alpha * (float) Math.pow(1 - back, 1.6) * 0.48f;
                FireGeometry.streak(out, pose, trail, older, 0.013 * (1 - back) + 0.004, 0.007, breach, streak, breach, streak * 0.6f);
                trail = older;
            }
        }
    }

    /**
     * Mixes the seed's bits, then keeps the top 53 bits scaled by 2^-53, giving a double in [0,
     * 1).
     */
    private static double rnd(long seed) {
        long z = seed;
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        return ((z ^ (z >>> 31)) >>> 11) * 0x1.0p-53;
    }
}
