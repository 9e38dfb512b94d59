/*
 * Draws the client-side visuals for a three-part effect chosen by the frame's part number: an aura
 * around its holder, a weight on a target, and a falling spike. The renderer asks passes which
 * pass numbers the current part uses, then calls draw once per pass, and draw hands off to aura,
 * weight or spike, which switch on the pass and emit quads in camera-relative coordinates.
 * Per-effect state lives in the eased map keyed by effect id. frame updates it each frame through
 * ease (parts 0 and 1) or hold (part 2), and state creates it on demand if draw runs first. The
 * newest map records the latest spike born per target so an older spike's lingering arcs can give
 * way, frame also fires one-time camera shakes and sweeps stale entries, and tick spawns one burst
 * of block particles where the spike lands.
 */
package dev.arcana.magic.arts.client.emperor;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.magic.arts.ArtsVisuals;
import dev.arcana.magic.arts.client.ArtsCharge;
import dev.arcana.magic.arts.client.ArtsFrame;
import dev.arcana.magic.arts.client.ArtsGeometry;
import dev.arcana.magic.arts.client.ArtsLook;
import dev.arcana.magic.arts.client.ArtsPhoton;
import dev.arcana.magic.arts.client.ArtsShake;
import dev.arcana.magic.fire.client.FireGeometry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * The Monarch's Pressure.
 *
 * AURA (part 0): a dark warped ground sheet under a violet dome, rolling wave
 * curtains, gold ground bands, a ring of gold tines and rising motes; other
 * viewers also see a skin and streaming tubes around the holder and a circlet
 * above its head.
 *
 * WEIGHT (part 1): ground cracks, falling rings and streaks around the target,
 * turning gold as the stage rises.
 *
 * SPIKE (part 2): rings falling onto the target, a ground shockwave and dust on
 * landing, and a bright flash; when the spike goes through, the rings shatter
 * and a gold arc band lingers around the target's waist.
 */
public final class MonarchsPressureLook implements ArtsLook {
    /**
     * Packed 0xRRGGBB colors, passed as the rgb argument of the vertex, ring and glow helpers and
     * blended with ArtsGeometry.mix.
     */
    private static final int VIOLET = 0x2A0F3D;
    private static final int PURPLE = 0x5A2A8A;
    private static final int GOLD = 0xE8C35A;
    private static final int BLACK = 0x07040B;
    private static final int PALE_GOLD = 0xFFF0C2;
    private static final int LILAC = 0xA47AD8;
    private static final int DUST = 0x645860;
    private static final int SIGIL_DARK = 0x0C0612;

    private static final int WAVES = 4;        // ground waves rolling while the aura lasts
    private static final int TINES = 12;       // base number of tines in the crown
    private static final int FIRST_WAVE = 28;  // length of the birth wave

    private static final double SLAM = 4.0;    // age at which the spike lands
    private static final double SLAM_SPREAD = 1.5;

    private static final int SHEET = 20;       // largest warped-sheet grid (cells per side)

    // scratch list for the curve points built each frame
    private final List<Vec3> points = new ArrayList<>(8);

    /**
     * Per-effect state kept between frames in the eased map: the aura and weight parts fill the
     * eased values through ease, the spike part fills the held position through hold, and sample
     * fills the sheet cache.
     */
    private static final class Eased {
        // the spike's held position and size
        double x, y, z;
        /**
         * placed turns true after the first hold; seen turns true once the target has been
         * observed alive.
         */
        boolean placed;
        /**
         * k and stage are eased copies of the effect vector's x and y, read by weight; height and
         * width hold the target's size for the spike.
         */
        double k, stage, height = 1.8, width = 0.6;
        // the ground under the character, eased so jumps and slopes don't snap it
        double floor, grounded;
        // when the spike's target was lost, NaN while it stands
        double lost = Double.NaN;
        /**
         * radius and tines are eased copies read by the aura; last is the frame time of the latest
         * update, read for dt in ease and by the stale sweep in frame.
         */
        boolean seen;
        double radius, tines, last;
        // the warped sheet: cached per frame time and placement
        double[] heights;
        /**
         * grid is the cell count per side of the cached sheet; heights holds (grid + 1)² corner
         * heights, row-major by i.
         */
        int grid;
        /**
         * These fields are the cache key compared exactly in sample; sheetNow starts as NaN, so
         * the first comparison fails and forces a sample.
         */
        double sheetNow = Double.NaN, sheetX, sheetZ, sheetRadius, sheetFloor;
    }

    /**
     * Keyed by effect id; entries are created in ease or hold and dropped by the sweep in frame
     * once they go unupdated for more than 100 time units.
     */
    private final Map<UUID, Eased> eased = new HashMap<>();
    /** newest spike born per target (max-born wins). */
    private final Map<UUID, Double> newest = new HashMap<>();
    /**
     * Time of the last sweep; starting at NaN makes the distance check false, so the first
     * non-charging frame sweeps.
     */
    private double swept = Double.NaN;

    @Override
    public int passes(ArtsFrame f) {
        // While charging, the charge visuals use their own pass set. Otherwise each mask lists
        // exactly the pass numbers handled by the matching part's switch below, and a part outside
        // 0–2 draws nothing.
        if (f.charging()) return ArtsCharge.PASSES;
        return switch (f.part()) {
            case 0 -> ArtsGeometry.mask(0, 4, 2, 9, 13, 14, 15, 22);
            case 1 -> ArtsGeometry.mask(0, 2, 13, 14);
            case 2 -> ArtsGeometry.mask(0, 2, 13, 14);
            default -> 0;
        };
    }

    @Override
    public void draw(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        // Charging frames use the shared charge drawing with this effect's two colors and skip the
        // part visuals entirely.
        if (f.charging()) {
            ArtsCharge.draw(pass, v, m, f, PURPLE, SIGIL_DARK);
            return;
        }
        switch (f.part()) {
            case 0 -> aura(pass, v, m, f);
            case 1 -> weight(pass, v, m, f);
            case 2 -> spike(pass, v, m, f);
            default -> {}
        }
    }

    // -- noise & ground -------------------------------------------------------

    /** Fractional part, for scrolling texture offsets. */
    private static double wrap(double x) {
        // Example: 2.3 gives 0.3 and -0.25 gives 0.75, so scrolling offsets stay in [0, 1) however
        // large the time grows.
        return x - Math.floor(x);
    }

    /**
     * The ground surface under the feet, the feet height if they stand inside a
     * solid block, or NaN if nothing is found.
     */
    private static double floor(Vec3 feet) {
        // Probes from 1.47 below the feet; the code treats a result equal to the probe height as
        // nothing found, so any other value is taken as the surface.
        double y = ArtsGeometry.ground(feet.x, feet.y - 1.47, feet.z);
        if (y != feet.y - 1.47) return y;
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return Double.NaN;
        // Fallback: if the block a quarter below the feet has a collision shape, the feet are
        // inside solid ground and their own height is used; with no level loaded the result is
        // NaN.
        BlockPos at = BlockPos.containing(feet.x, feet.y - 0.25, feet.z);
        return level.getBlockState(at).getCollisionShape(level, at).isEmpty() ? Double.NaN : feet.y;
    }

    /** 1 standing on the ground → 0 lifted far above it. */
    private static double groundedAt(double lift, double from, double fade) {
        // A NaN lift, meaning no floor, counts as fully lifted. The ramp argument is (lift - from)
        // / fade: ease passes from 4 and fade 3.5 for the aura, so a lift of 5.75 gives 0.5, while
        // weight and spike use 1.5 and 2.5.
        return Double.isNaN(lift) ? 0 : 1 - ArtsGeometry.smooth((lift - from) / fade);
    }

    /** Ground at (x,z) near the given floor — the floor itself if none is found. */
    private static double terrain(double x, double z, double supportY) {
        // Three tries: a probe from 1.47 below the support height, then one from 0.53 above it,
        // then the support height itself; a miss is again a result equal to its probe height.
        double y = ArtsGeometry.ground(x, supportY - 1.47, z);
        if (y != supportY - 1.47) return y;
        y = ArtsGeometry.ground(x, supportY + 0.53, z);
        return y != supportY + 0.53 ? y : supportY;
    }

    /**
     * Sample the ground heights into the sheet grid around (px, pz); skipped when
     * the same time and placement were already sampled.
     */
    private static void sample(Eased s, double px, double pz, double radius, double floor, double day) {
        // Grid cells per side grow with the radius, clamped to 4..SHEET and truncated: radius 6
        // gives 9, radius 2 gives 4, radius 20 gives 20.
        int n = (int) Math.clamp(radius * 1.5, 4, SHEET);
        // Exact equality on every input lets several passes in the same frame reuse one sample
        // instead of probing the ground again.
        if (s.heights != null && s.sheetNow == day && s.grid == n
                && s.sheetX == px && s.sheetZ == pz && s.sheetRadius == radius && s.sheetFloor == floor) return;
        int w = n + 1;
        // The array only grows; a smaller grid reuses it and reads just the first (n + 1)² slots.
        if (s.heights == null || s.heights.length < w * w) s.heights = new double[w * w];
        double top = floor - 1.47;
        for (int i = 0; i <= n; i++) {
            for (int j = 0; j <= n; j++) {
                // fx and fz run from -1 to 1 across the grid and are later scaled by the radius.
                double fx = i * 2.0 / n - 1, fz = j * 2.0 / n - 1;
                double y = floor;
                // Corners farther than √1.25, about 1.12, from the center skip the probe and keep
                // the floor height.
                if (fx * fx + fz * fz < 1.25) {
                    double g = ArtsGeometry.ground(px + fx * radius, top, pz + fz * radius);
                    if (g != top) y = g;
                }
                // Every height is lifted 0.04 above the surface it was sampled from.
                s.heights[i * w + j] = y + 0.04;
            }
        }
        // The key is stored after the fill, so a later call with the same inputs returns early.
        s.grid = n;
        s.sheetNow = day;
        s.sheetX = px;
        s.sheetZ = pz;
        s.sheetRadius = radius;
        s.sheetFloor = floor;
    }

    // -- the warped sheet -----------------------------------------------------

    private static void sheet(VertexConsumer v, Matrix4f m, Vec3 camera, Eased s,
                              double angle, double scale, int rgb, double alpha) {
        // Draws the cached grid as one quad per cell. sample must have run first, since the grid,
        // center and radius are read from the cache rather than from arguments.
        if (alpha <= 0.004 || scale <= 0.01 || s.heights == null) return;
        // chop is the disc radius in grid units; the texture is scaled by 1/scale in sheetVertex,
        // so a smaller scale also shrinks the visible disc.
        double cosA = Math.cos(angle), sinA = Math.sin(angle), chop = 1.06 * scale, cell = 2.0 / s.grid;
        for (int i = 0; i < s.grid; i++) for (int j = 0; j < s.grid; j++) {
            double fx = i * cell - 1, fz = j * cell - 1, eps = cell;
            // nx and nz are the cell's coordinates nearest the center on each axis: its lower edge
            // when the cell is on the positive side, its upper edge when wholly negative, else 0
            // when it straddles the axis.
            double nx = fx > 0 ? fx : (fx + eps < 0 ? fx + eps : 0);
            double nz = fz > 0 ? fz : (fz + eps < 0 ? fz + eps : 0);
            // Cells whose nearest point lies outside the disc are skipped; at scale 1 the cell
            // starting at (0.9, 0.9) has 0.9² + 0.9² = 1.62, above 1.06² ≈ 1.12, and is dropped.
            if (nx * nx + nz * nz >= chop * chop) continue;
            // The corners (i,j), (i,j+1), (i+1,j+1), (i+1,j) form the cell's quad in order.
            sheetVertex(v, m, camera, s, i, j, cosA, sinA, scale, rgb, alpha);
            sheetVertex(v, m, camera, s, i, j + 1, cosA, sinA, scale, rgb, alpha);
            sheetVertex(v, m, camera, s, i + 1, j + 1, cosA, sinA, scale, rgb, alpha);
            sheetVertex(v, m, camera, s, i + 1, j, cosA, sinA, scale, rgb, alpha);
        }
    }

    private static void sheetVertex(VertexConsumer v, Matrix4f m, Vec3 camera, Eased s, int i, int j,
                                    double cosA, double sinA, double scale, int rgb, double alpha) {
        double fx = i * 2.0 / s.grid - 1, fz = j * 2.0 / s.grid - 1;
        double wx = s.sheetX + fx * s.sheetRadius - camera.x;
        // The index must match sample's layout: row i times (grid + 1) plus column j.
        double wy = s.heights[i * (s.grid + 1) + j] - camera.y;
        double wz = s.sheetZ + fz * s.sheetRadius - camera.z;
        // Dividing by scale maps the grid into texture space, so at scale 0.5 the texture and its
        // soft edge cover only half the grid.
        double tx = fx / scale, tz = fz / scale;
        // The texture coordinates rotate by angle around the center and are clamped to [0, 1].
        double ru = Math.clamp(0.5 + 0.5 * (tx * cosA + tz * sinA), 0, 1);
        double rv = Math.clamp(0.5 + 0.5 * (tz * cosA - tx * sinA), 0, 1);
        double chop = 1.06, soft = 0.08;
        // edge fades the disc rim over 0.08 texture units around radius 1.06.
        double edge = ArtsGeometry.smooth((chop - Math.sqrt(tx * tx + tz * tz)) / soft);
        double toEye = Math.sqrt(wx * wx + wy * wy + wz * wz);
        // Corners close to the eye dim: (toEye - 1.2) / 3.5 is clamped to [0.25, 1], so a corner 3
        // blocks away keeps about 0.51 of its alpha.
        double a = alpha * edge * Math.clamp((toEye - 1.2) / 3.5, 0.25, 1);
        FireGeometry.vertex(v, m, wx, wy, wz, (float) ru, (float) rv, rgb, (int) (Math.clamp(a, 0, 1) * 255));
    }

    // -- shared shapes --------------------------------------------------------

    /** Radius factor that wobbles a ring around its circumference over time. */
    private static double wobble(double angle, int s, double amount, double now) {
        // The two sines are weighted 0.6 and 0.4, so the factor stays within 1 ± amount, and an
        // amount of 0 gives exactly 1, a plain circle. The hash of s sets each ring's phases, and
        // now drifts the two terms in opposite directions.
        return 1 + amount * (0.6 * Math.sin(3 * angle + 6.2832 * ArtsGeometry.hash(s, 91) + now * 0.02)
                + 0.4 * Math.sin(5 * angle + 6.2832 * ArtsGeometry.hash(s, 92) - now * 0.015));
    }

    /** Fades geometry that comes close to the camera. */
    private static double near(double dx, double dy, double dz) {
        // Alpha factor from distance: 0.15 up to 0.8 blocks away, then rising linearly to 1 at 2.4
        // blocks; at 1.6 blocks it is 0.5.
        return Math.clamp((Math.sqrt(dx * dx + dy * dy + dz * dz) - 0.8) / 1.6, 0.15, 1);
    }

    /** Near-fade for a ring: measured from the camera to the ring's rim, not its center. */
    private static double ringNear(Vec3 at, double radius) {
        // at is camera-relative, so this is the horizontal gap from the camera to the rim; a
        // camera inside the ring gives a negative gap, which near squares away.
        double j = Math.sqrt(at.x * at.x + at.z * at.z) - radius;
        return near(j, at.y, 0);
    }

    /** Caps a glow's size so it never swallows the camera. */
    private static double room(Vec3 camera, double cap) {
        // The argument is a glow's camera-relative position: the size is its distance minus 1.2,
        // at least 0.3 and at most cap, so a glow 2 blocks away gets at most 0.8.
        return Math.min(cap, Math.max(0.3, camera.length() - 1.2));
    }

    /** A wobbling ring band laid on the terrain around a world-space center. */
    private static void groundBand(VertexConsumer v, Matrix4f m, ArtsFrame f, Vec3 center, double floor,
                                   double radius, double breadth, int around, int rgb, double alpha,
                                   double u0, double repeat, int seed, double chaos) {
        // center is in world space; every emitted point is made camera-relative by subtracting the
        // camera.
        if (alpha <= 0.004 || radius <= 0) return;
        Vec3 camera = f.camera;
        double px = center.x - camera.x, pz = center.z - camera.z, day = f.now;
        double inx = 0, inz = 0, outx = 0, outz = 0, y = 0, ju = 0;
        // around + 1 samples make around quads: the first sample only seeds the previous edge, and
        // the last repeats angle 2π to close the loop.
        for (int j = 0; j <= around; j++) {
            double t = (double) j / around, a = t * Math.PI * 2;
            double cx = Math.cos(a), cz = Math.sin(a);
            double d = radius * wobble(a, seed, chaos, day);
            // The inner radius stops at 0, so a band wider than its ring fills the middle instead
            // of folding over.
            double r0 = Math.max(0, d - breadth / 2), r1 = d + breadth / 2;
            double ix = px + cx * r0, iz = pz + cz * r0, ox = px + cx * r1, oz = pz + cz * r1;
            // Terrain is read once per sample at the band's center line and used for both edges,
            // lifted 0.06.
            double gy = terrain(center.x + cx * d, center.z + cz * d, floor) + 0.06 - camera.y;
            // u runs from u0 to u0 + repeat around the ring, tiling the texture repeat times.
            double u = u0 + t * repeat;
            if (j > 0) {
                // Each end of a quad takes its own near-camera fade.
                int a0 = (int) (Math.clamp(alpha * near(inx, y, inz), 0, 1) * 255);
                int a1 = (int) (Math.clamp(alpha * near(ix, gy, iz), 0, 1) * 255);
                FireGeometry.vertex(v, m, inx, y, inz, (float) ju, 0, rgb, a0);
                FireGeometry.vertex(v, m, outx, y, outz, (float) ju, 1, rgb, a0);
                FireGeometry.vertex(v, m, ox, gy, oz, (float) u, 1, rgb, a1);
                FireGeometry.vertex(v, m, ix, gy, iz, (float) u, 0, rgb, a1);
            }
            inx = ix; inz = iz; outx = ox; outz = oz; y = gy; ju = u;
        }
    }

    /**
     * A curtain rising from a wobbling ground ring, opaque at the base and fading
     * out toward its uneven crest.
     */
    private static void curtain(VertexConsumer v, Matrix4f m, ArtsFrame f, Vec3 center, double floor,
                                double radius, double height, int around, int rgb, double alpha,
                                double u0, int seed, double chaos) {
        if (alpha <= 0.004 || radius <= 0 || height <= 0.01) return;
        Vec3 camera = f.camera;
        double px = center.x - camera.x, pz = center.z - camera.z, day = f.now;
        // reed gives each seed its own crest phase.
        double reed = 6.2832 * ArtsGeometry.hash(seed, 93);
        double inx = 0, iny = 0, inz = 0, topy = 0, ju = 0;
        int ia = 0;
        for (int j = 0; j <= around; j++) {
            double t = (double) j / around, ang = t * Math.PI * 2;
            double cx = Math.cos(ang), cz = Math.sin(ang);
            double d = radius * wobble(ang, seed, chaos, day);
            double wx = px + cx * d, wz = pz + cz * d;
            double gy = terrain(center.x + cx * d, center.z + cz * d, floor) + 0.02 - camera.y;
            // The crest swings between 0.72 and 1.0 times height, with four bumps around the ring
            // drifting over time.
            double tipY = height * (0.72 + 0.28 * Math.sin(4 * ang + reed + day * 0.07));
            // brighter where the curtain is seen edge-on, fainter where it faces the camera
            double dist = Math.sqrt(wx * wx + gy * gy + wz * wz);
            // graze is the absolute cosine between the curtain's outward normal and the line of
            // sight, so rim runs from 0.45 when the curtain faces the camera to 1 when it is seen
            // edge-on.
            double graze = dist < 1e-6 ? 0 : Math.abs(cx * wx + cz * wz) / dist;
            double rim = 0.45 + 0.55 * Math.pow(1.0 - graze, 1.3);
            int a1 = (int) (Math.clamp(alpha * rim * near(wx, gy, wz), 0, 1) * 255);
            double u = u0 + t * 6.0;
            if (j > 0) {
                // Base vertices carry the computed alpha and crest vertices carry 0, so each quad
                // fades upward; the previous sample's values are carried in inx through ia.
                FireGeometry.vertex(v, m, inx, iny, inz, (float) ju, 1, rgb, ia);
                FireGeometry.vertex(v, m, inx, topy, inz, (float) ju, 0, rgb, 0);
                FireGeometry.vertex(v, m, wx, gy + tipY, wz, (float) u, 0, rgb, 0);
                FireGeometry.vertex(v, m, wx, gy, wz, (float) u, 1, rgb, a1);
            }
            inx = wx; iny = gy; inz = wz; topy = gy + tipY; ju = u; ia = a1;
        }
    }

    /** A flat tapering ribbon along a camera-relative spine, widened sideways in the horizontal plane. */
    private static void groundStrip(VertexConsumer v, Matrix4f m, List<Vec3> centers, double halfWidth,
                                    int rgb, double alpha) {
        int n = centers.size();
        // The points must already be camera-relative; fewer than two draw nothing.
        if (n < 2 || alpha <= 0.004) return;
        Vec3 pa = null, pb = null;
        double pu = 0;
        for (int i = 0; i < n; i++) {
            Vec3 p = centers.get(i);
            // The heading points to the next point, or from the previous one for the last point,
            // so every point has a direction.
            Vec3 dir = i < n - 1 ? centers.get(i + 1).subtract(p) : p.subtract(centers.get(i - 1));
            double L = Math.sqrt(dir.x * dir.x + dir.z * dir.z);
            // The sideways vector is the horizontal heading turned 90°; a vertical or zero step
            // falls back to the x axis.
            double rx = L < 1e-6 ? 1 : -dir.z / L, rz = L < 1e-6 ? 0 : dir.x / L;
            double t = (double) i / (n - 1);
            double w = halfWidth * (1 - 0.85 * t); // tapers toward the end
            Vec3 a = p.add(rx * w, 0, rz * w);
            Vec3 b = p.add(-rx * w, 0, -rz * w);
            if (i > 0) {
                ArtsGeometry.vertex(v, m, pa, pu, 0, rgb, alpha);
                ArtsGeometry.vertex(v, m, pb, pu, 1, rgb, alpha);
                // The far end of each quad dims by up to 60% toward the strip's end, while the
                // near end keeps full alpha.
                ArtsGeometry.vertex(v, m, b, t, 1, rgb, alpha * (1 - 0.6 * t));
                ArtsGeometry.vertex(v, m, a, t, 0, rgb, alpha * (1 - 0.6 * t));
            }
            pa = a; pb = b; pu = t;
        }
    }

    /** A ring arc between two angles around axis wn, thinning to points at both ends. */
    private static void arc(VertexConsumer v, Matrix4f m, Vec3 center, Vec3 wn, double radius, double width,
                            double angle0, double angle1, int segments, int rgb, double alpha, double u) {
        // Angles are in radians in the plane perpendicular to wn; a and b are two perpendicular
        // unit axes in that plane.
        if (alpha <= 0.004 || radius <= 0) return;
        Vec3 a = ArtsGeometry.perpendicular(wn.normalize());
        Vec3 b = wn.normalize().cross(a);
        for (int i = 0; i < segments; i++) {
            double t0 = (double) i / segments, t1 = (double) (i + 1) / segments;
            double adeg0 = angle0 + (angle1 - angle0) * t0, adeg1 = angle0 + (angle1 - angle0) * t1;
            // Width follows sqrt(sin(π t)): zero at both ends and full at the middle, while u
            // advances from u to u + 1 along the arc.
            double w0 = width * Math.sqrt(Math.sin(Math.PI * t0)) / 2;
            double w1 = width * Math.sqrt(Math.sin(Math.PI * t1)) / 2;
            Vec3 d0 = a.scale(Math.cos(adeg0)).add(b.scale(Math.sin(adeg0)));
            Vec3 d1 = a.scale(Math.cos(adeg1)).add(b.scale(Math.sin(adeg1)));
            ArtsGeometry.vertex(v, m, center.add(d0.scale(radius - w0)), u + t0, 0, rgb, alpha);
            ArtsGeometry.vertex(v, m, center.add(d0.scale(radius + w0)), u + t0, 1, rgb, alpha);
            ArtsGeometry.vertex(v, m, center.add(d1.scale(radius + w1)), u + t1, 1, rgb, alpha);
            ArtsGeometry.vertex(v, m, center.add(d1.scale(radius - w1)), u + t1, 0, rgb, alpha);
        }
    }

    /** A small random lean for a ring: its axis off straight-up by up to `maxLean`, rolled. */
    private static Vec3 tilt(int s, double maxLean) {
        // lean is up to maxLean radians from vertical and roll a full turn, both from the hash of
        // s; the vector has unit length, since its y is cos(lean) and its horizontal part has
        // length sin(lean).
        double lean = ArtsGeometry.hash(s, 61) * maxLean, roll = ArtsGeometry.hash(s, 62) * Math.PI * 2;
        return new Vec3(Math.sin(lean) * Math.cos(roll), Math.cos(lean), Math.sin(lean) * Math.sin(roll));
    }

    /** A rippling lat–lon ellipsoid skin at `center`, faded where it faces the camera. */
    private static void skin(VertexConsumer v, Matrix4f m, Vec3 center, double rxz, double ry, int rgb,
                             double alpha, double now, int s) {
        if (alpha <= 0.004 || rxz <= 0 || ry <= 0) return;
        // 8 latitude by 16 longitude quads make 512 vertices per skin; u0 scrolls the texture
        // slowly sideways and v0 faster vertically.
        int lat = 8, lon = 16;
        double u0 = wrap(ArtsGeometry.hash(s, 1) + now * 0.002), v0 = wrap(ArtsGeometry.hash(s, 2) + now * 0.025);
        double ph = ArtsGeometry.hash(s, 3) * Math.PI * 2;
        for (int la = 0; la < lat; la++) for (int lo = 0; lo < lon; lo++) {
            skinVertex(v, m, center, rxz, ry, lo, la, lat, lon, rgb, alpha, now, ph, u0, v0);
            skinVertex(v, m, center, rxz, ry, lo, la + 1, lat, lon, rgb, alpha, now, ph, u0, v0);
            skinVertex(v, m, center, rxz, ry, lo + 1, la + 1, lat, lon, rgb, alpha, now, ph, u0, v0);
            skinVertex(v, m, center, rxz, ry, lo + 1, la, lat, lon, rgb, alpha, now, ph, u0, v0);
        }
    }

    private static void skinVertex(VertexConsumer v, Matrix4f m, Vec3 center, double rxz, double ry,
                                   int lo, int la, int lat, int lon, int rgb, double alpha,
                                   double now, double ph, double u0, double v0) {
        // theta runs from 0 at the top pole to π at the bottom; g ripples the radius by up to 6%,
        // damped to nothing at both poles by sin(theta).
        double theta = Math.PI * la / lat, phi = 2 * Math.PI * lo / lon;
        double st = Math.sin(theta), ct = Math.cos(theta), cp = Math.cos(phi), sp = Math.sin(phi);
        double g = 1 + 0.06 * Math.sin(phi * 3 + theta * 3 + now * 0.06 + ph) * st;
        double px = center.x + st * cp * rxz * g, py = center.y + ct * ry * g, pz = center.z + st * sp * rxz * g;
        // Surface normal of the ellipsoid: dividing by the radii tilts it correctly for a
        // flattened or stretched shape.
        double nx = st * cp / rxz, ny = ct / ry, nz = st * sp / rxz;
        double nn = Math.sqrt(nx * nx + ny * ny + nz * nz), tt = Math.sqrt(px * px + py * py + pz * pz);
        // Because p is camera-relative, facing is the absolute cosine between normal and line of
        // sight; pow(1 - facing, 1.5) keeps the silhouette and fades the parts seen head-on.
        double facing = tt < 1e-6 || nn < 1e-9 ? 0 : Math.abs((nx * px + ny * py + nz * pz) / (nn * tt));
        // dimmer toward the bottom pole
        double round = 0.45 + 0.55 * ArtsGeometry.smooth((Math.PI - theta) / 1.4);
        // tt / 1.8 clamped to [0.08, 1] dims vertices within 1.8 blocks of the camera.
        double a = alpha * Math.pow(1 - facing, 1.5) * Math.clamp(tt / 1.8, 0.08, 1) * round;
        FireGeometry.vertex(v, m, px, py, pz, (float) (u0 + lo * 2.0 / lon), (float) (v0 + (double) la / lat),
                rgb, (int) (Math.clamp(a, 0, 1) * 255));
    }

    // -- the aura -------------------------------------------------------------

    private void aura(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        double pres = f.presence;
        if (pres <= 0.004) return;
        // state may create and fill the eased entry if frame has not yet run for this id.
        Eased e = state(f);
        double r = e.radius, age = Math.max(0, f.age), end = f.ending ? f.endProgress : 0;
        Vec3 local = f.body, world = f.world(local);
        // live dims everything tied to the ground as the holder is lifted off it.
        double floor = e.floor, tines = e.tines, grounded = e.grounded, live = pres * grounded;
        int s = f.seed(), tier = f.e.tier();
        double camDist = local.length();
        boolean self = f.ownView();
        // the crown fades in from 12.6 to 22.6
        double crownGate = ArtsGeometry.smooth((age - 12.6) / 10.0);
        switch (pass) {
            case 0 -> { // warped sheet + dome, wave curtains and the holder's skin
                // dissolve ramps with the ending; the same value raises the dome and lifts the
                // holder's skin and tubes.
                double dissolve = ArtsGeometry.smooth(end * 1.15);
                double afterlife = live * (1 - dissolve);
                if (afterlife > 0.004) {
                    // The sheet radius is 4% larger than the ring, and the scale divides that back
                    // out, so the drawn disc stays close to the ring.
                    sample(e, world.x, world.z, r * 1.04, floor, f.now);
                    sheet(v, m, f.camera, e, f.now * 0.0009 + 6.0 * ArtsGeometry.hash(s, 5),
                            (0.2 + 0.85 * ArtsGeometry.smooth(age / 18)) / 1.04,
                            BLACK, 0.15 * live * (1 - dissolve));
                    // The dome is centered at floor height in camera-relative terms and rises 3.5
                    // blocks as it dissolves.
                    Vec3 origin = new Vec3(local.x, floor - f.camera.y + 3.5 * dissolve, local.z);
                    ArtsGeometry.shell(v, m, origin, r * 0.97, 6, 28, VIOLET, 0.05 * live * crownGate * (1 - dissolve),
                            wrap(f.now * 0.001), 3, wrap(-f.now * 0.004), 1, 1.0053096491487339, Math.PI / 2, (tt, p) -> p * p);
                }
                waves(pass, v, m, f, world, floor, r, live, s, camDist);
                // The holder's skin and tubes are hidden in one's own view and beyond 64 blocks.
                if (!self && camDist < 64) holder(pass, v, m, f, pres, dissolve, s);
            }
            case 9, 15 -> { // the ground corona: a dark sheet under a gold sheet
                double corona = live * crownGate * (1 - 0.6 * end);
                if (corona <= 0.004) return;
                // Same sample inputs as pass 0, so within one frame this reads the cache instead
                // of probing again.
                sample(e, world.x, world.z, r * 1.04, floor, f.now);
                double scale = 0.9 + 0.1 * crownGate, rot = f.now * 0.0012 + 6.2832 * ArtsGeometry.hash(s, 6);
                // Pass 9 draws the dark layer and pass 15 the gold one, whose alpha grows 0.03 per
                // tier and pulses with time.
                if (pass == 9) sheet(v, m, f.camera, e, rot, scale, SIGIL_DARK, 0.1 * corona);
                else sheet(v, m, f.camera, e, rot, scale, GOLD, (0.09 + 0.03 * tier + 0.025 * Math.sin(f.now * 0.05)) * corona);
            }
            case 2 -> { // the dark band under the ring
                // Fewer segments beyond 48 blocks.
                int segs = camDist < 48 ? 64 : 40;
                double band = live * crownGate * (1 - 0.5 * end);
                groundBand(v, m, f, world, floor, r, 0.6, segs, BLACK, 0.3 * band, 0, 8, s, 0);
            }
            case 14 -> { // the gold ring bands + the circlet
                int segs = camDist < 48 ? 64 : 40;
                double band = live * crownGate * (1 - 0.5 * end);
                groundBand(v, m, f, world, floor, r, 0.22, segs, GOLD, (0.5 + 0.08 * Math.sin(f.now * 0.09)) * band, wrap(f.now * 0.004), 8, s, 0);
                // A thinner inner band 0.6 inside the ring, scrolling its texture the opposite
                // way.
                groundBand(v, m, f, world, floor, r - 0.6, 0.09, segs, GOLD, 0.3 * band, wrap(-f.now * 0.006), 12, s, 0);
                if (!self && camDist < 48) circlet(v, m, f, pres, end, s);
            }
            case 22 -> { // the outer skin and the wave bands
                waves(pass, v, m, f, world, floor, r, live, s, camDist);
                if (!self && camDist < 64) holder(pass, v, m, f, pres, ArtsGeometry.smooth(end * 1.15), s);
            }
            case 4 -> crown(v, m, f, world, floor, r, tines, grounded, pres, age, end, s, camDist);
            case 13 -> { // glows on every other tine tip + rising motes
                // Past 96 blocks neither the tip glows nor the motes are drawn.
                if (camDist > 96) return;
                // ceil(tines - 1e-6) counts a partly grown tine as one more, so 12.3 gives 13
                // while 12.0000001 still gives 12; clamp(tines - i, 0, 1) then scales that last
                // tine by its fraction.
                int count = (int) Math.ceil(tines - 1e-6);
                // Only even-numbered tines, the taller ones, get a glow; h, angle and height match
                // crown, so each glow sits at its tine's top.
                for (int i = 0; i < count; i += 2) {
                    int h = s * 23 + i * 59;
                    double up = tineRise(age, end, h) * Math.clamp(tines - i, 0, 1) * grounded;
                    if (up <= 0.05) continue;
                    double ang = tineAngle(i, tines, h);
                    double fx = world.x + Math.cos(ang) * r, fz = world.z + Math.sin(ang) * r;
                    Vec3 tip = new Vec3(fx - f.camera.x, terrain(fx, fz, floor) - f.camera.y + tineHeight(i, h) * up,
                            fz - f.camera.z);
                    ArtsGeometry.glow(v, m, f.rotation, tip, 0.28, GOLD, 0.32 * pres * Math.min(1, up));
                }
                // near fades the motes out with distance, from a ramp argument of (camDist - 64) /
                // 16.
                double near = 1 - ArtsGeometry.smooth((camDist - 64) / 16);
                if (near * live <= 0.01) return;
                // 14 motes spaced by the golden angle, each on its own cycle of 50 + 45·hash time
                // units.
                for (int w = 0; w < 14; w++) {
                    int h = s * 11 + w * 37;
                    double life = 50 + 45 * ArtsGeometry.hash(h, 1);
                    double ph = wrap(f.now / life + ArtsGeometry.hash(h, 2));
                    double wa = w * 2.39996 + ArtsGeometry.hash(h, 3) * 0.6;
                    // The square root spreads the motes evenly over the disc area instead of
                    // bunching them at the center.
                    double rad = r * 0.92 * Math.sqrt(ArtsGeometry.hash(h, 4));
                    double wx = world.x + Math.cos(wa) * rad + ArtsGeometry.noise(f.now * 0.03 + w, h) * 0.5;
                    double wz = world.z + Math.sin(wa) * rad + ArtsGeometry.noise(f.now * 0.03 + w + 7, h) * 0.5;
                    // Height is 0.15 above the ground plus (1 - easeIn(ph)) times 2.2 + 1.6·hash
                    // blocks.
                    double wy = terrain(wx, wz, floor) + 0.15 + (1 - ArtsGeometry.easeIn(ph)) * (2.2 + 1.6 * ArtsGeometry.hash(h, 5));
                    Vec3 mote = new Vec3(wx - f.camera.x, wy - f.camera.y, wz - f.camera.z);
                    // sin(π ph) is zero at both ends of the cycle, so a mote wraps around without
                    // popping; every third mote is lilac.
                    ArtsGeometry.glow(v, m, f.rotation, mote, 0.05 + 0.05 * ArtsGeometry.hash(h, 6),
                            w % 3 == 0 ? LILAC : GOLD, 0.6 * live * near * crownGate * Math.sin(Math.PI * ph));
                }
            }
        }
    }

    /** The birth wave and the recurring waves rolling out from the center. */
    private void waves(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f, Vec3 world,
                       double floor, double r, double live, int s, double camDist) {
        if (live <= 0.004) return;
        // fewer segments further from the camera
        int segs = camDist < 40 ? 48 : camDist < 96 ? 32 : 20;
        // born is the effect's start time; cut is when the ending began, or no limit while the
        // aura runs.
        double born = f.now - f.age, cut = f.ending ? f.now - f.endAge : Double.MAX_VALUE;
        // The birth wave plays once over the first FIRST_WAVE time units, with t going from 0 to
        // 1.
        if (f.age < FIRST_WAVE) {
            double t = Math.max(0, f.age) / FIRST_WAVE;
            wave(pass, v, m, f, world, floor, r, live, t, 1.4, s * 3 + 1, segs);
        }
        for (int w = 0; w < WAVES; w++) {
            int h = s * 17 + w * 131;
            // Each recurring wave has its own period and phase offset; the integer part of ph
            // counts cycles and the fraction is the progress t.
            double period = 38 + 30 * ArtsGeometry.hash(h, 1), ph = f.now / period + ArtsGeometry.hash(h, 2);
            double born2 = Math.floor(ph), t = ph - born2;
            double crest = f.now - t * period; // when this cycle began
            // Cycles that began before the middle of the birth wave, or after the ending started,
            // are not drawn, so recurring waves don't pile onto the birth wave and none starts
            // during the fade.
            if (crest < born + FIRST_WAVE * 0.5 || crest > cut) continue;
            // Mixing the cycle index into the hash gives each cycle its own size and wobble; % 1e6
            // keeps the int cast in range.
            int hh = h + (int) (born2 % 1e6) * 7919;
            wave(pass, v, m, f, world, floor, r, live, t, 0.65 + 0.5 * ArtsGeometry.hash(hh, 3), hh, segs);
        }
    }

    private static void wave(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f, Vec3 world,
                             double floor, double r, double live, double t, double local, int h, int segs) {
        // The ramp arguments are t / 0.1 for the fade-in and (t - 0.55) / 0.45 for the fade-out.
        double life = ArtsGeometry.smooth(t / 0.1) * (1 - ArtsGeometry.smooth((t - 0.55) / 0.45));
        if (life <= 0.01) return;
        double far = r * (0.96 + 0.07 * ArtsGeometry.hash(h, 4));
        // The front radius runs from 1.1 out to far, close to the aura radius, eased out.
        double run = 1.1 + (far - 1.1) * ArtsGeometry.easeOut(t);
        double chaos = 0.025 + 0.045 * ArtsGeometry.hash(h, 5);
        // Pass 0 draws the curtain and the trough; the other caller, pass 22, draws a thin purple
        // band at the front instead.
        if (pass == 0) {
            // the wave front: a curtain shrinking as it rolls out
            double height = (0.35 + 0.8 * (1 - t)) * local;
            curtain(v, m, f, world, floor, run, height, segs,
                    ArtsGeometry.mix(BLACK, PURPLE, 0.3 + 0.5 * ArtsGeometry.hash(h, 6)),
                    0.36 * live * life * Math.min(1.2, local), wrap(f.now * 0.01 + ArtsGeometry.hash(h, 7)), h, chaos);
            // the dark trough trailing behind the front
            groundBand(v, m, f, world, floor, Math.max(0.3, run - 0.45 - 0.8 * t), 0.6 + 1.5 * t, segs,
                    BLACK, 0.2 * live * life * Math.min(1.2, local), wrap(ArtsGeometry.hash(h, 8) + f.now * 0.003), 5, h, chaos);
        } else {
            groundBand(v, m, f, world, floor, run, 0.16 + 0.1 * local, segs, PURPLE,
                    0.55 * live * life * local, wrap(-f.now * 0.02 + ArtsGeometry.hash(h, 9)), 6, h, chaos);
        }
    }

    /** The skin around the holder and, outside pass 22, three tubes streaming from above its head to the ground. */
    private void holder(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f, double pres, double dissolve, int s) {
        double hw = f.targetWidth, hh = f.targetHeight;
        // body is camera-relative, so every point built from it is too.
        Vec3 body = f.body;
        Vec3 grip = body.add(0, hh * 0.5 + dissolve * 1.4, 0); // lifts away as the aura ends
        // The skin pads the target's size: a target 0.6 wide and 1.8 tall gives radii 0.52 and
        // 1.08.
        double rxz = hw * 0.5 + 0.22, ry = hh * 0.5 + 0.18, live = pres * (1 - dissolve);
        // Pass 22 only adds a slightly larger, fainter outer skin with its own seed.
        if (pass == 22) {
            skin(v, m, grip, rxz * 1.08, ry * 1.04, PURPLE, 0.1 * live, f.now, s + 1);
            return;
        }
        skin(v, m, grip, rxz, ry, VIOLET, 0.2 * live, f.now, s);
        // Three tubes, 2.0944 radians or a third of a turn apart, each on its own 30 + 22·hash
        // cycle.
        for (int th = 0; th < 3; th++) {
            int h = s * 13 + th * 71;
            double life = 30 + 22 * ArtsGeometry.hash(h, 1), ph = wrap(f.now / life + ArtsGeometry.hash(h, 2));
            double a0 = th * 2.0944 + ArtsGeometry.hash(h, 3) * 1.2;
            double turn = (ArtsGeometry.hash(h, 4) < 0.5 ? 1 : -1) * (0.5 + 0.4 * ArtsGeometry.hash(h, 5));
            // The shared points list is cleared and refilled for each tube; curve reads it before
            // the next tube clears it.
            points.clear();
            // Five control points spiral from above the head down to the ground and out to 2.2·rxz
            // + 0.5, turning by turn radians in either direction.
            points.add(body.add(Math.cos(a0) * 0.15, hh + 0.55 + 0.35 * ArtsGeometry.hash(h, 6), Math.sin(a0) * 0.15));
            points.add(body.add(Math.cos(a0 + turn * 0.4) * rxz * 0.95, hh * 0.72, Math.sin(a0 + turn * 0.4) * rxz * 0.95));
            points.add(body.add(Math.cos(a0 + turn * 0.8) * rxz * 1.1, hh * 0.35, Math.sin(a0 + turn * 0.8) * rxz * 1.1));
            points.add(body.add(Math.cos(a0 + turn * 1.1) * rxz * 1.5, 0.12, Math.sin(a0 + turn * 1.1) * rxz * 1.5));
            points.add(body.add(Math.cos(a0 + turn * 1.3) * (rxz * 2.2 + 0.5), 0.03, Math.sin(a0 + turn * 1.3) * (rxz * 2.2 + 0.5)));
            List<Vec3> flagellum = ArtsGeometry.curve(points, 12);
            // A visible window slides along the tube, with its tip at 1.3·ph and its tail 0.45
            // behind; at ph 0.5 it spans about 0.2 to 0.65 of the length, while sin(π ph)
            // brightens it mid-cycle.
            double front = (0.2 * live) * Math.pow(Math.sin(Math.PI * ph), 1.2), tip = ph * 1.3, tail = tip - 0.45;
            ArtsGeometry.tube(v, m, flagellum, 5, t -> 0.07 + 0.07 * t,
                    t -> front * ArtsGeometry.smooth((t - tail) / 0.12) * (1 - ArtsGeometry.smooth((t - tip) / 0.08)),
                    ArtsGeometry.mix(BLACK, VIOLET, 0.5), -wrap(f.now * 0.03 + ArtsGeometry.hash(h, 7)), 2);
        }
    }

    /** A small gold ring bobbing above the holder's head. */
    private static void circlet(VertexConsumer v, Matrix4f m, ArtsFrame f, double pres, double end, int s) {
        double hh = f.targetHeight;
        // Sits 0.3 above the head and bobs 0.04; the seed's tilt keeps its lean fixed for each
        // effect.
        Vec3 at = f.body.add(0, hh + 0.3 + 0.04 * Math.sin(f.now * 0.06 + ArtsGeometry.hash(s, 4) * 6), 0);
        double live = pres * (1 - end) * 0.45;
        ArtsGeometry.ring(v, m, at, tilt(s, 0.08), 0.3, 0.05, 20, GOLD, live, wrap(f.now * 0.01), 3);
    }

    // -- the tines ------------------------------------------------------------

    private static double tineAngle(int i, double tines, int h) {
        // Spacing uses the eased, possibly fractional tine count, so the tines slide apart as the
        // count grows; Math.max(1, ...) keeps the divisor at least 1.
        return i * Math.PI * 2 / Math.max(1, tines) + (ArtsGeometry.hash(h, 1) - 0.5) * 0.18;
    }

    private static double tineHeight(int i, int h) {
        // Even tines are the tall ones, 0.8 against 0.45, before a per-tine scale of 0.85 +
        // 0.3·hash.
        return (i % 2 == 0 ? 0.8 : 0.45) * (0.85 + 0.3 * ArtsGeometry.hash(h, 2));
    }

    /** The rise: back-out from age 14 plus a per-tine stagger, sinking again as the aura ends. */
    private static double tineRise(double age, double end, int h) {
        // Each tine starts its rise at age 14 + 10·hash and takes 7 units; any negative back-out
        // value is cut to 0 below.
        double rise = ArtsGeometry.backOut((age - 14 - ArtsGeometry.hash(h, 3) * 10) / 7.0);
        // After the ending starts, each tine sinks at its own offset of 0.5·hash, over 0.45 of end
        // progress.
        double plant = end > 0 ? Math.clamp((end - ArtsGeometry.hash(h, 4) * 0.5) / 0.45, 0, 1) : 0;
        return Math.max(0, rise) * (1 - ArtsGeometry.smooth(plant));
    }

    /** The gold tines standing around the aura's ring. */
    private static void crown(VertexConsumer v, Matrix4f m, ArtsFrame f, Vec3 world, double floor, double r,
                              double tines, double grounded, double pres, double age, double end, int s,
                              double camDist) {
        // Tines need the holder grounded; they are skipped past 96 blocks, and each tine past 80.
        if (camDist > 96 || grounded <= 0.01) return;
        int count = (int) Math.ceil(tines - 1e-6);
        for (int i = 0; i < count; i++) {
            int h = s * 23 + i * 59;
            double up = tineRise(age, end, h) * Math.clamp(tines - i, 0, 1) * grounded;
            if (up <= 0.02) continue;
            double ang = tineAngle(i, tines, h);
            double fx = world.x + Math.cos(ang) * r, fz = world.z + Math.sin(ang) * r;
            double gy = terrain(fx, fz, floor);
            // The foot sits 0.08 below the terrain height.
            Vec3 foot = new Vec3(fx - f.camera.x, gy - f.camera.y - 0.08, fz - f.camera.z);
            if (foot.length() > 80) continue;
            double L = tineHeight(i, h) * up;
            // The tip leans outward by 12% of the tine's height.
            Vec3 nose = foot.add(Math.cos(ang) * 0.12 * L, L, Math.sin(ang) * 0.12 * L);
            // Even tines are also thicker, 0.09 against 0.07, and the gold is shaded for the world
            // position half a block above the foot.
            ArtsGeometry.spindle(v, m, foot, nose, 0.07 + 0.02 * (i % 2 == 0 ? 1 : 0), 0.3, 4, ang,
                    ArtsGeometry.shade(GOLD, new Vec3(fx, gy + 0.5, fz)), 0.85 * pres);
        }
    }

    // -- weight ---------------------------------------------------------------

    private void weight(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        double pres = f.presence;
        if (pres <= 0.004) return;
        Eased e = state(f);
        double k = e.k, stage = e.stage;
        // wt grows with eased k and stage: k 0.5 and stage 2 give 0.3 + 0.35 + 0.2 = 0.85. It can
        // exceed 1, up to 1.3, so most uses cap it with min(1, wt).
        double wt = Math.clamp(0.3 + 0.7 * k + 0.1 * stage, 0, 1.3);
        // gold rises with stage from a ramp argument of stage - 1 and drives the purple-to-gold
        // mix of rings and cracks.
        double gold = ArtsGeometry.smooth(stage - 1.0);
        double height = f.targetHeight, half = f.targetWidth;
        double age = Math.max(0, f.age), end = f.ending ? f.endProgress : 0;
        Vec3 local = f.body, world = f.world(local);
        double distance = local.length();
        // Nothing is drawn beyond 128 blocks.
        if (distance > 128) return;
        double floor = e.floor;
        double grounded = e.grounded;
        boolean self = f.ownView();
        int s = f.seed();
        switch (pass) {
            case 0 -> { // dark sheet under the feet
                if (distance > 96) return;
                // inTime fades the sheet in with age and out with the ending, and it is also the
                // sheet's scale, so the disc grows from the center.
                double inTime = ArtsGeometry.smooth(age / 10) * (1 - ArtsGeometry.smooth(end * 1.2));
                double authority = 0.34 * pres * Math.min(1, wt) * grounded;
                if (authority <= 0.004 || inTime <= 0.01) return;
                // The sheet radius grows with wt: width 0.6 and wt 0.85 give 0.3 + 0.5 + 0.425 =
                // 1.225.
                sample(e, world.x, world.z, half * 0.5 + 0.5 + 0.5 * wt, floor, f.now);
                sheet(v, m, f.camera, e, ArtsGeometry.hash(s, 1) * 6.2832, inTime, BLACK, authority);
            }
            case 2 -> { // cracks + rings + streaks, dark
                // Passes 2 and 14 call the same three shapes, with a dark and a bright style; the
                // rings are hidden in one's own view.
                if (distance < 72) cracks(true, v, m, f, world, floor, wt, gold, age, end, pres * grounded, s);
                if (distance < 64 && !self) rings(true, v, m, f, height, half, wt, gold, pres, s);
                streaks(true, v, m, f, height, half, wt, pres, s, self, distance);
            }
            case 14 -> { // cracks + rings + streaks, bright
                if (distance < 72) cracks(false, v, m, f, world, floor, wt, gold, age, end, pres * grounded, s);
                if (distance < 64 && !self) rings(false, v, m, f, height, half, wt, gold, pres, s);
                streaks(false, v, m, f, height, half, wt, pres, s, self, distance);
            }
            case 13 -> { // a glow at the feet + gold glints once the stage turns gold
                // The foot glow grows with wt and shows at every distance up to the 128-block
                // cutoff.
                ArtsGeometry.glow(v, m, f.rotation, local.add(0, 0.12, 0), 0.8 + 0.6 * wt, PURPLE, 0.16 * wt * pres);
                double wg = gold * pres * grounded;
                // Three gold glints near the feet once gold is nonzero, within 48 blocks, each
                // pulsing at its own rate.
                if (wg > 0.004 && distance <= 48) for (int g = 0; g < 3; g++) {
                    int h = s * 13 + g * 71;
                    double ga = g * 2.39996 + ArtsGeometry.hash(h, 4) * 0.7;
                    double rr = 0.35 + 0.4 * ArtsGeometry.hash(h, 3);
                    double glow = 0.5 + 0.5 * Math.sin(f.now * (0.2 + 0.15 * ArtsGeometry.hash(h, 5)) + g);
                    double gx = world.x + Math.cos(ga) * rr, gz = world.z + Math.sin(ga) * rr;
                    ArtsGeometry.glow(v, m, f.rotation, new Vec3(gx - f.camera.x, terrain(gx, gz, floor) + 0.08 - f.camera.y, gz - f.camera.z),
                            0.14, GOLD, 0.5 * wg * glow);
                }
            }
        }
    }

    /** Streaks falling from above the head down around the body; fewer with distance. */
    private void streaks(boolean morning, VertexConsumer v, Matrix4f m, ArtsFrame f, double height,
                         double half, double wt, double pres, int s, boolean self, double distance) {
        // end is when the ending began; streak cycles that started after it are skipped.
        double end = f.ending ? f.now - f.endAge : Double.MAX_VALUE;
        // up to 8 streaks inside 58 blocks, thinning to 3 past 66
        double want = Math.min(8, 3 + 5 * wt), count = want + (3 - want) * ArtsGeometry.smooth((distance - 58) / 8);
        // ceil counts a partial streak, which clamp(count - th, 0, 1) then dims; close up, wt 0.6
        // gives want 6 and so six full streaks.
        int whole = (int) Math.ceil(count - 1e-6);
        Vec3 base = f.body;
        for (int th = 0; th < whole; th++) {
            int h = s * 31 + th * 53;
            // Each streak repeats every 9 + 8·hash time units; age is its progress through the
            // current cycle.
            double period = 9 + 8 * ArtsGeometry.hash(h, 1), ph = f.now / period + ArtsGeometry.hash(h, 2);
            double age = ph - Math.floor(ph);
            if (f.now - age * period > end) continue; // started after the end
            double a0 = th * 2.39996 + ArtsGeometry.hash(h, 3) * 0.9;
            double radius = half * 0.5 + 0.1 + 0.4 * ArtsGeometry.hash(h, 4) + (self ? 0.9 : 0); // wider in one's own view
            // top lies 1.2 + 1.2·hash above the head, and floorY is 0.45 + 0.25·hash of the
            // height.
            double top = height + 1.2 + 1.2 * ArtsGeometry.hash(h, 5), floorY = height * (0.45 + 0.25 * ArtsGeometry.hash(h, 6));
            // rise saturates at age 1/1.12, about 0.89, so the head stops moving for the rest of
            // the cycle.
            double rise = Math.min(1, age * 1.12);
            double head = top - (top - floorY) * (0.1 + 0.9 * ArtsGeometry.easeIn(rise));
            // The tail trails above the head, shortens late in the cycle, and never goes above top
            // + 0.2.
            double tail = Math.min(top + 0.2, head + (0.5 + 0.6 * ArtsGeometry.hash(h, 7)) * (1 - 0.45 * age));
            points.clear();
            for (int i = 0; i <= 3; i++) {
                double y = tail + (head - tail) * i / 3.0;
                // Points pull inward by up to 35% as they fall from top toward floorY.
                double prog = Math.clamp((top - y) / Math.max(0.1, top - floorY), 0, 1);
                double rr = radius * (1 - 0.35 * prog);
                points.add(base.add(Math.cos(a0) * rr, y, Math.sin(a0) * rr));
            }
            // sin(π age)^0.7 zeroes each streak at both ends of its cycle.
            double a = pres * Math.clamp(count - th, 0, 1) * Math.pow(Math.sin(Math.PI * age), 0.7) * (0.45 + 0.55 * Math.min(1, wt));
            if (a <= 0.004) continue;
            // The dark pass draws a wide dark ribbon; the bright pass draws a thin one, lilac when
            // the hash is below 0.3 and purple otherwise.
            if (morning) {
                ArtsGeometry.ribbon(v, m, points, t -> (0.05 + 0.03 * wt) * (0.4 + 0.6 * Math.sin(Math.PI * t)), t -> a * 0.6,
                        ArtsGeometry.mix(BLACK, VIOLET, 0.4), 0, 1);
            } else {
                ArtsGeometry.ribbon(v, m, points, t -> (0.018 + 0.01 * wt) * Math.sin(Math.PI * t), t -> a * 0.5,
                        ArtsGeometry.hash(h, 8) < 0.3 ? LILAC : PURPLE, 0, 1);
            }
        }
    }

    /** Up to two tilted rings sinking from above the head to the feet. */
    private static void rings(boolean morning, VertexConsumer v, Matrix4f m, ArtsFrame f, double height,
                              double half, double wt, double gold, double pres, int s) {
        double end = f.ending ? f.now - f.endAge : Double.MAX_VALUE;
        for (int j = 0; j < 2; j++) {
            // the second ring joins once the weight passes 0.6
            double lock = j == 0 ? 1 : ArtsGeometry.smooth((wt - 0.6) / 0.1);
            if (lock <= 0.004) continue;
            int h = s * 7 + j * 97;
            // Each ring falls once per 26 + 16·hash time units.
            double period = 26 + 16 * ArtsGeometry.hash(h, 1), ph = f.now / period + ArtsGeometry.hash(h, 2);
            double age = ph - Math.floor(ph);
            if (f.now - age * period > end) continue;
            // The ring starts 1.12 heights up and drops by 1.08 heights as easeIn(age) grows,
            // while its radius shrinks by the smooth term.
            double y = height * (1.12 - 1.08 * ArtsGeometry.easeIn(age));
            double rr = (half * 0.5 + 0.22) * (1.45 - 0.45 * ArtsGeometry.smooth(age * 1.4));
            Vec3 at = f.body.add(0, y, 0);
            Vec3 slope = tilt(h, 0.16);
            // sin(π age) fades each ring in and out over its cycle; the second ring is also scaled
            // by lock.
            double a = pres * lock * Math.sin(Math.PI * age) * (0.3 + 0.4 * Math.min(1, wt));
            if (morning) ArtsGeometry.ring(v, m, at, slope, rr, 0.1 + 0.05 * wt, 22, BLACK, 0.8 * a, wrap(f.now * 0.03 + ArtsGeometry.hash(h, 3)), 2);
            else ArtsGeometry.ring(v, m, at, slope, rr, 0.035, 22, ArtsGeometry.mix(PURPLE, GOLD, gold), 0.7 * a, wrap(-f.now * 0.04 + ArtsGeometry.hash(h, 4)), 2);
        }
    }

    /** Four to seven cracks spreading through the ground from the feet. */
    private void cracks(boolean morning, VertexConsumer v, Matrix4f m, ArtsFrame f, Vec3 world,
                        double floor, double wt, double gold, double age, double end, double grad, int s) {
        if (grad <= 0.004) return;
        // count is fractional: wt 0.5 gives 5.5, so cracks 0–4 draw in full, crack 5 at half
        // length, and the loop breaks at crack 6.
        double count = 4 + 3 * Math.min(1, wt);
        for (int c = 0; c < 7; c++) {
            double keep = Math.clamp(count - c, 0, 1);
            if (keep <= 0) break;
            int h = s * 13 + c * 71;
            // Each crack opens from age 8·hash over 10 units and closes after the ending starts,
            // staggered by 0.3·hash over 0.6.
            double open = ArtsGeometry.smooth((age - ArtsGeometry.hash(h, 1) * 8) / 10.0);
            double shut = end > 0 ? ArtsGeometry.smooth((end - ArtsGeometry.hash(h, 2) * 0.3) / 0.6) : 0;
            double len = (0.5 + 0.8 * Math.min(1, wt)) * (0.55 + 0.5 * ArtsGeometry.hash(h, 3)) * open * (1 - shut) * keep;
            if (len < 0.05) continue;
            // Golden-angle spacing keeps the cracks apart whatever their count.
            double ang = c * 2.39996 + ArtsGeometry.hash(h, 4) * 0.7;
            double cosA = Math.cos(ang), sinA = Math.sin(ang);
            points.clear();
            for (int i = 0; i <= 4; i++) {
                // Five points run from 0.12 out to 0.12 + len; each one after the first is nudged
                // sideways by (hash - 0.5)·0.24 and laid 0.035 above the terrain.
                double d = 0.12 + len * i / 4.0;
                double jitter = i == 0 ? 0 : (ArtsGeometry.hash(h, 10 + i) - 0.5) * 0.24;
                double cx = world.x + cosA * d - sinA * jitter, cz = world.z + sinA * d + cosA * jitter;
                points.add(new Vec3(cx - f.camera.x, terrain(cx, cz, floor) + 0.035 - f.camera.y, cz - f.camera.z));
            }
            if (morning) groundStrip(v, m, points, 0.06 + 0.03 * Math.min(1, wt), BLACK, 0.6 * grad * (0.5 + 0.5 * Math.min(1, wt)));
            else groundStrip(v, m, points, 0.022, ArtsGeometry.mix(PURPLE, GOLD, gold), 0.5 * grad * Math.min(1, wt));
        }
    }

    // -- the spike ------------------------------------------------------------

    private void spike(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        // life is at least 1, and past it nothing is drawn.
        double life = Math.max(1, f.e.duration());
        double age = Math.max(0, f.age);
        if (age >= life) return;
        Eased e = state(f);
        // Once hold records the target as lost, everything fades over 8 time units.
        double fade = Double.isNaN(e.lost) ? 1 : 1 - ArtsGeometry.smooth((f.now - e.lost) / 8.0);
        if (fade <= 0.004) return;
        // An effect vector x above 0.5 marks a spike that went through: it gets one more ring,
        // shattering rings and the waist arcs.
        boolean severed = f.e.vector().x > 0.5;
        boolean self = f.ownView();
        // unc, at least 0.4, widens the falling rings, the shockwave and the glows.
        double unc = Math.max(0.4, f.e.radius());
        double height = e.height, half = e.width;
        Vec3 body = new Vec3(e.x, e.y, e.z); // the position held by hold()
        // The held spike position minus the camera, making it camera-relative.
        Vec3 local = f.camera.scale(-1).add(body);
        // With no floor found, the held y is used as the ground height.
        double floor = Double.isNaN(e.floor) ? e.y : e.floor;
        double planted = e.grounded;
        int s = f.seed();
        // spun is the time since landing, negative before age SLAM.
        double spun = age - SLAM;
        switch (pass) {
            case 0 -> { // dust puffs pushed out from under the target on landing
                // Dust shows from 1 unit before landing to 20 after, within 64 blocks, and only on
                // the ground.
                if (spun < -1 || spun > 20 || local.length() > 64 || planted <= 0.004) return;
                int dust = ArtsGeometry.shade(DUST, body.add(0, 1, 0));
                for (int k = 0; k < 7; k++) {
                    int h = s * 29 + k * 41;
                    // Each puff starts at spun = 2·hash - 1 and lasts 14 + 6·hash units; local2 is
                    // its 0..1 progress.
                    double local2 = Math.clamp((spun + 1 - ArtsGeometry.hash(h, 1) * 2) / (14 + 6 * ArtsGeometry.hash(h, 2)), 0, 1);
                    if (local2 <= 0 || local2 >= 1) continue;
                    double ang = k * 2.39996 + ArtsGeometry.hash(h, 3);
                    // Puffs drift outward from just past the body by up to 1.3 + 1.3·hash and rise
                    // 0.35 over their life.
                    double rr = half * 0.5 + 0.3 + (1.3 + 1.3 * ArtsGeometry.hash(h, 4)) * ArtsGeometry.easeOut(local2);
                    double px = body.x + Math.cos(ang) * rr, pz = body.z + Math.sin(ang) * rr;
                    Vec3 at = new Vec3(px - f.camera.x, terrain(px, pz, floor) + 0.2 + 0.35 * local2 - f.camera.y, pz - f.camera.z);
                    double size = (0.35 + 0.55 * local2) * (0.8 + 0.4 * ArtsGeometry.hash(h, 5));
                    double a = 0.34 * Math.pow(1 - local2, 1.2) * ArtsGeometry.smooth(local2 / 0.12) * fade * planted;
                    FireGeometry.ellipsoid(v, m, at, new Vec3(size, size * 0.6, size), f.now * 0.05 + k, (float) a, dust, 5, 8, 0.15);
                }
            }
            case 2, 14 -> {
                boolean dark = pass == 2;
                // Four rings, five when severed.
                int count = severed ? 5 : 4;
                // each ring falls from above onto the target over 2.5
                double travel = 2.5;
                for (int a = 0; a < count; a++) {
                    int h = s * 19 + a * 83;
                    // Each ring starts after a delay of 1.5·hash and falls over travel; p is its
                    // progress, above 1 once landed.
                    double delay = ArtsGeometry.hash(h, 1) * 1.5;
                    double p = (age - delay) / travel;
                    if (p <= 0) continue;
                    double t = ArtsGeometry.easeIn(Math.min(1, p));
                    // The radius shrinks from near, which grows with unc, down to far, which hugs
                    // the body and stays 0.9 wider in one's own view.
                    double near = 2.4 + 1.8 * ArtsGeometry.hash(h, 2) + unc, far = half * 0.5 + (severed ? 0.55 : 0.12) + (self ? 0.9 : 0);
                    // The fall starts 1.4 + 2.2·hash above the head and ends at a fraction of the
                    // height, lower in one's own view.
                    double top = height + 1.4 + 2.2 * ArtsGeometry.hash(h, 3), bot = height * (self ? 0.1 + 0.2 * ArtsGeometry.hash(h, 4) : 0.25 + 0.5 * ArtsGeometry.hash(h, 4));
                    double radius = near + (far - near) * t, rise = top + (bot - top) * t;
                    // faded is the time since this ring landed; grow fades it in over the first
                    // quarter of the fall.
                    double faded = Math.max(0, age - delay - travel), grow = ArtsGeometry.smooth(Math.min(1, p) / 0.25);
                    Vec3 n = tilt(h, 0.22);
                    // Once landed, a severed spike's ring breaks into four arcs, and continue
                    // skips the whole-ring drawing below.
                    if (severed && faded > 0) {
                        // the landed ring shatters into arcs flying outward
                        double e2 = ArtsGeometry.easeOut(faded / 8), shards = (1 - ArtsGeometry.smooth(faded / 8)) * fade;
                        if (shards <= 0.004) continue;
                        for (int sh = 0; sh < 4; sh++) {
                            // Shards sit about a quarter turn apart, each spanning 0.9 + 0.4·hash
                            // radians, and move outward along their middle angle and slightly
                            // upward over 8 units.
                            double oa = sh * Math.PI / 2 + ArtsGeometry.hash(h, 20 + sh) * 0.5;
                            double arc = 0.9 + 0.4 * ArtsGeometry.hash(h, 30 + sh), mid = oa + arc / 2;
                            Vec3 offset = new Vec3(Math.cos(mid), 0, Math.sin(mid)).scale(e2 * (1 + ArtsGeometry.hash(h, 40 + sh)));
                            Vec3 at = local.add(0, rise + e2 * 0.5 * ArtsGeometry.hash(h, 50 + sh), 0).add(offset);
                            double across = shards * ringNear(at, radius);
                            if (dark) arc(v, m, at, n, radius, 0.22, oa, oa + arc, 6, BLACK, 0.6 * across, 0);
                            else arc(v, m, at, n, radius, 0.07, oa, oa + arc, 6, GOLD, 0.85 * across, 0);
                        }
                        continue;
                    }
                    Vec3 at = local.add(0, rise, 0);
                    // A landed ring stays at the body and fades out over 5 units.
                    double linger = grow * (1 - ArtsGeometry.smooth(faded / 5.0)) * fade * ringNear(at, radius);
                    if (dark) ArtsGeometry.ring(v, m, at, n, radius, 0.24, 28, BLACK, 0.7 * linger, wrap(ArtsGeometry.hash(h, 5)), 3);
                    else ArtsGeometry.ring(v, m, at, n, radius, 0.07, 28, ArtsGeometry.mix(PURPLE, GOLD, t), 0.85 * linger, wrap(ArtsGeometry.hash(h, 6)), 3);
                }
                // the landing shockwave rolling out over the ground
                if (spun >= 0 && spun < 14 && planted > 0.004) {
                    // t covers the 14 units after landing; the band radius eases out from the
                    // body's edge by 2.6 + 1.4·unc.
                    double t = spun / 14;
                    double rw = half * 0.5 + (2.6 + unc * 1.4) * ArtsGeometry.easeOut(t);
                    double a = fade * planted;
                    // The dark band widens and fades, while a thin gold line rides 0.2 outside it.
                    if (dark) groundBand(v, m, f, body, floor, rw, 0.35 + 0.9 * t, 32, BLACK, 0.45 * Math.pow(1 - t, 1.3) * a, 0, 4, s, 0.05);
                    else groundBand(v, m, f, body, floor, rw + 0.2, 0.12, 32, GOLD, 0.7 * Math.pow(1 - t, 1.5) * a, wrap(ArtsGeometry.hash(s, 2)), 4, s, 0.05);
                }
                // gold arcs lingering around the waist after a spike that went through
                if (severed && !dark && spun > 0.0) {
                    // The arcs fade in over 6 units after landing and out over the last 20 units
                    // of life.
                    double c = ArtsGeometry.smooth(spun / 6.0) * (1 - ArtsGeometry.smooth((age - (life - 20)) / 20)) * fade;
                    // newest holds the latest birth time among severed spikes on this target; one
                    // born more than 0.5 later fades this spike's arcs, starting 4 units after its
                    // birth and taking 6.
                    Double newer = newest.get(f.e.target());
                    if (newer != null && newer > f.e.born() + 0.5) c *= 1 - ArtsGeometry.smooth((f.now - newer - 4) / 6.0); // a newer spike on the same target takes over
                    // return ends the whole pass here; the shockwave above has already been drawn.
                    if (c <= 0.004) return;
                    double rr = half * 0.5 + (self ? 0.8 : 0.32);
                    Vec3 waist = local.add(0, height * (self ? 0.3 : 0.55), 0);
                    Vec3 n = tilt(s, 0.12);
                    double across = 0.6 * c * ringNear(waist, rr);
                    // Three arcs of 1.4 radians, a third of a turn apart, turning with time and
                    // each flickering at its own rate.
                    for (int r = 0; r < 3; r++) {
                        double oa = r * 2.0944 + f.now * 0.04 + ArtsGeometry.hash(s, 60 + r) * 0.4;
                        double flick = 0.75 + 0.25 * Math.sin(f.now * (0.3 + 0.2 * ArtsGeometry.hash(s, 70 + r)) + r);
                        arc(v, m, waist, n, rr, 0.07, oa, oa + 1.4, 7, GOLD, across * flick, wrap(f.now * 0.02));
                    }
                }
            }
            case 13 -> { // a swelling glow above before landing, a flash at the body after
                Vec3 heart = local.add(0, height * 0.55, 0);
                // Until 3 units after landing, a purple glow above the head swells in over the
                // first 3 units of age and dies over 3 units after landing.
                if (spun < 3) {
                    Vec3 ball = local.add(0, height + 1.6, 0);
                    ArtsGeometry.glow(v, m, f.rotation, ball, room(ball, 1.3 + unc * 0.5), PURPLE,
                            0.3 * ArtsGeometry.smooth(age / 3) * (1 - ArtsGeometry.smooth(spun / 3)) * fade);
                }
                if (spun >= 0) {
                    // bloom falls from 1 at landing to 0 six units later, squared, so at spun 3 it
                    // is 0.25.
                    double bloom = Math.pow(Math.max(0, 1 - spun / 6), 2);
                    // room keeps each glow smaller than its distance to the camera minus 1.2.
                    ArtsGeometry.glow(v, m, f.rotation, heart, room(heart, (1.1 + unc) * (1.3 - 0.3 * bloom)), GOLD, 0.65 * bloom * fade);
                    ArtsGeometry.glow(v, m, f.rotation, heart, room(heart, 0.55 + 0.4 * unc), PALE_GOLD, 0.95 * bloom * fade);
                }
            }
        }
    }

    // -- frame tracking -------------------------------------------------------

    @Override
    public void frame(ArtsFrame f) {
        // Charging frames leave the state alone.
        if (f.charging()) return;
        switch (f.part()) {
            // The aura and weight ease their state toward the effect's values; the spike holds the
            // target's position.
            case 0, 1 -> ease(f);
            case 2 -> hold(f);
            default -> {}
        }
        // a shake when the aura first appears
        if (f.part() == 0 && !f.ending && f.age < 3 && !ArtsPhoton.played(f.e.id(), "shake")) {
            ArtsPhoton.mark(f.e.id(), "shake");
            ArtsShake.add(f.world(f.body), 0.45f, 22, 10);
        }
        // a shake for the spike
        if (f.part() == 2 && f.age >= 3 && !ArtsPhoton.played(f.e.id(), "shake")) {
            ArtsPhoton.mark(f.e.id(), "shake");
            ArtsShake.add(f.world(f.body), (float) (0.55 + 0.12 * f.e.radius()), 14, 8);
        }
        // keep the tables bounded: drop stale entries now and then
        if (Math.abs(f.now - swept) <= 100) return;
        swept = f.now;
        double cutoff = f.now;
        // eased entries untouched for over 100 units are removed; newest keeps spike births up to
        // 200 units old.
        eased.values().removeIf(bag -> Math.abs(cutoff - bag.last) > 100);
        newest.values().removeIf(bag -> Math.abs(cutoff - bag.doubleValue()) > 200);
    }

    private Eased state(ArtsFrame f) {
        // When draw runs before frame, the state is created through hold for the spike or ease
        // otherwise; both put the entry in the map, so the second lookup finds it.
        Eased e = eased.get(f.e.id());
        if (e != null) return e;
        if (f.part() == 2) hold(f); else ease(f);
        return eased.get(f.e.id());
    }

    private static double approach(double from, double to, double dt, double tau) {
        // Exponential step toward to with time constant tau: with dt 5 and tau 8, a move from 0
        // toward 1 reaches 1 - e^(-0.625) ≈ 0.46; dt 0 returns from unchanged.
        return to + (from - to) * Math.exp(-dt / tau);
    }

    private void ease(ArtsFrame f) {
        boolean growth = f.part() == 0;
        // The vector's x and y arrive clamped to [0, 1] and [0, 3]; the tine count adds 2 per tier
        // to TINES.
        double k = Math.clamp(f.e.vector().x, 0, 1);
        double stage = Math.clamp(f.e.vector().y, 0, 3);
        double radius = f.e.radius();
        double tines = TINES + 2 * f.e.tier();
        Vec3 world = f.world(f.body);
        double gnd = floor(world);
        // The aura tolerates more lift before fading than the weight: a ramp start of 4 and width
        // of 3.5, against 1.5 and 2.5.
        double grounded = groundedAt(Double.isNaN(gnd) ? Double.NaN : world.y - gnd, growth ? 4 : 1.5, growth ? 3.5 : 2.5);
        UUID id = f.e.id();
        Eased s = eased.get(id);
        // A new entry, or one not updated for over 40 time units, snaps to the current values
        // instead of easing from stale ones.
        if (s == null || Math.abs(f.now - s.last) > 40) {
            if (s == null) {
                s = new Eased();
                eased.put(id, s);
            }
            s.k = k;
            s.stage = stage;
            s.radius = radius;
            s.tines = tines;
            // With no ground found, the position's own y becomes the floor.
            s.floor = Double.isNaN(gnd) ? world.y : gnd;
            s.grounded = grounded;
        } else {
            // dt is clamped to 0..5, so a frame after a long pause moves the values only as far as
            // one 5-unit step.
            double dt = Math.clamp(f.now - s.last, 0, 5);
            s.k = approach(s.k, k, dt, 8);
            s.stage = approach(s.stage, stage, dt, 6);
            s.radius = approach(s.radius, radius, dt, 10);
            s.tines = approach(s.tines, tines, dt, 10);
            // the floor glides over small steps but not over a drop of more than 3
            // blocks; it jumps there only once the aura has already faded off the ground
            double gf = grounded;
            // With no ground found, floor stays put and grounded eases toward 0, which is what
            // groundedAt returns for NaN.
            if (!Double.isNaN(gnd)) {
                if (Math.abs(s.floor - gnd) <= 3) s.floor = approach(s.floor, gnd, dt, 3);
                else if (s.grounded < 0.05) s.floor = gnd;
                else gf = 0;
            }
            // grounded eases with a 3-unit time constant, so tines and sheets fade out rather than
            // vanish when the holder leaves the ground.
            s.grounded = approach(s.grounded, gf, dt, 3);
        }
        // last is written after the dt computation that reads it.
        s.last = f.now;
    }

    private void hold(ArtsFrame f) {
        UUID id = f.e.id();
        // Created on first call; unlike ease, hold has no stale reset.
        Eased s = eased.get(id);
        if (s == null) {
            s = new Eased();
            eased.put(id, s);
        }
        Entity host = f.target;
        // back means the target entity exists and isn't removed; alive also requires it to be
        // alive.
        boolean back = host != null && !host.isRemoved(), alive = back && host.isAlive();
        if (alive || !s.placed) {
            // follow the target while it lives; once placed, a dead or gone target
            // leaves the spike where it last stood
            Vec3 w = f.world(f.body);
            s.x = w.x;
            s.y = w.y;
            s.z = w.z;
            s.height = f.targetHeight;
            s.width = f.targetWidth;
            // A target that is present but dead on the first placement records lost at once, so
            // the fade starts from there.
            if (alive) { s.seen = true; s.lost = Double.NaN; }
            else if (back) s.lost = f.now;
            s.placed = true;
        } else if (s.seen && Double.isNaN(s.lost)) s.lost = f.now; // the target is gone: start fading
        // Floor and grounded are recomputed every frame from the held position, without easing.
        double gnd = floor(new Vec3(s.x, s.y, s.z));
        s.floor = gnd;
        s.grounded = groundedAt(Double.isNaN(gnd) ? Double.NaN : s.y - gnd, 1.5, 2.5);
        s.last = f.now;
        // Spikes that went through and have a target report their birth time, and merge keeps the
        // largest per target.
        if (f.e.vector().x > 0.5 && !f.e.target().equals(ArtsVisuals.NONE))
            newest.merge(f.e.target(), (double) f.e.born(), Math::max);
    }

    // -- particles ------------------------------------------------------------

    @Override
    public void tick(ArtsFrame f) {
        ClientLevel client = Minecraft.getInstance().level;
        if (client == null || f.charging() || f.part() != 2) return;
        // one burst of block dust where the spike lands
        if (f.age < 3 || f.distance > 48 || ArtsPhoton.played(f.e.id(), "dust")) return;
        // The mark is set before the own-view check, so the viewer's own effect never gets the
        // burst later.
        ArtsPhoton.mark(f.e.id(), "dust");
        if (f.ownView()) return;
        RandomSource voice = client.random;
        // Falls back to the effect's origin when no target entity is present.
        Vec3 at = f.target != null ? f.target.position() : f.e.origin();
        BlockPos under = BlockPos.containing(at.x, at.y - 0.2, at.z);
        BlockState ground = client.getBlockState(under);
        // The spread grows with the effect radius: radius 2 gives 1.7, so block dust lands within
        // ±1.7 and poofs within ±0.85.
        double unc = f.e.radius() * 0.6 + 0.5;
        // Twelve block particles of the block just under the target, skipped over air and thrown
        // slightly upward; four slower poofs follow.
        if (!ground.isAir()) for (int i = 0; i < 12; i++) {
            client.addParticle(new BlockParticleOption(ParticleTypes.BLOCK, ground),
                    at.x + (voice.nextDouble() - 0.5) * unc * 2, at.y + 0.1, at.z + (voice.nextDouble() - 0.5) * unc * 2,
                    (voice.nextDouble() - 0.5) * 0.3, 0.05 + voice.nextDouble() * 0.15, (voice.nextDouble() - 0.5) * 0.3);
        }
        for (int i = 0; i < 4; i++) {
            client.addParticle(ParticleTypes.POOF,
                    at.x + (voice.nextDouble() - 0.5) * unc, at.y + 0.2, at.z + (voice.nextDouble() - 0.5) * unc,
                    (voice.nextDouble() - 0.5) * 0.08, 0.02, (voice.nextDouble() - 0.5) * 0.08);
        }
    }

    @Override
    public int fade() {
        return 30;
    }
}
