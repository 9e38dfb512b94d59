package dev.arcana.magic.arts.client.intermediate;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.magic.arts.client.ArtsFrame;
import dev.arcana.magic.arts.client.ArtsGeometry;
import dev.arcana.magic.fire.client.FireGeometry;

import java.util.Arrays;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

final class ChallengersBrandShapes {

    static final double TAU = 6.283185307179586;

    /** Fractional part of the value, wrapped into [0, 1). */
    static double wrap(double v) {
        return v - Math.floor(v);
    }

    // ground height cache: floor heights are remembered per block cell, so shapes resting on the same
    // floor do not probe it again and again. The whole cache is invalidated every ten game ticks and
    // whenever the client level changes.

    /** Small lift above the sampled spot from which the floor is probed. */
    private static final double PROBE = 0.0137;
    /** The number of slots in the height cache. A key that collides tries the next few slots; when
     * all of them hold other keys, a fresh probe is returned uncached. */
    private static final int CACHE = 2048;
    private static final long[] cacheKey = new long[CACHE];
    private static final double[] cacheVal = new double[CACHE];
    private static final int[] cacheStamp = new int[CACHE];
    private static int stamp = 1;
    private static int cacheLevel;
    private static long stampTick = Long.MIN_VALUE;
    private static final int ROWS = 7;
    private static final int SIDES = 8;

    /**
     * The floor height beneath the spot, or NaN when there is no floor there. Results are cached per
     * block cell until the next ten-tick interval or a change of level.
     */
    static double groundOr(double x, double y, double z) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return Double.NaN;

        // Integer division groups game ticks into ten-tick intervals, e.g. ticks 120 to 129 all
        // give 12.
        long stampAt = level.getGameTime() / 10;
        // Identity hash stands for the level, so a new level object invalidates the cache; two
        // levels sharing a hash would not be told apart.
        int levelKey = System.identityHashCode(level);
        if (stampAt != stampTick || levelKey != cacheLevel) {
            stampTick = stampAt;
            cacheLevel = levelKey;
            // The stamp marks which slots belong to the current interval, so bumping it empties
            // the cache without clearing arrays; on int wraparound to 0 every slot is reset, since
            // a stale slot could otherwise match the new stamp.
            if (++stamp == 0) { Arrays.fill(cacheStamp, 0); stamp = 1; }
        }

        // spots in the same block cell share one cached height
        long key = BlockPos.asLong((int) Math.floor(x), (int) Math.floor(y + PROBE), (int) Math.floor(z));
        // Multiplying by a large odd constant and taking high bits spreads neighbouring block keys
        // across slots; the mask works only because CACHE is a power of two.
        int start = (int) ((key * -7046029254386353131L) >>> 40) & (CACHE - 1);
        // Linear probing over at most 8 slots; the first slot with an old stamp is free and is
        // claimed, so lookups stop at the first gap.
        for (int p = 0; p < 8; p++) {
            int i = (start + p) & (CACHE - 1);
            if (cacheStamp[i] != stamp) {
                double g = probe(x, y, z);
                cacheStamp[i] = stamp;
                cacheKey[i] = key;
                cacheVal[i] = g;
                return g;
            }
            if (cacheKey[i] == key) return cacheVal[i];
        }
        // All 8 slots hold other keys for this interval, so the height is probed again and not
        // stored.
        return probe(x, y, z);
    }

    /** The floor height at the point, or the point's own height when it has no floor beneath it. */
    static double groundAt(double x, double y, double z) {
        double g = groundOr(x, y, z);
        return Double.isNaN(g) ? y : g;
    }

    /** Samples the floor from just above the spot; NaN when the sample finds nothing below. */
    private static double probe(double x, double y, double z) {
        double probe = y + PROBE;
        double g = ArtsGeometry.ground(x, probe, z);
        // ArtsGeometry.ground returning the probe height unchanged is taken to mean nothing was
        // found below.
        return g == probe ? Double.NaN : g;
    }

    // tongue: one flame built from stacked rings of vertices. The rings sway, lean and curl over time,
    // the whole tongue lengthens and shortens, and colour runs from base through mid to tip.

    private final double[] sx = new double[ROWS + 1], sy = new double[ROWS + 1],
        sz = new double[ROWS + 1], sr = new double[ROWS + 1], sa = new double[ROWS + 1];
    private final double[] cs = new double[SIDES + 1], sn = new double[SIDES + 1];
    private final int[] sc = new int[ROWS + 1];
    private static final int COLUMNS = 128;
    private static final int WALL_ROWS = 8;

    void tongue(VertexConsumer v, Matrix4f m, double x, double y, double z, double height, double baseRadius,
                double leanX, double leanZ, double time, int seed, int sides, int rows,
                int base, int mid, int tip, double alpha) {
        // Nearly invisible, flat or hair-thin tongues are skipped before any work; the clamps
        // below keep indexes within the fixed ROWS and SIDES arrays.
        if (alpha <= 0.004 || height <= 0.03 || baseRadius <= 0.005) return;
        rows = Math.clamp(rows, 2, ROWS);
        sides = Math.clamp(sides, 3, SIDES);

        // phase and speed come from the seed, so tongues with different seeds never move in step
        double phase = ArtsGeometry.hash(seed, 1) * TAU;
        double period = 0.13 + ArtsGeometry.hash(seed, 2) * 0.10;

        // the tongue lengthens and shortens over time: two sines plus an occasional noise surge
        double lick = 1.0
            + 0.16 * Math.sin(time * period * 1.8 + phase)
            + 0.09 * Math.sin(time * period * 4.4 + phase * 1.3)
            + 0.14 * Math.max(0.0, ArtsGeometry.noise(time * 0.19 + ArtsGeometry.hash(seed, 7) * 40.0, seed));
        height *= lick;

        // sideways sway on top of the lean, growing towards the tip
        double reach = 0.08 + ArtsGeometry.hash(seed, 3) * 0.10;
        // a slowly turning curl, kept small relative to the tongue
        double curl = (0.12 + ArtsGeometry.hash(seed, 8) * 0.16) * 0.30;
        double twist = time * (0.05 + 0.04 * ArtsGeometry.hash(seed, 9)) + phase;

        for (int i = 0; i <= rows; i++) {
            double t = i / (double) rows;
            // along grows as t^1.5 and climb as t^3, so lean acts early while the curl shows
            // mostly near the tip; at t = 0.5 along is about 0.35 and climb 0.125.
            double along = t * Math.sqrt(t);
            double climb = t * t * t;

            double gust = t * 2.6;
            double dx = leanX + Math.sin(time * period + phase + gust) * reach;
            double dz = leanZ + Math.cos(time * period * 1.13 + phase * 0.7 + t * 2.2) * reach;

            sx[i] = x + dx * height * along + Math.cos(twist) * curl * climb * height;
            sz[i] = z + dz * height * along + Math.sin(twist) * curl * climb * height;
            sy[i] = y + t * height;

            // radius swells from the base and narrows to the tip; alpha fades in at the foot and
            // out over the upper part; colour runs base to mid, then mid to tip
            sr[i] = baseRadius * (0.55 + 0.45 * ArtsGeometry.smooth(t / 0.18)) * Math.pow(1 - t, 0.85);
            // Alpha starts at 0.45 at the foot and reaches about 1 by t = 0.08 (0.45 + 0.08 * 6.8
            // is about 0.99), then fades over t from 0.6 to 1.
            sa[i] = alpha * (t < 0.08 ? 0.45 + t * 6.8 : 1.0) * (1.0 - ArtsGeometry.smooth((t - 0.6) / 0.4));
            sc[i] = t < 0.35
                ? FireGeometry.lerp(base, mid, t / 0.35)
                : FireGeometry.lerp(mid, tip, Math.min(1.0, (t - 0.35) / 0.33));
        }

        double spin = ArtsGeometry.hash(seed, 6) * TAU;
        // sides + 1 entries are filled so the last quad can read s + 1 without wrapping; entry
        // sides repeats entry 0.
        for (int s = 0; s <= sides; s++) {
            double ang = spin + s * TAU / sides;
            cs[s] = Math.cos(ang);
            sn[s] = Math.sin(ang);
        }

        // one quad per side between each pair of adjacent rings; the texture scrolls upward over time
        double scroll = wrap(time * (0.06 + ArtsGeometry.hash(seed, 4) * 0.03) + ArtsGeometry.hash(seed, 5));
        for (int i = 0; i < rows; i++) {
            // Rows map onto 0.9 of the texture height, top row at v = scroll, so the texture never
            // quite repeats along one tongue.
            double v0 = (1.0 - (double) i / rows) * 0.9 + scroll;
            double v1 = (1.0 - (double) (i + 1) / rows) * 0.9 + scroll;
            for (int s = 0; s < sides; s++) {
                double u0 = (double) s / sides, u1 = (double) (s + 1) / sides;
                corner(v, m, i, s, u0, v0);
                corner(v, m, i + 1, s, u0, v1);
                corner(v, m, i + 1, s + 1, u1, v1);
                corner(v, m, i, s + 1, u1, v0);
            }
        }
    }

    private void corner(VertexConsumer v, Matrix4f m, int i, int s, double u, double vv) {
        double c = cs[s], n = sn[s];
        double px = sx[i] + c * sr[i], py = sy[i], pz = sz[i] + n * sr[i];
        // parts of the ring facing the camera straight on are dimmer than the silhouette edges,
        // and vertices very close to the camera fade out
        double len = Math.sqrt(px * px + py * py + pz * pz);
        // Positions are camera relative, so len is the distance to the camera and the dot product
        // measures how directly the ring faces it; a vertex at the camera gets full rim.
        double q = len < 1e-6 ? 1.0 : 1.0 - Math.abs(c * px + n * pz) / len;
        double rim = 0.45 + 0.55 * q * (0.7 + 0.3 * q);
        // Fully transparent within 0.6 of the camera, fully opaque from 2.4 on.
        double near = Math.clamp((len - 0.6) / 1.8, 0.0, 1.0);
        FireGeometry.vertex(v, m, px, py, pz, (float) u, (float) vv, sc[i], (int) (Math.clamp(sa[i] * rim * near, 0.0, 1.0) * 255));
    }

    // torus: a ring around an arbitrary axis whose tube can taper along its length.

    static void torus(VertexConsumer v, Matrix4f m, Vec3 center, Vec3 normal,
                      double majorR, double minorR, int segments, int sides,
                      int rgb, double alpha, double spin, double taper) {
        if (alpha <= 0.004 || majorR <= 0.001 || minorR <= 0.0001) return;
        double len = normal.length();
        if (len < 1e-6) return;
        double nx = normal.x / len, ny = normal.y / len, nz = normal.z / len;

        // orthonormal frame around the axis, so the ring can face any direction
        double hx = Math.abs(ny) < 0.9 ? 0.0 : 1.0, hy = Math.abs(ny) < 0.9 ? 1.0 : 0.0;
        double ax = hy * nz, ay = -hx * nz, az = hx * ny - hy * nx;
        double al = Math.sqrt(ax * ax + ay * ay + az * az);
        ax /= al;
        ay /= al;
        az /= al;
        // b = n x a completes a right-handed frame; a and n are unit and perpendicular, so b needs
        // no normalising.
        double bx = ny * az - nz * ay, by = nz * ax - nx * az, bz = nx * ay - ny * ax;

        // Quads use i + 1 and j + 1 up to segments and sides; these angles equal the first ones,
        // closing the ring and tube.
        for (int i = 0; i < segments; i++) {
            for (int j = 0; j < sides; j++) {
                torusVertex(v, m, center, nx, ny, nz, ax, ay, az, bx, by, bz, majorR, minorR, i, j, segments, sides, rgb, alpha, spin, taper);
                torusVertex(v, m, center, nx, ny, nz, ax, ay, az, bx, by, bz, majorR, minorR, i + 1, j, segments, sides, rgb, alpha, spin, taper);
                torusVertex(v, m, center, nx, ny, nz, ax, ay, az, bx, by, bz, majorR, minorR, i + 1, j + 1, segments, sides, rgb, alpha, spin, taper);
                torusVertex(v, m, center, nx, ny, nz, ax, ay, az, bx, by, bz, majorR, minorR, i, j + 1, segments, sides, rgb, alpha, spin, taper);
            }
        }
    }

    private static void torusVertex(VertexConsumer v, Matrix4f m, Vec3 c,
                                    double nx, double ny, double nz, double ax, double ay, double az,
                                    double bx, double by, double bz, double majorR, double minorR,
                                    int i, int j, int segments, int sides, int rgb, double alpha, double spin, double taper) {
        double tu = i / (double) segments;
        double theta = spin + tu * TAU;
        double phi = j / (double) sides * TAU;

        double ct = Math.cos(theta), st = Math.sin(theta), cp = Math.cos(phi), sp = Math.sin(phi);
        double dx = ax * ct + bx * st, dy = ay * ct + by * st, dz = az * ct + bz * st;

        // the tube is thickest at the start of the ring and thinnest halfway round
        double r = minorR * (1.0 - taper * (0.5 - 0.5 * Math.cos(tu * TAU)));

        double ox = dx * cp + nx * sp, oy = dy * cp + ny * sp, oz = dz * cp + nz * sp;
        double px = c.x + dx * majorR + ox * r;
        double py = c.y + dy * majorR + oy * r;
        double pz = c.z + dz * majorR + oz * r;

        // surfaces facing the camera are dimmer than the tube's silhouette; close vertices fade out
        double len = Math.sqrt(px * px + py * py + pz * pz);
        double facing = len < 1e-6 ? 0.0 : Math.abs(ox * px + oy * py + oz * pz) / len;
        double rim = 0.45 + 0.55 * Math.pow(1.0 - facing, 1.3);
        double near = Math.clamp((len - 0.5) / 1.6, 0.0, 1.0);
        // The u coordinate wraps the texture three times around the ring.
        FireGeometry.vertex(v, m, px, py, pz, (float) (tu * 3.0), (float) (j / (double) sides),
            rgb, (int) (Math.clamp(alpha * rim * near, 0.0, 1.0) * 255));
    }

    // floor-following sheets: the wall and the ground band both read the cached floor height.

    private final double[] colX = new double[COLUMNS + 1], colZ = new double[COLUMNS + 1],
        colY = new double[COLUMNS + 1], colH = new double[COLUMNS + 1],
        colR = new double[COLUMNS + 1], colA = new double[COLUMNS + 1];
    private static final int BAND_ROWS = 4;

    void wall(VertexConsumer v, Matrix4f m, Vec3 camera, Vec3 center, double radius, double floorY, double height,
              int segments, int rows, int low, int high, double alpha, double time,
              int seed, double lickAmount, double scroll) {
        if (alpha <= 0.004 || radius <= 0.05 || height <= 0.02) return;
        segments = Math.clamp(segments, 8, COLUMNS);
        rows = Math.clamp(rows, 1, WALL_ROWS);

        // compute every column of the ring once; the last column repeats the first
        for (int j = 0; j <= segments; j++) {
            // j % segments makes the last column reuse angle zero, so the ring closes exactly.
            double ang = (j % segments) * TAU / segments;
            double wx = center.x + Math.cos(ang) * radius, wz = center.z + Math.sin(ang) * radius;
            colX[j] = wx - camera.x;
            colZ[j] = wz - camera.z;
            // each column stands on the floor beneath it, probed from 1.5 above the centre;
            // columns without a floor are hidden
            double g = groundOr(wx, center.y + 1.5, wz);
            colA[j] = Double.isNaN(g) ? 0.0 : 1.0;
            colY[j] = (Double.isNaN(g) ? center.y : g) + floorY - camera.y;

            // noise varies each column's height over time, so the flames around the ring are uneven
            double gust = ArtsGeometry.noise((j % segments) * 0.45 + time * 0.11, seed) * 0.6
                + ArtsGeometry.noise((j % segments) * 1.3 - time * 0.23, seed + 17) * 0.4;
            // Column heights never drop below 15% of height, however negative the noise.
            colH[j] = height * Math.max(0.15, 1.0 + lickAmount * gust);
            colR[j] = ang;
        }

        double sc = wrap(scroll);
        // the texture repeats roughly every 4 blocks of circumference, at least twice
        double repeats = Math.max(2L, Math.round(TAU * radius / 4.0));
        for (int j = 0; j < segments; j++) {
            // skip faces with no floor under either edge
            if (colA[j] == 0.0 && colA[j + 1] == 0.0) continue;
            double u0 = j / (double) segments * repeats, u1 = (j + 1) / (double) segments * repeats;
            for (int i = 0; i < rows; i++) {
                double t0 = i / (double) rows, t1 = (i + 1) / (double) rows;
                wallVertex(v, m, j, t0, u0, sc, low, high, alpha);
                wallVertex(v, m, j, t1, u0, sc, low, high, alpha);
                wallVertex(v, m, j + 1, t1, u1, sc, low, high, alpha);
                wallVertex(v, m, j + 1, t0, u1, sc, low, high, alpha);
            }
        }
    }

    private void wallVertex(VertexConsumer v, Matrix4f m, int j, double t, double u, double scroll, int low, int high, double alpha) {
        double px = colX[j], py = colY[j] + colH[j] * t, pz = colZ[j];
        double nx = Math.cos(colR[j]), nz = Math.sin(colR[j]);
        double len = Math.sqrt(px * px + py * py + pz * pz);
        // parts of the wall facing the camera are dimmer than where it turns edge on
        double facing = len < 1e-6 ? 0.0 : Math.abs(nx * px + nz * pz) / len;
        double rim = 0.5 + 0.5 * Math.pow(1.0 - facing, 1.2);
        // fades when close to the camera, but never fully
        double near = Math.clamp((len - 0.8) / 2.4, 0.08, 1.0);
        // fades in at the foot and out towards the top; colour runs from low to high as it rises
        double a = alpha * colA[j] * rim * near
            * (t < 0.06 ? 0.55 + t * 7.5 : 1.0)
            * (1.0 - ArtsGeometry.smooth((t - 0.40) / 0.60));
        int rgb = FireGeometry.lerp(low, high, t);
        FireGeometry.vertex(v, m, px, py, pz, (float) u, (float) (1.0 - t * 0.9 + scroll),
            rgb, (int) (Math.clamp(a, 0.0, 1.0) * 255));
    }

    // ground band: a flat ring from the inner to the outer radius, each vertex lifted onto the floor
    // beneath it so the band follows uneven ground.

    private final double[] bandY = new double[(COLUMNS + 1) * (BAND_ROWS + 1)],
        bandA = new double[bandY.length];

    private static final int DECAL_SIDES = 8;

    void groundBand(VertexConsumer v, Matrix4f m, Vec3 camera, Vec3 center, double inner, double radius,
                    int segments, int rows, int rgb, double alpha, double uOffset, double uScale) {
        if (alpha <= 0.004 || radius <= inner || radius <= 0.05) return;
        inner = Math.max(0.0, inner);
        segments = Math.clamp(segments, 8, COLUMNS);
        // Rounded to a whole number so u matches at the seam where the ring closes.
        uScale = Math.max(1L, Math.round(uScale));
        rows = Math.clamp(rows, 1, BAND_ROWS);

        // sample the floor once per vertex instead of once per quad, since vertices are shared
        for (int j = 0; j <= segments; j++) {
            double ang = (j % segments) * TAU / segments;
            double c = Math.cos(ang), s = Math.sin(ang);
            for (int i = 0; i <= rows; i++) {
                double r = inner + (radius - inner) * i / rows;
                double wx = center.x + c * r, wz = center.z + s * r;
                double g = groundOr(wx, center.y + 1.5, wz);
                // Stride is BAND_ROWS + 1 whatever rows is, so bandVertex finds the same slot with
                // the same formula.
                int at = j * (BAND_ROWS + 1) + i;
                bandA[at] = Double.isNaN(g) ? 0.0 : 1.0;
                // Lifted 0.045 above the floor so the band does not flicker against the block
                // surface.
                bandY[at] = (Double.isNaN(g) ? center.y : g) + 0.045 - camera.y;
            }
        }

        for (int j = 0; j < segments; j++) {
            for (int i = 0; i < rows; i++) {
                bandVertex(v, m, camera, center, inner, radius, segments, rows, j, i, rgb, alpha, uOffset, uScale);
                bandVertex(v, m, camera, center, inner, radius, segments, rows, j, i + 1, rgb, alpha, uOffset, uScale);
                bandVertex(v, m, camera, center, inner, radius, segments, rows, j + 1, i + 1, rgb, alpha, uOffset, uScale);
                bandVertex(v, m, camera, center, inner, radius, segments, rows, j + 1, i, rgb, alpha, uOffset, uScale);
            }
        }
    }

    private void bandVertex(VertexConsumer v, Matrix4f m, Vec3 camera, Vec3 center, double inner, double radius,
                            int segments, int rows, int j, int i, int rgb, double alpha, double uOffset, double uScale) {
        double ang = (j % segments) * TAU / segments;
        double t = i / (double) rows;
        double r = inner + (radius - inner) * t;
        int at = j * (BAND_ROWS + 1) + i;
        double px = center.x + Math.cos(ang) * r - camera.x;
        double py = bandY[at];
        double pz = center.z + Math.sin(ang) * r - camera.z;

        // sin(pi t) is zero at inner and outer edges, so the band fades out at both rims; a single
        // row would have zero alpha everywhere, so it stays full.
        double edge = rows == 1 ? 1.0 : Math.sin(Math.PI * t);
        double len = Math.sqrt(px * px + py * py + pz * pz);
        double near = Math.clamp((len - 1.2) / 3.5, 0.25, 1.0);
        FireGeometry.vertex(v, m, px, py, pz, (float) (uOffset + j / (double) segments * uScale), (float) t,
            rgb, (int) (Math.clamp(alpha * bandA[at] * edge * near, 0.0, 1.0) * 255));
    }

    // decal: a scorch mark flat on the floor, oriented by the heading.

    static void decal(VertexConsumer v, Matrix4f m, Vec3 camera, double x, double floorY, double z,
                      double heading, double stance, double beam, int rgb, double alpha, int seed) {
        // A NaN floor means there is no ground, and no mark is drawn.
        if (alpha <= 0.004 || Double.isNaN(floorY)) return;
        double cy = floorY + 0.035 - camera.y;

        // Forward follows heading; right is forward turned a quarter turn in the horizontal plane.
        double fx = -Math.sin(heading), fz = Math.cos(heading);
        double rx = -fz, rz = fx;
        double cx = x - camera.x, cz = z - camera.z;
        // stance sets the length along the heading and beam the width across it, each halved to
        // get radii.
        double hl = stance / 2.0, hw = beam / 2.0;

        double near = Math.clamp((Math.sqrt(cx * cx + cy * cy + cz * cz) - 0.8) / 2.5, 0.2, 1.0);
        float a = (float) Math.clamp(alpha * near, 0.0, 1.0);
        int core = (int) (a * 255);

        // an opaque core fanning out to a ragged, transparent edge; the texture centre, the rotation and
        // the edge jitter all come from the seed
        double uc = 0.25 + ArtsGeometry.hash(seed, 1) * 0.5, vc = 0.25 + ArtsGeometry.hash(seed, 2) * 0.5;
        double turn = ArtsGeometry.hash(seed, 3) * TAU;
        for (int s = 0; s < DECAL_SIDES; s++) {
            double a0 = turn + s * TAU / DECAL_SIDES, a1 = turn + (s + 1) * TAU / DECAL_SIDES;
            double w0 = 0.82 + 0.30 * ArtsGeometry.hash(seed, 10 + s);
            // The modulo makes the last wedge reuse the first wedge's jitter, so the ragged edge
            // closes without a gap.
            double w1 = 0.82 + 0.30 * ArtsGeometry.hash(seed, 10 + (s + 1) % DECAL_SIDES);
            double c0 = Math.cos(a0), s0 = Math.sin(a0), c1 = Math.cos(a1), s1 = Math.sin(a1);
            // inner ring
            double ix0 = cx + (fx * c0 * hl + rx * s0 * hw) * 0.55, iz0 = cz + (fz * c0 * hl + rz * s0 * hw) * 0.55;
            double ix1 = cx + (fx * c1 * hl + rx * s1 * hw) * 0.55, iz1 = cz + (fz * c1 * hl + rz * s1 * hw) * 0.55;
            // perimeter ring
            double ox0 = cx + (fx * c0 * hl + rx * s0 * hw) * w0, oz0 = cz + (fz * c0 * hl + rz * s0 * hw) * w0;
            double ox1 = cx + (fx * c1 * hl + rx * s1 * hw) * w1, oz1 = cz + (fz * c1 * hl + rz * s1 * hw) * w1;
            float iu0 = (float) (uc + c0 * 0.12), iv0 = (float) (vc + s0 * 0.12);
            float iu1 = (float) (uc + c1 * 0.12), iv1 = (float) (vc + s1 * 0.12);
            float ou0 = (float) (uc + c0 * 0.22 * w0), ov0 = (float) (vc + s0 * 0.22 * w0);
            float ou1 = (float) (uc + c1 * 0.22 * w1), ov1 = (float) (vc + s1 * 0.22 * w1);
            // Core
            FireGeometry.vertex(v, m, cx, cy, cz, (float) uc, (float) vc, rgb, core);
            FireGeometry.vertex(v, m, ix0, cy, iz0, iu0, iv0, rgb, core);
            FireGeometry.vertex(v, m, ix1, cy, iz1, iu1, iv1, rgb, core);
            // Band: full alpha at the inner ring, fading to nothing at the ragged edge
            FireGeometry.vertex(v, m, cx, cy, cz, (float) uc, (float) vc, rgb, core);
            FireGeometry.vertex(v, m, ix0, cy, iz0, iu0, iv0, rgb, core);
            FireGeometry.vertex(v, m, ox0, cy, oz0, ou0, ov0, rgb, 0);
            FireGeometry.vertex(v, m, ox1, cy, oz1, ou1, ov1, rgb, 0);
            FireGeometry.vertex(v, m, ix1, cy, iz1, iu1, iv1, rgb, core);
        }
    }

    // wreath: a circle of tongues around the target's feet; pass 3 draws the deep outer tongues,
    // pass 18 the smaller, hotter inner ones.

    void wreath(int phase, VertexConsumer v, Matrix4f m, ArtsFrame f, Vec3 layout, double ageScale,
                int count, double height, int seed, int deep, int base, int mid, int tip, int ember) {
        // Only passes 3 and 18 draw; other passes return immediately.
        if ((phase != 3 && phase != 18) || ageScale <= 0.004) return;
        double ground = f.targetHeight, radius = f.targetWidth * 0.55 + 0.12;

        // the feet position is camera relative; the floor is looked up in world coordinates
        double px = layout.x + f.camera.x, py = layout.y + f.camera.y, pz = layout.z + f.camera.z;
        double g = groundOr(px, py + 0.8, pz);
        // on the ground the tongues rise from the floor; while hovering they start just below the feet and stay shorter
        boolean airborne = Double.isNaN(g) || py - g > 0.6;
        // Anchored no lower than 0.2 below the feet, so a floor far below the target does not pull
        // the tongues down.
        double anchor = (airborne ? py - 0.2 : Math.max(g, py - 0.2)) - f.camera.y;
        double length = airborne ? 0.6 : 1.0;

        for (int t = 0; t < count; t++) {
            // Tongue seeds are spread by 23 per tongue so neighbours get unrelated hashes.
            int ts = seed * 5 + t * 23;
            // spacing, height and width are jittered per tongue
            double ang = ArtsGeometry.hash(ts, 1) * TAU + t * TAU / count;
            double tx = layout.x + Math.cos(ang) * radius, tz = layout.z + Math.sin(ang) * radius;
            // Height scales with target height and age, and airborne tongues reach only 60% as
            // high.
            double tHeight = (height + 0.5 * ArtsGeometry.hash(ts, 2)) * ground * ageScale * length;
            double tWidth = 0.12 + 0.06 * ArtsGeometry.hash(ts, 3);

            // lean inward towards the target with a slight sideways twist
            double olx = -Math.cos(ang) * 0.18 - Math.sin(ang) * 0.12;
            double olz = -Math.sin(ang) * 0.18 + Math.cos(ang) * 0.12;

            if (phase == 3) {
                tongue(v, m, tx, anchor, tz, tHeight, tWidth, olx, olz, f.now, ts,
                    5, 4, deep, base, mid, 0.65);
            } else {
                // shorter, thinner and hotter-coloured than the deep tongues
                tongue(v, m, tx, anchor, tz, tHeight * 0.75, tWidth * 0.5, olx, olz, f.now, ts + 1,
                    4, 3, mid, tip, ember, 0.85);
            }
        }
    }
}
