/*
 * Draws and animates a wolf-bonding art on the client, split into a charging phase and six effect
 * parts chosen by part(). The framework calls passes() for the render-pass mask, then draw() once
 * per pass, frame() once per frame and tick() once per game tick, and each of these dispatches on
 * part(). Per-effect state lives in static maps keyed by effect UUID, and all of them are wiped
 * when the client level object changes. frame() rebuilds tether paths that the bond drawing later
 * reads, and it also publishes hold tension into static fields that tether drawing of the same
 * owner picks up. tick() watches the cast key during a hold and sends a packet to the server.
 * Static scratch buffers and flags are shared by every helper, so the code relies on draw calls
 * running one at a time.
 */
package dev.arcana.magic.arts.client.intermediate;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.magic.arts.client.ArtsFrame;
import dev.arcana.magic.arts.client.ArtsGeometry;
import dev.arcana.magic.arts.client.ArtsLook;
import dev.arcana.magic.arts.client.ArtsPhoton;
import dev.arcana.magic.arts.client.ArtsShake;
import dev.arcana.magic.arts.client.advanced.CastBody;
import dev.arcana.magic.arts.intermediate.PackbondPackets;
import dev.arcana.magic.client.ArcanaKeys;
import dev.arcana.magic.client.MagicClient;
import dev.arcana.magic.fire.client.FireGeometry;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.DoubleUnaryOperator;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.BiomeColors;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Matrix4f;

/**
 * Client-side look of Packbond: tethers from the caster's feet to the bonded wolves, the
 * blink lunge, the bite jaws, the swap vortices, the howl ring and the hold ring.
 */
public final class PackbondLook implements ArtsLook {
    // Palette.
    private static final int SHADOW = 0x0B0B10;
    private static final int SHADOW_SOFT = 0x18181F;
    private static final int SHEEN = 0xAEB6CA;
    private static final int PULSE = 0xE8EDF8;
    private static final int MIST_LIGHT = 0xB8BCC6;
    private static final int MIST_DEEP = 0x60646E;
    private static final int SMOKE = 0x2A2A33;
    private static final int WOLF_MIST = 0x34363F;
    private static final int BONE = 0xF0ECE2;
    private static final int BACKING = 0x141418;
    private static final int FLASH = 0xF6F8FF;

    /**
     * TAU is one full turn in radians. The durations below are in the same time units as f.age and
     * f.now.
     */
    private static final double TAU = Math.PI * 2;
    /**
     * The golden angle in radians. Stepping i * GOLDEN around a circle spreads puffs, arms and
     * blades evenly without visible spokes.
     */
    private static final double GOLDEN = 2.39996;
    /**
     * HIDE is how long after the effect's birth the blinking wolf stays hidden. SNAP is the age at
     * which the bite lands and its hit effects start. GROW and RETRACT are the times a tether
     * takes to extend and to pull back.
     */
    private static final double HIDE = 5;
    private static final double SNAP = 3;
    private static final double GROW = 14;
    private static final double RETRACT = 10;
    /**
     * RING_RUN is the age at which the howl front reaches the cast radius. front() and the blade
     * arrival time in blades() both depend on it.
     */
    private static final double RING_RUN = 10;
    private static final double BLINK_LEN = 34;
    private static final double BITE_LEN = 16;
    private static final double SWAP_LEN = 28;
    private static final double RING_LEN = 44;
    private static final double HOLD_LEN = 30;

    /**
     * PATH caps the samples in any laid path and sizes the scratch arrays. For example, a tether
     * 40 blocks long would want 48 samples and gets exactly PATH.
     */
    private static final int PATH = 48;
    /**
     * Only the first MAX_TETHERS points of an effect become tethers, which keeps PRESENT large
     * enough.
     */
    private static final int MAX_TETHERS = 12;
    /**
     * Tethers ranked below CURL_FULL get the mist strip. Packs of at most this many get two curls
     * per tether, and windUp draws threads to at most this many wolves.
     */
    private static final int MIST_STRIPS = 6;
    private static final int CURL_FULL = 6;
    /**
     * Number of candidate grass positions tried once per howl. Only those standing on grass or
     * moss are kept.
     */
    private static final int BLADES = 72;
    /**
     * The ring arrays hold RING_SEG + 1 points so that the first and last point share an angle and
     * the loop closes.
     */
    private static final int RING_SEG = 40;
    private static final int PUFFS = 7;

    /** One leash, from a wolf to the caster's feet. */
    private static final class Tether {
        /**
         * born is the time the wolf first appeared in the points and drives the grow-in.
         */
        final double born;
        /**
         * NaN while the wolf is listed. Otherwise it holds the time it stopped being listed, which
         * drives retraction and removal.
         */
        double gone = Double.NaN;
        boolean sits;
        boolean resting;
        /**
         * Index of the wolf in the latest points list. It decides which tethers get the mist
         * strip.
         */
        int rank;
        /**
         * Last known world position of the wolf. It is kept when the wolf cannot be found or is
         * hidden, so the tether stays anchored where the wolf was.
         */
        Vec3 last;
        /**
         * Camera-relative points from the wolf (index 0) to the feet. Only the first n are valid,
         * and they are rebuilt every frame because the camera moves.
         */
        final Vec3[] path = new Vec3[PATH];
        int n;
        /**
         * Horizontal wolf-to-feet distance. It sets texture repeat and noise scale.
         */
        double length;

        Tether(double born) {
            this.born = born;
        }
    }

    /** State kept per effect between frames. */
    private static final class Kept {
        /**
         * seen is the frame time of the last access and drives pruning in kept().
         */
        double seen;
        /**
         * Keyed by wolf entity id. Insertion order fixes the draw order of tethers.
         */
        final Map<Integer, Tether> tethers = new LinkedHashMap<>();
        /**
         * Number of wolves listed in the last update. It chooses between one and two curls per
         * tether.
         */
        int count;
        /**
         * World-space anchor for the tether knot. It stays at its last value while the effect has
         * no target.
         */
        Vec3 feetWorld;
        double[] blade;
        int[] bladeColor;
        /**
         * -1 means the grass blades have not been sampled yet. After sampling it holds the number
         * of kept blades, which may be 0.
         */
        int blades = -1;
    }

    /**
     * Maps a parameter from 0 to 1 onto a camera-relative point. strand() and core() sample it
     * evenly.
     */
    private interface Spine {
        Vec3 at(double u);
    }

    /**
     * Keyed by effect id. Entries are created by kept() and pruned there.
     */
    private static final Map<UUID, Kept> KEPT = new HashMap<>();
    /**
     * Held weakly so an old level can be collected. It is compared by identity to notice a change
     * of world.
     */
    private static WeakReference<Object> keptLevel = new WeakReference<>(null);

    /**
     * Effect id mapped to the age at which the cast key was released. A value of -1 means the key
     * was still held at age 20 and the server was told. Insertion order lets the oldest entries be
     * evicted past 32.
     */
    private static final LinkedHashMap<UUID, Double> TOLD = new LinkedHashMap<>();
    /**
     * The key binding found for each hold effect, remembered so that the same key is polled every
     * tick.
     */
    private static final Map<UUID, KeyMapping> HOLD_KEY = new HashMap<>();
    /**
     * Written by frame() for part 5 and read by tension() for any effect of the same owner.
     */
    private static int holdOwner = -1;
    private static double holdTension;
    /**
     * Starts far in the past so tension() returns 0 until a hold has been seen.
     */
    private static double holdSeen = -1e9;

    // Scratch, reused every frame.
    private static final ArrayList<Vec3> SPINE = new ArrayList<>(PATH);
    /**
     * STREAK holds the blink's ground path and the swirl arms. Every user refills it before
     * drawing, so no value carries over between calls.
     */
    private static final Vec3[] STREAK = new Vec3[PATH];
    private static final Vec3[] RING_PTS = new Vec3[RING_SEG + 1];
    private static final Vec3[] GROUND_PTS = new Vec3[RING_SEG + 1];
    private static final int[] PRESENT = new int[MAX_TETHERS];
    private static final double[] PT = new double[3];
    private static final double[] PT2 = new double[3];
    private static final Vec3 UP = new Vec3(0, 1, 0);
    /**
     * True only while puff() runs. blobVertex reads it to choose facing shading over rim shading.
     */
    private static boolean soft;

    /**
     * Draws nothing on charge passes 0 and 4. The pass numbers returned here must match the cases
     * handled in the draw routines below.
     */
    @Override
    public int passes(ArtsFrame f) {
        if (f.charging()) return ArtsGeometry.mask(2, 14, 13);
        int p = switch (f.part()) {
            case 0 -> ArtsGeometry.mask(0, 2, 14, 13);
            case 1 -> ArtsGeometry.mask(0, 2, 14, 13);
            case 2 -> ArtsGeometry.mask(0, 2, 4, 14, 13);
            case 3 -> ArtsGeometry.mask(0, 2, 14, 13);
            case 4 -> ArtsGeometry.mask(0, 2, 14);
            // The hold ring is drawn only for the local player. Other clients get an empty mask
            // for part 5.
            case 5 -> local(f) ? ArtsGeometry.mask(2, 14) : 0;
            default -> 0;
        };
        return p;
    }

    /**
     * Charging draws the wind-up threads whatever the part is.
     */
    @Override
    public void draw(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        if (f.charging()) {
            windUp(pass, v, m, f);
            return;
        }
        // A negative age means the effect has not started yet, so nothing is drawn.
        if (f.age < 0) return;
        switch (f.part()) {
            case 0 -> bond(pass, v, m, f);
            case 1 -> blink(pass, v, m, f);
            case 2 -> bite(pass, v, m, f);
            case 3 -> swap(pass, v, m, f);
            case 4 -> howlRing(pass, v, m, f);
            case 5 -> hold(pass, v, m, f);
            default -> {
            }
        }
    }

    @Override
    public int fade() {
        return 10;
    }

    /**
     * Returns the per-effect state, creating it on first use, and stamps it as seen now.
     */
    private static Kept kept(ArtsFrame f) {
        ClientLevel level = Minecraft.getInstance().level;
        // A new level object means a new world or dimension. All per-effect maps are dropped
        // because effect ids and entity ids no longer apply.
        if (level != keptLevel.get()) {
            KEPT.clear();
            TOLD.clear();
            HOLD_KEY.clear();
            keptLevel = new WeakReference<>(level);
        }
        double now = f.now;
        // Pruning runs only once the map holds more than 48 entries. For example, with now = 200,
        // an entry last seen at 110 is removed (90 > 80), and one stamped at 203 is removed
        // because the clock went back.
        if (KEPT.size() > 48) KEPT.values().removeIf(old -> now - old.seen > 80 || now < old.seen - 2);
        Kept k = KEPT.computeIfAbsent(f.e.id(), id -> new Kept());
        k.seen = now;
        return k;
    }

    /** True when the effect belongs to this client's player. */
    private static boolean local(ArtsFrame f) {
        // Compares by identity against the client player entity.
        return f.owner != null && f.owner == Minecraft.getInstance().player;
    }

    /** True when the local owner is also the camera and the view is first person. */
    private static boolean firstPerson(ArtsFrame f) {
        Minecraft mc = Minecraft.getInstance();
        return local(f) && mc.getCameraEntity() == f.owner && mc.options.getCameraType().isFirstPerson();
    }

    /** True in first person when {@code c} lies within 1.5 blocks of the camera horizontally. */
    private static boolean ownFeet(ArtsFrame f, Vec3 c) {
        // c is camera-relative, so x² + z² is the squared horizontal distance from the camera, and
        // 2.25 is 1.5².
        return firstPerson(f) && c.x * c.x + c.z * c.z < 2.25;
    }

    /** Fades geometry out as it nears the camera: 0 within 0.6 blocks, 1 from 2.2 blocks on. */
    private static double near(Vec3 p) {
        // For example, a point 1.4 blocks away gives (1.4 - 0.6) / 1.6 = 0.5.
        return Math.clamp((p.length() - 0.6) / 1.6, 0, 1);
    }

    /**
     * Deterministic for a given seed and index, so each effect picks the same offsets every frame.
     */
    private static double h(int seed, int i) {
        return ArtsGeometry.hash(seed, i);
    }

    /**
     * s is a fractional index into pts. For example, with n = 5 and s = 2.3 the result is pts[2]
     * lerped 30% toward pts[3]. With n = 1 the clamp pins s to 0 and pts[0] is returned.
     */
    private static Vec3 at(Vec3[] pts, int n, double s) {
        s = Math.clamp(s, 0, n - 1);
        int i = (int) Math.floor(s);
        // At or past the last index there is no following point to blend with.
        if (i >= n - 1) return pts[n - 1];
        return ArtsGeometry.lerp(pts[i], pts[i + 1], s - i);
    }

    /** Same as {@link #at(Vec3[], int, double)}, written into {@code out} without allocating. */
    private static void at(Vec3[] pts, int n, double s, double[] out) {
        s = Math.clamp(s, 0, n - 1);
        // Capping i at n - 2 keeps i + 1 in range. At s = n - 1 this gives k = 1 and the last
        // point, so callers must pass n ≥ 2.
        int i = Math.min((int) Math.floor(s), n - 2);
        double k = s - i;
        Vec3 a = pts[i];
        Vec3 b = pts[i + 1];
        out[0] = a.x + (b.x - a.x) * k;
        out[1] = a.y + (b.y - a.y) * k;
        out[2] = a.z + (b.z - a.z) * k;
    }

    /**
     * A horizontal strip laid along {@code pts} between the fractions {@code t0} and {@code t1},
     * raised by {@code lift}. Alpha is faded near the camera using the near-field settings.
     */
    private static void flat(VertexConsumer v, Matrix4f m, Vec3[] pts, int n, double t0, double t1,
            DoubleUnaryOperator width, DoubleUnaryOperator alpha, int rgb, double uOff, double uRep, double lift) {
        // Works in segment-index units. For example, with n = 11, t0 = 0.23 and t1 = 0.5, s0 = 2.3
        // and s1 = 5, so the loop samples 2.3, 3, 4 and 5, and both cut ends land exactly on t0
        // and t1.
        if (n < 2 || t1 - t0 < 1e-3) return;
        double seg = n - 1;
        // Fractions outside 0..1 are clamped, so callers may pass head or tail values that
        // overshoot.
        double s0 = Math.clamp(t0, 0, 1) * seg;
        double s1 = Math.clamp(t1, 0, 1) * seg;
        int i0 = (int) Math.floor(s0);
        int i1 = (int) Math.ceil(s1);
        Vec3 prevL = null;
        Vec3 prevR = null;
        double prevU = 0;
        double prevA = 0;
        for (int i = i0; i <= i1; i++) {
            // Clamping the integer index to [s0, s1] turns the first and last iterations into the
            // exact cut points.
            double s = Math.clamp(i, s0, s1);
            at(pts, n, s, PT);
            double px = PT[0], py = PT[1], pz = PT[2];
            // The tangent is taken half a segment ahead and behind. Its horizontal perpendicular
            // gives the strip's side direction, so the strip stays flat on the ground even on
            // slopes.
            at(pts, n, Math.min(seg, s + 0.5), PT);
            at(pts, n, Math.max(0, s - 0.5), PT2);
            double tx = PT[0] - PT2[0];
            double tz = PT[2] - PT2[2];
            double tl = Math.sqrt(tx * tx + tz * tz);
            double sx = tl < 1e-4 ? 1 : -tz / tl;
            double sz = tl < 1e-4 ? 0 : tx / tl;
            double t = s / seg;
            double w = width.applyAsDouble(t);
            // The distance fade never drops below nearMin. With the defaults, a point 2.05 blocks
            // away gets (2.05 - 0.8) / 2.5 = 0.5.
            double a = alpha.applyAsDouble(t) * Math.clamp((Math.sqrt(px * px + py * py + pz * pz) - nearFrom) / nearSpan, nearMin, 1);
            Vec3 l = new Vec3(px + sx * w, py + lift, pz + sz * w);
            Vec3 r = new Vec3(px - sx * w, py + lift, pz - sz * w);
            double u = uOff + t * uRep;
            // One quad is emitted per pair of consecutive samples, so the first sample only seeds
            // the previous edge.
            if (prevL != null) {
                ArtsGeometry.vertex(v, m, prevL, prevU, 0, rgb, prevA);
                ArtsGeometry.vertex(v, m, prevR, prevU, 1, rgb, prevA);
                ArtsGeometry.vertex(v, m, r, u, 1, rgb, a);
                ArtsGeometry.vertex(v, m, l, u, 0, rgb, a);
            }
            prevL = l;
            prevR = r;
            prevU = u;
            prevA = a;
            // Stops once the cut end is drawn. Without this, the clamped index would repeat s1 and
            // add zero-length quads.
            if (s >= s1) break;
        }
    }

    /** A tapered tube along {@code spine} between {@code u0} and {@code u1}, faded near the camera. */
    private static void strand(VertexConsumer v, Matrix4f m,
            Spine spine, double u0, double u1, int samples,
            double radius, double alpha, int rgb, double uOff) {
        // Skips spans shorter than 1% of the spine, nearly invisible strands and zero radius.
        if (u1 - u0 < 0.01 || alpha <= 0.004 || radius <= 0) return;
        SPINE.clear();
        // samples must be at least 2 because the spacing divides by samples - 1. Every caller
        // passes 5 or more.
        for (int j = 0; j < samples; j++)
            SPINE.add(spine.at(u0 + (u1 - u0) * j / (samples - 1)));
        int last = samples - 1;
        // The radius is sin^0.55 with t kept within 0.05..0.95, so the ends stay about 36% of full
        // width rather than closing to a point. Alpha ramps over the first 15% and fades over the
        // last 30%.
        ArtsGeometry.tube(v, m, SPINE, 6,
                t -> radius * Math.pow(Math.sin(Math.PI * Math.clamp(t, 0.05, 0.95)), 0.55),
                t -> alpha * ArtsGeometry.smooth(t / 0.15) * ArtsGeometry.smooth((1 - t) / 0.30)
                        * near(SPINE.get((int) Math.round(t * last))),
                rgb, uOff, 1.4);
    }

    /** Thin centre line, for strands that do not carry their own jacket. */
    private static void core(VertexConsumer v, Matrix4f m,
            Spine spine, double u0, double u1, int samples,
            double width, double alpha, int rgb, double uOff) {
        // Samples the spine into SPINE the same way strand() does, but draws a flat ribbon instead
        // of a tube.
        if (u1 - u0 < 0.01 || alpha <= 0.004) return;
        SPINE.clear();
        for (int j = 0; j < samples; j++)
            SPINE.add(spine.at(u0 + (u1 - u0) * j / (samples - 1)));
        // Pinched at the ends so threads taper to nothing instead of stopping dead.
        ArtsGeometry.ribbon(v, m, SPINE,
                t -> width * (0.35 + 0.65 * Math.sin(Math.PI * t)),
                t -> alpha * Math.sin(Math.PI * t),
                rgb, uOff, 1);
    }

    /** A noise-displaced ellipsoid oriented along the horizontal part of {@code fwd}. */
    private static void blob(VertexConsumer v, Matrix4f m,
            Vec3 c, Vec3 fwd,
            double rf, double ru, double rs, int rgb, double alpha, double uOff,
            double tear, int seed, double t) {
        // A latitude-longitude grid of 7 by 12 quads, four vertices each. f is the horizontal
        // forward direction and s the side, so the blob turns with its heading but never tilts.
        if (alpha <= 0.004 || rf <= 0 || ru <= 0 || rs <= 0) return;
        Vec3 f = new Vec3(fwd.x, 0, fwd.z);
        // A vertical or zero forward falls back to +x, so the basis is never degenerate.
        f = f.lengthSqr() < 1e-8 ? new Vec3(1, 0, 0) : f.normalize();
        Vec3 s = new Vec3(-f.z, 0, f.x);
        // lat and lon fix the mesh at 84 quads per blob.
        int lat = 7;
        int lon = 12;
        for (int y = 0; y < lat; y++) for (int x = 0; x < lon; x++) {
            blobVertex(v, m, c, f, s, rf, ru, rs, x, y, lat, lon, rgb, alpha, uOff, tear, seed, t);
            blobVertex(v, m, c, f, s, rf, ru, rs, x, y + 1, lat, lon, rgb, alpha, uOff, tear, seed, t);
            blobVertex(v, m, c, f, s, rf, ru, rs, x + 1, y + 1, lat, lon, rgb, alpha, uOff, tear, seed, t);
            blobVertex(v, m, c, f, s, rf, ru, rs, x + 1, y, lat, lon, rgb, alpha, uOff, tear, seed, t);
        }
    }

    /** One vertex of {@link #blob}; soft mode shades by facing instead of by rim. */
    private static void blobVertex(VertexConsumer v, Matrix4f m,
            Vec3 c, Vec3 f, Vec3 s,
            double rf, double ru, double rs, int x, int y, int lat, int lon,
            int rgb, double alpha, double uOff, double tear, int seed, double t) {
        double polar = Math.PI * y / lat;
        double az = TAU * x / lon;
        double nx = Math.sin(polar) * Math.cos(az);
        double ny = Math.cos(polar);
        double nz = Math.sin(polar) * Math.sin(az);
        // tear scales a two-octave noise that pushes each vertex in or out. tear = 0 gives a
        // smooth ellipsoid.
        double disp = 1 + tear * (0.6 * ArtsGeometry.noise(
                Math.cos(az) * 1.4 + polar * 2.1 + t * 0.3, seed)
                + 0.4 * ArtsGeometry.noise(Math.sin(az) * 1.4 - polar * 1.3
                + t * 0.25, seed + 7));
        // The normal is built in the blob's local frame, from the unit-sphere direction before the
        // radii are applied.
        Vec3 normal = f.scale(nx).add(0, ny, 0).add(s.scale(nz));
        Vec3 p = c.add(f.scale(nx * rf * disp))
                .add(0, ny * ru * disp, 0)
                .add(s.scale(nz * rs * disp));
        // The vertex fades as it nears the camera, relative to the blob's size, with a floor of
        // 0.08. For example, with rf = 0.26 the divisor is 1.278, so a vertex 0.64 away gets 0.5.
        double near = Math.clamp(p.length() / (1.2 + rf * 0.3), 0.08, 1);
        double shape;
        // p is camera-relative, so it is also the view ray. facing is |cos| between the normal and
        // that ray: faces turned toward the camera are bright and edges fade.
        if (soft) {
            double len = p.length();
            double facing = len < 1e-6 ? 1 : Math.abs(normal.dot(p)
                    / (len * Math.max(1e-6, normal.length())));
            shape = 0.08 + 0.92 * Math.pow(facing, 1.8);
        } else shape = ArtsGeometry.rim(normal, p);
        ArtsGeometry.vertex(v, m, p, uOff + 2.0 * x / lon, y / (double) lat,
                rgb, alpha * shape * near);
    }

    /** A soft-shaded {@link #blob}, used for mist puffs. */
    private static void puff(VertexConsumer v, Matrix4f m,
            Vec3 c, Vec3 fwd,
            double rf, double ru, double rs, int rgb, double alpha, double uOff,
            double tear, int seed, double t) {
        // The finally block resets the flag even if drawing throws, so later blobs are not left
        // soft-shaded.
        soft = true;
        try {
            blob(v, m, c, fwd, rf, ru, rs, rgb, alpha, uOff, tear, seed, t);
        } finally {
            soft = false;
        }
    }

    /**
     * A path between two points, bowed sideways by {@code bow} and laid on the sampled ground.
     * Writes camera-relative points into {@code out} and returns their count.
     */
    private static int groundPath(ArtsFrame f, Vec3 a, Vec3 b, Vec3[] out, double bow, int seed) {
        Vec3 wa = f.world(a);
        Vec3 wb = f.world(b);
        double dx = wb.x - wa.x;
        double dz = wb.z - wa.z;
        double len = Math.sqrt(dx * dx + dz * dz);
        // The sample count grows with 1.2 points per block plus 4, within 6..PATH. For example, a
        // 10-block dash gives 16 points.
        int n = (int) Math.clamp(len * 1.2 + 4, 6, PATH);
        double sx = len < 1e-4 ? 1 : -dz / len;
        double sz = len < 1e-4 ? 0 : dx / len;
        for (int i = 0; i < n; i++) {
            double s = i / (double) (n - 1);
            // The bow fades out toward both ends.
            double env = Math.sin(Math.PI * s);
            // The lateral offset is the bow plus a small noise wobble, both scaled by env, which
            // is zero at the ends. This keeps the path pinned to a and b.
            double lat = bow * env + 0.12 * ArtsGeometry.noise(s * len * 0.4, seed) * env;
            double x = wa.x + dx * s + sx * lat;
            double z = wa.z + dz * s + sz * lat;
            double ref = wa.y + (wb.y - wa.y) * s;
            // Ground is sampled starting 0.4 above the straight-line height. A result more than
            // 2.5 off, such as a cliff or a cave floor, falls back to the straight line.
            double y = ArtsGeometry.ground(x, ref + 0.4, z);
            if (Math.abs(y - ref) > 2.5) y = ref;
            // The points are lifted 0.04 above the ground so the strip is not lost in the terrain
            // surface.
            out[i] = new Vec3(x - f.camera.x, y + 0.04 - f.camera.y, z - f.camera.z);
        }
        return n;
    }

    /**
     * Runs once per rendered frame for animation state. The one-off camera shakes are guarded by
     * ArtsPhoton marks so they fire only once per effect id.
     */
    @Override
    public void frame(ArtsFrame f) {
        if (f.charging()) return;
        UUID id = f.e.id();
        switch (f.part()) {
            case 0 -> tethers(f);
            case 1 -> hideWolf(f);
            case 2 -> {
                // Shakes only on a hit and only once the bite reaches SNAP, centred on the
                // target's body or on the origin when there is no target.
                if (f.age < SNAP || missed(f) || ArtsPhoton.played(id, "jolt")) return;
                ArtsPhoton.mark(id, "jolt");
                ArtsShake.add(f.world(f.target != null ? f.body : f.origin), 0.45f, 8, 6);
            }
            case 3 -> {
                if (ArtsPhoton.played(id, "jolt")) return;
                ArtsPhoton.mark(id, "jolt");
                // Shakes at the swap's destination, with double strength for the caster's own
                // client.
                ArtsShake.add(f.world(f.origin.add(f.e.vector())), local(f) ? 0.7f : 0.35f, 8, 8);
            }
            case 4 -> {
                if (ArtsPhoton.played(id, "jolt")) return;
                ArtsPhoton.mark(id, "jolt");
                ArtsShake.add(f.world(f.origin), 1.2f, 12, 12);
            }
            case 5 -> {
                if (!local(f)) return;
                // No record yet means the key is still held: tension ramps up as age / 20. A
                // record of -1 means it was held to full, so tension is 1 and fades after age 20
                // over 6.
                double tension;
                Double told = TOLD.get(id);
                if (told == null || told < 0) {
                    double k = Math.min(1, f.age / 20.0);
                    tension = told != null ? 1 - ArtsGeometry.smooth((f.age - 20.0) / 6) : k;
                } else {
                    // A record of 0 or more is the release age. For example, a release at age 10
                    // gives k = 0.5, which is then scaled by 1 - smooth((age - 10) / 8).
                    double k = Math.min(1, told / 20.0);
                    tension = k * (1 - ArtsGeometry.smooth((f.age - told) / 8));
                }
                // local(f) has already passed, so owner is not null. These fields are read by
                // tension() while tether effects of the same owner draw.
                holdOwner = f.owner.getId();
                holdTension = Math.clamp(tension, 0, 1);
                holdSeen = f.now;
            }
            default -> {
            }
        }
    }

    /** Hides the blinking wolf, whose entity id is carried in the z of the second point. */
    private static void hideWolf(ArtsFrame f) {
        List<Vec3> pts = f.e.points();
        // Needs a second point whose z carries a usable entity id. A z below 0.5 means there is no
        // wolf to hide.
        if (pts.size() < 2 || pts.get(1).z < 0.5) return;
        double born = f.e.born();
        // Hides the wolf from the effect's birth until HIDE later. Rounding guards against float
        // drift in the id.
        PackbondHide.hide((int) Math.round(pts.get(1).z), born, born + HIDE);
    }

    /** A miss is marked by a positive z on the first point. */
    private static boolean missed(ArtsFrame f) {
        // bite() also reads this z as the age at which the miss happened.
        return !f.e.points().isEmpty() && f.e.points().get(0).z > 0;
    }

    /**
     * Updates the tethers from the effect's points (wolf id, resting, sitting), marks the ones
     * that left, drops them after a while, and rebuilds each path to the caster's feet.
     */
    private static void tethers(ArtsFrame f) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        Kept k = kept(f);
        double now = f.now;
        int count = 0;
        // Each point is one wolf: x is its entity id, y above 0.5 means resting and z above 0.5
        // means sitting.
        for (Vec3 p : f.e.points()) {
            if (count >= MAX_TETHERS) break;
            // The id is cast directly from the point's x, so points must carry whole entity ids.
            int id = (int) p.x;
            PRESENT[count] = id;
            Tether t = k.tethers.get(id);
            // A wolf seen for the first time starts growing from now.
            if (t == null) k.tethers.put(id, t = new Tether(now));
            // Being listed again cancels any pending retraction.
            t.gone = Double.NaN;
            t.resting = p.y > 0.5;
            t.sits = p.z > 0.5;
            t.rank = count++;
        }
        k.count = count;
        // A second pass marks unlisted tethers as gone, then removes them once gone for more than
        // 12. That is longer than RETRACT, so retraction can finish before removal.
        Iterator<Map.Entry<Integer, Tether>> it = k.tethers.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, Tether> e = it.next();
            Tether t = e.getValue();
            if (Double.isNaN(t.gone) && !present(e.getKey(), count)) t.gone = now;
            if (!Double.isNaN(t.gone) && now - t.gone > 12.0) it.remove();
        }
        // The anchor follows the body while there is a target. Otherwise it stays where it was
        // last set, so tethers do not jump when the target is lost.
        if (f.target != null || k.feetWorld == null) k.feetWorld = f.world(f.body);
        Vec3 feetAt = k.feetWorld;
        double under = ArtsGeometry.ground(feetAt.x, feetAt.y + 0.3, feetAt.z);
        // The ground is probed from 0.3 above the feet and used only if it lies below feetAt.y +
        // 0.29. A result at the probe height leaves the feet unchanged.
        Vec3 feet = under < feetAt.y + 0.29 ? new Vec3(feetAt.x, under, feetAt.z) : feetAt;
        double tension = tension(f);
        // While the effect ends, the bow and wander grow up to 2.6 times as the tethers pull in.
        double sway = 1 + (f.ending ? 1.6 * f.endProgress : 0);
        int seed = f.seed();
        for (Map.Entry<Integer, Tether> e : k.tethers.entrySet()) {
            Tether t = e.getValue();
            int id = e.getKey();
            Entity wolf = level.getEntity(id);
            // The position is refreshed only for a live, unhidden wolf. A blinked-away wolf keeps
            // its old endpoint until the hide ends.
            if (wolf != null && wolf.isAlive() && !PackbondHide.hidden(id, now))
                t.last = wolf.getPosition(f.partial);
            // A tether never given a position gets n = 0, and bondDraw skips it.
            if (t.last == null) {
                t.n = 0;
                continue;
            }
            // The paths are rebuilt every frame, because they are camera-relative and the wolf and
            // the noise move.
            build(t, id, seed, t.last, feet, f.camera, now, sway, tension);
        }
    }

    /**
     * Linear scan over the ids written to PRESENT this frame. With at most 12 entries this stays
     * cheap.
     */
    private static boolean present(int id, int count) {
        for (int i = 0; i < count; i++) if (PRESENT[i] == id) return true;
        return false;
    }

    /** The hold tension recorded for this effect's owner, if it was seen in the last 3 ticks. */
    private static double tension(ArtsFrame f) {
        return f.owner != null && f.owner.getId() == holdOwner && f.now - holdSeen < 3
                ? holdTension : 0;
    }

    /**
     * Lays one tether from the wolf to the feet, bowed sideways and draped over the ground, in the
     * same way as groundPath.
     */
    private static void build(Tether t, int id, int seed, Vec3 wolf, Vec3 feet,
            Vec3 cam, double now, double sway, double tension) {
        double dx = feet.x - wolf.x;
        double dz = feet.z - wolf.z;
        double len = Math.sqrt(dx * dx + dz * dz);
        // 1.1 samples per block plus 4, within 6..PATH.
        int n = (int) Math.clamp(len * 1.1 + 4, 6, PATH);
        t.n = n;
        t.length = len;
        double sx = len < 1e-4 ? 1 : -dz / len;
        double sz = len < 1e-4 ? 0 : dx / len;
        // Tension steadies the leash: at tension 1, calm is 0.15 times the sway factor.
        double calm = (1 - 0.85 * tension) * sway;
        // The bow is a fixed per-wolf offset. For example, len = 10 gives a cap of 1.6, and a hash
        // of 0.8 bows it 0.3 × 1.6 = 0.48 blocks, scaled by calm.
        double bow = (h(seed, id * 7 + 1) - 0.5) * Math.min(2.4, len * 0.16) * calm;
        for (int i = 0; i < n; i++) {
            double s = i / (double) (n - 1);
            double env = Math.sin(Math.PI * s);
            // The wander noise drifts over time at a per-wolf speed. env keeps both endpoints
            // fixed.
            double wander = 0.26 * ArtsGeometry.noise(
                    s * len * 0.2 + now * (0.012 + 0.01 * h(seed, id * 3)) + id * 3.1, seed + id)
                    * env * calm;
            double lat = bow * env + wander;
            double x = wolf.x + dx * s + sx * lat;
            double z = wolf.z + dz * s + sz * lat;
            double ref = wolf.y + (feet.y - wolf.y) * s;
            double y = ArtsGeometry.ground(x, ref + 0.4, z);
            if (Math.abs(y - ref) > 2.5) y = ref;
            // Lifted 0.035, slightly less than other ground paths, so overlapping strips do not
            // share a height.
            t.path[i] = new Vec3(x - cam.x, y + 0.035 - cam.y, z - cam.z);
        }
    }

    /** Near-camera fade used by {@link #flat}; changed by {@link #bond} in first person. */
    private static double nearMin = 0.3;
    private static double nearFrom = 0.8;
    private static double nearSpan = 2.5;

    /** Draws the tethers, fading them out harder near the camera in first person. */
    private static void bond(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        boolean own = firstPerson(f);
        if (own) {
            // In first person, tethers may fade out completely near the camera and start fading
            // from 1.9 blocks, so the leash at the caster's feet does not cover the view.
            nearMin = 0.0;
            nearFrom = 1.9;
            nearSpan = 2.6;
        }
        try {
            bondDraw(pass, v, m, f);
        } finally {
            nearMin = 0.3;
            nearFrom = 0.8;
            nearSpan = 2.5;
        }
    }

    /**
     * Draws one pass of every tether plus the knot at the feet.
     */
    private static void bondDraw(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        // Uses get() rather than kept(), so drawing never creates state and waits until frame()
        // has built the paths.
        Kept k = KEPT.get(f.e.id());
        if (k == null || k.feetWorld == null) return;
        double now = f.now;
        double presence = f.presence;
        double tension = tension(f);
        // On ending, the tethers pull in fully by endProgress ≈ 0.74 (1 / 1.35).
        double snap = f.ending ? ArtsGeometry.easeIn(Math.min(1, f.endProgress * 1.35)) : 0;
        int seed = f.seed();
        // The effect vector's x carries a tier. Tier 1 or higher adds a glow above sitting wolves.
        int tier = (int) Math.round(f.e.vector().x);
        int shown = 0;
        // Small packs get two curls per tether and larger ones get one, to bound the draw cost.
        int curls = k.count <= CURL_FULL ? 2 : 1;
        for (Map.Entry<Integer, Tether> e : k.tethers.entrySet()) {
            Tether t = e.getValue();
            if (t.n < 2) continue;
            int id = e.getKey();
            // end is the drawn fraction from the wolf toward the feet: the least of grow-in,
            // regrow after a hide, and 1 minus retraction or ending snap.
            double grow = ArtsGeometry.easeOut((now - t.born) / GROW);
            double retract = Double.isNaN(t.gone) ? 0 : ArtsGeometry.easeIn((now - t.gone) / RETRACT);
            double hideVis = 1;
            double regrow = 1;
            // When the wolf is hidden, PackbondHide holds its [start, end] times. The tether fades
            // over 3 after start. After end it regrows from the wolf over about 9.8, so halfway
            // through it reaches easeOut(0.5).
            double[] hd = PackbondHide.get(id);
            if (hd != null && now >= hd[0]) {
                if (now < hd[1]) hideVis = 1 - ArtsGeometry.smooth((now - hd[0]) / 3.0);
                else regrow = ArtsGeometry.easeOut((now - hd[1]) / 9.799999999999999);
            }
            double end = Math.min(Math.min(grow, regrow), 1 - Math.max(retract, snap));
            double vis = presence * hideVis;
            if (end <= 0.01 || vis <= 0.004) continue;
            shown++;
            boolean resting = t.resting;
            // Sitting wolves get a 20% narrower tether, and full tension narrows it another 25%.
            double narrow = (t.sits ? 0.8 : 1) * (1 - 0.25 * tension);
            // The texture repeats once every 3 blocks, at least once per tether.
            double uRep = Math.max(1, t.length / 3);
            double len = t.length;
            double fe = end;
            switch (pass) {
                case 0 -> {
                    Vec3 wolf = t.path[0];
                    // Soft shadow under the wolf's end of the tether.
                    groundDiscAt(v, m, f, wolf, (0.5 + 0.06 * Math.sin(now * 0.05 + id)) * narrow,
                            now * 0.006 + id, SHADOW_SOFT,
                            0.5 * vis * Math.min(grow, regrow) * (1 - Math.max(retract, snap)));
                    // Only tethers ranked below CURL_FULL get the wide smoke strip, which keeps
                    // large packs readable.
                    if (t.rank < CURL_FULL) {
                        int sd = seed + id * 7;
                        int smoke = ArtsGeometry.shade(SMOKE, f.world(wolf).add(0, 1, 0));
                        double mist = 0.3 * vis;
                        flat(v, m, t.path, t.n, 0, end,
                                s -> (0.62 - 0.38 * s) * narrow
                                        * (1 + 0.35 * ArtsGeometry.noise(s * len * 0.6 - now * 0.03, sd)),
                                s -> mist * ArtsGeometry.smooth(s / 0.05)
                                        * ArtsGeometry.smooth((fe - s) / 0.10),
                                smoke, now * 0.012 + h(seed, id * 11), uRep * 0.7, 0.02);
                    }
                    // Two curls per tether for small packs, one for larger ones.
                    for (int w = 0; w < curls; w++)
                        curl(v, m, f, t, id, w, end, seed, vis);
                }
                case 2 -> {
                    // Resting wolves get a fainter body strip. The + 0.3 in the start fade means
                    // the strip is already partly visible at the wolf's end.
                    double body = 0.62 * vis * (resting ? 0.75 : 1);
                    int sd = seed + id * 3;
                    flat(v, m, t.path, t.n, 0, end,
                            s -> (0.44 - 0.30 * s) * narrow
                                    * (1 + 0.30 * ArtsGeometry.noise(s * len * 0.8 + now * 0.02, sd)),
                            s -> body * ArtsGeometry.smooth(s / 0.03 + 0.3)
                                    * ArtsGeometry.smooth((fe - s) / 0.06),
                            SHADOW, h(seed, id), uRep, 0);
                }
                case 13 -> {
                    if (f.ending) continue;
                    // Sitting wolves show a slow glow above their end, only at tier 1 or higher,
                    // and skip the travelling pulse. Resting wolves show neither.
                    if (t.sits) {
                        if (tier >= 1) ArtsGeometry.glow(v, m, f.rotation,
                                t.path[0].add(0, 0.45, 0), 0.45, SHEEN,
                                (0.12 + 0.06 * Math.sin(now * 0.07 + id * 1.3)) * vis * end);
                        continue;
                    }
                    if (resting) continue;
                    // A glow travelling along the tether once per period.
                    double period = 46 + 40 * h(seed, id * 5 + 2);
                    double q = (now + h(seed, id * 5 + 3) * period) / period % 1;
                    // head sweeps from -0.1 to 1.15, so the pulse enters and leaves beyond the
                    // ends. For example, q = 0.5 gives head = 0.525.
                    double head = q * 1.25 - 0.1;
                    if (head < 0 || head > end) continue;
                    Vec3 p = at(t.path, t.n, head * (t.n - 1)).add(0, 0.12, 0);
                    ArtsGeometry.glow(v, m, f.rotation, p, 0.5, SHEEN,
                            0.2 * vis * Math.sin(Math.PI * Math.clamp(head / end, 0, 1)));
                }
                case 14 -> {
                    // The sheen strip brightens up to 2.5 times and widens up to 1.4 times with
                    // tension.
                    double sheen = 0.30 * vis * (resting ? 0.4 : 1) * (1 + 1.5 * tension);
                    double run = 0.08 + 0.04 * h(seed, id * 5 + 9);
                    int sd = seed + id;
                    flat(v, m, t.path, t.n, 0, end,
                            s -> (0.15 - 0.09 * s) * (1 + 0.4 * tension),
                            s -> sheen * ArtsGeometry.smooth(s / 0.05)
                                    * ArtsGeometry.smooth((fe - s) / 0.08)
                                    * Math.max(0, 0.45 + 0.55 * ArtsGeometry.noise(
                                            s * len * 0.5 - now * run, sd)),
                            SHEEN, -now * (0.05 + 0.03 * h(seed, id * 5)),
                            uRep * 1.5, 0.004);
                    // This repeats the pass-13 pulse formula exactly, so the bright band lines up
                    // with the glow drawn in the other pass.
                    if (!resting && !t.sits && !f.ending) {
                        double period = 46 + 40 * h(seed, id * 5 + 2);
                        double q = (now + h(seed, id * 5 + 3) * period) / period % 1;
                        double head = q * 1.25 - 0.1;
                        double lo = Math.max(0, head - 0.07);
                        double hi = Math.min(end, head + 0.07);
                        if (hi > lo) flat(v, m, t.path, t.n, lo, hi,
                                s -> 0.2 * narrow,
                                s -> 0.55 * vis * Math.max(0, 1 - Math.abs(s - head) / 0.07),
                                PULSE, 0, 1, 0.008);
                    }
                }
            }
        }
        // The knot is skipped when no tether was visible.
        if (shown == 0) return;
        Vec3 feet = k.feetWorld;
        // The knot sits on the ground under the caster's feet.
        double gy = ArtsGeometry.ground(feet.x, feet.y + 0.3, feet.z);
        // Uses the raw ground sample under the anchor, not the clamped feet point that tethers()
        // computes.
        Vec3 knot = new Vec3(feet.x, gy, feet.z);
        double knotAlpha = presence * (1 - snap);
        if (pass == 0)
            ArtsGeometry.groundDisc(v, m, f.camera, knot, 0.8 + 0.05 * Math.sin(now * 0.04),
                    -now * 0.004, SHADOW_SOFT, 0.42 * knotAlpha);
        if (pass == 14) knotRing(v, m,
                knot.subtract(f.camera).add(0, 0.05, 0),
                0.62 - 0.20 * tension, 0.12, SHEEN, (0.16 + 0.30 * tension) * knotAlpha, now * 0.01);
    }

    /** A flat ring where the tethers meet. */
    private static void knotRing(VertexConsumer v, Matrix4f m, Vec3 center, double radius,
            double width, int rgb, double alpha, double uOff) {
        ArtsGeometry.ring(v, m, center, UP, radius, width, 28, rgb, alpha, uOff, 3);
    }

    /** A ground disc at a camera-relative point. */
    private static void groundDiscAt(VertexConsumer v, Matrix4f m, ArtsFrame f,
            Vec3 rel, double radius, double angle, int rgb, double alpha) {
        // Converts the camera-relative point back to world space, which groundDisc takes along
        // with the camera.
        if (alpha <= 0.004) return;
        ArtsGeometry.groundDisc(v, m, f.camera, f.world(rel), radius, angle, rgb, alpha);
    }

    /** A wisp of mist that rises from a random point of the tether once per cycle. */
    private static void curl(VertexConsumer v, Matrix4f m, ArtsFrame f, Tether t,
            int id, int w, double end, int seed, double presence) {
        // Each curl runs in cycles of period 34 to 60 with its own phase. ci counts cycles, and
        // feeding it into the hash picks a new spot, turn and height each cycle.
        double period = 34 + 26 * h(seed, id * 13 + w);
        double phase = h(seed, id * 17 + w) * period;
        double cycle = (f.now + phase) / period;
        int ci = (int) Math.floor(cycle);
        double q = cycle - ci;
        // The spot is kept within 0.12..0.88 of the tether, away from both ends.
        double s = 0.12 + 0.76 * h(seed + ci * 31, id * 19 + w);
        // A curl whose spot lies beyond the grown part of the tether is skipped for this cycle.
        if (s > end) return;
        Vec3 base = at(t.path, t.n, s * (t.n - 1));
        double turn = h(seed + ci * 31, id * 23 + w) * TAU;
        double rise = 0.45 + 0.5 * h(seed + ci * 31, id * 29 + w);
        // lift starts at 15% and eases to full over the cycle.
        double lift = rise * (0.15 + 0.85 * ArtsGeometry.easeOut(q));
        Spine spine = u -> base.add(
                Math.cos(turn + u * 2.2) * 0.16 * u, 0.04 + lift * u,
                Math.sin(turn + u * 2.2) * 0.16 * u);
        // Alpha is sin(πq), which is zero at each cycle boundary, so the jump to a new spot is not
        // visible.
        strand(v, m, spine, 0, 1, 6, 0.05 + 0.02 * h(seed, id + w),
                0.34 * presence * Math.sin(Math.PI * q),
                ArtsGeometry.shade(MIST_LIGHT, f.world(base)), q * 0.6);
    }

    /** The wolf's blink: a mist burst at the start, a lunging shadow wolf, and a cloud at the arrival. */
    private static void blink(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        double a = f.age;
        if (a > BLINK_LEN) return;
        Vec3 o = f.origin;
        Vec3 d = o.add(f.e.vector());
        List<Vec3> pts = f.e.points();
        // The second point carries the wolf's width and height, falling back to 0.6 and 0.85.
        // scale is measured against the 0.6 default.
        double w = pts.size() > 1 ? pts.get(1).x : 0.6;
        double hgt = pts.size() > 1 ? pts.get(1).y : 0.85;
        // For example, a 0.9-wide wolf draws everything 1.5 times larger.
        double scale = w / 0.6;
        Vec3 flatDir = new Vec3(f.e.vector().x, 0, f.e.vector().z);
        double dist = flatDir.length();
        Vec3 fwd = dist < 1e-4 ? new Vec3(1, 0, 0) : flatDir.scale(1 / dist);
        Vec3 side = new Vec3(-fwd.z, 0, fwd.x);
        int seed = f.seed();
        double pr = f.presence;
        int mist = ArtsGeometry.shade(MIST_LIGHT, f.world(o).add(0, 1, 0));
        int mistThere = ArtsGeometry.shade(MIST_LIGHT, f.world(d).add(0, 1, 0));
        // One hash-driven bow shared by every pass, so the streak, lunge and wisps follow the same
        // path.
        double bow = (h(seed, 90) - 0.5) * Math.min(1.5, dist * 0.2);
        // lead is the wolf's progress along the path. It is held at 1 from age 6, after the lunge
        // is done.
        double lead = a < 6.0 ? lungeU(a) : 1.0;
        // 1.5 samples per block within 12..40, so long dashes stay smooth.
        int wispSamples = (int) Math.clamp(dist * 1.5, 12, 40);
        switch (pass) {
            case 0 -> {
                // The departure cloud, spreading outward from the wolf.
                if (a < 13.0) {
                    int darkHere = ArtsGeometry.shade(WOLF_MIST, f.world(o).add(0, 1, 0));
                    for (int i = 0; i < PUFFS; i++) {
                        // Each departure puff starts within half a unit and lives 8 to 12. k is
                        // its progress and the puff is drawn only while k is strictly between 0
                        // and 1.
                        double delay = 0.5 * h(seed, i + 400);
                        double k = (a - delay) / (8 + 4 * h(seed, i + 401));
                        if (k <= 0 || k >= 1) continue;
                        double out = ArtsGeometry.easeOut(k);
                        // Golden-angle spacing plus jitter spreads the puffs around the wolf.
                        double turn = i * GOLDEN + h(seed, i + 402) * 0.9;
                        double lift = (h(seed, i + 403) - 0.3) * 0.9;
                        Vec3 dirP = new Vec3(Math.cos(turn), lift, Math.sin(turn)).normalize();
                        // The puffs double in size as they spread. Every third puff uses the light
                        // mist colour instead of the dark one.
                        double r = (0.20 + 0.14 * h(seed, i + 404)) * scale * (1 + 1.1 * out);
                        Vec3 c = o.add(0, hgt * (0.35 + 0.35 * h(seed, i + 405)), 0)
                                .add(dirP.scale((0.12 + 0.85 * out) * scale))
                                .add(fwd.scale(0.7 * out * Math.min(1, dist * 0.15)))
                                .add(0, 0.25 * out, 0);
                        puff(v, m, c, dirP, r * 1.15, r * 0.85, r,
                                i % 3 == 0 ? mist : darkHere,
                                0.85 * pr * ArtsGeometry.smooth(k / 0.08) * (1 - ArtsGeometry.smooth(k)),
                                a * 0.05 + i,
                                0.25 + 0.4 * k, seed + i * 7, a);
                    }
                }
                groundDiscAt(v, m, f, o, 0.7 + 0.5 * ArtsGeometry.easeOut(a / 10.0),
                        seed * 0.1, SHADOW_SOFT, 0.45 * pr * (1 - ArtsGeometry.smooth((a - 2.0) / 12.0)));
                if (a < 8.0) {
                    // STREAK is recomputed in each pass that uses it, because other routines
                    // overwrite the scratch array in between.
                    int n = groundPath(f, o, d, STREAK, bow, seed);
                    lunge(pass, v, m, f, STREAK, n, a, hgt, scale, dist, seed, pr);
                }
                for (int i = 0; i < 4; i++) {
                    // Four wisps run between the two spots. Each is clipped by wispWindow so it
                    // trails behind the lunge.
                    double[] win = wispWindow(a, seed, i, lead);
                    if (win == null) continue;
                    int fi = i;
                    strand(v, m, u -> wisp(o, d, side, hgt, dist, seed, fi, u), win[0], win[1], wispSamples,
                            (0.10 + 0.06 * h(seed, i * 11)) * scale, 0.6 * pr,
                            i % 2 == 0 ? mist : ArtsGeometry.shade(MIST_DEEP, f.world(o)), -a * 0.10);
                }
                for (int i = 0; i < 5; i++) {
                    // Five strands spiral inward to the destination, starting at staggered delays
                    // after age 1.2.
                    double delay = 1.2 + i * 0.5 * h(seed, i * 13 + 5);
                    double k = (a - delay) / 4.5;
                    // k runs to 1.35 so the tail, which lags by 0.45, can catch up and close the
                    // strand.
                    if (k <= 0 || k >= 1.35) continue;
                    double head = ArtsGeometry.smooth(k);
                    double tail = ArtsGeometry.smooth(k - 0.45);
                    int fi = i;
                    strand(v, m, u -> spiral(d, hgt, scale, seed, fi, u), tail, head, 10,
                            0.07 * scale, 0.55 * pr, mistThere, a * 0.08);
                }
                // The arrival cloud, gathering inward.
                if (a > 1.0 && a < BLINK_LEN - 23) {
                    // The arrival cloud draws between ages 1 and 11. Its puffs shrink and close in
                    // as in eases from 0 to 1.
                    int darkThere = ArtsGeometry.shade(WOLF_MIST, f.world(d).add(0, 1, 0));
                    for (int i = 0; i < 5; i++) {
                        double delay = 1.0 + 1.2 * h(seed, i + 420);
                        // The duration is 6 minus the puff's own delay plus up to 2, so late puffs
                        // gather faster.
                        double k = (a - delay) / (BLINK_LEN - 28 - delay + 2 * h(seed, i + 421));
                        if (k <= 0 || k >= 1.3) continue;
                        // k is capped at 1 here so the puffs reach the destination and stay, while
                        // the alpha fade runs until k = 1.3.
                        double in = ArtsGeometry.easeIn(Math.min(1, k));
                        double turn = i * GOLDEN + h(seed, i + 422) * 1.1;
                        Vec3 dirP = new Vec3(Math.cos(turn), 0.2 + 0.5 * h(seed, i + 423),
                                Math.sin(turn)).normalize();
                        double r = (0.18 + 0.12 * h(seed, i + 424)) * scale * (1.5 - 0.9 * in);
                        Vec3 c = d.add(0, hgt * 0.5, 0)
                                .add(dirP.scale((1.3 + 0.5 * h(seed, i + 425)) * scale * (1 - in)));
                        puff(v, m, c, dirP, r * 1.1, r * 0.9, r,
                                i % 2 == 0 ? mistThere : darkThere,
                                0.75 * pr * ArtsGeometry.smooth(k / 0.2) * (1 - ArtsGeometry.smooth((k - 0.85) / 0.45)),
                                -a * 0.06 + i,
                                0.3 * (1 - Math.min(1, k)) + 0.12,
                                seed + 3 + i * 5, a);
                    }
                }
                if (a > 5) {
                    // The destination disc spreads from age 5. The three rising curls start from
                    // age 6, staggered by up to 2.5 each.
                    double k = (a - 5) / (BLINK_LEN - 5);
                    groundDiscAt(v, m, f, d, 0.7 + 0.6 * ArtsGeometry.easeOut(k * 1.5), seed * 0.3 + a * 0.01,
                            SHADOW_SOFT, 0.38 * pr * (1 - ArtsGeometry.smooth((a - 9.0) / 22)));
                    for (int i = 0; i < 3; i++) {
                        double q = (a - 6 - i * 2.5 * h(seed, i + 40)) / 18.0;
                        if (q <= 0 || q >= 1) continue;
                        double turn = h(seed, i + 50) * TAU;
                        double reach = 0.35 + 0.4 * h(seed, i + 60);
                        Vec3 base = d.add(Math.cos(turn) * reach, 0.05, Math.sin(turn) * reach);
                        double lift = (0.4 + 0.5 * h(seed, i + 70)) * ArtsGeometry.easeOut(q);
                        strand(v, m, u -> base.add(Math.cos(turn + u * 2) * 0.15 * u, lift * u,
                                Math.sin(turn + u * 2) * 0.15 * u),
                                0, 1, 6, 0.05, 0.32 * pr * Math.sin(Math.PI * q), mistThere, q);
                    }
                }
            }
            case 2 -> {
                // The shadow streak on the ground, led by the lunge.
                if (a > 16.0) return;
                // The streak's head is capped at lead + 0.04, so the dark streak never runs far
                // ahead of the leaping wolf.
                double head = Math.min(ArtsGeometry.easeOut(a / 4.5), lead + 0.04);
                // The tail starts following at age 1.5 and reaches the destination by 10.5.
                double tail = ArtsGeometry.easeIn(Math.clamp((a - 1.5) / 9.0, 0, 1));
                if (head - tail < 0.01) return;
                int n = groundPath(f, o, d, STREAK, bow, seed);
                // Returning ends only this pass's drawing, since the streak is the only thing
                // drawn in pass 2.
                double alpha = 0.6 * pr * (1 - ArtsGeometry.smooth((a - 7) / 8.0));
                flat(v, m, STREAK, n, tail, head, s -> 0.42 * scale * (1 - 0.35 * s),
                        s -> alpha * ArtsGeometry.smooth((s - tail) / 0.08)
                                * ArtsGeometry.smooth((head - s) / 0.05),
                        SHADOW, 0, Math.max(1, dist / 3.0), 0);
            }
            case 13 -> {
                if (a < 8.0) {
                    int n = groundPath(f, o, d, STREAK, bow, seed);
                    lunge(pass, v, m, f, STREAK, n, a, hgt, scale, dist, seed, pr);
                }
                // A flash at the arrival.
                if (a >= 5 && a < 10.0) {
                    // The arrival flash runs from age 5 to 10, and its alpha falls as (1 - k)².
                    double k = (a - 5) / 5.0;
                    ArtsGeometry.glow(v, m, f.rotation, d.add(0, hgt * 0.5, 0),
                            (0.8 + 0.7 * k) * scale, FLASH, 0.42 * pr * (1 - k) * (1 - k));
                }
            }
            case 14 -> {
                if (a < 16.0) {
                    double head = Math.min(ArtsGeometry.easeOut(a / 4.5), lead + 0.04);
                    double tail = ArtsGeometry.easeIn(Math.clamp((a - 1.5) / 9.0, 0, 1));
                    if (head - tail > 0.01) {
                        int n = groundPath(f, o, d, STREAK, bow, seed);
                        double alpha = 0.35 * pr * (1 - ArtsGeometry.smooth((a - 6) / 8.0));
                        flat(v, m, STREAK, n, tail, head, s -> 0.14 * scale,
                                s -> alpha * ArtsGeometry.smooth((s - tail) / 0.10)
                                        * ArtsGeometry.smooth((head - s) / 0.06),
                                SHEEN, -a * 0.20, Math.max(1, dist / 2.0), 0.006);
                    }
                }
                if (a < 8.0) {
                    int n = groundPath(f, o, d, STREAK, bow, seed);
                    lunge(pass, v, m, f, STREAK, n, a, hgt, scale, dist, seed, pr);
                }
                for (int i = 0; i < 4; i++) {
                    double[] win = wispWindow(a, seed, i, lead);
                    if (win == null) continue;
                    int fi = i;
                    core(v, m, u -> wisp(o, d, side, hgt, dist, seed, fi, u), win[0], win[1], wispSamples,
                            0.04 * scale, 0.5 * pr, SHEEN, -a * 0.15);
                }
            }
        }
    }

    /** Progress of the lunge along the path, eased in and out. */
    private static double lungeU(double a) {
        // The lunge starts at age 0.3 and reaches the destination at age 5.0.
        return ArtsGeometry.smooth(Math.clamp((a - 0.3) / 4.7, 0, 1));
    }

    /** Where the leaping wolf is along the laid path, arcing over the ground in bounds. */
    private static Vec3 lungePoint(Vec3[] path, int n, double u, double hgt, double dist, int seed) {
        // One leap per 4.5 to 6.5 blocks, at least one. For example, a 12-block dash with a hash
        // of 0.5 gives round(12 / 5.5) = 2 arcs.
        int bounds = Math.max(1, (int) Math.round(dist / (4.5 + 2.0 * h(seed, 97))));
        // |sin| restarts at each bound, lifting the body between 30% and 60% of the wolf's height.
        double leap = Math.abs(Math.sin(Math.PI * Math.clamp(u, 0, 1) * bounds));
        return at(path, n, Math.clamp(u, 0, 1) * (n - 1)).add(0, hgt * (0.30 + 0.30 * leap), 0);
    }

    /** A shadow wolf leaping along the path: tube body, blob head, ears, legs, tail and eyes. */
    private static void lunge(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f,
                              Vec3[] path, int n, double a, double hgt, double scale,
                              double dist, int seed, double pr) {
        // The lunge fades in from age 0.3 over 1.2 and fades out from 4.2 over 2.2, so it has
        // vanished just as it arrives.
        double env = pr * ArtsGeometry.smooth((a - 0.3) / 1.2)
                * (1 - ArtsGeometry.smooth((a - 5.0 + 0.8) / 2.2));
        if (env <= 0.004) return;
        double uh = lungeU(a);
        // The body stretches mid-leap on longer dashes.
        double bodyLen = 1.3 * scale + Math.min(2.5, dist * 0.06) * Math.sin(Math.PI * uh);
        // The tail trails the head by the body length converted to a path fraction. The 0.3 floor
        // avoids huge fractions on very short dashes.
        double ut = Math.max(0, uh - bodyLen / Math.max(dist, 0.3));
        if (uh - ut < 0.01) return;
        // Ten samples from tail (index 0) to head (index 9), rising slightly toward the head.
        Vec3[] body = new Vec3[10];
        for (int j = 0; j < 10; j++) body[j] = lungePoint(path, n, ut + (uh - ut) * j / 9.0, hgt, dist, seed)
                .add(0, 0.07 * scale * j / 9.0, 0);
        // The heading comes from the last two body segments, flattened to horizontal.
        Vec3 dirH = body[9].subtract(body[7]);
        dirH = new Vec3(dirH.x, 0, dirH.z);
        if (dirH.lengthSqr() < 1e-8) {
            // When the head segment is vertical or zero, the heading falls back to the whole
            // path's direction, and then to +x.
            Vec3 e = path[n - 1].subtract(path[0]);
            dirH = new Vec3(e.x, 0, e.z);
        }
        dirH = dirH.lengthSqr() < 1e-8 ? new Vec3(1, 0, 0) : dirH.normalize();
        Vec3 sideH = new Vec3(-dirH.z, 0, dirH.x);
        Vec3 head = body[9].add(dirH.scale(0.16 * scale)).add(0, 0.10 * scale, 0);
        switch (pass) {
            case 0 -> {
                int dark = ArtsGeometry.shade(WOLF_MIST, f.world(head).add(0, 0.5, 0));
                int smoke = ArtsGeometry.shade(MIST_DEEP, f.world(head).add(0, 0.5, 0));
                // Body.
                SPINE.clear();
                Collections.addAll(SPINE, body);
                // The near() lookup rounds t × 9 to one of the ten body points, which matches
                // SPINE's size.
                ArtsGeometry.tube(v, m, SPINE, 7,
                        t -> 0.24 * scale * (0.35 + 0.65 * Math.pow(Math.sin(Math.PI * (0.15 + 0.75 * t)), 0.7)),
                        t -> 0.8 * env * ArtsGeometry.smooth(t / 0.25) * near(SPINE.get((int) Math.round(t * 9))),
                        dark, -a * 0.2, 1.2);
                // Smoky shell around the body.
                ArtsGeometry.tube(v, m, SPINE, 7,
                        t -> 0.36 * scale * (0.3 + 0.7 * Math.sin(Math.PI * (0.1 + 0.8 * t)))
                                * (1 + 0.25 * ArtsGeometry.noise(t * 4 - a * 0.6, seed + 71)),
                        t -> 0.30 * env * ArtsGeometry.smooth(t / 0.35) * near(SPINE.get((int) Math.round(t * 9))),
                        smoke, a * 0.15, 1);
                // Head and muzzle.
                blob(v, m, head, dirH, 0.26 * scale, 0.19 * scale, 0.17 * scale, dark,
                        0.85 * env, a * 0.1, 0.18, seed + 77, a);
                blob(v, m, head.add(dirH.scale(0.24 * scale)).add(0, -0.04 * scale, 0), dirH,
                        0.15 * scale, 0.09 * scale, 0.09 * scale, dark, 0.8 * env, a * 0.1, 0.12,
                        seed + 78, a);
                // Ears, laid back.
                for (int s = -1; s <= 1; s += 2) {
                    Vec3 ear = head.add(sideH.scale(s * 0.09 * scale))
                            .add(dirH.scale(-0.06 * scale)).add(0, 0.12 * scale, 0);
                    ArtsGeometry.spindle(v, m, ear,
                            ear.add(dirH.scale(-0.07 * scale)).add(sideH.scale(s * 0.03 * scale))
                                    .add(0, 0.17 * scale, 0),
                            0.05 * scale, 0.3, 3, s * 0.5, dark, 0.8 * env);
                }
                // Legs, swinging, with feet kept above the ground under them.
                for (int leg = 0; leg < 4; leg++) {
                    // Legs 0 and 1 hang from the hind body point and legs 2 and 3 from the front
                    // one. s alternates the side.
                    boolean front = leg >= 2;
                    int s = (leg % 2 == 0) ? -1 : 1;
                    Vec3 root = body[front ? 7 : 2].add(sideH.scale(s * 0.09 * scale)).add(0, -0.08 * scale, 0);
                    // The floor height is taken from the path at the same fraction as the leg's
                    // body point, not from a new ground sample.
                    double floorY = at(path, n,
                            Math.clamp(ut + (uh - ut) * (front ? 7 : 2) / 9.0, 0, 1) * (n - 1)).y;
                    double swing = 0.32 * scale * Math.sin(
                            a * 2.6 + (front ? 0 : Math.PI) + ((s > 0) ? 0.5 : 0)
                                    + h(seed, leg + 150) * 0.4);
                    // The foot swings along the heading and is held at least 0.06 above the floor,
                    // so legs never sink into the ground mid-leap.
                    Vec3 foot = new Vec3(root.x + dirH.x * swing,
                            Math.max(floorY + 0.06, root.y - hgt * 0.36),
                            root.z + dirH.z * swing);
                    // Knee bend: front legs bend back, hind legs forward.
                    Vec3 knee = dirH.scale((front ? -0.07 : 0.09) * scale);
                    Vec3 rootF = root;
                    Vec3 footF = foot;
                    strand(v, m,
                            u -> ArtsGeometry.lerp(rootF, footF, u).add(knee.scale(Math.sin(Math.PI * u))),
                            0, 1, 5, 0.06 * scale, 0.75 * env, dark, a * 0.1);
                }
                // Tail, streaming back.
                Vec3 tailBase = body[0];
                Vec3 back = dirH.scale(-1);
                Vec3 across = sideH;
                strand(v, m,
                        u -> tailBase.add(back.scale(0.6 * scale * u))
                                .add(0, 0.2 * scale * u, 0)
                                .add(across.scale(0.14 * scale * u * Math.sin(u * 3 + a * 1.4))),
                        0, 1, 7, 0.08 * scale, 0.7 * env, dark, -a * 0.1);
            }
            // Two glowing eyes either side of the muzzle.
            case 13 -> {
                for (int s = -1; s <= 1; s += 2) {
                    Vec3 eye = head.add(dirH.scale(0.15 * scale)).add(sideH.scale(s * 0.075 * scale))
                            .add(0, 0.05 * scale, 0);
                    ArtsGeometry.glow(v, m, f.rotation, eye, 0.13 * scale, PULSE, 0.85 * env);
                }
            }
            // A highlight along the back.
            case 14 -> {
                double r = 0.24 * scale;
                core(v, m,
                        u -> {
                            // Samples the body points by index 0..9, so u = 0.15 starts just after
                            // the tail.
                            Vec3 p = at(body, 10, u * 9);
                            return p.add(0, r * 0.8, 0);
                        },
                        0.15, 1, 10, 0.035 * scale, 0.45 * env, SHEEN, -a * 0.2);
            }
        }
    }

    /**
     * Returns the [tail, head] span of wisp i, or null while it is too short or has not started.
     */
    private static double[] wispWindow(double a, int seed, int i, double lead) {
        double delay = i * 0.6 * h(seed, i * 3 + 20);
        double speed = 3.0 + 2.0 * h(seed, i * 3 + 21);
        // Capped under the lunge's lead edge and staggered per wisp.
        double cap = lead >= 1 ? 1 : Math.max(0, lead - 0.04 * (i + 1));
        double head = Math.min(ArtsGeometry.easeOut((a - delay) / speed), cap);
        double tail = ArtsGeometry.easeIn(Math.clamp((a - delay - 0.8) / (5.0 + 2.0 * h(seed, i * 3 + 22)), 0, 1));
        // Before its delay, or once tail has caught up within 0.02 of head, the wisp is not drawn.
        if (head - tail < 0.02 || a < delay) return null;
        return new double[]{tail, head};
    }

    private static Vec3 wisp(Vec3 o, Vec3 d, Vec3 side, double hgt, double dist, int seed, int i, double u) {
        // Each end starts at its own height. For example, y0 lies between 25% and 80% of the
        // wolf's height.
        double y0 = hgt * (0.25 + 0.55 * h(seed, i * 3));
        double y1 = hgt * (0.35 + 0.35 * h(seed, i * 3 + 1));
        // The upward and sideways bulges grow with distance up to their caps, and sin(πu) keeps
        // them off both ends.
        double up = (0.25 + 0.8 * h(seed, i * 3 + 2)) * Math.min(1, 0.3 + dist * 0.08);
        double across = (h(seed, i * 5 + 7) - 0.5) * Math.min(1.8, 0.4 + dist * 0.12);
        double env = Math.sin(Math.PI * u);
        Vec3 p = ArtsGeometry.lerp(o.add(0, y0, 0), d.add(0, y1, 0), u);
        return p.add(side.scale(across * env + 0.07 * Math.sin(u * 9 + i * 2.1)))
                .add(0, up * env, 0);
    }

    private static Vec3 spiral(Vec3 d, double hgt, double scale, int seed, int i, double s) {
        // Golden-angle spacing places the five spirals around the destination, each turning in a
        // hash-chosen direction.
        double turn = i * GOLDEN + h(seed, i + 30) * 0.8;
        double dir = h(seed, i + 31) < 0.5 ? -1 : 1;
        double angle = turn + s * 1.9 * dir;
        // The radius shrinks from 1.25 × scale + 0.04 at s = 0 to 0.04 at s = 1, converging on the
        // destination.
        double r = 1.25 * scale * (1 - s) + 0.04;
        // The height blends from a random start toward half the wolf's height.
        double y = hgt * (0.15 + 0.7 * h(seed, i + 32)) * (1 - s) + hgt * 0.5 * s;
        return d.add(Math.cos(angle) * r, y, Math.sin(angle) * r);
    }

    /** Jaws that open and snap shut at the target, with a flash on a hit and mist afterwards. */
    private static void bite(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        double a = f.age;
        if (a > BITE_LEN) return;
        // In the target's own view only the glow pass is drawn.
        if (pass != 13 && f.ownView()) return;
        List<Vec3> pts = f.e.points();
        // On a miss, the first point's z is the age at which the miss happened. Otherwise it is 0.
        double missAt = pts.isEmpty() ? 0 : pts.get(0).z;
        boolean missed = missAt > 0;
        // Size comes from the live target when there is one, else from the first point's x and y.
        double w = f.target != null ? f.targetWidth : pts.isEmpty() ? 0.6 : pts.get(0).x;
        double hgt = f.target != null ? f.targetHeight : pts.isEmpty() ? 1.8 : pts.get(0).y;
        Vec3 body = f.target != null ? f.body : f.origin;
        Vec3 vec = f.e.vector();
        Vec3 dir = new Vec3(vec.x, 0, vec.z);
        dir = dir.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : dir.normalize();
        // body is camera-relative, so its negated horizontal part points from the target toward
        // the camera.
        Vec3 toCam = new Vec3(-body.x, 0, -body.z);
        toCam = toCam.lengthSqr() < 1e-6 ? dir.scale(-1) : toCam.normalize();
        // The jaws face 55% toward the camera and 45% against the bite direction, so they stay
        // readable from any side.
        Vec3 face = dir.scale(-0.45).add(toCam.scale(0.55)).normalize();
        Vec3 across = new Vec3(-face.z, 0, face.x);
        // Jaw size grows with target width within 0.34..0.9. For example, w = 0.6 gives 0.556.
        double r = Math.clamp(0.34 + w * 0.36, 0.34, 0.9);
        // The centre sits just outside the target's surface facing the camera, at 62% of its
        // height but never above 1.4.
        Vec3 c = body.add(face.scale(w / 2 + 0.1)).add(0, Math.min(1.4, hgt * 0.62), 0);
        // On a miss, the jaw timeline freezes at the miss age, so the jaws stop mid-motion.
        double ta = missed ? Math.min(a, missAt) : a;
        double open = ArtsGeometry.smooth(ta / 1.2);
        // The input of shut reaches 1 at ta = 3.0, the SNAP age.
        double shut = ArtsGeometry.easeIn(Math.clamp((ta - 1.6) / 1.4, 0, 1));
        // after counts time since the bite landed and stays 0 on a miss.
        double after = missed ? 0 : Math.max(0, a - SNAP);
        // The gap combines the opening, a floor of 0.03, a bounce that peaks 0.8 after the snap,
        // and a slow widening that starts 1.6 after it.
        double gap = 0.62 * r * open * (1 - shut) + 0.03
                + 0.07 * r * Math.sin(Math.PI * Math.min(1, after / 1.6))
                + 0.10 * r * ArtsGeometry.easeOut(Math.max(0, after - 1.6) / (BITE_LEN - 8));
        // After the bite, the jaws slowly swell by up to 22%.
        double swell = 1 + 0.22 * ArtsGeometry.easeOut(Math.max(0, after - 1) / (BITE_LEN - 6));
        // Hit jaws fade from 1.5 after the snap over 8. Missed jaws fade from the miss over 4.
        double fadeJaw = missed ? 1 - ArtsGeometry.smooth((a - missAt) / 4.0)
                : 1 - ArtsGeometry.smooth((a - SNAP - 1.5) / 8.0);
        double pr = f.presence * ArtsGeometry.smooth(a / 0.8) * fadeJaw;
        double arc = 2.0;
        double big = r * swell;
        // Each jaw is an arc of 2 radians. With the centres set below, the arc ends sit exactly
        // gap above or below c, while the middle of the arc lies farther out.
        double reach = Math.cos(arc / 2);
        // For example, with big = 0.5 the upper centre lies 0.27 below c + gap, so the arc ends at
        // c + gap.
        Vec3 upperC = c.add(0, gap - reach * big, 0);
        Vec3 lowerC = c.add(0, -gap + reach * big, 0);
        int seed = f.seed();
        switch (pass) {
            case 0 -> {
                double from = missed ? missAt : SNAP - 0.5;
                if (a > from) {
                    // The mist puff grows from just before the snap, or from the miss, to the end
                    // of the bite. It is smaller on a miss.
                    double k = (a - from) / (BITE_LEN - from);
                    double sz = (missed ? 0.75 : 1.0) * r / 0.5;
                    puff(v, m, c, face.scale(-1),
                            (0.3 + 0.5 * ArtsGeometry.easeOut(k)) * sz,
                            (0.25 + 0.45 * ArtsGeometry.easeOut(k)) * sz,
                            (0.3 + 0.5 * ArtsGeometry.easeOut(k)) * sz,
                            ArtsGeometry.shade(MIST_LIGHT, f.world(c)),
                            0.42 * f.presence * Math.sin(Math.PI * Math.min(1, k * 1.3)) * (1 - k),
                            a * 0.05, 0.3, seed, a);
                }
            }
            // The backing jaws are 40% thicker and scaled 2.5% away from the camera, so they sit
            // behind the bone jaws drawn in pass 4.
            case 2 -> {
                // Dark backing behind the jaws.
                jaw(v, m, upperC, 1, across, big, arc, r * 1.4, 1.025, BACKING, 0.6 * pr);
                jaw(v, m, lowerC, -1, across, big, arc, r * 1.4, 1.025, BACKING, 0.6 * pr);
            }
            case 4 -> {
                // The bone colour is shaded by the light at the jaw centre.
                int bone = ArtsGeometry.shade(BONE, f.world(c));
                jaw(v, m, upperC, 1, across, big, arc, r, 1.0, bone, 0.95 * pr);
                jaw(v, m, lowerC, -1, across, big, arc, r, 1.0, bone, 0.95 * pr);
                // Four teeth per jaw at angles -0.72, -0.24, 0.24 and 0.72 times half the arc.
                for (int j = 0; j < 4; j++) {
                    double g = (-0.72 + j * 0.48) * arc / 2;
                    // The two outer teeth are canines, 1.35 times longer and 15% thicker. The
                    // inner two vary with the hash.
                    double canine = (j == 0 || j == 3) ? 1.35 : 0.85 + 0.25 * h(seed, j);
                    double len = (0.13 + 0.05 * h(seed, j + 4)) * canine * r / 0.5;
                    double thick = 0.045 * r / 0.5 * (canine > 1 ? 1.15 : 1);
                    Vec3 baseU = upperC.add(across.scale(Math.sin(g) * big)).add(0, Math.cos(g) * big, 0);
                    Vec3 baseL = lowerC.add(across.scale(Math.sin(g) * big)).add(0, -Math.cos(g) * big, 0);
                    // Teeth lean slightly inward.
                    Vec3 in = across.scale(-Math.sin(g) * 0.04 * r);
                    ArtsGeometry.spindle(v, m, baseU, baseU.add(in).add(0, -len, 0),
                            thick, 0.30, 4, j, bone, 0.95 * pr);
                    ArtsGeometry.spindle(v, m, baseL, baseL.add(in).add(0, len * 0.85, 0),
                            thick, 0.30, 4, j + 2, bone, 0.95 * pr);
                }
            }
            // A flash as the jaws close on a hit.
            case 13 -> {
                // Hits only. k runs from 0 at age 2.7 to 1 at 7.2, and the flash fades as (1 -
                // k)².
                if (!missed && a >= 2.7 && a < 7.2) {
                    double k = (a - SNAP + 0.3) / 4.5;
                    ArtsGeometry.glow(v, m, f.rotation, c, (0.7 + 0.6 * k) * r / 0.5, FLASH,
                            0.5 * f.presence * (1 - k) * (1 - k));
                }
            }
            case 14 -> {
                jawLight(v, m, upperC, 1, across, big, arc, r, FLASH, 0.4 * pr);
                jawLight(v, m, lowerC, -1, across, big, arc, r, FLASH, 0.4 * pr);
            }
        }
    }

    /** Fills {@link #SPINE} with an arc for one jaw, opening up or down from {@code center}. */
    private static void jawSpine(Vec3 center, int up, Vec3 across, double radius, double arc, double push) {
        // The arc spans ±arc/2 around straight up (up = 1) or down (up = -1). Scaling the
        // camera-relative points by push moves the arc toward the camera (below 1) or away from it
        // (above 1).
        SPINE.clear();
        for (int j = 0; j < 12; j++) {
            double g = (j / 11.0 - 0.5) * arc;
            SPINE.add(center.add(across.scale(Math.sin(g) * radius))
                    .add(0, up * Math.cos(g) * radius, 0).scale(push));
        }
    }

    /** One jaw as a tapered tube. */
    private static void jaw(VertexConsumer v, Matrix4f m, Vec3 center, int up, Vec3 across,
                            double radius, double arc, double r, double push, int rgb, double alpha) {
        if (alpha <= 0.004) return;
        jawSpine(center, up, across, radius, arc, push);
        ArtsGeometry.tube(v, m, SPINE, 7,
                t -> r * (0.035 + 0.115 * Math.sin(Math.PI * t)), t -> alpha, rgb, 0, 1);
    }

    /** A thin light strip along a jaw, pulled slightly toward the camera. */
    private static void jawLight(VertexConsumer v, Matrix4f m, Vec3 center, int up, Vec3 across,
                                 double radius, double arc, double r, int rgb, double alpha) {
        if (alpha <= 0.004) return;
        // Pulled 1.5% toward the camera so the light strip lies in front of the bone.
        jawSpine(center, up, across, radius, arc, 0.985);
        ArtsGeometry.ribbon(v, m, SPINE,
                t -> r * 0.05 * Math.sin(Math.PI * t), t -> alpha * Math.sin(Math.PI * t), rgb, 0, 1);
    }

    /**
     * Draws the position swap: a vortex at each end, two helical streams between them, and
     * flashes.
     */
    private static void swap(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        double a = f.age;
        if (a > SWAP_LEN) return;
        // The caster arrives at to and the wolf at from. Point 0 carries the caster's size and
        // point 1 the wolf's, with defaults used when they are missing.
        Vec3 from = f.origin;
        Vec3 to = from.add(f.e.vector());
        List<Vec3> pts = f.e.points();
        double casterH = pts.size() > 0 ? pts.get(0).y : 1.8;
        double wolfH = pts.size() > 1 ? pts.get(1).y : 0.85;
        double casterW = pts.size() > 0 ? pts.get(0).x : 0.6;
        double wolfW = pts.size() > 1 ? pts.get(1).x : 0.6;
        int seed = f.seed();
        double pr = f.presence;
        double dist = f.e.vector().length();
        // Rises over 1.5 and fades from age 8 over 14.
        double env = ArtsGeometry.smooth(a / 1.5) * (1 - ArtsGeometry.smooth((a - 8) / (SWAP_LEN - 14)));
        int mistTo = ArtsGeometry.shade(MIST_LIGHT, f.world(to).add(0, 1, 0));
        int mistFrom = ArtsGeometry.shade(MIST_LIGHT, f.world(from).add(0, 1, 0));
        // In first person the camera is at the caster's arrival point, so the geometry around it
        // is swapped or cut short.
        boolean fp = firstPerson(f);
        switch (pass) {
            case 0 -> {
                groundDiscAt(v, m, f, from, 0.9 + 0.4 * ArtsGeometry.easeOut(a / 12.0), seed * 0.2,
                        SHADOW_SOFT, 0.42 * pr * (1 - ArtsGeometry.smooth((a - 8.0) / (SWAP_LEN - 10))));
                groundDiscAt(v, m, f, to, 1.1 + 0.4 * ArtsGeometry.easeOut(a / 12.0), seed * 0.3,
                        SHADOW_SOFT, 0.42 * pr * (1 - ArtsGeometry.smooth((a - 8.0) / (SWAP_LEN - 10))));
                // Three vortex arms at each end. The caster's arms turn one way and the wolf's the
                // other.
                for (int k = 0; k < 3; k++) {
                    int fk = k;
                    // In first person the vortex around the camera is skipped.
                    if (!fp) strand(v, m, u -> vortex(to, casterH, casterW, seed, fk, 1, a, u),
                            0, 1, PATH / 3, 0.075, 0.55 * pr * env, mistTo, a * 0.1);
                    strand(v, m, u -> vortex(from, wolfH, wolfW, seed + 5, fk, -1, a, u),
                            0, 1, PATH / 4, 0.06, 0.55 * pr * env, mistFrom, a * 0.1);
                }
                // In first person a swirl on the ground replaces it.
                if (fp) groundSwirl(v, m, f, to, seed, a, 0.5 * pr * env, mistTo);
                // Stream 0 and stream 1 grow from opposite ends, each inside its own window.
                for (int s = 0; s < 2; s++) {
                    double[] win = streamWindow(a, s, fp, dist);
                    if (win == null) continue;
                    int fs = s;
                    strand(v, m, u -> stream(from, to, casterH, wolfH, dist, seed, fs, a, u),
                            win[0], win[1], 22, 0.11, 0.55 * pr,
                            s == 0 ? mistTo : mistFrom, a * 0.12);
                }
            }
            case 2 -> {
                for (int s = 0; s < 2; s++) {
                    double[] win = streamWindow(a, s, fp, dist);
                    if (win == null) continue;
                    int fs = s;
                    // The dark core is scaled 1.2% away from the camera so it sits behind the
                    // bright core drawn in pass 14.
                    core(v, m, u -> stream(from, to, casterH, wolfH, dist, seed, fs, a, u).scale(1.012),
                            win[0], win[1], 22, 0.09, 0.30 * pr, BACKING, 0);
                }
            }
            case 13 -> {
                if (a < 6.0) {
                    double k = a / 6.0;
                    ArtsGeometry.glow(v, m, f.rotation, to.add(0, casterH * 0.5, 0),
                            1.2 + 0.6 * k, FLASH, 0.4 * pr * (1 - k) * (1 - k));
                    ArtsGeometry.glow(v, m, f.rotation, from.add(0, wolfH * 0.5, 0),
                            0.9 + 0.5 * k, FLASH, 0.35 * pr * (1 - k) * (1 - k));
                }
            }
            case 14 -> {
                for (int k = 0; k < 3; k++) {
                    int fk = k;
                    if (!fp) core(v, m, u -> vortex(to, casterH, casterW, seed, fk, 1, a, u),
                            0, 1, PATH / 3, 0.03, 0.5 * pr * env, SHEEN, -a * 0.1);
                    core(v, m, u -> vortex(from, wolfH, wolfW, seed + 5, fk, -1, a, u),
                            0, 1, PATH / 4, 0.025, 0.45 * pr * env, SHEEN, -a * 0.1);
                }
                for (int s = 0; s < 2; s++) {
                    double[] win = streamWindow(a, s, fp, dist);
                    if (win == null) continue;
                    int fs = s;
                    core(v, m, u -> stream(from, to, casterH, wolfH, dist, seed, fs, a, u),
                            win[0], win[1], 22, 0.04, 0.6 * pr, SHEEN, -a * 0.2);
                }
            }
        }
    }

    /** Three spiral arms laid on the ground around {@code c}, tightening and then unwinding. */
    private static void groundSwirl(VertexConsumer v, Matrix4f m, ArtsFrame f,
                                    Vec3 c, int seed, double a, double alpha, int rgb) {
        if (alpha <= 0.004) return;
        Vec3 cw = f.world(c);
        // Follows the same tighten and unwind timing as vortex(), so the swirl matches the strands
        // it replaces.
        double tighten = ArtsGeometry.easeOut(Math.min(1, a / 6.0));
        double unwind = ArtsGeometry.smooth((a - 7.0) / (SWAP_LEN - 14));
        int n = 20;
        for (int k = 0; k < 3; k++) {
            // Three arms 120° apart, spinning up to 7.5 radians over 25.
            double turn0 = k * TAU / 3 + h(seed, k + 60) * 0.8
                    + 7.5 * ArtsGeometry.easeOut(Math.min(1, a / 25.0)) * (0.85 + 0.3 * h(seed, k + 61));
            for (int i = 0; i < n; i++) {
                double s = i / (double) (n - 1);
                double ang = turn0 + s * TAU * (0.8 + 0.2 * h(seed, k + 62));
                // The arm radius shrinks from 2.2 to 1.1 as it tightens, then grows as it unwinds,
                // and narrows by 55% toward each arm's inner end.
                double rad = (1.9 - 1.1 * tighten + 1.2 * unwind) * (1 - 0.55 * s) + 0.3;
                double x = cw.x + Math.cos(ang) * rad;
                double z = cw.z + Math.sin(ang) * rad;
                double y = ArtsGeometry.ground(x, cw.y + 0.4, z);
                if (Math.abs(y - cw.y) > 2.0) y = cw.y; // ground sample too far off: stay at the centre's height
                // The arms are written into STREAK, which is free during swap drawing and refilled
                // for each arm.
                STREAK[i] = new Vec3(x - f.camera.x, y + 0.03 - f.camera.y, z - f.camera.z);
            }
            // Each arm is lifted a little higher than the previous one so overlapping arms do not
            // share a height.
            flat(v, m, STREAK, n, 0, 1, s -> 0.12 + 0.1 * Math.sin(Math.PI * s),
                    s -> alpha * Math.sin(Math.PI * s), rgb, -a * 0.08 + k, 2, 0.02 + 0.01 * k);
        }
    }

    /**
     * A rising spiral around {@code base} that tightens, then unwinds and lifts.
     * {@code spin} sets the direction of the turn.
     */
    private static Vec3 vortex(Vec3 base, double height, double width, int seed, int k,
                               int spin, double a, double u) {
        // The vortex tightens over the first 6 and unwinds from age 7 over 14.
        double tighten = ArtsGeometry.easeOut(Math.min(1, a / 6.0));
        double unwind = ArtsGeometry.smooth((a - 7.0) / (SWAP_LEN - 14));
        // The radius is scaled by the body's width relative to 0.6, narrows 25% toward the top,
        // and has a small per-arm ripple.
        double radius = width / 0.6 * (0.95 - 0.55 * tighten + 0.9 * unwind)
                * (1 - 0.25 * u) + 0.05 * Math.sin(u * 7 + k);
        // The whole arm spins by up to 7.5 radians over 25 in the direction of spin, and each arm
        // winds 1.25 turns from bottom to top.
        double turn = spin * 7.5 * ArtsGeometry.easeOut(Math.min(1, a / 25.0))
                + k * TAU / 3 + h(seed, k) * 0.6;
        double angle = turn + spin * u * TAU * 1.25;
        // The arm rises to 1.05 times the body's height. Once unwinding starts, it lifts further
        // with age, more at the top.
        double y = height * 1.05 * u + unwind * (a - 7.0) * 0.05 * (0.5 + u);
        return base.add(Math.cos(angle) * radius, y, Math.sin(angle) * radius);
    }

    /**
     * The visible span of stream {@code s}; stream 0 runs from the start, stream 1 from the end.
     * In first person the span is cut short before it reaches the camera.
     */
    private static double[] streamWindow(double a, int s, boolean fp, double dist) {
        // The head grows over 5.5 and the tail follows from age 1 over 8.
        double head = ArtsGeometry.easeOut(a / 5.5);
        double tail = ArtsGeometry.easeIn(Math.clamp((a - 1) / 8.0, 0, 1));
        // Stream 0 spans tail..head from the start. Stream 1 mirrors it from the end.
        double lo = s == 0 ? tail : 1 - head;
        double hi = s == 0 ? head : 1 - tail;
        // In first person the span stops 1.3 blocks short of the far end, but never more than half
        // the path. For example, dist = 5.2 caps hi at 0.75.
        if (fp) hi = Math.min(hi, 1 - Math.min(0.5, 1.3 / Math.max(dist, 0.1)));
        return hi - lo < 0.02 ? null : new double[]{lo, hi};
    }

    private static Vec3 stream(Vec3 from, Vec3 to, double casterH, double wolfH,
                               double dist, int seed, int s, double a, double u) {
        // Stream 0 runs at the caster's half-height and stream 1 at the wolf's.
        double y0 = s == 0 ? casterH * 0.5 : wolfH * 0.5;
        double y1 = s == 0 ? casterH * 0.5 : wolfH * 0.5;
        // The arch height is 18% of the distance within 0.6..3.5, applied as a parabola peaking at
        // u = 0.5.
        double arch = Math.clamp(dist * 0.18, 0.6, 3.5);
        Vec3 spine = ArtsGeometry.lerp(from.add(0, y0, 0), to.add(0, y1, 0), u)
                .add(0, arch * 4.0 * u * (1 - u), 0);
        Vec3 dir = to.subtract(from);
        Vec3 flatDir = new Vec3(dir.x, 0, dir.z);
        // side and lift form a frame perpendicular to the stream, used to wind the helix around
        // the arched spine.
        Vec3 side = flatDir.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0)
                : new Vec3(-flatDir.z, 0, flatDir.x).normalize();
        // lift is the cross product of the direction and side, so it is perpendicular to both even
        // on a sloped swap.
        Vec3 lift = dir.lengthSqr() < 1e-6 ? UP : dir.normalize().cross(side);
        // 1.5 to 6 turns, about one per 4 blocks.
        double turns = Math.clamp(dist / 4.0, 1.5, 6.0);
        // s × π puts the two streams half a turn apart, so they wrap around each other.
        double phi = u * TAU * turns + s * Math.PI + a * 0.25 + h(seed, 7) * TAU;
        // The helix radius is 0.08 at the ends and swells to 0.38 at mid-span.
        double twist = 0.30 * Math.sin(Math.PI * Math.clamp(u, 0, 1)) + 0.08;
        return spine.add(side.scale(Math.cos(phi) * twist)).add(lift.scale(Math.sin(phi) * twist));
    }

    /** Radius of the howl's front: grows to the cast radius, then creeps 14% further. */
    private static double front(double a, double radius) {
        // For example, with radius 8 at a = 20 the front is 8 × (1 + 0.14 × easeOut(10 / 24)).
        return a <= RING_RUN
                ? radius * ArtsGeometry.easeOut(a / RING_RUN)
                : radius * (1 + 0.14 * ArtsGeometry.easeOut((a - RING_RUN) / 24.0));
    }

    /** Samples the ring of radius {@code fr} on the ground into {@link #RING_PTS}. */
    private static int ringSpine(ArtsFrame f, Vec3 cw, double fr, int seed) {
        for (int j = 0; j <= RING_SEG; j++) {
            // Noise is read from cos and sin of the angle, so j = 0 and j = RING_SEG get identical
            // points and the ring closes without a seam.
            double phi = TAU * j / RING_SEG;
            // The ring wobbles by up to 7% of its radius.
            double rr = fr * (1 + 0.07 * ArtsGeometry.noise(
                    Math.cos(phi) * 2 + Math.sin(phi) * 1.3 + seed * 0.01, seed));
            double x = cw.x + Math.cos(phi) * rr;
            double z = cw.z + Math.sin(phi) * rr;
            double y = ArtsGeometry.ground(x, cw.y + 0.6, z);
            if (Math.abs(y - cw.y) > 2.5) y = cw.y;
            // Lifted 0.30. Callers lower copies of these points by set amounts to place each
            // layer.
            RING_PTS[j] = new Vec3(x - f.camera.x, y + 0.30 - f.camera.y, z - f.camera.z);
        }
        // Always RING_SEG + 1, the closed loop's point count.
        return RING_SEG + 1;
    }

    /**
     * Draws the howl: a ground band, a smoke ring, a mist ring and a wall at the expanding front,
     * a funnel, rising spirals, sound rings and bending grass.
     */
    private static void howlRing(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        double a = f.age;
        if (a > RING_LEN) return;
        Vec3 c = f.origin;
        Vec3 cw = f.world(c);
        double radius = f.e.radius();
        double fr = front(a, radius);
        double pr = f.presence;
        int seed = f.seed();
        // env fades from age 8 over 20. envH, used by the funnel and spirals, fades over 16.
        double env = ArtsGeometry.smooth(a / 1.5) * (1 - ArtsGeometry.smooth((a - 8) / (RING_LEN - 24)));
        // The spiral envelope rises over 2 instead of 1.5.
        double envH = ArtsGeometry.smooth(a / 2.0) * (1 - ArtsGeometry.smooth((a - 8) / (RING_LEN - 28)));
        // The ring thins by up to 45% over the first 15.
        double thick = 0.42 * (1 - 0.45 * ArtsGeometry.smooth(a / (RING_LEN - 29)));
        // In first person, when the caster stands within 1.5 blocks horizontally of the centre,
        // the funnel would enclose the camera.
        boolean ownFeet = ownFeet(f, c);
        switch (pass) {
            case 0 -> {
                if (env > 0.004) {
                    // RING_PTS is refilled three times in this pass. Each fill is copied into
                    // GROUND_PTS or SPINE before the next call overwrites it.
                    int ni = ringSpine(f, cw, fr * 0.96, seed);
                    double lift = -0.27; // down onto the ground
                    for (int j = 0; j < ni; j++)
                        GROUND_PTS[j] = RING_PTS[j].add(0, lift, 0);
                    // The band widens from 0.5 to 1.1 as the front runs out, sitting at a net 0.03
                    // above the ground.
                    double band = 0.5 + 0.6 * ArtsGeometry.smooth(a / RING_RUN);
                    flat(v, m, GROUND_PTS, ni, 0, 1, s -> band,
                            s -> 0.42 * pr * env, SHADOW_SOFT, seed * 0.01, 8, 0.015);
                    // A darker smoke ring just inside the front.
                    ringSpine(f, cw, fr * 0.90, seed + 5);
                    // The smoke ring uses the 0.90 radius sample just written, lowered to a net
                    // 0.22.
                    SPINE.clear();
                    for (int j = 0; j < ni; j++) SPINE.add(RING_PTS[j].add(0, -0.08, 0));
                    int lastB = ni - 1;
                    // It reuses torusR with an age 3 ahead and its own seed, so its thickness does
                    // not line up with the mist ring.
                    ArtsGeometry.tube(v, m, SPINE, 7,
                            t -> 1.2 * torusR(t, thick, a + 3, seed + 9),
                            t -> 0.34 * pr * env * near(SPINE.get((int) Math.round(t * lastB))),
                            ArtsGeometry.shade(SMOKE, cw.add(0, 1, 0)), -a * 0.06, 5);
                    // This last fill at the front radius is kept in RING_PTS for the wall below.
                    int n = ringSpine(f, cw, fr, seed);
                    SPINE.clear();
                    for (int j = 0; j < n; j++) SPINE.add(RING_PTS[j]);
                    // The mist ring on the front itself.
                    int last = n - 1;
                    ArtsGeometry.tube(v, m, SPINE, 7,
                            t -> torusR(t, thick, a, seed),
                            t -> 0.55 * pr * env * near(SPINE.get((int) Math.round(t * last))),
                            ArtsGeometry.shade(MIST_LIGHT, cw.add(0, 1, 0)), a * 0.08, 6);
                    // The wall stands from a net 0.02 above the ground, with a height shrinking
                    // from 0.9 to 0.45.
                    wall(v, m, RING_PTS, n, c, -0.28,
                            0.9 * (1 - 0.5 * ArtsGeometry.smooth(a / RING_RUN)),
                            ArtsGeometry.shade(MIST_DEEP, cw.add(0, 1, 0)), 0.22 * pr * env, a * 0.05, 5);
                }
                // The centre disc fades from age 10 over 24.
                groundDiscAt(v, m, f, c, 1.2 + 0.8 * ArtsGeometry.easeOut(a / 14.0), seed * 0.1,
                        SHADOW_SOFT, 0.35 * pr * (1 - ArtsGeometry.smooth((a - 10.0) / (RING_LEN - 20))));
                // The funnel is skipped when it would surround the first-person camera.
                if (!ownFeet) funnel(v, m, f, c, seed, a, 0.36 * pr * envH);
            }
            case 2 -> {
                // Pass 2 draws the grass and the dark backings of the spirals and sound rings.
                blades(v, m, f, a, radius, pr);
                for (int k = 0; k < 3; k++) {
                    int fk = k;
                    // The backing strands are scaled 1% away from the camera, behind the bright
                    // strands drawn in pass 14.
                    core(v, m, u -> howl(c, seed, fk, a, u).scale(1.01), 0.0, 1.0, PATH / 3,
                            0.13, 0.25 * pr * envH, BACKING, 0.0);
                }
                for (int k = 0; k < 3; k++)
                    soundRing(v, m, c, seed, k, a, radius, pr, true);
            }
            case 14 -> {
                for (int k = 0; k < 3; k++) {
                    int fk = k;
                    core(v, m, u -> howl(c, seed, fk, a, u), 0.0, 1.0, PATH / 3,
                            0.09, 0.6 * pr * envH, SHEEN, -a * 0.12);
                }
                for (int k = 0; k < 3; k++)
                    soundRing(v, m, c, seed, k, a, radius, pr, false);
                // A light crest riding on top of the mist ring.
                if (env > 0.004) {
                    // The crest sits at the thickness torusR gives with the mist ring's own
                    // arguments, scaled by 1.04, so it rides just on top of that ring.
                    int n = ringSpine(f, cw, fr, seed);
                    SPINE.clear();
                    for (int j = 0; j < n; j++)
                        SPINE.add(RING_PTS[j].add(0, torusR((double) j / (n - 1), thick, a, seed) * 1.04, 0));
                    ArtsGeometry.ribbon(v, m, SPINE, t -> 0.07,
                            t -> 0.30 * pr * env * (0.4 + 0.6 * Math.max(0,
                                    ArtsGeometry.noise(Math.cos(t * TAU) * 2.4 + a * 0.1, seed + 21))),
                            SHEEN, a * 0.04, 6);
                }
            }
        }
    }

    /**
     * Thickness of the howl ring at fraction {@code t} around it, shared by the mist ring and
     * its crest so the two line up.
     */
    private static double torusR(double t, double thick, double a, int seed) {
        // A two-octave noise varies the thickness by about ±30%. The cos and sin inputs make it
        // continuous around the loop.
        return thick * (1 + 0.30 * (0.6 * ArtsGeometry.noise(
                Math.cos(t * TAU) * 1.8 + a * 0.15, seed + 3)
                + 0.4 * ArtsGeometry.noise(Math.sin(t * TAU) * 1.8 - a * 0.12, seed + 4)));
    }

    /** A vertical band standing on the points, shaded by how it faces away from {@code c}. */
    private static void wall(VertexConsumer v, Matrix4f m, Vec3[] pts, int n, Vec3 c,
                             double base, double height, int rgb, double alpha, double uOff, double uRep) {
        // pts must be camera-relative, while c is the centre the outward direction is measured
        // from.
        if (alpha <= 0.004 || n < 2) return;
        Vec3 pb = null, pt = null;
        double pa = 0, pu = 0;
        for (int i = 0; i < n; i++) {
            Vec3 p = pts[i];
            Vec3 bottom = p.add(0, base, 0);
            Vec3 top = bottom.add(0, height, 0);
            // out is the horizontal direction from c to each point, so rim shading fades faces
            // seen edge-on.
            Vec3 out = new Vec3(p.x - c.x, 0, p.z - c.z);
            out = out.lengthSqr() < 1e-8 ? UP : out.normalize();
            // Alpha combines the rim shading for the outward face and the fade near the camera.
            double al = alpha * ArtsGeometry.rim(out, bottom) * near(bottom);
            double u = uOff + i / (double) (n - 1) * uRep;
            // One quad per consecutive pair of points. The first point only seeds the previous
            // edge.
            if (pb != null) {
                ArtsGeometry.vertex(v, m, pb, pu, 1, rgb, pa);
                ArtsGeometry.vertex(v, m, pt, pu, 0, rgb, pa);
                ArtsGeometry.vertex(v, m, top, u, 0, rgb, al);
                ArtsGeometry.vertex(v, m, bottom, u, 1, rgb, al);
            }
            pb = bottom; pt = top; pa = al; pu = u;
        }
    }

    /** One expanding, slightly tilted sound ring, stacked by {@code k} above the caster. */
    private static void soundRing(VertexConsumer v, Matrix4f m, Vec3 c, int seed, int k,
                                  double a, double radius, double pr, boolean backing) {
        // Ring k starts after 1 + 2k plus up to 1 and lives 10 to 14.
        double delay = 1 + 2 * k + h(seed, k + 80);
        // The ring is drawn only while q is strictly between 0 and 1.
        double q = (a - delay) / (10.0 + 4.0 * h(seed, k + 85));
        if (q <= 0 || q >= 1) return;
        // The rings stack about 0.6 apart, starting a block above the centre.
        double y = 1.0 + 0.6 * k + 0.3 * h(seed, k + 81);
        double yaw = h(seed, k + 86) * TAU;
        // Each ring tilts by 6° to 14° toward a random yaw.
        double tilt = Math.toRadians(6 + 8 * h(seed, k + 87));
        Vec3 normal = new Vec3(Math.sin(tilt) * Math.cos(yaw), Math.cos(tilt),
                Math.sin(tilt) * Math.sin(yaw));
        // The radius grows to 1.35 times the cast radius. The 1.3 factor makes it reach full size
        // at q ≈ 0.77, before the fade ends.
        double rr = radius * 1.35 * ArtsGeometry.easeOut(q * 1.3);
        // Higher rings are thinner: 0.22, 0.154 and 0.088.
        double width = 0.22 * (1 - 0.3 * k);
        double fade = 1 - ArtsGeometry.smooth(q);
        double drift = a * 0.03 * (h(seed, k + 88) - 0.5);
        // The backing ring is 50% wider and scaled 2% away from the camera, behind the sheen ring.
        if (backing) arcRing(v, m, c.add(0, y, 0), normal, rr, width * 1.5, RING_SEG, BACKING,
                0.28 * pr * fade, 1.02, seed + k * 13, drift);
        else arcRing(v, m, c.add(0, y, 0), normal, rr, width, RING_SEG, SHEEN,
                0.5 * pr * fade, 1, seed + k * 13, drift);
    }

    /**
     * A ring broken into arcs by noise. {@code push} scales the points away from the camera.
     */
    private static void arcRing(VertexConsumer v, Matrix4f m, Vec3 center, Vec3 normal,
                                double radius, double width, int segments, int rgb,
                                double alpha, double push, int seed, double drift) {
        // ax and bx span the ring's plane. Each segment emits one quad between inner and outer
        // edges.
        if (alpha <= 0.004 || radius <= 0) return;
        Vec3 nrm = normal.normalize();
        // perpendicular() supplies one in-plane axis, and the cross product supplies the other.
        Vec3 ax = ArtsGeometry.perpendicular(nrm);
        Vec3 bx = nrm.cross(ax);
        // The inner edge is clamped at 0, so a ring thinner than its width becomes a disc.
        double inner = Math.max(0, radius - width / 2);
        double outer = radius + width / 2;
        Vec3 pin0 = null, pout0 = null;
        double al0 = 0, u0 = 0;
        for (int i = 0; i <= segments; i++) {
            double t = i / (double) segments;
            double ang = t * TAU;
            double ca = Math.cos(ang);
            double sa = Math.sin(ang);
            Vec3 d = ax.scale(ca).add(bx.scale(sa));
            // The centre and offset are scaled together, pushing the whole ring along the view
            // rays.
            Vec3 pin = center.add(d.scale(inner)).scale(push);
            Vec3 pout = center.add(d.scale(outer)).scale(push);
            // Noise on cos and sin of the angle, so the gaps wrap around the seam.
            double gaps = 0.5 * ArtsGeometry.noise(ca * 1.7 + drift + 3, seed)
                    + 0.5 * ArtsGeometry.noise(sa * 1.7 - drift * 0.8 + 5, seed + 1);
            // Alpha follows the noise, so low stretches fade into gaps. drift slowly moves those
            // gaps around the ring over time.
            double al = alpha * ArtsGeometry.smooth((gaps + 0.25) / 0.5) * near(pout);
            double u = t * 4;
            if (pin0 != null) {
                ArtsGeometry.vertex(v, m, pin0, u0, 0, rgb, al0);
                ArtsGeometry.vertex(v, m, pout0, u0, 1, rgb, al0);
                ArtsGeometry.vertex(v, m, pout, u, 1, rgb, al);
                ArtsGeometry.vertex(v, m, pin, u, 0, rgb, al);
            }
            pin0 = pin; pout0 = pout; al0 = al; u0 = u;
        }
    }

    /**
     * Point u along spiral arm k: starting 0.25 out from the centre, widening with u², and rising
     * with age.
     */
    private static Vec3 howl(Vec3 c, int seed, int k, double a, double u) {
        // The arm rises to 3.4 × (0.85..1.15), reaching its height over 10 to 14.
        double rise = 3.4 * (0.85 + 0.3 * h(seed, k + 93))
                * ArtsGeometry.easeOut(a / (10 + 4 * h(seed, k + 91)));
        // open widens the arm's spread from 0.6 to 1 over 14.
        double open = 0.6 + 0.4 * ArtsGeometry.easeOut(a / 14.0);
        // For example, at u = 1 with open = 1 the arm is 1.35 from the axis.
        double r = 0.25 + 1.1 * u * u * open;
        // Each arm starts a third of a turn apart, winds about one turn along its length, and
        // keeps rotating with age.
        double angle = k * TAU / 3 + h(seed, k + 90) * 0.9
                + u * TAU * (0.9 + 0.4 * h(seed, k + 94)) + a * (0.28 + 0.14 * h(seed, k + 92));
        return c.add(Math.cos(angle) * r, 0.1 + rise * u, Math.sin(angle) * r);
    }

    /**
     * A mist funnel rising and flaring above the caster, with strands spilling over its rim.
     */
    private static void funnel(VertexConsumer v, Matrix4f m, ArtsFrame f, Vec3 c, int seed,
                               double a, double alpha) {
        if (alpha <= 0.004) return;
        // The funnel rises to 3.4 over 12, using the same open timing as howl().
        double rise = 3.4 * ArtsGeometry.easeOut(a / 12.0);
        double open = 0.6 + 0.4 * ArtsGeometry.easeOut(a / 14.0);
        // Nothing is drawn until it is at least 0.2 tall.
        if (rise < 0.2) return;
        SPINE.clear();
        // A swaying axis.
        for (int j = 0; j < 14; j++) {
            double u = j / 13.0;
            double sway = 0.14 * u * u;
            SPINE.add(c.add(sway * ArtsGeometry.noise(a * 0.1 + u * 2, seed + 30),
                    0.1 + rise * u,
                    sway * ArtsGeometry.noise(a * 0.1 + u * 2, seed + 31)));
        }
        // The colours are shaded by the light 1.5 above the centre.
        Vec3 world = f.world(c).add(0, 1.5, 0);
        int light = ArtsGeometry.shade(MIST_LIGHT, world);
        int deep = ArtsGeometry.shade(MIST_DEEP, world);
        // Inner light wall: narrow at the base, flaring toward the top.
        ArtsGeometry.tube(v, m, SPINE, 10,
                t -> 0.8 * (0.25 + 1.1 * t * t * open)
                        * (1 + 0.22 * ArtsGeometry.noise(t * 3 - a * 0.3, seed + 11)),
                t -> alpha * ArtsGeometry.smooth(t / 0.12) * (1 - ArtsGeometry.smooth((t - 0.7) / 0.3))
                        * near(SPINE.get((int) Math.round(t * 13))),
                light, -a * 0.06, 2);
        // Wider, darker outer layer.
        ArtsGeometry.tube(v, m, SPINE, 10,
                t -> 1.05 * (0.25 + 1.1 * t * t * open)
                        * (1 + 0.3 * ArtsGeometry.noise(t * 2.4 + a * 0.25, seed + 12)),
                t -> alpha * 0.5 * ArtsGeometry.smooth(t / 0.2) * (1 - ArtsGeometry.smooth((t - 0.6) / 0.4))
                        * near(SPINE.get((int) Math.round(t * 13))),
                deep, a * 0.05, 1.5);
        // Strands spilling outward and down from the rim.
        double rTop = 0.8 * (0.25 + 1.1 * open);
        // rTop is the inner wall's radius at t = 1, so the spill strands start on the rim.
        double top = 0.1 + rise;
        // Six spill strands start between ages 3 and 6 and last 10 to 16.
        for (int i = 0; i < 6; i++) {
            double hi = h(seed, i + 140);
            double delay = 3.0 + 3.0 * hi;
            // q runs to 1.3 so the tail can catch the head after the head stops.
            double q = (a - delay) / (10 + 6 * h(seed, i + 141));
            if (q <= 0 || q >= 1.3) continue;
            double head = ArtsGeometry.easeOut(Math.min(1, q));
            // The tail starts once q passes 0.35.
            double tail = ArtsGeometry.smooth((q - 0.35) / 0.95);
            if (head - tail < 0.02) continue;
            double ang = i * GOLDEN + hi * 1.3;
            double turn = (h(seed, i + 142) - 0.5) * 1.2;
            double out = 1.2 + 0.8 * h(seed, i + 143);
            double drop = 0.6 + 0.6 * h(seed, i + 144);
            strand(v, m,
                    u -> {
                        // Each strand curves sideways by up to ±0.6 radians while reaching 1.2 to
                        // 2 beyond the rim.
                        double g = ang + turn * u;
                        double rr = rTop + out * u;
                        // The height rises slightly, then falls: for drop = 0.9 it peaks about
                        // 0.04 above the rim near u = 0.19 and ends 0.675 below it.
                        return c.add(Math.cos(g) * rr, top + (0.45 - 1.2 * u) * u * drop, Math.sin(g) * rr);
                    },
                    tail, head, 10, 0.08 + 0.04 * h(seed, i + 145), alpha * 0.85, light, a * 0.05);
        }
    }

    /**
     * Grass blades that bend outward as the howl's front passes. Positions and colours are
     * sampled once on grass or moss and kept for the effect's life.
     */
    private static void blades(VertexConsumer v, Matrix4f m, ArtsFrame f, double a,
                               double radius, double pr) {
        // kept() also refreshes seen, so the blade cache survives pruning while the howl is drawn.
        Kept k = kept(f);
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        Vec3 cw = f.world(f.origin);
        int seed = f.seed();
        // Sampled once per effect. An effect with no grass stores 0 and is never resampled.
        if (k.blades < 0) {
            k.blade = new double[BLADES * 5];
            k.bladeColor = new int[BLADES];
            int count = 0;
            for (int i = 0; i < BLADES; i++) {
                // Golden-angle steps with radii growing as the square root of i spread the blades
                // evenly over the disc, out to 1.02 times the radius.
                double ang = seed * 0.001 + i * GOLDEN;
                // For example, blade 71 lands at about 1.016 × radius, plus jitter of up to ±0.15.
                double dist = radius * 1.02 * Math.sqrt((i + 0.5) / BLADES)
                        + (h(seed, i + 200) - 0.5) * 0.3;
                double x = cw.x + Math.cos(ang) * dist;
                double z = cw.z + Math.sin(ang) * dist;
                double y = ArtsGeometry.ground(x, cw.y + 0.6, z);
                // Skipped where the ground sample is more than 2.5 from the centre's height.
                if (Math.abs(y - cw.y) > 2.5) continue;
                // The block half a unit under the ground height is the floor, and the block above
                // it may hold plants or carpet.
                BlockPos pos = BlockPos.containing(x, y - 0.5, z);
                BlockState below = level.getBlockState(pos);
                BlockState above = level.getBlockState(pos.above());
                boolean grass = below.is(Blocks.GRASS_BLOCK)
                        || above.is(Blocks.SHORT_GRASS) || above.is(Blocks.TALL_GRASS)
                        || above.is(Blocks.FERN);
                boolean moss = below.is(Blocks.MOSS_BLOCK)
                        || below.is(Blocks.MOSS_CARPET) || above.is(Blocks.MOSS_CARPET);
                // Only grass or moss spots keep a blade.
                if (!grass && !moss) continue;
                // Five doubles per kept blade: x, y, z, height and distance from the centre.
                int o = count * 5;
                k.blade[o] = x;
                k.blade[o + 1] = y;
                k.blade[o + 2] = z;
                k.blade[o + 3] = 0.20 + 0.24 * h(seed, i + 300);
                k.blade[o + 4] = dist;
                // Moss uses a fixed colour. Grass uses the biome's averaged grass colour at the
                // floor block.
                k.bladeColor[count] = moss ? 0x5E7F2E
                        : BiomeColors.getAverageGrassColor(level, pos);
                count++;
            }
            // Kept blades are packed at the front, so indices 0..count-1 are valid.
            k.blades = count;
        }
        // Fades in over 2 and out from age 24 over 16.
        double alpha = 0.85 * pr * ArtsGeometry.smooth(a / 2) * (1 - ArtsGeometry.smooth((a - 24) / 16));
        if (alpha <= 0.004) return;
        for (int i = 0; i < k.blades; i++) {
            int o = i * 5;
            double x = k.blade[o];
            double y = k.blade[o + 1];
            double z = k.blade[o + 2];
            double hb = k.blade[o + 3];
            double dist = k.blade[o + 4];
            // When the front reaches this blade.
            double reach = Math.clamp(dist / radius, 0, 1);
            // This inverts the cubic ease-out 1 - (1 - x)³ to find when the front reaches the
            // blade. For example, at half the radius, 10 × (1 - cbrt(0.5)) ≈ 2.06.
            double arrive = RING_RUN * (1 - Math.cbrt(1 - reach));
            double since = a - arrive;
            // Each blade is visible from 1.5 before the front arrives, for 11 to 18 after, fading
            // over the last 40%.
            double life = 11 + 7 * h(seed, i + 310);
            double seen = ArtsGeometry.smooth((since + 1.5) / 1.5)
                    * (1 - ArtsGeometry.smooth((since - life * 0.6) / (life * 0.4)));
            if (seen <= 0.01) continue;
            // Before the front arrives, the blade leans up to 0.3 rad. After, it swings as a
            // damped cosine of 1.2 rad, weaker for far blades, settling into this idle sway over
            // 10.
            double idle = 0.08 * Math.sin(a * 0.3 + i * 1.7);
            // A damped swing after the front passes, settling into a gentle idle sway.
            double bend = since < 0 ? 0.3 * ArtsGeometry.smooth((since + 1.5) / 1.5)
                    : 1.2 * (1 - 0.4 * reach) * Math.exp(-since / 6) * Math.cos(since * 0.6)
                    + idle * ArtsGeometry.smooth(since / 10);
            double rx = x - cw.x;
            double rz = z - cw.z;
            double rl = Math.sqrt(rx * rx + rz * rz);
            // A blade exactly at the centre bends along +x instead of dividing by zero.
            if (rl < 1e-4) {
                rx = 1;
                rz = 0;
                rl = 1;
            }
            rx /= rl;
            rz /= rl;
            // Bends outward from the caster.
            double sb = Math.sin(bend);
            // The middle points bend by only 60% of the angle, so the blade curves instead of
            // hinging at its base.
            double cb = Math.cos(bend);
            double sm = Math.sin(bend * 0.6);
            double cm = Math.cos(bend * 0.6);
            // The blade base is converted to camera-relative coordinates, since ribbon takes
            // camera-relative points.
            Vec3 base = new Vec3(x - f.camera.x, y - f.camera.y, z - f.camera.z);
            // SPINE gets four points: base, two curved middles and the tip.
            SPINE.clear();
            SPINE.add(base);
            SPINE.add(base.add(rx * sm * hb * 0.25, cm * hb * 0.35, rz * sm * hb * 0.25));
            SPINE.add(base.add(rx * sm * hb * 0.55, cm * hb * 0.70, rz * sm * hb * 0.55));
            SPINE.add(base.add(rx * sb * hb, cb * hb, rz * sb * hb));
            // The stored colour is tinted, then shaded by the light half a block above the blade.
            int rgb = ArtsGeometry.shade(FireGeometry.tint(k.bladeColor[i], 0.78),
                    new Vec3(x, y + 0.5, z));
            double ba = alpha * seen;
            // The ribbon tapers to 20% of its width at the tip.
            ArtsGeometry.ribbon(v, m, SPINE, t -> 0.06 * (1 - t * 0.8), t -> ba, rgb, 0, 1);
        }
    }

    private static void hold(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        if (!local(f)) return; // only drawn for the local player
        double a = f.age;
        // The same TOLD record that frame() reads decides whether the key was released, held to
        // full, or is still pending.
        Double told = TOLD.get(f.e.id());
        // letGo means released at age told. sent means still held at 20, so the server was told.
        boolean letGo = told != null && told >= 0;
        boolean sent = told != null && told < 0;
        // k is the charge: age / 20 until release, then frozen at the release age.
        double k = Math.min(1, (letGo ? told : a) / 20.0);
        // After release, relax rises over 8.
        double relax = letGo ? ArtsGeometry.smooth((a - told) / 8) : 0;
        // Once held to full, the ring fades from age 20 over 6.
        double fade = letGo
                ? 1 - relax
                : sent ? 1 - ArtsGeometry.smooth((a - 20.0) / 6) : 1;
        double alpha = f.presence * fade * ArtsGeometry.smooth(a / 2);
        if (alpha <= 0.004) return;
        Vec3 feet = f.world(f.body);
        double gy = ArtsGeometry.ground(feet.x, feet.y + 0.3, feet.z);
        Vec3 c = new Vec3(feet.x - f.camera.x, gy + 0.06 - f.camera.y, feet.z - f.camera.z);
        // The ring shrinks from 1.6 toward 0.45 as k grows, then widens by up to 0.8 as it relaxes
        // after release.
        double radius = 1.6 - 1.15 * ArtsGeometry.easeIn(k) + 0.8 * relax;
        if (pass == 2) {
            // A ring at the feet that narrows while the hold charges.
            ArtsGeometry.ring(v, m, c, UP, radius, 0.30, 32, BACKING, 0.5 * alpha,
                    -a * 0.02, 3);
        }
        // The bright ring thickens and brightens with the charge.
        if (pass == 14) ArtsGeometry.ring(v, m, c.add(0, 0.01, 0), UP,
                radius, 0.12 + 0.08 * k, 32, SHEEN,
                (0.30 + 0.45 * k) * alpha, a * 0.03, 3);
    }

    /**
     * Watches the local player's cast key for this hold. Records when it was released, or, if
     * still held after 20 ticks, records that and tells the server.
     */
    private static void watchHold(ArtsFrame f) {
        // Runs each tick for a hold effect and stops once a result is recorded in TOLD.
        UUID id = f.e.id();
        // Only the local, running hold is watched, and each effect at most once.
        if (!local(f) || f.ending || TOLD.containsKey(id)) return;
        // The key is found once and remembered, so the same binding is polled even if the slot
        // selection changes.
        KeyMapping key = HOLD_KEY.get(id);
        if (key == null) {
            key = castKey();
            if (key != null) {
                // The map is cleared wholesale past 16 entries to bound it.
                if (HOLD_KEY.size() > 16) HOLD_KEY.clear();
                HOLD_KEY.put(id, key);
            }
        }
        // No key found counts as released, which records the current age right away.
        boolean down = key != null && key.isDown();
        // Still held and not yet full: keep waiting.
        if (down && f.age < 20.0) return;
        // Past this point a result is final: the key is forgotten and TOLD gets -1 for held or the
        // release age.
        HOLD_KEY.remove(id);
        // A release before age 0 is recorded as 0.
        TOLD.put(id, down ? -1 : Math.max(0, f.age));
        while (TOLD.size() > 32) TOLD.remove(TOLD.keySet().iterator().next());
        // Only a hold kept for the full 20 is reported to the server.
        if (down) PacketDistributor.sendToServer(new PackbondPackets.Held(id));
    }

    /** The key binding the cast is held on, preferring whatever is down this frame. */
    private static KeyMapping castKey() {
        // Slots are read by name from the magic client. The art is matched by its id string.
        MagicClient client = MagicClient.INSTANCE;
        List<String> slots = client.list("slots");
        int selected = client.selected();
        // The selected slot first.
        if (selected < slots.size() && "arcana:packbond".equals(slots.get(selected))) {
            // The slot index must also fit the key array. A slot with no key falls through to the
            // generic cast key.
            KeyMapping slot = selected < ArcanaKeys.SLOTS.length ? ArcanaKeys.SLOTS[selected] : null;
            if (slot != null && slot.isDown()) return slot;
            // The generic cast key counts only when the selected slot holds this art.
            if (ArcanaKeys.CAST.isDown()) return ArcanaKeys.CAST;
        }
        // Otherwise any slot holding this art whose key is down.
        for (int i = 0; i < slots.size() && i < ArcanaKeys.SLOTS.length; i++) {
            // Any other slot holding this art counts only while its own key is down.
            if ("arcana:packbond".equals(slots.get(i)) && ArcanaKeys.SLOTS[i] != null
                    && ArcanaKeys.SLOTS[i].isDown()) {
                return ArcanaKeys.SLOTS[i];
            }
        }
        return null;
    }

    /**
     * Runs every game tick. It spawns one-off vanilla particles, guarded by ArtsPhoton marks, and
     * drives the hold watch.
     */
    @Override
    public void tick(ArtsFrame f) {
        // While charging, the tick only refreshes the list of called wolves, which windUp draws
        // to.
        if (f.charging()) {
            callWolves(f);
            return;
        }
        // Holds need no particles, so the key watch is all the tick does for them.
        if (f.part() == 5) {
            watchHold(f);
            return;
        }
        // Also hide the blinking wolf from the tick, not only from frame().
        if (f.part() == 1) hideWolf(f);
        ClientLevel level = Minecraft.getInstance().level;
        // Particles are skipped for effects more than 64 away.
        if (level == null || f.distance > 64) return;
        RandomSource r = level.random;
        UUID id = f.e.id();
        switch (f.part()) {
            // Once per effect, 7 smoke particles puff at the start, drifting along the dash. From
            // age 5, once, 6 poofs appear at the destination.
            case 1 -> {
                Vec3 o = f.world(f.origin);
                Vec3 d = f.world(f.origin.add(f.e.vector()));
                if (!ArtsPhoton.played(id, "tear")) {
                    ArtsPhoton.mark(id, "tear");
                    // A zero vector gives no drift instead of normalizing zero.
                    Vec3 dir = f.e.vector().lengthSqr() < 1e-6 ? Vec3.ZERO : f.e.vector().normalize();
                    for (int k = 0; k < 7; k++) {
                        level.addParticle(ParticleTypes.SMOKE,
                                o.x + (r.nextDouble() - 0.5) * 0.6, o.y + 0.2 + r.nextDouble() * 0.6,
                                o.z + (r.nextDouble() - 0.5) * 0.6,
                                dir.x * 0.12 + (r.nextDouble() - 0.5) * 0.04, 0.02 + r.nextDouble() * 0.03,
                                dir.z * 0.12 + (r.nextDouble() - 0.5) * 0.04);
                    }
                }
                if (f.age >= 5 && !ArtsPhoton.played(id, "form")) {
                    ArtsPhoton.mark(id, "form");
                    for (int k = 0; k < 6; k++) level.addParticle(ParticleTypes.POOF,
                            d.x + (r.nextDouble() - 0.5) * 0.8, d.y + 0.1 + r.nextDouble() * 0.5,
                            d.z + (r.nextDouble() - 0.5) * 0.8, (r.nextDouble() - 0.5) * 0.05,
                            0.01, (r.nextDouble() - 0.5) * 0.05);
                }
            }
            case 2 -> {
                // Once, on a hit at SNAP, 6 crits burst at the same height the jaws use.
                if (f.age < SNAP || missed(f) || ArtsPhoton.played(id, "crit")) return;
                ArtsPhoton.mark(id, "crit");
                List<Vec3> pts = f.e.points();
                double hgt = f.target != null ? f.targetHeight : pts.isEmpty() ? 1.8 : pts.get(0).y;
                // The same centre height formula as bite(): 62% of the height, capped at 1.4.
                Vec3 c = f.world(f.target != null ? f.body : f.origin).add(0, Math.min(1.4, hgt * 0.62), 0);
                for (int k = 0; k < 6; k++) level.addParticle(ParticleTypes.CRIT, c.x, c.y, c.z,
                        (r.nextDouble() - 0.5) * 0.5, (r.nextDouble() - 0.2) * 0.4, (r.nextDouble() - 0.5) * 0.5);
            }
            case 3 -> {
                if (ArtsPhoton.played(id, "swirl")) return;
                ArtsPhoton.mark(id, "swirl");
                Vec3 a = f.world(f.origin);
                Vec3 b = f.world(f.origin.add(f.e.vector()));
                // 8 clouds at each end, placed on a 0.7 circle.
                for (Vec3 p : new Vec3[]{a, b})
                    for (int k = 0; k < 8; k++) {
                        double ang = r.nextDouble() * TAU;
                        // The velocity (-sin, cos) is tangent to the circle, so the clouds swirl
                        // around each end.
                        level.addParticle(ParticleTypes.CLOUD, p.x + Math.cos(ang) * 0.7,
                                p.y + 0.2 + r.nextDouble() * 1.2, p.z + Math.sin(ang) * 0.7,
                                -Math.sin(ang) * 0.12, 0.02, Math.cos(ang) * 0.12);
                    }
            }
            case 4 -> {
                // Ground particles follow the front only until age 11, just past RING_RUN.
                double a = f.age;
                if (a > 11.0) return;
                Vec3 c = f.world(f.origin);
                double fr = front(a, f.e.radius());
                // Once, in the first tick, 10 poofs spread outward in a ring.
                if (a < 1.0 && !ArtsPhoton.played(id, "puff")) {
                    ArtsPhoton.mark(id, "puff");
                    for (int k = 0; k < 10; k++) {
                        double ang = k * TAU / 10 + r.nextDouble() * 0.4;
                        level.addParticle(ParticleTypes.POOF, c.x + Math.cos(ang) * 0.5, c.y + 0.3,
                                c.z + Math.sin(ang) * 0.5, Math.cos(ang) * 0.2, 0.03,
                                Math.sin(ang) * 0.2);
                    }
                }
                // Each tick, 5 block particles are thrown outward at random points on the front.
                for (int k = 0; k < 5; k++) {
                    double ang = r.nextDouble() * TAU;
                    double x = c.x + Math.cos(ang) * fr;
                    double z = c.z + Math.sin(ang) * fr;
                    double y = ArtsGeometry.ground(x, c.y + 0.6, z);
                    BlockState below = level.getBlockState(BlockPos.containing(x, y - 0.5, z));
                    // Grass blocks throw short-grass particles. Any other non-air floor throws its
                    // own block.
                    if (below.is(Blocks.GRASS_BLOCK))
                        level.addParticle(new BlockParticleOption(ParticleTypes.BLOCK,
                                        Blocks.SHORT_GRASS.defaultBlockState()),
                                x, y + 0.15, z, Math.cos(ang) * 0.25, 0.12 + r.nextDouble() * 0.1,
                                Math.sin(ang) * 0.25);
                    else if (!below.isAir())
                        level.addParticle(new BlockParticleOption(ParticleTypes.BLOCK, below),
                                x, y + 0.1, z, Math.cos(ang) * 0.2, 0.1, Math.sin(ang) * 0.2);
                }
            }
            default -> {
            }
        }
    }

    /** The owner's tamed wolves within 32 blocks, nearest first, per charging effect. */
    private final Map<UUID, List<Wolf>> called = new HashMap<>();

    /**
     * The called map is per instance. It is cleared wholesale past 16 entries and refilled every
     * charging tick with the owner's live tamed wolves inside a box inflated 32 on each axis,
     * nearest first.
     */
    private void callWolves(ArtsFrame f) {
        if (f.owner == null) return;
        if (called.size() > 16) called.clear();
        Entity owner = f.owner;
        // The filter keeps wolves that are alive, tamed and owned by the caster's UUID.
        List<Wolf> near = owner.level().getEntitiesOfClass(Wolf.class,
                owner.getBoundingBox().inflate(32),
                w -> w.isAlive() && w.isTame() && owner.getUUID().equals(w.getOwnerUUID()));
        // Sorting by distance makes windUp reach the nearest wolves first.
        near.sort(Comparator.comparingDouble(w -> w.distanceToSqr(owner)));
        called.put(f.e.id(), near);
    }

    /**
     * While charging: sagging threads from the caster's chest reaching out to up to six called
     * wolves, or to three random points around the feet when there are none.
     */
    private void windUp(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        // Draws the charging threads: they extend from the chest toward the nearest called wolves,
        // or toward random spots around the feet.
        if (f.owner == null) return;
        // The threads reach their targets over 14.
        double k = ArtsGeometry.smooth(Math.min(1, f.age / 14.0));
        double alpha = f.presence;
        // The threads leave from 0.55 below the cast head position.
        Vec3 chest = CastBody.head(f, f.owner).add(0, -0.55, 0);
        List<Wolf> wolves = called.getOrDefault(f.e.id(), List.of());
        // At most CURL_FULL wolves are linked. With none, three threads reach to random spots.
        int n = wolves.isEmpty() ? 3 : Math.min(CURL_FULL, wolves.size());
        for (int i = 0; i < n; i++) {
            Vec3 end;
            if (wolves.isEmpty()) {
                // The random spots lie 3 to 5 blocks from the feet in hash-chosen directions,
                // fixed by the effect's seed.
                double a = ArtsGeometry.hash(f.seed(), i) * TAU;
                double reach = 3 + 2 * ArtsGeometry.hash(f.seed(), i + 5);
                end = CastBody.feet(f, f.owner).add(Math.cos(a) * reach, 0.1, Math.sin(a) * reach);
            } else {
                // Wolf positions are in world space, so the camera is subtracted to match the
                // chest point. The thread aims half a block above each wolf.
                end = wolves.get(i).getPosition(f.partial).add(0, 0.5, 0).subtract(f.camera);
            }
            // The tip slides from the chest to the target as k grows.
            Vec3 tip = ArtsGeometry.lerp(chest, end, k);
            int lane = i;
            ArrayList<Vec3> path = new ArrayList<>(13);
            // Each thread gets 13 points, allocated anew for every thread and frame.
            for (int j = 0; j <= 12; j++) {
                double t = j / 12.0;
                double bell = Math.sin(Math.PI * t); // zero at both ends
                // The sag and the wobble both use sin(πt), so the thread is pinned at chest and
                // tip, and the lane index keeps threads out of step.
                double sag = bell * (0.35 + 0.12 * Math.sin(f.now * 0.3 + lane));
                double wob = Math.sin(t * 7 + f.now * 0.5 + lane * 1.9) * 0.09 * bell;
                path.add(ArtsGeometry.lerp(chest, tip, t).add(wob, -sag, -wob));
            }
            // Pass 2 draws the dark thread, tapering toward the tip.
            if (pass == 2) {
                ArtsGeometry.ribbon(v, m, path, t -> 0.075 * (1 - 0.5 * t),
                        t -> 0.75 * alpha, SHADOW_SOFT, f.now * 0.05, 1);
            } else if (pass == 14) {
                // Pass 14 draws a thin sheen that brightens toward the tip.
                ArtsGeometry.ribbon(v, m, path, t -> 0.025, t -> 0.6 * alpha * t,
                        SHEEN, f.now * 0.2 + lane, 2);
            } else if (pass == 13) {
                // Pass 13 draws a pulsing glow at the tip, growing in with the reach.
                ArtsGeometry.glow(v, m, f.rotation, tip, 0.22 + 0.07 * Math.sin(f.now * 0.8 + lane),
                        BONE, 0.6 * alpha * k);
            }
        }
    }
}
