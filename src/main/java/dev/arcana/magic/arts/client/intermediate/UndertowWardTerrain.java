package dev.arcana.magic.arts.client.intermediate;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

final class UndertowWardTerrain implements UndertowWardShapes.Heights {
    static final int RING = 72;
    private static final int KEEP = 8;
    private static final Map<UUID, UndertowWardTerrain> CACHE = new LinkedHashMap<>();
    private final int half;
    private final int size;
    private final float[] top;
    private final int[] stamp;
    private int build;
    private long builtAt = Long.MIN_VALUE;
    private double cx = Double.NaN, cy, cz, r, probe;
    private int x0, z0;
    /** Floor height under the centre, or NaN when none is found. */
    double centerTop = Double.NaN;
    /** Floor height at the foot of each ring bearing, and the foot radius there. */
    final double[] footTop = new double[RING], foot = new double[RING];

    private UndertowWardTerrain(int half) {
        this.half = half;
        this.size = 2 * half + 1;
        this.top = new float[size * size];
        this.stamp = new int[size * size];
    }

    static UndertowWardTerrain of(UUID id, Vec3 world, double radius) {
        ClientLevel level = Minecraft.getInstance().level;
        long tick = level == null ? 0 : level.getGameTime();
        // Grid half-width covers the sphere plus a margin, capped at 40; e.g. radius 10 gives
        // ceil(16.5) = 17, a 35 by 35 grid.
        int half = Math.min(40, (int) Math.ceil(radius * 1.35 + 3));
        UndertowWardTerrain t = CACHE.get(id);
        // A cached grid is reused unless it is too small for the new radius; a grid that is too
        // large is kept as is.
        if (t == null || t.half < half) {
            // At most KEEP wards are cached; a new id evicts the oldest inserted entry, since the
            // map keeps insertion order.
            if (t == null && CACHE.size() >= KEEP) CACHE.remove(CACHE.keySet().iterator().next());
            CACHE.put(id, t = new UndertowWardTerrain(half));
        }
        // Re-read the floor every ten ticks, and whenever the centre or radius changes.
        if (tick / 10 != t.builtAt / 10 || tick < t.builtAt
                || Math.abs(world.x - t.cx) > 1e-4 || Math.abs(world.y - t.cy) > 1e-4 || Math.abs(world.z - t.cz) > 1e-4
                || Math.abs(radius - t.r) > 1e-6 || Double.isNaN(t.cx)) {
            t.rebuild(world, radius, tick);
        }
        return t;
    }

    private void rebuild(Vec3 world, double radius, long tick) {
        // Bumping the build number invalidates every cached cell at once; on wrap all stamps reset
        // so an old stamp never matches a new build.
        if (++build == Integer.MAX_VALUE) { build = 1; Arrays.fill(stamp, 0); }
        builtAt = tick;
        cx = world.x; cy = world.y; cz = world.z; r = radius;
        // Grid origin is the floored centre minus half, so the centre block sits at index half.
        x0 = Mth.floor(cx) - half;
        z0 = Mth.floor(cz) - half;
        // Probe a little above the centre, off the block lattice.
        probe = cy + 0.37;
        centerTop = at(cx, cz);
        // Start each bearing at the sphere's width at the centre floor's height.
        double dy0 = Double.isNaN(centerTop) ? 0 : centerTop - cy;
        for (int i = 0; i < RING; i++) {
            double a = i * Math.PI * 2 / RING, c = Math.cos(a), s = Math.sin(a);
            // Refine the crossing twice against the floor found there.
            double rad = Math.sqrt(Math.max(0, r * r - dy0 * dy0));
            for (int k = 0; k < 2; k++) {
                double h = at(cx + c * rad, cz + s * rad);
                if (Double.isNaN(h)) break;
                // Each pass averages the old guess with the sphere's width at the found floor
                // height, which damps oscillation on slopes.
                rad = 0.5 * rad + 0.5 * Math.sqrt(Math.max(0, r * r - (h - cy) * (h - cy)));
            }
            double h = at(cx + c * rad, cz + s * rad);
            footTop[i] = h;
            // Without a floor, the last refined radius is kept as the foot.
            foot[i] = Double.isNaN(h) ? rad : Math.sqrt(Math.max(0, r * r - (h - cy) * (h - cy)));
        }
    }

    @Override public double at(double x, double z) {
        // Cells are whole blocks, so any point within one block shares one cached height.
        int ix = Mth.floor(x) - x0, iz = Mth.floor(z) - z0;
        if (ix < 0 || iz < 0 || ix >= size || iz >= size) {
            // Outside the cached grid, read the floor directly.
            return UndertowWardShapes.floor(x, probe, z);
        }
        int i = ix * size + iz;
        // A cell is read from the world at most once per build.
        if (stamp[i] != build) {
            stamp[i] = build;
            // Heights are stored as float, so cached values lose precision compared with direct
            // reads.
            top[i] = (float) UndertowWardShapes.floor(x, probe, z);
        }
        return top[i];
    }

    /** Foot radius at a bearing for the given sphere radius, blended between the two
     *  nearest measured bearings. */
    double footAt(double ang, double radius) {
        // Bearing maps to a fractional slot; e.g. with 72 slots, an angle of pi/2 gives slot 18.
        double k = ang / (Math.PI * 2) * RING;
        // floorMod wraps negative and over-full angles into 0..RING-1, and j wraps past the last
        // slot to 0.
        int i = Math.floorMod((int) Math.floor(k), RING), j = (i + 1) % RING;
        double f = k - Math.floor(k);
        double g0 = footTop[i], g1 = footTop[j];
        // The foot is recomputed from the stored floor height for the given radius, so a different
        // radius needs no rebuild.
        double r0 = Double.isNaN(g0) ? foot[i]
                : Math.sqrt(Math.max(0, radius * radius - (g0 - cy) * (g0 - cy)));
        double r1 = Double.isNaN(g1) ? foot[j]
                : Math.sqrt(Math.max(0, radius * radius - (g1 - cy) * (g1 - cy)));
        return r0 + (r1 - r0) * f;
    }
}
