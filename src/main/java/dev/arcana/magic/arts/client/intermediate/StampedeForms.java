package dev.arcana.magic.arts.client.intermediate;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.magic.arts.client.ArtsGeometry;

import java.util.List;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

/**
 * Geometry builders for the Stampede look: the horn, the sound ring, the ground band, ring
 * and strip, dust puffs and the curved threads between points.
 */
final class StampedeForms {

    static final Vec3 UP = new Vec3(0, 1, 0);

    static final int SPIRIT = 0x7DFF62;
    static final int CORE = 0xE6FFD4;
    static final int DEEP = 0x1C5A22;
    static final int DARK = 0x081A0A;
    static final int IVORY = 0xF6ECD2;
    static final int HALO = 0x3FD94A;
    static final int GRASS_DUST = 0x74885A;

    private StampedeForms() {
    }

    // ------------------------------------------------------------------ horn

    /**
     * The horn's shape as a list of points: straight out along {@code dir}, sagging in the
     * middle, lifting towards the end and curling slightly to the side. Writes into
     * {@code out}.
     */
    static void hornSpine(List<Vec3> out, Vec3 mouth, Vec3 dir, double length, int samples) {
        out.clear();
        // Sideways is dir × UP, so it is level and at right angles to the horn. Sag is built from
        // it next, which makes the sag point lie in the vertical plane through dir.
        Vec3 sideways = dir.cross(UP);
        if (sideways.lengthSqr() < 1.0e-6) {
            // Nearly vertical — any consistent normal will do.
            sideways = new Vec3(1, 0, 0);
        } else {
            sideways = sideways.normalize();
        }
        Vec3 sag = sideways.cross(dir).normalize();
        for (int i = 0; i < samples; i++) {
            // Spreads the samples evenly from the mouth (t = 0) to the tip (t = 1). The divisor is
            // samples - 1, so samples must be at least 2; with 1 it divides zero by zero and the
            // single point gets NaN offsets.
            double t = (double) i / (samples - 1);
            // The 0.85 factor pushes the lowest point of the sag just past the middle and keeps it
            // from returning to zero at the tip. At t = 1, with length 1, droop is about -0.14 and
            // climb is +0.26, so the tip ends about 0.12 above the straight line.
            double droop = -length * 0.30 * Math.sin(Math.PI * t * 0.85);
            double climb = length * 0.26 * t * t * t;
            double curl = length * 0.14 * Math.sin(Math.PI * t);
            out.add(mouth.add(dir.scale(length * t))
                    .add(sag.scale(droop + climb))
                    .add(sideways.scale(curl)));
        }
    }

    /** The horn's radius at spine fraction {@code t}: thin at the start, widening towards the end. */
    static double hornRadius(double t, double length) {
        // The radius runs from 2.2% of length at the mouth to 18.2% at t = 1. With exponent 2.6, t
        // = 0.5 still gives only about 5% of length, so most of the widening happens near the end.
        // t is clamped, so values past 0…1 never flare further.
        return length * (0.022 + 0.160 * Math.pow(Math.clamp(t, 0.0, 1.0), 2.6));
    }

    /**
     * One render pass of the horn. {@code show} fades the whole horn in, {@code blow} and
     * {@code gather} light the mouth and the rings, and {@code reach} (0…1) regrows the tube
     * from its start along the spine; at 1 the full spine is used. {@code cut} is scratch
     * for the shortened spine.
     */
    static void horn(int pass, VertexConsumer v, Matrix4f pose, Quaternionf camera, List<Vec3> spine,
            List<Vec3> cut, double length, double show, double blow, double age, double reach,
            double gather) {
        if (show <= 0.004 || spine.size() < 2 || reach <= 0.02) return;
        // Near-full reach uses the spine as is, which avoids copying it into cut on every pass.
        List<Vec3> live = reach >= 0.999 ? spine : grown(spine, reach, cut);
        // grown() can return a single point when reach is just above 0.02 on a short spine, and no
        // axis can be formed from one point.
        if (live.size() < 2) return;
        Vec3 tip = live.get(live.size() - 1);
        Vec3 axis = tip.subtract(live.get(live.size() - 2));
        axis = axis.lengthSqr() < 1.0e-8 ? UP : axis.normalize();
        double throat = ArtsGeometry.smooth(show * 1.4);
        // Fades in over the last fifth of the reach.
        double front = ArtsGeometry.smooth((reach - 0.8) / 0.2);
        double kReach = Math.min(1.0, reach);

        switch (pass) {
            case 2 -> {
                // Dark fill across the open end.
                double r = hornRadius(kReach, length) * throat * 0.9;
                ArtsGeometry.ring(v, pose, tip.subtract(axis.scale(0.01)), axis,
                    r * 0.5, r, 14, DARK, show * 0.75 * front, 0, 1.0);
            }
            case 11 -> {
                ArtsGeometry.tube(v, pose, live, 10, t -> hornRadius(t * kReach, length) * throat,
                    t -> show * (0.82 + 0.10 * t), IVORY, 0, 1.4 * kReach);
            }
            case 14 -> {
                double calm = show * (0.20 + 0.35 * blow + 0.20 * gather);
                // A slightly wider glowing sheath over the horn.
                ArtsGeometry.tube(v, pose, live, 10,
                    t -> hornRadius(t * kReach, length) * 1.18 * throat + 0.004,
                    t -> calm * ArtsGeometry.smooth(t / 0.2), SPIRIT, -age * 0.09, 3.0 * kReach);
                // Glow rings along the spine, only where the horn has already grown.
                for (int k = 0; k < 3; k++) {
                    double t = 0.30 + k * 0.25;
                    // Rings sit at 0.30, 0.55 and 0.80 of the spine. A ring is skipped once it
                    // would lie within 0.04 of the growing end. Because t only increases, break is
                    // enough.
                    if (t > kReach - 0.04) break;
                    // The ring is placed on the full spine, not on live. The index is capped at
                    // size - 2 so that i + 1 stays in range.
                    int i = Math.min(spine.size() - 2, (int) Math.round(t * (spine.size() - 1)));
                    Vec3 tangent = spine.get(i + 1).subtract(spine.get(i));
                    if (tangent.lengthSqr() < 1.0e-8) continue;
                    ArtsGeometry.ring(v, pose, spine.get(i), tangent.normalize(), hornRadius(t, length) * 1.08 * throat,
                        length * 0.022, 14, SPIRIT, show * (0.55 + 0.40 * blow), 0, 1.0);
                }
                // Bright ring at the open end.
                ArtsGeometry.ring(v, pose, tip, axis, hornRadius(kReach, length) * throat,
                    length * 0.06, 20, CORE, show * front * (0.5 + 0.5 * blow),
                    age * 0.05, 2.0);
            }
            case 13 -> {
                // Two glows just past the open end, brightening with blow and gather.
                Vec3 head = tip.add(axis.scale(0.03));
                double flare = Math.max(blow, gather);
                ArtsGeometry.glow(v, pose, camera, head, (0.25 + 0.35 * flare) * length,
                    SPIRIT, show * (0.20 * front + 0.55 * flare));
                ArtsGeometry.glow(v, pose, camera, head, 0.12 * length,
                    CORE, show * 0.65 * flare);
            }
            default -> { }
        }
    }

    /** A shortened copy of {@code spine} whose free end sits at fraction {@code reach}. */
    private static List<Vec3> grown(List<Vec3> spine, double reach, List<Vec3> out) {
        out.clear();
        int n = spine.size();
        // Fractional position on the spine. For example, reach 0.5 on 11 points gives x = 5, which
        // keeps points 0 to 5 with no extra point added.
        double x = Math.clamp(reach, 0.0, 1.0) * (n - 1);
        int whole = (int) Math.floor(x);
        for (int i = 0; i <= whole && i < n; i++) {
            out.add(spine.get(i));
        }
        double part = x - whole;
        // Adds an interpolated end point only when the fraction is meaningful. This avoids a
        // near-duplicate last point, which would give a zero-length tip axis.
        if (whole < n - 1 && part > 0.001) {
            out.add(ArtsGeometry.lerp(spine.get(whole), spine.get(whole + 1), part));
        }
        return out;
    }

    // --------------------------------------------------------------- sound

    /**
     * A thin ring facing along {@code dir}, tilted by a seeded amount so that successive
     * rings do not line up exactly.
     */
    static void soundRing(VertexConsumer v, Matrix4f pose, Vec3 at, Vec3 dir,
                          double radius, double thickness, int rgb, double alpha, int seed) {
        if (alpha <= 0.004) return;
        // The tilt is at most ±0.125 of a unit along a perpendicular of dir, so the ring normal
        // leans only a few degrees.
        Vec3 tilt = ArtsGeometry.perpendicular(dir).scale((ArtsGeometry.hash(seed, 1) - 0.5) * 0.25);
        Vec3 n = dir.add(tilt).normalize();
        // Fade in as it moves from 1 to 3 blocks out.
        double emerge = Math.clamp((at.length() - 1.0) / 2.0, 0.0, 1.0);
        ArtsGeometry.ring(v, pose, at, n, radius, thickness, 28, rgb,
            alpha * emerge, ArtsGeometry.hash(seed, 2), 3.0);
    }

    // -------------------------------------------------------------- ground

    /**
     * An upright band on the ground around {@code wcenter}, following the terrain, with a
     * noisy height ({@code shred}) and rim-faded seams between its {@code segments} quads.
     */
    static void groundBand(VertexConsumer v, Matrix4f pose, Vec3 camera, Vec3 wcenter,
                           double radius, double thickness, int segments, int rgb,
                           double alpha, double phase, int seed, double shred) {
        if (alpha <= 0.004 || radius <= 0.05 || thickness <= 0.005) return;
        // The texture repeats about once per block of radius.
        double repeat = Math.max(1, Math.round(radius * 1.2));

        double px = 0, py = 0, pz = 0, ph = 0, pu = 0, pc = 0, ps = 0;
        // Runs segments + 1 samples, so the last one meets the first at angle 2π. Each quad is
        // emitted from the previous sample to the current one. segments must be positive, or t
        // becomes NaN or infinite.
        for (int i = 0; i <= segments; i++) {
            double t = (double) i / segments;
            double a = t * Math.PI * 2.0;
            double c = Math.cos(a);
            double s = Math.sin(a);
            // World position on the terrain, then made camera-relative below.
            double x = wcenter.x + c * radius;
            double z = wcenter.z + s * radius;
            // The terrain is probed from 1.5 above the centre height. The band is lifted 0.02 so
            // it does not z-fight with the ground.
            double y = ArtsGeometry.ground(x, wcenter.y + 1.5, z) + 0.02;
            // Per-sample height noise, phased by the seed so bands do not move in unison.
            double h = thickness * (1.0 + shred * ArtsGeometry.noise(t * 11.0 + (seed & 0xFF) * 0.37, seed));
            double u = phase + t * repeat;
            if (i > 0) {
                Vec3 b0 = new Vec3(px - camera.x, py - camera.y, pz - camera.z);
                Vec3 b1 = new Vec3(x - camera.x, y - camera.y, z - camera.z);
                double r0 = ArtsGeometry.rim(new Vec3(pc, 0, ps), b0);
                double r1 = ArtsGeometry.rim(new Vec3(c, 0, s), b1);
                double n0 = near(b0);
                double n1 = near(b1);
                // The quad goes bottom, top, top, bottom, with v running 1 at the ground to 0 at
                // the top edge. Each side carries its own rim and near fade, so the seams blend.
                ArtsGeometry.vertex(v, pose, b0, pu, 1.0, rgb, alpha * r0 * n0);
                ArtsGeometry.vertex(v, pose, b0.add(0, ph, 0), pu, 0.0, rgb, alpha * r0 * n0);
                ArtsGeometry.vertex(v, pose, b1.add(0, h, 0), u, 0.0, rgb, alpha * r1 * n1);
                ArtsGeometry.vertex(v, pose, b1, u, 1.0, rgb, alpha * r1 * n1);
            }
            // Keeps this sample as the previous one for the next quad. The prev values are only
            // read once i > 0.
            px = x;
            py = y;
            pz = z;
            ph = h;
            pu = u;
            pc = c;
            ps = s;
        }
    }

    /** A flat ring lying on the ground at {@code world}. */
    static void groundRing(VertexConsumer v, Matrix4f pose, Vec3 camera, Vec3 world,
                           double radius, double thickness, int segments, int rgb,
                           double alpha, double phase) {
        if (alpha <= 0.004 || radius <= 0.02) return;
        // Probes the ground from 1 block above and sits 0.05 up, slightly above the band's 0.02,
        // to keep the two from overlapping.
        double y = ArtsGeometry.ground(world.x, world.y + 1.0, world.z) + 0.05;
        Vec3 c = new Vec3(world.x - camera.x, y - camera.y, world.z - camera.z);
        // The texture repeats about twice per block of radius.
        ArtsGeometry.ring(v, pose, c, UP, radius, thickness, segments, rgb,
            alpha * near(c), phase, Math.max(1, Math.round(radius * 2.0)));
    }

    /**
     * A flat strip on the ground from {@code a} to {@code b}, faded at both ends, whose alpha
     * pulses along its length and moves with {@code flow}.
     */
    static void groundStrip(VertexConsumer v, Matrix4f pose, Vec3 camera, Vec3 a, Vec3 b,
                            double width, int samples, int rgb, double alpha, double flow) {
        Vec3 d = new Vec3(b.x - a.x, 0, b.z - a.z);
        double length = d.length();
        // Strips shorter than one block horizontally are skipped. This also guarantees length is
        // nonzero before the division below.
        if (alpha <= 0.004 || length < 1.0) return;
        Vec3 dir = d.scale(1.0 / length);
        // Left-hand horizontal normal of the strip, scaled to half the strip's full width.
        Vec3 side = new Vec3(-dir.z, 0, dir.x).scale(width);

        Vec3 pl = null;
        Vec3 pr = null;
        double pa = 0, pu = 0;
        for (int i = 0; i <= samples; i++) {
            double t = (double) i / samples;
            double x = a.x + d.x * t;
            double z = a.z + d.z * t;
            double hint = a.y + (b.y - a.y) * t;
            double y = ArtsGeometry.ground(x, hint + 1.5, z) + 0.06;
            Vec3 p = new Vec3(x - camera.x, y - camera.y, z - camera.z);
            // One pulse about every 1.8 blocks of length, shifted along the strip as flow grows.
            double pulse = 0.5 + 0.5 * Math.sin((t * length * 0.55 - flow) * Math.PI * 2.0);
            // Fades over the first 12% and the last 10% of the strip, and never drops below 35%
            // brightness from the pulse.
            double al = alpha * ArtsGeometry.smooth(t / 0.12) * ArtsGeometry.smooth((1.0 - t) / 0.10)
                * (0.35 + 0.65 * pulse) * near(p);
            // Half a texture repeat per block. This term uses the same minus-flow shift as the
            // pulse, so texture and pulse move together.
            double u = t * length * 0.5 - flow;
            Vec3 l = p.add(side);
            Vec3 r = p.subtract(side);
            if (i > 0) {
                ArtsGeometry.vertex(v, pose, pl, pu, 0.0, rgb, pa);
                ArtsGeometry.vertex(v, pose, pr, pu, 1.0, rgb, pa);
                ArtsGeometry.vertex(v, pose, r, u, 1.0, rgb, al);
                ArtsGeometry.vertex(v, pose, l, u, 0.0, rgb, al);
            }
            pl = l;
            pr = r;
            pa = al;
            pu = u;
        }
    }

    // --------------------------------------------------------------- puffs

    /** One dust puff; {@code heavy} uses a coarser shell. */
    static void puff(VertexConsumer v, Matrix4f pose, Vec3 center, double radius,
                     int rgb, double alpha, double phase, boolean heavy) {
        if (alpha <= 0.004 || radius <= 0.02) return;
        ArtsGeometry.shell(v, pose, center, radius,
            heavy ? 3 : 4, heavy ? 8 : 12, rgb, alpha * near(center),
            phase, 1.0, 0.5 * phase, 1.0, 0, 1.9477874452256718, SETTLE);
    }

    /** Shell profile: a smoothstep over {@code v}. */
    private static final ArtsGeometry.Surface SETTLE = (u, v) -> {
        // Reaches full height once v passes 0.7, and stays 0 up to v ≈ 0.033.
        double q = Math.clamp(v * 1.5 - 0.05, 0.0, 1.0);
        return q * q * (3.0 - 2.0 * q);
    };

    /**
     * Fades geometry out close to the camera: 0 within 0.8 blocks, 1 from 3 blocks out,
     * measured on the camera-relative point itself.
     */
    static double near(Vec3 relative) {
        // For example, a point 1.9 blocks from the camera gets (1.9 - 0.8) / 2.2 = 0.5.
        return Math.clamp((relative.length() - 0.8) / 2.2, 0.0, 1.0);
    }

    /**
     * A tapered ribbon along a quadratic curve between two points, drawn over the sub-range
     * {@code from01}…{@code to01}. Writes {@code scratch}.
     */
    static void thread(VertexConsumer v, Matrix4f pose, List<Vec3> scratch,
                       Vec3 from, Vec3 to, double sag, double bow,
                       double from01, double to01, double width, int rgb, double alpha) {
        if (alpha <= 0.004 || to01 - from01 < 0.02) return;
        Vec3 d = to.subtract(from);
        // Bend sideways, perpendicular to the line and the vertical.
        Vec3 side = d.cross(UP);
        // A vertical line has no sideways direction, so a fixed x axis is used instead.
        side = side.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : side.normalize();
        // The control point is the midpoint, raised by sag and pushed sideways by bow.
        Vec3 control = from.add(d.scale(0.5)).add(0, sag, 0).add(side.scale(bow));
        scratch.clear();
        int n = 12;
        for (int i = 0; i <= n; i++) {
            // from01 and to01 pick a stretch of the curve to draw. This lets a thread be drawn
            // partway along its length.
            double s = from01 + (to01 - from01) * i / n;
            double q = 1.0 - s;
            // Quadratic bezier through the control point.
            scratch.add(from.scale(q * q).add(control.scale(2.0 * q * s)).add(to.scale(s * s)));
        }
        // The ribbon widens from 30% at its start to full width at the end, and fades in over its
        // first 35%.
        ArtsGeometry.ribbon(v, pose, scratch, t -> width * (0.30 + 0.70 * t),
            t -> alpha * ArtsGeometry.smooth(t / 0.35), rgb, 0, 2.0);
    }

}
