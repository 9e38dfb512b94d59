/*
 * Generates the block materials of seeded cave prisons, one layout per square region of the world
 * grid. layout and layoutAt hash the world seed with region indices into a Layout holding the hall
 * centre, a block-snapped lift, the core chamber centre, a wavy tunnel polyline and packed marker
 * columns. Layouts are kept in a shared concurrent map that is emptied all at once when a lookup
 * finds more than 512 entries. column turns a Layout and a block x, z into a Column of
 * noise-driven cave parameters and feature flags; material decides one height of that column
 * through a fixed order of checks, and fill assembles all 256 heights and then places markers and
 * clusters. at chains these for a single block, so each call recomputes the whole column. All
 * randomness comes from unit and mix over integer lattice points, with lattice indices wrapped so
 * the noise fields repeat every TILE blocks.
 */
package dev.arcana.magic.prison;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Cave prisons, one per 2048-block layout region.
 *
 * <p>The hall sits exactly at the centre of its region; a winding tunnel leads from it to a lift
 * shaft, which rises into the core chamber. All geometry is computed per column from the world
 * seed, so any block can be queried on its own. Adjacent hall centres are 2048 blocks apart along
 * the cardinal axes.</p>
 */
public final class PrisonCaves {
    /** Repeat period of the cave noise. */
    public static final int TILE = 1024;
    public static final int HALF = TILE / 2;
    /** Distance between hall centres; each prison owns one region of this size. */
    public static final int SPACING = 2 * TILE;
    /**
     * Block layer holding the tiled floors of the hall and lift room; the lift shaft is open above
     * it.
     */
    public static final int GROUND = 64;
    /**
     * Upper floor layer of the core chamber; the layer below it is also chamber floor, and the
     * shaft opens through both.
     */
    public static final int CHAMBER_GROUND = 150;

    /**
     * Radii in blocks from column centres: HALL is where the hall's forced opening starts to fade,
     * DISC the tiled hall disc (its crystal rim reaches 10.9), SHAFT the open lift shaft,
     * LIFT_ROOM the tiled lift floor.
     */
    public static final double HALL = 18, DISC = 10, SHAFT = 4.5, LIFT_ROOM = 9.5;
    /**
     * Bounds of the random hall-to-lift distance before snapping, 72 to 108 blocks.
     */
    public static final double REACH_MIN = 4 * HALL, REACH_MAX = 6 * HALL;
    /**
     * The core chamber centre lies this far beyond the lift, continuing the hall-to-lift
     * direction, so all three are collinear.
     */
    public static final double CHAMBER_OFFSET = 15;
    /**
     * Horizontal radius and vertical half-axis of the chamber dome above its floor.
     */
    public static final double CHAMBER_RADIUS = 21, CHAMBER_HEIGHT = 19;
    /**
     * Lowest layer of the tile lining around the shaft; every eleventh layer from here (86, 97,
     * ...) is crystal.
     */
    public static final int LINING = 76;

    /**
     * Material codes returned by material and fill; the two cluster codes are only ever placed by
     * fill.
     */
    public static final byte AIR = 0, ROCK = 1, TILES = 2, CRYSTAL = 3, CLUSTER_UP = 4, CLUSTER_DOWN = 5;

    private static final double WALL = 0.45;
    private static final double RAMP = 0.15;
    private static final int PATH = 40;       // segments in the lift corridor
    private static final int MARKER_STEP = 6; // marker spacing along it

    /**
     * rx, rz are region indices and cx, cz the hall's block corner (region times SPACING); seed is
     * the mixed region seed; ex, ez the lift on a block centre; px, pz the PATH + 1 tunnel points
     * from hall centre to lift; markers hold pack(x, z) keys. Cached instances are shared, so
     * writing into the arrays would change every later column of that region.
     */
    public record Layout(int rx, int rz, int cx, int cz, long seed, double angle, double reach,
                         double ex, double ez, double kx, double kz,
                         double[] px, double[] pz, long[] markers) {
        /**
         * Stands one block above the hall floor on the centre block.
         */
        public Vec3 hall() { return new Vec3(cx + 0.5, GROUND + 1.0, cz + 0.5); }
        public Vec3 lift() { return new Vec3(ex, GROUND + 1.0, ez); }
        public Vec3 core() { return new Vec3(kx, 154.2, kz); }
        /**
         * On the chamber floor directly above the lift shaft.
         */
        public Vec3 landing() { return new Vec3(ex, CHAMBER_GROUND + 1, ez); }
        /**
         * Unit vector from hall to lift, exact because angle is recomputed after the lift is
         * snapped.
         */
        public Vec3 outward() { return new Vec3(Math.cos(angle), 0, Math.sin(angle)); }
    }

    /**
     * Cache key; as a record, equality and hashing cover all three parts.
     */
    private record Key(long seed, int rx, int rz) {}

    private PrisonCaves() {}

    /**
     * Maps a prison index to region coordinates, ring by ring outward. Ring r holds 8r - 2 slots;
     * its two cells on the z = 0 axis are skipped.
     */
    public static int[] slot(int k) {
        if (k < 0) throw new IllegalArgumentException("Negative prison slot");
        int ring = 1;
        while (k >= 8 * ring - 2) k -= 8 * ring++ - 2;
        return ring(ring, k);
    }

    /**
     * Walks the square of radius r: edge z = -r with x rising (2r + 1 cells), edge x = r (2r - 1),
     * edge z = r with x falling from r - 1 (2r), edge x = -r (2r - 2). Region (0, 0) is never
     * produced, since rings start at 1.
     */
    private static int[] ring(int r, int i) {
        if (i < 2 * r + 1) return new int[]{-r + i, -r};
        i -= 2 * r + 1;
        // z runs from -r + 1 to r - 2 and values from 0 up are shifted by one, so (r, 0) is
        // skipped and (r, r) is reached; in ring 1, index 3 gives (1, 1).
        if (i < 2 * r - 1) { int z = -r + 1 + i; return new int[]{r, z >= 0 ? z + 1 : z}; }
        i -= 2 * r - 1;
        if (i < 2 * r) return new int[]{r - 1 - i, r};
        i -= 2 * r;
        int z = r - 1 - i;
        // Counterpart of the x = r edge: z counts down from r - 1 and non-positive values are
        // shifted down, skipping (-r, 0) and ending at -r + 1 because the first edge already holds
        // (-r, -r).
        return new int[]{-r, z <= 0 ? z - 1 : z};
    }

    /**
     * Offsetting by TILE centres each region on its hall: region 0 spans -1024 to 1023, and x =
     * 1024 gives floorDiv(2048, 2048) = 1.
     */
    public static int region(double c) { return Math.floorDiv(Mth.floor(c) + TILE, SPACING); }

    public static Layout layout(long seed, int rx, int rz) {
        // The map is cleared whole rather than evicting single entries; build is deterministic, so
        // rebuilt layouts match the dropped ones.
        if (LAYOUTS.size() > 512) LAYOUTS.clear();
        return LAYOUTS.computeIfAbsent(new Key(seed, rx, rz), k -> build(k.seed, k.rx, k.rz));
    }
    public static Layout layoutAt(long worldSeed, double x, double z) {
        return layout(worldSeed, region(x), region(z));
    }

    private static final ConcurrentHashMap<Key, Layout> LAYOUTS = new ConcurrentHashMap<>();

    private static Layout build(long seed, int rx, int rz) {
        // The world seed is xored with a fixed constant and mixed with the region indices, giving
        // each region its own seed that every later lookup of that region uses.
        seed = mix(seed ^ 0x505249534f4e4c4dL, rx, rz);
        int cx = rx * SPACING, cz = rz * SPACING;

        // The lift lies at a random angle and distance from the hall. Snapping it to a block centre
        // and then recomputing angle and reach keeps the path ending exactly on the lift.
        double angle = unit(seed, 1, 0, 0) * Math.PI * 2;
        double reach = REACH_MIN + unit(seed, 2, 0, 0) * (REACH_MAX - REACH_MIN);
        double sx = cx + .5, sz = cz + .5;
        // Flooring and adding .5 puts the lift on the centre of the block the raw point falls in.
        double ex = Math.floor(sx + Math.cos(angle) * reach) + .5;
        double ez = Math.floor(sz + Math.sin(angle) * reach) + .5;
        angle = Math.atan2(ez - sz, ex - sx);
        reach = Math.hypot(ex - sx, ez - sz);

        double kx = ex + Math.cos(angle) * CHAMBER_OFFSET;
        double kz = ez + Math.sin(angle) * CHAMBER_OFFSET;

        // Tunnel bend: a main wave of 9 to 17 blocks over 0.8 to 1.7 cycles plus a faster
        // secondary wave of 3 to 6 blocks.
        double amplitude = 9.0 + unit(seed, 3, 0, 0) * 8.0;
        double waves = .8 + unit(seed, 4, 0, 0) * .9;
        double phase = unit(seed, 5, 0, 0) * Math.PI * 2;
        double secondary = 3.0 + unit(seed, 6, 0, 0) * 3.0;
        // Left-hand normal of the hall-to-lift direction; bends push points along it.
        double nx = -Math.sin(angle), nz = Math.cos(angle);
        double[] px = new double[PATH + 1], pz = new double[PATH + 1];
        for (int i = 0; i <= PATH; i++) {
            double s = i / (double) PATH;
            // sin(pi s) is 0 at both ends, so point 0 is exactly the hall centre and point PATH
            // exactly the lift, with the bends largest mid-way.
            double envelope = Math.sin(Math.PI * s);
            double bend = envelope * (amplitude * Math.sin(Math.PI * 2 * waves * s + phase)
                + secondary * Math.sin(Math.PI * 6.3 * s + phase * 1.7));
            px[i] = Mth.lerp(s, sx, ex) + nx * bend;
            pz[i] = Mth.lerp(s, sz, ez) + nz * bend;
        }

        // Markers are placed every MARKER_STEP blocks along the path, skipping the hall and lift rooms.
        ArrayList<Long> lit = new ArrayList<>();
        // Distance walked since the last marker slot, counted whether or not that slot was kept.
        double carry = 0;
        for (int i = 1; i <= PATH; i++) {
            double dx = px[i] - px[i - 1], dz = pz[i] - pz[i - 1];
            double len = Math.hypot(dx, dz);
            // Segment too short to reach the next slot: add its length and move to the next
            // segment.
            if (len < MARKER_STEP - carry) { carry += len; continue; }
            // The first slot sits MARKER_STEP - carry into the segment. Example: carry 2 and len
            // 10 put slots at 4 and 10 along it, leaving carry 0.
            for (double d = MARKER_STEP - carry; d <= len; d += MARKER_STEP) {
                double at = d / len;
                double mx = Mth.lerp(at, px[i - 1], px[i]), mz = Mth.lerp(at, pz[i - 1], pz[i]);
                // Slots within 12 blocks of the hall centre or within LIFT_ROOM of the lift are
                // dropped.
                if (Math.hypot(mx - sx, mz - sz) > DISC * 1.2 && Math.hypot(mx - ex, mz - ez) > LIFT_ROOM)
                    lit.add(pack(Mth.floor(mx), Mth.floor(mz)));
                carry = len - d;
            }
        }
        long[] marks = new long[lit.size()];
        for (int i = 0; i < marks.length; i++) marks[i] = lit.get(i);
        return new Layout(rx, rz, cx, cz, seed, angle, reach, ex, ez, kx, kz, px, pz, marks);
    }

    /**
     * x goes in the high 32 bits and z in the low 32; masking z keeps its sign bits from
     * overwriting x. Marker keys and column lookups both use this.
     */
    static long pack(int x, int z) { return ((long) x << 32) | (z & 0xffffffffL); }
    /** 64-bit mixing shared by cell hashing and per-world region seeds. */
    static long mix(long h, long x, long z) {
        // Each coordinate is multiplied by an odd constant and xored in, then xor-shift and
        // multiply rounds spread every input bit across the output.
        h ^= x * 0x9e3779b97f4a7c15L;
        h ^= z * 0xc2b2ae3d27d4eb4fL;
        h = (h ^ (h >>> 30)) * 0xbf58476d1ce4e5b9L;
        h = (h ^ (h >>> 27)) * 0x94d049bb133111ebL;
        return h ^ (h >>> 31);
    }

    static double unit(long seed, long x, long y, long z) {
        long h = seed
            ^ x * 0x9e3779b97f4a7c15L
            ^ y * 0xd6e8feb86659fd93L
            ^ z * 0xc2b2ae3d27d4eb4fL;
        // Mixing with zero coordinates applies only the scrambling rounds to the combined hash.
        h = mix(h, 0, 0);
        // The top 53 bits scaled by 2^-53 give a double in [0, 1); 1.0 itself is never returned.
        return (h >>> 11) * (1.0 / (1L << 53));
    }

    /**
     * Cubic ease 3t^2 - 2t^3: 0 at 0, 1 at 1 and flat at both ends, so blends have no creases at
     * lattice lines.
     */
    private static double ease(double t) { return t * t * (3 - 2 * t); }
    /**
     * Maps v from a..b onto 0..1 with easing, clamped outside; a must differ from b. Example:
     * smoothstep(18, 28, 23) = ease(.5) = .5.
     */
    static double smoothstep(double a, double b, double v) {
        return ease(Mth.clamp((v - a) / (b - a), 0, 1));
    }

    /**
     * Value noise in [0, 1): random values at lattice points cell blocks apart, blended with eased
     * bilinear weights. Indices wrap at TILE / cell so the field repeats every TILE blocks; cell
     * must divide TILE, as 128, 64 and 32 do here.
     */
    static double noise(long seed, double x, double z, int cell) {
        int period = TILE / cell;
        double gx = x / cell, gz = z / cell;
        int x0 = Mth.floor(gx), z0 = Mth.floor(gz);
        double u = ease(gx - x0), v = ease(gz - z0);
        int ax0 = Math.floorMod(x0, period), ix1 = Math.floorMod(x0 + 1, period);
        int az0 = Math.floorMod(z0, period), az1 = Math.floorMod(z0 + 1, period);
        double a = Mth.lerp(u, unit(seed, ax0, 0, az0), unit(seed, ix1, 0, az0));
        double b = Mth.lerp(u, unit(seed, ax0, 0, az1), unit(seed, ix1, 0, az1));
        return Mth.lerp(v, a, b);
    }

    /**
     * Three-dimensional form: x and z wrap as in the 2D version, while y has its own cell size and
     * is not wrapped, so it never repeats vertically. u, v and w weight x, y and z.
     */
    static double noise(long seed, double x, double y, double z, int xzCell, int yCell) {
        int period = TILE / xzCell;
        double gx = x / xzCell, gy = y / yCell, gz = z / xzCell;
        int x0 = Mth.floor(gx), y0 = Mth.floor(gy), z0 = Mth.floor(gz);
        double u = ease(gx - x0), v = ease(gy - y0), w = ease(gz - z0);
        int ax0 = Math.floorMod(x0, period), ix1 = Math.floorMod(x0 + 1, period);
        int az0 = Math.floorMod(z0, period), az1 = Math.floorMod(z0 + 1, period);
        double c00a = Mth.lerp(u, unit(seed, ax0, y0, az0), unit(seed, ix1, y0, az0));
        double c00b = Mth.lerp(u, unit(seed, ax0, y0, az1), unit(seed, ix1, y0, az1));
        double c01a = Mth.lerp(u, unit(seed, ax0, y0 + 1, az0), unit(seed, ix1, y0 + 1, az0));
        double c01b = Mth.lerp(u, unit(seed, ax0, y0 + 1, az1), unit(seed, ix1, y0 + 1, az1));
        return Mth.lerp(v, Mth.lerp(w, c00a, c00b), Mth.lerp(w, c01a, c01b));
    }

    // ---- per-column geometry
    static final class Column {
        Layout layout; int x, z; double lx, lz, open, floor, span, mound, drip;
        double pillar = Double.MAX_VALUE, pillarRadius;
        double hallDistance, liftDistance, coreDistance;
        boolean marker, structure; byte cluster;
    }

    static Column column(long seed, int x, int z) {
        return column(layoutAt(seed, x, z), x, z);
    }

    static Column column(Layout l, int x, int z) {
        Column c = new Column();
        c.layout = l; c.x = x; c.z = z;
        double fx = x + .5, fz = z + .5;
        long seed = l.seed;
        c.lx = fx - l.cx;
        c.lz = fz - l.cz;

        // Domain warp: openness is sampled at a point shifted up to 14 blocks on each axis, which
        // bends the cave outlines.
        double wx = c.lx + 28 * (noise(seed + 1, c.lx, c.lz, 128) - .5);
        double wz = c.lz + 28 * (noise(seed + 2, c.lx, c.lz, 128) - .5);
        // The weights sum to 1, so open stays in [0, 1) until structures override it.
        double open = .55 * noise(seed + 3, wx, wz, 128)
            + .30 * noise(seed + 4, wx, wz, 64)
            + .15 * noise(seed + 5, wx, wz, 32);

        // Floor height ranges about 61 to 69.5 and the floor-to-ceiling gap about 10 to 42 before
        // the rooms reshape them.
        double floor = 61 + 6 * noise(seed + 6, c.lx, c.lz, 128) + 2.5 * noise(seed + 7, c.lx, c.lz, 32);
        double span = 10 + 24 * noise(seed + 8, c.lx, c.lz, 128)
            + 8 * noise(seed + 9, c.lx, c.lz, 64);

        c.hallDistance = Math.hypot(fx - (l.cx + .5), fz - (l.cz + .5));
        c.liftDistance = Math.hypot(fx - l.ex, fz - l.ez);
        c.coreDistance = Math.hypot(fx - l.kx, fz - l.kz);
        // hall is 1 within HALL of the centre and fades to 0 at 28 blocks; lift fades from 9.5 to
        // 14.5, tunnel from 3.6 to 6.5 blocks off the path.
        double hall = 1 - smoothstep(HALL, HALL + 10, c.hallDistance);
        double lift = 1 - smoothstep(LIFT_ROOM, LIFT_ROOM + 5, c.liftDistance);
        double tunnel = 1 - smoothstep(3.6, 6.5, pathDistance(l, fx, fz));
        double force = Math.max(hall, Math.max(lift, tunnel));
        // influence reaches further (34 and 22.5 blocks) than force, so the levelled floor extends
        // past the forced opening.
        double influence = Math.max(1 - smoothstep(HALL, HALL + 16, c.hallDistance),
            1 - smoothstep(LIFT_ROOM, LIFT_ROOM + 13, c.liftDistance));
        // Near the hall, lift and tunnel the cave is forced open and the floor levelled.
        c.open = Mth.lerp(force, open, 1.25);
        c.floor = Mth.lerp(influence, floor, 65);
        // Dome gap of 26 at the hall centre, easing to 18 at HALL and beyond.
        double dome = 26 - 8 * Math.pow(Math.min(1, c.hallDistance / HALL), 2);
        span = Mth.lerp(hall, span, dome);
        span = Mth.lerp(lift, span, 11);
        // Along the tunnel, away from the rooms, the gap is raised to at least 8 blocks; inside
        // the rooms the factor is 0 and span is kept.
        c.span = Mth.lerp(tunnel * (1 - Math.max(hall, lift)), span, Math.max(span, 8));
        // Structure columns get no spikes, pillars or crystal veins.
        c.structure = force > .02 || c.coreDistance < DISC + 15 || c.liftDistance < 14.5;

        // Spikes only in clearly open columns.
        if (!c.structure && c.open > .6) spikes(c, seed);
        if (!c.structure) pillar(c, seed);
        // Clusters stay out of the hall and lift rooms but may grow along the tunnel.
        if (!c.structure || (force > .02 && c.hallDistance > DISC + 2 && c.liftDistance > DISC + .5))
            cluster(c, seed);

        long key = pack(x, z);
        // Linear scan of all markers for every column.
        for (long mark : l.markers) if (mark == key) { c.marker = true; break; }
        return c;
    }

    /** Distance from a point to the lift path polyline. */
    private static double pathDistance(Layout l, double x, double z) {
        double best = Double.MAX_VALUE;
        for (int i = 1; i < l.px.length; i++) {
            double ax = l.px[i - 1], az = l.pz[i - 1];
            double bx = l.px[i] - ax, bz = l.pz[i] - az;
            double d = ((x - ax) * bx + (z - az) * bz) / (bx * bx + bz * bz + 1.0e-9);
            double u = Mth.clamp(d, 0, 1);
            best = Math.min(best, Math.hypot(x - ax - bx * u, z - az - bz * u));
        }
        return best;
    }

    /**
     * Spikes sit on an 8-block lattice, one per cell with chance .42, centred 1 to 7 blocks in
     * with radius 1.1 to 2.8, so only the 3x3 nearby cells can reach a column. Half rise as mounds
     * capped at 40% of span, half hang as drips capped at 50%; overlaps keep the largest. Example:
     * height 9, radius 2, column 1 block off gives 9 * 0.5^1.3, about 3.7.
     */
    private static void spikes(Column c, long seed) {
        if (c.span < 12) return;
        int gx = Mth.floor(c.lx / 8), gz = Mth.floor(c.lz / 8), period = TILE / 8;
        for (int i = gx - 1; i <= gx + 1; i++) for (int k = gz - 1; k <= gz + 1; k++) {
            int ix = Math.floorMod(i, period), iz = Math.floorMod(k, period);
            if (unit(seed + 40, ix, 0, iz) > .42) continue;
            double sx = i * 8 + 1 + unit(seed + 41, ix, 0, iz) * 6;
            double sz = k * 8 + 1 + unit(seed + 42, ix, 0, iz) * 6;
            double r = 1.1 + unit(seed + 43, ix, 0, iz) * 1.7;
            double d = Math.hypot(c.lx - sx, c.lz - sz);
            if (d >= r) continue;
            double height = 3 + unit(seed + 44, ix, 0, iz) * 9;
            double reach = height * Math.pow(1 - d / r, 1.3);
            if (unit(seed + 45, ix, 0, iz) < .5) c.mound = Math.max(c.mound, Math.min(reach, c.span * .4));
            else c.drip = Math.max(c.drip, Math.min(reach, c.span * .5));
        }
    }

    /**
     * Pillars sit on a 64-block lattice with chance .32 per cell, centre 12 to 52 blocks into the
     * cell, radius 2.5 to 5.5; the nearest covering pillar wins, and only where span exceeds 16.
     */
    private static void pillar(Column c, long seed) {
        int gx = Mth.floor(c.lx / 64), gz = Mth.floor(c.lz / 64), period = TILE / 64;
        for (int i = gx - 1; i <= gx + 1; i++) for (int k = gz - 1; k <= gz + 1; k++) {
            int ix = Math.floorMod(i, period), iz = Math.floorMod(k, period);
            if (unit(seed + 50, ix, 0, iz) > .32) continue;
            double sx = i * 64 + 12 + unit(seed + 51, ix, 0, iz) * 40;
            double sz = k * 64 + 12 + unit(seed + 52, ix, 0, iz) * 40;
            double r = 2.5 + unit(seed + 53, ix, 0, iz) * 3.0;
            double d = Math.hypot(c.lx - sx, c.lz - sz);
            if (d < r && d < c.pillar && c.span > 16) { c.pillar = d; c.pillarRadius = r; }
        }
    }

    /**
     * One candidate block per 8-block cell, with cells shifted by 4 so the candidate lies from
     * gx*8-4 to gx*8+3; a cell has one with chance .34, and 60% of them stand up, the rest hang.
     */
    private static void cluster(Column c, long seed) {
        int gx = Mth.floor((c.lx + 4) / 8), gz = Mth.floor((c.lz + 4) / 8), period = TILE / 8;
        int ix = Math.floorMod(gx, period), iz = Math.floorMod(gz, period);
        if (unit(seed + 60, ix, 0, iz) > .34) return;
        int sx = gx * 8 - 4 + (int) (unit(seed + 61, ix, 0, iz) * 8);
        int sz = gz * 8 - 4 + (int) (unit(seed + 62, ix, 0, iz) * 8);
        if (Mth.floor(c.lx) != sx || Mth.floor(c.lz) != sz) return;
        c.cluster = unit(seed + 63, ix, 0, iz) < .6 ? CLUSTER_UP : CLUSTER_DOWN;
    }

    // ---- materials
    static byte material(Column c, int y) {
        Layout l = c.layout;
        if (y <= 0 || y >= 255) return ROCK;

        // Core chamber: an elliptic dome over a tiled floor, wrapped in a tile and crystal shell.
        double rr = c.coreDistance / CHAMBER_RADIUS;
        if (rr < 1.2 && y >= CHAMBER_GROUND - 1) {
            double h = (y + .5 - (CHAMBER_GROUND + 1)) / CHAMBER_HEIGHT;
            // Below floor level only the horizontal part counts. Example at the core centre: y 169
            // gives h about .97 and air, while y 170 gives q about 1.05 and falls in the shell.
            double q = rr * rr + (h > 0 ? h * h : 0);
            if (y > CHAMBER_GROUND && q < 1) return AIR;
            // Floor layers out to 1.05 radii; the shaft stays open through them so the lift
            // reaches the chamber.
            if (y <= CHAMBER_GROUND && rr < 1.05) {
                if (c.liftDistance < SHAFT) return AIR;
                // crystal ring in the chamber floor
                if (y == CHAMBER_GROUND && Math.abs(c.coreDistance - DISC * 1.25) < .6) return CRYSTAL;
                return TILES;
            }
            if (q < 1.3 && y > CHAMBER_GROUND)
                return noise(l.seed + 70, c.lx, y, c.lz, 8, 8) > .8 ? CRYSTAL : TILES;
        }

        // Checked before the cave rules, so the shaft cuts through whatever rock the noise would
        // give.
        if (c.liftDistance < SHAFT && y > GROUND && y <= CHAMBER_GROUND) return AIR;
        // Shaft air is returned first, so only the ring 4.5 to 5.7 blocks out gets lining.
        if (c.liftDistance < SHAFT + 1.2 && y >= LINING && y < CHAMBER_GROUND)
            return (y - LINING) % 11 == 10 ? CRYSTAL : TILES;

        // Hall floor: tiles inside DISC, crystal from 10 to 10.9.
        if (y == GROUND && c.hallDistance < 10.9)
            return c.hallDistance >= DISC ? CRYSTAL : TILES; // the outer ring is crystal
        // Lift floor: crystal where the distance is 4.5 to 5.5, tiles elsewhere.
        if (y == GROUND && c.liftDistance < LIFT_ROOM)
            return Math.abs(c.liftDistance - SHAFT - .5) < .5 ? CRYSTAL : TILES;

        double s = shape(c, y);
        // closed columns pull floor and ceiling together
        double shear = (1 - s) * .5 * c.span;
        // With s 1 the gap runs floor to floor + span; with s 0 floor and ceiling meet mid-gap and
        // the column is solid. Example: floor 65, span 20, s 1 gives air for y 65 to 84.
        double floor = c.floor + shear + c.mound;
        double ceiling = c.floor + c.span - shear - c.drip;
        double submerged = y + .5;
        if (submerged < floor || submerged >= ceiling)
            return vein(c, y, s) ? CRYSTAL : ROCK;

        if (c.pillar < c.pillarRadius) {
            // Pillars are narrowest at mid-height.
            double t = Mth.clamp((submerged - c.floor) / c.span, 0, 1);
            // At mid-gap the solid radius shrinks to 55% of the pillar radius.
            if (c.pillar < c.pillarRadius * (1 - .45 * Math.sin(Math.PI * t))) return ROCK;
        }
        return AIR;
    }

    private static double shape(Column c, int y) {
        // Clearly open or clearly closed columns skip the noise.
        if (c.open >= .6599999999999999) return 1;
        if (c.open <= .39) return 0;
        double level = c.open + .12 * (noise(c.layout.seed + 20, c.lx, y, c.lz, 16, 8) - .5);
        return smoothstep(.45, .6, level);
    }

    private static boolean vein(Column c, int y, double s) {
        // Crystal veins only in ordinary cave rock between y 45 and 125.
        if (c.structure || s <= 0 && c.open < .4 || c.open > .7 || y < 45 || y > 125) return false;
        return noise(c.layout.seed + 30, c.lx, y, c.lz, 8, 8) > .84;
    }

    /** Materials of one column, with marker crystals and clusters placed. */
    static byte[] fill(Column c) {
        byte[] m = new byte[256];
        for (int y = 0; y < 256; y++) m[y] = (byte) material(c, y);

        // Scanning up from 40, the top of the first solid block under air becomes crystal.
        if (c.marker) for (int y = 40; y < 130; y++) {
            if (m[y] == AIR && m[y - 1] != AIR) { m[y - 1] = CRYSTAL; break; }
        }
        // A standing cluster takes the first air block above rock.
        if (c.cluster == CLUSTER_UP) for (int y = 40; y < 130; y++) {
            if (m[y] == AIR && m[y - 1] == ROCK) { m[y] = CLUSTER_UP; break; }
        }
        else if (c.cluster == CLUSTER_DOWN) for (int y = 130; y > 40; y--) {
            // A hanging cluster, scanned down from 130, needs rock above and air below.
            if (m[y] == AIR && m[y + 1] == ROCK && m[y - 1] == AIR) { m[y] = CLUSTER_DOWN; break; }
        }
        return m;
    }

    /** The material at any block position. */
    public static byte at(long seed, int x, int y, int z) {
        // Builds the column and all 256 layers for one block; y outside 0..255 is clamped, which
        // gives rock.
        return fill(column(seed, x, z))[Mth.clamp(y, 0, 255)];
    }

    public static List<String> describe(Layout l) {
        // Lift coordinates are cast to int, while core coordinates are rounded.
        return List.of("hall " + l.cx + "," + l.cz,
            "lift " + (int) l.ex + "," + (int) l.ez + " (" + Math.round(l.reach) + " blocks)",
            "core " + Math.round(l.kx) + "," + Math.round(l.kz));
    }
}
