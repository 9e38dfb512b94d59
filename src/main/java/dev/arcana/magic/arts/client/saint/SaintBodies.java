package dev.arcana.magic.arts.client.saint;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.magic.arts.client.ArtsGeometry;
import dev.arcana.magic.fire.client.FireGeometry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Shared body geometry for the Saint looks — shaded against a fixed sun
 * direction. Every body is a stack of rings swept along a spine; UVs run
 * along the body ({@code u}) and around it ({@code v} = ring parameter).
 */
final class SaintBodies {

    /** Fixed light direction used for shading. */
    private static final Vec3 SUN = new Vec3(0.35, 0.85, 0.4).normalize();

    private SaintBodies() { }

    /**
     * Shade against the sun. {@code floor} is the ambient share; the tinted
     * colour is then shaded at the world position {@code relative + camera}.
     */
    static int lit(int rgb, Vec3 normal, Vec3 relative, Vec3 camera, double floor) {
        // With floor 0.3 a face turned away from the sun keeps 30% brightness and one facing it
        // gets 100%; the dot is clamped so back faces never go below the floor.
        double k = floor + (1.0 - floor) * Math.max(0.0, normal.dot(SUN));
        return ArtsGeometry.shade(FireGeometry.tint(rgb, k), relative.add(camera));
    }

    /**
     * The parallel-transport frame of a spine: {@code {tangent, normal,
     * binormal}} per sample. Normals chain ring to ring so twisting bodies
     * don't kink between adjacent rings.
     */
    static Vec3[][] frames(List<Vec3> spine) {
        int n = spine.size();
        Vec3[][] out = new Vec3[n][];
        Vec3 normal = null;
        for (int i = 0; i < n; i++) {
            // The last sample has no next point, so it reuses the previous segment's direction. A
            // single-sample spine would fail here at i - 1.
            Vec3 tangent = i < n - 1 ? spine.get(i + 1).subtract(spine.get(i))
                : spine.get(i).subtract(spine.get(i - 1));
            // Repeated points give a zero tangent; +Z stands in so normalize never divides by
            // zero.
            tangent = tangent.lengthSqr() < 1.0e-10 ? new Vec3(0, 0, 1) : tangent.normalize();
            if (normal == null) {
                normal = ArtsGeometry.perpendicular(tangent);
            } else {
                // Removing the tangent component from the previous normal keeps it perpendicular
                // while changing as little as possible, which is what stops rings from twisting.
                normal = normal.subtract(tangent.scale(normal.dot(tangent)));
                // If the spine turns almost exactly onto the old normal, the projection vanishes,
                // and a fresh perpendicular is picked instead.
                normal = normal.lengthSqr() < 1.0e-8 ? ArtsGeometry.perpendicular(tangent) : normal.normalize();
            }
            out[i] = new Vec3[] { tangent, normal, tangent.cross(normal) };
        }
        return out;
    }

    /**
     * Sweeps a {@code sides}-sided tube along the spine. {@code u} is
     * {@code uOffset} plus arc length times {@code uPerBlock}, {@code v} runs
     * 0→1 around; radii and alphas sample at the normalized-length parameter t.
     */
    static void tube(VertexConsumer consumer, Matrix4f matrix, List<Vec3> spine, Vec3 camera,
                     int sides, Radius radius, Radius alpha, int rgb, double uOffset,
                     double uPerBlock, double floor) {
        int n = spine.size();
        // One point has no segment to sweep, so nothing is drawn.
        if (n < 2) {
            return;
        }
        Vec3[][] frames = frames(spine);
        double[] along = new double[n];
        for (int i = 1; i < n; i++) {
            along[i] = along[i - 1] + spine.get(i).distanceTo(spine.get(i - 1));
        }
        // The floor keeps t finite when every sample sits at the same spot.
        double total = Math.max(1.0e-6, along[n - 1]);
        Vec3[] ring0 = null;
        Vec3[] nrm0 = null;
        double u0 = 0;
        double a0 = 0;
        for (int i = 0; i < n; i++) {
            double t = along[i] / total;
            double r = radius.at(t);
            double a = alpha.at(t);
            // There is one more ring point than sides; the last repeats the first at angle 2π so
            // the seam gets v = 1 instead of wrapping to 0.
            Vec3[] ring = new Vec3[sides + 1];
            Vec3[] nrm = new Vec3[sides + 1];
            for (int k = 0; k <= sides; k++) {
                double angle = Math.PI * 2 * k / sides;
                Vec3 d = frames[i][1].scale(Math.cos(angle)).add(frames[i][2].scale(Math.sin(angle)));
                ring[k] = spine.get(i).add(d.scale(r));
                nrm[k] = d;
            }
            double u = uOffset + along[i] * uPerBlock;
            // A segment is skipped only when both of its ends are practically invisible, so a
            // fade-in from zero alpha still draws its first segment.
            if (ring0 != null && (a > 0.004 || a0 > 0.004)) {
                for (int k = 0; k < sides; k++) {
                    double v0 = (double) k / sides;
                    double v1 = (double) (k + 1) / sides;
                    // The quad goes previous ring, current ring, current k+1, previous k+1; each
                    // corner keeps its own ring's u and alpha.
                    ArtsGeometry.vertex(consumer, matrix, ring0[k], u0, v0,
                        lit(rgb, nrm0[k], ring0[k], camera, floor), a0);
                    ArtsGeometry.vertex(consumer, matrix, ring[k], u, v0,
                        lit(rgb, nrm[k], ring[k], camera, floor), a);
                    ArtsGeometry.vertex(consumer, matrix, ring[k + 1], u, v1,
                        lit(rgb, nrm[k + 1], ring[k + 1], camera, floor), a);
                    ArtsGeometry.vertex(consumer, matrix, ring0[k + 1], u0, v1,
                        lit(rgb, nrm0[k + 1], ring0[k + 1], camera, floor), a0);
                }
            }
            ring0 = ring;
            nrm0 = nrm;
            u0 = u;
            a0 = a;
        }
    }

    /**
     * A tapered thorn from {@code base} to {@code tip}, four flat faces so it
     * reads from any angle: each face a quad whose last two vertices both sit
     * at the tip.
     */
    static void thorn(VertexConsumer consumer, Matrix4f matrix, Vec3 base, Vec3 tip,
                      double width, Vec3 camera, int rgb, double alpha) {
        if (alpha <= 0.004) {
            return;
        }
        Vec3 axis = tip.subtract(base);
        if (axis.lengthSqr() < 1.0e-8) {
            return;
        }
        Vec3 dir = axis.normalize();
        Vec3 a = ArtsGeometry.perpendicular(dir);
        Vec3 b = dir.cross(a);
        Vec3[] root = {
            base.add(a.scale(width)),
            base.add(b.scale(width)),
            base.add(a.scale(-width)),
            base.add(b.scale(-width))
        };
        for (int k = 0; k < 4; k++) {
            Vec3 p0 = root[k];
            Vec3 p1 = root[(k + 1) % 4];
            // The face normal points out from the middle of the root edge and leans 0.3 toward the
            // tip, so the faces look tapered rather than lit as flat sides.
            Vec3 faceNormal = p0.add(p1).scale(0.5).subtract(base).normalize().add(dir.scale(0.3)).normalize();
            int c = lit(rgb, faceNormal, p0, camera, 0.45);
            ArtsGeometry.vertex(consumer, matrix, p0, 0.0, 1.0, c, alpha);
            ArtsGeometry.vertex(consumer, matrix, p1, 1.0, 1.0, c, alpha);
            // The tip is sent twice so each triangular face still goes out as a four-vertex quad.
            ArtsGeometry.vertex(consumer, matrix, tip, 0.5, 0.0, c, alpha);
            ArtsGeometry.vertex(consumer, matrix, tip, 0.5, 0.0, c, alpha);
        }
    }

    /**
     * The leading fraction of a spine's length (used to reveal a body
     * progressively).
     */
    static List<Vec3> front(List<Vec3> spine, double fraction) {
        // Spines that are wanted whole, or too short to cut, come back as the same list, not a
        // copy.
        if (fraction >= 1.0 || spine.size() < 2) {
            return spine;
        }
        double total = 0;
        for (int i = 1; i < spine.size(); i++) {
            total += spine.get(i).distanceTo(spine.get(i - 1));
        }
        double keep = total * Math.max(0.0, fraction);
        double run = 0;
        ArrayList<Vec3> out = new ArrayList<>();
        out.add(spine.get(0));
        for (int i = 1; i < spine.size(); i++) {
            double d = spine.get(i).distanceTo(spine.get(i - 1));
            if (run + d >= keep) {
                // The last point is placed by interpolation inside the segment that crosses the
                // target length; e.g. keep 2.5 on unit segments ends halfway along the third.
                out.add(spine.get(i - 1).add(spine.get(i).subtract(spine.get(i - 1)).scale((keep - run) / Math.max(1.0e-6, d))));
                return out;
            }
            run += d;
            out.add(spine.get(i));
        }
        return out;
    }

    /**
     * The spine's point and frame at arc length {@code distance}:
     * {@code {point, tangent, normal, binormal}}; past the end, the last sample.
     */
    static Vec3[] along(List<Vec3> spine, double distance) {
        Vec3[][] frames = frames(spine);
        double run = 0;
        for (int i = 1; i < spine.size(); i++) {
            double d = spine.get(i).distanceTo(spine.get(i - 1));
            if (run + d >= distance) {
                Vec3 p = spine.get(i - 1).add(spine.get(i).subtract(spine.get(i - 1))
                    .scale((distance - run) / Math.max(1.0e-6, d)));
                // The frame of the segment's start sample is used, with no blending between
                // frames.
                return new Vec3[] { p, frames[i - 1][0], frames[i - 1][1], frames[i - 1][2] };
            }
            run += d;
        }
        int last = spine.size() - 1;
        return new Vec3[] { spine.get(last), frames[last][0], frames[last][1], frames[last][2] };
    }

    /**
     * An upright frame {@code {side, up}}: up = world +Y projected off
     * {@code tangent}.
     */
    static Vec3[] upright(Vec3 tangent) {
        // tangent.y is the dot of +Y with the tangent, so this removes the tangent part from world
        // up; the tangent must be unit length for that to work.
        Vec3 up = new Vec3(0, 1, 0).subtract(tangent.scale(tangent.y));
        // A near-vertical tangent leaves no usable up, so any perpendicular is used.
        if (up.lengthSqr() < 1.0e-6) {
            up = ArtsGeometry.perpendicular(tangent);
        }
        up = up.normalize();
        return new Vec3[] { tangent.cross(up).normalize(), up };
    }

    /** Total arc length of a spine. */
    static double length(List<Vec3> spine) {
        double total = 0;
        for (int i = 1; i < spine.size(); i++) {
            total += spine.get(i).distanceTo(spine.get(i - 1));
        }
        return total;
    }

    /** t ∈ [0,1] → radius (or alpha). */
    interface Radius {
        double at(double t);
    }
}
