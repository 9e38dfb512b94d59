package dev.arcana.magic.arts.client.emperor;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.magic.arts.client.ArtsCharge;
import dev.arcana.magic.arts.client.ArtsFrame;
import dev.arcana.magic.arts.client.ArtsGeometry;
import dev.arcana.magic.arts.client.ArtsLook;
import dev.arcana.magic.arts.client.ArtsPhoton;
import dev.arcana.magic.arts.client.ArtsShake;
import dev.arcana.magic.arts.emperor.WhiteFlame;
import dev.arcana.magic.fire.client.FireGeometry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

/**
 * Client visuals of the White Flame arts. A flame is one object: a
 * tapered cone of stacked rings, fat at the root and fading out at the
 * tip. The other parts (wave, wall, sun, blast, phoenix, pyre, gather)
 * are built from the same tongue plus shells, ribbons and glows.
 */
public final class WhiteFlameLook implements ArtsLook {

    private static final int CORE = 0xFFFFFF;
    private static final int IVORY = 0xFFF4E4;
    private static final int PALE = 0xF1F5FF;
    private static final int ICE = 0xD2E2FF;
    private static final int VIOLET = 0xC8B8FF;
    private static final int EMBER = 0xFFF0CC;
    private static final int ASH = 0x9A958F;
    private static final int SIGIL_DARK = 0x0A1226;
    private static final int FRINGE = 0x9DB0FF;
    private static final Vec3 UP = new Vec3(0, 1, 0);

    /**
     * Fractional part, always in [0, 1), also for negatives: wrap(2.3) = 0.3, wrap(-0.25) = 0.75.
     * It keeps scrolling texture offsets small as time grows.
     */
    private static double wrap(double x) {
        return x - Math.floor(x);
    }

    // ---- block colour ----

    /**
     * The colour carried in the emitter's vector, each channel clamped to
     * 0..1; a default lilac when the vector is empty.
     */
    private static int eaten(ArtsFrame frame) {
        // Each channel is clamped before scaling. For example, (0.5, 1.0, 2.0) gives 127, 255,
        // 255, which is 0x7FFFFF. The truncating cast means 0.999 still gives 254.
        Vec3 c = frame.e.vector();
        // A vector shorter than 0.001 blocks counts as empty.
        if (c.lengthSqr() < 1.0e-6) return 0xB9A8FF;
        int r = (int) (Math.clamp(c.x, 0, 1) * 255);
        int g = (int) (Math.clamp(c.y, 0, 1) * 255);
        int b = (int) (Math.clamp(c.z, 0, 1) * 255);
        return (r << 16) | (g << 8) | b;
    }

    // ---- the tongue engine: stacked rings ----

    private static final int RINGS = 7;
    private static final int SIDES = 8;
    /**
     * These scratch arrays carry one tongue's rings from tongue() to ring(). Index k runs 0..rows
     * and rows is clamped to RINGS (7), so the eight slots cover every ring. A tongue call made
     * while another is still emitting would overwrite them.
     */
    private static final double[] SX = new double[SIDES], SY = new double[SIDES], SZ = new double[SIDES];
    private static final double[] SR = new double[SIDES], SA = new double[SIDES];
    /**
     * CS and SN take SIDES + 1 entries because the last facet closes on index sides, which repeats
     * the first angle.
     */
    private static final double[] CS = new double[SIDES + 1], SN = new double[SIDES + 1];
    private static final int[] SC = new int[SIDES];
    private static final int WAVE_COLUMNS = 72, WAVE_ROWS = 9;

    /**
     * One flame: a tapered cone of {@code rows} stacked rings (full radius
     * at the foot, zero at the tip) with {@code sides} facets around,
     * swaying and flickering with a phase taken from the seed.
     */
    static void tongue(VertexConsumer buf, Matrix4f mat, double x, double y, double z,
                       double h, double w, double lx, double lz, double now,
                       int seed, int sides, int rows, int base, int tip, double a, double shade) {
        // An edge of -1 means no rim tint, which matches the edge < 0 test in ring().
        tongue(buf, mat, x, y, z, h, w, lx, lz, now, seed, sides, rows, base, tip, a, shade, -1);
    }

    /**
     * The same tongue; with {@code edge >= 0} the facets seen edge-on
     * blend toward that colour.
     */
    static void tongue(VertexConsumer buf, Matrix4f mat, double x, double y, double z,
                       double h, double w, double lx, double lz, double now,
                       int seed, int sides, int rows, int base, int tip, double a, double shade, int edge) {
        // Nearly invisible, flat or thin flames emit no quads at all, so callers may pass zero
        // alpha or height freely.
        if (a <= 0.004 || h <= 0.03 || w <= 0.005) return;
        // rows must not exceed RINGS and sides must not exceed SIDES, or the scratch arrays
        // overflow. At least three sides are needed to close a cone.
        rows = Math.clamp(rows, 1, RINGS);
        sides = Math.clamp(sides, 3, SIDES);
        double ph = ArtsGeometry.hash(seed, 1) * Math.PI * 2;
        double sp = 0.09 + ArtsGeometry.hash(seed, 2) * 0.08;
        // The flicker stays within 1 ± 0.24, so the height swings between 0.76 and 1.24 of the
        // requested value.
        double flick = 1 + 0.16 * Math.sin(now * sp * 1.9 + ph * 1.3)
                + 0.08 * Math.sin(now * sp * 3.7 + ph);
        h *= flick;
        double swirl = 0.12 + ArtsGeometry.hash(seed, 3) * 0.10;
        // spin is wrapped into [0, 1) so the v offset stays bounded however long the clock runs.
        double spin = wrap(now * (0.035 + ArtsGeometry.hash(seed, 4) * 0.02) + ArtsGeometry.hash(seed, 5));
        for (int k = 0; k <= rows; k++) {
            // bend = t^1.5. The foot stays planted and the lean and swirl grow toward the tip: at
            // t = 0.5 the offset is about 0.35 of the full lean.
            double t = (double) k / rows, bend = t * Math.sqrt(t);
            SX[k] = x + (lx + Math.sin(now * sp + ph + t * 2.6) * swirl) * h * bend;
            SZ[k] = z + (lz + Math.cos(now * sp * 1.13 + ph * 0.7 + t * 2.2) * swirl) * h * bend;
            SY[k] = y + t * h;
            // Full from the foot (0.62 of the width at the root), easing to
            // full width over the first fifth and tapering to the tip.
            SR[k] = w * (0.62 + 0.38 * ArtsGeometry.smooth(t / 0.22)) * Math.pow(1 - t, 0.85);
            // Alpha ramps from 0.4 at the foot to 1 by t = 0.1. From t = 0.45 it fades out to zero
            // at the tip, so the tip never shows a hard edge.
            SA[k] = a * (t < 0.1 ? 0.4 + t * 6 : 1) * (1 - ArtsGeometry.smooth((t - 0.45) / 0.55));
            // Colour shifts from base to tip on t^1.4, so the lower half stays closer to the base
            // colour.
            SC[k] = FireGeometry.lerp(base, tip, Math.pow(t, 1.4));
        }
        double twist = ArtsGeometry.hash(seed, 6) * Math.PI * 2;
        for (int s = 0; s <= sides; s++) {
            double ang = twist + s * Math.PI * 2 / sides;
            CS[s] = Math.cos(ang);
            SN[s] = Math.sin(ang);
        }
        for (int k = 0; k < rows; k++) {
            // v runs downward from 0.9 at the foot to 0 at the tip, plus spin. The texture then
            // scrolls upward through the cone as spin grows.
            double v0 = (1 - (double) k / rows) * 0.9 + spin, v1 = (1 - (double) (k + 1) / rows) * 0.9 + spin;
            for (int s = 0; s < sides; s++) {
                double u0 = (double) s / sides, u1 = (double) (s + 1) / sides;
                // The four corners go around one facet: lower-left, upper-left, upper-right,
                // lower-right. Both quads of a ring pair share the same ring indices.
                ring(buf, mat, k, s, u0, v0, shade, edge);
                ring(buf, mat, k + 1, s, u0, v1, shade, edge);
                ring(buf, mat, k + 1, s + 1, u1, v1, shade, edge);
                ring(buf, mat, k, s + 1, u1, v0, shade, edge);
            }
        }
    }

    private static void ring(VertexConsumer buf, Matrix4f mat, int k, int s, double u, double v,
                             double shade, int edge) {
        double c = CS[s], sn = SN[s];
        // Positions are camera-relative, so len is the distance from the camera.
        double px = SX[k] + c * SR[k], py = SY[k], pz = SZ[k] + sn * SR[k];
        double len = Math.sqrt(px * px + py * py + pz * pz);
        // Rim term: facets seen edge-on from the camera brighten, facets
        // facing the camera are weighted down by the shade amount.
        double rim = len < 1.0e-6 ? 1 : 1 - Math.abs(c * px + sn * pz) / len;
        // With shade 0 every facet is lit at 1. With shade 1 a facing facet drops to 0 and an
        // edge-on facet rises to 1.4.
        double lit = 1 - shade + shade * Math.pow(rim, 1.2) * 1.4;
        int rgb = edge < 0 ? SC[k]
                : FireGeometry.lerp(SC[k], edge, 0.75 * Math.pow(rim, 1.6));
        // Geometry right at the camera fades out.
        double near = Math.clamp((len - 0.6) / 1.8, 0.1, 1.0);
        FireGeometry.vertex(buf, mat, px, py, pz, (float) u, (float) v, rgb,
                (int) (Math.clamp(SA[k] * lit * near, 0, 1) * 255));
    }

    /** A flame as drawn in the body pass (3) and the core pass (18). */
    private static void fire(int pass, VertexConsumer buf, Matrix4f mat,
                             double x, double y, double z, double h, double w,
                             double lx, double lz, double now,
                             int seed, int sides, int rows, double a, double shade) {
        // Only passes 3 and 18 draw anything here. Other pass numbers fall through silently.
        if (pass == 3) {
            // Outer body, rim tinted toward the fringe colour.
            tongue(buf, mat, x, y, z, h, w, lx, lz, now, seed, sides, rows,
                    IVORY, ICE, 0.62 * a, 0.2, FRINGE);
        } else if (pass == 18) {
            // The inner, hotter core: shorter and narrower.
            tongue(buf, mat, x, y, z, h * 0.78, w * 0.44, lx, lz, now, seed,
                    Math.max(3, sides - 1), Math.max(2, rows - 1),
                    CORE, PALE, 0.82 * a * shade, 0.35);
        }
    }

    private static void fire(int pass, VertexConsumer buf, Matrix4f mat,
                             double x, double y, double z, double h, double w,
                             double lx, double lz, double now, int seed,
                             int sides, int rows, double a) {
        fire(pass, buf, mat, x, y, z, h, w, lx, lz, now, seed, sides, rows, a, 1.0);
    }

    /** The base flame height of the field. */
    private static double flameHeight(int mastery, int tier) {
        // The height grows with mastery and tier. For example, mastery 10 and tier 2 give 2.2 +
        // 0.8 + 0.4 = 3.4.
        return 2.2 + 0.08 * mastery + 0.2 * tier;
    }

    /** When a patch cell ignites: the wave's delay at its distance, or the patch's hashed catch delay. */
    private static double litAt(ArtsFrame frame, Vec3 p, int i) {
        Vec3 o = frame.e.origin();
        // A positive radius marks a wave-lit patch. Its cells ignite by horizontal distance from
        // the origin, while other patches use a per-cell delay from the seed.
        return frame.e.radius() > 0
                ? WhiteFlame.waveDelay(Math.hypot(p.x - o.x, p.z - o.z), frame.e.radius())
                : WhiteFlame.catchDelay(frame.seed(), i);
    }

    /**
     * The patch's centre and reach: a point along the wave direction for a
     * wave-lit patch, otherwise the cell centroid and the farthest cell.
     */
    private static double[] middle(ArtsFrame frame) {
        List<Vec3> pts = frame.e.points();
        // Only the first 64 points are used, the same cap field() draws.
        int n = Math.min(64, pts.size());
        double cx = 0, cz = 0;
        // A wave-lit patch with a direction takes its centre 0.55 of the radius ahead and reaches
        // 0.62 of the radius. For example, radius 20 gives a centre 11 blocks out and a reach of
        // 12.4.
        if (frame.e.radius() > 0 && frame.e.vector().lengthSqr() > 1.0e-6) {
            Vec3 o = frame.e.origin();
            Vec3 d = frame.e.vector().normalize();
            return new double[]{o.x + d.x * frame.e.radius() * 0.55, o.z + d.z * frame.e.radius() * 0.55,
                    frame.e.radius() * 0.62};
        }
        for (int i = 0; i < n; i++) {
            cx += pts.get(i).x;
            cz += pts.get(i).z;
        }
        // Math.max guards an empty point list against dividing by zero.
        cx /= Math.max(1, n);
        cz /= Math.max(1, n);
        // The reach starts at 1, so a single-point patch never divides by zero in field().
        double far = 1;
        for (int i = 0; i < n; i++) far = Math.max(far, Math.hypot(pts.get(i).x - cx, pts.get(i).z - cz));
        return new double[]{cx, cz, far};
    }

    // ---- field -------------------------------------------------------------

    private void field(int pass, VertexConsumer buf, Matrix4f mat, ArtsFrame frame) {
        List<Vec3> pts = frame.e.points();
        int seed = frame.seed();
        int n = Math.min(64, pts.size());
        Vec3 cam = frame.camera;
        double tall = flameHeight(frame.e.mastery(), frame.e.tier());
        // While ending, full presence is kept and each cell fades through its own streak instead.
        double life = frame.ending ? 1.0 : frame.presence;
        // Cells due to light after the end began never appear. Outside the ending no cell is cut
        // off.
        double dieAt = frame.ending ? frame.age - frame.endAge : Double.MAX_VALUE;
        // While ending, cells go out from the middle outward.
        double[] mid = frame.ending ? middle(frame) : null;
        Quaternionf rot = pass == 13 ? ArtsGeometry.camera() : null;

        for (int i = 0; i < n; i++) {
            Vec3 p = pts.get(i);
            double lit = litAt(frame, p, i);
            double since = frame.age - lit;
            // Cells not yet lit are skipped, and so are cells whose light time comes after the
            // end.
            if (since <= 0 || lit > dieAt) continue;
            double grow = ArtsGeometry.backOut(since / 8.0);
            double streak = 1;
            double dying = 0;
            double cool = 1;
            if (frame.ending) {
                double edge = mid == null ? 0
                        : Math.clamp(Math.hypot(p.x - mid[0], p.z - mid[1]) / mid[2], 0, 1);
                // A cell's end starts at (1 - edge) * 0.5 plus up to 0.2 of jitter. With edge 0 it
                // starts at 0.5–0.7 of endProgress, and with edge 1 at 0–0.2.
                double start = (1 - edge) * 0.5 + ArtsGeometry.hash(seed, i + 300) * 0.2;
                // Each cell takes 0.3 of endProgress to go from burning to out.
                dying = Math.clamp((frame.endProgress - start) / 0.3, 0, 1);
                streak = 1 - ArtsGeometry.smooth(dying);
                // The ground light lags the flame by 0.1 and takes 0.35 to cool.
                cool = 1 - ArtsGeometry.smooth((frame.endProgress - start - 0.1) / 0.35);
            }
            double dx = p.x - cam.x, dy = p.y - cam.y, dz = p.z - cam.z;
            double flat = Math.sqrt(dx * dx + dz * dz);
            double dist = Math.sqrt(flat * flat + dy * dy);
            // Fades from 1 block to 8 blocks away, but never below 0.18.
            double near = Math.clamp((dist - 1.0) / 7.0, 0.18, 1.0);
            double a = life * streak * near;
            // A per-cell seed. Tongue seeds add k * 131 to it and ember seeds add k * 53, so every
            // sub-element gets its own hash stream.
            int cs = seed * 31 + i * 97;
            switch (pass) {
                case 0 -> {
                    // The pass 0 haze is drawn only for about a quarter of cells, within 48
                    // blocks, and only while they still stand.
                    if (dist > 48 || streak <= 0.01 || ArtsGeometry.hash(seed, i + 60) > 0.25) break;
                    tongue(buf, mat, dx, dy + 0.8, dz, 4.2 * Math.min(grow, 1) * streak, 1.4,
                            0, 0, frame.now * 0.5, seed * 17 + i * 53, 4, 3, EMBER, EMBER, 0.07 * a, 0.2);
                }
                case 3, 18 -> {
                    // One to three tongues per cell, fewer and coarser with distance.
                    if (streak <= 0.01 || dist > 140) break;
                    int count = dist < 26 ? 3 : dist < 64 ? 2 : 1;
                    int sides = dist < 26 ? 6 : dist < 64 ? 4 : 3;
                    int rows = dist < 26 ? 5 : dist < 64 ? 3 : 2;
                    // core sets the shade of the inner pass. It is 0.5 near the camera and drops
                    // to 0.225 beyond 52.5 blocks.
                    double core = 0.5 * Math.clamp(1.2 - dist / 70, 0.45, 1);
                    for (int k = 0; k < count; k++) {
                        int ts = cs + k * 131;
                        double ox = (ArtsGeometry.hash(ts, 10) - 0.5) * 2.6;
                        double oz = (ArtsGeometry.hash(ts, 11) - 0.5) * 2.6;
                        // About 7 % of tongues are spires, 1.7–2.2 times the base height instead
                        // of 0.55–1.1.
                        boolean spire = ArtsGeometry.hash(ts, 16) < 0.07;
                        double h = tall * (spire ? 1.7 + 0.5 * ArtsGeometry.hash(ts, 12)
                                : 0.55 + 0.55 * ArtsGeometry.hash(ts, 12)) * grow * (0.3 + 0.7 * streak);
                        double w = (spire ? 1.15 : 0.7 + 0.35 * ArtsGeometry.hash(ts, 13))
                                * Math.min(1, grow) * (0.5 + 0.5 * streak);
                        double lx = (ArtsGeometry.hash(ts, 14) - 0.5) * 0.32;
                        double lz = (ArtsGeometry.hash(ts, 15) - 0.5) * 0.32;
                        fire(pass, buf, mat, dx + ox, dy, dz + oz, h, w, lx, lz,
                                frame.now, ts, sides, rows, a, core);
                    }
                }
                case 13 -> {
                    if (dist > 150) break;
                    double r = life * near * cool * Math.min(grow, 1);
                    ArtsGeometry.disc(buf, mat, new Vec3(dx, dy + 0.05, dz), UP,
                            1.9 + 0.5 * ArtsGeometry.hash(seed, i + 92),
                            ArtsGeometry.hash(seed, i + 90) * Math.PI, PALE, 0.32 * r);
                    // A faint bloom on a quarter of the cells.
                    if (ArtsGeometry.hash(seed, i + 91) < 0.25)
                        ArtsGeometry.glow(buf, mat, rot, new Vec3(dx, dy + 1.0, dz),
                                2.3, PALE, 0.07 * r);
                    // Embers and sparks are drawn only within 80 blocks, while the ground disc
                    // reaches to 150.
                    if (dist > 80) break;
                    // Rising embers and ash, each on its own period so the
                    // field twinkles instead of pulsing in unison; while
                    // ending they drift apart.
                    for (int k = 0; k < (dist < 30 ? 2 : 1); k++) {
                        int es = cs + k * 53;
                        double period = 16 + ArtsGeometry.hash(es, 40) * 26;
                        // life01 cycles 0 → 1 once per period of 16–42 time units. The hashed
                        // offset desynchronises cells.
                        double life01 = (frame.now / period + ArtsGeometry.hash(es, 41)) % 1;
                        double shove = frame.ending ? frame.endProgress * 2.6 : 0;
                        boolean ashCell = ArtsGeometry.hash(es, 48) < 0.3;
                        double ex = dx + (ArtsGeometry.hash(es, 42) - 0.5) * 2.2
                                + Math.sin(life01 * 3.1 + i + k) * 0.35 + (ArtsGeometry.hash(es, 43) - 0.5) * shove;
                        double ez = dz + (ArtsGeometry.hash(es, 44) - 0.5) * 2.2
                                + Math.cos(life01 * 2.7 + i + k) * 0.35 + (ArtsGeometry.hash(es, 45) - 0.5) * shove;
                        double ey = dy + 0.3 + life01 * (2.6 + ArtsGeometry.hash(es, 46) * 3.0)
                                * (ashCell ? 0.7 : 1) + shove * 0.6;
                        ArtsGeometry.glow(buf, mat, rot, new Vec3(ex, ey, ez),
                                (ashCell ? 0.1 : 0.07) + 0.05 * ArtsGeometry.hash(es, 47),
                                ashCell ? ASH : EMBER,
                                Math.sin(Math.PI * life01) * (ashCell ? 0.35 : 0.7)
                                        * life * near * ArtsGeometry.smooth(since / 10)
                                        * (frame.ending ? 1 - frame.endProgress : 1));
                    }
                    // A small burst of sparks while a cell goes out.
                    if (dying > 0 && dying < 1) for (int k = 0; k < 3; k++) {
                        double ang = ArtsGeometry.hash(seed, i * 7 + k + 50) * 2 * Math.PI;
                        double spread = ArtsGeometry.easeOut(dying);
                        ArtsGeometry.glow(buf, mat, rot, new Vec3(dx + Math.cos(ang) * 0.7 * spread,
                                dy + 0.4 + spread * 2.2, dz + Math.sin(ang) * 0.7 * spread),
                                0.11, EMBER, 0.5 * (1 - dying) * near);
                    }
                }
            }
        }
    }

    // ---- wave --------------------------------------------------------------

    /** Crest profile along the travel direction: a wall with a curling, overhanging lip. */
    private static double profileAlong(double t, double curl) {
        double u = 1 - t;
        // A cubic Bezier along the travel direction with control values -4.5, -2.1, 0.7 and 1.6 +
        // 0.8·curl. The foot sits 4.5 blocks behind the column point and the lip 1.6–2.4 ahead.
        return u * u * u * -4.5 + 3 * u * u * t * -2.1 + 3 * u * t * t * 0.7 + t * t * t * (1.6 + 0.8 * curl);
    }

    /** Crest profile up: flat foot, swelling face, lip folding past vertical. */
    private static double profileUp(double t, double h, double curl) {
        double u = 1 - t;
        // A cubic Bezier rising from 0. With curl 0 the top control is at 0.78 h, below the 1.18 h
        // control, so the lip folds back down.
        return 3 * u * u * t * h * 0.95 + 3 * u * t * t * h * 1.18
                + t * t * t * h * (0.78 - 0.25 * curl);
    }

    // crest grid shared by the sheet, ribbon and tongue passes
    private static final double[][] WX = new double[WAVE_COLUMNS][WAVE_ROWS + 1];
    private static final double[][] WY = new double[WAVE_COLUMNS][WAVE_ROWS + 1];
    private static final double[][] WZ = new double[WAVE_COLUMNS][WAVE_ROWS + 1];
    private static final double[] WA = new double[WAVE_COLUMNS];
    private static final double[] WH = new double[WAVE_COLUMNS];
    private static final double[] WDX = new double[WAVE_COLUMNS];
    private static final double[] WDZ = new double[WAVE_COLUMNS];

    private void wave(int pass, VertexConsumer buf, Matrix4f mat, ArtsFrame frame) {
        double reach = frame.e.radius();
        double age = frame.age;
        // The wave holds full strength until age 24 and fades out by age 38.
        double die = 1 - ArtsGeometry.smooth((age - 24) / 14.0);
        if (die <= 0.005 || reach <= 0) return;
        Vec3 fwd = frame.e.vector().lengthSqr() < 1.0e-6 ? new Vec3(0, 0, 1) : frame.e.vector().normalize();
        Vec3 origin = frame.e.origin();
        // With exactly 48 front points each column is bounded by its own point.
        List<Vec3> front = frame.e.points();
        // The front is read per column only when exactly 48 points arrive. Any other count falls
        // back to reach + 3 for every column.
        boolean known = front.size() == 48;
        // The front advances linearly and reaches the full radius at age 24.
        double run = reach * Math.min(1, age / 24.0);
        // The wall swells up out of the caster's range instead of appearing whole.
        double spawn = ArtsGeometry.smooth((run - 1.5) / 6.0);
        // The wave spans ±30° around the forward direction: 72 columns about 0.83° apart.
        double half = Math.toRadians(30);
        double crest = WhiteFlame.crest(frame.e.mastery(), frame.e.tier());
        int seed = frame.seed();
        int cols = WAVE_COLUMNS;
        double fall = 1 - die;

        for (int i = 0; i < cols; i++) {
            double a = -half + 2 * half * (i + 0.5) / cols;
            double ca = Math.cos(a), sa = Math.sin(a);
            // Rotates forward by a in the horizontal plane.
            double dx = fwd.x * ca - fwd.z * sa, dz = fwd.x * sa + fwd.z * ca;
            WDX[i] = dx;
            WDZ[i] = dz;
            // Noise of up to ±1.4 blocks ragged-edges the front. It is clamped so no column runs
            // behind the origin.
            double d = Math.max(0, run + ArtsGeometry.noise(i * 0.23 + age * 0.05, seed) * 1.4);
            double regionD = reach + 3;
            double refY = origin.y;
            Vec3 front0 = null;
            if (known) {
                // Maps the column's angle onto the 48 front slots. For example, column 0 (a ≈
                // -29.6°) gives slot 0 and column 71 gives slot 47.
                int slot = Math.clamp((int) Math.floor((a + half) / (2 * half) * 48), 0, 47);
                front0 = front.get(slot);
                regionD = Math.hypot(front0.x - origin.x, front0.z - origin.z);
                // A front point at the origin marks a blocked column with a limit of 0. Otherwise
                // the crest may run 1.5 blocks past the point.
                regionD = regionD < 0.01 ? 0 : regionD + 1.5;
            }
            // Near the column's limit the crest feathers out rather than
            // ending at a hard line.
            double foam = ArtsGeometry.smooth(((regionD + 5) - d) / 5);
            d = Math.min(d, regionD);
            if (front0 != null) refY = origin.y + (front0.y - origin.y)
                    * Math.clamp(d / Math.max(regionD - 1, 0.001), 0, 1);
            // The outer 12 % of columns on each side (about 8.6 columns) fade in, so the wall has
            // soft ends.
            double side = ArtsGeometry.smooth((i + 0.5) / (cols * 0.12))
                    * ArtsGeometry.smooth((cols - i - 0.5) / (cols * 0.12));
            double ripple = ArtsGeometry.noise(i * 0.17, seed + 5) * 0.5 + 0.5;
            double h = crest * (0.82 + 0.36 * ripple) * spawn * die * foam
                    * (0.35 + 0.65 * side);
            WA[i] = foam * side * die;
            WH[i] = h;
            // curl can exceed 1 while the wave dies (fall > 0), which stretches the lip further
            // forward. profileUp receives it capped at 1.
            double curl = 0.5 + 0.5 * Math.sin(frame.now * 0.21 + i * 0.4 + seed) + fall;

            double wx = origin.x + dx * d, wz = origin.z + dz * d;
            // The ground is sampled once per column; every row rides on it.
            double gy = ArtsGeometry.ground(wx, refY + 1, wz);
            for (int j = 0; j <= WAVE_ROWS; j++) {
                double t = j / (double) WAVE_ROWS;
                double along = profileAlong(t, curl) * (0.6 + 0.4 * spawn);
                double up = profileUp(t, h, Math.min(1, curl));
                double px = wx + dx * along;
                double pz = wz + dz * along;
                WX[i][j] = px - frame.camera.x;
                WY[i][j] = gy + up - frame.camera.y;
                WZ[i][j] = pz - frame.camera.z;
            }
        }

        switch (pass) {
            case 3 -> sheet(buf, mat, cols, IVORY, ICE, 0.55, frame.now, false, seed);
            case 18 -> sheet(buf, mat, cols, CORE, PALE, 0.42, frame.now, true, seed);
            case 14 -> {
                ArrayList<Vec3> foot = new ArrayList<>(cols), lip = new ArrayList<>(cols);
                // Every second column gives 36 points, so last = 35. Below, u * last * 2 maps a
                // ribbon position back to its column's WA.
                for (int i = 0; i < cols; i += 2) {
                    foot.add(new Vec3(WX[i][1], WY[i][1] - 0.4, WZ[i][1]));
                    lip.add(new Vec3(WX[i][WAVE_ROWS], WY[i][WAVE_ROWS], WZ[i][WAVE_ROWS]));
                }
                int last = foot.size() - 1;
                double g = 0.65 * die * spawn;
                ArtsGeometry.ribbon(buf, mat, foot, u -> 0.9,
                        u -> g * WA[Math.clamp((int) Math.round(u * last) * 2, 0, cols - 1)],
                        PALE, wrap(frame.now * 0.1), 3.0);
                ArtsGeometry.ribbon(buf, mat, lip, u -> 0.5,
                        u -> g * 0.8 * WA[Math.clamp((int) Math.round(u * last) * 2, 0, cols - 1)],
                        CORE, wrap(frame.now * 0.14), 3.0);
            }
            case 13 -> {
                Quaternionf rot = ArtsGeometry.camera();
                for (int i = 0; i < cols; i += 3) {
                    if (WA[i] <= 0.01) continue;
                    // Two rows below the lip, where the crest face is fullest.
                    Vec3 p = new Vec3(WX[i][WAVE_ROWS - 2], WY[i][WAVE_ROWS - 2], WZ[i][WAVE_ROWS - 2]);
                    if (i % 4 == 0) {
                        // faded out when the crest is close to the camera
                        ArtsGeometry.glow(buf, mat, rot, p, 2.2, PALE,
                                0.1 * WA[i] * spawn * Math.clamp((p.length() - 6) / 12, 0, 1));
                    }
                    // Spray: bright droplets flung off the lip, ballistic,
                    // fading as they fall.
                    for (int k = 0; k < 3; k++) {
                        int es = seed + i * 31 + k * 7;
                        double loop = 10 + ArtsGeometry.hash(es, 1) * 8;
                        // t cycles 0 → 1 every 10–18 time units, one droplet's flight.
                        double t = (frame.now / loop + ArtsGeometry.hash(es, 2)) % 1;
                        Vec3 lip = new Vec3(WX[i][WAVE_ROWS], WY[i][WAVE_ROWS], WZ[i][WAVE_ROWS]);
                        double vx = WDX[i] * (1.5 + ArtsGeometry.hash(es, 3) * 2.5);
                        double vz = WDZ[i] * (1.5 + ArtsGeometry.hash(es, 3) * 2.5);
                        double vy = 1.2 + ArtsGeometry.hash(es, 4) * 2.0;
                        Vec3 sp = lip.add(vx * t + (ArtsGeometry.hash(es, 5) - 0.5) * 1.5 * t,
                                vy * t - 3.2 * t * t, vz * t);
                        double shrink = 0.14 + 0.08 * ArtsGeometry.hash(es, 6);
                        ArtsGeometry.glow(buf, mat, rot, sp, shrink, EMBER,
                                0.8 * Math.sin(Math.PI * t) * WA[i] * spawn);
                    }
                }
            }
            default -> {
            }
        }

        // Tongues licking off the crest, on every second column.
        if (pass == 3 || pass == 18) {
            for (int i = 0; i < cols; i += 2) {
                // Low or faint columns throw no tongues.
                if (WA[i] <= 0.02 || WH[i] < 0.5) continue;
                int ts = seed * 13 + i * 71;
                // Scaled by this column's own share of the full crest height.
                double h = (1.6 + 1.6 * ArtsGeometry.hash(ts, 40)) * (WH[i] / crest);
                double w = 0.7 + 0.4 * ArtsGeometry.hash(ts, 41);
                // Row 8 is one below the lip (WAVE_ROWS = 9).
                fire(pass, buf, mat, WX[i][8], WY[i][8], WZ[i][8], h, w,
                        WDX[i] * 0.55, WDZ[i] * 0.55, frame.now, ts, 5, 4, WA[i]);
            }
        }
    }

    /** The translucent wave wall: one quad per grid cell of the crest. */
    private static void sheet(VertexConsumer buf, Matrix4f mat, int cols, int base, int tip,
                              double a, double now, boolean core, int seed) {
        // The scroll is wrapped so v stays small over long sessions.
        double scroll = wrap(now * 0.045);
        for (int i = 0; i < cols - 1; i++) {
            double aL = WA[i], aR = WA[i + 1];
            // A quad is skipped only when both of its edges are invisible.
            if (aL <= 0.01 && aR <= 0.01) continue;
            // u runs 0..6 across the full wall, so the texture repeats six times along it.
            double fU = i / (double) (cols - 1) * 6;
            double fU1 = (i + 1) / (double) (cols - 1) * 6;
            for (int j = 0; j < WAVE_ROWS; j++) {
                double t0 = j / (double) WAVE_ROWS, t1 = (j + 1) / (double) WAVE_ROWS;
                double s0 = core ? sheetCore(t0) : sheetBody(t0);
                double s1 = core ? sheetCore(t1) : sheetBody(t1);
                int c0 = FireGeometry.lerp(base, tip, Math.pow(t0, 1.5));
                int c1 = FireGeometry.lerp(base, tip, Math.pow(t1, 1.5));
                // v spans 1.4 from foot to lip, plus the scroll.
                double v0 = (1 - t0) * 1.4 + scroll, v1 = (1 - t1) * 1.4 + scroll;
                vertexW(buf, mat, i, j, fU, v0, c0, a * aL * s0 * streak(i, t0, now, seed));
                vertexW(buf, mat, i, j + 1, fU, v1, c1, a * aL * s1 * streak(i, t1, now, seed));
                vertexW(buf, mat, i + 1, j + 1, fU1, v1, c1, a * aR * s1 * streak(i + 1, t1, now, seed));
                vertexW(buf, mat, i + 1, j, fU1, v0, c0, a * aR * s0 * streak(i + 1, t0, now, seed));
            }
        }
    }

    /** Vertical streak bands across the wave sheet. */
    private static double streak(int i, double t, double now, int seed) {
        // Low floor: the bands break the sheet up rather than merely tint it.
        return 0.36 + 0.64 * ArtsGeometry.smooth(0.5 + 0.8
                * ArtsGeometry.noise(i * 0.31 + t * 2.2 - now * 0.05, seed + 77));
    }

    private static double sheetBody(double t) {
        // Ramps in over the bottom 18 % and dims to 45 % over the top 20 %.
        return ArtsGeometry.smooth(t / 0.18) * (1 - 0.55 * ArtsGeometry.smooth((t - 0.8) / 0.2));
    }

    private static double sheetCore(double t) {
        // Zero below t = 0.35 and zero again at the lip. The core shows only as a mid-face band.
        return ArtsGeometry.smooth((t - 0.35) / 0.3)
                * (1 - ArtsGeometry.smooth((t - 0.88) / 0.12));
    }

    private static void vertexW(VertexConsumer buf, Matrix4f mat, int i, int j, double u, double v, int rgb, double a) {
        double x = WX[i][j], y = WY[i][j], z = WZ[i][j];
        double len = Math.sqrt(x * x + y * y + z * z);
        // Crest vertices fade from 4.2 blocks down to 1.2 blocks from the camera, but never below
        // 8 %.
        double near = Math.clamp((len - 1.2) / 3.0, 0.08, 1.0);
        FireGeometry.vertex(buf, mat, x, y, z, (float) u, (float) v, rgb, (int) (Math.clamp(a * near, 0, 1) * 255));
    }

    // ---- flare -------------------------------------------------------------

    private void flare(int pass, VertexConsumer buf, Matrix4f mat, ArtsFrame frame) {
        // A minimum radius of 0.3 keeps the halo visible for a zero radius.
        double r = Math.max(0.3, frame.e.radius());
        double age = frame.age;
        double life = frame.e.duration();
        Vec3 at = frame.origin;
        // The first point, moved into camera space, is the landing point. Without points the
        // effects collapse onto the flare itself.
        Vec3 fire = frame.e.points().isEmpty() ? at : frame.e.points().getFirst().subtract(frame.camera);
        int seed = frame.seed();
        // The colour carried by the emitter tints the halo and the wake ribbons.
        int colour = eaten(frame);

        switch (pass) {
            case 13 -> {
                Quaternionf rot = ArtsGeometry.camera();
                ArtsGeometry.glow(buf, mat, rot, at, 1.3 * r * (1 + age * 0.06), CORE,
                        Math.pow(Math.max(0, 1 - age / 6.0), 2));
                ArtsGeometry.glow(buf, mat, rot, at, 2.6 * r, colour,
                        0.45 * Math.pow(Math.max(0, 1 - age / life), 1.5));
                // Glow over the landing point
                ArtsGeometry.glow(buf, mat, rot, fire.add(0, 0.8, 0), 2.4 * r,
                        PALE, 0.4 * ArtsGeometry.envelope(age, life, 3, 16));
            }
            case 14 -> {
                // Spiralling wake ribbons from the flare to the landing point.
                for (int i = 0; i < 7; i++) {
                    // Each of the seven ribbons starts after up to 5 time units and lasts 12–20.
                    // It is drawn until t = 1.4 and fades over t = 1..1.4.
                    double t = (age - ArtsGeometry.hash(seed, i) * 5) / (12 + ArtsGeometry.hash(seed, i + 10) * 8);
                    if (t <= 0 || t >= 1.4) continue;
                    double head = Math.min(1, ArtsGeometry.easeIn(t) * 0.55 + t * 0.45);
                    // The tail trails 0.45 behind the head, so each ribbon is a moving segment,
                    // not the whole path.
                    double tail = Math.max(0, head - 0.45);
                    ArrayList<Vec3> pts = new ArrayList<>(10);
                    double loops = 2.2 + ArtsGeometry.hash(seed, i + 40) * 1.6;
                    double a0 = ArtsGeometry.hash(seed, i + 20) * Math.PI * 2;
                    // The random sign picks the spiral's handedness. loops sets 2.2–3.8 half-turns
                    // over the path.
                    double out = (ArtsGeometry.hash(seed, i + 30) < 0.5 ? -1 : 1) * loops;
                    for (int k = 0; k <= 9; k++) {
                        double s = tail + (head - tail) * k / 9.0;
                        // The spiral radius shrinks from 1.4 r at the flare to 0 at the landing
                        // point.
                        double r0 = (1 - s) * r * 1.4;
                        double a = a0 + s * out * Math.PI;
                        Vec3 base = ArtsGeometry.lerp(at, fire, s);
                        pts.add(base.add(Math.cos(a) * r0, Math.sin(s * Math.PI) * 1.2 * r, Math.sin(a) * r0));
                    }
                    double fade = 1 - ArtsGeometry.smooth((t - 1) / 0.4);
                    ArtsGeometry.ribbon(buf, mat, pts, s -> 0.22 * r * (0.3 + 0.7 * s),
                            s -> 0.75 * s * fade, colour, wrap(frame.now * 0.2 + i * 0.3), 1.0);
                    ArtsGeometry.ribbon(buf, mat, pts, s -> 0.1 * r * (0.3 + 0.7 * s),
                            s -> 0.85 * s * s * fade, CORE, wrap(frame.now * 0.2 + i * 0.3), 1.0);
                }
            }
            case 18 -> {
                // The shell grows over 9 time units while its alpha falls as (1 - k)^2.
                double k = Math.clamp(age / 9.0, 0, 1);
                ArtsGeometry.shell(buf, mat, at, r * (0.35 + 0.9 * ArtsGeometry.easeOut(k)), 6, 10,
                        ArtsGeometry.mix(colour, CORE, 0.35), 0.6 * Math.pow(1 - k, 2),
                        wrap(frame.now * 0.03), 1.0, wrap(frame.now * 0.06), 1.0, 0, Math.PI, null);
                // A flame rising at the landing point
                double leap = ArtsGeometry.envelope(age, life, 3, 14);
                tongue(buf, mat, fire.x, fire.y, fire.z, 2.4 * r * leap, 0.45 * r,
                        0, 0, frame.now, seed, 5, 4, CORE, PALE, 0.85 * leap, 0.35);
            }
            default -> {
            }
        }
    }

    // ---- body --------------------------------------------------------------

    private void body(int pass, VertexConsumer buf, Matrix4f mat, ArtsFrame frame) {
        Vec3 feet = frame.body;
        // Without a tracked body position nothing is drawn.
        if (feet == null) return;
        // Minimums stop tiny targets from collapsing the flames.
        double width = Math.max(0.4, frame.targetWidth);
        double height = Math.max(0.6, frame.targetHeight);
        double vis = frame.ending ? 1 - ArtsGeometry.smooth(frame.endProgress) : frame.presence;
        if (vis <= 0.01) return;
        boolean own = frame.ownView();
        int seed = frame.seed();
        // Five to nine tongues around the body, more for wider targets.
        int count = (int) Math.clamp(5.0 + width * 2.0, 5.0, 9.0);
        Quaternionf rot = pass == 13 ? ArtsGeometry.camera() : null;

        for (int i = 0; i < count; i++) {
            int ts = seed * 7 + i * 61;
            // Even spacing, jittered by up to 0.6 of a slot and rotating slowly.
            double a = (i + ArtsGeometry.hash(ts, 1) * 0.6) * Math.PI * 2 / count + frame.now * 0.02;
            double around = width * (0.45 + 0.2 * ArtsGeometry.hash(ts, 2));
            double x = feet.x + Math.cos(a) * around;
            double z = feet.z + Math.sin(a) * around;
            double y = feet.y + height * (0.05 + 0.35 * ArtsGeometry.hash(ts, 3));
            // In the wearer's own view the flames are faint and short.
            double a2 = vis * (own ? 0.18 : 1.0);
            double h = height * (0.55 + 0.45 * ArtsGeometry.hash(ts, 4))
                    * (frame.ending ? 0.4 + 0.6 * vis : 1) * (own ? 0.5 : 1);
            double w = (0.32 + 0.18 * ArtsGeometry.hash(ts, 5)) * Math.max(0.6, width);

            if (pass == 13) {
                // A rising spark per tongue, plus one glow around the body
                double t = (frame.now / (12 + ArtsGeometry.hash(ts, 6) * 10)
                        + ArtsGeometry.hash(ts, 7)) % 1.0;
                ArtsGeometry.glow(buf, mat, rot, new Vec3(x, y + h * 0.4 + t * height * 0.9, z),
                        0.09, EMBER, Math.sin(Math.PI * t) * 0.7 * a2);
                // The body glow is drawn once, on the first tongue.
                if (i == 0) ArtsGeometry.glow(buf, mat, rot,
                        new Vec3(feet.x, feet.y + height * 0.5, feet.z), height * 1.3, PALE, 0.22 * a2);
            } else {
                fire(pass, buf, mat, x, y, z, h, w, Math.cos(a) * 0.12, Math.sin(a) * 0.12,
                        frame.now, ts, 5, 4, a2);
            }
        }
    }

    // ---- blade -------------------------------------------------------------

    private void blade(int pass, VertexConsumer buf, Matrix4f mat, ArtsFrame frame) {
        Vec3 vel = frame.e.vector();
        if (vel.lengthSqr() < 1.0e-6) return;
        Vec3 pos = frame.flight();
        Vec3 dir = vel.normalize();
        // A horizontal perpendicular to the travel direction. A vertical direction has none, so +x
        // is used instead.
        Vec3 aside = new Vec3(-dir.z, 0, dir.x);
        aside = aside.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : aside.normalize();
        // Every slash is rolled by a seeded tilt of 14 to 40 degrees,
        // to either side.
        double roll = Math.toRadians(14 + 26 * ArtsGeometry.hash(frame.seed(), 7))
                * (ArtsGeometry.hash(frame.seed(), 8) < 0.5 ? -1 : 1);
        Vec3 up = dir.cross(aside).normalize();
        // Rotates aside about dir by roll. up is perpendicular to both, so aside stays a unit
        // vector.
        aside = aside.scale(Math.cos(roll)).add(up.scale(Math.sin(roll)));
        Vec3 lift = dir.cross(aside).normalize();
        double end = frame.ending ? ArtsGeometry.easeOut(frame.endProgress) : 0;
        // pos is camera-relative. The blade fades in between 1.5 and 4.5 blocks from the camera.
        double a = frame.presence * Math.clamp((pos.length() - 1.5) / 3.0, 0, 1);
        double radius = 4.1 * (1 + 0.35 * end); // widens while ending
        double arc = 2.2; // rad
        // The arc's centre sits behind the blade position so the crescent
        // bows forward toward its tip.
        Vec3 centre = pos.subtract(dir.scale(radius * 0.8));

        switch (pass) {
            case 3 -> ArtsGeometry.crescent(buf, mat, centre, dir, aside, radius,
                    1.6 * (1 - 0.7 * end), arc, 24,
                    FireGeometry.lerp(FRINGE, VIOLET, 0.25), 0.8 * a, 0.14);
            case 18 -> {
                ArtsGeometry.crescent(buf, mat, centre.subtract(dir.scale(0.25)), dir, aside,
                        radius * 0.96, 1.1 * (1 - 0.8 * end), arc * 0.85, 22, ICE, 0.5 * a, 0.10);
                ArtsGeometry.crescent(buf, mat, centre, dir, aside, radius,
                        0.6 * (1 - 0.8 * end), arc * 0.92, 24, CORE, 0.95 * a, 0.06);
            }
            case 13 -> {
                Quaternionf rot = ArtsGeometry.camera();
                ArtsGeometry.glow(buf, mat, rot, pos, 3.0 * (1 + end), PALE, 0.22 * a);
                ArtsGeometry.glow(buf, mat, rot, pos, 1.5, CORE, 0.5 * a);
            }
            case 14 -> {
                // Tapering streams trailing backward from the crescent,
                // growing in and shrinking away again while ending.
                double life01 = frame.ending ? 1 - frame.endProgress
                        : Math.min(1, frame.age / 4.0);
                double trail = life01 * 9.0;
                if (trail < 0.05) break;
                // Five streams spread along the arc.
                for (int h = -2; h <= 2; h++) {
                    // Angles of -2..2 quarters of the arc, shrunk by 0.95. With arc 2.2 the outer
                    // streams sit at ±1.045 rad.
                    double ang0 = h * arc / 4.0 * 0.95;
                    Vec3 from = centre.add(dir.scale(Math.cos(ang0) * radius))
                            .add(aside.scale(Math.sin(ang0) * radius));
                    ArrayList<Vec3> pts = new ArrayList<>(8);
                    for (int k = 0; k < 8; k++) {
                        double ft = k / 7.0;
                        double wobble = Math.sin(frame.now * 0.6 + ft * 5.0 + h * 2 + frame.seed()) * 0.35 * ft;
                        pts.add(from.subtract(dir.scale(ft * trail))
                                .add(aside.scale(wobble)).add(lift.scale(wobble * 0.5)));
                    }
                    double w0 = h == 0 ? 0.7 : 0.45;
                    double a0 = (h == 0 ? 0.5 : 0.6) * a;
                    ArtsGeometry.ribbon(buf, mat, pts, s -> w0 * (1 - s),
                            s -> a0 * (1 - s), h == 0 ? PALE : FRINGE,
                            wrap(frame.now * 0.12), 1.0);
                }
            }
            default -> {
            }
        }
    }

    // ---- wall --------------------------------------------------------------

    private void wall(int pass, VertexConsumer buf, Matrix4f mat, ArtsFrame frame) {
        Vec3 origin = frame.e.origin();
        Vec3 normal = frame.e.vector().lengthSqr() < 1.0e-6 ? new Vec3(0, 0, 1) : frame.e.vector().normalize();
        // up × normal is horizontal. A vertical normal gives a zero vector, and normalize then
        // returns zero as well.
        Vec3 side = new Vec3(0, 1, 0).cross(normal).normalize();
        double half = frame.e.radius();
        double life = frame.ending ? 1.0 : frame.presence;
        double tall = 10;
        int seed = frame.seed();
        int count = 40;
        Quaternionf rot = pass == 13 ? ArtsGeometry.camera() : null;
        // Pass 14 collects the foot line of the wall for a ribbon.
        List<Vec3> line = pass == 14 ? new ArrayList<>(count) : null;

        for (int i = 0; i < count; i++) {
            // t is spread evenly over -1..1 with jitter of ±0.3 of a slot. At count 40 that is
            // ±0.015.
            double t = -1.0 + 2 * (i + 0.5 + (ArtsGeometry.hash(seed, i) - 0.5) * 0.6) / count;
            double off = (ArtsGeometry.hash(seed, i + 20) - 0.5) * 1.2;
            // The radius is half the wall's length, and off shifts pillars up to ±0.6 blocks
            // across its thickness.
            double wx = origin.x + side.x * t * half + normal.x * off;
            double wz = origin.z + side.z * t * half + normal.z * off;
            double x = wx - frame.camera.x, y = ArtsGeometry.ground(wx, origin.y + 1, wz) - frame.camera.y, z = wz - frame.camera.z;
            // Pillars rise from the middle outward
            double rise = ArtsGeometry.backOut(Math.clamp((frame.age - Math.abs(t) * 4
                    - ArtsGeometry.hash(seed, i + 40) * 2) / 6.0, 0, 1));
            // While ending, pillars go out one by one at seeded moments.
            double streak = frame.ending
                    ? 1 - ArtsGeometry.smooth((frame.endProgress - ArtsGeometry.hash(seed, i + 60) * 0.55) / 0.45) : 1;
            // Fade pillars within about two blocks of the camera.
            double near = Math.clamp((Math.sqrt(x * x + z * z) - 0.8) / 2, 0.15, 1);
            double visH = tall * (0.65 + 0.4 * ArtsGeometry.hash(seed, i + 80)) * rise * (0.3 + 0.7 * streak);
            double visW = (1.0 + 0.45 * ArtsGeometry.hash(seed, i + 100)) * (0.55 + 0.45 * streak) * Math.min(1, rise);
            double lean = (ArtsGeometry.hash(seed, i + 120) - 0.5) * 0.2;
            double a = life * streak * near;
            int ts = seed * 7 + i * 101;
            switch (pass) {
                case 0 -> {
                    if (i % 4 != 1) break; // only every fourth pillar
                    tongue(buf, mat, x, y + 2.5, z, 6.0 * rise * streak, 1.8, 0, 0,
                            frame.now * 0.5, ts + 5, 5, 3, EMBER, EMBER, 0.07 * a, 0.2);
                }
                case 3 -> fire(pass, buf, mat, x, y, z, visH, visW, normal.x * lean, normal.z * lean,
                        frame.now, ts, 6, 6, a, 0.55);
                case 18 -> fire(pass, buf, mat, x, y, z, visH, visW, normal.x * lean, normal.z * lean,
                        frame.now, ts, 6, 6, a, 0.55);
                case 13 -> {
                    // Light pooled on the ground
                    if (i % 2 == 0) ArtsGeometry.disc(buf, mat, new Vec3(x, y + 0.05, z), UP,
                            2.3, ArtsGeometry.hash(seed, i + 140) * Math.PI, PALE, 0.3 * a);
                    if (i % 5 == 2) ArtsGeometry.glow(buf, mat, rot, new Vec3(x, y + 1.6, z),
                            2.4, PALE, 0.08 * a);
                }
                case 14 -> {
                    // Pass 14 only collects points here. The seam is drawn after the loop.
                    line.add(new Vec3(x, y + 0.1, z));
                }
                default -> {
                }
            }
        }

        // A ribbon needs at least two points.
        if (line != null && line.size() > 1) {
            // A bright seam along the foot of the wall.
            double gate = 0.6 * life * (frame.ending ? 1 - frame.endProgress : ArtsGeometry.smooth(frame.age / 5.0));
            ArtsGeometry.ribbon(buf, mat, line, t -> 0.8 * (0.5 + 0.5 * Math.sin(Math.PI * t)),
                    t -> gate * ArtsGeometry.smooth(t / 0.12) * ArtsGeometry.smooth((1 - t) / 0.12),
                    PALE, wrap(frame.now * 0.1), 4.0);
        }

        // A translucent sheet of fire spanning the wall, broken into streams.
        if (pass == 3 || pass == 18) {
            double rise = ArtsGeometry.smooth(frame.age / 8.0);
            double streak = frame.ending ? 1 - ArtsGeometry.smooth(frame.endProgress) : 1;
            int cols = 24, rows = 5;
            double scroll = wrap(frame.now * 0.05);
            int top = FireGeometry.lerp(ICE, FRINGE, 0.45);
            for (int i = 0; i < cols; i++) {
                double t0 = -1 + ((2.0 * i) / cols), t1 = -1 + (2.0 * (i + 1) / cols);
                // The sheet fades out toward both ends.
                double e0 = ArtsGeometry.smooth((1 - Math.abs(t0)) / 0.15);
                double e1 = ArtsGeometry.smooth((1 - Math.abs(t1)) / 0.15);
                for (int j = 0; j < rows; j++) {
                    double r0 = j / (double) rows, r1 = (j + 1) / (double) rows;
                    // Heights are computed per column edge, so neighbouring quads share edge
                    // heights and the sheet stays continuous.
                    double h0 = tall * 0.8 * rise * streak * (1 + 0.15 * Math.sin(frame.now * 0.3 + t0 * 6 + seed));
                    double h1 = tall * 0.8 * rise * streak * (1 + 0.15 * Math.sin(frame.now * 0.3 + t1 * 6 + seed));
                    // quad corners: bottom-left, top-left, top-right, bottom-right
                    for (int q = 0; q < 4; q++) {
                        boolean leftSide = q == 0 || q == 1;
                        double t = leftSide ? t0 : t1;
                        double r = (q == 0 || q == 3) ? r0 : r1;
                        double e = leftSide ? e0 : e1;
                        double hh = leftSide ? h0 : h1;
                        double wx = origin.x + side.x * t * half, wz = origin.z + side.z * t * half;
                        // The sheet sits on origin.y, not on sampled ground like the pillars.
                        double wy = origin.y;
                        double x = wx - frame.camera.x, y = wy + r * hh - frame.camera.y, z = wz - frame.camera.z;
                        // Fissures: noise bands split the sheet into streams.
                        double fiss = 0.3 + 0.7 * ArtsGeometry.smooth(0.5 + 0.8
                                * ArtsGeometry.noise((leftSide ? i : i + 1) * 0.55 + r * 2.4 - frame.now * 0.06, seed + 99));
                        double a = (pass == 3 ? 0.36 : 0.22) * life * e * fiss
                                * ArtsGeometry.smooth(r / 0.15) * (1 - ArtsGeometry.smooth((r - 0.6) / 0.4));
                        int rgb = pass == 3 ? FireGeometry.lerp(IVORY, top, r)
                                : FireGeometry.lerp(CORE, PALE, r);
                        // The sheet fades close to the camera.
                        double len = Math.sqrt(x * x + y * y + z * z);
                        double nearCam = Math.clamp((len - 2.0) / 6.0, 0.1, 1.0);
                        // u = (t + 1) * 3 runs 0..6 along the wall, matching the wave sheet's
                        // repeat.
                        FireGeometry.vertex(buf, mat, x, y, z, (float) ((t + 1) * 3), (float) ((1 - r) * 1.2 + scroll),
                                rgb, (int) (a * nearCam * 255));
                    }
                }
            }
        }
    }

    // ---- sun ---------------------------------------------------------------

    private void sun(int pass, VertexConsumer buf, Matrix4f mat, ArtsFrame frame) {
        Vec3 pos = frame.flight();
        double end = frame.ending ? ArtsGeometry.easeOut(frame.endProgress) : 0;
        // The sun fades in between 1 and 3.5 blocks from the camera.
        double a = frame.presence * Math.clamp((pos.length() - 1.0) / 2.5, 0, 1);
        double swell = 1 + 0.6 * end;
        double beat = 1 + 0.06 * Math.sin(frame.now * 0.9);

        switch (pass) {
            case 3 -> {
                ArtsGeometry.shell(buf, mat, pos, 2.3 * swell * beat, 10, 16, ICE, 0.45 * a,
                        wrap(frame.now * 0.03), 2.0, wrap(frame.now * 0.05), 1.0, 0, Math.PI, null);
                tail(buf, mat, frame, 1.9, IVORY, 0.5 * a);
                corona(pass, buf, mat, frame, pos, 1.9 * swell, a);
            }
            case 18 -> {
                ArtsGeometry.shell(buf, mat, pos, 1.65 * swell, 10, 16, PALE, 0.75 * a,
                        wrap(-frame.now * 0.04), 2.0, wrap(frame.now * 0.07), 1.0, 0, Math.PI, null);
                ArtsGeometry.shell(buf, mat, pos, 1.05 * swell, 8, 12, CORE, a,
                        wrap(frame.now * 0.05), 1.0, 0, 1.0, 0, Math.PI, null);
                tail(buf, mat, frame, 0.95, CORE, 0.7 * a);
                corona(pass, buf, mat, frame, pos, 1.9 * swell, a);
            }
            case 13 -> {
                Quaternionf rot = ArtsGeometry.camera();
                ArtsGeometry.glow(buf, mat, rot, pos, 7.0 * swell, PALE, 0.45 * a);
                ArtsGeometry.glow(buf, mat, rot, pos, 2.8, CORE, 0.85 * a);
            }
            default -> {
            }
        }
    }

    /** Ten tongues spread over the sun's surface, leaning outward. */
    private static void corona(int pass, VertexConsumer buf, Matrix4f mat, ArtsFrame frame,
                               Vec3 pos, double radius, double a) {
        int seed = frame.seed();
        for (int i = 0; i < 10; i++) {
            // y steps evenly from 0.9 to -0.9. The 2.39996 rad (golden angle) turn per step
            // spreads the ten points roughly evenly over the sphere.
            double y = 1 - ((i + 0.5) / 10.0) * 2.0;
            double horiz = Math.sqrt(Math.max(0, 1 - y * y));
            double ang = i * 2.39996 + ArtsGeometry.hash(seed, i) * 0.7;
            double nx = Math.cos(ang) * horiz, nz = Math.sin(ang) * horiz;
            // Tongues are planted at 0.8 of the radius, inside the surface.
            Vec3 at = pos.add(nx * radius * 0.8, y * radius * 0.8, nz * radius * 0.8);
            double h = radius * (0.8 + 0.7 * ArtsGeometry.hash(seed, i + 10));
            fire(pass, buf, mat, at.x, at.y, at.z, h, 0.5 + 0.3 * ArtsGeometry.hash(seed, i + 20),
                    nx * 0.8, nz * 0.8, frame.now, seed + i * 37, 5, 4, a);
        }
    }

    /** A tapering tube trailing the sun along its flight path. */
    private static void tail(VertexConsumer buf, Matrix4f mat, ArtsFrame frame, double width, int rgb, double a) {
        // The tail grows in over the first 6 time units and shrinks away while ending.
        double alive = frame.ending ? 1 - frame.endProgress : Math.min(1, frame.age / 6.0);
        if (alive <= 0.02 || a <= 0.004) return;
        ArrayList<Vec3> spine = new ArrayList<>(9);
        for (int i = 0; i <= 8; i++) {
            // Nine spine points 1.4 blocks apart, scaled by alive. At full length the tail is 11.2
            // blocks.
            double s = i * 1.4 * alive;
            double drift = 0.16 * i * alive;
            spine.add(path(frame, s).add(
                    Math.sin(frame.now * 0.7 + i * 1.3 + frame.seed()) * drift,
                    Math.cos(frame.now * 0.6 + i) * drift * 0.8, 0));
        }
        ArtsGeometry.tube(buf, mat, spine, 8, s -> width * (1 - s) * (1 - 0.2 * s),
                s -> a * (1 - s), rgb, wrap(frame.now * 0.08), 2.0);
    }

    private static Vec3 path(ArtsFrame frame, double behindBlocks) {
        if (frame.ending) {
            // While ending the tail runs straight back from the current origin.
            return frame.origin.subtract(frame.e.vector().scale(behindBlocks));
        }
        // The sample behindBlocks back along the flight, clamped so it never precedes the launch.
        double t = Math.max(0, frame.age - behindBlocks);
        // the first point's negated y is the gravity of the flight
        double pull = frame.e.points().isEmpty() ? 0 : -frame.e.points().getFirst().y;
        // t(t + 1)/2 is 1 + 2 + … + t, so the drop accumulates pull once per step. For example, t
        // = 4 drops 10 · pull.
        return frame.origin.add(frame.e.vector().scale(t)).add(0, -0.5 * pull * t * (t + 1), 0);
    }

    // ---- gather: converging spines -----------------------------------------

    private void gather(int pass, VertexConsumer buf, Matrix4f mat, ArtsFrame frame) {
        Vec3 to = frame.origin;
        List<Vec3> pts = frame.e.points();
        int seed = frame.seed();
        int n = Math.min(64, pts.size());
        double span = 10;

        double age = frame.age;
        // The gathered glow fades from age 10 to age 16.
        double red = 1 - ArtsGeometry.smooth((age - span) / 6.0);
        double presence = ArtsGeometry.smooth(age / span) * red;
        Quaternionf rot = pass == 13 ? ArtsGeometry.camera() : null;

        // A small sun swells at the target while the spines converge.
        if (pass == 18 && presence > 0.01) {
            ArtsGeometry.shell(buf, mat, to, 1.05 * presence, 8, 12, CORE, 0.9 * presence,
                    wrap(frame.now * 0.05), 1.0, 0, 1.0, 0, Math.PI, null);
            ArtsGeometry.shell(buf, mat, to, 1.6 * presence, 8, 12, PALE, 0.5 * presence,
                    wrap(-frame.now * 0.04), 2.0, wrap(frame.now * 0.07), 1.0, 0, Math.PI, null);
        }
        if (pass == 13 && presence > 0.01)
            ArtsGeometry.glow(buf, mat, rot, to, 6.0 * presence, PALE, 0.5 * presence);

        for (int i = 0; i < n; i++) {
            Vec3 from = pts.get(i).subtract(frame.camera);
            // Spines start after up to 4.5 time units and travel for 7.5. Each is drawn until t =
            // 1.3 and fades over the last 0.3.
            double delay = ArtsGeometry.hash(seed, i) * span * 0.45;
            double t = (age - delay) / (span * 0.75);
            if (t <= 0 || t >= 1.3) continue;
            double head = Math.min(1, ArtsGeometry.easeIn(Math.min(1, t)) * 0.6 + Math.min(1, t) * 0.4);
            // The tail lags the head by 0.5–0.8, so the tail can hit 0 and show the whole curve
            // from the source.
            double tail = Math.max(0, head - 0.5 - 0.3 * ArtsGeometry.hash(seed, i + 9));
            double fade = 1 - ArtsGeometry.smooth((t - 1) / 0.3);
            // A raised control point between the two endpoints
            Vec3 lift = ArtsGeometry.lerp(from, to, 0.45)
                    .add((ArtsGeometry.hash(seed, i + 3) - 0.5) * 4, 4 + ArtsGeometry.hash(seed, i + 4) * 4,
                            (ArtsGeometry.hash(seed, i + 5) - 0.5) * 4);

            ArrayList<Vec3> spine = new ArrayList<>(9);
            for (int k = 0; k <= 8; k++) {
                double s = tail + (head - tail) * k / 8.0;
                // A quadratic Bezier through the raised control point, evaluated between tail and
                // head.
                spine.add(ArtsGeometry.lerp(ArtsGeometry.lerp(from, lift, s), ArtsGeometry.lerp(lift, to, s), s));
            }

            switch (pass) {
                case 3 -> ArtsGeometry.tube(buf, mat, spine, 5, s -> 0.55 * (0.4 + 0.6 * s),
                        s -> 0.5 * fade * (0.3 + 0.7 * s), IVORY, wrap(frame.now * 0.1 + i * 0.2), 1.0);
                case 14 -> ArtsGeometry.ribbon(buf, mat, spine, s -> 0.35,
                        s -> 0.4 * fade * s, PALE, wrap(frame.now * 0.12), 1.0);
                case 18 -> ArtsGeometry.tube(buf, mat, spine, 4, s -> 0.28 * (0.4 + 0.6 * s),
                        s -> 0.8 * fade * (0.3 + 0.7 * s), CORE, wrap(frame.now * 0.1 + i * 0.2), 1.0);
                case 13 -> ArtsGeometry.glow(buf, mat, rot, spine.getLast(), 0.7, PALE, 0.5 * fade);
                default -> {
                }
            }
        }
    }

    // ---- blast -------------------------------------------------------------

    private void blast(int pass, VertexConsumer buf, Matrix4f mat, ArtsFrame frame) {
        // A minimum radius of 1 keeps the shells and ring visible.
        double r = Math.max(1.0, frame.e.radius());
        double age = frame.age;
        double life = frame.e.duration();
        Vec3 at = frame.origin;
        Vec3 world = frame.e.origin();
        int seed = frame.seed();
        // The ground flames rise, hold and sink over the blast's life
        double flames = ArtsGeometry.envelope(age, life, 4, 22);

        switch (pass) {
            case 13 -> {
                Quaternionf rot = ArtsGeometry.camera();
                // The flash fades quadratically and is gone at age 6.
                ArtsGeometry.glow(buf, mat, rot, at, 2.4 * r * (1 + age * 0.05), CORE,
                        Math.pow(Math.max(0, 1 - age / 6.0), 2));
                ArtsGeometry.glow(buf, mat, rot, at, 2.2 * r, PALE,
                        0.35 * Math.pow(Math.max(0, 1 - age / life), 1.5));
            }
            case 14 -> {
                // The shockwave: a ground ring spreading outward.
                double k = Math.clamp(age / 12.0, 0, 1);
                // It spreads past the blast radius before fading.
                double ringR = r * (0.5 + 1.6 * ArtsGeometry.easeOut(k));
                if (k >= 1) break;
                ArrayList<Vec3> ring = new ArrayList<>(41);
                // 41 points with the last equal to the first, which closes the loop.
                for (int i = 0; i <= 40; i++) {
                    double a = i * Math.PI * 2 / 40;
                    double rx = world.x + Math.cos(a) * ringR, rz = world.z + Math.sin(a) * ringR;
                    ring.add(new Vec3(rx - frame.camera.x,
                            ArtsGeometry.ground(rx, world.y + 1, rz) + 0.15 - frame.camera.y,
                            rz - frame.camera.z));
                }
                ArtsGeometry.ribbon(buf, mat, ring, s -> 0.9, s -> 0.75 * (1 - k),
                        PALE, wrap(frame.now * 0.1), 8.0);
            }
            case 18 -> {
                double k = Math.clamp(age / 8.0, 0, 1);
                double k2 = Math.clamp(age / 15.0, 0, 1);
                ArtsGeometry.shell(buf, mat, at, r * (0.25 + 0.95 * ArtsGeometry.easeOut(k)), 10, 18, CORE,
                        Math.pow(1 - k, 2), wrap(frame.now * 0.04), 2.0, wrap(frame.now * 0.08),
                        1.0, 0, Math.PI, null);
                ArtsGeometry.shell(buf, mat, at, r * (0.4 + 1.1 * ArtsGeometry.easeOut(k2)), 10, 18, PALE,
                        0.6 * Math.pow(1 - k2, 1.5), wrap(-frame.now * 0.03), 2.0, wrap(frame.now * 0.05),
                        1.0, 0, Math.PI, null);
            }
            case 3 -> {
                double k = Math.clamp(age / 20.0, 0, 1);
                ArtsGeometry.shell(buf, mat, at, r * (0.5 + 1.15 * ArtsGeometry.easeOut(k)), 10, 18,
                        ICE, 0.3 * Math.pow(1 - k, 1.5), wrap(frame.now * 0.02), 2.0, wrap(frame.now * 0.04),
                        1.0, 0, Math.PI, null);
            }
            default -> {
            }
        }

        // Ground tongues at seeded spots inside the blast radius.
        if ((pass == 3 || pass == 18) && flames > 0.01) {
            // 12 + 1.6 r tongues, clamped to 12..34. The cap is reached at r = 13.75.
            int count = (int) Math.clamp(12 + r * 1.6, 12, 34);
            for (int i = 0; i < count; i++) {
                // Golden-angle steps scatter the spots evenly. d keeps them between 0.45 r and r
                // from the centre.
                double a = i * 2.39996 + ArtsGeometry.hash(seed, i) * 0.8;
                double d = r * (0.45 + 0.55 * ArtsGeometry.hash(seed, i + 20));
                double wx = world.x + Math.cos(a) * d;
                double wz = world.z + Math.sin(a) * d;
                double x = wx - frame.camera.x;
                double y = ArtsGeometry.ground(wx, world.y + 1, wz) - frame.camera.y;
                double z = wz - frame.camera.z;
                double h = (2.2 + 2.6 * ArtsGeometry.hash(seed, i + 40))
                        * Math.clamp(r / 6.0, 0.8, 1.8) * flames;
                double w = 0.6 + 0.35 * ArtsGeometry.hash(seed, i + 60);
                fire(pass, buf, mat, x, y, z, h, w, Math.cos(a) * 0.25, Math.sin(a) * 0.25,
                        frame.now, seed + i * 59, 5, 4, flames);
            }
        }
    }

    // ---- phoenix -----------------------------------------------------------

    private void phoenix(int pass, VertexConsumer buf, Matrix4f mat, ArtsFrame frame) {
        Vec3 head = frame.flight();
        double end = frame.ending ? ArtsGeometry.smooth(frame.endProgress) : 0;
        double a = frame.presence * (frame.ending ? 1 - end : 1);
        if (a <= 0.01) return;
        Trail trail = TRAILS.get(frame.e.id());
        // With no trail yet, keep is 0, so the trail array is never read below. While ending, the
        // remembered trail shortens with endProgress.
        int keep = trail == null ? 0
                : frame.ending ? (int) Math.round(trail.count * (1 - frame.endProgress)) : trail.count;

        Vec3 fwd = frame.e.vector().lengthSqr() < 1.0e-6 ? new Vec3(0, 0, 1) : frame.e.vector().normalize();
        if (keep > 1) {
            // Indices 3..5 hold the second-newest sample. Heading from it to the head gives the
            // actual flight direction.
            Vec3 back = new Vec3(trail.xyz[3] - frame.camera.x, trail.xyz[4] - frame.camera.y,
                    trail.xyz[5] - frame.camera.z);
            Vec3 d = head.subtract(back);
            if (d.lengthSqr() > 1.0e-4) fwd = d.normalize();
        }
        // A vertical flight has no horizontal side, so +x is used.
        Vec3 side = fwd.cross(new Vec3(0, 1, 0));
        side = side.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : side.normalize();
        Vec3 up = side.cross(fwd).normalize();
        int seed = frame.seed();
        double beat = Math.sin(frame.now * (0.45 + 0.1 * ArtsGeometry.hash(seed, 3))
                + ArtsGeometry.hash(seed, 4) * 6.28);
        double span = 2.4;

        switch (pass) {
            case 3, 18 -> {
                boolean mid = pass == 3;
                double size = mid ? 0.42 : 0.22;
                ArtsGeometry.shell(buf, mat, head, size, 5, 8, mid ? ICE : CORE,
                        (mid ? 0.5 : 0.9) * a, wrap(frame.now * 0.05), 1.0, wrap(frame.now * 0.09), 1.0, 0, Math.PI, null);
                // Body tube through the most recent remembered positions
                ArrayList<Vec3> spine = new ArrayList<>(5);
                spine.add(head);
                for (int k = 0; k < Math.min(keep, 4); k++) {
                    Vec3 p = new Vec3(trail.xyz[k * 3] - frame.camera.x,
                            trail.xyz[k * 3 + 1] - frame.camera.y, trail.xyz[k * 3 + 2] - frame.camera.z);
                    // Samples closer than 0.05 blocks to the previous spine point are dropped, so
                    // the tube never gets a zero-length segment.
                    if (p.distanceToSqr(spine.getLast()) > 0.0025) spine.add(p);
                }
                if (spine.size() > 1) {
                    ArtsGeometry.tube(buf, mat, spine, 6, s -> size * Math.pow(1 - s, 0.7),
                            s -> (mid ? 0.5 : 0.9) * a * (1 - 0.6 * s), mid ? IVORY : CORE, wrap(frame.now * 0.1), 1.0);
                }
                // A small tongue licking backward from the head
                fire(pass, buf, mat, head.x, head.y + 0.1, head.z, 0.9, 0.25,
                        -fwd.x * 0.9, -fwd.z * 0.9, frame.now, seed + 3, 4, 3, a);
            }
            case 13 -> {
                Quaternionf rot = ArtsGeometry.camera();
                double flick = 0.85 + 0.15 * Math.sin(frame.now * 1.7 + seed);
                ArtsGeometry.glow(buf, mat, rot, head, 2.2 * flick, PALE, 0.45 * a);
                ArtsGeometry.glow(buf, mat, rot, head, 0.6, CORE, 0.95 * a);
            }
            case 14 -> {
                // Wings: three layered ribbons per side, flapping with the beat.
                for (int s : new int[]{-1, 1}) for (int k = 0; k < 3; k++) {
                    int layer = k;
                    ArrayList<Vec3> pts = new ArrayList<>(7);
                    for (int i = 0; i <= 6; i++) {
                        double t = i / 6.0;
                        // Back layers are shorter, lower and swept further back.
                        double reach = span * t * (1 - 0.15 * layer);
                        // beat runs -1..1 and bends the wing tips most (t²), while the sine bows
                        // the middle.
                        double lift = beat * t * t * 1.1 + Math.sin(t * Math.PI) * 0.25;
                        pts.add(head.add(side.scale(s * (0.25 + reach)))
                                .add(up.scale(lift - layer * 0.08 * t))
                                .add(fwd.scale(-t * (0.4 + 0.35 * layer))));
                    }
                    double w0 = 0.5 - 0.1 * layer, a0 = (0.75 - 0.15 * layer) * a;
                    ArtsGeometry.ribbon(buf, mat, pts, s2 -> w0 * (1 - 0.7 * s2),
                            s2 -> a0 * (1 - 0.5 * s2), layer == 0 ? CORE : layer == 1 ? PALE : ICE,
                            wrap(frame.now * 0.15), 1.0);
                }
                // A wake ribbon along the remembered flight positions.
                ArrayList<Vec3> pts = new ArrayList<>(17);
                pts.add(head.subtract(fwd.scale(0.4)));
                for (int k = 0; k < keep; k++) pts.add(new Vec3(trail.xyz[k * 3] - frame.camera.x,
                        trail.xyz[k * 3 + 1] - frame.camera.y, trail.xyz[k * 3 + 2] - frame.camera.z));
                if (pts.size() > 1) {
                    ArtsGeometry.ribbon(buf, mat, pts, s -> 0.9 * (1 - s), s -> 0.35 * a * (1 - s), ICE, wrap(frame.now * 0.1), 1.0);
                    ArtsGeometry.ribbon(buf, mat, pts, s -> 0.35 * (1 - s), s -> 0.8 * a * (1 - s), PALE, wrap(frame.now * 0.1), 1.0);
                }
            }
            default -> {
            }
        }
    }

    private static void remember(ArtsFrame frame) {
        // Samples are taken once per whole tick, however many frames are drawn in it.
        long tick = (long) Math.floor(frame.now);
        Trail t = TRAILS.computeIfAbsent(frame.e.id(), k -> new Trail());
        // seen is refreshed even while ending, which keeps the trail from being pruned while it
        // shrinks.
        t.seen = tick;
        if (tick == t.last || frame.ending) return;
        t.last = tick;
        Vec3 w = frame.world(frame.flight());
        // Shifts every sample back one slot and drops the oldest, keeping index 0 as the newest.
        System.arraycopy(t.xyz, 0, t.xyz, 3, TRAIL * 3 - 3);
        t.xyz[0] = w.x;
        t.xyz[1] = w.y;
        t.xyz[2] = w.z;
        t.count = Math.min(TRAIL, t.count + 1);
    }

    // ---- pyre --------------------------------------------------------------

    private void pyre(int pass, VertexConsumer buf, Matrix4f mat, ArtsFrame frame) {
        double reach = frame.e.radius();
        double age = frame.age;
        double life = frame.e.duration();
        Vec3 world = frame.e.origin();
        // The ring spreads to the full reach over 22 time units.
        double ring = reach * ArtsGeometry.easeOut(age / 22.0);
        // The pyre holds until age 18 and fades out by the end of its duration.
        double die = 1 - ArtsGeometry.smooth((age - 18) / (life - 18.0));
        double planted = ArtsGeometry.smooth(age / 3.0) * die;
        if (die <= 0.005) return;
        int seed = frame.seed();
        int count = 96;
        Quaternionf rot = pass == 13 ? ArtsGeometry.camera() : null;
        // Pass 14 only collects the ring's foot line. The closed seam is drawn after the loop.
        List<Vec3> line = pass == 14 ? new ArrayList<>(count + 1) : null;

        // A flash shell at the centre and a low dome over the spreading ring.
        if (pass == 18) {
            double k = Math.clamp(age / 9.0, 0, 1);
            ArtsGeometry.shell(buf, mat, frame.origin.add(0, 1, 0), 2.0 + 7.0 * ArtsGeometry.easeOut(k),
                    10, 18, CORE, 0.8 * Math.pow(1 - k, 2),
                    wrap(frame.now * 0.04), 2.0, wrap(frame.now * 0.08), 1.0, 0, Math.PI, null);
            ArtsGeometry.shell(buf, mat, frame.origin, ring, 12, 24, PALE,
                    0.12 * die * (1 - ArtsGeometry.smooth(age / 30.0)), wrap(frame.now * 0.02), 3, wrap(frame.now * 0.03), 1, 0, 0.5 * Math.PI, null);
        } else if (pass == 13) ArtsGeometry.glow(buf, mat, rot, frame.origin.add(0, 1, 0), 14.0, CORE, Math.pow(Math.max(0, 1 - age / 7.0), 2));

        for (int i = 0; i < count; i++) {
            // A near-contiguous ring of flames with slightly jittered angles and radii.
            double a = (i + (ArtsGeometry.hash(seed, i) - 0.5) * 0.7) * Math.PI * 2 / count;
            double r0 = ring * (0.92 + 0.16 * ArtsGeometry.hash(seed, i + 30));
            double rx = world.x + Math.cos(a) * r0, rz = world.z + Math.sin(a) * r0;
            double x = rx - frame.camera.x, y = ArtsGeometry.ground(rx, world.y + 1, rz) - frame.camera.y, z = rz - frame.camera.z;
            if (line != null) line.add(new Vec3(x, y + 0.15, z));
            else {
                double len = Math.sqrt(x * x + y * y + z * z);
                if (pass == 13) {
                    // Light pooled on the ground and a few glows above the ring.
                    if (i % 2 == 0) ArtsGeometry.disc(buf, mat, new Vec3(x, y + 0.05, z), UP, 2.4, ArtsGeometry.hash(seed, i + 150) * Math.PI, PALE, 0.35 * die);
                    if (i % 6 == 3) ArtsGeometry.glow(buf, mat, rot, new Vec3(x, y + 1.4, z), 2.6, PALE, 0.12 * die);
                } else {
                    // Flames farther than 140 blocks are skipped.
                    if (len > 140 || planted <= 0.01) continue;
                    double h = (3.2 + 3.0 * ArtsGeometry.hash(seed, i + 60)) * planted;
                    double w = 0.8 + 0.45 * ArtsGeometry.hash(seed, i + 90);
                    fire(pass, buf, mat, x, y, z, h, w, Math.cos(a) * 0.35, Math.sin(a) * 0.35, frame.now,
                            seed + i * 67, 5, 4, die);
                }
            }
        }

        if (line != null && line.size() > 1) {
            // Repeating the first point closes the ring.
            line.add(line.getFirst());
            double a = 0.75 * die;
            ArtsGeometry.ribbon(buf, mat, line, s -> 1.1, s -> a, PALE, wrap(frame.now * 0.1), 16.0);
        }
    }

    // ---- lifecycle ---------------------------------------------------------

    private static ClientLevel trailLevel;
    /** the tick at which the trail table was last pruned */
    private static long pruned = Long.MIN_VALUE;

    @Override
    public int passes(ArtsFrame frame) {
        // A charging emitter draws the shared charge passes instead of any part.
        if (frame.charging()) return ArtsCharge.PASSES;
        return switch (frame.part()) {
            case 0 -> ArtsGeometry.mask(0, 3, 13, 18);
            case 2 -> ArtsGeometry.mask(13, 14, 18);
            case 4 -> ArtsGeometry.mask(0, 3, 13, 14, 18);
            case 5 -> ArtsGeometry.mask(3, 13, 18);
            case 9 -> ArtsGeometry.mask(3, 13, 18);
            case 10 -> ArtsGeometry.mask(3, 13, 14, 18);
            default -> ArtsGeometry.mask(3, 13, 14, 18);
        };
    }

    @Override
    public void draw(int pass, VertexConsumer buf, Matrix4f mat, ArtsFrame frame) {
        if (frame.charging()) {
            ArtsCharge.draw(pass, buf, mat, frame, ICE, SIGIL_DARK);
            return;
        }
        switch (frame.part()) {
            case 0 -> field(pass, buf, mat, frame);
            case 1 -> wave(pass, buf, mat, frame);
            case 2 -> flare(pass, buf, mat, frame);
            case 3 -> blade(pass, buf, mat, frame);
            case 4 -> wall(pass, buf, mat, frame);
            case 5 -> sun(pass, buf, mat, frame);
            case 6 -> blast(pass, buf, mat, frame);
            case 7 -> phoenix(pass, buf, mat, frame);
            case 8 -> pyre(pass, buf, mat, frame);
            case 9 -> body(pass, buf, mat, frame);
            case 10 -> gather(pass, buf, mat, frame);
            default -> {
            }
        }
    }

    @Override
    public void frame(ArtsFrame frame) {
        if (frame.charging()) return;
        ClientLevel level = Minecraft.getInstance().level;
        // A new or absent level invalidates every remembered trail position.
        if (level != trailLevel) {
            TRAILS.clear();
            trailLevel = level;
        }
        long tick = (long) Math.floor(frame.now);
        // Pruning runs at most once per tick. A trail not updated for more than 40 ticks is
        // dropped.
        if (tick != pruned) {
            pruned = tick;
            if (!TRAILS.isEmpty()) TRAILS.values().removeIf(t -> Math.abs(tick - t.seen) > 40);
        }
        // Camera shake plays once per emitter.
        switch (frame.part()) {
            case 1 -> {
                // The mark is keyed by emitter id, so each wave, blast or pyre shakes the camera
                // only once.
                if (ArtsPhoton.played(frame.e.id(), "shake")) break;
                ArtsPhoton.mark(frame.e.id(), "shake");
                ArtsShake.add(frame.e.origin(), 0.9f, 24.0 + frame.e.radius() * 0.6, 16);
            }
            case 6 -> {
                if (ArtsPhoton.played(frame.e.id(), "shake")) break;
                ArtsPhoton.mark(frame.e.id(), "shake");
                double radius = frame.e.radius();
                ArtsShake.add(frame.e.origin(),
                        (float) (0.8 + radius * 0.15), 14.0 + radius * 6.0, 14);
            }
            // The phoenix records its position here rather than in draw, so it is sampled once per
            // frame and not once per pass.
            case 7 -> remember(frame);
            case 8 -> {
                if (ArtsPhoton.played(frame.e.id(), "shake")) break;
                ArtsPhoton.mark(frame.e.id(), "shake");
                ArtsShake.add(frame.e.origin(), 1.6f, 80.0, 20);
                // The level is read once above and may be null between worlds.
                if (level != null) level.setSkyFlashTime(4);
            }
            default -> {
            }
        }
    }

    @Override
    public void tick(ArtsFrame frame) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null || frame.charging() || frame.ending) return;
        // Sparks are thrown only for the field, within 56 blocks, and on about half of the ticks.
        if (frame.part() != 0 || frame.distance > 56 || level.random.nextInt(2) != 0) return;
        List<Vec3> pts = frame.e.points();
        if (pts.isEmpty()) return;
        int i = level.random.nextInt(pts.size());
        Vec3 p = pts.get(i);
        // Only cells that have been burning a while, away from the caster, throw sparks
        if (frame.age < litAt(frame, p, i) + 4 || p.distanceToSqr(frame.world(Vec3.ZERO)) < 8) return;
        RandomSource r = level.random;
        level.addParticle(ParticleTypes.END_ROD,
                p.x + (r.nextDouble() - 0.5) * 2.2, p.y + 0.5 + r.nextDouble() * 1.5,
                p.z + (r.nextDouble() - 0.5) * 2.2,
                (r.nextDouble() - 0.5) * 0.02, 0.04 + r.nextDouble() * 0.05, (r.nextDouble() - 0.5) * 0.02);
    }

    @Override
    public int fade() {
        return 30;
    }

    /** positions kept per phoenix trail */
    private static final int TRAIL = 16;

    private static final Map<UUID, Trail> TRAILS = new HashMap<>();

    private static final class Trail {
        /**
         * Triples of x, y, z in world space, with the newest at index 0. Only the first count
         * triples are filled.
         */
        final double[] xyz = new double[TRAIL * 3]; // newest first
        int count;
        long last = Long.MIN_VALUE; // the tick last sampled
        long seen;                  // the tick last updated, for pruning
    }
}
