/*
 * Draws the transposition effect as camera-relative line geometry, choosing what to draw from the
 * frame's state: the shared charge look while charging, the swap when part is 1, and the mark when
 * part is 2. For the swap, `draw` reads the two end points from the effect, then splits its work
 * by pass. Pass 14 gets the seams, the connecting thread and the widening rings. Pass 13 gets the
 * glows and the travelling and drifting motes. Every piece scales its alpha by `near`, which
 * relies on positions already having had the camera subtracted.
 */
package dev.arcana.magic.arts.client.transposition;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.magic.arts.client.ArtsCharge;
import dev.arcana.magic.arts.client.ArtsFrame;
import dev.arcana.magic.arts.client.ArtsGeometry;
import dev.arcana.magic.arts.client.ArtsLook;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/** Transposition: a seam of light at both ends of the swap with a thread between them, and a mark ringing the target. */
public final class TranspositionLook implements ArtsLook {

    private static final int CORE = 0xF4EEFF;
    private static final int VIOLET = 0x9C7BFF;
    private static final int DEEP = 0x5A3FD8;
    private static final Vec3 UP = new Vec3(0, 1, 0);

    @Override
    public int passes(ArtsFrame frame) {
        // While charging, the pass set and all drawing come from `ArtsCharge`, so the swap and
        // mark code never runs during the charge.
        if (frame.charging()) return ArtsCharge.PASSES;
        // the swap (part 1) and the mark (part 2) both draw in passes 14 and 13
        if (frame.part() == 1 || frame.part() == 2) return ArtsGeometry.mask(14, 13);
        return 0;
    }

    @Override
    public int fade() {
        return 10;
    }

    @Override
    public void draw(int pass, VertexConsumer lines, Matrix4f pose, ArtsFrame frame) {
        if (frame.charging()) {
            ArtsCharge.draw(pass, lines, pose, frame, VIOLET, DEEP);
            return;
        }
        if (frame.part() == 2) {
            mark(pass, lines, pose, frame);
            return;
        }
        // The swap needs at least two points; index 0 and index 1 are the two ends, and any
        // further points are ignored.
        if (frame.part() != 1 || frame.e.points().size() < 2) return;

        double age = Math.max(0, frame.age);
        // The effect radius is used as the figure height, with a floor of one block so small radii
        // still give a visible seam.
        double height = Math.max(1.0, frame.e.radius());
        // Subtracting the camera makes `near(...)` a distance-from-camera test, because `near`
        // measures a vector's length from the origin.
        Vec3 a = frame.e.points().get(0).subtract(frame.camera);
        Vec3 b = frame.e.points().get(1).subtract(frame.camera);
        int seed = frame.seed();

        if (pass == 14) {
            seam(lines, pose, a, height, age, seed);
            // Offsetting the seed by 7 puts the second seam's spindles out of phase with the
            // first.
            seam(lines, pose, b, height, age, seed + 7);

            // a thread of light between the two ends, arching up and thinning out over six ticks
            double shred = 1 - ArtsGeometry.smooth(age / 6.0);
            // The thread is built and drawn only while `shred` is positive, so it stops once
            // `smooth(age / 6)` reaches 1.
            if (shred > 0) {
                // Both ends of the thread are lifted to 0.55 of the height, so it runs at about
                // chest level rather than at the feet.
                Vec3 peak = UP.scale(height * 0.55);
                List<Vec3> thread = new ArrayList<>();
                int steps = 16;
                for (int i = 0; i <= steps; i++) {
                    double s = i / (double) steps;
                    Vec3 mid = a.add(peak).lerp(b.add(peak), s);
                    // The arch grows as the thread thins: at `shred` 1 it is flat, and at `shred`
                    // 0.5 the midpoint (s = 0.5) rises by 0.125.
                    double arc = Math.sin(s * Math.PI) * 0.25 * (1 - shred);
                    thread.add(mid.add(0, arc, 0));
                }
                // The width runs from 0.02 at the ends to 0.08 at the middle. Alpha uses `near` of
                // the thread point closest to `u` (u = 0.5 gives index 8), so segments near the
                // camera fade.
                ArtsGeometry.ribbon(lines, pose, thread, u -> 0.06 * Math.sin(Math.PI * u) + 0.02,
                        u -> 0.85 * shred * near(thread.get((int) Math.round(u * steps))),
                        CORE, age * 0.4, 3.0);
            }

            // a ring widening out from each end, gone after fourteen ticks
            for (Vec3 o : new Vec3[]{a, b}) {
                double lift = age / 14.0;
                if (lift >= 1) continue;
                // At age 7, `lift` is 0.5 and alpha is 0.6 × 0.25 = 0.15 times `near`. The squared
                // falloff dims the ring faster than it widens.
                ArtsGeometry.ring(lines, pose, o.add(0, 0.06, 0), UP, 0.4 + 1.8 * ArtsGeometry.easeOut(lift),
                        0.14 * (1 - lift) + 0.03, 36, VIOLET, 0.6 * (1 - lift) * (1 - lift) * near(o), seed * 0.1, 4.0);
            }
            return;
        }

        if (pass != 13) return;

        for (Vec3 o : new Vec3[]{a, b}) {
            Vec3 z = o.add(0, height * 0.55, 0);
            // Each end gets a burst glow at thread height that swells while its alpha falls as (1
            // - blaze)²; it is skipped from age 6 on.
            double blaze = age / 6.0;
            if (blaze < 1) ArtsGeometry.glow(lines, pose, frame.rotation, z, 0.6 + 0.9 * ArtsGeometry.easeOut(blaze),
                    CORE, 0.7 * (1 - blaze) * (1 - blaze) * near(z));
        }

        // motes travelling between the two ends, alternating direction
        for (int i = 0; i < 10; i++) {
            // Each mote has its own hashed start delay and hashed travel time, and is drawn only
            // while 0 < t < 1. For example, with both hashes at 0.5 the delay is 0.75 and the span
            // is 6.5, so at age 4 t is 0.5.
            double t = (age - 1.5 * ArtsGeometry.hash(seed, i)) / (5.0 + 3.0 * ArtsGeometry.hash(seed, i + 20));
            if (t <= 0 || t >= 1) continue;
            // Even-numbered motes fly from `a` to `b` and odd-numbered ones from `b` to `a`; the
            // sine term adds a bob that differs per mote through `+ i`.
            Vec3 m0 = (i % 2 == 0 ? a : b).add(0, height * 0.55, 0);
            Vec3 m1 = (i % 2 == 0 ? b : a).add(0, height * 0.55, 0);
            Vec3 at = m0.lerp(m1, ArtsGeometry.easeOut(t)).add(0, 0.2 * Math.sin(t * Math.PI + i), 0);
            // Motes 0, 3, 6 and 9 use the core colour and the rest use violet.
            ArtsGeometry.glow(lines, pose, frame.rotation, at, 0.07, i % 3 == 0 ? CORE : VIOLET,
                    0.9 * Math.sin(t * Math.PI) * near(at));
        }

        // motes drifting outward and upward around each end
        for (int s = 0; s < 2; s++) {
            Vec3 g = s == 0 ? a : b;
            for (int i = 0; i < 9; i++) {
                // `id` keys every hash for one mote. Adding 40 for the second end gives its motes
                // a different base id from the first end's.
                int id = i + s * 40;
                double t = (age - 2.0 * ArtsGeometry.hash(seed, id)) / (10.0 + 6.0 * ArtsGeometry.hash(seed, id + 9));
                if (t <= 0 || t >= 1) continue;
                double deg = ArtsGeometry.hash(seed, id + 18) * Math.PI * 2;
                double reach = 0.25 + 1.1 * ArtsGeometry.easeOut(t)
                        * (0.5 + ArtsGeometry.hash(seed, id + 27));
                Vec3 mote = g.add(Math.cos(deg) * reach,
                        height * ArtsGeometry.hash(seed, id + 36) + 0.8 * t, Math.sin(deg) * reach);
                ArtsGeometry.glow(lines, pose, frame.rotation, mote,
                        (0.05 + 0.04 * ArtsGeometry.hash(seed, id + 45)), i % 3 == 0 ? CORE : VIOLET,
                        0.8 * Math.sin(t * Math.PI) * near(mote));
            }
        }
    }

    /** The seam at one end: two counter-turning spindles that open quickly, then close over eight ticks. */
    private static void seam(VertexConsumer lines, Matrix4f pose, Vec3 z, double height, double age, int seed) {
        // The seam opens over the first two ticks, then closes as `smooth` advances over the next
        // eight. Below 0.01 it is not drawn at all.
        double aperture = age < 2 ? ArtsGeometry.easeOut(age / 2.0) : 1 - ArtsGeometry.smooth((age - 2) / 8.0);
        if (aperture <= 0.01) return;

        // Fading is judged at the seam's mid-height rather than at its base.
        double near = near(z.add(0, height * 0.5, 0));
        if (near <= 0.01) return;

        Vec3 bottom = z.add(0, -0.1, 0);
        Vec3 top = z.add(0, height + 0.25, 0);

        ArtsGeometry.spindle(lines, pose, bottom, top, 0.55 * aperture, 0.5, 6, age * 0.25 + seed,
                VIOLET, 0.45 * near);
        // The inner spindle sits 0.1 inside the outer one at each end, is narrower, and turns the
        // opposite way.
        ArtsGeometry.spindle(lines, pose, bottom.add(0, 0.1, 0), top.add(0, -0.1, 0), 0.2 * aperture, 0.5, 5,
                -age * 0.3 + seed, CORE, 0.95 * near);
    }

    /** The mark: two rings turning against each other about the target, and a spindle hovering above its head. */
    private static void mark(int pass, VertexConsumer lines, Matrix4f pose, ArtsFrame frame) {
        Vec3 heart = frame.body.add(0, frame.targetHeight * 0.6, 0);
        // The ring radius adds 0.8 to half the target's width: a 0.6-wide target gives a span of
        // 1.1.
        double span = frame.targetWidth * 0.5 + 0.8;
        double hum = 0.75 + 0.25 * Math.sin(frame.now * 0.25);
        // When viewed from the marked body's own perspective, the mark drops to 30% strength.
        double alive = frame.presence * (frame.ownView() ? 0.3 : 1.0) * near(heart);
        if (alive <= 0.01) return;

        // The head spindle hovers 0.9 above the target's height and bobs by ±0.15.
        Vec3 head = frame.body.add(0, frame.targetHeight + 0.9 + 0.15 * Math.sin(frame.now * 0.12), 0);

        if (pass == 14) {
            // two rings stacked about the body, turning against each other
            ArtsGeometry.ring(lines, pose, heart, UP, span, 0.16, 48, VIOLET, 0.95 * hum * alive,
                    frame.now * 0.05, 6.0);
            ArtsGeometry.ring(lines, pose, heart.add(0, -0.3, 0), UP, span * 0.8, 0.08, 40, CORE,
                    0.7 * hum * alive, -frame.now * 0.07, 5.0);

            // a small bobbing spindle above the head
            ArtsGeometry.spindle(lines, pose, head.add(0, 0.45, 0), head.add(0, -0.35, 0), 0.32, 0.4, 4,
                    frame.now * 0.08, VIOLET, 0.9 * alive);
            ArtsGeometry.spindle(lines, pose, head.add(0, 0.3, 0), head.add(0, -0.22, 0), 0.14, 0.4, 4,
                    -frame.now * 0.1, CORE, 0.95 * alive);
            return;
        }
        if (pass != 13) return;

        for (int i = 0; i < 3; i++) {
            // Three motes sit 120° apart on the outer ring's radius and circle together.
            double deg = frame.now * 0.09 + i * Math.PI * 2 / 3;
            Vec3 mote = heart.add(Math.cos(deg) * span, 0.08 * Math.sin(frame.now * 0.3 + i), Math.sin(deg) * span);
            ArtsGeometry.glow(lines, pose, frame.rotation, mote, 0.2, CORE, 0.95 * alive);
        }
        ArtsGeometry.glow(lines, pose, frame.rotation, heart, span * 1.5, VIOLET, 0.22 * hum * alive);
        ArtsGeometry.glow(lines, pose, frame.rotation, head, 0.8, VIOLET, 0.45 * hum * alive);
    }

    /** Fades out whatever sits right at the camera; full strength from about 2.7 blocks away. */
    private static double near(Vec3 world) {
        // Worked values: a length of 1.1 gives 0, 1.9 gives 0.5, and 2.7 or more gives 1.
        return Math.clamp((world.length() - 1.1) / 1.6, 0.0, 1.0);
    }
}
