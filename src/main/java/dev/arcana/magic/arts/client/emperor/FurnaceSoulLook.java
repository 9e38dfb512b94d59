/*
 * Renders the client-side visuals of one heat-themed spell effect in six parts chosen by f.part():
 * flames, motes, cracks and haze on a body; a ground aura ring; a sear on a target; a lash from
 * caster to target; strands spiralling into a target; and a small cooking flame. passes reports
 * which pass indices a part draws, and draw routes each pass to that part's method, which switches
 * on the pass. frame eases heat, blaze and floor per cast id so draw can read smoothed values, and
 * tick spawns vanilla particles. Several helpers write into shared scratch arrays and the spine
 * and pts lists, so each fill has to be drawn before the next fill starts.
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
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * "Furnace Soul" — heat given form. Part 0 burns on the body (heat columns,
 * flame tongues, motes, glowing cracks, haze), part 1 is the ground aura
 * (ring of flame tongues, embers, pillars, dome shells), part 2 sears a
 * target, part 3 lashes flame from caster to target, part 4 feeds spiralling
 * strands into the target and part 5 cooks with a small flame.
 */
public final class FurnaceSoulLook implements ArtsLook {

    // palette (RGB) — one family of heat: deep red → flame orange → amber →
    // white-hot; smoke ash; steam pallor
    private static final int DEEP = 0x7A1A08;      // scorched red / coals
    private static final int ORANGE = 0xFF6A1A;    // flame body
    private static final int AMBER = 0xFFB347;     // bright tongue inside
    private static final int WHITE_HOT = 0xFFF1C9; // hottest core
    private static final int SMOKE = 0x2A1A14;
    private static final int STEAM = 0xCFC4BA;
    private static final int SIGIL_DARK = 0x1C0C06;

    /**
     * Camera-distance cutoff (positions are camera-relative) beyond which the body's smoke columns
     * and the sear's smoke columns and ember floats are skipped.
     */
    private static final double FINE = 64;

    /**
     * Fractional part, also for negatives: wrap(2.3) is 0.3 and wrap(-0.25) is 0.75. Used to keep
     * cyclic phases and texture scroll offsets in [0,1).
     */
    private static double wrap(double x) { return x - Math.floor(x); }

    /** Cast intensity: tier 1 and up reads it from the effect vector, lower
     *  tiers from mastery; the body banks when sneaking. */
    private static double heat(ArtsFrame f) {
        ArtsVisuals.Effect e = f.e;
        // Tier 1 and up maps e.vector().x, clamped to [0,1], onto 0.22..1.0; for example x = 0.5
        // gives 0.61. Lower tiers rise by 0.025 per point of mastery from 0.38, so mastery 4 gives
        // 0.48.
        double h = e.tier() >= 1 ? 0.22 + 0.78 * Math.clamp(e.vector().x, 0, 1)
                : 0.38 + 0.025 * e.mastery();
        // Sneaking scales the result to 45%, so 0.61 drops to about 0.27, which is below the 0.55
        // where the body's flame tongues begin to open.
        return f.target != null && f.target.isShiftKeyDown() ? h * 0.45 : h;
    }

    /** Heat color ramp: coals → flame → white-hot, blended toward ash smoke by
     *  {@code cool}. */
    private static int heatColor(double t, double cool) {
        // Clamped first so out-of-range heat, such as hop values above 1, still lands on the ramp.
        t = Math.clamp(t, 0, 1);
        // Three linear segments: t = 0.6 lies 0.15/0.35 ≈ 43% of the way from ORANGE to AMBER, and
        // t = 0.9 lies halfway from AMBER to WHITE_HOT.
        int c = t < 0.45 ? ArtsGeometry.mix(DEEP, ORANGE, t / 0.45)
                : t < 0.80 ? ArtsGeometry.mix(ORANGE, AMBER, (t - 0.45) / 0.35)
                : ArtsGeometry.mix(AMBER, WHITE_HOT, (t - 0.80) / 0.20);
        // The mix toward SMOKE is skipped at cool = 0, so a cast that is not ending keeps the pure
        // ramp color.
        return cool > 0 ? ArtsGeometry.mix(c, SMOKE, cool) : c;
    }

    /** Body yaw: layers live in the body frame, so they turn with the torso. */
    private static double yaw(ArtsFrame f) {
        // Interpolates between the previous and the current body yaw by the partial tick so layers
        // turn smoothly between ticks; a null or non-living target gives 0, which leaves layers
        // unrotated.
        return f.target instanceof LivingEntity l
                ? Math.toRadians(Mth.rotLerp(f.partial, l.yBodyRotO, l.yBodyRot)) : 0;
    }

    /** Whether the player is watching their own cast in first person. */
    private static boolean ownerView(ArtsFrame f) {
        var mc = Minecraft.getInstance();
        // True only when the owner is the camera entity and the camera is in first person; lash
        // uses this to push the start of the flame ahead of the eye.
        return f.owner != null && f.owner == mc.getCameraEntity()
                && mc.options.getCameraType().isFirstPerson();
    }

    // ---- tongue: one tapered flame as an open tube --------------------------

    private final double[] sx = new double[7], sy = new double[7], sz = new double[7];
    /**
     * Scratch arrays shared by tongue and corner: row centers, radii, alphas and colors hold rows
     * + 1 ≤ 7 entries, and the ring cosines and sines hold col + 1 ≤ 9, which is why tongue clamps
     * rows to 6 and col to 8.
     */
    private final double[] sr = new double[7], sa = new double[7];
    private final double[] cs = new double[9], sn = new double[9];
    private final int[] sc = new int[7];

    /**
     * Flame tongue rising along +Y from (x,y,z), leaning by
     * {@code leanX/leanZ}. The height licks over time with per-tongue
     * frequencies, the body sways, and the texture scrolls upward. Drawn as
     * an open tapered tube of {@code rows} rings by {@code col} sides.
     */
    private void tongue(VertexConsumer v, Matrix4f m,
                        double x, double y, double z, double h, double w,
                        double leanX, double leanZ, double time, int seed,
                        int col, int rows, int base, int tip, double alpha) {
        // Nearly invisible, very short or very thin tongues emit no vertices at all.
        if (alpha <= 0.004 || h <= 0.03 || w <= 0.005) return;
        // The clamps keep the row and column indices within the scratch arrays; rows = 0 would
        // also divide by zero.
        rows = Math.clamp(rows, 1, 6);
        col = Math.clamp(col, 3, 8);
        double ph = ArtsGeometry.hash(seed, 1) * Math.PI * 2;
        double zi = 0.13 + ArtsGeometry.hash(seed, 2) * 0.10;
        // The licking height factor combines two sines at per-tongue frequencies with the positive
        // half of a noise term, so each tongue rises and falls out of step with its neighbours.
        double lick = 1.0 + 0.16 * Math.sin(time * zi * 1.9 + ph * 1.3)
                + 0.09 * Math.sin(time * zi * 4.3 + ph)
                + 0.14 * Math.max(0, ArtsGeometry.noise(
                time * 0.19 + ArtsGeometry.hash(seed, 7) * 40, seed));
        h *= lick;
        double sway = 0.10 + ArtsGeometry.hash(seed, 3) * 0.10;
        // The texture offset cycles slowly at a per-tongue speed and is wrapped to [0,1).
        double shift = wrap(time * (0.045 + ArtsGeometry.hash(seed, 4) * 0.025)
                + ArtsGeometry.hash(seed, 5));
        for (int k = 0; k <= rows; k++) {
            double t = (double) k / rows;
            // wob = t^1.5 keeps the base ring in place and lets lean and sway grow toward the tip;
            // for example, at t = 0.5 only about 35% of the full offset applies.
            double wob = t * Math.sqrt(t);
            sx[k] = x + (leanX + Math.sin(time * zi + ph + t * 2.8) * sway) * h * wob;
            sz[k] = z + (leanZ + Math.cos(time * zi * 1.17 + ph * 0.7 + t * 2.3) * sway) * h * wob;
            sy[k] = y + t * h;
            // Taper from a rounded base to the tip
            sr[k] = w * (0.6 + 0.4 * ArtsGeometry.smooth(t / 0.2)) * Math.pow(1 - t, 0.9);
            // Alpha ramps in over the first tenth (0.4 at the base), then fades away above 40% of
            // the height, so both the base and the tip stay soft.
            sa[k] = alpha * (t < 0.1 ? 0.4 + t * 6.0 : 1.0)
                    * (1 - ArtsGeometry.smooth((t - 0.4) / 0.6));
            // Color moves from base to tip along t^1.3, so the lower rings keep the base color
            // longer.
            sc[k] = FireGeometry.lerp(base, tip, Math.pow(t, 1.3));
        }
        // A random start angle per tongue keeps the facet seams of neighbouring tongues from
        // lining up.
        double twist = ArtsGeometry.hash(seed, 6) * Math.PI * 2;
        // Fills col + 1 entries so that index s + 1 in the quad loop stays valid; the last entry
        // repeats the first angle plus a full turn, which closes the ring.
        for (int s = 0; s <= col; s++) {
            double a2 = twist + s * Math.PI * 2 / col;
            cs[s] = Math.cos(a2);
            sn[s] = Math.sin(a2);
        }
        // Each tongue spans 0.9 of the texture's height, offset by the scrolling shift.
        double band = 0.9;
        for (int k = 0; k < rows; k++) {
            // V runs top to bottom and scrolls so the texture rises
            double v0 = (1 - (double) k / rows) * band + shift;
            double v1 = (1 - (double) (k + 1) / rows) * band + shift;
            for (int s = 0; s < col; s++) {
                double u0 = (double) s / col, u1 = (double) (s + 1) / col;
                // The four corners of one quad, in ring k and k+1 and columns s and s+1. corner
                // reads the scratch arrays that the loop above has just filled, so the two loops
                // must run in this order.
                corner(v, m, k, s, u0, v0);
                corner(v, m, k + 1, s, u0, v1);
                corner(v, m, k + 1, s + 1, u1, v1);
                corner(v, m, k, s + 1, u1, v0);
            }
        }
    }

    /** Tongue vertex: softer where the surface faces the camera (rim light)
     *  and faded out close to the camera. */
    private void corner(VertexConsumer v, Matrix4f m, int k, int s, double u, double vv) {
        double cX = cs[s], cZ = sn[s];
        double px = sx[k] + cX * sr[k];
        double py = sy[k];
        double pz = sz[k] + cZ * sr[k];
        // Positions are camera-relative, so len is the distance from the camera to this vertex.
        double len = Math.sqrt(px * px + py * py + pz * pz);
        // Horizontal ring normal against the view direction
        double q = len < 1e-6 ? 1 : 1 - Math.abs(cX * px + cZ * pz) / len;
        // The rim factor goes from 0.45 for facets facing the camera to 1.0 at the silhouette, so
        // edges read brighter than the middle.
        double rim = 0.45 + 0.55 * q * (0.7 + 0.3 * q);
        // Vertices closer than 0.6 to the camera vanish, and full strength returns at 2.4, which
        // keeps flames from filling the screen.
        double near = Math.clamp((len - 0.6) / 1.8, 0, 1);
        FireGeometry.vertex(v, m, px, py, pz, (float) u, (float) vv, sc[k],
                (int) (sa[k] * rim * near * 255));
    }

    /** A crack wandering over the ellipsoid around {@code c} (chained points
     *  on its surface). Cracks on the side facing away from the camera fade
     *  out so their glow can't show through the body. */
    private void crack(VertexConsumer v, Matrix4f m, Vec3 c, double rx, double ry,
                       double yaw, int seed, double time, double w, int glow, int hot,
                       double alpha) {
        if (alpha <= 0.004) return;
        // The latitude stays between 0.5 and 2.55 radians from the top, away from both poles,
        // where longitude steps would bunch together.
        double lat = 0.5 + 2.05 * ArtsGeometry.hash(seed, 1);
        double lon = ArtsGeometry.hash(seed, 2) * Math.PI * 2 + yaw;
        // Each of the 7 points steps 0.08 to 0.14 rad in latitude, and the direction is picked by
        // a hash coin flip.
        double d = (0.08 + 0.06 * ArtsGeometry.hash(seed, 3))
                * (ArtsGeometry.hash(seed, 4) < 0.5 ? 1 : -1);
        double turn = (ArtsGeometry.hash(seed, 5) - 0.5) * 0.5;
        // pts is reused scratch; crack is its only writer, and both ribbons draw from it before it
        // is refilled.
        pts.clear();
        double facing = 0;
        for (int i = 0; i <= 6; i++) {
            double la = lat + i * d + ArtsGeometry.noise(i * 0.8 + 3, seed) * 0.07;
            double lo = lon + i * turn * 0.3 + ArtsGeometry.noise(i * 0.7 + 11, seed) * 0.12;
            double sp = Math.sin(la);
            double nx = sp * Math.cos(lo), ny = Math.cos(la), nz = sp * Math.sin(lo);
            Vec3 p = new Vec3(c.x + nx * rx, c.y + ny * ry, c.z + nz * rx);
            pts.add(p);
            // Outward normal of each point ≈ its direction on the ellipsoid
            double len = p.length();
            // Each point adds the negated cosine between its outward direction and the direction
            // from the camera, so points on the near side add positive values and points on the
            // far side add negative ones.
            if (len > 1e-6) facing -= (nx * p.x + ny * p.y + nz * p.z) / len;
        }
        // facing/7 is the average over the 7 points; the ramp's argument is 0 at an average of
        // −0.12 and 1 at 0.18, and a crack whose result is 0.01 or less is not drawn.
        double seen = ArtsGeometry.smooth((facing / 7 + 0.12) / 0.3);
        if (seen <= 0.01) return;
        // Flicker varies at a per-crack speed; the noise term is offset by 1 and scaled by 0.2 on
        // top of a 0.6 base.
        double flick = 0.6 + 0.2 * (1 + ArtsGeometry.noise(time
                * (0.07 + 0.06 * ArtsGeometry.hash(seed, 6)), seed + 7));
        // Both ribbons taper to zero width and alpha at the ends through sin(πt): the bed is 2.6w
        // wide at 30% alpha in the glow color, and the core is 0.75w in the hot color.
        double a = alpha * seen * flick;
        // Wide dim bed + narrow hot core: the crack reads as emitting light
        ArtsGeometry.ribbon(v, m, pts,
                t -> w * 2.6 * Math.pow(Math.sin(Math.PI * t), 0.5),
                t -> a * 0.3 * Math.sin(Math.PI * t), glow, 0, 1);
        ArtsGeometry.ribbon(v, m, pts,
                t -> w * 0.75 * Math.pow(Math.sin(Math.PI * t), 0.5),
                t -> a * Math.pow(Math.sin(Math.PI * t), 0.6), hot, 0, 1);
    }

    // ---- columns and path sections ------------------------------------------

    private final List<Vec3> spine = new ArrayList<>(12);

    /** Fills {@code spine} with a wavering column from {@code base} rising
     *  {@code tall}; {@code sway} scales the wander relative to the height. */
    private void column(Vec3 base, double tall, int seed, double time, double sway) {
        // column and section both overwrite spine, so its contents must be handed to tube before
        // either is called again.
        spine.clear();
        for (int i = 0; i <= 6; i++) {
            double t = i / 6.0;
            // Wander is scaled by t, so the base point stays fixed and drift grows with height up
            // to sway × tall at the top.
            double dx = ArtsGeometry.noise(time * 0.025 + t * 1.8, seed) * sway * t * tall;
            double dz = ArtsGeometry.noise(time * 0.022 + t * 1.6 + 7, seed + 3) * sway * t * tall;
            spine.add(base.add(dx, t * tall, dz));
        }
    }

    /**
     * Scratch list for crack's seven surface points.
     */
    private final List<Vec3> pts = new ArrayList<>(8);

    /** Fills {@code spine} with nine points along {@code path} from fraction
     *  {@code a} to {@code b} ∈ [0,1], interpolated linearly between the
     *  path's points. */
    private void section(List<Vec3> path, double a, double b) {
        spine.clear();
        // n is the number of segments; a path with fewer than two points leaves spine empty.
        int n = path.size() - 1;
        if (n < 1) return;
        // Fractions become positions in index space; for a 13-point path (n = 12), a = 0.25 and b
        // = 0.5 span indices 3 to 6.
        a = Math.clamp(a, 0, 1) * n;
        b = Math.clamp(b, 0, 1) * n;
        for (int i = 0; i <= 8; i++) {
            double f = a + (b - a) * i / 8.0;
            // Capping lo at n − 1 lets f = n still interpolate within the last segment at 1. In
            // the example above, sample i = 4 gives f = 4.5, halfway between points 4 and 5.
            int lo = Math.min((int) f, n - 1);
            spine.add(ArtsGeometry.lerp(path.get(lo), path.get(lo + 1), f - lo));
        }
    }

    /** Additive heat haze around a volume: a rippling ellipsoid whose facets
     *  fade where they face the camera, so only the silhouette shimmers. */
    private static void haze(VertexConsumer v, Matrix4f m, Vec3 c, double rx, double ry,
                             int rgb, double alpha, double time, int seed) {
        if (alpha <= 0.004 || rx <= 0 || ry <= 0) return;
        // An 8 × 16 latitude–longitude grid; y runs 0..8 so the polar angle covers 0..π, pole to
        // pole.
        final int lat = 8, lon = 16;
        // The horizontal texture offset drifts slowly, while the vertical one scrolls about seven
        // times faster in the other direction.
        double u0 = wrap(ArtsGeometry.hash(seed, 1) + time * 0.003);
        double v0 = wrap(ArtsGeometry.hash(seed, 2) - time * 0.020);
        double ph = ArtsGeometry.hash(seed, 3) * Math.PI * 2;
        for (int y = 0; y < lat; y++) {
            for (int x = 0; x < lon; x++) {
                hazeVertex(v, m, c, rx, ry, x, y, lat, lon, rgb, alpha, time, ph, u0, v0);
                hazeVertex(v, m, c, rx, ry, x, y + 1, lat, lon, rgb, alpha, time, ph, u0, v0);
                hazeVertex(v, m, c, rx, ry, x + 1, y + 1, lat, lon, rgb, alpha, time, ph, u0, v0);
                hazeVertex(v, m, c, rx, ry, x + 1, y, lat, lon, rgb, alpha, time, ph, u0, v0);
            }
        }
    }

    private static void hazeVertex(VertexConsumer v, Matrix4f m, Vec3 c, double rx, double ry,
                                   int x, int y, int lat, int lon,
                                   int rgb, double alpha, double time, double ph,
                                   double u0, double v0) {
        double polar = Math.PI * y / lat, az = 2 * Math.PI * x / lon;
        double sp = Math.sin(polar), cp = Math.cos(polar);
        double ca = Math.cos(az), sa = Math.sin(az);
        // The ripple is scaled by sin(polar), so it vanishes at the poles, and its size is ±5% of
        // the radius.
        double ripple = 1 + 0.05 * Math.sin(az * 3 + polar * 4 + time * 0.09 + ph) * sp;
        double vx = c.x + sp * ca * rx * ripple;
        double vy = c.y + cp * ry * ripple;
        double vz = c.z + sp * sa * rx * ripple;
        // View facing uses the ellipsoid normal, not the position radius
        double nx = sp * ca / rx, ny = cp / ry, nz = sp * sa / rx;
        // The normal is the ellipsoid's gradient, with each axis divided by its radius; on a tall
        // ellipsoid the radial direction would give a wrong facing near the top and bottom.
        double nl = Math.sqrt(nx * nx + ny * ny + nz * nz);
        double len = Math.sqrt(vx * vx + vy * vy + vz * vz);
        // q is the absolute cosine between the normal and the line of sight: 1 where the surface
        // faces the camera and 0 on the silhouette.
        double q = len < 1e-6 || nl < 1e-9 ? 0
                : Math.abs((nx * vx + ny * vy + nz * vz) / (nl * len));
        // Near the camera the haze thins down to 8% of its alpha instead of vanishing.
        double near = Math.clamp(len / 1.8, 0.08, 1);
        // A camera-facing facet with q = 1 gets zero alpha, so only the silhouette shows. The last
        // factor dims the upper cap to 35% at the pole, reaching full strength lower down.
        double a = alpha * Math.pow(1 - q, 1.6) * near
                * (0.35 + 0.65 * ArtsGeometry.smooth(polar / 1.2));
        FireGeometry.vertex(v, m, vx, vy, vz, (float) (u0 + x * 2.0 / lon),
                (float) (v0 + (double) y / lat), rgb, (int) (Math.clamp(a, 0, 1) * 255));
    }

    // ---- eased per-cast state -----------------------------------------------

    /** Per-cast eased heat, blaze and floor, with the time of the last update. */
    private static final class Eased {
        /**
         * last holds the f.now of the last update; ease compares it with the current time both to
         * reset after a long gap and to prune stale entries.
         */
        double heat, blaze, floor, last;
    }

    /**
     * Smoothed state keyed by the cast's id; entries are added in ease and removed when they have
     * not been updated for more than 100 time units.
     */
    private final Map<UUID, Eased> eased = new HashMap<>();
    /**
     * Time of the last prune. NaN makes the first comparison in ease false, so the first call
     * always prunes and sets it.
     */
    private double swept = Double.NaN;

    @Override
    public void frame(ArtsFrame f) {
        // While charging, nothing is eased; draw and passes hand the charge over to ArtsCharge.
        if (f.charging()) return;
        int part = f.part();
        // Parts 0, 1 and 2 are the only ones that read Eased values.
        if (part == 0 || part == 2 || part == 1) ease(f);
        // One camera shake in the aura's first moments, once per cast
        if (part == 1 && !f.ending && !(f.age > 3) && !ArtsPhoton.played(f.e.id(), "shake")) {
            ArtsPhoton.mark(f.e.id(), "shake");
            ArtsShake.add(f.world(f.body), 0.35f, 20, 8);
        }
    }

    private Eased eased(ArtsFrame f) { return eased.get(f.e.id()); }

    /** Frame-rate-independent approach to {@code to}. */
    private static double approach(double from, double to, double dt, double tau) {
        // Exponential decay toward to that does not depend on frame rate: with dt = 1 and tau = 5,
        // the factor is e^−0.2 ≈ 0.82, so about 18% of the gap closes per unit of time.
        return to + (from - to) * Math.exp(-dt / tau);
    }

    /** Ease the cast's target quantities toward this frame's estimates. */
    private void ease(ArtsFrame f) {
        double heat = 0, blaze = 0, floor = 0;
        switch (f.part()) {
            case 0 -> {   // body: heat + blaze (off while ending)
                heat = heat(f);
                blaze = f.e.vector().y > 0.5 && !f.ending ? 1 : 0;
            }
            // Sear heat reads e.vector().x on a 0..6 scale: 3 gives 0.5, and 6 or more gives 1.
            case 2 -> heat = Math.clamp(f.e.vector().x / 6.0, 0, 1); // sear heat
            // Part 1 (the aura) reaches the default branch and only estimates the floor; its heat
            // and blaze stay 0.
            default -> floor = floor(f.world(f.body));               // aura floor
        }
        var id = f.e.id();
        var s = eased.get(id);
        // A new cast, or a gap of more than 40 time units since the last update, takes the
        // estimates directly instead of easing from stale values.
        if (s == null || Math.abs(f.now - s.last) > 40) {
            if (s == null) { s = new Eased(); eased.put(id, s); }
            s.heat = heat; s.blaze = blaze; s.floor = floor;
        } else {
            // dt is capped at 5, so one late frame can close at most e^(−5/tau) of the gap rather
            // than jumping.
            double dt = Math.clamp(f.now - s.last, 0, 5);
            s.heat = approach(s.heat, heat, dt, f.part() == 2 ? 10 : 5);
            s.blaze = approach(s.blaze, blaze, dt, 8);
            // Floor snaps on large jumps and eases over small ones
            s.floor = Math.abs(s.floor - floor) > 6 ? floor
                    : approach(s.floor, floor, dt, 3);
        }
        // Updated after easing, so the next frame's dt is measured from this one.
        s.last = f.now;
        // The prune runs at most once per 100 time units; an entry idle for more than 100 is
        // dropped, and the next ease for that id starts fresh.
        if (!(Math.abs(f.now - swept) <= 100)) {
            swept = f.now;
            double now = f.now;
            eased.values().removeIf(e -> Math.abs(now - e.last) > 100);
        }
    }

    @Override
    public int passes(ArtsFrame f) {
        if (f.charging()) return ArtsCharge.PASSES;
        // Each list must match the pass cases the part's draw method handles: body takes 0, 3, 13,
        // 14, 18 and 22; aura takes 0, 3, 13, 18 and 22; sear takes 0, 13 and 14; lash and feed
        // take 3, 13 and 18; cook takes 0, 3, 13 and 18.
        return switch (f.part()) {
            case 0 -> ArtsGeometry.mask(0, 3, 13, 14, 18, 22);
            case 1 -> ArtsGeometry.mask(0, 3, 13, 18, 22);
            case 2 -> ArtsGeometry.mask(0, 13, 14);
            case 3, 4 -> ArtsGeometry.mask(3, 13, 18);
            case 5 -> ArtsGeometry.mask(0, 3, 13, 18);
            default -> 0;
        };
    }

    @Override
    public void draw(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        // Charging draws ArtsCharge's visuals in this effect's orange and dark sigil colors,
        // instead of any part.
        if (f.charging()) { ArtsCharge.draw(pass, v, m, f, ORANGE, SIGIL_DARK); return; }
        switch (f.part()) {
            case 0 -> body(pass, v, m, f);
            case 1 -> aura(pass, v, m, f);
            case 2 -> sear(pass, v, m, f);
            case 3 -> lash(pass, v, m, f);
            case 4 -> feed(pass, v, m, f);
            case 5 -> cook(pass, v, m, f);
        }
    }

    private void body(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        // presence scales every alpha in this method; at 0.004 or less, nothing is drawn.
        double k = f.presence;
        if (k <= 0.004) return;
        boolean own = f.ownView();
        Eased ez = eased(f);
        // Without an Eased entry (before the first frame call), blaze falls back to the same
        // unsmoothed rule that ease uses.
        double blaze = ez != null ? ez.blaze
                : f.e.vector().y > 0.5 && !f.ending ? 1 : 0;
        // Glow-down: heat fades toward smoke while ending
        double cool = f.ending ? ArtsGeometry.smooth(f.endProgress * 1.6) : 0;
        // Heat drops to 40% at full cool, so the colors slide down the ramp toward coals while
        // ending.
        double heat = (ez != null ? ez.heat : heat(f)) * (1 - 0.6 * cool);
        double w = f.targetWidth, h = f.targetHeight;
        double time = Math.max(0, f.age);
        Vec3 base = f.body;
        Vec3 cen = base.add(0, h * 0.52, 0);
        // The ellipsoid around the body is a little larger than the hitbox: w = 0.6 and h = 1.8
        // give rx = 0.4 and ry = 0.95, centred at 52% of the height.
        double rx = w * 0.5 + 0.1, ry = h * 0.5 + 0.05;
        // body is camera-relative, so far is the camera distance that the level-of-detail cutoffs
        // below compare against.
        double far = cen.length();
        double yw = yaw(f);
        int seed = f.seed();
        switch (pass) {
            case 0 -> {  // rising heat columns, swelling into smoke while cooling
                // Hidden in the owner's first-person view and beyond FINE.
                if (own || far > FINE) return;
                // The column color starts 20% of the way from AMBER to SMOKE and reaches pure
                // SMOKE at full cool.
                int base0 = ArtsGeometry.mix(AMBER, SMOKE, 0.2 + 0.8 * cool);
                for (int i = 0; i < 3; i++) {
                    int c = seed * 17 + i * 71;
                    // Each of the three columns loops on its own period of 50 to 90 time units,
                    // with t as its phase.
                    double period = 50 + 40 * ArtsGeometry.hash(c, 1);
                    double t = wrap(f.now / period + ArtsGeometry.hash(c, 2));
                    double a = yw + (i - 1) * 1.1 + (ArtsGeometry.hash(c, 3) - 0.5) * 0.6;
                    // The columns sit at 0.78 to 0.90 of the height, spread 1.1 rad apart around
                    // the body's yaw and halfway out to rx.
                    Vec3 b = base.add(Math.cos(a) * rx * 0.5, h * (0.78 + 0.12 * ArtsGeometry.hash(c, 4)),
                            Math.sin(a) * rx * 0.5);
                    // Hotter casts give taller columns, and while cooling they stretch up to 1.8×,
                    // turning into smoke plumes.
                    double tall = (1.2 + 1.1 * ArtsGeometry.hash(c, 5))
                            * (0.6 + 0.4 * heat) * (1 + 0.8 * cool);
                    column(b, tall, c, f.now, 0.14);
                    // The shimmer fades in and out with each cycle through sin(πt)^1.5 and
                    // disappears at full cool, while the 0.28·cool term makes the smoke take over.
                    double shimmer = (0.035 + 0.045 * heat)
                            * Math.pow(Math.sin(Math.PI * t), 1.5) * (1 - cool);
                    // The blob factor widens the upper part of the tube by up to 60% as cool
                    // rises.
                    double a4 = k * (shimmer + 0.28 * cool);
                    double blob = 0.6 * cool;
                    ArtsGeometry.tube(v, m, spine, 6, s -> (0.14 + 0.32 * s) * (1 + blob * s),
                            s -> a4 * ArtsGeometry.smooth(s / 0.25)
                                    * (1 - ArtsGeometry.smooth((s - 0.45) / 0.55)),
                            base0, -wrap(f.now * 0.03 + ArtsGeometry.hash(c, 6)), 1.5);
                }
            }
            case 3, 18 -> {  // flame tongues around the upper body; the last
                // two grow in with blaze
                if (own || far > 80) return;
                // The ramp's argument is negative until heat passes 0.55 and reaches 1 at 0.85; at
                // 0.01 or less, no tongues are drawn in this pass.
                double open = ArtsGeometry.smooth((heat - 0.55) / 0.30) * (1 - cool);
                if (open <= 0.01) return;
                boolean dragonS = pass == 3;
                for (int i = 0; i < 6; i++) {
                    // Tongues 0 to 3 are always present. Tongue 4 grows with blaze × 1.2, and
                    // tongue 5 lags by 0.2, so a blaze of 1 brings in both.
                    double grow = i < 4 ? 1.0 : ArtsGeometry.smooth(blaze * 1.2 - (i - 4) * 0.2);
                    if (grow <= 0.01) continue;
                    int c = seed * 13 + i * 29;
                    // Spacing by the golden angle (2.39996 rad) spreads the six tongues evenly
                    // around the body, whatever their number.
                    double a = yw + i * 2.39996 + ArtsGeometry.hash(c, 1) * 0.6;
                    double cx = base.x + Math.cos(a) * rx * 0.85;
                    double cy = base.y + h * (0.50 + 0.30 * ArtsGeometry.hash(c, 2));
                    double cz = base.z + Math.sin(a) * rx * 0.85;
                    // Height is 0.35 to 0.65, scaled by how far the tongues are open, raised by up
                    // to 40% with blaze, and shrunk to 40% for tongues still growing in.
                    double tall = (0.35 + 0.30 * ArtsGeometry.hash(c, 3)) * open * (1 + 0.4 * blaze) * (0.4 + 0.6 * grow);
                    double wd = 0.10 + 0.05 * ArtsGeometry.hash(c, 4);
                    double aa = k * open * grow;
                    // Both passes use the same seed c, so the inner and outer flame of each tongue
                    // lick in step.
                    if (dragonS) {
                        tongue(v, m, cx, cy, cz, tall, wd,
                                Math.cos(a) * 0.3, Math.sin(a) * 0.3, f.now, c, 5, 4, DEEP, ORANGE, 0.55 * aa);
                    } else {    // smaller, hotter inner flame
                        tongue(v, m, cx, cy, cz, tall * 0.75, wd * 0.5,
                                Math.cos(a) * 0.3, Math.sin(a) * 0.3, f.now, c, 4, 3, AMBER, WHITE_HOT, 0.8 * aa);
                    }
                }
            }
            case 13 -> {  // rising sparks + the faint inner glow (quads)
                // Motes thin out with distance; first person gets a few
                // close ones
                double n = own ? 5 : (6 + 12 * heat)
                        * (1 - ArtsGeometry.smooth((far - 48) / 16) * 0.75)
                        * (1 - ArtsGeometry.smooth((far - 84) / 12));
                // n can be fractional; the loop also stops at 18, the count possible at heat 1 up
                // close.
                for (int i = 0; i < 18 && i < n; i++) {
                    int c = seed * 7 + i * 43;
                    // The last, fractional mote fades by the leftover fraction, so the count
                    // changes smoothly as heat or distance changes.
                    double weight = ArtsGeometry.smooth(n - i);  // taper out
                    double period = 20 + 24 * ArtsGeometry.hash(c, 1);
                    double t = wrap(f.now / period + ArtsGeometry.hash(c, 2));
                    Vec3 mote;
                    if (own) {
                        // First person: a close ring around the feet,
                        // rising past the shoulders
                        double a = ArtsGeometry.hash(c, 3) * Math.PI * 2 + yw;
                        // In first person, motes spawn 0.45 to 0.85 from the feet and rise from
                        // 0.1 above them to 1.7 to 2.7 above them over each cycle.
                        double rr = 0.45 + 0.4 * ArtsGeometry.hash(c, 4);
                        mote = base.add(Math.cos(a) * rr + ArtsGeometry.noise(
                                        f.now * 0.05 + i, c) * 0.15,
                                0.1 + t * (1.6 + ArtsGeometry.hash(c, 5)),
                                Math.sin(a) * rr);
                    } else {
                        // Third person: drifting off the whole form
                        double th = Math.acos(1 - 2 * (0.15 + 0.7 * ArtsGeometry.hash(c, 3)));
                        // The acos(1 − 2u) form spreads points evenly over a sphere's area, and
                        // limiting u to 0.15..0.85 leaves out the top and bottom caps.
                        double ph = ArtsGeometry.hash(c, 4) * Math.PI * 2 + yw;
                        double sp = Math.sin(th);
                        // Third-person motes start on the ellipsoid surface and drift outward by
                        // up to 0.35 to 0.75 while rising.
                        double out = t * (0.35 + 0.4 * ArtsGeometry.hash(c, 5));
                        mote = cen.add(sp * Math.cos(ph) * (rx + out)
                                        + ArtsGeometry.noise(f.now * 0.05 + i, c) * 0.15 * t,
                                Math.cos(th) * ry + t * (1.0 + 0.9 * ArtsGeometry.hash(c, 6)),
                                sp * Math.sin(ph) * (rx + out)
                                        + ArtsGeometry.noise(f.now * 0.05 + i + 9, c + 1) * 0.15 * t);
                    }
                    // Motes shrink to 60% of their size by the end of their rise.
                    double sz = (0.035 + 0.04 * ArtsGeometry.hash(c, 7)) * (1 - 0.4 * t);
                    ArtsGeometry.glow(v, m, f.rotation, mote, sz,
                            heatColor(0.5 + 0.5 * ArtsGeometry.hash(c, 8) * heat, cool),
                            k * weight * Math.sin(Math.PI * t) * (0.45 + 0.5 * heat)
                                    * (own ? 0.6 : 1));
                }
                // The soft inner glow is left out in first person, where it would fill the view;
                // it vanishes at full cool.
                if (!own) ArtsGeometry.glow(v, m, f.rotation, cen,
                        (1.1 + 0.7 * heat) * (1 + 0.3 * blaze), ORANGE,
                        k * (0.06 + 0.1 * heat) * (1 - cool));
            }
            case 14 -> {  // glowing cracks; more with heat and blaze
                // Fewer and fainter cracks with distance
                if (own || far > 96) return;
                // Heat 0.5 with no blaze gives 8 cracks up close; beyond 40 to 56 the count is
                // halved, and the loop caps it at 15.
                double n = (4 + 8 * heat + 3 * blaze)
                        * (1 - 0.5 * ArtsGeometry.smooth((far - 40) / 16));
                // Crack alpha fades to 0 between distances 84 and 96, the same distance at which
                // the pass returns early.
                double ka = k * (1 - ArtsGeometry.smooth((far - 84) / 12));
                for (int i = 0; i < 15 && i < n; i++) {
                    int c = seed * 31 + i * 57;
                    // Each crack appears after its own delay of up to 16 time units and opens over
                    // 8, so the cracks spread out after the cast begins.
                    double open = ArtsGeometry.smooth((time - ArtsGeometry.hash(c, 9) * 16) / 8)
                            * ArtsGeometry.smooth(n - i);
                    if (open <= 0.01) continue;
                    // hop picks the core color high on the ramp, and the bed takes the color 0.35
                    // lower, so the core is always hotter than its bed.
                    double hop = 0.6 + 0.35 * heat + 0.15 * blaze + 0.1 * ArtsGeometry.hash(c, 10);
                    crack(v, m, cen, rx, ry, yw, c, f.now,
                            0.026 + 0.014 * ArtsGeometry.hash(c, 8),
                            heatColor(hop - 0.35, cool), heatColor(hop, cool),
                            ka * open * (0.45 + 0.55 * heat));
                }
            }
            case 22 -> {  // heat haze shell around the body
                if (own || far > 64) return;
                // The shell is 30% wider and 10% taller than the body ellipsoid, and its alpha
                // goes to 0 at full cool.
                haze(v, m, cen, rx * 1.3, ry * 1.1, heatColor(0.55 + 0.35 * heat, cool),
                        (0.035 + 0.06 * heat) * k * (1 - cool), f.now, seed);
            }
        }
    }

    /** Ground height under the feet, or the feet's own height when no ground
     *  is found. */
    private static double floor(Vec3 feet) {
        // ground is probed from 1.47 below the given y; a result equal to the probe height counts
        // as no ground found, and the feet height is returned instead.
        double f = feet.y - 1.47;
        double g = ArtsGeometry.ground(feet.x, f, feet.z);
        // feet is in world coordinates here: callers pass f.world(f.body).
        return g != f ? g : feet.y;
    }

    /** Ground height at (x,z), searched from below {@code floor} and then
     *  from just above it; falls back to the floor itself. */
    private static double terrain(double x, double z, double floor) {
        // The first probe starts below the floor; on a miss, a second starts 0.53 above it, so the
        // ring can climb steps and slopes on either side.
        double g = floor - 1.47;
        double on = ArtsGeometry.ground(x, g, z);
        if (on != g) return on;
        // The last fallback is the floor itself, so a point over a void stays level with the
        // caster's ground.
        g = floor + 0.53;
        on = ArtsGeometry.ground(x, g, z);
        return on != g ? on : floor;
    }

    /** Camera-relative foot of flame tongue {@code i} on the aura's edge,
     *  standing on the terrain. */
    private static Vec3 tongueFoot(ArtsFrame f, Vec3 feet, Vec3 world, double floor,
                                   double radius, int seed, int i) {
        int c = seed * 29 + i * 67;
        // Thirty slots 12° apart, each jittered by up to ±0.08 rad, at 96% to 103% of the radius.
        // The seed formula c matches the one in aura's tongue loop, so the hashes agree for each
        // foot.
        double a = i * Math.PI * 2 / 30 + (ArtsGeometry.hash(c, 1) - 0.5) * 0.16;
        double rr = radius * (0.96 + 0.07 * ArtsGeometry.hash(c, 2));
        double px = Math.cos(a) * rr, pz = Math.sin(a) * rr;
        // x and z come from the camera-relative feet, while y is looked up in world space and then
        // shifted by the camera's y.
        return new Vec3(feet.x + px,
                terrain(world.x + px, world.z + pz, floor) - f.camera.y, feet.z + pz);
    }

    /** Terrain-following ring of quads of radius {@code r} and width
     *  {@code w} around {@code world}. */
    private static void groundRing(VertexConsumer v, Matrix4f m, ArtsFrame f,
                                   Vec3 world, double floor, double r, double w,
                                   int segs, int rgb, double alpha, double u0, double span) {
        if (alpha <= 0.004 || r <= 0) return;
        // The inner radius is clamped to 0, so a ring wider than twice its radius becomes a filled
        // disc.
        double r0 = Math.max(0, r - w / 2), r1 = r + w / 2;
        int a255 = (int) (Math.clamp(alpha, 0, 1) * 255);
        Vec3 cam = f.camera;
        double c0 = 1, s0 = 0;
        // The ring floats 0.08 above the terrain; the first sample is at angle 0, the start of
        // segment 1.
        double y0 = terrain(world.x + r, world.z, floor) + 0.08 - cam.y;
        // Each segment reuses the previous end's angle and height as its start, so terrain is
        // probed once per segment, and the last segment ends back at angle 0.
        for (int i = 1; i <= segs; i++) {
            double t = (double) i / segs;
            double ang = t * Math.PI * 2;
            double c1 = Math.cos(ang), s1 = Math.sin(ang);
            double y1 = terrain(world.x + c1 * r, world.z + s1 * r, floor) + 0.08 - cam.y;
            // The texture coordinate along the ring runs from u0 to u0 + span, repeating the
            // texture span times around the circle.
            float t0 = (float) (u0 + (double) (i - 1) / segs * span);
            float t1 = (float) (u0 + t * span);
            double x = world.x - cam.x, z = world.z - cam.z;
            FireGeometry.vertex(v, m, x + c0 * r0, y0, z + s0 * r0, t0, 0, rgb, a255);
            FireGeometry.vertex(v, m, x + c0 * r1, y0, z + s0 * r1, t0, 1, rgb, a255);
            FireGeometry.vertex(v, m, x + c1 * r1, y1, z + s1 * r1, t1, 1, rgb, a255);
            FireGeometry.vertex(v, m, x + c1 * r0, y1, z + s1 * r0, t1, 0, rgb, a255);
            c0 = c1;
            s0 = s1;
            y0 = y1;
        }
    }

    private void aura(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        double k = f.presence;
        if (k <= 0.004) return;
        double r = f.e.radius();
        double time = Math.max(0, f.age);
        // z is the end progress while ending and 0 otherwise; it drives the tongues going out one
        // by one and the dimming of the dome shells.
        double z = f.ending ? f.endProgress : 0;
        Vec3 base = f.body, g = f.world(base);
        Eased ez = eased(f);
        // The eased floor keeps the aura from jumping on small ground changes; without an Eased
        // entry, the floor is probed directly.
        double floor = ez != null ? ez.floor : floor(g);
        // gc is the camera-relative centre on the ground, and low is a world-space point 1.47
        // below the floor, which is handed to groundDisc with the camera.
        Vec3 gc = new Vec3(base.x, floor - f.camera.y, base.z);
        Vec3 low = new Vec3(g.x, floor - 1.47, g.z);
        int seed = f.seed();
        // Disc radius, columns and dome shells grow in over the first 10 time units.
        double grow = ArtsGeometry.smooth(time / 10);
        switch (pass) {
            case 0 -> {  // smoke disc + heat pillars
                // The smoke disc grows from 0.25r to 1.05r as grow reaches 1.
                ArtsGeometry.groundDisc(v, m, f.camera, low, r * (0.25 + 0.8 * grow),
                        f.now * 0.0015, SMOKE, 0.2 * k);
                columns(pass, v, m, f, base, g, floor, r, k * grow * (1 - z), seed);
            }
            case 3, 18 -> {  // ring of flame tongues on the aura's edge, plus
                // an expanding floor ring at the start (pass 18)
                boolean dragonS = pass == 3;
                // Only pass 18 draws the ring, and only during the first 14 time units of a cast
                // that is not ending.
                if (!dragonS && !f.ending && time < 14) {  // expanding floor ring
                    double rk = time / 14;
                    // The ring races out from 0.1 to r + 0.1 while narrowing from 1.9 to 0.5 in
                    // width and fading out.
                    groundRing(v, m, f, g, floor, r * ArtsGeometry.easeOut(rk)
                                    + 0.1, 0.5 + 1.4 * (1 - rk), 56, AMBER,
                            0.7 * (1 - rk) * k, wrap(f.now * 0.02), 6);
                }
                for (int i = 0; i < 30; i++) {
                    int c = seed * 29 + i * 67;
                    Vec3 ip = tongueFoot(f, base, g, floor, r, seed, i);
                    double dist = ip.length();
                    // The outer flames are kept out to 140 and the inner ones only out to 96, so
                    // distant tongues reduce to a single layer.
                    if (dist > 140 || !dragonS && dist > 96) continue;
                    // Each tongue rises after its own delay of 2 to 12 time units, over 7 units,
                    // through a backOut curve whose value is later capped at 1 for the width.
                    double rise = ArtsGeometry.backOut((time - 2
                            - ArtsGeometry.hash(c, 3) * 10) / 7);
                    if (rise <= 0.01) continue;
                    // While ending, each tongue goes out at its own moment: a hash of 0.5 starts
                    // at z = 0.3 and is fully gone at z = 0.7.
                    double gone = f.ending
                            ? Math.clamp((z - ArtsGeometry.hash(c, 4) * 0.6) / 0.4, 0, 1) : 0;
                    double vis = 1 - ArtsGeometry.smooth(gone);
                    if (vis <= 0.01) continue;
                    // fa is the outward angle from the aura's centre to this foot.
                    double fa = Math.atan2(ip.z - base.z, ip.x - base.x);
                    double tall = (1.3 + 1.2 * ArtsGeometry.hash(c, 5)) * rise
                            * (0.3 + 0.7 * vis);
                    double wd = (0.40 + 0.22 * ArtsGeometry.hash(c, 6)) * Math.min(1, rise)
                            * (0.5 + 0.5 * vis);
                    // Lean ranges from −0.09 to 0.21 along fa, so most tongues lean outward.
                    double lean = (ArtsGeometry.hash(c, 7) - 0.3) * 0.3;
                    double lx = Math.cos(fa) * lean, lz = Math.sin(fa) * lean;
                    // Distance-graded flame: fewer facets and rings at range
                    int col = dist < 24 ? 6 : dist < 60 ? 5 : 4;
                    int rows = dist < 24 ? 5 : dist < 60 ? 4 : 3;
                    if (dragonS) {      // outer flame
                        tongue(v, m, ip.x, ip.y, ip.z, tall, wd, lx, lz,
                                f.now, c, col, rows, DEEP, ORANGE, 0.62 * k * vis);
                    } else {            // hotter inner flame
                        // The inner flame uses seed c + 1, so it licks out of step with the outer
                        // flame it sits inside.
                        tongue(v, m, ip.x, ip.y, ip.z, tall * 0.75, wd * 0.48, lx, lz,
                                f.now, c + 1, col, rows, AMBER, WHITE_HOT, 0.85 * k * vis);
                    }
                    // About 35% of the tongues within 28 get a shorter companion, shifted by up to
                    // ±0.55 along the ring's tangent.
                    if (dist < 28 && ArtsGeometry.hash(c, 9) < 0.35) {  // second tongue beside it
                        double off = (ArtsGeometry.hash(c, 8) - 0.5) * 1.1;
                        double tx = -Math.sin(fa) * off, tz = Math.cos(fa) * off;
                        double tall2 = tall * (0.45 + 0.30 * ArtsGeometry.hash(c, 10));
                        if (dragonS) {
                            tongue(v, m, ip.x + tx, ip.y,
                                    ip.z + tz, tall2, wd * 0.7,
                                    lx * 1.4, lz * 1.4, f.now, c + 7, 5, 4, DEEP,
                                    ORANGE, 0.55 * k * vis);
                        } else {
                            tongue(v, m, ip.x + tx, ip.y,
                                    ip.z + tz, tall2 * 0.7, wd * 0.34,
                                    lx * 1.4, lz * 1.4, f.now, c + 8, 4, 3, AMBER,
                                    WHITE_HOT, 0.75 * k * vis);
                        }
                    }
                }
            }
            case 13 -> {  // glow at every third tongue foot + rising embers
                if (gc.length() > 140) return;
                // Every third foot gives 10 glows; rise and gone reuse the tongue formulas with
                // the same c, so each glow appears and dies with its tongue.
                for (int i = 0; i < 30; i += 3) {
                    int c = seed * 29 + i * 67;
                    double rise = Math.min(1, ArtsGeometry.backOut(
                            (time - 2 - ArtsGeometry.hash(c, 3) * 10) / 7));
                    double gone = f.ending
                            ? Math.clamp((z - ArtsGeometry.hash(c, 4) * 0.6) / 0.4, 0, 1) : 0;
                    Vec3 ip = tongueFoot(f, base, g, floor, r, seed, i);
                    ArtsGeometry.glow(v, m, f.rotation, ip.add(0, 0.7, 0), 2.6,
                            ORANGE, 0.16 * k * rise * (1 - ArtsGeometry.smooth(gone)));
                }
                // The embers fade out between distances 84 and 96 from the aura's ground centre.
                double jarea = 1 - ArtsGeometry.smooth((gc.length() - 84) / 12);
                if (jarea <= 0.01) return;
                // While ending, drift scatters the embers sideways and lifts them as the end
                // progresses.
                double drift = f.ending ? f.endProgress * 1.6 : 0;
                for (int i = 0; i < 26; i++) {
                    int c = seed * 11 + i * 37;
                    // Each ember loops on its own period of 36 to 76 time units.
                    double jp = 36 + 40 * ArtsGeometry.hash(c, 1);
                    double t = wrap(f.now / jp + ArtsGeometry.hash(c, 2));
                    double a = i * 2.39996 + ArtsGeometry.hash(c, 3) * 0.5;
                    // sqrt of the hash spreads the embers evenly over the disc's area instead of
                    // bunching them at the centre.
                    double dist = r * 0.95 * Math.sqrt(ArtsGeometry.hash(c, 4));
                    // Spawn on the terrain in world space, then make the
                    // position camera-relative
                    double gx = g.x + Math.cos(a) * dist;
                    double gz = g.z + Math.sin(a) * dist;
                    double py = terrain(gx, gz, floor);
                    // The terrain height comes from world coordinates, and the camera is then
                    // subtracted. The sideways noise grows with t, so embers leave the ground in a
                    // straight line and waver higher up.
                    Vec3 p = new Vec3(gx - f.camera.x
                            + ArtsGeometry.noise(f.now * 0.04 + i, c) * 0.4 * t
                            + (ArtsGeometry.hash(c, 7) - 0.5) * drift,
                            py - f.camera.y + 0.2 + t * (2.4 + 2.2 * ArtsGeometry.hash(c, 5))
                                    + drift * 0.5,
                            gz - f.camera.z + ArtsGeometry.noise(f.now * 0.04 + i + 9, c + 1) * 0.4 * t
                            + (ArtsGeometry.hash(c, 8) - 0.5) * drift);
                    // One ember in four (i % 4 == 0) is white-hot, the other even ones are amber
                    // and the odd ones orange.
                    ArtsGeometry.glow(v, m, f.rotation, p, 0.05 + 0.06 * ArtsGeometry.hash(c, 6),
                            i % 4 == 0 ? WHITE_HOT : i % 2 == 0 ? AMBER : ORANGE,
                            k * jarea * grow * Math.sin(Math.PI * t) * 0.75);
                }
            }
            case 22 -> {  // glowing floor disc + two dome shells + columns
                ArtsGeometry.groundDisc(v, m, f.camera, low, r * (0.25 + 0.8 * grow),
                        -f.now * 0.002, ORANGE, (0.12 + 0.04 * Math.sin(f.now * 0.09))
                                * k * (1 - 0.5 * z));
                double sk = k * grow * (1 - z);
                // Two shell layers with slightly different radii, colors and scroll speeds; both
                // are faded by sk, which goes to 0 as the end progresses.
                ArtsGeometry.shell(v, m, gc, r * (0.9 + 0.1 * grow), 10, 28, AMBER,
                        0.05 * sk, wrap(f.now * 0.002 + ArtsGeometry.hash(seed, 1)),
                        3, -wrap(f.now * 0.012), 2, 0, Math.PI / 2, (u, vv) -> 0.2 + 0.8 * vv * vv);
                ArtsGeometry.shell(v, m, gc, r * (0.93 + 0.1 * grow), 8, 24, ORANGE,
                        0.03 * sk, wrap(-f.now * 0.003 + ArtsGeometry.hash(seed, 2)),
                        2, -wrap(f.now * 0.017 + 0.5), 1.5, 0, Math.PI / 2, (u, vv) -> vv);
                columns(pass, v, m, f, base, g, floor, r, sk, seed);
            }
        }
    }

    /** Wavering heat pillars standing across the aura. */
    private void columns(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f,
                         Vec3 base, Vec3 g, double floor, double r, double a, int seed) {
        if (a <= 0.004) return;
        for (int k = 0; k < 6; k++) {
            int c = seed * 19 + k * 101;
            // Each pillar breathes on its own period of 70 to 120 time units.
            double jp = 70 + 50 * ArtsGeometry.hash(c, 1);
            double t = wrap(f.now / jp + ArtsGeometry.hash(c, 2));
            double o = k * 2.39996 + ArtsGeometry.hash(c, 3);
            // Pillars sit 0.25r to 0.85r out, at golden-angle spacing, and are rooted on the
            // terrain at their own positions.
            double dist = r * (0.25 + 0.6 * Math.sqrt(ArtsGeometry.hash(c, 4)));
            double ox = Math.cos(o) * dist, oz = Math.sin(o) * dist;
            // Column rooted on the terrain at its own world position
            Vec3 cbase = new Vec3(base.x + ox,
                    terrain(g.x + ox, g.z + oz, floor) - f.camera.y, base.z + oz);
            // Skip pillars far from the camera
            if (cbase.length() > 96) continue;
            // column overwrites spine on each iteration, and tube consumes it right away.
            column(cbase, 3.5 + 3.0 * ArtsGeometry.hash(c, 5), c, f.now, 0.12);
            // Pillar alpha swells and fades each cycle through sin(πt)^1.4.
            double a8 = a * Math.pow(Math.sin(Math.PI * t), 1.4);
            // aura calls this from pass 0 and pass 22, so the else branch is the pass-22 layer.
            if (pass == 0)      // wide faint amber pillar
                ArtsGeometry.tube(v, m, spine, 6, s -> 0.35 + 0.5 * s,
                        s -> 0.06 * a8 * ArtsGeometry.smooth(s / 0.2)
                                * (1 - ArtsGeometry.smooth((s - 0.4) / 0.6)),
                        AMBER, -wrap(f.now * 0.025 + ArtsGeometry.hash(c, 6)), 2);
            else                // narrower orange pillar
                ArtsGeometry.tube(v, m, spine, 6, s -> 0.25 + 0.35 * s,
                        s -> 0.05 * a8 * ArtsGeometry.smooth(s / 0.2)
                                * (1 - ArtsGeometry.smooth((s - 0.3) / 0.7)),
                        ORANGE, -wrap(f.now * 0.03 + ArtsGeometry.hash(c, 7)), 2);
        }
    }

    // ---- part 2: sear ---------------------------------------------------------

    private void sear(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        double k = f.presence;
        if (k <= 0.004) return;
        Eased ez = eased(f);
        // grip is the eased sear heat in [0,1], or the raw estimate when frame has not yet created
        // an Eased entry.
        double grip = ez != null ? ez.heat
                : Math.clamp(f.e.vector().x / 6.0, 0, 1);
        // Heat never falls below 0.35, so even a weak sear glows.
        double heat = 0.35 + 0.65 * grip;
        // Cooling ramps more slowly here than in body, which multiplies by 1.6.
        double cool = f.ending ? ArtsGeometry.smooth(f.endProgress * 1.3) : 0;
        double time = Math.max(0, f.age);
        double w = f.targetWidth, h = f.targetHeight;
        Vec3 base = f.body, cen = base.add(0, h * 0.5, 0);
        double rx = w * 0.5 + 0.06, ry = h * 0.5 + 0.03;
        double yw = yaw(f);
        double far = cen.length();
        boolean own = f.ownView();
        int seed = f.seed();
        switch (pass) {
            case 0 -> {  // smoke rising off the top
                if (own || far > FINE) return;
                // Two smoke columns leave the top of the target at 92% of its height; their height
                // and alpha grow with grip.
                for (int i = 0; i < 2; i++) {
                    int c = seed * 3 + i * 47;
                    double t = wrap(f.now / (40 + 30 * ArtsGeometry.hash(c, 1)) + ArtsGeometry.hash(c, 2));
                    double a = ArtsGeometry.hash(c, 3) * Math.PI * 2;
                    column(base.add(Math.cos(a) * rx * 0.4, h * 0.92, Math.sin(a) * rx * 0.4),
                            0.8 + 1.2 * grip, c, f.now, 0.30);
                    double aa = k * (0.1 + 0.1 * grip) * Math.pow(Math.sin(Math.PI * t), 1.2);
                    ArtsGeometry.tube(v, m, spine, 5, s -> 0.1 + 0.25 * s,
                            s -> aa * ArtsGeometry.smooth(s / 0.2) * (1 - ArtsGeometry.smooth((s - 0.4) / 0.6)),
                            SMOKE, -wrap(f.now * 0.04 + ArtsGeometry.hash(c, 4)), 1);
                }
            }
            case 13 -> {  // forge glow (quad) + ember floats
                ArtsGeometry.glow(v, m, f.rotation, cen, Math.max(w, h) * 0.75, ORANGE,
                        k * (0.10 + 0.16 * heat) * (1 - cool) * (own ? 0.25 : 1));
                if (far > FINE) return;
                // Three embers circle outward and up to 1.3 above the rising start, fading in and
                // out with sin(πt).
                for (int i = 0; i < 3; i++) {
                    int c = seed * 5 + i * 19;
                    double t = wrap(f.now / (24 + 18 * ArtsGeometry.hash(c, 1)) + ArtsGeometry.hash(c, 2));
                    double a = ArtsGeometry.hash(c, 3) * Math.PI * 2;
                    Vec3 p = cen.add(Math.cos(a) * rx * (1 + t * 0.5),
                            ry * 0.4 + t * 1.3, Math.sin(a) * rx * (1 + t * 0.5));
                    ArtsGeometry.glow(v, m, f.rotation, p, 0.05,
                            heatColor(0.5 + 0.4 * heat, cool),
                            k * Math.sin(Math.PI * t) * (own ? 0.35 : 0.6));
                }
            }
            case 14 -> {  // seared cracks; more with heat, fainter at range
                // Cracks need a target, since they wrap its ellipsoid, and are skipped in first
                // person and beyond 64.
                if (f.target == null || own || far > 64) return;
                // grip 0 gives 3 cracks and grip 1 gives 9, the loop's cap.
                double n = 3 + 6 * grip;
                double ka = k * (1 - ArtsGeometry.smooth((far - 52) / 12));
                for (int i = 0; i < 9 && i < n; i++) {
                    int c = seed * 23 + i * 61;
                    double open = ArtsGeometry.smooth((time - ArtsGeometry.hash(c, 9) * 10) / 6)
                            * ArtsGeometry.smooth(n - i);
                    if (open <= 0.01) continue;
                    double hop = 0.45 + 0.4 * heat + 0.1 * ArtsGeometry.hash(c, 10);
                    crack(v, m, cen, rx, ry, yw, c, f.now,
                            0.022 + 0.012 * ArtsGeometry.hash(c, 8),
                            heatColor(hop - 0.35, cool), heatColor(hop, cool),
                            ka * open * (0.45 + 0.55 * heat));
                }
            }
        }
    }

    // ---- part 3: lash from caster to target ------------------------------------

    private void lash(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        // N is at least 1, which guards the divisions by N in the edge fade and the flash alpha.
        double N = Math.max(1, f.e.duration());
        double t = Math.max(0, f.age);
        // The lash is drawn only for its first N time units.
        if (t >= N) return;
        List<Vec3> pts = f.e.points();
        // The end is the target's chest height, or f.origin when there is no target.
        Vec3 b = f.target != null ? f.body.add(0, f.targetHeight * 0.5, 0) : f.origin;
        // The start is the owner's point at 58% of its bounding-box height; without an owner it is
        // the first of e.points() made camera-relative, and failing that b minus e.vector().
        Vec3 a = f.owner != null
                ? f.caster.add(0, f.owner.getBbHeight() * 0.58, 0)
                : !pts.isEmpty() ? pts.get(0).subtract(f.camera) : b.subtract(f.e.vector());
        Vec3 dir = b.subtract(a);
        double len = dir.length();
        // A start and end closer than 0.2 draw nothing, and this also avoids normalising a
        // near-zero direction.
        if (len < 0.2) return;
        dir = dir.scale(1.0 / len);
        // First person: start a little ahead of the eye
        if (ownerView(f)) a = a.add(dir.scale(Math.min(0.7, len * 0.4)));
        // sx and sy with dir form a frame across the path; the sideways bows are built from them.
        Vec3 sx = ArtsGeometry.perpendicular(dir);
        Vec3 sy = dir.cross(sx);
        double dens = f.e.radius();
        int seed = f.seed();
        switch (pass) {
            case 3, 18 -> {  // licks of flame along the path
                boolean dragonS = pass == 3;
                // Two to five licks, more with strength, each with its own
                // delay and angle around the path
                int jets = Math.clamp((int) Math.round(1.5 + dens * 1.4), 2, 5);
                // All jets fade together from 55% of the duration to its end.
                double edge = 1 - ArtsGeometry.smooth((t - N * 0.55) / (N * 0.45));
                for (int i = 0; i < jets; i++) {
                    int c = seed + i * 97;
                    // Jet 0 leaves at once; the others wait 1 to 3.5 time units.
                    double delay = i == 0 ? 0 : 1.0 + ArtsGeometry.hash(c, 1) * 2.5;
                    // The head reaches the target 4.5 units after a jet's delay; the tail starts
                    // following 4 units after the delay and catches up by the end. For example, N
                    // = 20 and delay 0 put the head at the target by 4.5 and the tail from 4 to
                    // 19.
                    double head = ArtsGeometry.easeOut((t - delay) / 4.5);
                    double tail = ArtsGeometry.easeIn((t - delay - 4) / Math.max(1, N - 5 - delay));
                    // Jets not yet started, or fully swallowed by their tail, are skipped.
                    if (head <= 0.02 || tail >= 0.98) continue;
                    double a0 = ArtsGeometry.hash(c, 2) * Math.PI * 2;
                    // The bow is 0.2 to 0.55 of the length, with the length capped at 3.5.
                    double off = (0.20 + 0.35 * ArtsGeometry.hash(c, 3)) * Math.min(len, 3.5);
                    // Three unit offsets 1.1 rad apart around the path make the curve twist as it
                    // bows, instead of bending in one plane.
                    Vec3 p1 = sx.scale(Math.cos(a0)).add(sy.scale(Math.sin(a0)));
                    Vec3 p2 = sx.scale(Math.cos(a0 + 1.1)).add(sy.scale(Math.sin(a0 + 1.1)));
                    Vec3 p3 = sx.scale(Math.cos(a0 + 2.2)).add(sy.scale(Math.sin(a0 + 2.2)));
                    // Curve from the caster to the target, bowed sideways
                    List<Vec3> curve = ArtsGeometry.curve(List.of(
                            a.add(dir.scale(0.25)).add(p1.scale(0.15)),
                            ArtsGeometry.lerp(a, b, 0.38).add(p1.scale(off)),
                            ArtsGeometry.lerp(a, b, 0.72).add(p2.scale(off * 0.55)),
                            b.add(p3.scale(0.2 + 0.25 * ArtsGeometry.hash(c, 4))).add(dir.scale(0.15))
                    ), 12);
                    // Only the slice between tail and head is drawn
                    section(curve, tail, head);
                    // Width grows with dens (e.radius()) and varies by ±20% per jet.
                    double wide = (0.10 + 0.07 * dens) * (0.8 + 0.4 * ArtsGeometry.hash(c, 5));
                    if (dragonS)        // outer flame
                        ArtsGeometry.tube(v, m, spine, 6,
                                s -> wide * (0.45 + 0.55 * Math.sin(Math.PI
                                        * Math.min(1, s * 0.9 + 0.1)))
                                        * (1 - 0.6 * ArtsGeometry.smooth((s - 0.7) / 0.3)),
                                s -> 0.6 * edge * ArtsGeometry.smooth(s / 0.2)
                                        * (1 - ArtsGeometry.smooth((s - 0.8) / 0.2)),
                                ORANGE, -wrap(f.now * 0.08 + ArtsGeometry.hash(c, 6)), 2);
                    else                // hot inner core
                        ArtsGeometry.tube(v, m, spine, 5,
                                s -> wide * 0.45 * (0.5 + 0.5 * Math.sin(Math.PI
                                        * Math.min(1, s * 0.9 + 0.1)))
                                        * (1 - 0.6 * ArtsGeometry.smooth((s - 0.7) / 0.3)),
                                s -> 0.9 * edge * ArtsGeometry.smooth(s / 0.3)
                                        * (1 - ArtsGeometry.smooth((s - 0.8) / 0.2)),
                                AMBER, -wrap(f.now * 0.10 + ArtsGeometry.hash(c, 7)), 2);
                }
            }
            case 13 -> {  // impact flash (quad)
                // fl drops from 1 to 0 over the first 7 units; the orange glow widens to 1.4× as
                // fl falls and fades linearly over the whole duration.
                double fl = Math.pow(Math.max(0, 1 - t / 7), 2);
                ArtsGeometry.glow(v, m, f.rotation, b, (0.5 + 0.5 * dens) * (1.4 - 0.4 * fl),
                        ORANGE, 0.5 * (1 - t / N));
                ArtsGeometry.glow(v, m, f.rotation, b, 0.3 + 0.3 * dens, WHITE_HOT, 0.8 * fl);
            }
        }
    }

    // ---- part 4: feed, strands spiralling into the target ----------------------

    private void feed(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        double N = Math.max(1, f.e.duration());
        double t = Math.max(0, f.age);
        if (t >= N) return;
        // A radius above 1.2 switches to the heavier look: 6 strands instead of 4, wider, with 30%
        // more reach and a bigger chest pulse.
        boolean lava = f.e.radius() > 1.2;
        // Dimmed for the caster in first person, faded out near the end
        double vis = (f.ownView() ? 0.3 : 1)
                * (1 - ArtsGeometry.smooth((t - N + 6) / 6));
        // vis is 0.3 in the owner's own view, and its ramp's argument climbs from 0 at N − 6 to 1
        // at N, fading the strands out at the end.
        double h = f.targetHeight;
        Vec3 base = f.body;
        int strands = lava ? 6 : 4;
        int seed = f.seed();
        if (pass == 13) {   // pulse at the target's chest
            // The chest pulse begins after 12 time units and is shaped by an envelope over the
            // remaining duration.
            double sw = t < 12 ? 0 : ArtsGeometry.envelope(t - 12, N - 12, 3, 10);
            ArtsGeometry.glow(v, m, f.rotation, base.add(0, h * 0.56, 0),
                    lava ? 1.0 : 0.75, AMBER, 0.45 * sw * vis);
        }
        for (int i = 0; i < strands; i++) {
            int c = seed + i * 131;
            // Each strand starts after up to 6 units and travels for 12 to 16; its tail trails 6
            // units behind, so a short slice moves along the spiral.
            double delay = ArtsGeometry.hash(c, 1) * 6;
            double travel = 12 + 4 * ArtsGeometry.hash(c, 8);
            double head = ArtsGeometry.smooth((t - delay) / travel);
            double tail = ArtsGeometry.smooth((t - delay - 6) / travel);
            // A strand whose head and tail nearly coincide (not started, or finished) is skipped.
            if (head - tail < 0.01) continue;
            double a0 = ArtsGeometry.hash(c, 2) * Math.PI * 2;
            // About 80% of the strands turn one way, and the rest the other.
            double sign = ArtsGeometry.hash(c, 3) < 0.8 ? 1 : -1;
            // 1.1 to 1.7 full turns from the outer start to the chest.
            double loops = (1.1 + 0.6 * ArtsGeometry.hash(c, 4)) * Math.PI * 2;
            double reach = (1.1 + 0.7 * ArtsGeometry.hash(c, 5)) * (lava ? 1.3 : 1);
            double lift = h * (0.50 + 0.12 * ArtsGeometry.hash(c, 6));
            // Slice of the inward, rising spiral between tail and head
            spine.clear();
            // Ten samples between tail and head: the radius shrinks from reach + 0.1 to 0.1, and
            // the height rises from 0.08 to lift, so the spiral closes in on the chest.
            for (int j = 0; j <= 9; j++) {
                double u = tail + (head - tail) * j / 9.0;
                double a = a0 + sign * loops * u;
                double rr = reach * Math.pow(1 - u, 1.3) + 0.1;
                spine.add(base.add(Math.cos(a) * rr, 0.08 + lift * Math.pow(u, 1.1), Math.sin(a) * rr));
            }
            double wide = (lava ? 0.14 : 0.10) * (0.8 + 0.4 * ArtsGeometry.hash(c, 7));
            switch (pass) {
                case 3 -> ArtsGeometry.tube(v, m, spine, 5,
                        s -> wide * (0.4 + 0.6 * Math.sin(Math.PI * Math.min(1, s * 0.85 + 0.15)))
                                * (1 - 0.6 * ArtsGeometry.smooth((s - 0.7) / 0.3)),
                        s -> 0.6 * vis * ArtsGeometry.smooth(s / 0.35)
                                * (1 - ArtsGeometry.smooth((s - 0.8) / 0.2)),
                        ORANGE, -wrap(f.now * 0.09 + ArtsGeometry.hash(c, 9)), 2);
                case 18 -> ArtsGeometry.tube(v, m, spine, 4,
                        s -> wide * 0.45 * (0.4 + 0.6 * s) * (1 - 0.7 * ArtsGeometry.smooth((s - 0.65) / 0.35)),
                        s -> 0.9 * vis * ArtsGeometry.smooth(s / 0.45)
                                * (1 - ArtsGeometry.smooth((s - 0.8) / 0.2)),
                        AMBER, -wrap(f.now * 0.12 + ArtsGeometry.hash(c, 10)), 2);
                // The glow sits on the head, the last spine point; spine always holds 10 points
                // here, and the glow fades as the tail advances.
                case 13 -> ArtsGeometry.glow(v, m, f.rotation, spine.get(spine.size() - 1),
                        0.12 + wide, WHITE_HOT, 0.5 * vis * (1 - tail));
            }
        }
    }

    // ---- part 5: cook, a small flame at the target or origin --------------------

    private void cook(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        double N = Math.max(1, f.e.duration());
        double t = Math.max(0, f.age);
        // s is the progress through the duration; N ≥ 1 keeps the division finite, and nothing is
        // drawn from s = 1 on.
        double s = t / N;
        if (s >= 1) return;
        Vec3 centre;
        if (f.target != null) {
            // Chest height, offset forward and to the side of the body
            double yw = yaw(f);
            // A yaw of 0 gives forward (0, 0, 1) and side (−1, 0, 0); the flame sits 0.35 along
            // each from the chest.
            Vec3 fwd = new Vec3(-Math.sin(yw), 0, Math.cos(yw));
            Vec3 rgt = new Vec3(-Math.cos(yw), 0, -Math.sin(yw));
            centre = f.body.add(0, f.targetHeight * 0.5, 0)
                    .add(fwd.scale(0.35)).add(rgt.scale(0.35));
        } else centre = f.origin;
        // Dimmed when the target is the first-person viewer
        boolean felt = f.target != null && f.ownView();
        // The radius scales the flame's height and width and the glow's size.
        double r = f.e.radius();
        // An envelope over the duration with 2-unit and 0.6·N parameters sets the flame's size and
        // alpha; felt cuts it to 40%.
        double fade = ArtsGeometry.envelope(t, N, 2, N * 0.6) * (felt ? 0.4 : 1);
        int seed = f.seed();
        switch (pass) {
            case 0 -> {  // smoke on a target, shaded steam without one
                if (felt) return;
                // The plume is 0.9 to 1.4 tall and wanders widely (sway 0.35), and its alpha peaks
                // at mid-duration through sin(πs).
                column(centre, 0.9 + 0.5 * ArtsGeometry.hash(seed, 2), seed, f.now, 0.35);
                double aa = 0.16 * Math.sin(Math.PI * s);
                // Smoke color with a target; without one, STEAM is shaded at the world position of
                // the centre.
                ArtsGeometry.tube(v, m, spine, 5, u -> 0.06 + 0.18 * u,
                        u -> aa * ArtsGeometry.smooth(u / 0.2)
                                * (1 - ArtsGeometry.smooth((u - 0.4) / 0.6)),
                        f.target != null ? SMOKE : ArtsGeometry.shade(STEAM, f.world(centre)),
                        -wrap(f.now * 0.05), 1);
            }
            // The outer flame's base sits 0.1 below the centre; its height follows the fade, so it
            // grows and shrinks with the envelope.
            case 3 -> tongue(v, m, centre.x, centre.y - 0.1, centre.z,
                    (0.9 + 0.4 * ArtsGeometry.hash(seed, 1)) * r * fade, 0.26 * r, 0, 0, f.now, seed, 5, 3, DEEP, ORANGE, 0.6 * fade);
            case 13 -> ArtsGeometry.glow(v, m, f.rotation, centre, 0.35 + 0.30 * r,
                    AMBER, 0.6 * Math.pow(1 - s, 2) * (felt ? 0.4 : 1));
            // The inner flame is narrower (0.13r) and uses seed + 1 to flicker out of step with
            // the outer one.
            case 18 -> tongue(v, m, centre.x, centre.y - 0.1, centre.z,
                    (0.65 + 0.3 * ArtsGeometry.hash(seed, 1)) * r * fade, 0.13 * r, 0, 0, f.now, seed + 1, 4, 3, AMBER, WHITE_HOT, 0.85 * fade);
        }
    }

    // ---- particles -------------------------------------------------------------

    @Override
    public void tick(ArtsFrame f) {
        ClientLevel level = Minecraft.getInstance().level;
        // No particles without a loaded level or while charging.
        if (level == null || f.charging()) return;
        RandomSource r = level.random;
        switch (f.part()) {
            case 0 -> {   // the cast extinguishing
                // Eight smoke puffs once per cast, as it starts ending, kept out of first person
                // and beyond 48; the "cool" marker blocks repeats.
                if (!f.ending || f.ownView() || f.distance > 48
                        || ArtsPhoton.played(f.e.id(), "cool")) return;
                ArtsPhoton.mark(f.e.id(), "cool");
                Vec3 c = f.world(f.body);
                double h = f.targetHeight;
                for (int i = 0; i < 8; i++)
                    level.addParticle(ParticleTypes.SMOKE, c.x + (r.nextDouble() - 0.5) * 0.7,
                            c.y + r.nextDouble() * h, c.z + (r.nextDouble() - 0.5) * 0.7,
                            0, 0.04 + r.nextDouble() * 0.03, 0);
            }
            case 1 -> {   // occasional smoke above the aura's edge
                // nextInt(3) != 0 returns two times in three, so roughly one call in three spawns
                // a puff.
                if (f.ending || f.distance > 48 || r.nextInt(3) != 0) return;
                Vec3 g = f.world(f.body);
                Eased ez = eased(f);
                double floor = ez != null ? ez.floor : floor(g);
                double a = r.nextDouble() * Math.PI * 2;
                // Puffs appear on the aura's edge, at 95% to 103% of the radius and 1.6 to 2.6
                // above the terrain there.
                double d = f.e.radius() * (0.95 + r.nextDouble() * 0.08);
                double px = g.x + Math.cos(a) * d, pz = g.z + Math.sin(a) * d;
                level.addParticle(ParticleTypes.SMOKE, px,
                        terrain(px, pz, floor) + 1.6 + r.nextDouble(), pz,
                        0, 0.03, 0);
            }
            case 3 -> {   // entry spark burst at the impact
                if (ArtsPhoton.played(f.e.id(), "sparks")) return;
                ArtsPhoton.mark(f.e.id(), "sparks");
                // Particles use world coordinates (the bounding-box centre or e.origin()), unlike
                // the camera-relative positions used for drawing.
                Vec3 c = f.target != null ? f.target.getBoundingBox().getCenter() : f.e.origin();
                // The count is 3 + (int)(radius × 3): a radius of 1 gives 6 flames and 0.5 gives
                // 4.
                for (int i = 0, n = 3 + (int) (f.e.radius() * 3); i < n; i++)
                    level.addParticle(ParticleTypes.FLAME, c.x + (r.nextDouble() - 0.5) * 0.6,
                            c.y + (r.nextDouble() - 0.5) * 0.8, c.z + (r.nextDouble() - 0.5) * 0.6,
                            (r.nextDouble() - 0.5) * 0.08, r.nextDouble() * 0.06,
                            (r.nextDouble() - 0.5) * 0.08);
            }
            case 5 -> {   // a few puffs of smoke at the origin when there is no target
                if (f.target != null || ArtsPhoton.played(f.e.id(), "steam")) return;
                ArtsPhoton.mark(f.e.id(), "steam");
                // Three small puffs 0.1 above the origin, once per cast through the "steam"
                // marker.
                Vec3 c = f.e.origin();
                for (int i = 0; i < 3; i++)
                    level.addParticle(ParticleTypes.SMOKE, c.x + (r.nextDouble() - 0.5) * 0.3,
                            c.y + 0.1, c.z + (r.nextDouble() - 0.5) * 0.3, 0, 0.04, 0);
            }
        }
    }

    @Override
    public int fade() {
        return 24;
    }
}
