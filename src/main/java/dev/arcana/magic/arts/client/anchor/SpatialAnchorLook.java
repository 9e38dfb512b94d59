package dev.arcana.magic.arts.client.anchor;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.magic.arts.client.ArtsCharge;
import dev.arcana.magic.arts.client.ArtsFrame;
import dev.arcana.magic.arts.client.ArtsGeometry;
import dev.arcana.magic.arts.client.ArtsLook;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Spatial anchor framing:
 *
 * <ul>
 *   <li><em>place</em> — glints spiral into a star, tilted rings close around it, and then the
 *       border of the surrounding 3×3 chunks is traced along the ground with a veil above it.</li>
 *   <li><em>collapse</em> — the star implodes with a flash, sparks scatter, and the border
 *       flickers out.</li>
 *   <li><em>charge</em> — the shared charge effect in the anchor's colours, with rings
 *       tightening over the target point.</li>
 * </ul>
 */
public final class SpatialAnchorLook implements ArtsLook {

    private static final int CORE = 0xF4F8FF;
    private static final int BLUE = 0x78A8FF;
    private static final int VIOLET = 0xA07CFF;
    private static final int DEEP = 0x1B1440;
    private static final double TAU = Math.PI * 2;
    private static final Vec3 UP = new Vec3(0, 1, 0);

    @Override
    public int passes(ArtsFrame f) {
        // While charging, only pass 14 is added to the shared charge passes, since that is the
        // only pass the aim rings use.
        if (f.charging()) return ArtsCharge.PASSES | ArtsGeometry.mask(14);
        // Place and collapse together need the glow pass 13, the thin pass 14 and the veil pass
        // 22.
        return ArtsGeometry.mask(14, 13, 22);
    }

    @Override
    public void draw(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        if (f.charging()) {
            if (pass == 14) aim(v, m, f);
            else ArtsCharge.draw(pass, v, m, f, BLUE, DEEP);
            return;
        }
        // Parts other than 0 and 1 draw nothing.
        if (f.part() == 0) place(pass, v, m, f);
        else if (f.part() == 1) collapse(pass, v, m, f);
    }

    /** Where the star will be: quiet rings marking the place, tightening as the charge rises. */
    private static void aim(VertexConsumer v, Matrix4f m, ArtsFrame f) {
        var hit = f.e.points();
        // With no target point there is nothing to mark, and below a presence of 0.004 the rings
        // would be invisible anyway.
        if (hit.isEmpty() || f.presence <= 0.004) return;
        Vec3 at = hit.get(0).subtract(f.camera);
        // k rises from 0 to 1 over 40 ticks, so at full charge the outer ring shrinks from 1.95 to
        // 0.35 and the inner from 1.35 to 0.25.
        double k = ArtsGeometry.smooth(f.age / 40.0);
        ArtsGeometry.ring(v, m, at.add(0, 0.05, 0), UP,
            1.6 * (1 - k) + 0.35, 0.06, 32, BLUE, 0.80 * f.presence, f.now * 0.03, 2);
        ArtsGeometry.ring(v, m, at.add(0, 0.06, 0), UP,
            1.1 * (1 - k) + 0.25, 0.04, 28, VIOLET, 0.60 * f.presence, -f.now * 0.04, 2);
    }

    /** The place is set: the star gathers, its rings close, then the anchored area's border is traced. */
    private static void place(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        double t = Math.max(0, f.age);
        double life = f.e.duration();
        Vec3 star = f.origin.add(0, 1.25, 0);
        int seed = f.seed();
        // ── glints spiralling inward to the star, then a flash as it forms ──
        if (pass == 13) {
            for (int i = 0; i < 18; i++) {
                // Each glint starts up to 5 ticks late and takes 9 to 13 ticks to arrive, so even
                // the slowest glint lands by about tick 18.
                double delay = ArtsGeometry.hash(seed, i) * 5.0;
                double k = ArtsGeometry.smooth((t - delay) / (9 + 4 * ArtsGeometry.hash(seed, i + 80)));
                // Glints are drawn only while in flight, so none sits at rest before starting or
                // after reaching the star.
                if (k <= 0 || k >= 1) continue;
                // Each glint sweeps 3 to 5 radians in a randomly chosen direction as it closes in.
                double turn = (3 + 2 * ArtsGeometry.hash(seed, i + 90))
                    * (ArtsGeometry.hash(seed, i + 70) < 0.5 ? 1 : -1);
                double ang = ArtsGeometry.hash(seed, i + 20) * TAU + turn * k;
                double r = (1.6 + 1.2 * ArtsGeometry.hash(seed, i + 100)) * (1 - k);
                Vec3 p = star.add(Math.cos(ang) * r,
                    (ArtsGeometry.hash(seed, i + 40) - 0.5) * 2.4 * (1 - k),
                    Math.sin(ang) * r);
                ArtsGeometry.glow(v, m, f.rotation, p,
                    0.08 + 0.05 * ArtsGeometry.hash(seed, i + 60),
                    ArtsGeometry.hash(seed, i + 50) < 0.35 ? VIOLET : CORE,
                    0.9 * Math.sin(k * Math.PI));
            }
            // The flash peaks at tick 13, when most glints have landed, and is zero beyond 4 ticks
            // either side.
            double flash = Math.max(0, 1 - Math.abs(t - 13) / 4);
            ArtsGeometry.glow(v, m, f.rotation, star, 0.9 + 1.1 * flash, CORE, flash * 0.8);
            return;
        }
        // ── the star's tilted rings: shrinking onto it, then fading out ──
        if (pass == 14) {
            // The rings close over 13 ticks and fade from tick 11 to 15, so they are almost shut
            // before they vanish.
            double shut = ArtsGeometry.smooth(t / 13);
            double gone = 1 - ArtsGeometry.smooth((t - 11) / 4);
            if (gone > 0) {
                ArtsGeometry.ring(v, m, star, tilt(seed, 0), 1.9 * (1 - shut) + 0.12, 0.07, 40, BLUE,
                    0.85 * gone, f.now * 0.05, 3);
                ArtsGeometry.ring(v, m, star, tilt(seed, 1), 1.5 * (1 - shut) + 0.10, 0.05, 36, VIOLET,
                    0.70 * gone, -f.now * 0.06, 3);
            }
        }
        // ── the border: traced outward from the middle of each edge, then faded over the rest of the life ──
        double trace = ArtsGeometry.smooth((t - 12) / 10);
        // The border holds full strength until tick 24 and then fades over the rest of the life;
        // the max of 1 keeps the divisor positive when the life is 25 ticks or shorter.
        double fade = 1 - ArtsGeometry.smooth((t - 24) / Math.max(1, life - 24));
        if (trace > 0 && fade > 0) border(pass, v, m, f, trace, fade, BLUE, true);
    }

    /**
     * The seed fixes the tilt, so place and collapse lean each ring the same way for one anchor.
     */
    private static Vec3 tilt(int seed, int k) {
        // Lean of 0.25 to 0.5 off vertical before normalising.
        double lean = 0.25 + 0.25 * ArtsGeometry.hash(seed, k + 110);
        double dir = ArtsGeometry.hash(seed, k + 120) * TAU;
        return new Vec3(Math.cos(dir) * lean, 1, Math.sin(dir) * lean).normalize();
    }

    /**
     * The border of the 3×3 chunks around the origin's chunk, as four edges at ground level,
     * drawn as a ribbon on pass 14. With {@code curtain} set, a veil is also raised over the
     * edges on pass 22.
     */
    private static void border(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f,
                               double trace, double fade, int rgb, boolean curtain) {
        // Only passes 14 and 22 draw here, and pass 22 only when a curtain is wanted.
        if (pass != 14 && (!curtain || pass != 22)) return;
        Vec3 world = f.world(f.origin);
        // floor comes before the shift so negative coordinates fall into the right chunk; for
        // example x = -0.5 gives chunk -1.
        int cx = (int) Math.floor(world.x) >> 4;
        int cz = (int) Math.floor(world.z) >> 4;
        double x0 = (cx - 1) * 16, z0 = (cz - 1) * 16, span = 48; // a 3×3 of chunks
        double[][] corners = {{x0, z0}, {x0 + span, z0}, {x0 + span, z0 + span}, {x0, z0 + span}, {x0, z0}};
        int seed = f.seed();
        for (int side = 0; side < 4; side++) {
            double ax = corners[side][0], az = corners[side][1];
            double bx = corners[side + 1][0], bz = corners[side + 1][1];
            // One sample per block of traced length, and at least one step so an edge never has
            // fewer than two points.
            int steps = Math.max(1, (int) Math.ceil(span * trace));
            ArrayList<Vec3> foot = new ArrayList<>(steps + 1);
            for (int s = 0; s <= steps; s++) {
                // u covers [0.5 - trace/2, 0.5 + trace/2], so each edge grows from its midpoint
                // toward both corners.
                double u = 0.5 - trace / 2 + trace * s / steps;
                double x = ax + (bx - ax) * u, z = az + (bz - az) * u;
                // The ground is searched from one block above the anchor, and the line is lifted
                // 0.06 to keep it off the surface.
                foot.add(new Vec3(x, ArtsGeometry.ground(x, world.y + 1, z) + 0.06, z).subtract(f.camera));
            }
            if (pass == 14) {
                ArtsGeometry.ribbon(v, m, foot, t -> 0.10, t -> 0.80 * fade, rgb, f.now * 0.05 + side, 6);
            } else {
                curtain(v, m, foot, seed + side * 31, f.now, 0.55 * fade);
            }
        }
    }

    /**
     * A vertical veil over the foot line: its crest wavers in height, and it fades from the
     * ground upward and near the camera.
     */
    private static void curtain(VertexConsumer v, Matrix4f m, List<Vec3> foot, int seed,
                                double now, double alpha) {
        if (alpha <= 0.004) return;
        double phase = ArtsGeometry.hash(seed, 0) * TAU;
        double rise = now * 0.012;
        for (int i = 0; i + 1 < foot.size(); i++) {
            Vec3 a = foot.get(i), b = foot.get(i + 1);
            // Texture u steps 0.18 per sample with a per-edge phase, so neighbouring edges do not
            // repeat the same pattern.
            double ua = i * 0.18 + phase, ub = (i + 1) * 0.18 + phase;
            ArtsGeometry.vertex(v, m, a, ua, rise + 0.55, BLUE, alpha * near(a));
            // The top vertices have zero alpha, so the veil fades from the ground up to its crest.
            ArtsGeometry.vertex(v, m, a.add(0, height(i, phase, now), 0), ua, rise, VIOLET, 0);
            ArtsGeometry.vertex(v, m, b.add(0, height(i + 1, phase, now), 0), ub, rise, VIOLET, 0);
            ArtsGeometry.vertex(v, m, b, ub, rise + 0.55, BLUE, alpha * near(b));
        }
    }

    /** Height of the veil's crest at sample {@code i}: two drifting sine waves over a base height. */
    private static double height(int i, double phase, double now) {
        return 1.1 + 0.35 * Math.sin(i * 0.41 + phase + now * 0.04)
                   + 0.2 * Math.sin(i * 1.13 + phase * 2 - now * 0.07);
    }

    /** Grows with distance from the camera, so the veil fades out right in front of the viewer. */
    private static double near(Vec3 p) {
        // Zero within 1 block of the camera and full from 4 blocks out.
        return Math.clamp((p.length() - 1) / 3.0, 0, 1);
    }

    /** The star is taken up: it implodes with a flash, sparks scatter, and the border flickers out. */
    private static void collapse(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        double t = Math.max(0, f.age);
        double life = f.e.duration();
        // k fades the sparks over the whole life and is clamped so they never grow brighter again.
        double k = Math.clamp(t / life, 0, 1);
        Vec3 star = f.origin.add(0, 1.25, 0);
        int seed = f.seed();
        // The star implodes over the first 6 ticks, which is also when the blue flash and the
        // sparks begin.
        double implode = ArtsGeometry.smooth(t / 6);
        if (pass == 13) {
            ArtsGeometry.glow(v, m, f.rotation, star,
                (1.4 + 0.6 * Math.sin(t * 1.3)) * (1 - implode) + 0.05, CORE, 0.95 * (1 - implode));
            ArtsGeometry.glow(v, m, f.rotation, star, 1.8 * Math.max(0, 1 - Math.abs(t - 6) / 3),
                BLUE, 0.8 * Math.max(0, 1 - Math.abs(t - 6) / 3)); // the instant of the collapse
            for (int i = 0; i < 12; i++) {
                double go = ArtsGeometry.smooth((t - 6 - 2 * ArtsGeometry.hash(seed, i + 48))
                    / (13 + 6 * ArtsGeometry.hash(seed, i + 60)));
                // Sparks wait until the collapse at tick 6, each starting up to 2 ticks later than
                // that.
                if (go <= 0) continue;
                Vec3 d = new Vec3(ArtsGeometry.hash(seed, i) - 0.5,
                    ArtsGeometry.hash(seed, i + 12) - 0.3,
                    ArtsGeometry.hash(seed, i + 24) - 0.5).normalize();
                ArtsGeometry.glow(v, m, f.rotation,
                    star.add(d.scale((1.8 + 1.4 * ArtsGeometry.hash(seed, i + 72)) * go)),
                    0.07 + 0.04 * ArtsGeometry.hash(seed, i + 36), i % 2 == 0 ? CORE : BLUE,
                    (1 - go) * (1 - k));
            }
            return;
        }
        // Rings stop after tick 7, when the implode is finished and they have shrunk to nothing.
        if (pass == 14 && t < 7) {
            ArtsGeometry.ring(v, m, star, tilt(seed, 0), 0.8 * (1 - implode) + 0.05, 0.05, 30, BLUE,
                0.9 * (1 - implode), f.now * 0.08, 2);
            ArtsGeometry.ring(v, m, star, tilt(seed, 1), 0.6 * (1 - implode) + 0.04, 0.04, 28, VIOLET,
                0.8 * (1 - implode), -f.now * 0.09, 2);
        }
        // The border is brightest at tick 7 and is gone by tick 14, wavering by up to a quarter
        // while it lasts.
        double flicker = Math.max(0, 1 - Math.abs(t - 7) / 7)
            * (0.75 + 0.25 * Math.sin(t * 2.3));
        if (flicker > 0.004) border(pass, v, m, f, 1.0, flicker * 0.7, VIOLET, false);
    }
}
