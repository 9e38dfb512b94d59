/*
 * Builds the vertex geometry for the undertow ward effect and probes nearby blocks to find where
 * it should sit. The shape emitters lay out spheres, latitude bands, elliptical caps, lumpy blobs,
 * wavy walls, and rings and sheets that follow the terrain, emitting four vertices per quad
 * through vert. Each vertex's alpha mixes view angle, camera distance and any caller fade.
 * Positions are camera-relative, since each vertex's length is read as its distance from the
 * viewer. Terrain comes in through a Heights callback or the terrain's footprint samples, and
 * floor derives surface heights from collision shapes. The block probes face and surfacing leave
 * their answer in the static HIT array, which holds only the latest probe's result.
 */
package dev.arcana.magic.arts.client.intermediate;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.magic.arts.client.ArtsGeometry;
import dev.arcana.magic.fire.client.FireGeometry;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

/** Shared geometry and block-probe helpers for the undertow ward animators.
 *  Every shape writes through {@link FireGeometry}; alpha is carried per
 *  vertex. The scratch buffers are shared static state, so each emit
 *  method finishes its work before another one runs. */
final class UndertowWardShapes {

    /** World-up. */
    static final Vec3 UP = new Vec3(0, 1, 0);

    /**
     * Bubble caps its rows at 39 and its segments at 79, so its (rows+1)×(segs+1) vertex grid has
     * at most 40×80 = 3200 entries, which is exactly this size.
     */
    private static final int MAX = 40 * 80;
    /**
     * Per-vertex scratch space for bubble. Position, alpha and colour are computed for the whole
     * grid first, so quads whose four corners are all near-transparent can be skipped before
     * anything is emitted.
     */
    private static final double[] PX = new double[MAX], PY = new double[MAX], PZ = new double[MAX];
    private static final double[] PA = new double[MAX];
    private static final int[] PC = new int[MAX];

    /**
     * Cached once because Direction.values() allocates a new array on every call, and face walks
     * all six directions on each probe.
     */
    private static final Direction[] FACES = Direction.values();

    private UndertowWardShapes() {
    }

    /**
     * Alpha is clamped to 0..1 and then rounded to a byte, so 0.5 becomes 128 and 1.7 becomes 255.
     * Texture coordinates are narrowed to float.
     */
    static void vert(final VertexConsumer v, final Matrix4f m,
            final double x, final double y, final double z,
            final double u, final double vv, final int rgb, final double a) {
        FireGeometry.vertex(v, m, x, y, z, (float) u, (float) vv, rgb,
                (int) Math.round(Math.clamp(a, 0, 1) * 255));
    }

    /** Unit vector from a polar angle (off +Y) and azimuth. */
    static Vec3 dir(final double polar, final double az) {
        // Polar 0 gives straight up (0,1,0) and polar π/2 lies in the horizontal plane. Azimuth 0
        // points along +X and turns toward +Z.
        final double s = Math.sin(polar);
        return new Vec3(s * Math.cos(az), Math.cos(polar), s * Math.sin(az));
    }

    /** Occupied = has a non-empty collision shape; air and fluids count as open. */
    private static boolean solid(final Level level, final BlockPos pos) {
        return !level.getBlockState(pos).getCollisionShape(level, pos).isEmpty();
    }

    /**
     * One mutable position shared by floor, face and surfacing so that probing allocates nothing.
     * Each of them overwrites it, so its value carries no meaning between calls.
     */
    private static final BlockPos.MutableBlockPos CURSOR = new BlockPos.MutableBlockPos();

    /** The walkable surface at or under {@code (x,y,z)}, or NaN.
     *  <ul>
     *    <li>the block at the point is solid → climb up to four blocks and
     *        return the top of the last solid one;</li>
     *    <li>otherwise walk down up to seven blocks for a solid one and
     *        return its top.</li>
     *  </ul>
     *  NaN when no level is loaded or neither search finds a surface. */
    static double floor(final double x, final double y, final double z) {
        final ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            return Double.NaN;
        }
        // Math.floor before the cast keeps negative coordinates in the right block: -0.5 maps to
        // block -1, where a plain cast would give 0.
        final int bx = (int) Math.floor(x), by = (int) Math.floor(y), bz = (int) Math.floor(z);
        CURSOR.set(bx, by, bz);
        final boolean embeddedHere = solid(level, CURSOR);
        if (embeddedHere) {
            // Checks the blocks one to four above the start. At the first open one the cursor
            // steps back down onto the solid block below it, so the result is the top of the
            // highest solid block in an unbroken stack.
            for (int up = 0; up < 4; up++) {
                CURSOR.move(0, 1, 0);
                if (!solid(level, CURSOR)) {
                    CURSOR.move(0, -1, 0);
                    return topOf(level, CURSOR);
                }
            }
            return Double.NaN; // sealed column
        }
        // The start block is open on this path, so the seven blocks under it are checked nearest
        // first, and the first solid one supplies the surface.
        for (int dy = 0; dy < 7; dy++) {
            CURSOR.move(0, -1, 0);
            if (solid(level, CURSOR)) {
                return topOf(level, CURSOR);
            }
        }
        return Double.NaN;
    }

    private static double topOf(final Level level, final BlockPos pos) {
        final VoxelShape shape = level.getBlockState(pos).getCollisionShape(level, pos);
        // Collision shapes can reach above their block (a fence reaches 1.5), so the height is
        // capped at the block's top face. A bottom slab at y=64 gives 64.5.
        return pos.getY() + Math.min(1.0, shape.max(Direction.Axis.Y));
    }

    /** Terrain height lookup for shapes laid on the ground. */
    interface Heights {

        /** Top of the surface at world (x,z), or NaN where there is none. */
        double at(double x, double z);

    }

    /** Radius of a ground ring as a function of its angle. */
    interface Radius {

        /**
         * Takes the angle in radians, with 0 along +X and increasing toward +Z as ringCorner
         * places it, and returns the distance of the ring's centre line from the ward centre.
         */
        double at(double ang);

    }

    /** Coverage multiplier for a shape's vertices. */
    interface Fade {

        /** Coverage at {@code (polar, az)} in the shape's own frame. */
        double at(double polar, double az);

    }

    /** Radial surface displacement for {@link #bubble}. */
    interface Ripple {

        /** Displacement, as a fraction of the radius, along the unit
         *  direction {@code (nx,ny,nz)}. */
        double at(double nx, double ny, double nz);

    }

    /** A full sphere with the single colour {@code rgb}. */
    static void bubble(final VertexConsumer v, final Matrix4f m, final Vec3 c,
            final double r, final int lat, final int lon, final int rgb, final double alpha,
            final double face, final double uOff, final double uRep,
            final double vOff, final double vRep, final Ripple ripple,
            final double crest, final Fade fade) {
        // Passing the same colour for body and rim turns off the colour blend. An arc of π draws
        // the whole sphere, and a rimRegion of zero keeps the lift at 1.
        bubble(v, m, c, r, lat, lon, rgb, rgb, alpha, face, uOff, uRep, vOff, vRep,
                ripple, crest, fade, Math.PI, 0.0);
    }

    /** A sphere drawn from the top pole down to {@code maxPolar}. Each vertex
     *  sits at {@code c + dir·r·(1 + ripple)}; {@code face} is the opacity of
     *  camera-facing parts (grazing parts go to full), vertices fade out as
     *  they get close to the camera, and the colour shifts from {@code rgb}
     *  toward {@code rimRgb} at the grazing limb. {@code rimRegion} raises
     *  the alpha over the band just above the lower edge. */
    static void bubble(final VertexConsumer v, final Matrix4f m, final Vec3 c,
            final double r, final int lat, final int lon,
            final int rgb, final int rimRgb, final double alpha, final double face,
            final double uOff, final double uRep, final double vOff, final double vRep,
            final Ripple ripple, final double crest, final Fade fade,
            final double maxPolar, final double rimRegion) {
        if (alpha <= 0.004 || r <= 0.001) {
            return;
        }
        // The drawn arc is held between 0.3 rad and π. For example, lat=24 with maxPolar=π/2 gives
        // ceil(12)=12 rows.
        final double bottom = Math.clamp(maxPolar, 0.3, Math.PI);
        // Rows scale with the drawn arc; the grid is capped to fit the scratch buffers.
        final int rows = Math.clamp((int) Math.ceil(lat * bottom / Math.PI), 2, 39);
        final int segs = Math.clamp(lon, 3, 79);
        // For the lift, smooth's argument runs from 0 at polar foot−band to 1 at foot. On a full
        // sphere that ramp spans from about 0.64 rad to 0.2 rad above the lower pole.
        final double foot = Math.min(Math.PI, bottom - 0.2);
        final double band = 0.436;
        final int stride = segs + 1;
        for (int y = 0; y <= rows; y++) {
            final double polar = bottom * y / rows;
            final double sp = Math.sin(polar);
            final double cp = Math.cos(polar);
            final double lift = rimRegion <= 0.0 ? 1.0
                    : 1.0 + rimRegion * ArtsGeometry.smooth((polar - (foot - band)) / band);
            for (int x = 0; x <= segs; x++) {
                final double az = 2.0 * Math.PI * x / segs;
                final double nx = sp * Math.cos(az),
                             ny = cp,
                             nz = sp * Math.sin(az);
                // Ripple gives a displacement as a fraction of the radius, so d=0.05 pushes the
                // vertex out to 1.05·r.
                final double d = ripple == null ? 0.0 : ripple.at(nx, ny, nz);
                final double rr = r * (1.0 + d);
                final double px = c.x + nx * rr, py = c.y + ny * rr, pz = c.z + nz * rr;
                // The position's length stands for distance from the viewer, so c must be
                // camera-relative. Facing is the absolute cosine between the outward normal and
                // the view ray: 1 head-on, 0 at the limb.
                final double len = Math.sqrt(px * px + py * py + pz * pz);
                final double facing = len < 1e-6 ? 0.0 : Math.abs((nx * px + ny * py + nz * pz) / len);
                final double graze = (1.0 - facing) * (1.0 - facing);
                // With face=0.2, a head-on vertex (facing 1) gets 0.2 and a grazing one (facing 0)
                // gets 1.0.
                final double rim = face + (1.0 - face) * Math.pow(1.0 - facing, 1.6);
                // For r=5 the divisor is 2.5, so a vertex 1.25 from the camera keeps half its
                // alpha, and no vertex drops below 6%.
                final double near = Math.clamp(len / (1.5 + r * 0.2), 0.06, 1.0);
                // Crest scales alpha with the displacement. With crest=1, d=0.01 gives ×1.5, and
                // any d of -0.02 or lower gives 0, so ripple troughs can vanish.
                final double a = alpha * rim * near * lift * Math.max(0.0, 1.0 + crest * d / 0.02)
                        * (fade == null ? 1.0 : fade.at(polar, az));
                // Row-major index with stride segs+1. The extra column at x=segs repeats the seam
                // at 2π, so the last quad closes the ring without modular indexing and its u
                // reaches uOff+uRep.
                final int i = y * stride + x;
                PX[i] = px;
                PY[i] = py;
                PZ[i] = pz;
                PA[i] = a;
                // The blend weight is graze, (1−facing)², so the rim colour only dominates close
                // to the limb.
                PC[i] = rimRgb == rgb ? rgb : ArtsGeometry.mix(rgb, rimRgb, graze);
            }
        }
        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < segs; x++) {
                // i01 is the next row (larger polar angle) and i10 the next column. Corners are
                // emitted top-left, bottom-left, bottom-right, top-right.
                final int i00 = y * stride + x;
                final int i01 = i00 + stride;
                final int i11 = i01 + 1;
                final int i10 = i00 + 1;
                // Skip quads that are invisible at every corner.
                if (PA[i00] + PA[i01] + PA[i11] + PA[i10] <= 0.01) {
                    continue;
                }
                // Texture u repeats uRep times around the sphere, and v runs vRep times from the
                // top pole down to the drawn edge.
                final double u0 = uOff + (double) x / segs * uRep;
                final double u1 = uOff + (double) (x + 1) / segs * uRep;
                final double v0 = vOff + (double) y / rows * vRep;
                final double v1 = vOff + (double) (y + 1) / rows * vRep;
                vert(v, m, PX[i00], PY[i00], PZ[i00], u0, v0, PC[i00], PA[i00]);
                vert(v, m, PX[i01], PY[i01], PZ[i01], u0, v1, PC[i01], PA[i01]);
                vert(v, m, PX[i11], PY[i11], PZ[i11], u1, v1, PC[i11], PA[i11]);
                vert(v, m, PX[i10], PY[i10], PZ[i10], u1, v0, PC[i10], PA[i10]);
            }
        }
    }

    /** A latitude band on a sphere around {@code axis}, centred at polar
     *  angle {@code ang} and {@code width} wide. */
    static void sphereBand(final VertexConsumer v, final Matrix4f m, final Vec3 c, final double r,
            final Vec3 axis, final double ang, final double width, final int segments,
            final int rgb, final double alpha, final double uOff, final double uRep, final Fade fade) {
        if (alpha <= 0.004 || r <= 0.001) {
            return;
        }
        // A zero-length axis falls back to world-up. n, a and b form an orthonormal frame, so the
        // band's polar angles are measured from n.
        final Vec3 n = axis.lengthSqr() < 1e-8 ? UP : axis.normalize();
        final Vec3 a = ArtsGeometry.perpendicular(n);
        final Vec3 b = n.cross(a);
        // The band's edges are clamped to the poles: ang=0.2 with width=1 gives a0=0 (clamped from
        // -0.3) and a1=0.7. A band narrower than 1e-4 rad emits nothing.
        final double a0 = Math.clamp(ang - width / 2.0, 0.0, Math.PI);
        final double a1 = Math.clamp(ang + width / 2.0, 0.0, Math.PI);
        if (a1 - a0 < 1e-4) {
            return;
        }
        // One quad per segment, with v=0 on edge a0 and v=1 on edge a1. A segment count of zero or
        // less emits nothing, and shared corners are recomputed for each quad.
        for (int i = 0; i < segments; i++) {
            final double z0 = 2.0 * Math.PI * i / segments;
            final double z1 = 2.0 * Math.PI * (i + 1) / segments;
            final double u0 = uOff + (double) i / segments * uRep;
            final double u1 = uOff + (double) (i + 1) / segments * uRep;
            bandCorner(v, m, c, r, n, a, b, a0, z0, u0, 0.0, rgb, alpha, fade);
            bandCorner(v, m, c, r, n, a, b, a1, z0, u0, 1.0, rgb, alpha, fade);
            bandCorner(v, m, c, r, n, a, b, a1, z1, u1, 1.0, rgb, alpha, fade);
            bandCorner(v, m, c, r, n, a, b, a0, z1, u1, 0.0, rgb, alpha, fade);
        }
    }

    private static void bandCorner(final VertexConsumer v, final Matrix4f m, final Vec3 c, final double r,
            final Vec3 n, final Vec3 a, final Vec3 b, final double polar, final double az,
            final double u, final double vv, final int rgb, final double alpha, final Fade fade) {
        final double s = Math.sin(polar);
        final double co = Math.cos(polar);
        final double ca = Math.cos(az);
        final double sa = Math.sin(az);
        // The direction is cos(polar) along n plus sin(polar) around the ring spanned by a and b.
        // The point sits r from c along it.
        final double dx = n.x * co + (a.x * ca + b.x * sa) * s;
        final double dy = n.y * co + (a.y * ca + b.y * sa) * s;
        final double dz = n.z * co + (a.z * ca + b.z * sa) * s;
        final double px = c.x + dx * r, py = c.y + dy * r, pz = c.z + dz * r;
        final double len = Math.sqrt(px * px + py * py + pz * pz);
        final double facing = len < 1e-6 ? 0.0 : Math.abs((dx * px + dy * py + dz * pz) / len);
        final double near = Math.clamp(len / (1.5 + r * 0.15), 0.06, 1.0);
        // The view-angle factor runs from 0.5 head-on to 1.0 at the limb. It is multiplied by a
        // distance fade with divisor 1.5+0.15r, floored at 0.06.
        final double k = (0.5 + 0.5 * Math.pow(1.0 - facing, 1.2)) * near
                * (fade == null ? 1.0 : fade.at(polar, az));
        vert(v, m, px, py, pz, u, vv, rgb, alpha * k);
    }

    /** A wavy wall rising from the ward's footprint along the inside of the
     *  sphere of radius {@code r}, skipping columns with no ground. */
    static void wall(final VertexConsumer v, final Matrix4f m, final Vec3 camera, final Vec3 world,
            final double r, final UndertowWardTerrain ground, final double height, final double level,
            final int rgb, final double alpha, final double t, final int seed, final double vOff) {
        if (alpha <= 0.004 || height <= 0.05) {
            return;
        }
        // footTop is read at indices 0..71, one sample per 5° step, with index i at angle i·2π/72.
        final int n = 72;
        // Seed-derived phases and slow drift speeds for the two sine waves in column. Wards with
        // different seeds ripple differently, but each one stays consistent from frame to frame.
        final double p1 = ArtsGeometry.hash(seed, 900) * 6.283;
        final double p2 = ArtsGeometry.hash(seed, 901) * 6.283;
        final double s1 = 0.03 + 0.02 * ArtsGeometry.hash(seed, 902);
        final double s2 = 0.02 + 0.02 * ArtsGeometry.hash(seed, 903);
        final double[] p = COL[0], q = COL[1];
        for (int i = 0; i < n; i++) {
            // For the last segment j wraps to 0, so the wall closes around the full circle.
            final int j = (i + 1) % n;
            final double g0 = ground.footTop[i];
            final double g1 = ground.footTop[j];
            // A gap in the ground at either end drops the whole segment rather than bridging it.
            if (Double.isNaN(g0) || Double.isNaN(g1)) {
                continue;
            }
            // p and q hold the segment's two edge columns. Both are rebuilt for every segment, so
            // each column is evaluated twice per frame.
            column(p, camera, world, r, g0, i * Math.PI * 2.0 / n, height, level, alpha, t, p1, p2, s1, s2);
            column(q, camera, world, r, g1, (i + 1) * Math.PI * 2.0 / n, height, level, alpha, t, p1, p2, s1, s2);
            final double u0 = (double) i / n * 18.0;
            final double u1 = (double) (i + 1) / n * 18.0;
            // Lower strip, bottom to middle: the bottom alpha is 70% of the column's, and texture
            // v runs from vOff+1 to vOff+0.45.
            vert(v, m, p[0], p[1], p[2], u0, vOff + 1.0, rgb, p[9] * 0.7);
            vert(v, m, p[3], p[4], p[5], u0, vOff + 0.45, rgb, p[9]);
            vert(v, m, q[3], q[4], q[5], u1, vOff + 0.45, rgb, q[9]);
            vert(v, m, q[0], q[1], q[2], u1, vOff + 1.0, rgb, q[9] * 0.7);
            // Upper strip, middle to top: alpha reaches 0 at the top edge, so the wall fades out
            // upward, and v runs from vOff+0.45 to vOff.
            vert(v, m, p[3], p[4], p[5], u0, vOff + 0.45, rgb, p[9]);
            vert(v, m, p[6], p[7], p[8], u0, vOff, rgb, 0.0);
            vert(v, m, q[6], q[7], q[8], u1, vOff, rgb, 0.0);
            vert(v, m, q[3], q[4], q[5], u1, vOff + 0.45, rgb, q[9]);
        }
    }

    /** Scratch for {@link #wall}: bottom, middle and top xyz, then alpha. */
    private static final double[][] COL = new double[2][10];

    private static void column(final double[] o, final Vec3 camera, final Vec3 world, final double r,
            final double g, final double ang, final double height, final double level, final double alpha,
            final double t, final double p1, final double p2, final double s1, final double s2) {
        // The first factor lies in [0,1] and the second in [0.2,1], so h stays between 0.72 and
        // 1.0 times height. The waves have three and five lobes around the ring.
        double h = height * (0.72 + 0.28 * (0.5 + 0.5 * Math.sin(3.0 * ang + t * s1 + p1))
                * (0.6 + 0.4 * Math.sin(5.0 * ang - t * s2 + p2)));
        // level is measured above world.y and caps the top. With the ground 1 below the centre
        // (g−world.y = −1) and level 0.5, h is capped at 1.5. It is never below 0.02.
        h = Math.max(0.02, Math.min(h, level - (g - world.y)));
        final double c = Math.cos(ang);
        final double s = Math.sin(ang);
        // Heights here are relative to the ward centre, which is what the sphere-slice radius
        // below needs. Any height beyond r gives a slice radius of 0.
        final double y0 = g - world.y;
        final double y1 = y0 + h * 0.55;
        final double y2 = y0 + h;
        // Horizontal radius of the sphere slice at each height.
        final double r0 = Math.sqrt(Math.max(0.0, r * r - y0 * y0));
        final double r1 = Math.sqrt(Math.max(0.0, r * r - y1 * y1));
        final double r2 = Math.sqrt(Math.max(0.0, r * r - y2 * y2));
        // Subtracting the camera here puts the emitted positions in the same camera-relative space
        // as the other shapes.
        final double bx = world.x - camera.x;
        final double by = world.y - camera.y;
        final double bz = world.z - camera.z;
        o[0] = bx + c * r0;
        // The bottom edge sits 0.03 above the ground so it does not lie flush on the surface.
        o[1] = by + y0 + 0.03;
        o[2] = bz + s * r0;
        o[3] = bx + c * r1;
        o[4] = by + y1;
        o[5] = bz + s * r1;
        o[6] = bx + c * r2;
        o[7] = by + y2;
        o[8] = bz + s * r2;
        // The column's alpha is taken at the middle vertex. Facing uses the horizontal outward
        // normal (c,0,s), giving a view-angle factor from 0.4 head-on to 1.0 edge-on. The distance
        // fade is (len−0.8)/3 clamped to 0.15..1, so len=2.3 gives 0.5.
        final double len = Math.sqrt(o[3] * o[3] + o[4] * o[4] + o[5] * o[5]);
        final double facing = len < 1e-6 ? 0.0 : Math.abs((c * o[3] + s * o[5]) / len);
        o[9] = alpha * (0.4 + 0.6 * Math.pow(1.0 - facing, 1.3)) * Math.clamp((len - 0.8) / 3.0, 0.15, 1.0);
    }

    /** A ring laid on the terrain; vertices with no ground under them are transparent. */
    static void groundRing(final VertexConsumer v, final Matrix4f m, final Vec3 camera, final Vec3 world,
            final Heights ground, final Radius radius, final double width, final int segments,
            final int rgb, final double alpha, final double uOff, final double uRep, final double lift) {
        if (alpha <= 0.004) {
            return;
        }
        for (int i = 0; i < segments; i++) {
            final double a0 = i * Math.PI * 2.0 / segments;
            final double a1 = (i + 1) * Math.PI * 2.0 / segments;
            final double r0 = radius.at(a0);
            final double r1 = radius.at(a1);
            // A segment is skipped only when both ends have a radius of 0.05 or less. A ring that
            // shrinks to nothing on one side still tapers across the segment.
            if (r0 <= 0.05 && r1 <= 0.05) {
                continue;
            }
            final double u0 = uOff + (double) i / segments * uRep;
            final double u1 = uOff + (double) (i + 1) / segments * uRep;
            // The inner edge is clamped at 0 so a wide stroke on a small radius does not cross the
            // centre. v is 0 on the inner edge and 1 on the outer.
            ringCorner(v, m, camera, world, ground, Math.max(0.0, r0 - width / 2.0), a0, u0, 0.0, rgb, alpha, lift);
            ringCorner(v, m, camera, world, ground, r0 + width / 2.0, a0, u0, 1.0, rgb, alpha, lift);
            ringCorner(v, m, camera, world, ground, r1 + width / 2.0, a1, u1, 1.0, rgb, alpha, lift);
            ringCorner(v, m, camera, world, ground, Math.max(0.0, r1 - width / 2.0), a1, u1, 0.0, rgb, alpha, lift);
        }
    }

    private static void ringCorner(final VertexConsumer v, final Matrix4f m, final Vec3 camera, final Vec3 c,
            final Heights ground, final double r, final double ang, final double u, final double vv,
            final int rgb, final double alpha, final double lift) {
        final double x = c.x + Math.cos(ang) * r;
        final double z = c.z + Math.sin(ang) * r;
        // Each corner samples the ground on its own, so the ring steps with the terrain.
        final double top = ground.at(x, z);
        final boolean found = !Double.isNaN(top);
        final double px = x - camera.x;
        // A corner with no ground stays at the ward's height with alpha 0 instead of being
        // dropped. Every segment still emits four vertices, and the quad fades toward that corner.
        final double py = (found ? top : c.y) + lift - camera.y;
        final double pz = z - camera.z;
        // The distance fade is (distance−0.8)/2.5 clamped to 0.2..1, so a corner 2.05 away gets
        // 0.5.
        final double near = Math.clamp((Math.sqrt(px * px + py * py + pz * pz) - 0.8) / 2.5, 0.2, 1.0);
        vert(v, m, px, py, pz, u, vv, rgb, found ? alpha * near : 0.0);
    }

    /** A round sheet draped over the terrain, its texture rotated by {@code angle}. */
    static void groundSheet(final VertexConsumer v, final Matrix4f m, final Vec3 camera, final Vec3 world,
            final Heights ground, final double radius, final double angle, final double rep,
            final double uOff, final double vOff, final int rgb, final double alpha) {
        if (alpha <= 0.004 || radius <= 0.1) {
            return;
        }
        // The grid grows with the radius and is clamped to 4..22 cells per side. The cast
        // truncates, so radius 5 gives a 7×7 grid.
        final int grid = (int) Math.clamp(radius * 1.4, 4.0, 22.0);
        final double c = Math.cos(angle);
        final double s = Math.sin(angle);
        // One quad per cell. Corners shared with neighbouring cells are recomputed, so the ground
        // is queried four times per cell.
        for (int x = 0; x < grid; x++) {
            for (int z = 0; z < grid; z++) {
                sheetCorner(v, m, camera, world, ground, radius, c, s, (double) x / grid, (double) z / grid,
                        rep, uOff, vOff, rgb, alpha);
                sheetCorner(v, m, camera, world, ground, radius, c, s, (double) x / grid, (double) (z + 1) / grid,
                        rep, uOff, vOff, rgb, alpha);
                sheetCorner(v, m, camera, world, ground, radius, c, s, (double) (x + 1) / grid,
                        (double) (z + 1) / grid, rep, uOff, vOff, rgb, alpha);
                sheetCorner(v, m, camera, world, ground, radius, c, s, (double) (x + 1) / grid, (double) z / grid,
                        rep, uOff, vOff, rgb, alpha);
            }
        }
    }

    private static void sheetCorner(final VertexConsumer v, final Matrix4f m, final Vec3 camera, final Vec3 c,
            final Heights ground, final double radius, final double co, final double si,
            final double u, final double w, final double rep, final double uOff, final double vOff,
            final int rgb, final double alpha) {
        // Grid fractions 0..1 map to -1..1, so the sheet covers a square of side 2·radius centred
        // on the ward.
        final double lu = u * 2.0 - 1.0;
        final double lw = w * 2.0 - 1.0;
        final double wx = c.x + lu * radius;
        final double wz = c.z + lw * radius;
        final double top = ground.at(wx, wz);
        final boolean found = !Double.isNaN(top);
        final double px = wx - camera.x;
        // The sheet sits 0.05 above the ground. Corners with no ground get alpha 0, as in
        // ringCorner.
        final double py = (found ? top : c.y) + 0.05 - camera.y;
        final double pz = wz - camera.z;
        // Fade the square grid into a disc.
        final double reach = Math.sqrt(lu * lu + lw * lw);
        // reach is 1 on the inscribed circle and √2 at the square's corners. smooth's argument
        // reaches 1 at reach 0.82 and is negative outside the circle.
        final double round = ArtsGeometry.smooth((1.0 - reach) / 0.18);
        // The distance fade is (distance−1.2)/3.5 clamped to 0.25..1.
        final double near = Math.clamp((Math.sqrt(px * px + py * py + pz * pz) - 1.2) / 3.5, 0.25, 1.0);
        // Only the texture turns by angle; the geometry stays axis-aligned. The factor 0.5·rep
        // makes the texture repeat rep times across the diameter, centred on (uOff, vOff).
        final double tu = (lu * co - lw * si) * 0.5 * rep;
        final double tw = (lu * si + lw * co) * 0.5 * rep;
        vert(v, m, px, py, pz, uOff + tu, vOff + tw, rgb, found ? alpha * round * near : 0.0);
    }

    /** Travelling surface bumps used by {@link #blob}; zero at the poles. */
    static double lump(final double polar, final double az, final double t, final int seed) {
        final double s1 = ArtsGeometry.hash(seed, 1) * 6.283;
        final double s2 = ArtsGeometry.hash(seed, 2) * 6.283;
        // The magnitude is at most sin(polar)·(0.55+0.45) ≤ 1, so a warp of w keeps the radius
        // within r·(1±w). The two waves drift at different rates and tilt in opposite polar
        // directions.
        return Math.sin(polar) * (0.55 * Math.sin(3.0 * az + 2.0 * polar + t * 0.9 + s1)
                + 0.45 * Math.sin(5.0 * az - 3.0 * polar - t * 1.3 + s2));
    }

    /** A sphere whose radius is warped by {@link #lump}. */
    static void blob(final VertexConsumer v, final Matrix4f m, final Vec3 c, final double r,
            final int lat, final int lon, final int rgb, final double alpha,
            final double uOff, final double vOff, final double t, final int seed, final double warp) {
        if (alpha <= 0.004 || r <= 0.001) {
            return;
        }
        // lat rows run pole to pole and lon columns run around the sphere. Each quad computes its
        // four corners independently.
        for (int y = 0; y < lat; y++) {
            for (int x = 0; x < lon; x++) {
                corner(v, m, c, r, x, y, lat, lon, rgb, alpha, uOff, vOff, t, seed, warp);
                corner(v, m, c, r, x, y + 1, lat, lon, rgb, alpha, uOff, vOff, t, seed, warp);
                corner(v, m, c, r, x + 1, y + 1, lat, lon, rgb, alpha, uOff, vOff, t, seed, warp);
                corner(v, m, c, r, x + 1, y, lat, lon, rgb, alpha, uOff, vOff, t, seed, warp);
            }
        }
    }

    private static void corner(final VertexConsumer v, final Matrix4f m, final Vec3 c, final double r,
            final int x, final int y, final int lat, final int lon, final int rgb, final double alpha,
            final double uOff, final double vOff, final double t, final int seed, final double warp) {
        // y=0 is the top pole and y=lat the bottom. Because lump vanishes at the poles, the pole
        // vertices stay together and no hole opens there.
        final double polar = Math.PI * y / lat;
        final double az = 2.0 * Math.PI * x / lon;
        final double sp = Math.sin(polar);
        final double nx = sp * Math.cos(az);
        final double ny = Math.cos(polar);
        final double nz = sp * Math.sin(az);
        final double w = 1.0 + warp * lump(polar, az, t, seed);
        final double px = c.x + nx * r * w, py = c.y + ny * r * w, pz = c.z + nz * r * w;
        final double len = Math.sqrt(px * px + py * py + pz * pz);
        final double facing = len < 1e-6 ? 0.0 : Math.abs((nx * px + ny * py + nz * pz) / len);
        // The view-angle factor runs from 0.45 to 1.0, and the distance fade uses divisor
        // 1.2+0.4r.
        final double rim = 0.45 + 0.55 * Math.pow(1.0 - facing, 1.3);
        final double near = Math.clamp(len / (1.2 + r * 0.4), 0.05, 1.0);
        // u runs from 0 to 2 around the sphere, so the texture repeats twice, and v runs from 0 to
        // 1 from top to bottom.
        vert(v, m, px, py, pz, uOff + (double) x / lon * 2.0, vOff + (double) y / lat, rgb, alpha * rim * near);
    }

    /** An elliptical cap on a sphere around {@code axis}, stretched toward
     *  {@code stretch}, with a ragged fading edge. */
    static void patch(final VertexConsumer v, final Matrix4f m, final Vec3 c, final Vec3 axis, final Vec3 stretch,
            final double r, final double along, final double across, final int rings, final int segments,
            final int rgb, final double alpha, final int seed) {
        if (alpha <= 0.004 || r <= 0.001 || along <= 0.001 || across <= 0.001) {
            return;
        }
        final Vec3 n = axis.normalize();
        // Projecting stretch onto the plane perpendicular to n gives the major axis a. When
        // stretch is parallel to the axis, any perpendicular is used instead.
        Vec3 a = stretch.subtract(n.scale(stretch.dot(n)));
        a = a.lengthSqr() < 1e-6 ? ArtsGeometry.perpendicular(n) : a.normalize();
        final Vec3 b = n.cross(a);
        // Seed-derived phases fix the shape of the ragged edge for a given seed.
        final double p1 = ArtsGeometry.hash(seed, 1) * 6.283;
        final double p2 = ArtsGeometry.hash(seed, 2) * 6.283;
        final double p3 = ArtsGeometry.hash(seed, 3) * 6.283;
        // Ring 0 is the cap centre and ring `rings` is its edge. The innermost quads collapse to
        // the axis point at one end.
        for (int i = 0; i < rings; i++) {
            for (int j = 0; j < segments; j++) {
                patchCorner(v, m, c, n, a, b, r, along, across, i, j, rings, segments, rgb, alpha, p1, p2, p3);
                patchCorner(v, m, c, n, a, b, r, along, across, i + 1, j, rings, segments, rgb, alpha, p1, p2, p3);
                patchCorner(v, m, c, n, a, b, r, along, across, i + 1, j + 1, rings, segments, rgb, alpha, p1, p2,
                        p3);
                patchCorner(v, m, c, n, a, b, r, along, across, i, j + 1, rings, segments, rgb, alpha, p1, p2, p3);
            }
        }
    }

    private static void patchCorner(final VertexConsumer v, final Matrix4f m, final Vec3 c, final Vec3 n,
            final Vec3 a, final Vec3 b, final double r, final double along, final double across,
            final int i, final int j, final int rings, final int segments, final int rgb, final double alpha,
            final double p1, final double p2, final double p3) {
        // tr runs from 0 at the centre to 1 on the edge. With along=0.5 and across=0.25, the edge
        // reaches 0.5 rad toward a (az=0) and 0.25 rad toward b (az=π/2).
        final double tr = (double) i / rings;
        final double az = j * Math.PI * 2.0 / segments;
        final double ca = Math.cos(az);
        final double sa = Math.sin(az);
        // Angular radius of the ellipse in this direction.
        final double reach = 1.0 / Math.sqrt(ca * ca / (along * along) + sa * sa / (across * across));
        final double polar = tr * reach;
        final double sp = Math.sin(polar);
        final double cp = Math.cos(polar);
        // The direction is cos(polar) along n plus sin(polar) around the ring spanned by a and b,
        // the same construction as bandCorner.
        final double dx = n.x * cp + (a.x * ca + b.x * sa) * sp;
        final double dy = n.y * cp + (a.y * ca + b.y * sa) * sp;
        final double dz = n.z * cp + (a.z * ca + b.z * sa) * sp;
        final double px = c.x + dx * r, py = c.y + dy * r, pz = c.z + dz * r;
        final double len = Math.sqrt(px * px + py * py + pz * pz);
        final double facing = len < 1e-6 ? 0.0 : Math.abs((dx * px + dy * py + dz * pz) / len);
        // rag lies in [-1,1] and mixes three-, five- and eight-lobed waves around the edge.
        final double rag = 0.5 * Math.sin(3.0 * az + p1) + 0.3 * Math.sin(5.0 * az + p2)
                + 0.2 * Math.sin(8.0 * az + p3);
        // The fade width is 0.4+0.16·rag, between 0.24 and 0.56. Alpha is full until 1−tr falls
        // below that width and then eases to 0 at the edge.
        final double edge = ArtsGeometry.smooth((1.0 - tr) / Math.max(0.12, 0.4 + 0.16 * rag));
        final double near = Math.clamp(len / 1.5, 0.05, 1.0);
        // Texture coordinates project the cap onto a disc centred at (0.5,0.5). Alpha also carries
        // a distance fade (len/1.5) and a view-angle factor from 0.45 to 1.0.
        vert(v, m, px, py, pz, 0.5 + sp * ca * 0.5, 0.5 + sp * sa * 0.5, rgb,
                alpha * edge * near * (0.45 + 0.55 * Math.pow(1.0 - facing, 1.3)));
    }

    /** A camera-facing glow that fades as it nears the camera, never below {@code floor}. */
    static void light(final VertexConsumer v, final Matrix4f m, final Quaternionf cam, final Vec3 at,
            final double size, final int rgb, final double alpha, final double floor) {
        // at is camera-relative, so its length is the distance: 1.5 gives 0.5, and anything under
        // 0.6 gives 0 unless raised by floor.
        final double near = Math.max(floor, Math.clamp((at.length() - 0.6) / 1.8, 0.0, 1.0));
        if (alpha * near <= 0.004 || size <= 0.0) {
            return;
        }
        // A square billboard turned by cam, with alpha capped at 1 before narrowing to float.
        FireGeometry.billboard(v, m, at, cam, size, size, 0.0, 0, 1, rgb, (float) Math.min(1.0, alpha * near));
    }

    /** Quadratic Bézier point at {@code q}. */
    static Vec3 bezier(final Vec3 a, final Vec3 b, final Vec3 c, final double q) {
        // q=0 returns a, q=1 returns c, and q=0.5 returns 0.25a+0.5b+0.25c.
        final double r = 1.0 - q;
        return a.scale(r * r).add(b.scale(2.0 * r * q)).add(c.scale(q * q));
    }

    /** Last result of {@link #face} / {@link #surfacing}: point xyz [0..2],
     *  face normal [3..5], strength [6]. */
    static final double[] HIT = new double[7];

    /**
     * Unlike solid, this tests whether the block renders as a solid opaque cube rather than
     * whether it has collision. It also reports open when no level is loaded.
     */
    static boolean open(final BlockPos pos) {
        final ClientLevel level = Minecraft.getInstance().level;
        return level == null || !level.getBlockState(pos).isSolidRender(level, pos);
    }

    /** Picks the exposed face of {@code pos} that best faces {@code eye}
     *  (preferring the top) and writes it to {@link #HIT}. */
    static boolean face(final BlockPos pos, final Vec3 eye) {
        final ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            return false;
        }
        // best stays null when all six neighbours are solid-render cubes. face then returns false
        // and leaves HIT unchanged.
        Direction best = null;
        double score = Double.NEGATIVE_INFINITY;
        for (final Direction d : FACES) {
            CURSOR.setWithOffset(pos, d);
            if (level.getBlockState(CURSOR).isSolidRender(level, CURSOR)) {
                continue;
            }
            // Centre of face d on the block.
            final double fx = pos.getX() + 0.5 + d.getStepX() * 0.5;
            final double fy = pos.getY() + 0.5 + d.getStepY() * 0.5;
            final double fz = pos.getZ() + 0.5 + d.getStepZ() * 0.5;
            // The signed distance of the eye in front of the face's plane, measured along its
            // outward normal.
            final double in = (eye.x - fx) * d.getStepX() + (eye.y - fy) * d.getStepY() + (eye.z - fz) * d.getStepZ();
            // Faces the eye is in front of score 100+in, plus 50 for the top, so any of them beats
            // a face it is behind. Example: an eye 2 in front of the north face and 0.3 above the
            // top gives north 102 and top 150.3, so the top wins. When no face is in front, the
            // least-negative one wins.
            final double s = in > 0.0 ? 100.0 + in + (d == Direction.UP ? 50 : 0) : in;
            if (s > score) {
                score = s;
                best = d;
            }
        }
        if (best == null) {
            return false;
        }
        // HIT is written only on success, with a fixed strength of 1.
        HIT[3] = best.getStepX();
        HIT[4] = best.getStepY();
        HIT[5] = best.getStepZ();
        HIT[0] = pos.getX() + 0.5 + HIT[3] * 0.5;
        HIT[1] = pos.getY() + 0.5 + HIT[4] * 0.5;
        HIT[2] = pos.getZ() + 0.5 + HIT[5] * 0.5;
        HIT[6] = 1.0;
        return true;
    }

    /** When {@code world} is inside an opaque block, walks the voxel grid
     *  toward {@code eye} to the first open block and writes the exit point
     *  to {@link #HIT} ({@code HIT[6]} stays 0 when none is found in reach).
     *  Returns false only when the point is not buried or no level is loaded. */
    static boolean surfacing(final Vec3 world, final Vec3 eye) {
        final ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            return false;
        }
        int x = (int) Math.floor(world.x);
        int y = (int) Math.floor(world.y);
        int z = (int) Math.floor(world.z);
        CURSOR.set(x, y, z);
        // A point that is not inside a solid-render block returns false and leaves HIT unchanged.
        if (!level.getBlockState(CURSOR).isSolidRender(level, CURSOR)) {
            return false;
        }
        double dx = eye.x - world.x;
        double dy = eye.y - world.y;
        double dz = eye.z - world.z;
        final double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // Strength is cleared before every later return, so HIT[6] tells whether this call wrote
        // the point and normal. Until then, the other slots keep the previous result.
        HIT[6] = 0.0;
        // When the eye is within 0.6 there is nothing to march through.
        if (len < 0.6) {
            return true;
        }
        dx /= len;
        dy /= len;
        dz /= len;
        // A zero component gets step -1, but its boundary distance is infinite, so that axis is
        // never chosen.
        final int sx = dx > 0.0 ? 1 : -1;
        final int sy = dy > 0.0 ? 1 : -1;
        final int sz = dz > 0.0 ? 1 : -1;
        final double inf = Double.POSITIVE_INFINITY;
        // The distance along the unit ray to the first cell boundary on each axis: world.x=3.25
        // with dx=1 gives tx=0.75. After that, each further boundary on the axis lies dd = 1/|d|
        // farther on.
        double tx = Math.abs(dx) < 1e-9 ? inf : (sx > 0 ? x + 1 - world.x : world.x - x) / Math.abs(dx);
        double ty = Math.abs(dy) < 1e-9 ? inf : (sy > 0 ? y + 1 - world.y : world.y - y) / Math.abs(dy);
        double tz = Math.abs(dz) < 1e-9 ? inf : (sz > 0 ? z + 1 - world.z : world.z - z) / Math.abs(dz);
        final double ddx = Math.abs(dx) < 1e-9 ? inf : 1.0 / Math.abs(dx);
        final double ddy = Math.abs(dy) < 1e-9 ? inf : 1.0 / Math.abs(dy);
        final double ddz = Math.abs(dz) < 1e-9 ? inf : 1.0 / Math.abs(dz);
        // The march stops 0.4 short of the eye and never goes beyond 5 blocks.
        final double reach = Math.min(5.0, len - 0.4);
        int k = 0;
        // k counts the solid cells passed through. After 24 the march gives up with HIT[6] still
        // 0.
        while (k < 24) {
            final double t;
            final int axis;
            // Crosses whichever cell boundary is nearest, recording the crossing distance t and
            // the axis that was crossed.
            if (tx <= ty && tx <= tz) {
                t = tx;
                tx += ddx;
                x += sx;
                axis = 0;
            } else if (ty <= tz) {
                t = ty;
                ty += ddy;
                y += sy;
                axis = 1;
            } else {
                t = tz;
                tz += ddz;
                z += sz;
                axis = 2;
            }
            // A crossing beyond reach ends the search with strength 0.
            if (t > reach) {
                return true;
            }
            CURSOR.set(x, y, z);
            if (level.getBlockState(CURSOR).isSolidRender(level, CURSOR)) {
                k++;
                continue;
            }
            // The exit point lies on the boundary between the last solid cell and this open one.
            // The normal points along the step, out of the solid block toward the open cell.
            HIT[0] = world.x + dx * t;
            HIT[1] = world.y + dy * t;
            HIT[2] = world.z + dz * t;
            HIT[3] = axis == 0 ? sx : 0.0;
            HIT[4] = axis == 1 ? sy : 0.0;
            HIT[5] = axis == 2 ? sz : 0.0;
            // Strength falls with the distance travelled: t=1.5 gives 0.75, and t of 4.8 or more
            // gives 0.2.
            HIT[6] = Math.clamp(1.0 - t / 6.0, 0.2, 1.0);
            return true;
        }
        return true;
    }

}
