package dev.arcana.magic.cosmos;

import dev.arcana.magic.realms.MoonContent;
import dev.arcana.magic.realms.SpaceTravel;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * The map of the void between Earth and the Moon.
 *
 * <p>Asteroids are rolled per 32³ "cell": the 64-bit hash of (cell, world seed) decides whether
 * there is a rock there and exactly which one, so every chunk can decide, with no communication
 * with its neighbours, which of the nearby rocks reach into it. The density of the belt rises and
 * thins along the route by 1-D value noise, so there are fields to fly through and barren
 * stretches between them. Blocks are a pure function of coordinates too: a big rock holds the
 * rarest ore in its core with basalt around it, a small one is plain rubble.
 *
 * <p>The route is the straight line from Earth to the Moon. Asteroids are kept out of the two
 * orbit arrival points and away from both bodies.
 */
public final class SpaceAsteroids {
    /** Cell edge in blocks; each cell holds at most one rock. */
    public static final int CELL = 32;
    /** Cap on {@link Asteroid#radius}. */
    public static final int MAX_RADIUS = CELL / 2 - 1;
    /** Rocks at least this big get an ore core. */
    public static final int BIG = 10;
    /** How far around a block box the cell scan looks for rock centres. */
    static final int REACH = 22;

    /** Radius of the belt around the route; no rock lies further out than this. */
    public static final double TUBE = 220.0;

    /** Clearance kept between rocks and the two orbit arrival points. */
    public static final double CLEAR = 110.0;

    /** Direction of the route, Earth to Moon. */
    static final Vec3 DIR = SpaceTravel.MOON.subtract(SpaceTravel.EARTH).normalize();
    /** The belt starts 1200 blocks out from Earth… */
    static final Vec3 START = SpaceTravel.EARTH.add(DIR.scale(1200.0));
    /** …and ends 420 blocks short of the Moon. */
    static final Vec3 END = SpaceTravel.MOON.subtract(DIR.scale(420.0));
    static final double LENGTH = END.subtract(START).length();

    // ── rock kinds ────────────────────────────────────────────────────────────────────────────
    public static final int STONE = 0;   // stone flecked with moonsilver
    public static final int BASALT = 1;  // basalt flecked with meteoric iron
    public static final int ICE = 2;     // comet ice with basalt inclusions

    /**
     * One rock of the belt. Radius in blocks; the axis scales make it a lumpy blob rather than a
     * sphere, {@code seed} feeds the block math, and {@code kind} picks its material.
     */
    public record Asteroid(double x, double y, double z, double radius, int kind, long seed,
                           double sx, double sy, double sz) {
        public boolean big() {
            return radius >= BIG;
        }
    }

    private SpaceAsteroids() {}

    // ── coordinate hashing ────────────────────────────────────────────────────────────────────

    static long hash(long seed, long cx, long cy, long cz) {
        // Mixes the world seed and cell coordinates with odd multipliers, then applies the
        // SplitMix64 finaliser steps; overflow wraps on purpose. Changing any constant reshuffles
        // every rock in existing worlds.
        long h = seed * 0x9E3779B97F4A7C15L + cx * 0xC2B2AE3D27D4EB4FL
                + cy * 0x165667B19E3779F9L + cz * 0x27D4EB2F165667C5L;
        h = (h ^ (h >>> 30)) * 0xBF58476D1CE4E5B9L;
        h = (h ^ (h >>> 27)) * 0x94D049BB133111EBL;
        return h ^ (h >>> 31);
    }

    /** {@code [0,1)} from a 64-bit lane — 53 bits, like {@code RandomSource#nextDouble}. */
    static double unit(long seed, long cx, long cy, long cz) {
        // The top 53 bits times 2^-53 land in [0,1) and never reach 1, so a check like unit < 1
        // always passes.
        return (hash(seed, cx, cy, cz) >>> 11) * (1.0 / (1L << 53));
    }

    static double smooth(double edge0, double edge1, double v) {
        // Callers keep edge0 below edge1. Values are clamped to 0 before edge0 and to 1 after
        // edge1, with a smoothstep in between.
        double t = Math.clamp((v - edge0) / (edge1 - edge0), 0.0, 1.0);
        return t * t * (3 - 2 * t);
    }

    // ── the route ─────────────────────────────────────────────────────────────────────────────

    /** Progress along the belt, 0 at its start, 1 at its end. */
    public static double along(double x, double y, double z) {
        // DIR is a unit vector, so this is the projection onto the route scaled by LENGTH. It
        // gives 0 at START and 1 at END, and goes negative or above 1 beyond the belt's ends.
        return (x - START.x) * DIR.x / LENGTH + (y - START.y) * DIR.y / LENGTH
                + (z - START.z) * DIR.z / LENGTH;
    }

    /** Distance from the nearest point of the route, with progress clamped into the belt. */
    public static double offRoute(double x, double y, double z) {
        // Clamping makes the belt a capsule: past either end, distance is measured to the end
        // point itself.
        double t = Math.clamp(along(x, y, z), 0.0, 1.0);
        double px = START.x + (END.x - START.x) * t;
        double py = START.y + (END.y - START.y) * t;
        double pz = START.z + (END.z - START.z) * t;
        return Math.sqrt((x - px) * (x - px) + (y - py) * (y - py) + (z - pz) * (z - pz));
    }

    /**
     * The route's height above a column, found by projecting onto the route in X/Z alone.
     * Generation scans a window around this height instead of the full build height.
     */
    public static double routeY(double x, double z) {
        // flat is the squared horizontal part of DIR. The X/Z dot product grows by LENGTH * flat
        // per unit of progress, hence the divisor.
        double flat = DIR.x * DIR.x + DIR.z * DIR.z;
        double t = Math.clamp(((x - START.x) * DIR.x + (z - START.z) * DIR.z) / (LENGTH * flat),
                0.0, 1.0);
        return START.y + (END.y - START.y) * t;
    }

    /** Horizontal distance from the route in X/Z alone. */
    public static double offRouteFlat(double x, double z) {
        double flat = DIR.x * DIR.x + DIR.z * DIR.z;
        double t = Math.clamp(((x - START.x) * DIR.x + (z - START.z) * DIR.z) / (LENGTH * flat),
                0.0, 1.0);
        double px = START.x + (END.x - START.x) * t;
        double pz = START.z + (END.z - START.z) * t;
        return Math.hypot(x - px, z - pz);
    }

    // ── the fields: denser patches, barer stretches, by smooth 1-D value noise in progress ────

    private static double fields(long seed, double t) {
        // Knot values depend only on the knot index, so neighbouring 900-block spans share their
        // end knot and the field stays continuous.
        double u = t * LENGTH / 900.0; // one knot every 900 blocks along the route
        long i = (long) Math.floor(u);
        double f = u - i;
        f = f * f * (3 - 2 * f); // smoothstep between knots
        // seed + 51 keeps this lane apart from the presence (seed + 1) and shape (seed + 2)
        // hashes.
        return unit(seed + 51, i, 0, 0) * (1 - f) + unit(seed + 51, i + 1, 0, 0) * f;
    }

    /** Per-cell rock chance: the field, plus a ramp so the far end is always a field. */
    public static double density(long seed, double x, double y, double z) {
        double t = along(x, y, z);
        if (t < 0 || t > 1) return 0;
        double off = offRoute(x, y, z);
        if (off > TUBE) return 0;
        // Noise below 0.38 gives no field and above 0.60 a full one. Progress from 0.82 to 0.97
        // forces a full field regardless. At t = 1 on the route, the chance is 0.80 * 1.0 = 0.80;
        // at t = 0 it is at most 0.24. The edge fade runs from 77 blocks (0.35 * TUBE) out to 220.
        double field = Math.max(smooth(0.38, 0.60, fields(seed, t)), smooth(0.82, 0.97, t));
        // Thicker towards the Moon, thinning out towards the edge of the belt.
        return 0.80 * (0.30 + 0.70 * t) * field * (1 - smooth(TUBE * 0.35, TUBE, off));
    }

    // ── rocks ────────────────────────────────────────────────────────────────────────────────

    /** The rock in cell {@code (cx,cy,cz)} — identical no matter which chunk asks. */
    @Nullable
    public static Asteroid in(long seed, int cx, int cy, int cz) {
        // Density is sampled at the cell centre, so presence is one decision per cell, whatever
        // chunk asks.
        double centreX = (cx + 0.5) * CELL;
        double centreY = (cy + 0.5) * CELL;
        double centreZ = (cz + 0.5) * CELL;
        double chance = density(seed, centreX, centreY, centreZ);
        if (chance <= 0 || unit(seed + 1, cx, cy, cz) >= chance) return null;
        // Every later per-rock value comes from s, each on its own lane (1 to 10).
        long s = hash(seed + 2, cx, cy, cz);
        // Most rocks are small; a rare few are big, from 2.5% at the start of the route to 4.5%
        // at its end.
        double size = unit(s, 1, 0, 0);
        boolean big = unit(s, 2, 0, 0) < 0.025 + 0.02 * Math.clamp(along(centreX, centreY, centreZ), 0, 1);
        // Big radii lie in [10,15). Small radii lie in [2.5,9.8), so a small rock never counts as
        // big(). For example, size 0.5 gives 2.5 + 7.3 * 0.38 ≈ 5.3.
        double radius = big ? BIG + unit(s, 3, 0, 0) * 5 : 2.5 + 7.3 * Math.pow(size, 1.4);
        // The centre stays inside the cell so a rock is listed by exactly one cell.
        double slack = Math.max(0, CELL - 2 * radius);
        // The centre ranges over [cell start + r, cell end - r), so the sphere fits in the cell. A
        // radius-15 rock has only 2 blocks of slack.
        double x = cx * CELL + radius + unit(s, 4, 0, 0) * slack;
        double y = cy * CELL + radius + unit(s, 5, 0, 0) * slack;
        double z = cz * CELL + radius + unit(s, 6, 0, 0) * slack;
        // Keeps the whole rock inside the 0–768 generation range with a small margin.
        if (y - radius < 4.0 || y + radius > 760.0) return null;
        for (boolean end : new boolean[] {false, true}) {
            if (SpaceTravel.orbitArrival(end).distanceTo(new Vec3(x, y, z)) < CLEAR + radius) return null;
        }
        // The tube can bulge toward Earth or the Moon near the belt's ends, so the bodies get
        // their own clearance.
        if (SpaceTravel.EARTH.distanceTo(new Vec3(x, y, z)) < 1000.0 + radius
                || SpaceTravel.MOON.distanceTo(new Vec3(x, y, z)) < 360.0 + radius) return null;
        // Big rocks: 55% basalt, 45% stone. Small rocks: 55% stone, 30% basalt, 15% ice.
        double pick = unit(s, 7, 0, 0);
        // Kind: big rocks are basalt or stone; small rocks are stone, basalt or ice.
        int kind = big ? (pick < 0.55 ? BASALT : STONE)
                : (pick < 0.55 ? STONE : pick < 0.85 ? BASALT : ICE);
        // The Y scale (0.7–1.05) averages below the X/Z scales (0.8–1.2), so rocks tend to be
        // flattened.
        return new Asteroid(x, y, z, radius, kind, s,
                0.8 + unit(s, 8, 0, 0) * 0.4,
                0.7 + unit(s, 9, 0, 0) * 0.35,
                0.8 + unit(s, 10, 0, 0) * 0.4);
    }

    /**
     * Rocks whose reach overlaps the block box [min,max]. The reach covers the noise lobes
     * {@link #block} can push past the radius.
     */
    public static List<Asteroid> near(long seed, int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        // REACH 22 covers the largest rock reach, 15 * 1.45 = 21.75. The loops are ordered X, Z,
        // then Y, and fill draws rocks in this order, so a later rock overwrites an earlier one
        // where they overlap.
        var out = new ArrayList<Asteroid>();
        for (int cx = Math.floorDiv(minX - REACH, CELL); cx <= Math.floorDiv(maxX + REACH, CELL); cx++)
            for (int cz = Math.floorDiv(minZ - REACH, CELL); cz <= Math.floorDiv(maxZ + REACH, CELL); cz++)
                for (int cy = Math.floorDiv(minY - REACH, CELL); cy <= Math.floorDiv(maxY + REACH, CELL); cy++) {
                    Asteroid a = in(seed, cx, cy, cz);
                    double reach = a == null ? 0 : a.radius() * 1.45;
                    // The +1 treats max as a whole block that extends to max + 1.
                    if (a != null &&
                            a.x() + reach >= minX && a.x() - reach <= maxX + 1 &&
                            a.y() + reach >= minY && a.y() - reach <= maxY + 1 &&
                            a.z() + reach >= minZ && a.z() - reach <= maxZ + 1) out.add(a);
                }
        return out;
    }

    // ── the shell: smooth 3D value noise decides which blocks are rock ─────────────────────────

    private static double lumps(long seed, double x, double y, double z) {
        // This is trilinear value noise on the integer lattice, smoothstepped per axis; results
        // lie in [0,1).
        long ix = (long) Math.floor(x), iy = (long) Math.floor(y), iz = (long) Math.floor(z);
        double fx = x - ix, fy = y - iy, fz = z - iz;
        fx = fx * fx * (3 - 2 * fx);
        fy = fy * fy * (3 - 2 * fy);
        fz = fz * fz * (3 - 2 * fz);
        double c000 = unit(seed, ix, iy, iz), c100 = unit(seed, ix + 1, iy, iz);
        double c010 = unit(seed, ix, iy + 1, iz), c110 = unit(seed, ix + 1, iy + 1, iz);
        double c001 = unit(seed, ix, iy, iz + 1), c101 = unit(seed, ix + 1, iy, iz + 1);
        double c011 = unit(seed, ix, iy + 1, iz + 1), c111 = unit(seed, ix + 1, iy + 1, iz + 1);
        double lower = (c000 * (1 - fx) + c100 * fx) * (1 - fy) + (c010 * (1 - fx) + c110 * fx) * fy;
        double upper = (c001 * (1 - fx) + c101 * fx) * (1 - fy) + (c011 * (1 - fx) + c111 * fx) * fy;
        return lower * (1 - fz) + upper * fz;
    }

    /** The block at {@code (x,y,z)} for a rock, or null for vacuum. */
    @Nullable
    public static BlockState block(Asteroid a, int x, int y, int z) {
        // Sampling at the block centre, then dividing by the axis scales, stretches the rock.
        double dx = (x + 0.5 - a.x) / a.sx, dy = (y + 0.5 - a.y) / a.sy, dz = (z + 0.5 - a.z) / a.sz;
        double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // The edge is at most 1.14 * radius, so this cull never drops a rock block. Stretched by
        // up to 1.2, that is 1.37 * radius in world space, which stays inside near's 1.45 reach.
        if (d > a.radius * 1.3) return null; // cheap cull before the noise
        // The floor of 2.2 stops small rocks getting noise finer than about two blocks.
        double scale = Math.max(2.2, a.radius * 0.55);
        double edge = a.radius * (0.74 + 0.40 * lumps(a.seed, x / scale, y / scale, z / scale));
        if (d > edge) return null;
        // This can exceed 1, up to 1.14, in outward lobes.
        double core = d / a.radius; // 0 at the centre, 1 at the rind
        double speck = unit(a.seed + 13, x, y, z);
        // Big rocks hold the rare things: starcore in the very centre, basalt around it,
        // meteoric iron flecks further out.
        if (a.big()) {
            // For example, at radius 12 the starcore is under 1.32 blocks from the centre and the
            // basalt under 3.12. Blocks further out fall through to the kind's own mix.
            if (core < 0.11) return CosmosContent.STARCORE_ORE.defaultBlockState();
            if (core < 0.26) return MoonContent.BASALT.defaultBlockState();
            if (core < 0.70 && speck < 0.04) return CosmosContent.METEORIC_IRON_ORE.defaultBlockState();
        }
        return switch (a.kind) {
            // Basalt with meteoric iron flecks inside.
            case BASALT -> core < 0.75 && speck < 0.03 ? CosmosContent.METEORIC_IRON_ORE.defaultBlockState()
                    : MoonContent.BASALT.defaultBlockState();
            // Comet ice with the odd basalt inclusion.
            case ICE -> speck < 0.09 ? MoonContent.BASALT.defaultBlockState()
                    : CosmosContent.COMET_ICE.defaultBlockState();
            // Also covers STONE and any other kind value.
            default -> core < 0.80 && speck < 0.05 ? CosmosContent.MOONSILVER_ORE.defaultBlockState()
                    : speck > 0.93 ? MoonContent.BASALT.defaultBlockState()
                    : MoonContent.STONE.defaultBlockState();
        };
    }
}
