package dev.arcana.magic.arts.client.intermediate;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.magic.arts.client.ArtsClient;
import dev.arcana.magic.arts.client.ArtsFrame;
import dev.arcana.magic.arts.client.ArtsGeometry;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * The footprints a branded target leaves, and the crest, brand and ring drawn
 * over it. Shapes come from {@link ChallengersBrandShapes}.
 */
final class ChallengersBrandMarks {

    /** Prints kept per trail. */
    static final int FEET = 10;

    /** Age in ticks at which a print starts to fade. */
    static final int FOOT_BURN = 70;

    /** Ticks the fade of an old print takes. */
    static final int FOOT_GUTTER = 20;

    /** Past this distance prints draw no flames or glow. */
    static final double FAR = 64.0;

    /** Horizontal reach within which a race start extinguishes a print. */
    static final double RACED_REACH = 1.1;

    /** Vertical band for the race start test. */
    static final double RACED_RISE = 2.5;

    /** Most flaming prints per trail. */
    static final int FLAMING_EACH = 7;

    /** Flaming prints across all trails per frame. */
    static final int FLAMING_ALL = 56;

    /** Past this distance prints spawn no particles and draw no bright tongues. */
    static final double DETAIL = 36.0;

    /** Ring buffer of one subject's most recent prints. */
    private static final class Trail {
        final double[] x = new double[FEET];
        final double[] y = new double[FEET];
        final double[] z = new double[FEET];
        final double[] yaw = new double[FEET];
        final long[] born = new long[FEET]; // world tick
        final long[] raced = new long[FEET]; // world tick the print was raced over; -1 = never
        // The print's serial: a stable identity for the print even when its slot is reused.
        final int[] serial = new int[FEET];
        /**
         * count is the number of valid prints (0..FEET), head is the next slot to write, and next
         * is the serial handed to the next print.
         */
        int count, head, next;
        int flames = FLAMING_EACH; // the budget's verdict, set once a frame; new trails start with the default
        /**
         * NaN marks a trail with no reference position yet; the first grounded sample only sets
         * it.
         */
        double lastX = Double.NaN, lastZ; // position of the last print (or the first sample)
        double dist; // this frame's camera distance, handed over by the sampler
        boolean left; // alternation between feet
        long seen; // last tick this subject was sampled

        /**
         * Maps the logical order 0 (oldest) .. count-1 (newest) to a slot. For example, head=3 and
         * count=10 make i=0 slot 3 and i=9 slot 2.
         */
        int index(int i) { return Math.floorMod(head - count + i, FEET); }

        void push(double px, double py, double pz, double heading, long now) {
            x[head] = px; y[head] = py; z[head] = pz; yaw[head] = heading;
            born[head] = now;
            raced[head] = -1;
            // The serial keeps rising while slots are reused, so per-print seeds stay fixed when
            // the buffer wraps.
            serial[head] = next++;
            head = (head + 1) % FEET;
            count = Math.min(FEET, count + 1);
        }
    }

    private static final Comparator<Trail> NEAREST = Comparator.comparingDouble(t -> t.dist);

    private final Map<UUID, Trail> trails = new HashMap<>();
    /** The per-frame budget order - reused scratch. */
    private final ArrayList<Trail> order = new ArrayList<>();
    // reused scratch for the thrown brand's trail points
    private final List<Vec3> arc = new ArrayList<>(8);

    /** Stats counters: prints pushed so far, and prints drawn since the last budget. */
    private int pushed, drawn;

    /** Records a print when the target has moved far enough since the last one. */
    void sample(ArtsFrame f, long now) {
        Trail t = trails.get(f.e.id());
        if (t == null) {
            // At 96 trails the least recently sampled one is evicted before a new one is added.
            if (trails.size() >= 96) forgetOldest(); // caps the number of tracked trails
            t = new Trail();
            trails.put(f.e.id(), t);
        }
        t.seen = now;
        t.dist = f.distance;
        if (!f.ending && f.target instanceof LivingEntity le) {
            // Prints live as world coordinates.
            double lx = le.getX(), lz = le.getZ();
            if (!le.onGround()) {
                // Airborne: only print when the ground is right below.
                double g = ChallengersBrandShapes.groundOr(lx, le.getY() + 0.5, lz);
                // Airborne targets print only within 0.2 of the ground found below, so jumps leave
                // no marks mid-air.
                if (Double.isNaN(g) || Math.abs(le.getY() - g) > 0.2) return;
            }
            if (Double.isNaN(t.lastX)) {
                t.lastX = lx; t.lastZ = lz;
                return;
            }
            double dx = lx - t.lastX, dz = lz - t.lastZ, d2 = dx * dx + dz * dz;
            // Prints are spaced at least 0.8 blocks apart. The same 0.8 is the divisor for frac in
            // footprints.
            if (d2 < 0.8 * 0.8) return; // standing still marks nothing
            double d = Math.sqrt(d2), fx = dx / d, fz = dz / d;
            // The offset is at least 0.12 and grows with width. For example, a 0.6-wide target
            // gives max(0.12, 0.144) = 0.144 to each side.
            double side = (t.left ? 1 : -1) * Math.max(0.12, le.getBbWidth() * 0.24); // sideways offset: which foot this is
            t.push(lx - fz * side, le.getY(), lz + fx * side,
                    Math.atan2(-fx, fz), now); // yaw as the forward axis expects it: x=-sin(yaw), z=cos(yaw)
            pushed++;
            ArtsClient.note("challengers_brand.prints", pushed);
            t.lastX = lx; t.lastZ = lz;
            t.left = !t.left;
            double dd = ArtsGeometry.hash(f.seed(), (int) now);
            ClientLevel level = Minecraft.getInstance().level;
            if (dd < 0.35 && f.distance < DETAIL && level != null) {
                level.addParticle(ParticleTypes.SMALL_FLAME, lx - fz * side, le.getY() + 0.1,
                        lz + fx * side, 0, 0.02, 0);
            }
        }
    }

    /** Splits the per-frame flame budget across trails, nearest first. */
    void budget() {
        ArtsClient.note("challengers_brand.printsDrawn", drawn);
        drawn = 0;
        order.clear();
        for (Trail q : trails.values()) order.add(q);
        order.sort(NEAREST);
        // Nearest trails take up to 7 flaming prints each until 56 are spent. With 10 trails, the
        // 8 nearest get 7 and the two farthest get 0.
        int left = FLAMING_ALL;
        for (Trail q : order) {
            int n = Math.min(FLAMING_EACH, left);
            q.flames = n;
            left -= n;
        }
        order.clear();
    }

    /**
     * Marks prints standing near any of the given start points as raced at
     * {@code at} (plus a small per-print stagger); raced prints fade out.
     */
    void raced(List<Vec3> starts, long at, int seed) {
        if (starts.isEmpty()) return;
        for (Trail t : trails.values()) {
            for (int i = 0; i < t.count; i++) {
                int k = t.index(i);
                // A print already raced keeps its first timestamp, and prints born after the race
                // are left alone.
                if (t.raced[k] >= 0 || t.born[k] > at) continue; // already raced, or printed afterwards
                for (Vec3 s : starts) {
                    double ox = s.x - t.x[k], oz = s.z - t.z[k];
                    if (ox * ox + oz * oz <= RACED_REACH * RACED_REACH && Math.abs(s.y - t.y[k]) <= RACED_RISE) {
                        // The stagger of 0 to 3 ticks comes from the print's serial, so the same
                        // print gets the same delay every time.
                        t.raced[k] = at + (long) (ArtsGeometry.hash(seed, t.serial[k]) * 3);
                        break;
                    }
                }
            }
        }
    }

    /** Drops trails not sampled recently, or stamped too far ahead of now. */
    void sweep(long now) {
        // The second test drops trails whose seen tick lies more than 20 ticks ahead, such as
        // after the world time jumps backwards.
        trails.values().removeIf(t -> now - t.seen > 80 || t.seen > now + 20);
    }

    private void forgetOldest() {
        UUID oldest = null;
        long seen = Long.MAX_VALUE;
        for (Map.Entry<UUID, Trail> e : trails.entrySet()) {
            if (e.getValue().seen < seen) { seen = e.getValue().seen; oldest = e.getKey(); }
        }
        if (oldest != null) trails.remove(oldest);
    }

    void clear() {
        trails.clear();
        order.clear();
    }

    int count() { return trails.size(); }

    /** Render passes this mark draws in. */
    static int passes() {
        return ArtsGeometry.mask(0, 3, 8, 13, 14, 17, 18);
    }

    /** Where the thrown brand flies to: above the owner if present, else the mark's first point. */
    static Vec3 home(ArtsFrame f, Vec3 fallback) {
        if (f.owner instanceof LivingEntity o && !o.isRemoved()) {
            return f.caster.add(0, o.getBbHeight() * 0.7, 0);
        }
        List<Vec3> points = f.e.points();
        // Mark points are world coordinates, so subtracting the camera makes them camera-relative
        // like f.caster.
        return points.isEmpty() ? fallback : points.get(0).subtract(f.camera);
    }

    private static final Vec3 UP = new Vec3(0, 1, 0);
    private static final double TAU = Math.PI * 2.0; // a full turn in radians
    void draw(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f, ChallengersBrandShapes shapes) {
        footprints(pass, v, m, f, shapes);

        // In your own view only the footprints are drawn.
        if (f.ownView()) return;
        double age = Math.max(0, f.age), P = f.presence, h = f.targetHeight, w = f.targetWidth;
        // One size scale for everything below.
        double s = Math.clamp(h / 1.8, 0.7, 2.2);
        // The crest grows with distance so it stays readable far away.
        double cs = s * (1 + Math.clamp((f.distance - 10) / 20.0, 0.0, 0.6));
        int seed = f.seed();
        double ph = ArtsGeometry.hash(seed, 3) * TAU; // seed-stable phase
        Vec3 head = f.body.add(0, h + 0.18 + 0.46 * cs + 0.07 * Math.sin(age * 0.11 + ph), 0);
        Vec3 home = home(f, head);
        Vec3 toward = new Vec3(home.x - head.x, 0, home.z - head.z);
        // When home is directly above or below, a fixed +Z direction avoids normalising a zero
        // vector.
        Vec3 dir = toward.lengthSqr() < 1.0e-6 ? new Vec3(0, 0, 1) : toward.normalize();

        double pop = f.ending ? 1.0 : ArtsGeometry.backOut(age / 8.0);
        double flash = f.ending ? 0 : 1 - ArtsGeometry.smooth(age / 7.0);
        // The throw lasts 8 ticks of endAge. The crest is drawn only while u < 1, and the landing
        // glow covers endAge 8..16.
        double u = f.ending ? Math.clamp(f.endAge / 8.0, 0, 1) : 0; // throw progress
        boolean flying = f.ending && u < 1;

        // The aura: a short fire wreath around the body when the mark appears.
        if (!f.ending && age < 10.0) {
            double env = ArtsGeometry.smooth(age / 1.5) * (1 - ArtsGeometry.smooth((age - 3) / 6.0));
            shapes.wreath(pass, v, m, f, f.body, env * P, 6, 0.8, seed + 3,
                    0x7A1408, 0xD23A12, 0xFF7A1E, 0xFFAE3A, 0xFFF3D0);
        }

        // The crest: a fire ring over the head while the mark holds, thrown home when it ends.
        if (!f.ending || flying) {
            Vec3 at;
            Vec3 axis; // the ring's axis
            if (f.ending) {
                at = arcPoint(head, home, u);
                axis = arcPoint(head, home, Math.min(1, u + 0.05)).subtract(at);
                // At the end of the arc the look-ahead point may coincide with the current one, so
                // the direction home is used as the axis instead.
                if (axis.lengthSqr() < 1.0e-8) axis = dir;
            } else {
                // While holding, the axis wobbles around the direction home.
                double wob = 0.35 * Math.sin(age * 0.05 + ph) + 0.12 * ArtsGeometry.noise(age * 0.07, seed);
                axis = new Vec3(dir.x * Math.cos(wob) - dir.z * Math.sin(wob),
                        0.12 * Math.sin(age * 0.04 + ph * 2),
                        dir.x * Math.sin(wob) + dir.z * Math.cos(wob));
                at = head;
            }
            double shrink = 1 - 0.45 * u; // the ring shrinks as it flies
            double big = 0.42 * cs * pop * shrink, small = 0.08 * cs * shrink; // ring radius and tube radius
            double spin = age * 0.09 + ph;
            // Fewer segments far away.
            int segs = f.distance > 32.0 ? 12 : 20;
            switch (pass) {
                case 3 -> {
                    ChallengersBrandShapes.torus(v, m, at, axis, big, small, segs, 5, 0xD23A12, 0.82 * P, spin, 0);
                    if (!f.ending) {
                        ArtsGeometry.spindle(v, m, at.subtract(dir.scale(0.20 * cs)), at.add(dir.scale(0.62 * cs * pop)),
                                0.09 * cs, 0.34, 4, age * 0.10, 0x7A1408, 0.80 * P);
                        crestTongues(v, m, f, shapes, at, dir, big, cs, pop, seed, true, P);
                    }
                }
                case 13 -> { // core glow, plus a flash when the mark appears
                    ArtsGeometry.glow(v, m, f.rotation, at, 1.0 * cs * (f.ending ? 1.2 : 1), 0xFF7A1E, (f.ending ? 0.5 : 0.32) * P);
                    if (flash > 0.01) ArtsGeometry.glow(v, m, f.rotation, at, 2.3 * cs, 0xFFF3D0, 0.75 * flash * P);
                }
                case 14 -> { // the throw's trail ribbon
                    if (f.ending) {
                        arc.clear();
                        double from = Math.max(0, u - 0.4); // short trailing stretch of the arc
                        // Seven points span the trailing 0.4 of the arc, or less near the start.
                        // For example, u=0.3 samples 0..0.3.
                        for (int i = 0; i <= 6; i++) arc.add(arcPoint(head, home, from + (u - from) * i / 6.0));
                        ArtsGeometry.ribbon(v, m, arc, t -> 0.16 * cs * (0.3 + 0.7 * t), t -> ArtsGeometry.smooth(t / 0.9) * 0.9 * P, 0xFFAE3A, wrapClock(f.now * 0.15), 1.0);
                    }
                }
                case 18 -> {
                    ChallengersBrandShapes.torus(v, m, at, axis, big, small * 0.55, segs, 4,
                            f.ending ? 0xFFD36A : 0xFF7A1E, 0.95 * P, -spin * 0.7, 0);
                    if (!f.ending) {
                        ArtsGeometry.spindle(v, m, at.subtract(dir.scale(0.14 * cs)), at.add(dir.scale(0.66 * cs * pop)),
                                0.05 * cs, 0.30, 4, age * 0.10, 0xFFD36A, 0.90 * P);
                        crestTongues(v, m, f, shapes, at, dir, big, cs, pop, seed, false, P);
                    }
                }
            }
        }

        // The landing: a fading glow at home after the throw arrives.
        if (pass == 13 && f.ending && f.endAge >= 8 && f.endAge < 16) {
            double k = 1.0 - ArtsGeometry.smooth((f.endAge - 8) / 8.0);
            ArtsGeometry.glow(v, m, f.rotation, home, 1.1, 0xFFD36A, 0.85 * k);
        }

        // The brand: a rune band around the body, fading out when the mark ends.
        double band = f.ending ? 1 - ArtsGeometry.smooth(f.endAge / 6.0) : 1;
        if (band > 0.01) {
            Vec3 center = f.body.add(0, h * 0.6, 0);
            // The band starts at 1.5 times its radius and settles to 1x as pop reaches 1. Min
            // keeps the back-out overshoot from making it smaller than its rest size.
            double radius = (w * 0.5 + 0.16) * (1.5 - 0.5 * Math.min(1, pop));
            double tall = 0.22 * s;
            switch (pass) {
                case 8 -> ArtsGeometry.runeBand(v, m, center, UP, radius + 0.01, tall * 1.15, 7, seed,
                        age * 0.04, 0.28, 0x1E100A, 0.6 * P * band, null); // dark backing band
                case 13 -> ArtsGeometry.glow(v, m, f.rotation, center, 0.9 * s, 0xB8361A, 0.18 * P * band); // soft red glow
                case 17 -> { // seven flickering glyphs
                    ArtsGeometry.runeBand(v, m, center, UP, radius, tall, 7, seed, age * 0.04, 0.28,
                            0xFF7A1E, 0.95 * P * band,
                            r -> 0.7 + 0.3 * Math.sin(age * 0.21 + r * 1.7 + ph));
                }
                case 18 -> { // two thin rings above and below the glyphs, turning against each other
                    ChallengersBrandShapes.torus(v, m, center.add(0, tall * 0.62, 0), UP, radius, 0.02 * s, 24, 3, 0xFFAE3A, 0.6 * P * band, age * 0.05, 0);
                    ChallengersBrandShapes.torus(v, m, center.subtract(0, tall * 0.62, 0), UP, radius, 0.02 * s, 24, 3, 0xD23A12, 0.5 * P * band, -age * 0.05, 0);
                }
            }
        }
    }

    private static double wrapClock(double x) { return x - Math.floor(x); }

    /** The throw's trajectory: eased flight with a low parabolic arc. */
    private static Vec3 arcPoint(Vec3 from, Vec3 to, double u) {
        // Blending 75% ease-in with 25% linear keeps the start from sitting still while still
        // accelerating.
        double k = ArtsGeometry.easeIn(u) * 0.75 + u * 0.25;
        // The arc height rises with distance. A 10-block throw peaks at 0.7 + 0.5 = 1.2 above the
        // straight line at u = 0.5.
        double lift = Math.sin(Math.PI * u) * (0.7 + 0.05 * from.distanceTo(to));
        return ArtsGeometry.lerp(from, to, k).add(0, lift, 0);
    }

    /**
     * Three flame tongues across the top of the crest ring, side by side across
     * the direction home, the outer ones leaning outward.
     */
    private static void crestTongues(VertexConsumer v, Matrix4f m, ArtsFrame f, ChallengersBrandShapes shapes, Vec3 at,
                                     Vec3 dir, double big, double s, double pop, int seed, boolean body, double P) {
        double rx = -dir.z, rz = dir.x; // sideways, across the direction home
        for (int i = 0; i < 3; i++) {
            int ts = seed * 7 + i * 13; // per-tongue seed
            double off = (i - 1) * 0.16 * s + (ArtsGeometry.hash(ts, 1) - 0.5) * 0.06;
            double x = at.x + rx * off;
            double y = at.y + big * (0.80 - 0.15 * Math.abs(i - 1));
            double z = at.z + rz * off;
            double tall = (0.32 + 0.24 * ArtsGeometry.hash(ts, 2)) * s * pop;
            double wide = 0.08 * s;
            double lx = rx * (i - 1) * 0.12, lz = rz * (i - 1) * 0.12; // outer tongues lean outward
            if (body) {
                shapes.tongue(v, m, x, y, z, tall, wide, lx, lz, f.now, ts, 4, 3,
                        0x7A1408, 0xD23A12, 0xFF7A1E, 0.72 * P);
            } else {
                shapes.tongue(v, m, x, y, z, tall * 0.78, wide * 0.5, lx, lz, f.now, ts + 1, 4, 3,
                        0xFF7A1E, 0xFFAE3A, 0xFFD36A, 0.9 * P);
            }
        }
    }

    /**
     * Draws the trail's prints: a dark decal for every print, and for the
     * flaming ones tongues, a glow and a hot decal.
     */
    private void footprints(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f, ChallengersBrandShapes shapes) {
        // These are the only passes the footprints draw in. They must stay a subset of passes().
        if (pass != 0 && pass != 3 && pass != 18
                && pass != 13 && pass != 14) {
            return;
        }
        Trail t = trails.get(f.e.id());
        if (t == null || t.count == 0) return;
        double base = f.ending ? 1 : f.presence;
        double s = Math.sqrt(Math.clamp(f.targetHeight / 1.8, 0.7, 2.2));
        // How far the target has moved towards its next print, 0..1.
        double frac = 0;
        if (f.target != null && !Double.isNaN(t.lastX)) {
            // body is camera-relative and lastX/lastZ are world coordinates, so the camera is
            // added back before subtracting.
            double ex = f.body.x + f.camera.x - t.lastX, ez = f.body.z + f.camera.z - t.lastZ;
            frac = Math.clamp(Math.sqrt(ex * ex + ez * ez) / 0.8, 0, 1);
        }
        // The newest prints, as many as the budget allows, are the flaming ones.
        int flameFrom = t.count - t.flames;
        for (int i = 0; i < t.count; i++) {
            boolean flaming = i >= flameFrom;
            if (!flaming && pass != 0) continue; // only the decal pass draws non-flaming prints
            int k = t.index(i);
            double fa = f.now - t.born[k]; // print age in ticks
            // The print fades in over about 3 ticks and fades out starting at FOOT_BURN. The 20
            // here matches FOOT_GUTTER.
            double a = ArtsGeometry.smooth(fa / 3.0) * (1.0 - ArtsGeometry.smooth((fa - FOOT_BURN) / 20.0)) * base;
            // Fade the oldest prints smoothly by their rank from the newest.
            double rank = (double) (t.count - 1 - i) + frac;
            // Ranks are offset by frac, so the oldest prints fade in step with movement rather
            // than popping out when a new one is pushed. The fade runs over ranks 7.5..9.
            a *= 1.0 - ArtsGeometry.smooth((rank - (FEET - 2.5)) / 1.5);
            // While the mark ends, older prints fade first, with a stagger of up to 0.45 of
            // endProgress across the trail.
            if (f.ending) a *= 1.0 - ArtsGeometry.smooth((f.endProgress - 0.45 * i / Math.max(1, t.count - 1)) / 0.5);
            // Raced prints fade out.
            if (t.raced[k] >= 0) a *= 1.0 - ArtsGeometry.smooth((f.now - t.raced[k]) / 4.0);
            if (a <= 0.01) continue;
            if (pass == 0) drawn++; // stats: prints drawn

            double heat = 1.0 - ArtsGeometry.smooth((fa - 16) / 50.0);
            // Per-print stable seed (serial, not slot).
            int ps = f.seed() * 31 + t.serial[k] * 7919;
            double gx = t.x[k], gy = t.y[k], gz = t.z[k];
            // Only horizontal distance is measured here, and it decides the LOD cut-offs below.
            double dist = Math.sqrt((gx - f.camera.x) * (gx - f.camera.x) + (gz - f.camera.z) * (gz - f.camera.z));
            // Far prints grow so they stay readable.
            double g = 1 + Math.clamp((dist - 8.0) / 20.0, 0.0, 0.6);
            switch (pass) {
                case 0 -> { // dark print decal
                    if (dist < 54) ChallengersBrandShapes.decal(v, m, f.camera, gx, gy, gz, t.yaw[k], 0.56 * s * g, 0.32 * s * g, 0x1E100A, 0.8 * a, ps);
                }
                case 3, 18 -> { // flame tongues; the bright inner ones only within DETAIL
                    // The negated comparisons let a NaN distance still draw.
                    if (!(dist > FAR) && (pass != 18 || !(dist > DETAIL))) {
                        double dy = gy + 0.02 - f.camera.y;
                        double fx = -Math.sin(t.yaw[k]), fz = Math.cos(t.yaw[k]); // forward along the print
                        for (int j = 0; j < (pass == 3 ? 2 : 1); j++) { // two tongues per print, toe and heel
                            double along = j == 0 ? 0.07 * s : -0.08 * s;
                            double lx = gx + fx * along - f.camera.x, lz = gz + fz * along - f.camera.z;
                            double tall = (0.34 + 0.30 * ArtsGeometry.hash(ps, j + 3)) * s * g * (0.35 + 0.65 * heat);
                            double wide = (0.11 + 0.04 * ArtsGeometry.hash(ps, j + 5)) * s * g;
                            if (pass == 3) {
                                shapes.tongue(v, m, lx, dy, lz, tall, wide, 0, 0, f.now, ps + j, 4, 3, 0x7A1408, 0xD23A12, 0xFF7A1E, 0.7 * a);
                            } else {
                                shapes.tongue(v, m, lx, dy, lz, tall * 0.75, wide * 0.5, 0, 0, f.now, ps + 9, 4, 3, 0xFF7A1E, 0xFFAE3A, 0xFFD36A, 0.85 * a * (0.4 + 0.6 * heat));
                            }
                        }
                    }
                }
                case 13 -> { // a small glow just above the print
                    if (dist > FAR) break;
                    ArtsGeometry.glow(v, m, f.rotation, new Vec3(gx - f.camera.x, gy + 0.15 - f.camera.y, gz - f.camera.z),
                            0.45 * s * g, 0xFF7A1E, 0.38 * a * (0.3 + 0.7 * heat));
                }
                case 14 -> { // hot decal, cooling with age
                    if (dist < FAR) {
                        ChallengersBrandShapes.decal(v, m, f.camera, gx, gy + 0.004, gz, t.yaw[k], 0.40 * s * g, 0.22 * s * g, 0xFF7A1E, 0.75 * a * (0.2 + 0.8 * heat), ps + 5);
                    }
                }
            }
        }
    }
}
