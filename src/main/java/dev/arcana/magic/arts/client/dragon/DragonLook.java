/*
 * Draws the dragon set's visuals one pass number at a time. While the frame is charging, both
 * methods hand off to ArtsCharge with the pale and deep colours. Otherwise part 1 draws the rite
 * and part 2 draws the birth burst. passes reports which pass numbers a frame needs, and each
 * helper draws only the geometry tied to the pass it is given. Every alpha is scaled by the
 * frame's presence.
 */
package dev.arcana.magic.arts.client.dragon;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.magic.arts.client.ArtsCharge;
import dev.arcana.magic.arts.client.ArtsFrame;
import dev.arcana.magic.arts.client.ArtsGeometry;
import dev.arcana.magic.arts.client.ArtsLook;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/** Dragon looks: the dragon spirits rising over every point during the rite, and the birth burst. */
public final class DragonLook implements ArtsLook {

    // Violet and magenta body hues, a pale flash colour and a deep underglow.
    private static final int VIOLET = 0x00B07CFF;
    private static final int PALE = 0x00F2E6FF;
    private static final int MAGENTA = 0x00E06BFF;
    private static final int DEEP = 0x001A0E2E;
    private static final Vec3 UP = new Vec3(0, 1, 0);

    @Override
    public int passes(ArtsFrame f) {
        if (f.charging()) return ArtsCharge.PASSES;
        // Outside charging, the mask is built from exactly the pass numbers that rite (2, 14, 1,
        // 20, 13) or birth (14, 20, 13) draw, and any other part gets 0.
        return f.part() == 1
                ? ArtsGeometry.mask(2, 14, 1, 20, 13)
                : f.part() == 2 ? ArtsGeometry.mask(14, 20, 13) : 0;
    }

    @Override
    public void draw(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        if (f.charging()) {
            ArtsCharge.draw(pass, v, m, f, PALE, DEEP);
            return;
        }
        if (f.part() == 1) rite(pass, v, m, f);
        else if (f.part() == 2) birth(pass, v, m, f);
    }

    /** Rite: a dragon spirit wakes over each point, circles, and grows as the chant goes on. */
    private static void rite(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        int seed = f.seed();
        // Rise spans the effect's duration minus 40, and max(1, ...) keeps the divisor positive
        // for durations of 40 or less. For example, duration 140 and age 50 give 50/100 = 0.5
        // before easing, and Math.min caps the input at 1.
        double duration = Math.max(1, f.e.duration() - 40);
        double rise = ArtsGeometry.easeOut(Math.min(1, f.age / duration));
        double presence = f.presence;

        if (pass == 2) { // a slow deep ring hugging the ground
            // The deep ring sits at -0.94 and the violet one at -0.92, so the thin ring is drawn
            // just above the wide one.
            ArtsGeometry.ring(v, m, f.origin.add(0, -0.94, 0), UP, 5.0, 0.5, 64, DEEP, 0.55 * presence, f.now * 0.004, 6);
        }
        if (pass == 14) { // a thin pulsing violet ring above it
            ArtsGeometry.ring(v, m, f.origin.add(0, -0.92, 0), UP, 5.0 + 0.1 * Math.sin(f.now * 0.05), 0.10,
                    64, VIOLET, 0.9 * presence, -f.now * 0.01, 6);
        }

        for (int s = 0; s < f.e.points().size(); s++) {
            // Each point is shifted by the camera position before any geometry is placed around
            // it.
            Vec3 spot = f.e.points().get(s).subtract(f.camera);
            // The eye floats 0.9 above the point and bobs by 0.08, and adding s to the phase puts
            // neighbouring points out of step.
            Vec3 eye = spot.add(0, 0.9 + 0.08 * Math.sin(f.now * 0.06 + s), 0);
            double heading = f.now * 0.02 + ArtsGeometry.hash(seed, s) * 6;
            // The scale grows from 0.3 at rise 0 to 1.2 at rise 1 and sizes both the body and the
            // beam's end.
            double scale = 0.3 + 0.9 * rise;

            if (pass == 1 || pass == 20) {
                int body = pass == 1 ? VIOLET : PALE;
                // Opacity climbs from 40% to the full 0.85 (violet) or 0.75 (pale) base as rise
                // goes from 0 to 1.
                double body2 = (pass == 1 ? 0.85 : 0.75) * presence * (0.4 + 0.6 * rise);
                ArtsGeometry.spindle(v, m, eye.subtract(0, scale * 0.9, 0), eye.add(0, scale * 1.1, 0),
                        scale * 0.45, 0.5, 6, heading, body, body2);
                if (pass == 20) { // beam descending from high above onto the spirit
                    ArtsGeometry.spindle(v, m, eye.add(0, 26, 0), eye.add(0, scale, 0), 0.30 + 0.25 * rise, 0.9,
                            6, -heading, MAGENTA, 0.55 * presence);
                }
            }
            if (pass == 13) {
                ArtsGeometry.glow(v, m, f.rotation, eye, 0.8 + 1.4 * rise, PALE, 0.5 * presence);
                // Motes spiralling up toward the dragon.
                for (int i = 0; i < 6; i++) {
                    // Each mote's life loops from 0 to 1 through % 1, with its own hashed speed
                    // and phase. At life 0.5 it sits at radius 1.1 and about 0.1 above the eye,
                    // and sin(life·π) fades it in and out at the loop ends.
                    double life = (f.now * (0.012 + 0.006 * ArtsGeometry.hash(seed, 30 + i + s * 7))
                            + ArtsGeometry.hash(seed, 50 + i + s * 7)) % 1;
                    double a = ArtsGeometry.hash(seed, 70 + i + s * 7) * 6.283 + life * 4;
                    double r = 2.2 * (1 - life);
                    Vec3 mote = eye.add(Math.cos(a) * r, -1.0 + 2.2 * life + 0.3 * Math.sin(life * 9 + i), Math.sin(a) * r);
                    ArtsGeometry.glow(v, m, f.rotation, mote, 0.11, i % 2 == 0 ? VIOLET : MAGENTA,
                            0.9 * Math.sin(life * Math.PI) * presence);
                }
            }
        }
    }

    /** Birth: expanding shockwave rings, a flash over each point and rising sparks. */
    private static void birth(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        int seed = f.seed();
        double t = f.age;
        if (pass == 14) { // two rings racing outward while fading
            // The rings grow with run from radius 1 toward 12 (outer) and 9 (inner), while the
            // outer one thins from 0.30 to 0.05.
            double run = ArtsGeometry.easeOut(t / 30);
            double fade = 1 - ArtsGeometry.smooth(t / 34);
            ArtsGeometry.ring(v, m, f.origin.add(0, -0.9, 0), UP, 1.0 + 11.0 * run, 0.25 * (1 - run) + 0.05, 72,
                    PALE, 0.85 * fade * f.presence, 0.0, 8);
            ArtsGeometry.ring(v, m, f.origin.add(0, -0.88, 0), UP, 1.0 + 8.0 * run, 0.12, 72, VIOLET,
                    0.7 * fade * f.presence, 0.0, 8);
        }
        for (int s = 0; s < f.e.points().size(); s++) {
            Vec3 eye = f.e.points().get(s).subtract(f.camera).add(0, 0.9, 0);
            if (pass == 13) {
                // a flash blooming then dying
                double u = t / 10;
                // The flash shows only while age is below 10, and its alpha falls with the square
                // of 1 - u. For example, age 5 gives 0.8 × 0.25 = 0.2.
                if (u < 1) ArtsGeometry.glow(v, m, f.rotation, eye, 1.2 + 1.8 * ArtsGeometry.easeOut(u),
                        PALE, 0.8 * (1 - u) * (1 - u) * f.presence);
                // sparks curling up from the point
                for (int i = 0; i < 8; i++) {
                    // Each spark starts after a hashed delay of 2 × hash and lasts 18 + 10 × hash,
                    // and it is skipped whenever life is outside 0 to 1.
                    double life = (t - 2 * ArtsGeometry.hash(seed, 100 + i + s * 9)) / (18 + 10 * ArtsGeometry.hash(seed, 120 + i + s * 9));
                    if (life <= 0 || life >= 1) continue;
                    double a = ArtsGeometry.hash(seed, 140 + i + s * 9) * 6.283;
                    Vec3 p = eye.add(Math.cos(a) * 0.6 * life, 3.0 * ArtsGeometry.easeOut(life), Math.sin(a) * 0.6 * life);
                    ArtsGeometry.glow(v, m, f.rotation, p, 0.08, i % 2 == 0 ? MAGENTA : PALE, 0.9 * Math.sin(life * Math.PI) * f.presence);
                }
            } else if (pass == 20) { // a fading spindle at each point
                // The spindle fades as age goes from 0 to 14 and is not drawn once fade reaches 0.
                double fade = 1 - ArtsGeometry.smooth(t / 14);
                if (fade > 0) ArtsGeometry.spindle(v, m, eye.subtract(0, 0.8, 0), eye.add(0, 1.0, 0), 0.45,
                        0.5, 6, ArtsGeometry.hash(seed, s) * 6, PALE, 0.8 * fade * f.presence);
            }
        }
    }
}
