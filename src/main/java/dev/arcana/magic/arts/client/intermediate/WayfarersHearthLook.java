/*
 * Draws the client-side look of a hearth effect and its sounds, particles and camera shakes. The
 * frame's part number picks a stage, and a separate wind-up is drawn in the hand while charging.
 * passes() reports which render passes each stage fills, and draw() sends every pass to that
 * stage's method, which switches on the pass number and emits quads through FireGeometry and
 * ArtsGeometry. The drawing helpers share scratch state in instance fields: arc, helix and column
 * fill the pts polyline that tube, ribbon and nearAt then read, and tongue fills the row and side
 * arrays that corner reads, so these calls must not be interleaved. frame() fires one-shot effects
 * guarded by played and mark slots, and tick() rolls random sounds and particles.
 */
package dev.arcana.magic.arts.client.intermediate;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.magic.arts.client.ArtsFrame;
import dev.arcana.magic.arts.client.ArtsGeometry;
import dev.arcana.magic.arts.client.ArtsLook;
import dev.arcana.magic.arts.client.ArtsPhoton;
import dev.arcana.magic.arts.client.ArtsShake;
import dev.arcana.magic.arts.client.advanced.CastBody;
import dev.arcana.magic.arts.intermediate.WayfarersHearth;
import dev.arcana.magic.fire.client.FireGeometry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

import static dev.arcana.magic.arts.client.ArtsGeometry.backOut;
import static dev.arcana.magic.arts.client.ArtsGeometry.easeIn;
import static dev.arcana.magic.arts.client.ArtsGeometry.easeOut;
import static dev.arcana.magic.arts.client.ArtsGeometry.hash;
import static dev.arcana.magic.arts.client.ArtsGeometry.mask;
import static dev.arcana.magic.arts.client.ArtsGeometry.mix;
import static dev.arcana.magic.arts.client.ArtsGeometry.noise;
import static dev.arcana.magic.arts.client.ArtsGeometry.shade;
import static dev.arcana.magic.arts.client.ArtsGeometry.smooth;
import static dev.arcana.magic.fire.client.FireGeometry.lerp;
import static java.lang.Math.PI;
import static java.lang.Math.abs;
import static java.lang.Math.cbrt;
import static java.lang.Math.clamp;
import static java.lang.Math.cos;
import static java.lang.Math.exp;
import static java.lang.Math.max;
import static java.lang.Math.min;
import static java.lang.Math.pow;
import static java.lang.Math.round;
import static java.lang.Math.sin;
import static java.lang.Math.sqrt;

/**
 * Client look of the Wayfarer's Hearth: the hearth itself with its flames, stones, runes and
 * light, the flare, comfort, bind and release effects, the ember carried to and from the hearth,
 * and the charging wind-up in the caster's hand.
 */
public final class WayfarersHearthLook implements ArtsLook {

    private static final int BLUE_DEEP = 0x1B3A9C, BLUE = 0x2E7DFF, CYAN = 0x7FDCFF, WHITE_BLUE = 0xE2F6FF;
    private static final int GOLD = 0xFFC44D, AMBER = 0xFF9B30, WARM = 0xFFE3A3;
    private static final int EMBER_RED = 0xB8361A, ASH = 0x3A3431, SMOKE = 0x5C5A60;
    private static final int NAVY = 0x0B1432;
    private static final int WOOD = 0xD9C7B0, CHAR = 0x2A1C14, COAL = 0x1C1614;
    private static final int PEBBLE = 0x7A756E, DUST = 0x8C8174;
    private static final int SEAL_DARK = 0x1A1206;

    private static final double TAU = Math.PI * 2.0;
    /**
     * Fixed counts per hearth draw: flame tongues, logs, ring pebbles, coals, rising motes and
     * dust puffs per stone.
     */
    private static final int TONGUES = 9, LOGS = 5, PEBBLES = 9, COALS = 8, MOTES = 14, PUFFS = 5;

    /**
     * Scratch polyline shared by arc, helix, column and the ember trail. Each builder clears it
     * first, so a tube or ribbon, and the nearAt calls in its alpha lambda, must consume it before
     * the next builder runs.
     */
    private final List<Vec3> pts = new ArrayList<>(24);
    /**
     * Scratch basis vectors that emberAt reuses on each call instead of allocating new ones.
     */
    private final Vector3f fwd = new Vector3f(), up = new Vector3f(), right = new Vector3f();

    /**
     * Per-row samples of one tongue's centerline (x, y, z), radius and alpha. Eight entries hold
     * rows 0 to 7, which is why tongue clamps rows to at most 7.
     */
    private final double[] sx = new double[8], sy = new double[8], sz = new double[8];
    private final double[] sr = new double[8], sa = new double[8];
    /**
     * Cosine and sine of each side angle. Nine entries hold sides 0 to 8 inclusive, because the
     * closing side s == sides is stored as well.
     */
    private final double[] cs = new double[9], sn = new double[9];
    /**
     * Per-row vertex colour of the current tongue, filled alongside the other row arrays.
     */
    private final int[] sc = new int[8];
    /**
     * POOL_MAX caps the pool grid at 18 cells a side, which needs (18 + 1) squared = 361 heights,
     * exactly the size of Heights.h.
     */
    private static final int ROWS = 7, SIDES = 8, POOL_MAX = 18;

    /**
     * Fractional part in [0, 1), also for negatives: -0.25 gives 0.75. Used to turn ever-growing
     * times into texture scroll offsets and looping phases.
     */
    private static double wrap(double v) { return v - Math.floor(v); }
    /**
     * Inverse of the curve 1 - (1 - t)^3 for t clamped to [0, 1]. For example, t = 0.875 gives 1 -
     * cbrt(0.125) = 0.5. flare uses it to turn the fraction of distance the ring has covered back
     * into a fraction of its spreading time.
     */
    private static double invEaseOut(double t) { return 1.0 - cbrt(1.0 - clamp(t, 0, 1)); }

    /**
     * Bit mask of the pass numbers a stage draws into. Each list matches the pass cases its
     * drawing method handles; the charging mask matches windUp's passes 3, 18 and 13. Unknown
     * parts draw nothing.
     */
    @Override public int passes(ArtsFrame f) {
        if (f.charging()) return mask(3, 18, 13);
        return switch (f.part()) {
            case 0 -> mask(0, 1, 3, 8, 9, 11, 13, 14, 15, 17, 18);
            case 1 -> mask(3, 13, 14, 18);
            case 2 -> mask(13, 14);
            case 3 -> mask(9, 13, 14, 15, 18);
            case 4 -> mask(9, 13, 15);
            case 5, 7 -> mask(3, 13, 14, 18);
            case 6 -> mask(0, 3, 13, 14, 18);
            default -> 0;
        };
    }

    /**
     * Charging overrides the part. Parts 5 and 7 share comet, with come set to true for the
     * outbound flight and false for the return to the hearth.
     */
    @Override public void draw(int pass, VertexConsumer vc, Matrix4f pose, ArtsFrame f) {
        if (f.charging()) { windUp(pass, vc, pose, f); return; }
        switch (f.part()) {
            case 0 -> hearth(pass, vc, pose, f);
            case 1 -> flare(pass, vc, pose, f);
            case 2 -> comfort(pass, vc, pose, f);
            case 3 -> bind(pass, vc, pose, f);
            case 4 -> release(pass, vc, pose, f);
            case 5 -> comet(pass, vc, pose, f, true);
            case 6 -> ember(pass, vc, pose, f);
            case 7 -> comet(pass, vc, pose, f, false);
            default -> { }
        }
    }

    @Override public int fade() { return 30; }

    /* where the carried ember floats: held ahead of the view in first person, otherwise
       circling the carrier's head */
    private Vec3 emberAt(ArtsFrame f, double age) {
        // The seed keeps each instance's noise channels and starting angle distinct, so two embers
        // never move in step.
        int seed = f.seed();
        // In first person the position is built only from the view rotation, so it is relative to
        // the camera: about 1.4 ahead, 0.55 to the right and 0.45 below, each wobbling a few
        // hundredths by noise.
        if (f.ownView()) {
            // Rotate the unit axes into the view orientation; forward is -Z before rotation.
            fwd.set(0, 0, -1).rotate(f.rotation);
            up.set(0, 1, 0).rotate(f.rotation);
            right.set(1, 0, 0).rotate(f.rotation);
            double rx = 0.55 + 0.06 * noise(age * 0.05, seed + 1);
            double ry = -0.45 + 0.05 * noise(age * 0.06, seed + 2);
            double rz = 1.4 + 0.05 * noise(age * 0.04, seed + 7);
            return new Vec3(fwd.x * rz + right.x * rx + up.x * ry,
                    fwd.y * rz + right.y * rx + up.y * ry,
                    fwd.z * rz + right.z * rx + up.z * ry);
        }
        // Otherwise the ember orbits at 82% of the target's height around the body position.
        Vec3 c = f.body.add(0, f.targetHeight * 0.82, 0);
        // The orbit angle advances 0.085 per unit of age, plus slow noise of up to 0.7 rad, from a
        // start angle fixed by the seed.
        double ang = age * 0.085 + noise(age * 0.012, seed + 4) * 0.7 + hash(seed, 1) * TAU;
        // The orbit radius is 0.55, breathing by up to 18% with noise.
        double r = 0.55 * (1.0 + 0.18 * noise(age * 0.03, seed + 5));
        // Vertical bob from a sine and noise; the extra sin(2 ang) term below tilts the orbit up
        // and down twice per revolution.
        double bob = 0.07 * Math.sin(age * 0.13 + hash(seed, 2) * TAU) + 0.06 * noise(age * 0.04, seed + 6);
        return c.add(cos(ang) * r, bob + 0.05 * Math.sin(ang * 2.0), sin(ang) * r);
    }

    /**
     * Fade factor for a point along pts at fraction u. u is rounded to the nearest sample: with 11
     * points and u = 0.47 it picks index round(4.7) = 5. The factor is 0 within 0.6 of the camera
     * and 1 from 2.4 away, which holds because pts are built relative to the camera. An empty list
     * gives full strength.
     */
    private double nearAt(double u) {
        int n = pts.size();
        if (n == 0) return 1;
        return clamp((pts.get((int) round(clamp(u, 0, 1) * (n - 1))).length() - 0.6) / 1.8, 0, 1);
    }

    /* one flame tongue: a tapered tube of rows × sides quads along a swaying, curling centerline */
    private void tongue(VertexConsumer vc, Matrix4f pose, double ox, double oy, double oz,
                        double h, double width, double phx, double phz, double time, int seed,
                        int sides, int rows, int cBase, int cMid, int cTip, double alpha) {
        // Skips tongues too faint, short or thin to matter, before any work or vertex output.
        if (alpha <= 0.004 || h <= 0.03 || width <= 0.005) return;
        // Clamped so rows + 1 and sides + 1 fit the scratch arrays of 8 and 9 entries.
        rows = clamp(rows, 2, 7);
        sides = clamp(sides, 3, 8);
        // Per-tongue phase, and a sway speed between 0.11 and 0.20 per unit of time.
        double p1 = hash(seed, 1) * TAU;
        double spd = 0.11 + hash(seed, 2) * 0.09;
        /* a slow stretch and a brief extra lick of height */
        double reach = 1.0 + 0.15 * sin(time * spd * 1.8 + p1)
                + 0.08 * sin(time * spd * 4.2 + p1 * 1.3);
        // Only positive noise counts, so the lick adds up to 0.12 to the height and never shrinks
        // it.
        double gulp = 0.12 * Math.max(0.0, noise(time * 0.17 + hash(seed, 7) * 40.0, seed));
        // reach alone swings between 0.77 and 1.23. With the gulp on top, a tongue's height ranges
        // from 0.77 to 1.35 times the requested h.
        h *= reach + gulp;
        double drift = 0.08 + hash(seed, 3) * 0.10;
        // Sideways curl amplitude at the tip, between 0.036 and 0.084 of the height.
        double lick = (0.12 + hash(seed, 8) * 0.16) * 0.3;
        double lickPh = time * (0.05 + hash(seed, 9) * 0.04) + p1;
        // Texture scroll in [0, 1), so the flame pattern climbs continuously at a per-tongue
        // speed.
        double lift = wrap(time * (0.05 + hash(seed, 4) * 0.03) + hash(seed, 5));
        /* centerline: the lean grows toward the tip and the curl grows fastest there */
        for (int r = 0; r <= rows; r++) {
            // t runs from 0 at the base to 1 at the tip.
            double t = r / (double) rows;
            // t^1.5 bend and t^3 curl keep the base anchored and throw most of the motion toward
            // the tip.
            double bend = t * sqrt(t);
            double curl = t * t * t;
            sx[r] = ox + (phx + sin(time * spd + p1 + t * 2.6) * drift) * h * bend
                    + cos(lickPh) * lick * curl * h;
            sz[r] = oz + (phz + cos(time * spd * 1.13 + p1 * 0.7 + t * 2.2) * drift) * h * bend
                    + sin(lickPh) * lick * curl * h;
            sy[r] = oy + t * h;
            // The profile starts at 0.55 of the width at the base and swells over the first 18% of
            // the height, a slight bulge above the root.
            double prof = 0.55 + 0.45 * smooth(t / 0.18);
            // Radius tapers by (1 - t)^0.85, reaching exactly zero at the tip row.
            sr[r] = width * prof * pow(1.0 - t, 0.85);
            // Alpha rises linearly near the base, from 0.45 at t = 0 to about 0.99 at t = 0.08,
            // then fades over the top 40% of the height.
            sa[r] = alpha * (t < 0.08 ? 0.45 + t * 6.8 : 1.0)
                    * (1.0 - smooth((t - 0.6) / 0.4));
            // Colour blends base to mid over the first 35% of the height, then mid to tip up to t
            // = 0.68, and holds the tip colour above that.
            sc[r] = t < 0.35 ? lerp(cBase, cMid, t / 0.35)
                    : lerp(cMid, cTip, min(1.0, (t - 0.35) / 0.33));
        }
        /* per-tongue twist so the facets of different tongues don't line up */
        double twist = hash(seed, 6) * TAU;
        // Fills sides + 1 entries so that quad index s + 1 for the last side lands on angle twist
        // + TAU, closing the tube where it started.
        for (int s = 0; s <= sides; s++) {
            double a = twist + s * TAU / sides;
            cs[s] = cos(a);
            sn[s] = sin(a);
        }
        for (int r = 0; r < rows; r++) {
            // Texture v falls as the rows climb, covers 0.9 of the texture over the full height,
            // and is shifted by the scrolling lift.
            double v0 = (1.0 - r / (double) rows) * 0.9 + lift;
            double v1 = (1.0 - (r + 1) / (double) rows) * 0.9 + lift;
            for (int s = 0; s < sides; s++) {
                double u0 = s / (double) sides, u1 = (s + 1) / (double) sides;
                // Each quad joins rows r and r + 1 and sides s and s + 1, wound the same way for
                // every cell.
                corner(vc, pose, r, s, u0, v0);
                corner(vc, pose, r + 1, s, u0, v1);
                corner(vc, pose, r + 1, s + 1, u1, v1);
                corner(vc, pose, r, s + 1, u1, v0);
            }
        }
    }

    /**
     * Emits one tube vertex from the row and side arrays filled by tongue, so it is only valid
     * inside tongue's quad loop.
     */
    private void corner(VertexConsumer vc, Matrix4f pose, int r, int s, double u, double v) {
        double dx = cs[s], dz = sn[s];
        double x = sx[r] + dx * sr[r], y = sy[r], z = sz[r] + dz * sr[r];
        /* facets seen edge-on stay brighter than those facing the camera, and everything
           fades out close to the camera */
        double len = sqrt(x * x + y * y + z * z);
        // (dx, dz) is the horizontal outward normal of the facet and (x, y, z) is the vector from
        // the camera, so facing is 1 edge-on and 0 face-on. The length guard avoids dividing by
        // zero when a vertex sits on the camera.
        double facing = len < 1e-6 ? 1.0 : 1.0 - abs(dx * x + dz * z) / len;
        // rim runs from 0.45 for facets facing the camera to 1.0 edge-on (0.45 + 0.55 × 1 × 1),
        // which gives the flame a bright outline.
        double rim = 0.45 + 0.55 * facing * (0.7 + 0.3 * facing);
        // Same near-camera fade as nearAt: invisible within 0.6, full from 2.4.
        double dim = clamp((len - 0.6) / 1.8, 0, 1);
        int a = (int) (clamp(sa[r] * rim * dim, 0, 1) * 255);
        FireGeometry.vertex(vc, pose, x, y, z, (float) u, (float) v, sc[r], a);
    }

    /* a truncated cone between two points, shaded brighter where it faces up */
    private static void log(VertexConsumer vc, Matrix4f pose, Vec3 a, Vec3 b, double r0, double r1,
                            int sides, int color, double alpha, double turn) {
        // The cone runs from a to b. A length below 1e-4 has no usable axis, so nothing is drawn.
        Vec3 axis = b.subtract(a);
        double len = axis.length();
        if (len < 1e-4 || alpha <= 0.004) return;
        // u is the unit axis; v and w span the cross-section around it.
        Vec3 u = axis.scale(1 / len), v = ArtsGeometry.perpendicular(u), w = u.cross(v);
        int a255 = (int) (clamp(alpha, 0, 1) * 255);
        // Texture v stretches 0.8 per unit of length, so longer logs repeat the grain rather than
        // stretching it.
        float vhi = (float) (len * 0.8);
        for (int i = 0; i < sides; i++) {
            double t0 = i * TAU / sides, t1 = (i + 1) * TAU / sides, tm = (t0 + t1) / 2;
            // ny is the vertical part of the facet's middle direction. tint maps it from 0.62 on
            // the underside to 1.0 on the top.
            double ny = v.y * Math.cos(tm) + w.y * Math.sin(tm);
            double tint = 0.62 + 0.38 * (ny * 0.5 + 0.5);
            int c = FireGeometry.tint(color, tint);
            double d0x = v.x * cos(t0) + w.x * sin(t0), d0y = v.y * cos(t0) + w.y * sin(t0),
                    d0z = v.z * cos(t0) + w.z * sin(t0);
            double d1x = v.x * cos(t1) + w.x * sin(t1), d1y = v.y * cos(t1) + w.y * sin(t1),
                    d1z = v.z * cos(t1) + w.z * sin(t1);
            // Going once around the log covers half the texture width, offset by turn so that logs
            // don't share a seam.
            float ua = (float) (turn + (double) i / sides * 0.5);
            float ub = (float) (turn + (i + 1) / (double) sides * 0.5);
            // Each side is one quad from the start ring of radius r0 to the end ring of radius r1;
            // this is what gives the taper.
            FireGeometry.vertex(vc, pose, a.x + d0x * r0, a.y + d0y * r0, a.z + d0z * r0, ua, 0f, c, a255);
            FireGeometry.vertex(vc, pose, b.x + d0x * r1, b.y + d0y * r1, b.z + d0z * r1, ua, vhi, c, a255);
            FireGeometry.vertex(vc, pose, b.x + d1x * r1, b.y + d1y * r1, b.z + d1z * r1, ub, vhi, c, a255);
            FireGeometry.vertex(vc, pose, a.x + d1x * r0, a.y + d1y * r0, a.z + d1z * r0, ub, 0f, c, a255);
        }
    }

    /**
     * Low-poly ellipsoid made of 3 latitude bands by 6 longitude quads, with radii rx, ry and rz,
     * rotated about the vertical by turn.
     */
    private static void blob(VertexConsumer vc, Matrix4f pose, double cx, double cy, double cz,
                             double rx, double ry, double rz, double turn, int color, double alpha) {
        if (alpha <= 0.004) return;
        int lat = 3, lon = 6, a255 = (int) (clamp(alpha, 0, 1) * 255);
        double ct = cos(turn), st = sin(turn);
        for (int i = 0; i < lat; i++) {
            // The band shade falls from the top down: band 0 gets 0.55 + 0.45 × (cos(PI/6) × 0.5 +
            // 0.5) ≈ 0.97 and band 2 about 0.58, so the top looks lit.
            double shade = 0.55 + 0.45 * (cos(PI * (i + 0.5) / lat) * 0.5 + 0.5);
            int c = FireGeometry.tint(color, shade);
            for (int j = 0; j < lon; j++) {
                blobVertex(vc, pose, cx, cy, cz, rx, ry, rz, ct, st, i, j, lat, lon, c, a255);
                blobVertex(vc, pose, cx, cy, cz, rx, ry, rz, ct, st, i + 1, j, lat, lon, c, a255);
                blobVertex(vc, pose, cx, cy, cz, rx, ry, rz, ct, st, i + 1, j + 1, lat, lon, c, a255);
                blobVertex(vc, pose, cx, cy, cz, rx, ry, rz, ct, st, i, j + 1, lat, lon, c, a255);
            }
        }
    }

    private static void blobVertex(VertexConsumer vc, Matrix4f pose, double cx, double cy, double cz,
                                   double rx, double ry, double rz, double ct, double st,
                                   int i, int j, int lat, int lon, int c, int a255) {
        // lt is the polar angle from 0 at the top to PI at the bottom; lp is the longitude.
        double lt = PI * i / lat, lp = TAU * j / lon;
        double x = sin(lt) * cos(lp) * rx, y = cos(lt) * ry, z = sin(lt) * sin(lp) * rz;
        // Rotates the local x and z by turn about the vertical before offsetting to the centre.
        FireGeometry.vertex(vc, pose, cx + x * ct - z * st, cy + y, cz + x * st + z * ct,
                (float) (j / (double) lon), (float) (i / (double) lat), c, a255);
    }

    /* a flat glyph quad just outside one face of a standing stone; the glyph picks one of
       eight cells across the texture */
    private static void rune(VertexConsumer vc, Matrix4f pose, double cx, double cy, double cz,
                             int face, double size, int glyph, int color, double alpha) {
        // Faces 0 to 3 have outward normals +X, +Z, -X and -Z.
        if (alpha <= 0.004) return;
        double nx = face == 0 ? 1 : (face == 2 ? -1 : 0);
        double nz = face == 1 ? 1 : (face == 3 ? -1 : 0);
        // The tangent is the normal turned 90° in the horizontal plane; it is the glyph's width
        // direction.
        double tx = -nz, tz = nx;
        // Sits 0.51 from the stone's centre line, just outside the face of a block-wide stone, so
        // the quad doesn't sink into it.
        double sx = cx + nx * 0.51, sz = cz + nz * 0.51;
        // Picks one of eight equal texture cells across u and trims it to 0.1875 to 0.875 of the
        // cell; glyph 2, for example, spans about 0.273 to 0.359.
        float u0 = (glyph + 0.1875f) / 8f, u1 = (glyph + 0.875f) / 8f;
        float v0 = 9 / 48f, v1 = 36 / 48f;
        // The quad's vertical half-size is 9/11 of its horizontal half-size.
        double half = size, vert = half * 9.0 / 11.0;
        int a255 = (int) (clamp(alpha, 0, 1) * 255);
        FireGeometry.vertex(vc, pose, sx - tx * half, cy + vert, sz - tz * half, u0, v0, color, a255);
        FireGeometry.vertex(vc, pose, sx - tx * half, cy - vert, sz - tz * half, u0, v1, color, a255);
        FireGeometry.vertex(vc, pose, sx + tx * half, cy - vert, sz + tz * half, u1, v1, color, a255);
        FireGeometry.vertex(vc, pose, sx + tx * half, cy + vert, sz + tz * half, u1, v0, color, a255);
    }

    /* true when the face points toward the camera (coordinates are camera-relative) */
    private static boolean facing(double wx, double wz, int face) {
        // Same face normals as rune.
        double nx = face == 0 ? 1 : (face == 2 ? -1 : 0);
        double nz = face == 1 ? 1 : (face == 3 ? -1 : 0);
        // Dot product of the face normal with the camera-to-face-centre vector. A negative value
        // means the camera is on the outward side. Example: face 0 of a stone at wx = -3 gives -3
        // + 0.51 = -2.49, so it is visible.
        return nx * (wx + nx * 0.51) + nz * (wz + nz * 0.51) < 0;
    }

    /* a band laid on the terrain all the way around */
    private static void groundRing(VertexConsumer vc, Matrix4f pose, ArtsFrame f, Vec3 at,
                                   double radius, double width, int segments, int color,
                                   double alpha, double phase, double tile) {
        // A full turn with no taper, passed to groundArc.
        groundArc(vc, pose, f, at, radius, width, 0, TAU, segments, color, alpha, phase, tile, false);
    }

    /* part of a terrain band; with taper the alpha ramps up from the start of the arc */
    private static void groundArc(VertexConsumer vc, Matrix4f pose, ArtsFrame f, Vec3 at,
                                  double radius, double width, double start, double sweep,
                                  int segments, int color, double alpha, double phase, double tile,
                                  boolean taper) {
        // Skips faint or tiny bands, and stops a zero segment count from reaching the division
        // below.
        if (alpha <= 0.004 || radius <= 0.05 || segments < 1) return;
        // The inner edge is clamped at 0, so bands wider than twice their radius become a filled
        // disc.
        double inner = Math.max(0, radius - width / 2), outer = radius + width / 2;
        Vec3 c = f.camera;
        // Horizontal centre relative to the camera; heights are made camera-relative per edge
        // below.
        double ax = at.x - c.x, az = at.z - c.z;
        // Every ground lookup in this file starts from 0.37 above the reference height.
        double probe = at.y + 0.37;
        double cosS = cos(start), sinS = sin(start);
        // Ground height at the arc's first edge, lifted 0.06 to avoid z-fighting with the terrain.
        double yPrev = ArtsGeometry.ground(at.x + cosS * radius, probe, at.z + sinS * radius) + 0.06 - c.y;
        // With taper the first edge is fully transparent.
        int aPrev = (int) (clamp(alpha * (taper ? 0 : 1), 0, 1) * 255);
        for (int i = 1; i <= segments; i++) {
            double frac = i / (double) segments, a = start + frac * sweep;
            double ca = cos(a), sa = sin(a);
            double yCur = ArtsGeometry.ground(at.x + ca * radius, probe, at.z + sa * radius) + 0.06 - c.y;
            // With taper, alpha ramps from 0 at the start of the arc to full at its end.
            int aCur = (int) (clamp(alpha * (taper ? smooth(frac) : 1.0), 0, 1) * 255);
            // u covers tile repeats over the whole arc and is shifted by phase to scroll the
            // pattern.
            float u0 = (float) (phase + (i - 1) / (double) segments * tile);
            float u1 = (float) (phase + frac * tile);
            FireGeometry.vertex(vc, pose, ax + cosS * inner, yPrev, az + sinS * inner, u0, 0, color, aPrev);
            FireGeometry.vertex(vc, pose, ax + cosS * outer, yPrev, az + sinS * outer, u0, 1, color, aPrev);
            FireGeometry.vertex(vc, pose, ax + ca * outer, yCur, az + sa * outer, u1, 1, color, aCur);
            FireGeometry.vertex(vc, pose, ax + ca * inner, yCur, az + sa * inner, u1, 0, color, aCur);
            // The current edge becomes the next segment's first edge, so the terrain is probed
            // segments + 1 times rather than twice per segment.
            cosS = ca; sinS = sa; yPrev = yCur; aPrev = aCur;
        }
    }

    /* terrain heights under a pool grid, cached per game tick */
    private static final class Heights {
        double x, y, z, r;
        /**
         * grid -1 and the minimum tick mean a fresh slot can never match a lookup.
         */
        int grid = -1;
        long tick = Long.MIN_VALUE;
        final double[] h = new double[361];
    }

    /**
     * Six cache slots, reused in turn by nextTable.
     */
    private final Heights[] tables = {new Heights(), new Heights(), new Heights(),
            new Heights(), new Heights(), new Heights()};
    private int nextTable;

    /**
     * Returns heights for this pool, reusing a slot only when tick, grid, radius and centre all
     * match exactly. Otherwise it overwrites the next slot in rotation. Without a loaded level the
     * tick is 0.
     */
    private Heights heights(Vec3 c, double radius, int grid) {
        net.minecraft.client.multiplayer.ClientLevel level = net.minecraft.client.Minecraft.getInstance().level;
        long tick = level == null ? 0L : level.getGameTime();
        for (Heights t : tables) if (t.tick == tick && t.grid == grid
                && t.r == radius && t.x == c.x && t.y == c.y && t.z == c.z) return t;
        /* several slots so the pools drawn in one frame don't evict each other */
        Heights t = tables[nextTable];
        nextTable = (nextTable + 1) % tables.length;
        t.tick = tick; t.grid = grid; t.r = radius; t.x = c.x; t.y = c.y; t.z = c.z;
        // Samples the grid corners from -radius to +radius on both axes: grid 6 with radius 3
        // gives a step of 1.0. Each height is lifted 0.05 above ground.
        for (int i = 0; i <= grid; i++) for (int j = 0; j <= grid; j++)
            t.h[i * (grid + 1) + j] = ArtsGeometry.ground(
                    c.x + (i / (double) grid * 2 - 1) * radius, c.y + 0.37,
                    c.z + (j / (double) grid * 2 - 1) * radius) + 0.05;
        return t;
    }

    /* a soft pool of light draped over the terrain, fading toward the rim */
    private void pool(VertexConsumer vc, Matrix4f pose, Vec3 camera, Vec3 near, double R,
                      int color, double alpha) {
        // Skips faint or tiny pools.
        if (alpha <= 0.004 || R <= 0.1) return;
        // About 1.6 cells per unit of radius, held between 6 and POOL_MAX. R = 3.6 gives 5.76,
        // raised to 6; R = 10 gives 16.
        int grid = (int) clamp(R * 1.6, 6, POOL_MAX);
        Heights t = heights(near, R, grid);
        // One quad per grid cell; every corner reads the cached height table, so the terrain is
        // probed only once per tick and layout.
        for (int i = 0; i < grid; i++) for (int j = 0; j < grid; j++) {
            poolVertex(vc, pose, camera, near, R, grid, i, j, t, color, alpha);
            poolVertex(vc, pose, camera, near, R, grid, i, j + 1, t, color, alpha);
            poolVertex(vc, pose, camera, near, R, grid, i + 1, j + 1, t, color, alpha);
            poolVertex(vc, pose, camera, near, R, grid, i + 1, j, t, color, alpha);
        }
    }

    private static void poolVertex(VertexConsumer vc, Matrix4f pose, Vec3 camera, Vec3 near,
                                   double R, int grid, int i, int j, Heights t, int color, double alpha) {
        // Local offset of corner (i, j) within the square from -R to +R.
        double lx = (i / (double) grid * 2 - 1) * R, lz = (j / (double) grid * 2 - 1) * R;
        double x = near.x + lx - camera.x;
        double y = t.h[i * (grid + 1) + j] - camera.y;
        double z = near.z + lz - camera.z;
        // The square's corners lie at up to about 1.41 of R, outside the round basin.
        double rr = Math.sqrt(lx * lx + lz * lz) / R; /* 0 at the center, 1 at the rim */
        // basin falls from full at the centre toward zero at the rim, softened by the 1.6 power.
        double basin = Math.pow(1.0 - smooth(rr), 1.6);
        // The fade near the camera never drops below 0.3, and reaches full strength from 4.7 away.
        double dim = clamp((Math.sqrt(x * x + y * y + z * z) - 1.2) / 3.5, 0.3, 1);
        FireGeometry.vertex(vc, pose, x, y, z, 0.5f, 0.5f, color, (int) (clamp(alpha * basin * dim, 0, 1) * 255));
    }

    /**
     * Quadratic Bézier from a (t = 0) to b (t = 1), pulled toward control c. At t = 0.5 the
     * weights are 0.25, 0.5 and 0.25.
     */
    private static Vec3 bezier(Vec3 a, Vec3 c, Vec3 b, double t) {
        double u = 1.0 - t;
        double wa = u * u, wc = 2 * t * u, wb = t * t;
        return new Vec3(a.x * wa + c.x * wc + b.x * wb, a.y * wa + c.y * wc + b.y * wb,
                a.z * wa + c.z * wc + b.z * wb);
    }

    /**
     * Fills pts with segs + 1 samples of the curve between t0 and t1, a moving window that trail
     * tubes draw as a streak.
     */
    private void arc(Vec3 a, Vec3 c, Vec3 b, double t0, double t1, int segs) {
        pts.clear();
        for (int i = 0; i <= segs; i++) pts.add(bezier(a, c, b, t0 + (t1 - t0) * i / segs));
    }

    /**
     * Fills pts with a spiral rising height over the window t0 to t1, turning turns × TAU over the
     * full height, with the radius wobbling by ±12%.
     */
    private void helix(Vec3 base, double radius, double height, double turns, double phase,
                       double t0, double t1, int segs) {
        pts.clear();
        for (int i = 0; i <= segs; i++) {
            double t = t0 + (t1 - t0) * i / segs;
            double a = phase + t * turns * TAU;
            double rr = radius * (1.0 + 0.12 * sin(t * 7.0 + phase));
            pts.add(base.add(cos(a) * rr, t * height, sin(a) * rr));
        }
    }

    /**
     * Fills pts with a seven-point vertical column whose sideways drift grows from zero at the
     * base to drift × height at the top, moved by noise over age.
     */
    private void column(Vec3 base, double height, int seed, double age, double drift) {
        pts.clear();
        int segs = 6;
        for (int i = 0; i <= segs; i++) {
            double t = i / (double) segs;
            double dx = noise(age * 0.025 + t * 1.8, seed) * drift * t * height;
            double dz = noise(age * 0.022 + t * 1.6 + 7.0, seed + 3) * drift * t * height;
            pts.add(base.add(dx, t * height, dz));
        }
    }

    /**
     * Height scale of the hearth by age. It rises from 0.12 to 0.57 over the first 17, surges over
     * the next 2 to a peak of 1.6, then decays toward 1.0 with time constant 5: at 7 past the
     * surge start it is 1 + 0.6 × e^-1 ≈ 1.22.
     */
    private static double stature(double age) {
        if (age < 17) return 0.12 + 0.45 * smooth(age / 17.0);
        double p = age - 17;
        if (p < 2.0) return 0.57 + 1.0300000000000002 * easeOut(p / 2.0);
        return 1.0 + 0.6 * exp(-(p - 2.0) / 5.0);
    }

    /**
     * The points list holds pairs: index 2m is stone m's foot and 2m + 1 its top. The difference
     * is rounded to whole blocks.
     */
    private static int height(List<Vec3> pts, int m) {
        return (int) Math.round(pts.get(2 * m + 1).y - pts.get(2 * m).y);
    }

    /**
     * Age at which stone m rises, taken from WayfarersHearth.raiseTick using the seed, the index
     * and the stone's bearing from the origin in the x-z plane.
     */
    private static int risesAt(ArtsFrame f, int m) {
        Vec3 p = f.e.points().get(2 * m), o = f.e.origin();
        return WayfarersHearth.raiseTick(f.seed(), m, Math.atan2(p.z - o.z, p.x - o.x));
    }

    /**
     * True only if a level is loaded and the block half a unit below the top point can occlude, so
     * glyphs are drawn only on a stone block that is actually present.
     */
    private static boolean standing(Vec3 top) {
        net.minecraft.client.multiplayer.ClientLevel level = net.minecraft.client.Minecraft.getInstance().level;
        return level != null && level.getBlockState(net.minecraft.core.BlockPos
                .containing(top.x, top.y - 0.5, top.z)).canOcclude();
    }

    /* dust puffs spreading out and drifting up from a stone's foot */
    private static void puffs(VertexConsumer vc, Matrix4f pose, Vec3 top, double age,
                              int seed, int color, double alpha, double grow) {
        // Each puff has its own seed, starts up to 3 late, and lives 10 to 17 units of age.
        for (int i = 0; i < PUFFS; i++) {
            int s = seed + i * 13;
            double a = age - hash(s, 1) * 3.0;
            double dur = 10 + hash(s, 2) * 7;
            // Outside its lifetime a puff draws nothing.
            if (a < 0 || a > dur) continue;
            double p = a / dur;
            double ang = hash(s, 3) * TAU + i * 1.3;
            // Puffs start 0.45 from the foot and spread a further 0.5 to 1.3 times grow.
            double dist = 0.45 + (0.5 + hash(s, 4) * 0.8) * grow * easeOut(p);
            double rise = (0.15 + hash(s, 5) * 0.35) * p;
            double sz = (0.22 + hash(s, 6) * 0.22) * (0.6 + 0.8 * easeOut(p));
            // Fades in over the first 2 units of age and out over the rest of the puff's life.
            double fade = smooth(a / 2.0) * (1.0 - smooth(p));
            ArtsGeometry.shell(vc, pose, top.add(cos(ang) * dist, rise, sin(ang) * dist),
                    sz, 3, 8, color, alpha * fade, hash(s, 7), 1.0, hash(s, 8), 1.0, 0, 1.7278759594743864,
                    (u, v) -> 0.35 + 0.65 * v);
        }
    }

    /* ════════════════════════════════ the hearth ════════════════════════════════ */

    private void hearth(int pass, VertexConsumer vc, Matrix4f pose, ArtsFrame f) {
        // Negative age means the hearth hasn't started.
        if (f.age < 0) return;
        double end = f.ending ? f.endProgress : 0;
        double endAge = f.ending ? f.endAge : 0;
        // While ending, presence follows endProgress: full until 0.55, then gone over the
        // remaining 0.45.
        double presence = f.ending ? (1.0 - smooth((end - 0.55) / 0.45)) : f.presence;
        if (presence <= 0.004) return;
        // bright dims stone dust during the ending only.
        double bright = f.ending ? presence : 1.0;
        // o is the origin relative to the camera and at is its world position. near, the effect's
        // own origin, centres the light pools.
        Vec3 o = f.origin, at = f.world(o), near = f.e.origin();
        double R = f.e.radius();
        double age = f.age, time = f.now, distance = o.length();
        int seed = f.seed();
        // gutter ramps over the first 80% of the ending and drives every colour shift toward red
        // and ash.
        double gutter = f.ending ? smooth(end / 0.8) : 0.0;
        // At full gutter the flames keep 14% of their height.
        double height = stature(age) * (1.0 - 0.86 * gutter);
        double breathe = 0.85 + 0.15 * noise(time * 0.21, seed + 3);
        // hatch grows with backOut over the first 10 of age, capped at 1.05 so any overshoot stays
        // small.
        double hatch = Math.min(1.05, backOut(age / 10.0));
        List<Vec3> stones = f.e.points();
        // One slot per stone, since each stone takes two entries.
        int slots = stones.size() / 2;

        switch (pass) {
            // Detail is culled by distance in tiers: disc to 160, dust to 108, smoke to 96.
            case 0 -> { /* ash disc, dust around rising and sinking stones, smoke columns */
                if (distance < 160) {
                    ArtsGeometry.groundDisc(vc, pose, f.camera, at, 1.7 * hatch,
                            hash(seed, 3) * TAU, shade(ASH, at), 0.45 * presence);
                }
                if (distance < 108) {
                    for (int m = 0; m < slots; m++) {
                        if (height(stones, m) <= 0) continue;
                        // Foot position made relative to the camera.
                        Vec3 base = stones.get(2 * m).subtract(f.camera);
                        int soot = shade(DUST, stones.get(2 * m));
                        /* one dust cloud as each stone rises */
                        double g = age - risesAt(f, m);
                        // The rise cloud lasts 20 units of age from the stone's rise.
                        if (g >= 0 && g < 20) {
                            // Rise and sink clouds use different seed formulas, so the second
                            // cloud doesn't copy the first.
                            puffs(vc, pose, base.add(0, 0.02, 0), g, seed * 41 + m * 97,
                                    soot, 0.55 * bright, 1.0);
                        }
                        if (f.ending) { /* and another as it sinks again */
                            // sinkTick gives the end age at which stone m sinks; its cloud lasts
                            // 22 and spreads 1.3 times as far.
                            double dust = endAge - WayfarersHearth.sinkTick(seed, m);
                            if (dust >= 0 && dust < 22) {
                                puffs(vc, pose, base.add(0, 0.02, 0), dust, seed * 43 + m * 89, soot, 0.5, 1.3);
                            }
                        }
                    }
                }
                if (distance > 96) return;
                /* three smoke columns above the fire; they swell while the hearth goes out */
                double surge = f.ending ? sin(PI * clamp(end * 1.05, 0, 1)) : 0;
                for (int s = 0; s < 3; s++) {
                    int ss = seed * 17 + s * 71;
                    // Columns are 3 to 5.5 tall and grow up to 60% at the surge peak.
                    double h = (3.0 + hash(ss, 1) * 2.5) * (1.0 + 0.6 * surge);
                    // Columns start just above the flame tops, at 2.8 times the current stature
                    // plus 0.2.
                    Vec3 base = o.add((hash(ss, 2) - 0.5) * 0.5, 2.8 * height + 0.2,
                            (hash(ss, 3) - 0.5) * 0.5);
                    // Must come before the tube below, which reads pts and nearAt from this
                    // column.
                    column(base, h, ss, time, 0.22 + 0.1 * surge);
                    // The first column is twice as strong as the other two. Columns appear after
                    // the feeding at age 17 and vanish as gutter reaches 1.
                    double shaft = (s == 0 ? 0.05 : 0.025) * presence * smooth((age - 17) / 10.0)
                            * (1.0 - gutter);
                    double spine = shaft + 0.34 * surge * (s == 0 ? 1.0 : 0.7);
                    // Colour moves from warm toward shaded smoke as the fire gutters.
                    int lowBright = mix(WARM, shade(SMOKE, at.add(0, 3, 0)), gutter);
                    double voll = 0.5 + 1.2 * surge;
                    // Widens with height. Alpha ramps in over the bottom quarter and out over the
                    // top, with nearAt hiding segments near the camera.
                    ArtsGeometry.tube(vc, pose, pts, 6, t -> (0.2 + 0.45 * t) * voll,
                            t -> spine * smooth(t / 0.25) * (1.0 - smooth((t - 0.4) / 0.6)) * nearAt(t),
                            lowBright, -wrap(time * 0.025 + hash(ss, 6)), 1.5);
                }
            }
            case 1 -> { /* ring of pebbles, coal bed, chips thrown up by rising stones */
                if (distance < 72) {
                    int stone = mix(shade(PEBBLE, at), AMBER, 0.12 * (1.0 - gutter));
                    // Pebbles evenly spaced around the ring with ±0.2 rad jitter, at radius 1.02
                    // to 1.12.
                    for (int i = 0; i < PEBBLES; i++) {
                        int s2 = seed * 19 + i * 41;
                        double ang = i * TAU / PEBBLES + (hash(s2, 1) - 0.5) * 0.4;
                        double rr = 1.02 + 0.1 * hash(s2, 2);
                        double wx = at.x + cos(ang) * rr, wz = at.z + sin(ang) * rr;
                        // Ground is sampled at the world position and made camera-relative so it
                        // can pair with the camera-relative x and z from o.
                        double gy = ArtsGeometry.ground(wx, at.y + 0.37, wz) - f.camera.y;
                        blob(vc, pose, o.x + cos(ang) * rr, gy + 0.07, o.z + sin(ang) * rr,
                                0.15 + 0.05 * hash(s2, 3), 0.1 + 0.04 * hash(s2, 4),
                                0.12 + 0.04 * hash(s2, 5), ang + hash(s2, 6), stone,
                                0.97 * presence * hatch);
                    }
                    // Coal colour is the same mix used for the glowing coals in pass 18, which are
                    // drawn at the same positions.
                    int coal = mix(COAL, shade(ASH, at), 0.25);
                    for (int i = 0; i < COALS; i++) {
                        int s2 = seed * 59 + i * 23;
                        // The step of 2.39996 rad, the golden angle, spreads the coals without
                        // clustering; each sits 0.12 to 0.57 from the centre.
                        double ang = i * 2.39996 + hash(s2, 1), rr = 0.12 + 0.45 * hash(s2, 2);
                        double sz = 0.09 + 0.07 * hash(s2, 3);
                        blob(vc, pose, o.x + cos(ang) * rr, o.y + sz * 0.35, o.z + sin(ang) * rr,
                                sz, sz * 0.55, sz * (0.8 + 0.3 * hash(s2, 4)), hash(s2, 5) * TAU,
                                coal, 0.98 * presence * hatch);
                    }
                }
                if (distance > 72) return;
                for (int m = 0; m < slots; m++) {
                    if (height(stones, m) <= 0) continue;
                    // Chips fly for 18 units of age after a stone rises.
                    double t = age - risesAt(f, m);
                    if (t < 0 || t > 18) continue;
                    Vec3 base = stones.get(2 * m).subtract(f.camera);
                    int rock = shade(DUST, stones.get(2 * m));
                    for (int i = 0; i < 6; i++) {
                        int s2 = seed * 23 + m * 97 + i * 13;
                        double a = hash(s2, 1) * TAU;
                        double sp = 0.07 + 0.08 * hash(s2, 2);
                        double vy = 0.22 + 0.16 * hash(s2, 3);
                        double g = 0.045;
                        // Ballistic height vy·t - g·t²/2. With vy = 0.3 at t = 10 this gives 3 -
                        // 2.25 = 0.75; it is clamped at -0.2 below the launch height.
                        double y = vy * t - 0.5 * g * t * t;
                        // Chips fade from t = 12 to 17.
                        double fade = 1.0 - smooth((t - 12.0) / 5.0);
                        if (fade <= 0) continue;
                        double sz = 0.06 + 0.06 * hash(s2, 4);
                        blob(vc, pose, base.x + cos(a) * (0.4 + sp * t), base.y + 0.2 + Math.max(-0.2, y),
                                base.z + sin(a) * (0.4 + sp * t), sz, sz * 0.8, sz * 0.9, t * 0.35 + a,
                                rock, 0.95 * bright * fade);
                    }
                }
            }
            // The body pass draws wider tongues with deep colours; the inner pass draws thinner,
            // paler cores over them.
            case 3, 18 -> { /* flames: body pass and a brighter inner pass */
                boolean body = pass == 3;
                if (distance > 220) return;
                // Each of the three colours blends from the blue set toward ember reds and ambers
                // as gutter goes from 0 to 1.
                int cBase = body ? mix(BLUE_DEEP, EMBER_RED, gutter) : mix(CYAN, AMBER, gutter);
                int cMid = body ? mix(BLUE, AMBER, gutter) : mix(WHITE_BLUE, GOLD, gutter);
                int cTip = body ? mix(GOLD, EMBER_RED, gutter) : mix(GOLD, EMBER_RED, gutter * 0.8);
                for (int i = 0; i < TONGUES; i++) {
                    int seed2 = seed * 29 + i * 53;
                    double ox, oz, h, w, lx, lz;
                    // Tongue 0 is fixed at the centre with height 5.28 and width 0.88 and no lean.
                    if (i == 0) {  /* heart flame: centered and tallest */
                        ox = 0;
                        oz = 0;
                        h = 5.28;
                        w = 0.88;
                        lx = 0;
                        lz = 0;
                    } else {
                        // The rest are golden-angle spaced. Tongues 1 and 2 sit at radius 0.14 to
                        // 0.24 with heights 3.2 to 4.0; tongues 3 to 8 sit at 0.3 to 0.5, are 1.4
                        // to 2.7 tall and lean outward more.
                        double ang = i * 2.39996 + hash(seed2, 1) * 0.6;  /* inner pair, outer crown */
                        double rr = (i < 3 ? 0.14 + 0.1 * hash(seed2, 2) : 0.3 + 0.2 * hash(seed2, 2));
                        ox = cos(ang) * rr;
                        oz = sin(ang) * rr;
                        h = (i < 3 ? 3.2 + 0.8 * hash(seed2, 3) : 1.4 + 1.3 * hash(seed2, 3));
                        w = (i < 3 ? 0.52 + 0.10 * hash(seed2, 4) : 0.28 + 0.14 * hash(seed2, 4));
                        double lean = (i < 3 ? 0.04 + 0.05 * hash(seed2, 5) : 0.10 + 0.14 * hash(seed2, 5));
                        lx = cos(ang) * lean;
                        lz = sin(ang) * lean;
                    }
                    /* staggered catching */
                    double climb = smooth((age - hash(seed2, 6) * 4.0) / 3.0);
                    // During the ending each tongue shrinks to 25%, starting at its own point
                    // within the first 45% of endProgress.
                    double eat = f.ending ? (1.0 - 0.75 * smooth((end - hash(seed2, 7) * 0.45) / 0.45)) : 1.0;
                    // Final height combines the base height, stature, catch-up and shrink.
                    double th = h * height * climb * eat,
                            a = presence * climb;
                    // The inner tongue is 80% as tall and 42% as wide and uses seed2 + 1, so it
                    // sways out of step with its body tongue.
                    if (body) tongue(vc, pose, o.x + ox, o.y + 0.02, o.z + oz, th, w, lx, lz, time, seed2, 7, 6,
                            cBase, cMid, cTip, 0.84 * a);
                    else tongue(vc, pose, o.x + ox, o.y + 0.02, o.z + oz, th * 0.8, w * 0.42, lx, lz, time, seed2 + 1, 6, 5,
                            i == 0 ? cBase : mix(BLUE, EMBER_RED, gutter), i == 0 ? cMid : mix(CYAN, GOLD, gutter),
                            cTip, (i == 0 ? 0.70 : 0.55) * a);
                }
                /* a lone tongue runs once around the ring while the hearth is being set */
                double go = (age - 3) / 8.0;
                // The window from -0.1 to 1.3 lets the tongue fade in before it moves and linger
                // after it finishes.
                if (!f.ending && go > -0.1 && go < 1.3) {
                    // The angle starts at runStart and advances one full turn, holding at the end.
                    double run = WayfarersHearth.runStart(seed) + TAU * clamp(go, 0, 1);
                    // The lane runs 0.3 inside the radius, but never closer than 1.0 to the
                    // centre.
                    double laneR = Math.max(1.0, R - 0.3);
                    // Fades in over ages 2 to 3.5 and out as go passes 1.0 to 1.25.
                    double fin = smooth((age - 3 + 1.0) / 1.5) * (1.0 - smooth((go - 1.0) / 0.25));
                    double lx = at.x + cos(run) * laneR, lz = at.z + sin(run) * laneR;
                    double ly = ArtsGeometry.ground(lx, at.y + 0.37, lz) - f.camera.y;
                    // Motion along increasing angle points along (-sin, cos), so leaning along
                    // (sin, -cos) tilts the tongue back from its direction of travel.
                    double bl = sin(run) * 0.35, bz = -cos(run) * 0.35; /* backward lean */
                    if (body) tongue(vc, pose, lx - f.camera.x, ly, lz - f.camera.z, 1.1, 0.30,
                            bl, bz, time, seed + 77, 6, 5, BLUE_DEEP, BLUE, GOLD, 0.7 * fin);
                    else tongue(vc, pose, lx - f.camera.x, ly, lz - f.camera.z, 0.85, 0.15,
                            bl, bz, time, seed + 78, 5, 4, CYAN, WHITE_BLUE, GOLD, 0.95 * fin);
                }
                // Everything below runs only in the inner pass 18.
                if (body) return;
                /* glow along the lower part of each log */
                if (distance < 115.2) {
                    for (int s = 0; s < 5; s++) {
                        int s2 = seed * 13 + s * 37;
                        double ang = s * 2.39996 + hash(s2, 1) * 0.5, rr = 0.6 + 0.14 * hash(s2, 2);
                        Vec3 foot = o.add(cos(ang) * rr, 0.04, sin(ang) * rr);
                        Vec3 tip = o.add(cos(ang + 2.4) * 0.08, 1.0 + 0.22 * hash(s2, 3), sin(ang + 2.4) * 0.08);
                        pts.clear();
                        pts.add(foot);
                        pts.add(ArtsGeometry.lerp(foot, tip, 0.35));
                        pts.add(ArtsGeometry.lerp(foot, tip, 0.7));
                        double world = 0.075 + 0.03 * hash(s2, 4);
                        double fl = presence * hatch * (0.35 + 0.15 * noise(time * 0.15 + s * 3, s2))
                                * (1.0 - 0.3 * gutter);
                        int strike = mix(AMBER, EMBER_RED, 0.4 + 0.5 * gutter);
                        // Slightly wider than the log, fading out above 30% of its length.
                        ArtsGeometry.tube(vc, pose, pts, 6, t -> world * 1.25,
                                t -> fl * (1.0 - smooth((t - 0.3) / 0.7)) * nearAt(t),
                                strike, -wrap(time * 0.03 + hash(s2, 6)), 1.0);
                    }
                }
                if (distance < 72) { /* glowing coals */
                    // end is 0 when the hearth isn't ending, so the coals glow fully until the
                    // late ending.
                    double inv = 1.0 - smooth((end - 0.55) / 0.4);
                    for (int s = 0; s < COALS; s++) {
                        int s2 = seed * 59 + s * 23;
                        double ang = s * 2.39996 + hash(s2, 1), rr = 0.12 + 0.45 * hash(s2, 2);
                        double sz = 0.09 + 0.07 * hash(s2, 3);
                        // Pulse between 0.45 and 1.0 at a per-coal rate.
                        double pulse = 0.45 + 0.55 * (0.5 + 0.5 * Math.sin(time
                                * (0.05 + 0.06 * hash(s2, 6)) + hash(s2, 7) * TAU));
                        // Same positions as the pass 1 coals, scaled a little larger so the glow
                        // wraps them.
                        blob(vc, pose, o.x + cos(ang) * rr, o.y + sz * 0.38, o.z + sin(ang) * rr,
                                sz * 1.04, sz * 0.60, sz * (0.84 + 0.3 * hash(s2, 4)), hash(s2, 5) * TAU,
                                mix(AMBER, EMBER_RED, 0.3 + 0.6 * gutter), 0.75 * pulse * inv * hatch * min(1, presence * 1.5));
                    }
                }
                /* a bright column shooting up when the fire is fed (age 17), fading over 12 */
                double isle = age - 17.0;
                // Not drawn during the ending.
                if (isle >= 0 && isle < 12 && !f.ending) {
                    pts.clear();
                    // Seven points 1.5 apart make a straight column 9 high.
                    for (int r = 0; r <= 6; r++) pts.add(o.add(0, r * 1.5, 0));
                    double fade = 1.0 - isle / 12.0;
                    /* kept faint when the camera is close to the column's axis */
                    double dreach = clamp((sqrt(o.x * o.x + o.z * o.z) - 1.5) / 5.0, 0.06, 1.0);
                    // An inner warm tube and a wider, fainter gold tube, both narrowing upward.
                    ArtsGeometry.tube(vc, pose, pts, 10, t -> (0.95 - 0.5 * t) * (0.6 + 0.4 * fade),
                            t -> 0.7 * dreach * fade * fade * (1.0 - smooth((t - 0.5) / 0.5)),
                            WARM, -isle * 0.08, 2.0);
                    ArtsGeometry.tube(vc, pose, pts, 10, t -> (1.6 - 0.8 * t) * (0.6 + 0.4 * fade),
                            t -> 0.35 * dreach * fade * fade * (1.0 - smooth((t - 0.4) / 0.6)),
                            GOLD, -isle * 0.05, 1.5);
                }
            }
            case 8, 17 -> { /* runes on the standing stones: dark backing, then the lit glyph */
                boolean dark = pass == 8;
                // The dark backing is culled beyond 72, while the lit glyph is drawn at any
                // distance.
                if (dark && distance > 72) return;
                for (int m = 0; m < slots; m++) {
                    int h = height(stones, m);
                    if (h <= 0) continue;
                    int seed2 = seed * 31 + m * 61;
                    /* a stone's runes light a while after it rises and go out after it sinks */
                    double raise = risesAt(f, m);
                    // Runes start lighting 7 after their stone rises and ramp over 8.
                    double unchar = smooth((age - raise - 4.0 - 2.0 - 1.0) / 8.0);
                    // Runes go out over 6, starting 7 before the stone's sink tick.
                    double gone = f.ending ? (1.0 - smooth((endAge - WayfarersHearth.sinkTick(seed, m) + 7.0) / 6.0)) : 1.0;
                    double pulse = 0.62 + 0.38 * Math.sin(time
                            * (0.045 + 0.04 * hash(seed2, 1)) + hash(seed2, 2) * TAU);
                    // During the ending gone also props up the gate, so runes can outlast the
                    // fading presence a little.
                    double gate = unchar * gone * Math.max(presence, gone * 0.9);
                    /* only stones whose block is actually there */
                    if (gate <= 0.004 || !standing(stones.get(2 * m + 1))) continue;
                    Vec3 base = stones.get(2 * m).subtract(f.camera);
                    // Vertical centre of the top block of the stone.
                    double cy = base.y + h - 0.5;
                    for (int face = 0; face < 4; face++) {
                        // Faces turned away from the camera are skipped.
                        if (!facing(base.x, base.z, face)) continue;
                        // Per-face glyph cell. The % 8 folds a product of exactly 8 back into cell
                        // 0.
                        int glyph = (int) (hash(seed2, 10 + face) * 8) % 8;
                        // The backing is slightly larger (0.38 against 0.34), so a dark edge
                        // frames the glyph.
                        if (dark) rune(vc, pose, base.x, cy, base.z, face, 0.38, glyph, SEAL_DARK, 0.5 * gate);
                        else {
                            // About 30% of faces glow cyan and the rest gold.
                            int col = hash(seed2, 20 + face) < 0.3 ? CYAN : GOLD;
                            rune(vc, pose, base.x, cy, base.z, face, 0.34, glyph,
                                    col, gate * pulse * (0.75 + 0.25 * hash(seed2, 30 + face)));
                        }
                    }
                    // The second, smaller glyph sits half a block above the foot on one seeded
                    // face.
                    if (h >= 3) { /* tall stones get a second glyph low down */
                        int face = (int) (hash(seed2, 40) * 4) % 4;
                        if (!facing(base.x, base.z, face)) continue;
                        if (dark) rune(vc, pose, base.x, base.y + 0.5, base.z, face, 0.26,
                                (int) (hash(seed2, 41) * 8) % 8, SEAL_DARK, 0.4 * gate);
                        else rune(vc, pose, base.x, base.y + 0.5, base.z, face, 0.23,
                                (int) (hash(seed2, 41) * 8) % 8, GOLD, 0.6 * gate * pulse);
                    }
                }
            }
            case 9 -> { /* dark bed disc */
                if (distance > 160) return;
                // The disc grows with hatch and turns slowly over time.
                ArtsGeometry.groundDisc(vc, pose, f.camera, at, 2.1 * hatch, time * 0.004,
                        SEAL_DARK, 0.35 * presence * (1.0 - 0.4 * gutter));
            }
            case 13 -> { /* light */
                Quaternionf q = f.rotation;
                if (distance < 180) {
                    // A wide, faint warm pool covering the whole radius, and a tighter, stronger
                    // pool 3.6 across around the centre.
                    pool(vc, pose, f.camera, near, R + 0.5, WARM, 0.20 * presence * breathe * (1.0 - 0.75 * gutter));
                    pool(vc, pose, f.camera, near, 3.6, mix(AMBER, EMBER_RED, gutter),
                            0.30 * presence * breathe * (1.0 - 0.5 * gutter));
                    ArtsGeometry.groundDisc(vc, pose, f.camera, at, 1.05 * hatch, 0,
                            mix(AMBER, EMBER_RED, 0.3 + 0.7 * gutter),
                            0.50 * presence * (0.8 + 0.2 * breathe));
                }
                // prox dims the big glow close up: 0.12 within about 3.3 and full from 9.5 away.
                double prox = clamp((distance - 2.5) / 7.0, 0.12, 1.0);
                ArtsGeometry.glow(vc, pose, q, o.add(0, 0.55, 0), 1.3 * max(0.4, height),
                        mix(WHITE_BLUE, AMBER, gutter), 0.42 * presence);
                ArtsGeometry.glow(vc, pose, q, o.add(0, 1.9 * height, 0),
                        3.4 * max(0.3, min(height, 1.1)), GOLD, 0.20 * presence * breathe * (1.0 - 0.5 * gutter) * (0.4 + 0.6 * prox));
                /* kindling flash */
                if (age < 7) ArtsGeometry.glow(vc, pose, q, o.add(0, 0.35, 0), 1.6, WHITE_BLUE,
                        0.9 * pow(1.0 - age / 7.0, 2.0));
                /* flash when the fire is fed */
                double stoked = age - 17.0;
                if (stoked >= 0 && stoked < 10 && !f.ending) {
                    // The flash grows with distance, capped at 6.5: from 2 away it is 2.5 + 1.2 =
                    // 3.7.
                    ArtsGeometry.glow(vc, pose, q, o.add(0, 2.4, 0), min(6.5, 2.5 + distance * 0.6),
                            WARM, 0.65 * prox * pow(1.0 - stoked / 10.0, 2.0));
                }
                // The distance limit sits in the loop condition, so far away no per-stone light is
                // drawn at all.
                for (int s = 0; s < slots && distance < 128; s++) {
                    int h = height(stones, s);
                    if (h <= 0) continue;
                    double kindle = age - risesAt(f, s);
                    /* flash at the foot of a stone as it rises */
                    if (kindle >= 0 && kindle < 7 && !f.ending) {
                        ArtsGeometry.glow(vc, pose, q, stones.get(2 * s).subtract(f.camera).add(0, 0.3, 0),
                                1.7, mix(WHITE_BLUE, GOLD, kindle / 5.0),
                                0.75 * pow(1.0 - kindle / 7.0, 2.0));
                    }
                    int seed2 = seed * 31 + s * 61;
                    /* rune light, gated like the runes themselves */
                    double unchar = smooth((kindle - 4.0 - 2.0 - 1.0) / 8.0);
                    double gone = f.ending ? (1.0 - smooth((endAge - WayfarersHearth.sinkTick(seed, s) + 7.0) / 6.0)) : 1.0;
                    double pulse = 0.62 + 0.38 * Math.sin(time
                            * (0.045 + 0.04 * hash(seed2, 1)) + hash(seed2, 2) * TAU);
                    // Only stones whose block is present get rune light, placed just below the
                    // top.
                    if (unchar * gone > 0.004 && standing(stones.get(2 * s + 1))) {
                        ArtsGeometry.glow(vc, pose, q,
                                stones.get(2 * s + 1).subtract(f.camera).add(0, -0.45, 0),
                                1.25, GOLD, 0.16 * unchar * gone * pulse * presence);
                    }
                }
                if (distance > 108) return;
                /* rising motes */
                double active = MOTES * (1.0 - 0.5 * gutter);
                for (int i = 0; i < MOTES; i++) {
                    double gate = smooth(active - i);
                    if (gate <= 0.004) continue;
                    int seed2 = seed * 7 + i * 43;
                    // Each mote loops with a period of 26 to 56 units of time; phase runs 0 to 1
                    // over one rise.
                    double period = 26 + 30 * hash(seed2, 1);
                    double phase = wrap(time / period + hash(seed2, 2));
                    // Random spiral direction per mote.
                    double ang0 = hash(seed2, 3) * TAU + phase * (1.5 + hash(seed2, 4))
                            * (hash(seed2, 5) < 0.5 ? 1 : -1);
                    // The spiral widens by up to 2.2 times as the mote rises.
                    double rr = (0.15 + 0.45 * hash(seed2, 6)) * (1.0 + phase * 1.2);
                    // Rises 0.4 plus up to 8, less as the fire gutters.
                    double up = 0.4 + phase * (4.5 + 3.5 * hash(seed2, 7)) * (1.0 - 0.6 * gutter);
                    double wobble = noise(time * 0.04 + i, seed2) * 0.3 * phase;
                    Vec3 mote = o.add(cos(ang0) * rr + wobble,
                            up, sin(ang0) * rr + noise(time * 0.04 + i + 9.0, seed2 + 1) * 0.3 * phase);
                    // Past gutter 0.3 the motes switch from cyan and gold to amber and red.
                    int mc = gutter > 0.3 ? (hash(seed2, 9) < 0.5 ? AMBER : EMBER_RED)
                            : (hash(seed2, 9) < 0.45 ? CYAN : GOLD);
                    // The sin(PI·phase) alpha is zero at both ends of a loop, so a mote's wrap
                    // from top back to bottom is invisible.
                    ArtsGeometry.glow(vc, pose, q, mote, (0.04 + 0.05 * hash(seed2, 8)) * (1.0 - 0.5 * phase),
                            mc, presence * gate * Math.sin(PI * phase) * 0.9 * smooth((age - 4) / 6.0));
                }
            }
            case 11 -> { /* wood: five logs leaning together into a cone */
                if (distance > 115.2) return;
                // Wood warms slightly with breathe and chars toward the charred colour as the fire
                // gutters.
                int color = mix(mix(WOOD, WARM, 0.15 * breathe), CHAR, 0.6 * gutter);
                for (int s = 0; s < LOGS; s++) {
                    int s2 = seed * 13 + s * 37;
                    // Feet are golden-angle spaced at radius 0.6 to 0.74; tips meet near the
                    // centre, offset by 2.4 rad so the logs lean across each other.
                    double ang = s * 2.39996 + hash(s2, 1) * 0.5, rr = 0.6 + 0.14 * hash(s2, 2);
                    Vec3 foot = o.add(cos(ang) * rr, 0.04, sin(ang) * rr);
                    Vec3 tip = o.add(cos(ang + 2.4) * 0.08, 1.0 + 0.22 * hash(s2, 3), sin(ang + 2.4) * 0.08);
                    /* extend past the meeting point so the logs cross */
                    Vec3 axis = tip.add(tip.subtract(foot).scale(0.18));
                    double radius = 0.075 + 0.03 * hash(s2, 4);
                    // The far end narrows to 72% of the foot radius.
                    log(vc, pose, foot, axis, radius, radius * 0.72, 6, color,
                            0.97 * presence * hatch, hash(s2, 5));
                }
            }
            case 14 -> { /* ground bands: kindling wave, the run's trail, rings under rising stones, wisps */
                // The kindling wave grows from 0.5 to radius R over 3, narrows from 1.3 to 0.5,
                // and fades from age 3 to 9.
                if (!f.ending && age < 10) {
                    double wave = 1.0 - smooth((age - 3) / 6.0);
                    groundRing(vc, pose, f, at, 0.5 + (R - 0.5) * easeOut(age / 3.0),
                            1.3 - 0.8 * smooth(age / 9.0), 64,
                            mix(WHITE_BLUE, GOLD, age / 7.0), 0.85 * wave, -age * 0.04, 8.0);
                }
                double go = (age - 3) / 8.0;
                // go starts above 0 here, unlike the running tongue's -0.1, because a trail needs
                // travel behind it.
                if (!f.ending && go > 0 && go < 1.4) {
                    double run = WayfarersHearth.runStart(seed) + TAU * Math.min(1.0, go);
                    // The trail length follows the run but is capped at 1.1 rad.
                    double trail = Math.min(1.1, TAU * Math.min(1.0, go));
                    double fin = 0.9 * (1.0 - smooth((go - 1.0) / 0.4));
                    // The arc ends at the tongue's current angle; taper fades its oldest end to
                    // zero.
                    groundArc(vc, pose, f, at, Math.max(1.0, R - 0.3), 0.6, run - trail, trail, 14,
                            mix(WHITE_BLUE, GOLD, 0.4), fin, -age * 0.06, 3.0, true);
                }
                // Under each rising stone a ring spreads from 0.45 to about 1.75 over 7 and fades
                // by 8.
                for (int m = 0; m < slots && !f.ending; m++) {
                    if (height(stones, m) <= 0) continue;
                    double g = age - risesAt(f, m);
                    if (g < 0 || g > 8) continue;
                    groundRing(vc, pose, f, stones.get(2 * m), 0.45 + 1.3 * easeOut(g / 7.0),
                            0.55 * (1.0 - g / 10.0), 24, mix(WHITE_BLUE, GOLD, g / 6.0),
                            0.75 * (1.0 - smooth(g / 8.0)), -g * 0.05, 3.0);
                }
                // A steady gold ring 1.15 inside the radius fades in from age 11 over 8 and
                // flickers with noise.
                double band = 0.2 * presence * smooth((age - 3 - 8) / 8.0)
                        * (0.85 + 0.15 * noise(time * 0.05, seed + 9)) * (1.0 - 0.6 * gutter);
                groundRing(vc, pose, f, at, Math.max(1.0, R - 1.15), 0.45, 48, GOLD, band, wrap(time * 0.004),
                        10.0);
                if (distance > 72) return;
                /* wisps drifting from the stone tops into the fire */
                double wisps = smooth((age - 30) / 10.0) * (1.0 - gutter);
                if (wisps <= 0.004) return;
                for (int m = 0; m < slots; m++) {
                    if (height(stones, m) <= 0) continue;
                    int seed2 = seed * 37 + m * 83;
                    // Each stone's wisp cycles every 70 to 125 units of time, offset by the seed,
                    // and flies only in the first half of its cycle.
                    double period = 70 + 55 * hash(seed2, 1);
                    double life = wrap((time + hash(seed2, 2) * 700.0) / period);
                    if (life > 0.5) continue;
                    double u = life / 0.5;
                    Vec3 from = stones.get(2 * m + 1).subtract(f.camera).add(0, 0.2, 0);
                    Vec3 to = o.add(0, 1.8 * height, 0);
                    // Horizontal perpendicular to the flight, scaled to a side offset of up to
                    // ±1.5 so that wisps bow differently.
                    Vec3 side = new Vec3(-(to.z - from.z), 0, to.x - from.x).normalize()
                            .scale((hash(seed2, 3) - 0.5) * 3.0);
                    Vec3 ctrl = ArtsGeometry.lerp(from, to, 0.5).add(side)
                            .add(0, 1.4 + 1.2 * hash(seed2, 4), 0);
                    // A window 0.28 long trails the head at u.
                    arc(from, ctrl, to, Math.max(0, u - 0.28), u, 8);
                    // Fades in and out over the flight with sin(PI·u).
                    double a = 0.55 * presence * wisps * Math.sin(PI * u);
                    int col = hash(seed2, 5) < 0.5 ? CYAN : GOLD;
                    ArtsGeometry.ribbon(vc, pose, pts, t -> 0.075 * (0.25 + 0.75 * t),
                            t -> a * smooth(t / 0.5), col, -wrap(time * 0.05), 1.0);
                }
            }
            case 15 -> { /* warm bed disc */
                if (distance > 160) return;
                // Same size and rotation as the dark disc of pass 9, which lies under it.
                ArtsGeometry.groundDisc(vc, pose, f.camera, at, 2.1 * hatch, time * 0.004,
                        mix(GOLD, EMBER_RED, gutter),
                        0.32 * presence * (1.0 - 0.6 * gutter) * (0.8 + 0.2 * breathe));
            }
        }
    }

    /* ═══════════════════════════════ flare ═══════════════════════════════ */

    private void flare(int pass, VertexConsumer vc, Matrix4f pose, ArtsFrame f) {
        double age = Math.max(0, f.age);
        // The flare lasts 16.
        if (age > 16 || f.presence <= 0.004) return;
        Vec3 o = f.origin, at = f.world(o);
        double R = f.e.radius();
        double presence = f.presence;
        int seed = f.seed();
        List<Vec3> chests = f.e.points();
        // The ring takes 2.4 to 3.6 to spread.
        double reach = 2.4 + hash(seed, 1) * 1.2;
        // The lane runs 0.6 inside the effect radius, but at least 1.5 from the centre.
        double laneRadius = Math.max(1.5, R - 0.6);
        double t = (age / reach);
        // The ring grows from 1.0 to the lane radius.
        double radius = 1.0 + (laneRadius - 1.0) * easeOut(t);
        double fade = 1.0 - smooth(age / 11.0);

        switch (pass) {
            case 3, 18 -> { /* a ring of flames spreading outward, taller toward each point */
                boolean body = pass == 3;
                int count = 11 + (int) (hash(seed, 2) * 7);
                for (int i = 0; i < count; i++) {
                    int seed2 = seed * 11 + i * 31;
                    // About one slot in five is left empty.
                    if (hash(seed2, 9) < 0.2) continue; /* leave gaps */
                    double ang = i * TAU / count + (hash(seed2, 1) - 0.5) * 0.5;
                    double rr = radius * (0.94 + 0.10 * hash(seed2, 2));
                    /* flames pointing at a point grow taller (cos^6 lobes) */
                    double best = 0;
                    // The points list holds pairs: each point, then its throw vector.
                    for (int c = 0; c + 1 < chests.size(); c += 2) {
                        Vec3 p = chests.get(c);
                        // cos^6 lobe toward each point. A flame 30° off gets 0.866^6 ≈ 0.42, so
                        // its height factor is 1 + 1.1 × 0.42 ≈ 1.46; past 90° it gets nothing.
                        best = Math.max(best, Math.pow(Math.max(0, cos(ang - Math.atan2(
                                p.z - at.z, p.x - at.x))), 6.0));
                    }
                    double gx = at.x + cos(ang) * rr, gz = at.z + sin(ang) * rr;
                    double groundY = ArtsGeometry.ground(gx, at.y + 0.37, gz);
                    double h = (0.45 + 0.5 * hash(seed2, 3)) * (1.0 + 1.1 * best)
                            * fade * smooth(age / 1.5);
                    double w = 0.13 + 0.07 * hash(seed2, 4);
                    // Flames lean outward, along the direction of spread.
                    double lx = cos(ang) * 0.35, lz = sin(ang) * 0.35;
                    double wx = gx - f.camera.x, wy = groundY - f.camera.y, wz = gz - f.camera.z;
                    if (body) tongue(vc, pose, wx, wy, wz, h, w, lx, lz,
                            f.now, seed2, 5, 4, BLUE_DEEP, BLUE, GOLD, 0.55 * presence);
                    else tongue(vc, pose, wx, wy, wz, h * 0.75, w * 0.5, lx, lz,
                            f.now, seed2 + 1, 4, 3, CYAN, WHITE_BLUE, GOLD, 0.8 * presence);
                }
                /* once the wave reaches a point, a cluster of flames burns there, carried along
                   its throw when it has one */
                for (int c = 0; c + 1 < chests.size(); c += 2) {
                    Vec3 p = chests.get(c);
                    Vec3 thrown = chests.get(c + 1);
                    // u is the time since the front reached this point. The distance fraction (d -
                    // 1) / (laneRadius - 1) is turned into a time fraction: with laneRadius 5 and
                    // d = 4.5 that is 0.875, which maps to 0.5, so arrival is at half of reach.
                    double u = age - reach * invEaseOut((Math.sqrt(Math.pow(p.x - at.x, 2) + Math.pow(p.z - at.z, 2)) - 1.0) / (laneRadius - 1.0));
                    if (u < 0 || u > 12) continue;
                    // A zero throw means the point stays where it is.
                    boolean live = thrown.lengthSqr() > 1e-4;
                    // Thrown clusters slide along their throw over 12 and hop up to 1.1 at age
                    // 5.5.
                    double carried = easeOut(age / 12.0);
                    double hop = live ? 1.1 * sin(PI * Math.min(1.0, age / 11.0)) : 0;
                    double lx = p.x + thrown.x * carried, lz = p.z + thrown.z * carried;
                    // Ground is probed from the point's own height.
                    double ly = ArtsGeometry.ground(lx, p.y, lz) + hop;
                    double env = smooth(u / 1.5) * (1.0 - smooth((u - 4.0) / 7.0));
                    /* thrown flames lean back against the throw */
                    double bdx = live ? -thrown.x / 4.0 * 0.3 : 0, bdz = live ? -thrown.z / 4.0 * 0.3 : 0;
                    for (int s = 0; s < 5; s++) {
                        int seed3 = seed * 13 + c * 71 + s * 19;
                        // Five flames ring the point at radius 0.25 to 0.45.
                        double ang = hash(seed3, 1) * TAU + s * 1.26;
                        double rr = 0.25 + 0.20 * hash(seed3, 2);
                        double wx = lx + cos(ang) * rr - f.camera.x;
                        double wy = ly - f.camera.y;
                        double wz = lz + sin(ang) * rr - f.camera.z;
                        double th = (0.75 + 0.6 * hash(seed3, 3)) * env;
                        double w = 0.16 + 0.06 * hash(seed3, 4);
                        double lx0 = cos(ang) * 0.12 + bdx, lz0 = sin(ang) * 0.12 + bdz;
                        if (body) tongue(vc, pose, wx, wy, wz, th, w, lx0, lz0, f.now, seed3, 5, 4, BLUE_DEEP, BLUE, AMBER, 0.5 * presence);
                        else tongue(vc, pose, wx, wy, wz, th * 0.8, w * 0.5, lx0, lz0, f.now, seed3 + 1, 4, 3,
                                CYAN, WHITE_BLUE, GOLD, 0.85 * presence);
                    }
                }
            }
            case 13 -> { /* flare light over the hearth and at each point */
                Quaternionf q = f.rotation;
                // Central flash shrinking over 12 and fading over 6.
                ArtsGeometry.glow(vc, pose, q, o.add(0, 1.8, 0), 3.5 * (1.0 - age / 12.0),
                        WARM, 0.50 * (1.0 - smooth(age / 6.0)) * presence);
                for (int c = 0; c + 1 < chests.size(); c += 2) {
                    Vec3 p = chests.get(c);
                    Vec3 thrown = chests.get(c + 1);
                    // Same arrival time as the flames, but the light fades sooner, from u = 2
                    // rather than 4.
                    double u = age - reach * invEaseOut((Math.sqrt(Math.pow(p.x - at.x, 2) + Math.pow(p.z - at.z, 2)) - 1.0) / (laneRadius - 1.0));
                    if (u < 0) continue;
                    double carried = easeOut(age / 12.0);
                    double hop = thrown.lengthSqr() > 1e-4 ? 1.1 * sin(PI * Math.min(1.0, age / 11.0)) : 0;
                    Vec3 lit = p.add(thrown.scale(carried)).add(0, hop, 0).subtract(f.camera);
                    double env = smooth(u / 1.5) * (1.0 - smooth((u - 2.0) / 7.0));
                    ArtsGeometry.glow(vc, pose, q, lit, 1.2, GOLD, 0.6 * env * presence);
                }
            }
            case 14 -> { /* ring: the spreading front */
                // The band narrows over 12, keeping a 0.2 minimum width, and tints from cyan
                // toward gold.
                groundRing(vc, pose, f, at, radius,
                        (0.7 + 0.7 * hash(seed, 3)) * (1.0 - age / 12.0) + 0.2, 48,
                        mix(CYAN, GOLD, age / 10.0), 0.75 * fade * presence, -age * 0.05, 6.0);
            }
        }
    }

    /* ═══════════════════════════════ comfort ═══════════════════════════════ */

    private void comfort(int pass, VertexConsumer vc, Matrix4f pose, ArtsFrame f) {
        double age = Math.max(0, f.age);
        // Comfort lasts 26.
        if (age > 26) return;
        List<Vec3> list = f.e.points();
        // The helices climb over 18 and fade from age 16 to 26.
        double climb = easeOut(age / 18.0);
        double env = (1.0 - smooth((age - 16) / 10.0)) * f.presence;
        int seed = f.seed();
        for (int c = 0; c + 1 < list.size(); c += 2) {
            Vec3 heart = list.get(c).subtract(f.camera);
            // Spiral height comes from the point pair's vertical span, at least 0.6, plus 5%.
            double h = Math.max(0.6, list.get(c + 1).y - list.get(c).y) * 1.05;
            if (heart.length() > 96) continue;
            if (pass == 14) {
                for (int dir = 0; dir < 2; dir++) { /* two twins */
                    // Per point and twin phase; the twins start half a turn apart.
                    double phase0 = hash(seed, c * 3 + dir) * TAU + dir * PI;
                    // Each visible segment is 0.4 of the height long, trailing the climbing head.
                    helix(heart, 0.48, h, 1.25, phase0, Math.max(0, climb - 0.4), climb, 10);
                    int col = dir == 0 ? GOLD : CYAN;
                    ArtsGeometry.ribbon(vc, pose, pts, t -> 0.05 * (0.3 + 0.7 * t),
                            t -> 0.80 * env * smooth(t / 0.3), col, -age * 0.04, 1.0);
                }
            } else if (pass == 13) {
                ArtsGeometry.glow(vc, pose, f.rotation, heart.add(0, h * 0.55, 0),
                        0.75, WARM, 0.32 * env * Math.sin(PI * Math.min(1.0, age / 26.0)));
                for (int dir = 0; dir < 2; dir++) { /* a spark at the head of each helix */
                    double phase0 = hash(seed, c * 3 + dir) * TAU + dir * PI;
                    // Same angle formula as the helix head, so the spark rides its tip; only the
                    // helix's ±12% radius wobble is left out.
                    double ang = phase0 + climb * 1.25 * TAU;
                    ArtsGeometry.glow(vc, pose, f.rotation, heart.add(cos(ang) * 0.48, climb * h, sin(ang) * 0.48),
                            0.12, dir == 0 ? GOLD : CYAN, 0.7 * env);
                }
            }
        }
    }

    /* ════════════════════════════════ bind ════════════════════════════════ */

    private void bind(int pass, VertexConsumer vc, Matrix4f pose, ArtsFrame f) {
        double age = Math.max(0, f.age);
        // Nothing is drawn without a hearth point.
        if (age > 40 || f.e.points().isEmpty()) return;
        Vec3 body = f.body;
        double height = f.targetHeight;
        double presence = f.presence;
        // The streak lands at 55% of the target's height.
        Vec3 breast = body.add(0, height * 0.55, 0);
        // The first point is the hearth point, made camera-relative.
        Vec3 emberAt = f.e.points().get(0).subtract(f.camera);
        int seed = f.seed();
        // The discs fade in from age 7 to 11 and out from 24 to 40.
        double cares = smooth((age - 7) / 4.0) * (1.0 - smooth((age - 24) / 16.0));

        switch (pass) {
            case 18 -> { /* a streak arcing from the hearth point to the target's chest */
                // The head reaches the target by age 8 while the tail follows from age 5 over 9;
                // once they meet the streak stops.
                double climb = easeOut(age / 8.0);
                double soul = smooth((age - 5) / 9.0);
                if (climb - soul <= 0.02) return;
                // The control point sits 2 to 3 above the midpoint, arching the path.
                Vec3 lift = ArtsGeometry.lerp(emberAt, breast, 0.5).add(0, 2.0 + hash(seed, 1), 0);
                arc(emberAt, lift, breast, soul, climb, 10);
                // The gold outer tube and white-blue core widen toward the target end.
                ArtsGeometry.tube(vc, pose, pts, 6, t -> 0.13 * (0.3 + 0.7 * t),
                        t -> 0.85 * presence * nearAt(t), GOLD, -age * 0.1, 2.0);
                ArtsGeometry.tube(vc, pose, pts, 5, t -> 0.05, t -> 0.9 * presence * nearAt(t), WHITE_BLUE, -age * 0.14, 2.0);
            }
            // The disc grows with backOut from age 7, capped at 1.05 of 0.95, and turns slowly.
            case 9 -> ArtsGeometry.groundDisc(vc, pose, f.camera, f.world(body),
                    0.95 * min(1.05, backOut((age - 7) / 8.0)), age * 0.03,
                    SEAL_DARK, 0.45 * cares * presence);
            case 15 -> ArtsGeometry.groundDisc(vc, pose, f.camera, f.world(body),
                    0.95 * min(1.05, backOut((age - 7) / 8.0)), age * 0.03,
                    GOLD, 0.85 * cares * presence);
            case 14 -> { /* dual helix around the target */
                // Starts at age 7, after the streak has landed.
                double climb2 = easeOut((age - 7) / 14.0); /* staggered behind the streak */
                if (climb2 <= 0) return;
                double fade = (1.0 - smooth((age - 26) / 14.0)) * presence;
                // Two spirals half a turn apart; the cyan one is thinner and lags a little.
                helix(body, 0.55, height, 1.5, hash(seed, 2) * TAU, Math.max(0, climb2 - 0.5), climb2, 12);
                ArtsGeometry.ribbon(vc, pose, pts, t -> 0.07 * (0.3 + 0.7 * t),
                        t -> 0.85 * fade * smooth(t / 0.3), GOLD, -age * 0.05, 1.0);
                helix(body, 0.50, height, 1.5, hash(seed, 2) * TAU + PI, Math.max(0, climb2 - 0.4), climb2 * 0.9, 12);
                ArtsGeometry.ribbon(vc, pose, pts, t -> 0.045 * (0.3 + 0.7 * t),
                        t -> 0.70 * fade * smooth(t / 0.3), CYAN, -age * 0.05, 1.0);
            }
            // Warm pulse at the chest as the streak lands, rising from age 6 and fading over 10.
            case 13 -> ArtsGeometry.glow(vc, pose, f.rotation, breast, 1.4, WARM,
                    0.70 * smooth((age - 6) / 2.0) * (1.0 - smooth((age - 8) / 10.0)) * presence);
        }
    }

    /* ════════════════════════════════ release ════════════════════════════════ */

    private void release(int pass, VertexConsumer vc, Matrix4f pose, ArtsFrame f) {
        double age = Math.max(0, f.age);
        if (age > 30) return;
        Vec3 body = f.body;
        // Fades in over 3 and out over the full 30.
        double env = (1.0 - smooth(age / 30.0)) * smooth(age / 3.0) * f.presence;
        int seed = f.seed();

        switch (pass) {
            case 13 -> { /* motes scatter */
                for (int s = 0; s < 8; s++) {
                    // Each mote's progress is scaled 60% to 100%, so they spread out as they rise.
                    double t = easeOut(age / 30.0) * (0.6 + 0.4 * hash(seed, s));
                    double ang = hash(seed, s + 10) * TAU + t * 1.5, rr = 0.3 + 0.4 * hash(seed, s + 20);
                    // Amber motes turn to ash over 18.
                    ArtsGeometry.glow(vc, pose, f.rotation, body.add(cos(ang) * rr, 0.1 + t * 1.8, sin(ang) * rr),
                            0.06, mix(AMBER, ASH, age / 18.0), 0.7 * env);
                }
            }
            case 15 -> ArtsGeometry.groundDisc(vc, pose, f.camera, f.world(body),
                    0.9 + 0.5 * easeOut(age / 20.0), -age * 0.02, mix(AMBER, ASH, age / 22.0), 0.7 * env);
            case 9 -> ArtsGeometry.groundDisc(vc, pose, f.camera, f.world(body),
                    0.9 + 0.5 * easeOut(age / 20.0), -age * 0.02, SEAL_DARK, 0.4 * env);
        }
    }

    /* ═══════════════════════════════ comet: ember travel ═══════════════════════════════ */

    private void comet(int pass, VertexConsumer vc, Matrix4f pose, ArtsFrame f, boolean come) {
        double age = Math.max(0, f.age);
        double presence = f.presence;
        // Outbound flight lasts 12 with 8 to settle. The return lasts 6 with 8 more, which frame()
        // relies on for the strike shake at 6 to 10.
        double flight = come ? 12.0 : 6.0, total = come ? 20.0 : 14.0;
        if (age > total) return;
        Vec3 from, to;
        if (come) {
            // Outbound flies from the hearth to where the carried ember floats, or to 1.5 above
            // the body when there is no target.
            from = f.origin;
            to = f.target != null ? emberAt(f, f.now) : f.body.add(0, 1.5, 0);
        } else {
            // The return starts at the hearth point and lands just above the origin.
            if (f.e.points().isEmpty()) return;
            from = f.e.points().get(0).subtract(f.camera);
            to = f.origin.add(0, 0.15, 0);
        }
        // The outbound path eases both ways; the return accelerates into its landing.
        double t = come ? smooth(Math.min(1.0, age / flight)) : easeIn(Math.min(1.0, age / flight));
        // The arch is 3.5 high going out. Coming back it is 1 plus 12% of the distance, so a
        // 10-long return arches 2.2.
        Vec3 over = ArtsGeometry.lerp(from, to, 0.5).add(0, come ? 3.5 : 1.0 + 0.12 * from.distanceTo(to), 0);
        Vec3 head = bezier(from, over, to, t);
        // arrived stays 1 during flight and fades to zero over the settling time.
        double arrived = age >= flight ? (1.0 - smooth((age - flight) / (total - flight))) : 1.0;
        // The head fades over the last 2 of flight and is gone after landing.
        double visible = age < flight ? (1.0 - smooth((age - (flight - 2.0)) / 2.0)) : 0;
        int seed = f.seed();

        switch (pass) {
            case 3 -> { /* a small flame traveling head-first */
                if (visible > 0.004) tongue(vc, pose, head.x, head.y - 0.15, head.z, 0.6 * (0.5 + 0.5 * visible),
                            0.18, 0, 0, f.now, seed, 6, 4, BLUE_DEEP, BLUE, GOLD, 0.6 * presence * visible);
            }
            case 18 -> { /* a bright streak behind it */
                // The bright streak covers the last 0.35 of curve parameter behind the head.
                double tail = Math.max(0, t - 0.35);
                if (t - tail > 0.02 && arrived > 0.004) {
                    arc(from, over, to, tail, t, 10);
                    // Width grows from zero at the tail toward the head.
                    ArtsGeometry.tube(vc, pose, pts, 6, s -> 0.2 * s, s -> 0.85 * presence * arrived * smooth(s / 0.6) * nearAt(s),
                            GOLD, -age * 0.12, 2.0);
                    ArtsGeometry.tube(vc, pose, pts, 5, s -> 0.08 * s, s -> 0.9 * presence * arrived * smooth(s / 0.5) * nearAt(s),
                            WHITE_BLUE, -age * 0.15, 2.0);
                }
                if (visible > 0.004) tongue(vc, pose, head.x, head.y - 0.15, head.z,
                        0.45 * (0.5 + 0.5 * visible), 0.09, 0, 0, f.now, seed + 1, 5, 4,
                        CYAN, WHITE_BLUE, GOLD, 0.85 * presence * visible);
            }
            case 14 -> { /* a longer, fainter ribbon trail */
                // The ribbon reaches further back, 0.6 of the curve, and is fainter.
                double tail = Math.max(0, t - 0.6);
                if (t - tail > 0.02 && arrived > 0.004) {
                    arc(from, over, to, tail, t, 10);
                    ArtsGeometry.ribbon(vc, pose, pts, s -> 0.12 * s,
                            s -> 0.5 * presence * arrived * smooth(s / 0.7), CYAN, -age * 0.08, 1.0);
                }
            }
            case 13 -> {
                // During flight a glow follows the head; afterwards a landing flash fades
                // quadratically. The return's flash is larger and raised 0.4.
                if (age < flight) ArtsGeometry.glow(vc, pose, f.rotation, head, 0.9, GOLD, 0.6 * presence * visible);
                else {
                    double out = (age - flight) / (total - flight);
                    ArtsGeometry.glow(vc, pose, f.rotation, come ? to : to.add(0, 0.4, 0),
                            come ? 1.6 : 3.2, WARM, 0.7 * Math.pow(1.0 - out, 2.0) * presence);
                }
            }
        }
    }

    /* ═══════════════════════════ ember ═══════════════════════════
       Every surface below derives from emberAt(age) — the trail from samples of it, the light
       from it — so they cannot diverge. */

    private void ember(int pass, VertexConsumer vc, Matrix4f pose, ArtsFrame f) {
        if (f.age < 0) return;
        // Fades in over the first 3.
        double presence = f.presence * smooth(f.age / 3.0);
        if (presence <= 0.004) return;
        double burn = f.ending ? f.endProgress : 0;
        double time = f.now;
        // Snuffed once endAge passes 6 times endProgress; at progress 0.5 that is after 3. The max
        // keeps the threshold above zero at the start of the ending.
        boolean snuffed = f.ending && f.endAge > 6.0 * Math.max(0.001, f.endProgress);
        int seed = f.seed();
        // Every surface in this method is placed from this one position.
        Vec3 here = emberAt(f, time);
        double breathe = 0.85 + 0.15 * noise(time * 0.30, seed + 5);

        switch (pass) {
            case 3, 18 -> { /* three small flames */
                // Flames shrink to 25% as the ember burns out and breathe with noise.
                double heat = (1.0 - 0.75 * burn) * breathe;
                for (int s = 0; s < 3; s++) {
                    int s2 = seed * 17 + s * 29;
                    double ox = (hash(s2, 1) - 0.5) * 0.08, oz = (hash(s2, 2) - 0.5) * 0.08;
                    // Three flames of decreasing size: heights 0.34, 0.27 and 0.20 and widths
                    // 0.09, 0.075 and 0.06, before heat.
                    double h = (0.34 - 0.07 * s) * heat;
                    double w = 0.09 - 0.015 * s;
                    if (body(pass)) tongue(vc, pose, here.x + ox, here.y - 0.12, here.z + oz, h, w, 0, 0, time, s2, 5, 4, mix(BLUE_DEEP, EMBER_RED, burn), BLUE, GOLD, 0.6 * presence);
                    else tongue(vc, pose, here.x + ox, here.y - 0.12, here.z + oz, h * 0.8, w * 0.5, 0, 0, time, s2 + 1, 4, 3, mix(CYAN, AMBER, burn), WHITE_BLUE, GOLD, 0.9 * presence);
                }
            }
            case 14 -> { /* trail ribbon: samples of the same source function, oldest thinner */
                int segs = 9;
                pts.clear();
                // Ten samples 1.4 apart cover the last 12.6 of time, each lowered 0.02 further. In
                // first person every sample uses the current view rotation, so the trail hangs off
                // the present view.
                for (int i = 0; i <= segs; i++) pts.add(emberAt(f, time - i * 1.4).add(0, -0.02 * i, 0));
                double alp = 0.65 * presence * (1.0 - burn);
                // The ribbon thins and fades to nothing at its oldest end.
                ArtsGeometry.ribbon(vc, pose, pts, s -> 0.07 * (1.0 - s), s -> alp * (1.0 - s), GOLD, -wrap(time * 0.05), 1.0);
                /* a faint ring on the ground around the carrier */
                double pulse = 0.08 * presence * (0.8 + 0.2 * breathe)
                        * (f.ending ? 1.0 - smooth(burn / 0.4) : 1.0);
                // A faint ring of radius 6 around the carrier's feet.
                groundRing(vc, pose, f, f.world(f.body), 6.0, 0.25, 48, GOLD, pulse, wrap(time * 0.01), 8.0);
            }
            case 13 -> { /* orb */
                ArtsGeometry.glow(vc, pose, f.rotation, here, 0.38, WARM, 0.8 * presence * (1.0 - 0.5 * burn));
                ArtsGeometry.glow(vc, pose, f.rotation, here, 1.0, GOLD, 0.25 * presence * breathe * (1.0 - burn));
                if (snuffed) for (int s = 0; s < 6; s++) { /* sparks flying off as it gutters */
                    // Six sparks in seeded directions, mostly upward because up is hash - 0.3.
                    double ang = hash(seed, 60 + s) * TAU, up = hash(seed, 70 + s) - 0.3;
                    Vec3 dir = new Vec3(cos(ang), up, sin(ang)).normalize();
                    // Sparks fly out to 0.9 and their alpha follows sin(PI·burn), zero at both
                    // ends of the burn.
                    ArtsGeometry.glow(vc, pose, f.rotation, here.add(dir.scale(0.9 * easeOut(burn))),
                            0.05, mix(GOLD, EMBER_RED, burn), 0.8 * Math.sin(PI * burn));
                }
            }
            case 0 -> { /* smoke once the ember gutters */
                if (!snuffed) return;
                // Builds the smoke column in pts for the tube below.
                column(here, 1.3, seed + 3, time, 0.30);
                double a = 0.35 * Math.sin(PI * burn);
                int c = shade(SMOKE, f.world(here));
                ArtsGeometry.tube(vc, pose, pts, 5, s -> 0.05 + 0.14 * s,
                        s -> a * smooth(s / 0.2) * (1.0 - smooth((s - 0.4) / 0.6)) * nearAt(s), c, -wrap(time * 0.03), 1.0);
            }
        }
    }

    /**
     * Pass 3 is the body pass; 18 is the inner pass.
     */
    private static boolean body(int pass) { return pass == 3; }

    /* ══════════════════════════ sounds, shakes and particles ══════════════════════════ */

    @Override public void frame(ArtsFrame f) {
        if (f.charging()) return;
        // The effect id keys every one-shot slot, so each played flag belongs to one effect
        // instance.
        java.util.UUID id = f.e.id();
        switch (f.part()) {
            case 0 -> {
                if (f.age < 0) return;
                Vec3 hearth = f.world(f.origin);
                // quench follows the first 80% of the ending, like gutter in hearth.
                double age = f.age, quench = f.ending ? smooth(f.endProgress / 0.8) : 0;
                /* ember particles while the fire burns */
                if (f.distance < 96 && age > 4.0 && quench < 0.9) {
                    ArtsPhoton.follow(id, "embers", "arcana:a40_wayfarers_hearth_embers",
                            hearth.add(0, 0.4, 0), null, 1f, (float) (f.presence * (1.0 - quench)));
                }
                // Kindle effects and stone shakes never fire during the ending.
                if (f.ending) return;
                /* the fire is fed: kindle effect and a strong shake, once */
                if (age >= 17.0 && age < 23.0) {
                    ArtsPhoton.once(id, "kindle", "arcana:a40_wayfarers_hearth_kindle",
                            hearth.add(0, 0.6, 0), null, 1f);
                    once(id, "leap", () -> ArtsShake.add(hearth, 0.9f, 22f, 14));
                }
                /* a small shake as each stone rises */
                List<Vec3> stones = f.e.points();
                // Bounded by the eight shake slots, so stones past the eighth get no shake.
                for (int m2 = 0; m2 < stones.size() / 2 && m2 < STONE_SLOTS.length; m2++) {
                    if (height(stones, m2) <= 0) continue;
                    double raise = age - risesAt(f, m2);
                    // Each stone's shake fires within 3 of its rise.
                    if (raise < 0 || raise >= 3) continue;
                    Vec3 foot = stones.get(2 * m2);
                    once(id, STONE_SLOTS[m2], () -> ArtsShake.add(foot, 0.3f, 14f, 6));
                }
            }
            case 7 -> { /* shake when the returning ember strikes the hearth */
                // Matches the return comet's landing at 6.
                if (f.age >= 6.0 && f.age < 10.0) {
                    Vec3 origin = f.world(f.origin);
                    once(id, "strike", () -> ArtsShake.add(origin, 0.5f, 16f, 8));
                }
            }
        }
    }

    /**
     * Checks, marks and then runs. Marking first means an effect that throws still counts as
     * played and is not retried.
     */
    private static void once(java.util.UUID id, String slot, Runnable fx) {
        if (ArtsPhoton.played(id, slot)) return;
        ArtsPhoton.mark(id, slot);
        fx.run();
    }

    @Override public void tick(ArtsFrame f) {
        net.minecraft.client.multiplayer.ClientLevel level = net.minecraft.client.Minecraft.getInstance().level;
        // No level, charging, more than 48 away or not yet started: no sounds or particles.
        if (level == null || f.charging() || f.distance > 48 || f.age < 0) return;
        RandomSource r = level.random;
        switch (f.part()) {
            case 0 -> {
                Vec3 heart = f.world(f.origin);
                if (!f.ending) {
                    /* crackle, a low fire ambience and a rare soul sound */
                    if (r.nextFloat() < 0.09f)
                        level.playLocalSound(heart.x, heart.y + 0.5, heart.z, SoundEvents.CAMPFIRE_CRACKLE,
                                SoundSource.PLAYERS, 0.9f + r.nextFloat() * 0.4f, 0.7f + r.nextFloat() * 0.3f, false);
                    if (r.nextFloat() < 0.025f)
                        level.playLocalSound(heart.x, heart.y + 1.0, heart.z, SoundEvents.FIRE_AMBIENT,
                                SoundSource.PLAYERS, 0.8f, 0.6f + r.nextFloat() * 0.2f, false);
                    if (r.nextFloat() < 0.006f)
                        level.playLocalSound(heart.x, heart.y + 1.5, heart.z, SoundEvents.SOUL_ESCAPE.value(),
                                SoundSource.PLAYERS, 0.7f, 0.7f + r.nextFloat() * 0.2f, false);
                    // Flames at 40% of calls once the fire is fed, 55% of them soul flames.
                    if (f.age > 17 && r.nextFloat() < 0.4f) { /* flames once the fire is fed */
                        level.addParticle(r.nextFloat() < 0.55f ? ParticleTypes.SOUL_FIRE_FLAME : ParticleTypes.SMALL_FLAME,
                                heart.x + r.nextGaussian() * 0.22, heart.y + 0.4 + r.nextDouble() * 1.8, heart.z + r.nextGaussian() * 0.22,
                                r.nextGaussian() * 0.01, 0.02 + r.nextDouble() * 0.04, r.nextGaussian() * 0.01);
                    }
                    // An occasional lava pop at 3%.
                    if (f.age > 17 && r.nextFloat() < 0.03f)
                        level.addParticle(ParticleTypes.LAVA, heart.x + r.nextGaussian() * 0.2,
                                heart.y + 0.3, heart.z + r.nextGaussian() * 0.2, 0, 0, 0);
                } else if (f.endProgress < 0.9) {
                    /* smoke and last flames while it goes out */
                    if (r.nextFloat() < 0.45f)
                        level.addParticle(ParticleTypes.LARGE_SMOKE, heart.x + r.nextGaussian() * 0.25,
                                heart.y + 0.4, heart.z + r.nextGaussian() * 0.25, 0, 0.04 + r.nextDouble() * 0.03, 0);
                    // While the fire goes out, smoke and the last flames roll at 45%, 12% and 20%;
                    // after progress 0.9 nothing more spawns.
                    if (r.nextFloat() < 0.12f)
                        level.addParticle(ParticleTypes.CAMPFIRE_COSY_SMOKE, heart.x + r.nextGaussian() * 0.15,
                                heart.y + 0.5, heart.z + r.nextGaussian() * 0.15, 0, 0.05, 0);
                    if (r.nextFloat() < 0.2f)
                        level.addParticle(ParticleTypes.SMALL_FLAME, heart.x + r.nextGaussian() * 0.3,
                                heart.y + 0.2, heart.z + r.nextGaussian() * 0.3, 0, 0.02, 0);
                }
            }
            case 1 -> {
                /* one burst of flames at each point, once */
                if (ArtsPhoton.played(f.e.id(), "sparks")) return;
                ArtsPhoton.mark(f.e.id(), "sparks");
                List<Vec3> stones = f.e.points();
                // Six particles per point, alternating soul fire and flame.
                for (int m2 = 0; m2 + 1 < stones.size(); m2 += 2) {
                    Vec3 p = stones.get(m2);
                    for (int s = 0; s < 6; s++)
                        level.addParticle(s % 2 == 0 ? ParticleTypes.SOUL_FIRE_FLAME : ParticleTypes.FLAME,
                                p.x + r.nextGaussian() * 0.25, p.y + r.nextGaussian() * 0.3, p.z + r.nextGaussian() * 0.25,
                                r.nextGaussian() * 0.05, 0.03 + r.nextDouble() * 0.06, r.nextGaussian() * 0.05);
                }
            }
            case 6 -> {
                /* an occasional small flame at the carried ember, not in first person */
                if (f.ending || r.nextFloat() > 0.15f || f.ownView()) return;
                // emberAt gives a camera-relative position, so it is moved back to world space
                // before spawning.
                Vec3 ember = f.world(emberAt(f, f.now));
                level.addParticle(ParticleTypes.SMALL_FLAME, ember.x, ember.y, ember.z, 0, 0.01, 0);
            }
        }
    }

    /* ════════════════════════════ wind-up ════════════════════════════ */

    /* one shake slot per stone */
    private static final String[] STONE_SLOTS = {"stone0", "stone1", "stone2", "stone3",
            "stone4", "stone5", "stone6", "stone7"};

    private void windUp(int pass, VertexConsumer vc, Matrix4f pose, ArtsFrame f) {
        // No owner means no hand to draw in.
        if (f.owner == null) return;
        // The flames swell in over the first 12.
        double swell = smooth(f.age / 12.0), presence = f.presence;
        Vec3 hand = CastBody.hand(f, f.owner, true);
        switch (pass) {
            case 3, 18 -> { /* small flames catching in the hand */
                for (int s = 0; s < 4; s++) {
                    // Four flames, each circling at its own rate.
                    double ang = f.now * (0.4 + 0.1 * s) + s * 1.7;
                    // Length 0.18 to 0.34 with a ±0.05 flicker, scaled by swell.
                    double len = (0.18 + 0.16 * hash(f.seed(), s) + 0.05 * sin(f.now * 0.9 + s)) * swell;
                    Vec3 tip = hand.add((hash(f.seed(), s + 5) - 0.5) * 0.12, 0,
                            (hash(f.seed(), s + 9) - 0.5) * 0.12);
                    /* swaying slightly */
                    Vec3 end = tip.add(sin(ang) * 0.05, len, sin(ang) * 0.05 * 0.5);
                    // The body pass draws deep blue spindles; the inner pass draws thinner
                    // white-blue cores 30% shorter.
                    if (pass == 3) ArtsGeometry.spindle(vc, pose, tip, end, 0.07 * swell, 0.35, 5, f.now * 0.2 + s,
                            s == 0 ? BLUE_DEEP : BLUE, 0.85 * presence);
                    else ArtsGeometry.spindle(vc, pose, tip, end.add(0, -len * 0.3, 0), 0.035 * swell, 0.35, 5,
                            f.now * 0.2 + s, WHITE_BLUE, 0.8 * presence);
                }
            }
            case 13 -> { /* hand glow, and eight markers around the target point */
                ArtsGeometry.glow(vc, pose, f.rotation, hand.add(0, 0.12, 0), 0.28 * swell, CYAN, 0.35 * presence);
                // Eight markers at 45° steps, 6 from the first point, pulsing out of phase.
                if (!f.e.points().isEmpty()) {
                    Vec3 p = f.e.points().get(0).subtract(f.camera);
                    for (int s = 0; s < 8; s++) {
                        double ang = s * PI / 4.0;
                        Vec3 pin = p.add(Math.cos(ang) * 6.0, 0.15, Math.sin(ang) * 6.0);
                        ArtsGeometry.glow(vc, pose, f.rotation, pin, 0.35 * swell, CYAN,
                                (0.4 + 0.3 * Math.sin(f.now * 0.5 + s)) * presence);
                    }
                }
            }
        }
    }
}
