package dev.arcana.magic.arts.client.intermediate;

import dev.arcana.magic.arts.client.ArtsGeometry;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;

/**
 * Shared animal data for the Stampede look: per-species head anchors, the footstep counter
 * driven by the walk animation, and a per-effect track holding recent head samples,
 * footprints and dust puffs.
 */
final class StampedeTracks {

    static final int SAMPLES = 10;
    static final int PRINTS = 8;
    static final int PUFFS = 10;

    // Walk animation position units per footstep.
    static final double STRIDE = 4.715689963359041;

    static final double PRINT_LIFE = 14.0;
    static final double PUFF_LIFE = 24.0;

    /** Extra forward offset for the muzzle of non-lateral faces. */
    static final double BIAS = 0.035;

    /**
     * Where a species' head front sits, in blocks at scale 1: {@code depth} ahead of the
     * head centre, {@code up} above the eye height, eyes {@code half} to each side.
     */
    record Face(double depth, double up, double half, boolean lateral) {
    }

    static final Face COW = new Face(0.875, 0.045, 0.17, false);
    static final Face SHEEP = new Face(0.875, 0.015, 0.155, false);
    static final Face PIG = new Face(0.875, 0.08, 0.155, false);
    static final Face LLAMA = new Face(0.75, 0.1, 0.19, false);

    static final Face GOAT = new Face(0.68, 0.05, 0.165, true);
    static final Face HORSE = new Face(1.14, 0.39, 0.21, true);
    static final Face DONKEY = new Face(0.9, 0.09, 0.165, true);
    static final Face MULE = new Face(0.95, 0.08, 0.175, true);
    static final Face CAMEL = new Face(1.44, 0.32, 0.22, true);
    static final Face OTHER = new Face(0.5, 0.0, 0.15, false);

    static Face face(EntityType<?> type) {
        if (type == EntityType.COW || type == EntityType.MOOSHROOM) {
            return COW;
        } else if (type == EntityType.SHEEP) {
            return SHEEP;
        } else if (type == EntityType.PIG) {
            return PIG;
        } else if (type == EntityType.LLAMA || type == EntityType.TRADER_LLAMA) {
            return LLAMA;
        } else if (type == EntityType.GOAT) {
            return GOAT;
        } else if (type == EntityType.HORSE) {
            return HORSE;
        } else if (type == EntityType.DONKEY) {
            return DONKEY;
        } else if (type == EntityType.MULE) {
            return MULE;
        } else if (type == EntityType.CAMEL) {
            return CAMEL;
        } else {
            return OTHER;
        }
    }

    static double scale(LivingEntity e) {
        return e.getScale() * e.getAgeScale();
    }

    /** Ring buffers of recent feet and head positions, footprints and dust puffs for one effect. */
    static final class Track {

        final double[] fx = new double[SAMPLES];
        final double[] fy = new double[SAMPLES];
        final double[] fz = new double[SAMPLES];
        final double[] hx = new double[SAMPLES];
        final double[] hy = new double[SAMPLES];
        final double[] hz = new double[SAMPLES];
        final float[] hyaw = new float[SAMPLES];
        final float[] byaw = new float[SAMPLES];
        int count;
        int head;
        long tick = Long.MIN_VALUE;

        double speed;
        long steps = Long.MIN_VALUE;

        final int seed;

        Face face = OTHER;
        double k = 1.0;
        boolean dusting;

        final double[] px = new double[PRINTS];
        final double[] py = new double[PRINTS];
        final double[] pz = new double[PRINTS];
        final double[] pt = new double[PRINTS];
        final double[] ps = new double[PRINTS];
        final int[] pc = new int[PRINTS];
        int pn;

        final double[] ux = new double[PUFFS];
        final double[] uy = new double[PUFFS];
        final double[] uz = new double[PUFFS];
        final double[] ut = new double[PUFFS];
        final double[] ur = new double[PUFFS];
        final double[] uvx = new double[PUFFS];
        final double[] uvz = new double[PUFFS];
        final double[] ul = new double[PUFFS];
        final int[] uc = new int[PUFFS];
        int un;

        Track(int seed) {
            this.seed = seed;
        }

        /** The index of the sample {@code back} samples before the newest, or -1. */
        int at(int back) {
            // back must be 0 or more. The result is -1 once back reaches the number of samples
            // stored so far.
            return back < count ? Math.floorMod(head - back, SAMPLES) : -1;
        }

        void print(double x, double y, double z, double now, double size, int rgb) {
            // pn keeps counting past PRINTS. Slot pn % PRINTS overwrites the oldest print. If pn
            // overflowed, the remainder could go negative.
            int i = pn++ % PRINTS;
            px[i] = x;
            py[i] = y;
            pz[i] = z;
            pt[i] = now;
            ps[i] = size;
            pc[i] = rgb;
        }

        void puff(double x, double y, double z, double now, double size, double vx, double vz, int rgb) {
            int i = un % PUFFS;
            ux[i] = x;
            uy[i] = y;
            uz[i] = z;
            ut[i] = now;
            ur[i] = size;
            uvx[i] = vx;
            uvz[i] = vz;
            uc[i] = rgb;
            // Each puff lives 0.8 to 1.3 times PUFF_LIFE. The lifetime is seeded by the running
            // puff count, so it is repeatable for the same seed.
            ul[i] = PUFF_LIFE * (0.8 + 0.5 * StampedeTracks.hash(seed, 300 + un));
            un++;
        }
    }

    private final Map<UUID, Track> tracks = new HashMap<>();
    private long swept;

    Track get(UUID effect) {
        return tracks.get(effect);
    }

    Track track(UUID effect, int seed) {
        return tracks.computeIfAbsent(effect, k -> new Track(seed));
    }

    /**
     * At most every 40 ticks, drops tracks not sampled for over 60 ticks or sampled in the
     * future; a backward clock empties the map.
     */
    void sweep(long now) {
        // If the clock went backwards, every track is stale, so they are all dropped at once.
        if (now < swept) {
            tracks.clear();
            swept = now;
            return;
        } else if (now - swept < 40) {
            return;
        }
        swept = now;

        // Tracks whose tick lies ahead of now are also dropped. New tracks start at
        // Long.MIN_VALUE, so now - tick overflows to a negative number. A never-sampled track
        // therefore survives until its first sample.
        tracks.values().removeIf(t -> now - t.tick > 60 || t.tick > now);
    }

    void clear() {
        tracks.clear();
        swept = 0;
    }

    /**
     * Records the feet and head of {@code e} for {@code now} (once per tick however many
     * times it is called) and updates the smoothed speed. Returns how many footsteps
     * (0…3) the walk animation advanced since the last sample.
     */
    static int sample(Track t, LivingEntity e, long now) {
        // Guards against a second call in the same tick, which would otherwise push a duplicate
        // sample.
        if (t.tick == now) return 0;
        boolean first = t.count == 0;
        // Read before head advances, so prev is the last tick's slot, or -1 on the first call.
        int prev = t.at(0);

        t.tick = now;
        t.head = (t.head + 1) % SAMPLES;
        int i = t.head;
        t.fx[i] = e.getX();
        t.fy[i] = e.getY();
        t.fz[i] = e.getZ();
        float yaw = e.getYHeadRot();
        t.hyaw[i] = yaw;
        t.byaw[i] = e.yBodyRot;
        t.face = face(e.getType());
        t.k = scale(e);
        double rad = Math.toRadians(yaw);
        double depth = depth(t.face, t.k);
        t.hx[i] = e.getX() - Math.sin(rad) * depth;
        t.hy[i] = e.getY() + e.getEyeHeight() + t.face.up() * t.k;
        t.hz[i] = e.getZ() + Math.cos(rad) * depth;
        t.count = Math.min(SAMPLES, t.count + 1);

        // Smoothed horizontal speed; jumps of 4 blocks or more are ignored.
        if (prev >= 0) {
            double dx = t.fx[i] - t.fx[prev];
            double dz = t.fz[i] - t.fz[prev];
            double step = Math.sqrt(dx * dx + dz * dz);
            if (step < 4.0) {
                t.speed = t.speed * 0.6 + step * 0.4;
            }
        }

        // Floor division gives the footstep index even when the animation position is negative.
        long steps = (long) Math.floor(e.walkAnimation.position() / STRIDE);
        // The first sample only sets a baseline, so no footsteps are counted for it.
        if (first || t.steps == Long.MIN_VALUE) {
            t.steps = steps;
            return 0;
        }
        // Clamped so that a long gap or a reset animation yields at most 3 steps and never a
        // negative count.
        int beats = Math.clamp(steps - t.steps, 0, 3);
        t.steps = steps;
        return beats;
    }

    // ---------------------------------------------------------------- geometry

    /**
     * How far the muzzle sits ahead of the head's centre: the scaled face depth, plus an
     * unscaled {@link #BIAS} for non-lateral faces.
     */
    private static double depth(Face f, double k) {
        // BIAS is added unscaled, so small animals get a proportionally longer forward offset.
        return f.depth() * k + (f.lateral() ? 0 : BIAS);
    }

    /**
     * The interpolated muzzle position in world space: into {@code out} =
     * {@code [x, y, z, headYaw]}, the yaw in radians.
     */
    static double[] face(LivingEntity e, float partial, double[] out) {
        Face f = face(e.getType());
        double k = scale(e);
        double yaw = Math.toRadians(Mth.rotLerp(partial, e.yHeadRotO, e.yHeadRot));
        double depth = depth(f, k);
        // Matches the yaw convention in sample(): the offset is -sin on x and +cos on z.
        out[0] = Mth.lerp(partial, e.xo, e.getX()) - Math.sin(yaw) * depth;
        out[1] = Mth.lerp(partial, e.yo, e.getY()) + e.getEyeHeight() + f.up() * k;
        out[2] = Mth.lerp(partial, e.zo, e.getZ()) + Math.cos(yaw) * depth;
        out[3] = yaw;
        return out;
    }

    /** An eye's world x for {@code side} (±1). */
    static double eyeX(double x, double yaw, int side, Face f, double k) {
        // Moves along the head's horizontal right or left axis (cos, sin) at right angles to the
        // facing direction.
        return x - Math.cos(yaw) * side * spread(f, k);
    }

    /** An eye's world z for {@code side} (±1). */
    static double eyeZ(double z, double yaw, int side, Face f, double k) {
        return z - Math.sin(yaw) * side * spread(f, k);
    }

    /** How far the eyes sit to each side of the centre line. */
    static double spread(Face f, double k) {
        // The 0.035 is added only for non-lateral faces, the same rule as BIAS in depth().
        return f.half() * k + (f.lateral() ? 0.035 : 0);
    }

    /** Deterministic noise from a seed and an index. */
    static double hash(int seed, int i) {
        return ArtsGeometry.hash(seed, i);
    }
}
