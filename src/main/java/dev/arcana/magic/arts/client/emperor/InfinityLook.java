/*
 * Draws the client-side visuals of one effect, split into parts that draw() chooses by f.part(): a
 * shell around the target (plain or as a cover), hit ripples on that shell, a lens ring, a fold
 * that shrinks onto a point, and a collapse volley of shots. passes() declares which pass numbers
 * each part draws in, and draw() is then called once per pass and dispatches to the part's method,
 * which switches on the pass. Positions are camera-relative, so a point's length is its distance
 * from the camera, and that distance drives the fades in eye(), shy() and the shells. The pts,
 * rims and basis fields are scratch buffers that loop(), thread(), patch() and collapse()
 * overwrite on every call. frame() and tick() fire a screen shake and a burst of particles once
 * per effect, tracked by ArtsPhoton marks.
 */
package dev.arcana.magic.arts.client.emperor;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.magic.arts.client.ArtsCharge;
import dev.arcana.magic.arts.client.ArtsFrame;
import dev.arcana.magic.arts.client.ArtsGeometry;
import dev.arcana.magic.arts.client.ArtsLook;
import dev.arcana.magic.arts.client.ArtsPhoton;
import dev.arcana.magic.arts.client.ArtsShake;
import dev.arcana.magic.fire.client.FireGeometry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/** Client visuals for the Infinity art: a rim-lit shell around the target, hit ripples,
 * a lens ring, a fold, and the collapse volley. */
public final class InfinityLook implements ArtsLook {

    /**
     * Colours are packed RGB without alpha; alpha always travels as a separate argument.
     */
    private static final int HAZE = 0xDFE8FF;
    private static final int LENS = 0x9FB8FF;
    private static final int CORE = 0x0B1020;
    private static final int WHITE = 0xF6F9FF;
    private static final Vec3 UP = new Vec3(0, 1, 0);
    /**
     * Segments per loop() circle; pts and rims hold LOOP + 1 samples because the last one, at 2π,
     * repeats the first and closes the ribbon.
     */
    private static final int LOOP = 40;
    /**
     * Beyond this camera distance the centre of a shell gets no second shell layer and no motes.
     */
    private static final double FINE = 64.0;
    /**
     * Only the first 24 shot triples of the lead collapse copy get rings, wide trails and flashes;
     * the rest get a glow while gathering and a thin white trail after release.
     */
    private static final int FULL_SHOTS = 24;

    /**
     * loop() and thread() both clear this list and refill it, so the tether ribbon and bead in
     * edge() must be drawn right after thread() and before any other loop() call.
     */
    private final List<Vec3> pts = new ArrayList<>(LOOP + 1);
    /**
     * Rim brightness per loop() sample, read back by index from the ribbon alpha lambda.
     */
    private final double[] rims = new double[LOOP + 1];
    /**
     * Three rows (forward, u, w) of the cap frame, filled by patch() before patchVertex() reads
     * them.
     */
    private final double[] basis = new double[9];

    /**
     * Fractional part in [0, 1), also for negatives: wrap(-0.25) is 0.75, so a negative time makes
     * a scroll run backwards.
     */
    private static double wrap(double v) { return v - Math.floor(v); }

    /** Half-extents of the shell around a body of the given width and height. */
    private static double edgeX(double radius) { return radius * 0.5 + 1.02; }
    /**
     * For the fallback 0.6 by 1.8 body used in ripple(), the half-extents come out as 1.32 across
     * and 1.74 up.
     */
    private static double edgeY(double radius) { return radius * 0.5 + 0.84; }

    /** Slowly tumbling axis, leaning away from vertical by up to about `spread`. */
    private static Vec3 tilt(int seed, int k, double now, double spread) {
        // a is the azimuth, with a random start plus a drift of 0.004 to 0.01 radians per unit of
        // now. b is the lean from vertical: spread times 0.4 to 1.0, breathing by ±30%. The result
        // has y = cos b, so b = 0 points straight up.
        double a = ArtsGeometry.hash(seed, k) * Math.PI * 2 + now * (0.004 + 0.006 * ArtsGeometry.hash(seed, k + 7));
        double b = spread * (0.4 + 0.6 * ArtsGeometry.hash(seed, k + 3))
                * (1 + 0.3 * Math.sin(now * 0.02 + k));
        return new Vec3(Math.cos(a) * Math.sin(b), Math.cos(b), Math.sin(a) * Math.sin(b)).normalize();
    }

    /** True when the owner is the camera entity and the camera is in first person. */
    private static boolean ownerView(ArtsFrame f) {
        // Used by collapse(), which checks this against the owner entity rather than against
        // f.ownView().
        Minecraft mc = Minecraft.getInstance();
        return f.owner != null && f.owner == mc.getCameraEntity() && mc.options.getCameraType().isFirstPerson();
    }

    /** Fade for points close to the camera: 0.15 up close, 1 from about 2.8 blocks away. */
    private static double eye(Vec3 rel) {
        // At 0.8 blocks the fade clamps to 0.15, at 1.8 blocks it is 0.5, and from 2.8 blocks it
        // is 1.0.
        return Math.clamp((rel.length() - 0.8) / 2.0, 0.15, 1.0);
    }

    /** Caps a size to the camera distance minus 1.2 blocks, but never below 0.3. */
    private static double shy(Vec3 rel, double skin) {
        // A size of 2 at 2.5 blocks away becomes min(2, 1.3) = 1.3; at 1 block away the 0.3 floor
        // wins.
        return Math.min(skin, Math.max(0.3, rel.length() - 1.2));
    }

    /** The origin when untargeted; arrows use their body, other targets their mid-height. */
    private static Vec3 anchor(ArtsFrame f) {
        if (f.target == null) return f.origin;
        return f.target instanceof AbstractArrow ? f.body
                : f.body.add(0, f.targetHeight * 0.5, 0);
    }

    private static void put(VertexConsumer v, Matrix4f m, double x, double y, double z,
                            double u, double vv, int hex, double alpha) {
        // Alpha is clamped and scaled to 0–255 and truncated: 0.5 gives 127.
        FireGeometry.vertex(v, m, x, y, z, (float) u, (float) vv, hex,
                (int) (Math.clamp(alpha, 0.0, 1.0) * 255));
    }

    /**
     * Slightly warped ellipsoid shell drawn as quads, brightest where it turns away from the
     * camera and dimmed close to the camera.
     */
    private static void skin(VertexConsumer v, Matrix4f m, Vec3 c, double rx, double ry, int hex,
                             double alpha, double now, int seed, double soft, int lat, int lon) {
        // Near-invisible shells are skipped, and a zero radius would otherwise divide by zero in
        // the normal.
        if (alpha <= 0.004 || rx <= 0 || ry <= 0) return;
        // u0 and v0 scroll the texture over time, with seeded offsets so that shells with
        // different seeds drift out of step.
        double u0 = wrap(now * 0.004 + ArtsGeometry.hash(seed, 1));
        double v0 = wrap(now * 0.0025 + ArtsGeometry.hash(seed, 2));
        double phase = ArtsGeometry.hash(seed, 3) * Math.PI * 2;
        // lat × lon quads, four vertices each in a fixed winding; vertices shared between quads
        // are computed again each time.
        for (int i = 0; i < lat; i++) for (int j = 0; j < lon; j++) {
            skinVertex(v, m, c, rx, ry, j, i, lat, lon, hex, alpha, now, phase, soft, u0, v0);
            skinVertex(v, m, c, rx, ry, j, i + 1, lat, lon, hex, alpha, now, phase, soft, u0, v0);
            skinVertex(v, m, c, rx, ry, j + 1, i + 1, lat, lon, hex, alpha, now, phase, soft, u0, v0);
            skinVertex(v, m, c, rx, ry, j + 1, i, lat, lon, hex, alpha, now, phase, soft, u0, v0);
        }
    }

    private static void skinVertex(VertexConsumer v, Matrix4f m, Vec3 c, double rx, double ry,
                                   int j, int i, int lat, int lon, int hex, double alpha,
                                   double now, double phase, double soft, double u0, double v0) {
        // vv runs from 0 at the top pole to π at the bottom and a from 0 to 2π, so j = lon lands
        // on j = 0 and the band closes.
        double vv = Math.PI * i / lat;
        double a = Math.PI * 2 * j / lon;
        double sv = Math.sin(vv);
        double cv = Math.cos(vv);
        double ca = Math.cos(a);
        double sa = Math.sin(a);
        // A ±2.5% ripple, multiplied by sin(vv) so that it vanishes at the poles and they stay
        // put.
        double warp = 1 + 0.025 * Math.sin(a * 3 + vv * 2 + now * 0.045 + phase) * sv;
        double x = c.x + sv * ca * rx * warp;
        double y = c.y + cv * ry * warp;
        double z = c.z + sv * sa * rx * warp;
        // The ellipsoid normal before normalising, taken without the warp.
        double nx = sv * ca / rx;
        double ny = cv / ry;
        double nz = sv * sa / rx;
        double nl = Math.sqrt(nx * nx + ny * ny + nz * nz);
        // radial is the vertex's distance from the camera. facing is |cos| between the normal and
        // the view ray: 1 where the surface faces the camera and 0 at the silhouette. alpha · (1 −
        // facing)^soft therefore lights the rim. The degenerate guard treats the vertex as
        // silhouette.
        double radial = Math.sqrt(x * x + y * y + z * z);
        double facing = radial < 1.0e-6 || nl < 1.0e-9 ? 0
                : Math.abs((nx * x + ny * y + nz * z) / (nl * radial));
        // Fades the shell within 1.8 blocks of the camera, down to 0.08: at 0.9 blocks density is
        // 0.5.
        double density = Math.clamp(radial / 1.8, 0.08, 1.0);
        // u covers 0 to 2 around the shell, so the texture repeats twice, and v covers 0 to 1 from
        // top to bottom.
        put(v, m, x, y, z, u0 + j * 2.0 / lon, v0 + (double) i / lat, hex,
                alpha * Math.pow(1 - facing, soft) * density);
    }

    /** A circle at polar angle `angle` around `axis` on the ellipsoid, drawn as a ribbon
     *  that brightens toward the silhouette. */
    private void loop(VertexConsumer v, Matrix4f m, Vec3 c, double rx, double ry, Vec3 axis,
                      double angle, double thickness, int hex, double alpha, double roll) {
        // A polar angle near zero would be a circle of zero size.
        if (alpha <= 0.004 || angle <= 0.001) return;
        Vec3 a = axis.normalize();
        Vec3 u = ArtsGeometry.perpendicular(a);
        Vec3 w = a.cross(u);
        double ct = Math.cos(angle);
        double st = Math.sin(angle);
        pts.clear();
        // Each sample is a unit direction at polar angle `angle` from a, scaled by rx, ry, rx so
        // that it lies on the ellipsoid. π/2 gives a great circle and π shrinks to the opposite
        // pole.
        for (int i = 0; i <= LOOP; i++) {
            double b = i * Math.PI * 2 / LOOP;
            double cb = Math.cos(b) * st;
            double sb = Math.sin(b) * st;
            double dx = a.x * ct + u.x * cb + w.x * sb;
            double dy = a.y * ct + u.y * cb + w.y * sb;
            double dz = a.z * ct + u.z * cb + w.z * sb;
            Vec3 p = new Vec3(c.x + dx * rx, c.y + dy * ry, c.z + dz * rx);
            pts.add(p);
            double nx = dx / rx;
            double ny = dy / ry;
            double nz = dz / rx;
            double nl = Math.sqrt(nx * nx + ny * ny + nz * nz);
            double radial = p.length();
            double facing = radial < 1.0e-6 || nl < 1.0e-9 ? 0
                    : Math.abs((nx * p.x + ny * p.y + nz * p.z) / (nl * radial));
            // The rim factor runs from 0.35 where the circle faces the camera to 1.0 at the
            // silhouette.
            rims[i] = 0.35 + 0.65 * Math.pow(1.0 - facing, 1.5);
        }
        // The alpha lambda maps the ribbon parameter to the nearest sample: t = 0.5 reads
        // rims[20]. The clamp keeps the index inside 0..LOOP.
        ArtsGeometry.ribbon(v, m, pts, t -> thickness, t -> alpha * rims[
                (int) Math.round(Math.clamp(t, 0.0, 1.0) * LOOP)], hex, roll, 4.0);
    }

    /** A spherical cap of half-angle `span` around `axis`, laid just outside the ellipsoid. */
    private void patch(VertexConsumer v, Matrix4f m, Vec3 c, double rx, double ry, Vec3 axis,
                       double span, int hex, double alpha, ArtsGeometry.Surface fade) {
        if (alpha <= 0.004 || span <= 0.001) return;
        Vec3 fwd = axis.normalize();
        Vec3 u = ArtsGeometry.perpendicular(fwd);
        Vec3 w = fwd.cross(u);
        // basis must hold this cap's frame before the loop, because patchVertex() reads only the
        // field.
        basis[0] = fwd.x; basis[1] = fwd.y; basis[2] = fwd.z;
        basis[3] = u.x; basis[4] = u.y; basis[5] = u.z;
        basis[6] = w.x; basis[7] = w.y; basis[8] = w.z;
        // Five rings from the axis out to span, 18 segments around. Row 0 collapses onto the cap's
        // centre point.
        int rings = 5;
        int seg = 18;
        for (int i = 0; i < rings; i++) for (int j = 0; j < seg; j++) {
            patchVertex(v, m, c, rx, ry, span, i, j, rings, seg, hex, alpha, fade);
            patchVertex(v, m, c, rx, ry, span, i + 1, j, rings, seg, hex, alpha, fade);
            patchVertex(v, m, c, rx, ry, span, i + 1, j + 1, rings, seg, hex, alpha, fade);
            patchVertex(v, m, c, rx, ry, span, i, j + 1, rings, seg, hex, alpha, fade);
        }
    }

    private void patchVertex(VertexConsumer vc, Matrix4f m, Vec3 c, double rx, double ry,
                             double span, int irow, int jseg, int rings, int seg, int hex,
                             double alpha, ArtsGeometry.Surface fade) {
        double rowu = (double) irow / rings;
        double segu = (double) jseg / seg;
        // ang grows from 0 at the centre to span at the outer row, and the local direction is
        // fwd·cos + (u·cos az + w·sin az)·sin.
        double ang = span * rowu;
        double az = segu * Math.PI * 2;
        double sr = Math.sin(ang);
        double cr = Math.cos(ang);
        double cs = sr * Math.cos(az);
        double sn = sr * Math.sin(az);
        double lx = basis[0] * cr + basis[3] * cs + basis[6] * sn;
        double ly = basis[1] * cr + basis[4] * cs + basis[7] * sn;
        double lz = basis[2] * cr + basis[5] * cs + basis[8] * sn;
        // Scaling by 1.012 lays the cap 1.2% outside a shell with the same centre and radii.
        double px = c.x + lx * rx * 1.012;
        double py = c.y + ly * ry * 1.012;
        double pz = c.z + lz * rx * 1.012;
        // Fades cap vertices within 1.5 blocks of the camera, with a floor of 0.05.
        double dis = Math.clamp(Math.sqrt(px * px + py * py + pz * pz) / 1.5, 0.05, 1.0);
        // The UVs project the cap onto a disc centred at (0.5, 0.5). fade receives row and segment
        // fractions, each in [0, 1].
        put(vc, m, px, py, pz, 0.5 + cs * 0.5, 0.5 + sn * 0.5, hex, alpha * dis * fade.alpha(rowu, segu));
    }

    private void edge(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f, boolean wrapper) {
        // Once the target is gone, only an ending shell still draws.
        if (f.target == null && !f.ending) return;
        // Dimmed in the owner's own view and when drawn as a cover.
        boolean ownEye = f.ownView();
        // In the owner's own view, drawn as a cover, the shell gets 0.2 × 0.55 = 0.11 of its
        // presence.
        double view = (ownEye ? 0.2 : 1.0) * (wrapper ? 0.55 : 1.0);
        double pres = f.presence * view;
        double endE = f.ending ? ArtsGeometry.easeIn(f.endProgress) : 0;
        // Scale pops in over 12 ticks through backOut and shrinks to a quarter as the ending eases
        // in. The 0.04 floor keeps rx and ry positive, so skin() does not return early.
        double s = Math.max(0.04, ArtsGeometry.backOut(Math.max(0, f.age) / 12.0) * (1 - 0.75 * endE));
        Vec3 c = f.body.add(0, f.targetHeight * 0.5, 0);
        double rx = edgeX(f.targetWidth) * s;
        double ry = edgeY(f.targetHeight) * s;
        int seed = f.seed();
        int tier = f.e.tier();
        // Distance from the camera to the shell centre, compared against FINE.
        double near = c.length();

        // The case numbers are the pass numbers that passes() declares for this part.
        switch (pass) {
            case 22 -> {
                skin(v, m, c, rx, ry, HAZE, 0.22 * pres, f.now, seed, 2.2, 12, 24);
                if (near < FINE) {
                    // Second, counter-drifting shell only within fine-detail range.
                    skin(v, m, c, rx * 1.07, ry * 1.05, LENS, 0.10 * pres,
                            -f.now * 1.3, seed + 7, 3.4, 10, 20);
                }
            }
            case 0 -> skin(v, m, c, rx * 1.015, ry * 1.015, CORE, 0.09 * pres, f.now, seed, 2.6, 10, 20);
            case 14 -> {
                // Drifting loops across the shell; higher tiers add more.
                int n = (wrapper ? 2 : 3) + tier;
                for (int k = 0; k < n; k++) {
                    double pace = 0.0045 + 0.004 * ArtsGeometry.hash(seed, 20 + k);
                    // a sweeps the polar angle through [0, π). The alpha factor sin(a)^0.7 fades
                    // each loop out as it shrinks toward a pole.
                    double a = wrap(f.now * pace + ArtsGeometry.hash(seed, 30 + k)) * Math.PI;
                    double breathe = 0.75 + 0.25 * Math.sin(f.now
                            * (0.05 + 0.04 * ArtsGeometry.hash(seed, 40 + k)) + k * 2.1);
                    loop(v, m, c, rx, ry, tilt(seed, k, f.now, 0.75), a,
                            ownEye ? 0.012 : 0.022 + 0.012 * ArtsGeometry.hash(seed, 50 + k),
                            k % 2 == 0 ? LENS : HAZE,
                            0.34 * pres * Math.pow(Math.sin(a), 0.7) * breathe,
                            wrap(f.now * 0.01 * (k - 1.5)));
                }
                if (!f.ending && f.age < 18) {
                    // Opening sweep over the first 18 ticks.
                    double p = Math.max(0, f.age) / 18.0;
                    double grow = Math.PI * ArtsGeometry.easeOut(p);
                    loop(v, m, c, rx, ry, UP, grow, 0.05, WHITE,
                            0.7 * pres * (1 - p), wrap(f.now * 0.02));
                    loop(v, m, c, rx, ry, tilt(seed, 9, f.now, 0.9),
                            Math.PI * ArtsGeometry.easeOut(Math.max(0, p * 1.2 - 0.15)), 0.03, LENS,
                            0.5 * pres * (1 - p), 0);
                }
                if (f.ending) {
                    // Closing sweep, the opening one run backwards.
                    double p = f.endProgress;
                    // This sweep scales by view rather than pres, so it ignores f.presence.
                    loop(v, m, c, rx, ry, UP, Math.PI * (1 - ArtsGeometry.easeOut(p)), 0.045,
                            LENS, 0.7 * view * Math.pow(1 - p, 0.8), wrap(-f.now * 0.02));
                }
                // thread() replaces the loop samples in pts with the tether. The alpha sin(πt)^0.6
                // is zero at both ends.
                if (wrapper && thread(f, c)) {
                    // Tether from the owner to the shell.
                    ArtsGeometry.ribbon(v, m, pts, t -> 0.020,
                            t -> 0.22 * f.presence * Math.pow(Math.sin(Math.PI * t), 0.6), LENS,
                            wrap(-f.now * 0.03), 3.0);
                }
            }
            case 13 -> {
                // Twinkling motes just outside the shell, hidden in the owner's own view.
                if (!ownEye && near < FINE) {
                    int marks = wrapper ? 5 : 9;
                    for (int i = 0; i < marks; i++) {
                        double a = ArtsGeometry.hash(seed, i) * Math.PI * 2
                                + f.now * 0.0025 * (ArtsGeometry.hash(seed, i + 40) - 0.5);
                        // acos(1 − 2h) spreads uniform h evenly over the sphere: h = 0 gives the
                        // top pole, 0.5 the equator and 1 the bottom pole.
                        double b = Math.acos(1 - 2 * ArtsGeometry.hash(seed, i + 50));
                        // Motes sit 2% out, ±5% by noise.
                        double live = 1.02 + 0.05 * ArtsGeometry.noise(f.now * 0.02 + i * 3, seed + i);
                        double twinkle = 0.5 + 0.5 * Math.sin(f.now
                                * (0.08 + 0.05 * ArtsGeometry.hash(seed, i + 60)) + i * 1.7);
                        Vec3 at = c.add(Math.sin(b) * Math.cos(a) * rx * live, Math.cos(b) * ry * live,
                                Math.sin(b) * Math.sin(a) * rx * live);
                        ArtsGeometry.glow(v, m, f.rotation, at, 0.035 + 0.025 * ArtsGeometry.hash(seed, i + 70),
                                i % 3 == 0 ? LENS : HAZE, 0.6 * pres * twinkle);
                    }
                }
                if (wrapper && thread(f, c)) {
                    // A bead travels along the tether.
                    double w = wrap(f.now / 45.0 + ArtsGeometry.hash(seed, 90));
                    int ix = Math.min(pts.size() - 1, (int) (w * (pts.size() - 1)));
                    ArtsGeometry.glow(v, m, f.rotation, pts.get(ix), 0.12, WHITE,
                            0.55 * f.presence * Math.sin(Math.PI * w));
                }
            }
        }
    }

    /** Fills the point list with a sagging, swaying tether from the owner to `to`; false
     *  when there is no owner or the tether would be too short or too long. */
    private boolean thread(ArtsFrame f, Vec3 to) {
        if (f.owner == null) return false;
        // The tether starts at 60% of the owner's height above the caster position.
        Vec3 from = f.caster.add(0, f.owner.getBbHeight() * 0.6, 0);
        Vec3 span = to.subtract(from);
        double len = span.length();
        // Tethers shorter than 0.8 or longer than 24 blocks are not drawn, and pts is left
        // untouched.
        if (len < 0.8 || len > 24) return false;
        Vec3 side = ArtsGeometry.perpendicular(span.scale(1 / len));
        Vec3 lift = span.scale(1 / len).cross(side);
        int seed = f.seed();
        pts.clear();
        // 15 points with t from 0 to 1. bend is zero at both ends, so the tether stays pinned to
        // from and to. The middle sags by 4% of the length: 0.4 blocks on a 10-block tether.
        for (int i = 0; i <= 14; i++) {
            double t = i / 14.0;
            double bend = Math.sin(Math.PI * t);
            double ripple = 0.18 * ArtsGeometry.noise(f.now * 0.03 + t * 2.5, seed) * bend;
            double warp = 0.14 * ArtsGeometry.noise(f.now * 0.025 + t * 2 + 9, seed + 1) * bend;
            pts.add(from.add(span.scale(t)).add(side.scale(ripple)).add(lift.scale(warp))
                    .add(0, -0.04 * len * bend, 0));
        }
        return true;
    }

    private void ripple(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        double life = f.e.duration();
        // t is the fraction of the effect's duration that has passed, and the ripple draws nothing
        // once it reaches 1.
        double t = Math.clamp(Math.max(0, f.age) / life, 0.0, 1.0);
        if (t >= 1.0) return;
        // A non-empty point list marks a linked hit: white colours, five rings instead of three, a
        // wider reach and flicker.
        boolean link = !f.e.points().isEmpty();
        // A near-zero direction falls back to straight up.
        Vec3 n = f.e.vector().lengthSqr() < 1.0e-6 ? UP : f.e.vector().normalize();
        // Without a target, a body-sized shell is assumed just behind the origin.
        Vec3 c;
        double rx, ry;
        if (f.target != null) {
            c = f.body.add(0, f.targetHeight * 0.5, 0);
            rx = edgeX(f.targetWidth);
            ry = edgeY(f.targetHeight);
        } else {
            // The centre sits 1.5 blocks behind the origin, so with n straight up the hit lands
            // 1.74 − 1.5 = 0.24 blocks above the origin.
            c = f.origin.subtract(n.scale(1.5));
            rx = edgeX(0.6);
            ry = edgeY(1.8);
        }
        // Scaling the unit direction by the radii puts the hit on the shell surface.
        Vec3 hit = c.add(n.x * rx, n.y * ry, n.z * rx);
        double size = f.e.radius();
        // reach is a polar angle in radians, capped at 1.3. With size 1 on the fallback body the
        // mean radius is 1.53, so reach is 0.82, or 1.11 when linked.
        double reach = Math.min(1.3, size / ((rx + ry) * 0.5) * (link ? 1.7 : 1.25));
        int seed = f.seed();
        // Up close the hit fades down to 0.2, and the owner's own view gets a fixed 0.35.
        double pe = f.ownView() ? 0.35 : Math.clamp((hit.length() - 1.0) / 2.5, 0.2, 1.0);
        // Strained hits flicker.
        double va = link && ArtsGeometry.hash(seed, (int) Math.floor(f.now)) < 0.30 ? 0.45 : 1.0;

        switch (pass) {
            case 13 -> {
                ArtsGeometry.glow(v, m, f.rotation, hit, 0.30 + 0.35 * size, link ? WHITE : LENS,
                        0.5 * Math.pow(1 - t, 2) * pe);
                // An extra white flash during the first quarter of the life.
                if (t < 0.25) ArtsGeometry.glow(v, m, f.rotation, hit, 0.12 + 0.1 * size, WHITE,
                        0.9 * Math.pow(1 - t * 4, 2) * pe);
            }
            case 0 -> {
                double a = Math.pow(1 - t, 1.6);
                patch(v, m, c, rx, ry, n, reach * 0.32 * (0.6 + 0.4 * ArtsGeometry.easeOut(t * 2)),
                        CORE, 0.30 * a * pe, (row, sq) -> 1.0 - row * row);
            }
            case 22 -> {
                double spread = reach * (0.3 + 0.7 * ArtsGeometry.easeOut(t));
                patch(v, m, c, rx, ry, n, spread, link ? WHITE : HAZE,
                        (link ? 0.55 : 0.40) * Math.pow(1 - t, 1.3) * pe * va,
                        (row, sq) -> Math.pow(Math.sin(Math.PI * row), 1.5));
            }
            case 14 -> {
                // Staggered rings spreading out from the hit point.
                int count = link ? 5 : 3;
                for (int k = 0; k < count; k++) {
                    // Ring k starts after 0.18, 0.28 and so on, plus up to 0.06. Because lt runs
                    // 1.4 times faster than t, ring 0 finishes at t ≈ 0.71.
                    double delay = k == 0 ? 0 : 0.08 + 0.10 * k + 0.06 * ArtsGeometry.hash(seed, k);
                    double lt = Math.clamp(t * 1.4 - delay, 0.0, 1.0);
                    // Rings that have not started yet, or have already finished, are skipped.
                    if (lt <= 0 || lt >= 1) continue;
                    int col = k == 0 ? WHITE : k % 2 == 1 ? LENS : HAZE;
                    loop(v, m, c, rx * 1.01, ry * 1.01, n, reach * ArtsGeometry.easeOut(lt),
                            0.05 * (1 - lt) + 0.012, col, 0.8 * (1 - lt) * pe * va,
                            wrap(f.now * 0.05 + ArtsGeometry.hash(seed, k + 9)));
                }
            }
        }
    }

    private void lens(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        Vec3 c = anchor(f);
        double pe = eye(c);
        double pres = f.presence * pe;
        // A near-invisible lens draws nothing.
        if (pres <= 0.004) return;
        Vec3 n = f.e.vector().lengthSqr() < 1.0e-6 ? UP : f.e.vector().normalize();
        double r = f.e.radius();
        double settle = ArtsGeometry.easeOut(Math.max(0, f.age) / 7.0);
        double release = f.ending ? ArtsGeometry.easeIn(f.endProgress) : 0;
        // Starts large, settles to the radius and shrinks away when ending.
        double lr = shy(c, r * (1 + 1.4 * (1 - settle))) * (1 - 0.9 * release);
        int seed = f.seed();
        // The ring's axis wobbles slightly around the effect direction.
        Vec3 u = ArtsGeometry.perpendicular(n);
        Vec3 w = n.cross(u);
        // The plane normal is n pushed up to 0.22 along each of u and w on separate slow sines,
        // then renormalised.
        Vec3 plane = n.add(u.scale(0.22 * Math.sin(f.now * (0.045 + 0.02 * ArtsGeometry.hash(seed, 1))
                + ArtsGeometry.hash(seed, 2) * 6.28)))
                .add(w.scale(0.22 * Math.cos(f.now * (0.037 + 0.02 * ArtsGeometry.hash(seed, 3))
                        + ArtsGeometry.hash(seed, 4) * 6.28))).normalize();
        // The hold length is the duration minus 20 ticks, with a floor of 1.
        double strainBase = Math.max(1, f.e.duration() - 20);
        // While ending, age counts from endAge.
        double age = f.ending ? f.age - f.endAge : f.age;
        // Holds longer than 60 ticks strain over their last 40%.
        double strain = strainBase > 60
                ? ArtsGeometry.smooth((Math.max(0, age) - strainBase * 0.6) / (strainBase * 0.4)) : 0;
        // Strained rings flicker.
        double rap = strain > 0 && ArtsGeometry.hash(seed, (int) Math.floor(f.now / 2.0)) > 0.5
                ? 1 - 0.45 * strain : 1.0;

        switch (pass) {
            // The dark ring narrows once lr falls below 0.5.
            case 0 -> ArtsGeometry.ring(v, m, c, plane, lr, 0.16 * Math.min(1, lr / 0.5), 32,
                    CORE, 0.28 * pres, 0, 1.0);
            case 14 -> {
                ArtsGeometry.ring(v, m, c, plane, lr, 0.035 + 0.02 * strain, 40, LENS, 0.6 * pres * rap,
                        wrap(f.now * 0.02), 2.0);
                double breathe = 0.5 + 0.5 * Math.sin(f.now * (0.06 + 0.03 * ArtsGeometry.hash(seed, 5))
                        + ArtsGeometry.hash(seed, 6) * 6.28);
                double outer = shy(c, lr * (1.4 + 0.15 * breathe));
                ArtsGeometry.ring(v, m, c, plane, outer, 0.016, 40, HAZE, 0.32 * pres * (0.5 + 0.5 * breathe),
                        wrap(-f.now * 0.015), 2.0);
                // The small inner white ring sits 0.02 back along the plane normal.
                ArtsGeometry.ring(v, m, c.subtract(plane.scale(0.02)), plane, lr * 0.55, 0.012, 28, WHITE,
                        0.3 * pres, wrap(f.now * 0.03), 1.0);
            }
            case 13 -> {
                ArtsGeometry.glow(v, m, f.rotation, c, lr * 1.3, LENS, 0.14 * pres);
                // Two sparks orbiting the ring in opposite directions.
                Vec3 a = ArtsGeometry.perpendicular(plane);
                Vec3 b = plane.cross(a);
                for (int k = 0; k < 2; k++) {
                    double phase = f.now * (0.05 + 0.03 * ArtsGeometry.hash(seed, 10 + k)) * (k == 0 ? 1 : -1)
                            + ArtsGeometry.hash(seed, 12 + k) * 6.28;
                    ArtsGeometry.glow(v, m, f.rotation, c.add(a.scale(Math.cos(phase) * lr))
                            .add(b.scale(Math.sin(phase) * lr)), 0.045, WHITE, 0.6 * pres);
                }
            }
        }
    }

    private void fold(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        // The fold lasts 16 ticks from age 0.
        double t = Math.clamp(Math.max(0, f.age) / 16.0, 0.0, 1.0);
        if (t >= 1.0) return;
        Vec3 c = f.origin;
        double pe = eye(c);
        double r = f.e.radius();
        int seed = f.seed();
        switch (pass) {
            // The dark ring shrinks from 0.7 × radius down to 0.02.
            case 0 -> ArtsGeometry.ring(v, m, c, tilt(seed, 0, f.now, 1.2),
                    shy(c, r * 0.7 * (1 - ArtsGeometry.easeOut(t)) + 0.02), 0.12 * (1 - t) + 0.02, 28, CORE,
                    0.35 * (1 - t) * pe, 0, 1.0);
            case 14 -> {
                // Three tumbling hoops shrinking onto the point.
                for (int k = 0; k < 3; k++) {
                    // Each hoop starts 0.12 later than the one before, and kt runs 1.3 times
                    // faster than t.
                    double kt = Math.clamp(t * 1.3 - k * 0.12, 0.0, 1.0);
                    ArtsGeometry.ring(v, m, c, tilt(seed, k, f.now, 1.3),
                            shy(c, r * (1.2 - 0.25 * k) * (1 - ArtsGeometry.easeOut(kt)) + 0.02),
                            0.045 * (1 - t) + 0.01, 28, k == 0 ? WHITE : LENS, 0.8 * (1 - t) * pe,
                            wrap(f.now * 0.1 * (k + 1)), 2.0);
                }
            }
            case 13 -> {
                ArtsGeometry.glow(v, m, f.rotation, c, 0.45 * r * (1 - t) + 0.05, LENS, 0.7 * (1 - t) * pe);
                ArtsGeometry.glow(v, m, f.rotation, c, 0.15 * (1 - t) + 0.03, WHITE,
                        0.9 * Math.pow(1 - t, 2) * pe);
            }
        }
    }

    private void collapse(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        // This local list shadows the pts field; the trail code below writes to this.pts
        // explicitly.
        List<Vec3> pts = f.e.points();
        double charge = 6.0; // ticks of gathering before the shots fly
        double age = Math.max(0, f.age);
        // Only the copy with a positive radius draws the owner shell and full detail.
        boolean lead = f.e.radius() > 0;
        // Shell around the owner that tightens while gathering and relaxes after release.
        if (lead && pass == 22 && f.owner != null && age < charge + 8) {
            Vec3 mid = f.caster.add(0, f.owner.getBbHeight() * 0.5, 0);
            // dw rises from 0 to 1 over the 6 charge ticks and falls back over the next 8, so the
            // shell tightens to 78% of its size and then relaxes.
            double dw = age < charge ? ArtsGeometry.easeIn(age / charge)
                    : 1 - ArtsGeometry.easeOut((age - charge) / 8.0);
            double sk = 1 - 0.22 * dw;
            skin(v, m, mid, edgeX(f.owner.getBbWidth()) * sk, edgeY(f.owner.getBbHeight()) * sk, LENS, 0.30 * dw * (ownerView(f) ? 0.2 : 1.0), f.now, f.seed(), 2.2, 10, 20);
        }
        // Each shot is a triple of points: start, next position, and a later one for the drop.
        for (int i = 0; i + 2 < pts.size(); i += 3) {
            Vec3 p = pts.get(i).subtract(f.camera);
            Vec3 vel = pts.get(i + 1).subtract(pts.get(i));
            // g is the vertical difference from the first point to the third, used as the drop
            // term −0.5·g·τ(τ+1): with a = 2 and g = 0.1 the head sits 0.3 lower.
            double g = pts.get(i + 2).y - pts.get(i).y;
            // Each shot gets its own seed, 131 apart.
            int seed = f.seed() + i * 131;
            boolean full = lead && (i / 3) < FULL_SHOTS;
            double rel = eye(p);

            if (age < charge) {
                // Gathering: each shot ramps in after its own random lag.
                double head = ArtsGeometry.hash(seed, 1) * 1.8;
                // With a lag of 1.2, k = (age − 1.2) / 4.8, reaching 0.5 at age 3.6. The max(1, …)
                // keeps the divisor positive.
                double k = Math.clamp((age - head) / Math.max(1.0, charge - head), 0.0, 1.0);
                if (!full) {
                    // Shots beyond the detailed ones only get a glow.
                    if (pass == 13) ArtsGeometry.glow(v, m, f.rotation, p, 0.20
                            + 0.40 * k, LENS, 0.30 * k * rel);
                    continue;
                }
                switch (pass) {
                    case 0 -> {
                        // The ring faces the flight direction, or up for a shot with no velocity.
                        Vec3 vh = vel.lengthSqr() < 1.0e-8 ? UP : vel.normalize();
                        ArtsGeometry.ring(v, m, p, vh, 0.10 + 0.25 * k, 0.20 * k + 0.02,
                                24, CORE, 0.40 * k * rel, 0, 1.0);
                    }
                    case 14 -> {
                        // Three tumbling rings closing in on the shot.
                        for (int j = 0; j < 3; j++) {
                            Vec3 vl = tilt(seed, j, f.now, 1.4);
                            // Rings close from 1.5 − 0.3j down to 0.04 as k eases in. smooth(k·4)
                            // fades them in over the first quarter of the ramp.
                            ArtsGeometry.ring(v, m, p, vl, shy(p, (1.5 - 0.3 * j) * (1 - ArtsGeometry.easeIn(k)) + 0.04),
                                    0.05 + 0.04 * k, 32, j == 0 ? WHITE : LENS, 0.75 * ArtsGeometry.smooth(k * 4) * rel,
                                    wrap(f.now * 0.08 * (j + 1)), 2.0);
                        }
                    }
                    case 13 -> ArtsGeometry.glow(v, m, f.rotation, p, 0.2 + 0.5 * k, LENS, 0.35 * k * rel);
                }
            } else {
                double a = age - charge;
                double t = a / 18.0;
                // Each shot lives 18 ticks after release, and a shot with no velocity draws
                // nothing.
                if (t >= 1.0 || vel.lengthSqr() < 1.0e-8) continue;
                double speed = vel.length();
                switch (pass) {
                    case 14 -> {
                        // Trail along the recent flight path.
                        double trail = Math.min(a, (6.0 + speed) / speed);
                        this.pts.clear();
                        for (int j = 0; j <= 6; j++) {
                            // Seven samples from the trail's tail at a − trail to the head at a.
                            double tau = a - trail + trail * j / 6.0;
                            this.pts.add(p.add(vel.scale(tau)).add(0, -0.5 * g * tau * (tau + 1), 0));
                        }
                        double fade = Math.pow(1 - t, 1.4), core = Math.pow(1 - t, 2.0);
                        // Width and alpha grow with w toward the last sample, the head.
                        ArtsGeometry.ribbon(v, m, this.pts, w -> 0.040 * (0.3 + 0.7 * w),
                                w -> 0.95 * core * w, WHITE, 0.0, 1.0);
                        // Shots beyond the detailed ones stop after the thin white core.
                        if (!full) break;
                        ArtsGeometry.ribbon(v, m, this.pts, w -> 0.140 * (0.2 + 0.8 * w),
                                w -> 0.50 * fade * w, LENS, 0.0, 1.0);
                        // A widening ring at the release point.
                        ArtsGeometry.ring(v, m, p, vel.normalize(), shy(p, 0.25 + 1.8 * ArtsGeometry.easeOut(t * 1.6)),
                                0.10 * (1 - t) + 0.01, 40, HAZE, 0.6 * Math.pow(1 - t, 2) * rel, wrap(f.now * 0.05), 3.0);
                    }
                    case 13 -> {
                        if (!full) break;
                        // Flash at the release point, then a glow at the shot's projected head.
                        if (a < 3) ArtsGeometry.glow(v, m, f.rotation, p, 0.9, WHITE, 0.8 * Math.pow(1 - a / 3, 2) * rel);
                        // The same projected head position as the last trail sample.
                        Vec3 at = p.add(vel.scale(a)).add(0, -0.5 * g * a * (a + 1), 0);
                        ArtsGeometry.glow(v, m, f.rotation, at, 0.35, LENS, 0.4 * (1 - t));
                    }
                }
            }
        }
    }

    @Override
    public int passes(ArtsFrame f) {
        // While charging, the shared charge visuals take every part.
        if (f.charging()) return ArtsCharge.PASSES;
        return switch (f.part()) {
            // edge, ripple, collapse, edge cover
            case 0, 1, 4, 5 -> ArtsGeometry.mask(0, 22, 14, 13);
            // lens, fold
            case 2, 3 -> ArtsGeometry.mask(0, 14, 13);
            // Any other part requests no passes.
            default -> 0;
        };
    }

    @Override
    public void draw(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        // The charge visuals receive this art's colours.
        if (f.charging()) { ArtsCharge.draw(pass, v, m, f, LENS, CORE); return; }
        switch (f.part()) {
            case 1 -> ripple(pass, v, m, f);
            case 0 -> edge(pass, v, m, f, false);
            case 5 -> edge(pass, v, m, f, true);
            case 2 -> lens(pass, v, m, f);
            case 3 -> fold(pass, v, m, f);
            case 4 -> collapse(pass, v, m, f);
        }
    }

    @Override
    public int fade() { return 14; }

    /** Shakes the screen once when the collapse shots are released. */
    @Override
    public void frame(ArtsFrame f) {
        // Only the lead collapse copy shakes, and only once 6 ticks have passed, matching the
        // gathering time in collapse().
        if (f.charging() || f.part() != 4 || f.e.radius() <= 0 || f.age < 6) return;
        // The mark is keyed by effect id and name, so later frames of the same effect return here.
        if (ArtsPhoton.played(f.e.id(), "shake")) return; // once per effect
        ArtsPhoton.mark(f.e.id(), "shake");
        ArtsShake.add(f.e.origin(), 0.45f, 14.0, 7);
    }

    /** Once per fold, six end-rod sparks drifting in toward its origin. */
    @Override
    public void tick(ArtsFrame f) {
        ClientLevel level = Minecraft.getInstance().level;
        // Without a loaded level there is nothing to spawn particles into.
        if (level == null || f.charging() || f.part() != 3) return;
        if (ArtsPhoton.played(f.e.id(), "sparks")) return;
        ArtsPhoton.mark(f.e.id(), "sparks");
        Vec3 c = f.e.origin();
        int seed = f.seed();
        for (int i = 0; i < 6; i++) {
            // Each offset is within ±0.6 per axis, and the velocity −0.12 × offset sends every
            // spark back toward the origin.
            double dx = (ArtsGeometry.hash(seed, i * 3) - 0.5) * 1.2;
            double dy = (ArtsGeometry.hash(seed, i * 3 + 1) - 0.5) * 1.2;
            double dz = (ArtsGeometry.hash(seed, i * 3 + 2) - 0.5) * 1.2;
            level.addParticle(ParticleTypes.END_ROD, c.x + dx, c.y + dy, c.z + dz,
                    -dx * 0.12, -dy * 0.12, -dz * 0.12);
        }
    }
}
