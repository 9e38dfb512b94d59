/*
 * Draws the client visuals of Gale Rebound: a windup spiral while charging, then one drawing
 * method per numbered part (beads, kick-off burst, braid, impact, rebound, ground ring, fling,
 * chips, fizzle). passes() reports which render passes a part needs and draw() sends each pass to
 * the matching method, so the two switches must stay in step. Per-instance state sits in a static
 * map of Kept records keyed by the id from f.e. tick() fills it with sampled paths, eased bead
 * visibility and ring dust colours, and also spawns one-shot particles; the draw methods read that
 * state back. frame() starts one camera shake per instance. Strands share static scratch lists, so
 * each stroke must finish before the next one refills them.
 */
package dev.arcana.magic.arts.client.intermediate;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.magic.arts.client.ArtsFrame;
import dev.arcana.magic.arts.client.ArtsGeometry;
import dev.arcana.magic.arts.client.ArtsLook;
import dev.arcana.magic.arts.client.ArtsPhoton;
import dev.arcana.magic.arts.client.ArtsShake;
import dev.arcana.magic.arts.client.advanced.CastBody;
import dev.arcana.magic.arts.intermediate.GaleReboundRing;
import dev.arcana.magic.fire.client.FireGeometry;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.DoubleUnaryOperator;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Client look for Gale Rebound: wind strands, rings, dust and chips for each part of the art, drawn in
 * camera space.
 */
public final class GaleReboundLook implements ArtsLook {
    /**
     * Packed RGB colours. WIND, WIND_EDGE, FLASH and CORE_COOL serve as lit strand colours. BODY
     * and UNDER are shaded into the body ribbon and the under-lit echo. DEEP is used for darker
     * shells and cracks, and GROUND_DUST is the dust tone used when no block colour is found.
     */
    private static final int WIND = 0xDDF3FF, WIND_EDGE = 0xA8DCF0, FLASH = 0xFFFFFF, CORE_COOL = 0xB4EAFF,
            BODY = 0x93A9BA, UNDER = 0x3A4C5C, DEEP = 0x2B3C4C, GROUND_DUST = 0xC9C2B4;
    private static final double TAU = Math.PI * 2;
    /**
     * The golden angle in radians. Stepping by j * GOLDEN spreads successive puffs, gusts, streaks
     * and grit around a circle so that neighbours never line up, whatever their count.
     */
    private static final double GOLDEN = 2.39996;
    // Width and alpha shares of the body ribbon and of its under-lit echo, relative to the lit stroke.
    private static final double BODY_WIDTH = 1.6, BODY_SHARE = 0.55, UNDER_WIDTH = 1.4,
            UNDER_SHARE = 0.2;
    /**
     * Scale applied to radius, widths and offsets in the kick-off burst when the owner watches in
     * first person, so the burst does not fill the view.
     */
    private static final double OWN_VIEW = 0.62;
    /**
     * Maximum number of positions kept in Kept.path. With the entity's current position appended,
     * the wake spine has at most 17 raw points before smoothing.
     */
    private static final int PATH = 16;
    /**
     * Sentinel floor. strand() skips terrain fading for any floor at or below it, and floor() and
     * the chip code return it when no usable ground was found.
     */
    private static final double NO_FLOOR = -1e9;

    /** Per-instance carried state: sampled path, bead visibility, terrain caches and the wake memo. */
    private static final class Kept {
        /**
         * World positions appended by sample() at most once per tick. The oldest entry is dropped
         * once the size passes PATH.
         */
        final ArrayDeque<Vec3> path = new ArrayDeque<>();
        /**
         * Visibility of each bead, from 0 to 1, eased in tick() part 0. There are 8 slots because
         * both bead counts are clamped to 0..8 before use.
         */
        final double[] shown = new double[8];
        /**
         * seen is the frame time of the last kept() lookup and is used for pruning. skirt is the
         * eased strength of the part-0 vortex skirt.
         */
        double seen, skirt;
        /**
         * Integer tick of the last sample. Starting at Long.MIN_VALUE means the first sample is
         * never mistaken for a repeat.
         */
        long sampled = Long.MIN_VALUE;
        /**
         * World-space position and axis remembered while the target or owner is present. During
         * ending they let the visual finish in place after that entity is gone.
         */
        Vec3 last, lastAxis;
        boolean lastAir;
        /**
         * Size defaults for a remembered target that was never measured. floor is NaN until looked
         * up once, and it then holds a world y, or negative infinity from floor() when there is no
         * usable ground.
         */
        double lastHeight = 1.8, lastWidth = 0.6, floor = Double.NaN;
        // Terrain caches: dust colour per ring dust puff, ground level per chip.
        int[] dust;
        /**
         * One cached ground height per chip. Positive infinity means not yet probed, and NaN means
         * the probe found nothing.
         */
        double[] chipFloor;
        // Wake memo: smoothed spine, arc lengths and transported frame, rebuilt only when the frame
        // time or the lift changes.
        double wakeNow = Double.NaN, wakeLift;
        List<Vec3> wake;
        double[] along;
        Vec3[] frameA, frameB;
    }

    /**
     * Carried state per instance, keyed by the id. kept() clears it on a level change and prunes
     * it once it grows past 48 entries.
     */
    private static final Map<UUID, Kept> KEPT = new HashMap<>();
    /**
     * Held weakly so that remembering the last client level does not keep a discarded level alive.
     * kept() compares it by identity.
     */
    private static WeakReference<Object> keptLevel = new WeakReference<>(null);

    /**
     * Returns a bit mask of render pass indices. Pass 0 draws filled bodies (tubes, caps, shells
     * and dust), 2 and 14 draw strands (14 being the lit variant), 13 draws glows, and 4 draws the
     * part-7 chips. A charging frame asks only for 2 and 14 because windUp draws just ribbons.
     * Part 6 has no fill pass, and an unknown part gets 0, so nothing is drawn.
     */
    @Override
    public int passes(ArtsFrame f) {
        if (f.charging()) return ArtsGeometry.mask(2, 14);
        return switch (f.part()) {
            case 0 -> ArtsGeometry.mask(0, 2, 14);
            case 1 -> ArtsGeometry.mask(0, 2, 14, 13);
            case 2 -> ArtsGeometry.mask(0, 2, 14, 13);
            case 3 -> ArtsGeometry.mask(0, 2, 14, 13);
            case 4 -> ArtsGeometry.mask(0, 2, 14);
            case 5 -> ArtsGeometry.mask(0, 2, 14, 13);
            case 6 -> ArtsGeometry.mask(2, 14);
            case 7 -> ArtsGeometry.mask(0, 4, 2, 14);
            case 8 -> ArtsGeometry.mask(0, 2, 14);
            default -> 0;
        };
    }

    /**
     * Routes a pass to the method for the current part. Charging wins over the part number, and a
     * negative age draws nothing, so a part never shows before it starts.
     */
    @Override
    public void draw(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        if (f.charging()) { windUp(pass, v, m, f); return; }
        if (f.age < 0) return;
        switch (f.part()) {
            case 0 -> presence(pass, v, m, f);
            case 1 -> gust(pass, v, m, f);
            case 2 -> wall(pass, v, m, f);
            case 3 -> impact(pass, v, m, f);
            case 4 -> rebound(pass, v, m, f);
            case 5 -> ring(pass, v, m, f);
            case 6 -> flingFx(pass, v, m, f);
            case 7 -> chips(pass, v, m, f);
            case 8 -> fizzleFx(pass, v, m, f);
            default -> { }
        }
    }

    @Override
    public int fade() { return 12; }

    // Carried state.

    private static Kept kept(ArtsFrame f) {
        // Any change of client level object, including the first call and a switch to or from no
        // level, drops every entry so that state from one world is never reused in another.
        ClientLevel level = Minecraft.getInstance().level;
        if (level != keptLevel.get()) { KEPT.clear(); keptLevel = new WeakReference<>(level); }
        double now = f.now;
        // Pruning runs only once there are more than 48 entries. It removes entries unseen for
        // more than 80 time units and entries stamped more than 2 ahead of now, which happens when
        // the clock runs backwards. For example, at now = 200 an entry seen at 100 or at 203 is
        // removed, and one seen at 150 stays.
        if (KEPT.size() > 48) KEPT.values().removeIf(k -> now - k.seen > 80 || now < k.seen - 2);
        // Entries are created on demand and stamped on every lookup, so any part that draws or
        // ticks keeps its own entry alive.
        Kept k = KEPT.computeIfAbsent(f.e.id(), id -> new Kept());
        k.seen = now;
        return k;
    }

    // Geometry and motion helpers.

    /** Orthonormal frame around n: {n, a, b}; straight up when n is degenerate. */
    private static Vec3[] across(Vec3 n) {
        // A near-zero n falls back to straight up, so there is always a valid frame. Callers use
        // element 0 as the normal or axis and elements 1 and 2 as the in-plane basis for arcs and
        // radial offsets.
        Vec3 nn = n.lengthSqr() < 1.0e-8 ? new Vec3(0, 1, 0) : n.normalize();
        Vec3 a = ArtsGeometry.perpendicular(nn);
        return new Vec3[] {nn, a, nn.cross(a).normalize()};
    }

    /** True when e is the camera entity, viewed in first person. */
    private static boolean firstPerson(Entity e) {
        Minecraft mc = Minecraft.getInstance();
        // A null entity is never first person. Both the camera-entity check and the camera type
        // must hold.
        return e != null && e == mc.getCameraEntity() && mc.options.getCameraType().isFirstPerson();
    }

    /** View proximity: 1 far from the camera, easing to 0 close to it. */
    private static double near(Vec3 p, double from, double over) {
        // Positions are camera-relative, so p.length() is the distance from the camera. With from
        // = 0.8 and over = 1.5, the argument is 0 at 0.8 blocks and 1 at 2.3 blocks.
        return ArtsGeometry.smooth((p.length() - from) / over);
    }

    private static double hash(int seed, int i) { return ArtsGeometry.hash(seed, i); }

    /** {@link #near} at a spine parameter. */
    private static double nearOn(List<Vec3> spine, double t, double from, double over) {
        // Picks the spine sample nearest to t after clamping t to 0..1. For a 9-point spine, t =
        // 0.3 gives index round(2.4) = 2.
        return near(spine.get((int) Math.round(Math.clamp(t, 0, 1) * (spine.size() - 1))), from, over);
    }

    // Terrain: the shape rests on the ground / the ground colours the dust.

    /** Ground level under the cast as a camera-space y, memoised; far below when nothing solid is
     *  near. */
    private static double floor(Kept k, ArtsFrame f, Vec3 rel) {
        // The ground is probed once per Kept. A hit within 0.25 below the probe point, or above
        // it, is treated as no floor, so a cast made right on the ground does not fade its own
        // strands away.
        if (Double.isNaN(k.floor)) {
            Vec3 w = f.world(rel);
            double gy = below(w.x, w.y, w.z);
            k.floor = Double.isNaN(gy) || gy >= w.y - 0.25 ? Double.NEGATIVE_INFINITY : gy;
        }
        // The floor is stored as a world y and made camera-relative on every call, so it stays
        // right as the camera moves. For example, ground at 68 with the camera at y 69.5 returns
        // -1.5.
        return k.floor == Double.NEGATIVE_INFINITY ? NO_FLOOR : k.floor - f.camera.y;
    }

    /** Top of the first collision shape at or below world y, scanning down up to 8 blocks; NaN when
     *  none is found. */
    private static double below(double x, double y, double z) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return Double.NaN;
        // Scanning starts in the block that contains the point itself, so a block the point stands
        // inside is checked first.
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos(
                (int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
        for (int i = 0; i < 8; i++) {
            VoxelShape shape = level.getBlockState(pos).getCollisionShape(level, pos);
            if (!shape.isEmpty()) {
                // Shape heights are capped at 1 so a tall collision box does not report a top
                // above its own block cell.
                double top = pos.getY() + Math.min(1, shape.max(Direction.Axis.Y));
                // A top above the query point is skipped and the scan moves down a block. For
                // example, from y 64.3 a full block at 64 (top 65) is rejected and the block at 63
                // (top 64) is returned.
                if (top <= y + 0.001) return top;
            }
            pos.move(0, -1, 0);
        }
        return Double.NaN;
    }

    /** Map colour of the block {@code stateId}, tempered toward a pale grey and shaded at world
     *  {@code light}; the plain dust tone when the block is unknown or air. */
    private static int dustColor(int stateId, Vec3 light) {
        ClientLevel level = Minecraft.getInstance().level;
        int base = GROUND_DUST;
        // A state id of 0 or less, a missing level, an air block or a map colour of 0 all keep
        // GROUND_DUST. Every result is shaded at the light position, the fallback included.
        if (level != null && stateId > 0) {
            BlockState state = Block.stateById(stateId);
            if (!state.isAir()) {
                int c = state.getMapColor(level, BlockPos.containing(light)).col;
                // The block's map colour is blended 35% toward a fixed pale tone so that saturated
                // blocks still read as dust.
                if (c != 0) base = ArtsGeometry.mix(c, 0xDAD4C8, 0.35);
            }
        }
        return ArtsGeometry.shade(base, light);
    }

    /** Flattened spheroid of dust, faded out close to the camera. */
    private static void dust(VertexConsumer v, Matrix4f m, Vec3 p, double s, double flat, double spin,
                             int rgb, double alpha) {
        // Dust fades as the camera gets inside it. For s = 0.3 the argument is 0 at 0.18 blocks
        // and 1 at 0.65 blocks from the camera.
        alpha *= ArtsGeometry.smooth((p.length() - 0.6 * s) / (0.9 * s + 0.2));
        if (alpha <= 0.004 || s <= 0.01) return;
        // Only the y radius is scaled by flat, so the puff is a squashed sphere lying level.
        FireGeometry.ellipsoid(v, m, p, new Vec3(s, s * flat, s), spin,
                (float) Math.clamp(alpha, 0, 1), rgb, 6, 11, 0.16);
    }

    /** Ink with body and under-lit colours shaded at the world point of {@code rel}. */
    private static Ink ink(ArtsFrame f, Vec3 rel, int light) {
        Vec3 w = f.world(rel);
        // The lit colour is passed through unchanged, while body and under colours are shaded at
        // the world point of rel, so strands darken where the spot is darker.
        return new Ink(light, ArtsGeometry.shade(BODY, w), ArtsGeometry.shade(UNDER, w));
    }

    /** One wind strand: lit as-is; otherwise a wider, slightly receded under-lit echo plus the body
     *  ribbon. {@code floor} fades it out approaching terrain. */
    private static void strand(VertexConsumer v, Matrix4f m, boolean light, List<Vec3> pts,
                               DoubleUnaryOperator w, DoubleUnaryOperator a, double floor, Ink ink,
                               double u, double rep) {
        int n = pts.size();
        if (n < 2) return;
        // With a real floor, alpha at each t is scaled by the height of the nearest point above
        // that floor over a 0.3 band. The floor must therefore be camera-relative, as floor()
        // returns it.
        DoubleUnaryOperator fa = floor <= NO_FLOOR ? a : t ->
                a.applyAsDouble(t) * ArtsGeometry.smooth((pts.get((int) Math.round(t * (n - 1))).y - floor) / 0.3);
        // The lit pass strokes only the lit colour at the given width. The other pass draws the
        // echo first and the body over it, so the echo shows only at the edges.
        if (light) { ArtsGeometry.ribbon(v, m, pts, w, fa, ink.light, u, rep); return; }
        if (ink.under != 0) {
            BACK.clear(); // scratch: strands are stroked one at a time
            // Each point moves 0.045 further along its view ray (a scale of 1 + 0.045 / length),
            // which sets the echo just behind the stroke. Points almost at the camera stay put to
            // avoid dividing by a near-zero length.
            for (Vec3 p : pts) {
                double len = p.length();
                BACK.add(len < 1.0e-4 ? p : p.scale(1 + 0.045 / len));
            }
            // The echo is 1.6 × 1.4 = 2.24 times as wide as the base width and has a fifth of its
            // alpha. The body ribbon is 1.6 times as wide with 0.55 of the alpha.
            ArtsGeometry.ribbon(v, m, BACK, t -> w.applyAsDouble(t) * BODY_WIDTH * UNDER_WIDTH,
                    t -> fa.applyAsDouble(t) * UNDER_SHARE, ink.under, u, rep);
        }
        if (ink.body != 0) {
            ArtsGeometry.ribbon(v, m, pts, t -> w.applyAsDouble(t) * BODY_WIDTH,
                    t -> fa.applyAsDouble(t) * BODY_SHARE, ink.body, u, rep);
        }
    }

    /** Spine scratch — every stroke fully consumes it within the call, so one buffer is safe. */
    private static final ArrayList<Vec3> PTS = new ArrayList<>();
    /** Receded-spine scratch for the under-lit echo. */
    private static final ArrayList<Vec3> BACK = new ArrayList<>();
    /** Per-vertex view-fade scratch for rush streaks. */
    private static final double[] MASK = new double[16];
    /** Lit, body and under-lit colours of a strand; a 0 body or under colour skips that layer. */
    private record Ink(int light, int body, int under) {
        /**
         * Copy that swaps only the lit colour. Parts use it to give one lead strand a FLASH
         * highlight while keeping the shared body and under colours.
         */
        Ink light(int rgb) { return new Ink(rgb, body, under); }
    }

    /**
     * Samples samples + 1 points on a circle of the given radius around c, in the plane spanned by
     * a and b, starting at angle g0 and covering span radians. ripple moves points along n by
     * ripple * sin(3g + phase), which gives three bumps per full turn. The points go into PTS, so
     * no caller may still be holding PTS contents when it calls this. Tiny alpha, radius, span or
     * width draw nothing.
     */
    private static void arc(VertexConsumer v, Matrix4f m, boolean light, Vec3 c, Vec3 n, Vec3 a, Vec3 b, double radius,
                            double g0, double span, int samples, double ripple, double phase,
                            double width, double alpha, double floor, Ink ink) {
        if (alpha <= 0.004 || radius <= 0.01 || span <= 0.01 || width <= 0.002) return;
        PTS.clear();
        for (int i = 0; i <= samples; i++) {
            double g = g0 + span * i / samples;
            double cg = Math.cos(g) * radius, sg = Math.sin(g) * radius;
            double r = ripple * Math.sin(g * 3 + phase);
            PTS.add(new Vec3(c.x + a.x * cg + b.x * sg + n.x * r, c.y + a.y * cg + b.y * sg + n.y * r,
                    c.z + a.z * cg + b.z * sg + n.z * r));
        }
        // Width swells in the middle and thins at both ends.
        strand(v, m, light, PTS, t -> width * (0.25 + 0.75 * Math.sin(Math.PI * t)),
                t -> alpha * ArtsGeometry.smooth(t / 0.2) * ArtsGeometry.smooth((1 - t) / 0.2),
                floor, ink, phase * 0.1, 1.5);
    }

    /**
     * A wake streaming behind an entity: strands twist around its recent path and narrow toward the
     * entity.
     */
    private static void wake(VertexConsumer v, Matrix4f m, boolean light, Kept k, ArtsFrame f, Entity e, double lift, int strands, double radius, double age, int seed,
                             double width, double alpha, Ink ink) {
        if (alpha <= 0.004) return;
        // Rebuild the spine and its frame only when the frame time or lift changes (see Kept).
        if (k.wakeNow != f.now || k.wakeLift != lift) {
            // The memo is stamped and k.wake cleared before any early return, so a failed rebuild
            // is not retried within the same frame.
            k.wakeNow = f.now; k.wakeLift = lift; k.wake = null;
            ArrayList<Vec3> path = new ArrayList<>(PATH + 1);
            // The sampled world path becomes camera-relative and is lifted, usually to half the
            // entity's height, so the wake runs around its middle.
            for (Vec3 p : k.path) path.add(p.subtract(f.camera).add(0, lift, 0));
            // The entity's interpolated position is added last, so the spine always reaches the
            // entity even between samples.
            if (e != null) path.add(e.getPosition(f.partial).subtract(f.camera).add(0, lift, 0));
            int n = path.size();
            // Fewer than two points cannot form a spine, and k.wake stays null.
            if (n < 2) return;
            // Smooth the sampled polyline before framing it.
            List<Vec3> smooth = n >= 3 ? ArtsGeometry.curve(path, Math.min(28, 3 * n)) : path;
            int count = smooth.size();
            double[] along = new double[count];
            // along holds the cumulative arc length at each spine point and later drives both the
            // strand twist and the t parameter.
            for (int i = 1; i < count; i++) along[i] = along[i - 1] + smooth.get(i).distanceTo(smooth.get(i - 1));
            if (along[count - 1] < 0.2) return; // standing still — no streaming to show
            Vec3 normal = null;
            Vec3[] frameA = new Vec3[count], frameB = new Vec3[count];
            // Parallel-transported frame along the spine.
            for (int i = 0; i < count; i++) {
                // Tangents use the forward difference, except at the last point, which uses the
                // backward one.
                Vec3 t = i < count - 1 ? smooth.get(i + 1).subtract(smooth.get(i)) : smooth.get(i).subtract(smooth.get(i - 1));
                t = t.lengthSqr() < 1.0e-10 ? new Vec3(0, 1, 0) : t.normalize();
                if (normal == null) {
                    normal = ArtsGeometry.perpendicular(t);
                } else {
                    // The previous normal is projected off the new tangent so the frame turns with
                    // the path without spinning about it. If the projection collapses, a fresh
                    // perpendicular is chosen.
                    normal = normal.subtract(t.scale(normal.dot(t)));
                    normal = normal.lengthSqr() < 1.0e-8 ? ArtsGeometry.perpendicular(t) : normal.normalize();
                }
                frameA[i] = normal;
                // frameB completes the frame, so frameA and frameB span the plane across the spine
                // at each point.
                frameB[i] = t.cross(normal);
            }
            k.wake = smooth; k.along = along; k.frameA = frameA; k.frameB = frameB;
        }
        // A null spine means this frame's rebuild bailed out because the path was too short or the
        // entity was standing still.
        if (k.wake == null) return;
        List<Vec3> smooth = k.wake;
        int count = smooth.size();
        // total is at least 0.2 whenever k.wake is set, so d / total never divides by zero.
        double total = k.along[count - 1];
        for (int s = 0; s < strands; s++) {
            double phase = hash(seed, 300 + s) * TAU, r = radius * (0.7 + 0.55 * hash(seed, 310 + s));
            // Per-strand random values: phase, a radius between 0.7 and 1.25 times the given
            // radius, a twist rate between 1.6 and 2.7 radians per block with random sign, a spin
            // speed and a width between 0.7 and 1.3 times the given width, for hash values from 0
            // to 1.
            double twist = (1.6 + 1.1 * hash(seed, 320 + s)) * (hash(seed, 330 + s) < 0.5 ? -1 : 1), spin = 0.25 + 0.2 * hash(seed, 340 + s), w = width * (0.7 + 0.6 * hash(seed, 350 + s));
            PTS.clear();
            for (int i = 0; i < count; i++) {
                double d = k.along[i], t = d / total;
                // The twist angle grows with distance from the entity end (total - d), so the
                // helix stays anchored at the entity as new samples arrive. Subtracting age * spin
                // then rolls it over time.
                double g = phase + (total - d) * twist - age * spin;
                // t runs from the oldest sample (0) to the entity (1). With r = 0.42, the radius
                // goes from 0.525 at the old end to 0.294 at the entity.
                double rr = r * (1.25 - 0.55 * t);
                PTS.add(smooth.get(i).add(k.frameA[i].scale(Math.cos(g) * rr)).add(k.frameB[i].scale(Math.sin(g) * rr)));
            }
            // Width peaks near t = 0.43, where 1.15t reaches 0.5, and falls to 0.35 of w at the
            // entity. Alpha fades in over the oldest 45% and loses up to 70% over the last 18%.
            strand(v, m, light, PTS, t -> w * (0.35 + 0.65 * Math.sin(Math.PI * Math.min(1, t * 1.15))),
                    t -> alpha * ArtsGeometry.smooth(t / 0.45) * (1 - 0.7 * ArtsGeometry.smooth((t - 0.82) / 0.18)),
                    NO_FLOOR, ink, -age * 0.12 + s * 0.31, 2);
        }
    }

    /**
     * Rush (owner view): short wind streaks around the view, faded near the look direction so the
     * crosshair stays clear. Without a focus they drift along the drive; with one they run between the
     * focus point and a point behind it.
     */
    private static void rush(VertexConsumer v, Matrix4f m, boolean light, Vec3 drive, Vec3 focus, int seed,
                             double age, double strength) {
        // A drive of near-zero length has no direction to normalise, so nothing is drawn, and weak
        // strength skips the work.
        if (strength <= 0.01 || drive.lengthSqr() < 1.0e-6) return;
        Camera cam = Minecraft.getInstance().gameRenderer.getMainCamera();
        Vector3f lk = cam.getLookVector();
        Vec3 look = new Vec3(lk.x(), lk.y(), lk.z()), d = drive.normalize();
        // Streaks are placed around the focus direction, or around the look when there is none.
        Vec3 axis = focus != null && focus.lengthSqr() > 1.0e-4 ? focus.normalize() : look;
        Vec3 a1 = ArtsGeometry.perpendicular(axis), a2 = axis.cross(a1);
        // Cone half-angles around the look direction: streaks are hidden inside 12° and fully
        // shown beyond 22° when there is a focus, and 25° and 35° otherwise.
        double cosIn = Math.cos(Math.toRadians(focus != null ? 12 : 25));
        double cosOut = Math.cos(Math.toRadians(focus != null ? 22 : 35));
        // Shaded at the camera's own position.
        Vec3 cp = cam.getPosition();
        // The body colour is shaded at the camera's own world position, because the streaks sit
        // right around the viewer. The under colour is used unshaded.
        Ink ink = new Ink(WIND, ArtsGeometry.shade(BODY, new Vec3(cp.x, cp.y, cp.z)), UNDER);
        int shots = 13;
        for (int j = 0; j < shots; j++) {
            // Each streak reads hash indices o to o + 9, and stepping o by 11 keeps the ranges of
            // the 13 streaks apart (30 to 171).
            int o = 30 + j * 11;
            // Each streak loops on its own period of 4 to 7 ticks, offset by a random fraction.
            // Java's % keeps the sign of the dividend, so a negative tt is wrapped. For example,
            // -1.2 with period 5 becomes 3.8.
            double period = 4 + 3 * hash(seed, o), tt = (age + period * hash(seed, o + 1)) % period;
            if (tt < 0) tt += period;
            double u = tt / period;
            // Streaks sit between 32° and 78° off the axis, outside the fade cone, and phi spreads
            // them around it by the golden angle.
            double theta = Math.toRadians(32 + 46 * hash(seed, o + 2));
            double phi = j * GOLDEN + hash(seed, o + 3);
            Vec3 radial = a1.scale(Math.cos(phi)).add(a2.scale(Math.sin(phi)));
            Vec3 around = axis.scale(Math.cos(theta)).add(radial.scale(Math.sin(theta)));
            double r = 1.6 + 1.4 * hash(seed, o + 4), len = 0.7 + 1.0 * hash(seed, o + 5), curl = (hash(seed, o + 6) - 0.5) * 0.5;
            Vec3 anchor = around.scale(r);
            PTS.clear();
            if (focus == null) {
                // Ambient: drift through the view along the drive.
                double head = 1.4 - 3.2 * u;
                for (int i = 0; i <= 5; i++) {
                    double x = head + len * (1 - i / 5.0);
                    PTS.add(anchor.add(d.scale(x)).add(radial.scale(curl * Math.sin(Math.PI * i / 5.0))));
                }
            } else {
                // Focused: a short piece of the line from the focus point to a point behind the anchor,
                // sliding along it over the period.
                Vec3 back = anchor.subtract(axis.scale(0.8));
                // s0 slides from -0.1 to 1.15, and the clamp to 0..1 bunches the ends at the focus
                // or at the back point when the piece runs past them.
                double s0 = -0.1 + 1.25 * u, piece = 0.22 + 0.18 * hash(seed, o + 7);
                for (int i = 0; i <= 5; i++) {
                    double s = Math.clamp(s0 - piece * (1 - i / 5.0), 0, 1);
                    PTS.add(ArtsGeometry.lerp(focus, back, s).add(radial.scale(curl * Math.sin(Math.PI * s))));
                }
            }
            // Fade each vertex smoothly as it nears the look direction.
            for (int i = 0; i <= 5; i++) {
                Vec3 p = PTS.get(i);
                // c is the cosine between the vertex direction and the look. With no focus, a
                // vertex 30° off the look gives c = 0.866, and the argument is (0.866 - 0.819) /
                // (0.906 - 0.819) ≈ 0.54.
                double len2 = p.length(), c = len2 < 1.0e-4 ? 1 : p.dot(look) / len2;
                MASK[i] = 1 - ArtsGeometry.smooth((c - cosOut) / (cosIn - cosOut));
            }
            // sin(π·u) is zero at both ends of the period, so each streak's restart never pops.
            double a = strength * Math.sin(Math.PI * u) * (0.6 + 0.4 * hash(seed, o + 8)), w = 0.03 + 0.025 * hash(seed, o + 9);
            strand(v, m, light, PTS, t -> w * (0.3 + 0.7 * Math.sin(Math.PI * t)),
                    t -> a * 0.9 * MASK[(int) Math.round(t * 5)], NO_FLOOR, ink, -age * 0.3 + j, 1);
        }
    }

    // Part 0: beads of wind circling the target, and a skirt of strands while it is aloft.

    private void presence(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        Kept k = kept(f);
        Vec3 feet; double height, width; boolean air;
        // With a live target, size and airborne state are read fresh and saved in world space.
        // Without one, drawing continues only while ending and only if something was saved
        // earlier.
        if (f.target != null) {
            feet = f.body; height = f.targetHeight; width = f.targetWidth; air = !f.target.onGround();
            k.last = f.world(feet); k.lastHeight = height; k.lastWidth = width; k.lastAir = air;
        } else if (!f.ending || k.last == null) {
            return;
        } else {
            // The saved world position is converted back to camera space, so it stays put as the
            // camera moves.
            feet = k.last.subtract(f.camera); height = k.lastHeight; width = k.lastWidth; air = k.lastAir;
        }
        // Damped when the target is viewed in first person.
        boolean fp = f.target != null && firstPerson(f.target);
        int seed = f.seed();
        // k.skirt is eased in tick(), f.presence scales it further, and it is halved when the
        // target is the first-person camera entity.
        double skirt = k.skirt * f.presence * (fp ? 0.5 : 1);
        if (pass == 0) {
            // A faint tube of breath at the feet while the skirt is up.
            if (skirt <= 0.01) return;
            PTS.clear();
            // Seven points run from 0.5 above the feet down to 0.8 below them.
            for (int i = 0; i <= 6; i++) PTS.add(feet.add(0, 0.5 - 1.3 * i / 6.0, 0));
            // The spine is copied out of the PTS scratch list because the alpha lambda reads it
            // through nearOn while the tube is being drawn.
            List<Vec3> spine = new ArrayList<>(PTS);
            // sc scales to the target's width relative to 0.6, the default width. For example, a
            // width of 0.9 gives 1.5.
            double sc = width / 0.6;
            ArtsGeometry.tube(v, m, spine, 12, t -> (0.25 + 0.75 * Math.pow(t, 1.2)) * sc * (0.6 + 0.4 * skirt),
                    t -> 0.22 * skirt * ArtsGeometry.smooth(t / 0.2) * ArtsGeometry.smooth((1 - t) / 0.3) * nearOn(spine, t, 0.8, 1.5),
                    ArtsGeometry.shade(BODY, f.world(feet)), -f.age * 0.3, 2);
        } else {
            boolean light = pass == 14;
            // The bead count comes from the vector's y, clamped to 0..8 to match the size of
            // k.shown.
            int max = (int) Math.clamp(f.e.vector().y, 0, 8);
            // Beads are brighter while the target is airborne.
            double base = (air ? 0.62 : 0.20) * f.presence * (fp ? 0.45 : 1);
            // Shaded a little above the feet; no under-lit echo.
            Ink wisp = new Ink(WIND, ArtsGeometry.shade(BODY, f.world(feet.add(0, 0.6, 0))), 0);
            for (int i = 0; i < max; i++) {
                double vis = k.shown[i];
                if (vis < 0.01) continue;
                // level is a height fraction from the base hash plus a slow sine wobble, clamped
                // to 0.08..1, so beads never touch the feet or rise above the head.
                double level = Math.clamp(0.2 + 0.7 * hash(seed, i * 7 + 1) + 0.22 * Math.sin(f.age * (0.018 + 0.020 * hash(seed, i * 7 + 9)) + TAU * hash(seed, i * 7 + 10)), 0.08, 1);
                double radius = (0.40 + 0.20 * hash(seed, i * 7 + 2)) * width / 0.6;
                double speed = (0.08 + 0.07 * hash(seed, i * 7 + 3)) * (hash(seed, i * 7 + 4) < 0.5 ? -1 : 1);
                double phase = TAU * hash(seed, i * 7 + 5);
                // Arc length grows from 35% to 100% of its base as the bead's visibility rises, so
                // beads lengthen as they appear.
                double span = (0.9 + 0.8 * hash(seed, i * 7 + 6)) * (0.35 + 0.65 * vis); // grows in
                // Each bead's circle is tilted up to about ±0.435 radians from vertical, in a
                // random direction yaw.
                double tilt = (hash(seed, i * 7 + 11) - 0.5) * 0.87, yaw = TAU * hash(seed, i * 7 + 12);
                Vec3 up = new Vec3(Math.sin(tilt) * Math.cos(yaw), Math.cos(tilt), Math.sin(tilt) * Math.sin(yaw));
                Vec3 a = ArtsGeometry.perpendicular(up), b = up.cross(a);
                // level is scaled by height / 1.8, so a 1.8-tall target uses level directly as its
                // height above the feet.
                Vec3 c = feet.add(0, level * height / 1.8, 0);
                double g0 = phase + f.age * speed;
                arc(v, m, light, c, up, a, b, radius, g0, span, 10, 0.05, phase + f.age * 0.03, 0.045 * vis, base * vis * 0.95, NO_FLOOR, wisp);
            }
            // Five strands are drawn only while the eased skirt is visible.
            if (skirt > 0.01) {
                // Vortex skirt: strands corkscrewing down from around the body to below the feet.
                Ink ink = ink(f, feet, WIND);
                double sc = width / 0.6;
                for (int s = 0; s < 5; s++) {
                    double ph = TAU * hash(seed, 150 + s);
                    double turns = 1.2 + 0.7 * hash(seed, 151 + s), spin = 0.30 + 0.16 * hash(seed, 152 + s), top = 0.45 + 0.2 * hash(seed, 153 + s);
                    PTS.clear();
                    for (int i = 0; i <= 14; i++) {
                        double t = i / 14.0;
                        // The radius widens down the strand. At t = 1 it is 1.1 · sc · (0.6 + 0.4
                        // · skirt), so a full skirt is widest below the feet.
                        double r = (0.3 + 0.8 * Math.pow(t, 1.2)) * sc * (0.6 + 0.4 * skirt);
                        double g = ph + t * turns * TAU - f.age * spin;
                        // Each strand runs from its top (0.45 to 0.65 above the feet) down to 0.85
                        // below the feet, turning 1.2 to 1.9 times, while f.age rotates the whole
                        // corkscrew.
                        PTS.add(feet.add(Math.cos(g) * r, top - (top + 0.85) * t, Math.sin(g) * r));
                    }
                    double w = 0.05 + 0.025 * hash(seed, 154 + s);
                    strand(v, m, light, PTS, t -> w * (0.3 + 0.7 * Math.sin(Math.PI * t)),
                            t -> 0.8 * skirt * ArtsGeometry.smooth(t / 0.15) * ArtsGeometry.smooth((1 - t) / 0.25), NO_FLOOR, ink, -f.age * 0.25 + s, 2);
                }
            }
        }
    }

    // Part 1: the kick-off burst — vortex ring, dome, dust, gusts and the owner's wake.

    private void gust(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        List<Vec3> pts = f.e.points();
        // The direction comes from the first point, or from the vector when there are no points.
        Vec3 dir = pts.isEmpty() ? f.e.vector() : pts.get(0).normalize();
        // When the second point is missing, info defaults to x = 0 (not the knee variant) and y =
        // 5 (the drive length in ticks).
        Vec3 info = pts.size() > 1 ? pts.get(1) : new Vec3(0, 5, 0);
        // The block state id is read from the third point's z. A value of 0 makes dustColor fall
        // back to the plain tone.
        int stateId = pts.size() > 2 ? (int) pts.get(2).z : 0;
        int drive = (int) info.y;
        int seed = f.seed(), tier = f.e.tier();
        boolean knee = (int) info.x == 1;
        Vec3[] ax = across(f.e.vector());
        Vec3 n = ax[0];
        Vec3 at = f.origin;
        double age = f.age;
        // Shrunk when the owner watches in first person.
        boolean own = firstPerson(f.owner);
        double view = own ? OWN_VIEW : 1.0;
        double R = f.e.radius() * view;
        double eye = near(at, 0.5, 1.6);
        Kept k = kept(f);
        // The floor is probed 0.4 along n, and floor() memoises it, so the first frame's probe
        // holds for the rest of the burst.
        double floor = floor(k, f, at.add(n.scale(0.4)));
        switch (pass) {
            case 0 -> {
                double eyeMist = near(at, 0.8, 1.8);
                int body = ArtsGeometry.shade(BODY, f.world(at.add(n.scale(0.4))));
                // Vortex ring body: a tube that widens and climbs along n, faded where it nears the floor.
                double vu = age / 9.0;
                // The ring radius starts at 0.22 R and widens with easeOut over about 9 ticks. The
                // tube's minor radius shrinks by up to 35% over the same span.
                double vr = R * (0.22 + 0.85 * ArtsGeometry.easeOut(vu));
                double minor = (0.2 + 0.08 * hash(seed, 2)) * view
                        * (1 - 0.35 * ArtsGeometry.smooth(vu));
                // The ring centre sits one minor radius plus 0.16 along n from the cast point and
                // climbs a further 0.45 (scaled by view) with easeOut over 12 ticks.
                Vec3 vc = at.add(n.scale(minor + 0.16 + 0.45 * ArtsGeometry.easeOut(age / 12) * view)); // climbs
                // The torus fades in over about 1.2 ticks and fades out over the 8 ticks after
                // tick 6.
                double torus = 0.3 * ArtsGeometry.smooth(age / 1.2) * (1 - ArtsGeometry.smooth((age - 6) / 8.0));
                if (torus > 0.004) {
                    ArrayList<Vec3> spine = new ArrayList<>(33);
                    // Thirty-three samples close the loop, because the first and last both sit at
                    // angle 0.
                    for (int i = 0; i <= 32; i++) {
                        double g = i * TAU / 32;
                        spine.add(vc.add(ax[1].scale(Math.cos(g) * vr)).add(ax[2].scale(Math.sin(g) * vr)));
                    }
                    double fl = floor;
                    ArtsGeometry.tube(v, m, spine, 8, t -> minor * 1.15,
                            t -> { Vec3 p = spine.get((int) Math.round(t * 32));
                                return torus * nearOn(spine, t, 0.8, 1.5) * (fl <= NO_FLOOR ? 1
                                        : ArtsGeometry.smooth((p.y - fl) / 0.35)); }, body, -age * 0.25, 6);
                }
                // A short-lived dome set back behind the cast point.
                double du = age / 7.0;
                double dome = (0.4 + 0.9 * ArtsGeometry.easeOut(du)) * view;
                double domeAlpha = 0.35 * ArtsGeometry.smooth(age / 1.0)
                        * (1 - ArtsGeometry.smooth(du)) * eyeMist;
                if (domeAlpha > 0.004) {
                    // The dome is centred half its own radius behind the cast point along -n and
                    // grows over 7 ticks while it fades.
                    ArtsGeometry.cap(v, m, at.subtract(n.scale(dome * 0.5)), n, dome, 1.25, 4, 16, body, domeAlpha,
                            0.8, age * 0.04, null);
                }
                // A tapering cone along the kick direction; not drawn for the owner in first person.
                double cu = age / 7.0;
                if (cu < 1 && !own) {
                    ArrayList<Vec3> spine = new ArrayList<>(6);
                    for (int i = 0; i <= 5; i++)
                        spine.add(at.add(n.scale(0.15)).add(dir.scale(1.8 * i / 5.0 * (0.5 + 0.5 * ArtsGeometry.easeOut(cu)))));
                    double lanceAlpha = 0.2 * Math.pow(1 - cu, 1.5) * ArtsGeometry.smooth(age / 0.8) * eyeMist;
                    // The cone radius runs from 0.58 at the base to 0.08 at the tip.
                    ArtsGeometry.tube(v, m, spine, 8, t -> 0.5 * (1 - t) + 0.08,
                            t -> lanceAlpha * ArtsGeometry.smooth(t / 0.15) * ArtsGeometry.smooth((1 - t) / 0.3)
                            * nearOn(spine, t, 1.0, 1.5), body, -age * 0.15, 1);
                }
                // Dust puffs coloured by the kicked block, kept above the floor; fewer in first person.
                int color = dustColor(stateId, f.world(at.add(n.scale(0.45))));
                // Four puffs in first person, otherwise 7, or 9 once the tier is 1 or more.
                int puffs = own ? 4 : 7 + Math.min(tier, 1) * 2;
                for (int j = 0; j < puffs; j++) {
                    // Each puff starts up to 1.5 ticks late and lives 14 to 24 ticks. Puffs
                    // outside that window are skipped.
                    double delay = hash(seed, 120 + j) * 1.5, life = 14.0 + 10 * hash(seed, 121 + j), t = age - delay;
                    if (t < 0 || t > life) continue;
                    double pu = t / life, theta = j * GOLDEN + hash(seed, 122 + j);
                    Vec3 radial = ax[1].scale(Math.cos(theta)).add(ax[2].scale(Math.sin(theta)));
                    double reach = R * (0.30 + 0.85 * hash(seed, 123 + j)) * ArtsGeometry.easeOut(pu);
                    double out = (0.12 + 0.5 * hash(seed, 124 + j)) * ArtsGeometry.easeOut(pu) * view;
                    double s = (0.13 + 0.2 * hash(seed, 125 + j)) * (0.5 + ArtsGeometry.easeOut(pu)) * view;
                    // The puff drifts out across the plane and along n, then sinks 0.28·pu² as it
                    // ages.
                    Vec3 p = at.add(radial.scale(reach)).add(n.scale(out + 0.12)).add(0, -0.28 * pu * pu, 0);
                    // The clamp keeps the puff centre 0.6 s above the floor, so the flattened puff
                    // rests on the ground instead of sinking into it.
                    if (floor > NO_FLOOR && p.y < floor + s * 0.6) p = new Vec3(p.x, floor + s * 0.6, p.z);
                    dust(v, m, p, s, 0.78, age * 0.05 + j, color,
                            0.5 * ArtsGeometry.smooth(t / 1.5) * (1 - ArtsGeometry.smooth(pu)));
                }
            }
            case 2, 14 -> {
                boolean light = pass == 14;
                Ink ink = ink(f, at.add(n.scale(0.4)), WIND);
                double vu = age / 9.0;
                // vr, minor and vc are worked out exactly as in pass 0, so the strands wrap the
                // same ring the tube draws.
                double vr = R * (0.22 + 0.85 * ArtsGeometry.easeOut(vu));
                double minor = (0.2 + 0.08 * hash(seed, 2)) * view
                        * (1 - 0.35 * ArtsGeometry.smooth(vu));
                double roll = age * 0.6;
                Vec3 vc = at.add(n.scale(minor + 0.16 + 0.45 * ArtsGeometry.easeOut(age / 12) * view));
                // The strands outlast the torus, whose fade-out starts at tick 6 while theirs
                // starts at tick 7.
                double vAlpha = ArtsGeometry.smooth(age / 1.2) * (1 - ArtsGeometry.smooth((age - 7) / 8.0));
                // Strands winding around the vortex ring: each is a helix around the ring's core,
                // rolling with age.
                if (vAlpha > 0.004) {
                    for (int s = 0; s < 3; s++) {
                        double g0 = hash(seed, 200 + s) * TAU;
                        double span = 3.4 + 2.2 * hash(seed, 201 + s), turns = 7.0 + 2.0 * hash(seed, 202 + s),
                                ph = hash(seed, 203 + s) * TAU;
                        // Samples follow the span: 72 per full turn plus 6. For example, a span of
                        // 4.5 radians gives 51 + 6 = 57.
                        int samples = (int) (span / TAU * 72) + 6;
                        PTS.clear();
                        for (int i = 0; i <= samples; i++) {
                            // psi winds turns times per radian of ring angle, so a strand coils 7
                            // to 9 times per full lap around the ring's core, and roll makes the
                            // coils travel.
                            double g = g0 + span * i / samples, psi = g * turns + ph - roll;
                            // rad and off place the point on a circle of radius minor around the
                            // core, with rad in the ring plane and off along n.
                            double rad = vr + minor * Math.cos(psi), off = minor * Math.sin(psi);
                            double cg = Math.cos(g) * rad, sg = Math.sin(g) * rad;
                            PTS.add(vc.add(ax[1].scale(cg)).add(ax[2].scale(sg)).add(n.scale(off)));
                        }
                        // Strand 0 is slightly brighter and gets a FLASH lit colour as the lead
                        // strand.
                        double w = (0.045 + 0.02 * hash(seed, 204 + s)) * view, a = (s == 0 ? 0.95 : 0.85) * vAlpha;
                        strand(v, m, light, PTS, t -> w * (0.35 + 0.65 * Math.sin(Math.PI * t)),
                                t -> a * ArtsGeometry.smooth(t / 0.12) * ArtsGeometry.smooth((1 - t) / 0.12), floor,
                                s == 0 ? ink.light(FLASH) : ink, -age * 0.2 + s, 3);
                    }
                }
                // Ring segments that fray apart and drift outward as the vortex ages.
                double fray = ArtsGeometry.smooth((age - 6) / 14.0);
                double ringAlpha = ArtsGeometry.smooth((age - 4) / 4.0) * (1 - ArtsGeometry.smooth((age - 11) / 15.0));
                int segments = 8;
                double spin = age * 0.03 * (hash(seed, 1) < 0.5 ? -1 : 1);
                for (int q = 0; q < segments; q++) {
                    double slot = TAU / segments;
                    // Each of the 8 segments keeps to its own slot of TAU / 8. Its span loses 10%
                    // plus up to 70% more as fray grows, so gaps widen between segments.
                    double g0 = spin + (q + 0.3 * hash(seed, 10 + q)) * slot + age * 0.012 * (hash(seed, 50 + q) - 0.5), span = slot * (1 - (0.1 + 0.7 * fray * (0.45 + 0.55 * hash(seed, 20 + q))));
                    // As fray grows, segments drift outward by up to about 0.52 R and thin to
                    // roughly half width.
                    double radius = vr + fray * (0.2 + 0.75 * hash(seed, 30 + q)) * R * 0.55, w = (0.1 * (1 - 0.5 * fray) + 0.03) * view;
                    // Extra lift along n is added only when the ring centre is closer to the cast
                    // point than the widest echo width plus 0.03. Fray then raises each segment by
                    // its own amount.
                    Vec3 from = vc.add(n.scale(Math.max(0, w * BODY_WIDTH * UNDER_WIDTH + 0.03 - vc.subtract(at).length()) + fray * (0.08 + 0.45 * hash(seed, 40 + q))));
                    double ripple = (0.04 + 0.14 * fray) * view;
                    arc(v, m, light, from, n, ax[1], ax[2], radius, g0, span, 8, ripple, q * 1.7 + seed, w,
                            0.85 * ringAlpha, floor, q % 3 == 0 ? ink.light(FLASH) : ink);
                }
                // The inner ring is half the main ring's radius, grows 50% over 6 ticks, and fades
                // by then.
                double iu = age / 6.0, inner = vr * 0.5 * (1 + 0.5 * ArtsGeometry.easeOut(iu)), innerAlpha = ArtsGeometry.smooth(age / 1.0) * (1 - ArtsGeometry.smooth(iu));
                for (int q = 0; q < 3; q++) {
                    // The inner arcs turn the opposite way from the outer segments, at 2.2 times
                    // their rate.
                    double g0 = -spin * 2.2 + q * TAU / 3 + hash(seed, 60 + q);
                    arc(v, m, light, at.add(n.scale(0.2)), n, ax[1], ax[2], inner, g0,
                            TAU / 3 * (0.7 + 0.2 * hash(seed, 61 + q)), 7, 0.03, q, 0.06 * view, 0.8 * innerAlpha, floor, ink);
                }
                // Gusts curling outward from the cast point; fewer in first person.
                int gusts = own ? 4 : 7 + 2 * Math.min(tier, 1);
                Ink gustInk = new Ink(WIND, ink.body, 0); // no under-lit echo
                for (int j = 0; j < gusts; j++) {
                    double delay = hash(seed, 80 + j) * 2.5, life = 8.0 + 7 * hash(seed, 81 + j), t = age - delay;
                    if (t < 0 || t > life) continue;
                    double gu = t / life, theta = j * GOLDEN + hash(seed, 82 + j) * 1.3, curl = (hash(seed, 83 + j) - 0.5) * 1.4;
                    // The gust head runs out from 0.35 R, and the tail trails at 30% to 65% of the
                    // head distance as the gust ages.
                    double head = R * (0.35 + (1.1 + 0.9 * hash(seed, 84 + j)) * ArtsGeometry.easeOut(gu));
                    double tail = head * (0.3 + 0.35 * gu);
                    PTS.clear();
                    for (int s = 0; s <= 6; s++) {
                        // The curl bends the gust more with distance, and dividing by at least 0.5
                        // keeps a tiny R from blowing up the bend.
                        double d = tail + (head - tail) * s / 6.0, g = theta + curl * d / Math.max(0.5, R);
                        PTS.add(at.add(ax[1].scale(Math.cos(g) * d)).add(ax[2].scale(Math.sin(g) * d)).add(n.scale(0.17 + 0.3 * hash(seed, 85 + j) * d / R)));
                    }
                    double w = (0.07 * (1 - gu) + 0.015) * view, alpha = Math.pow(1 - gu, 1.4) * ArtsGeometry.smooth(t);
                    strand(v, m, light, PTS, x -> w * Math.sin(Math.PI * Math.min(1, x * 1.1 + 0.05)),
                            x -> 0.75 * alpha * ArtsGeometry.smooth(x / 0.3), floor, gustInk, -age * 0.2 + j, 1);
                }
                // Wake along the owner's sampled path, fading after the drive.
                double wakeAlpha = ArtsGeometry.smooth(age / 1.5) * (1 - ArtsGeometry.smooth((age - drive) / 10.0));
                if (k.path.size() >= 1) {
                    // The wake is lifted to half the owner's height, or 0.9 with no owner. The
                    // knee variant uses two strands instead of three.
                    wake(v, m, light, k, f, f.owner, f.owner != null ? f.owner.getBbHeight() * 0.5 : 0.9, knee ? 2 : 3, 0.42, age, seed, 0.075, 0.85 * wakeAlpha, ink);
                }
                // Owner in first person: rush streaks (not for the knee variant) and push-off arcs.
                if (own) {
                    // Rush streaks follow the kick direction and fade over the 6 ticks after the
                    // drive.
                    if (!knee) rush(v, m, light, dir, null, seed + 11, age, 1 - ArtsGeometry.smooth((age - drive) / 6.0));
                    pushOff(v, m, light, seed, age);
                }
            }
            case 13 -> {
                // Brief white flash at the cast point.
                if (age < 4) {
                    // The flash grows over 4 ticks while its alpha falls with the square of the
                    // time left, so it is gone by tick 4.
                    double s = (0.55 + 0.5 * ArtsGeometry.easeOut(age / 4.0)) * view;
                    ArtsGeometry.glow(v, m, f.rotation, at.add(n.scale(0.15)), s, FLASH,
                            0.55 * Math.pow(1 - age / 4.0, 2) * eye);
                }
            }
            default -> { }
        }
    }

    /**
     * Owner view: a few arcs opening below and ahead of the camera at the start of the kick.
     */
    private static void pushOff(VertexConsumer v, Matrix4f m, boolean light, int seed, double age) {
        // Arcs last 7 ticks from the start of the kick.
        double u = age / 7.0;
        if (u >= 1) return;
        Camera cam = Minecraft.getInstance().gameRenderer.getMainCamera();
        Vector3f lk = cam.getLookVector(), up = cam.getUpVector(), lf = cam.getLeftVector();
        Vec3 look = new Vec3(lk.x(), lk.y(), lk.z()), upV = new Vec3(up.x(), up.y(), up.z()),
                left = new Vec3(lf.x(), lf.y(), lf.z());
        Vec3 cp = cam.getPosition();
        Ink ink = new Ink(WIND, ArtsGeometry.shade(BODY, new Vec3(cp.x, cp.y, cp.z)), UNDER);
        for (int j = 0; j < 4; j++) {
            int o = 70 + j * 8;
            // Each arc centre is set in camera axes: 1.5 to 2 ahead, 0.8 to 1.05 below and up to
            // 0.65 to either side. The camera sits at the origin of camera space, so no position
            // is added.
            Vec3 c = look.scale(1.5 + 0.5 * hash(seed, o)).subtract(upV.scale(0.8 + 0.25 * hash(seed, o + 1)))
                    .add(left.scale((hash(seed, o + 2) - 0.5) * 1.3));
            double r = 0.25 + (0.6 + 0.5 * hash(seed, o + 3)) * ArtsGeometry.easeOut(u);
            // Odd arcs start half a turn from even ones, so the four arcs open on both sides of
            // their centres.
            double g0 = (hash(seed, o + 4) - 0.5) * 2 + (j % 2 == 0 ? 0 : Math.PI), span = (0.9 + 0.6 * hash(seed, o + 5)) * (1 - 0.3 * u);
            double a = 0.7 * Math.pow(1 - u, 1.3) * ArtsGeometry.smooth(age / 0.8);
            // The arc plane is spanned by left and look with up as its normal, so the arcs lie
            // roughly level below the view.
            arc(v, m, light, c, upV, left, look, r, g0, span, 8, 0.04, j, 0.05 + 0.02 * hash(seed, o + 6), a, NO_FLOOR, ink);
        }
    }

    // Part 2: a braid of wind reaching from the caster toward the target, capped by a bowl.

    private void wall(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        Kept k = kept(f);
        Vec3 foe = null, bodyC;
        Vec3 axis;
        if (f.owner != null) {
            bodyC = f.caster.add(0, f.owner.getBbHeight() * 0.5, 0);
            // Aim at the target's middle when it is far enough away, else keep the last axis.
            foe = f.target != null ? f.body.add(0, f.targetHeight * 0.5, 0) : null;
            Vec3 fallback = k.lastAxis != null ? k.lastAxis : f.e.vector().normalize();
            // The axis aims at the target's centre only when it is more than 0.6 blocks from the
            // caster's centre. Closer targets reuse the last axis, so the direction does not flip
            // or degenerate.
            axis = foe != null && foe.distanceToSqr(bodyC) > 0.36 ? foe.subtract(bodyC).normalize() : fallback;
            // The caster centre and the axis are saved every frame, so the ending branch can keep
            // the braid in place once the owner is gone.
            k.last = f.world(bodyC); k.lastAxis = axis;
        } else if (f.ending && k.last != null) {
            bodyC = k.last.subtract(f.camera); axis = k.lastAxis != null ? k.lastAxis : f.e.vector().normalize();
        } else {
            return;
        }
        // The stacked knee count comes from the first point's x, clamped to 0..4. With no points
        // it is 0.
        int knees = (int) Math.clamp(f.e.points().isEmpty() ? 0 : f.e.points().get(0).x, 0, 4);
        // The tip sits just in front of the caster along the axis.
        Vec3 tip = bodyC.add(axis.scale(0.55)).add(0, -0.2, 0);
        int seed = f.seed();
        double age = f.age;
        double grow = ArtsGeometry.smooth(age / 2);
        // While ending, the braid loosens and widens.
        double loosen = f.ending ? f.endProgress : 0;
        boolean own = firstPerson(f.owner);
        double alpha = f.presence * grow * (own ? 0.5 : 1);
        Vec3[] ax = across(axis);
        // Size scales with knees. For example, 2 knees give a length of 2.6, 5 strands and a bowl
        // radius of 0.65.
        double length = 2.1 + 0.25 * knees;
        int strands = 3 + Math.min(3, knees);
        double bowR = 0.55 + 0.05 * knees, bowAngle = 1.15, bow = alpha * (1 - loosen);
        // The bowl sits 0.3 behind the tip, so its open side faces along the axis.
        Vec3 bowC = tip.subtract(axis.scale(0.3));
        switch (pass) {
            case 0 -> {
                // Sheath along the braid and the bowl at its tip; skipped in first person.
                if (own) return;
                ArrayList<Vec3> spine = new ArrayList<>(9);
                for (int i = 0; i <= 8; i++) spine.add(tip.subtract(axis.scale(length * 0.85 * i / 8.0)));
                double sheath = 0.28 * alpha * (1 - loosen);
                int body = ArtsGeometry.shade(BODY, f.world(bodyC)); // shaded at the caster
                // The sheath radius runs from 0.12 at the tip to 0.57 at the back, widened by up
                // to twice as the braid loosens. Alpha fades out past 55% of the sheath.
                ArtsGeometry.tube(v, m, spine, 10, t -> (0.12 + 0.45 * Math.pow(t, 0.8)) * (1 + loosen),
                        t -> sheath * ArtsGeometry.smooth(t / 0.10) * (1 - ArtsGeometry.smooth((t - 0.55) / 0.45)) * nearOn(spine, t, 1.0, 1.5),
                        body, -age * 0.25, 2);
                double eye = near(bowC, 0.8, 1.5);
                // A darker, slightly larger DEEP cap sits behind the body cap and spins the other
                // way, which gives the bowl a visible back.
                ArtsGeometry.cap(v, m, bowC, axis, bowR + 0.06, bowAngle, 4, 14,
                        ArtsGeometry.shade(DEEP, f.world(bowC)), 0.14 * bow * eye, 0.8, age * 0.1, null);
                ArtsGeometry.cap(v, m, bowC, axis, bowR, bowAngle, 4, 14, body, 0.32 * bow * eye, 0.8, -age * 0.12, null);
            }
            case 2, 14 -> {
                boolean light = pass == 14;
                // The lit colour is pulled toward CORE_COOL by knees / 3, so stacked knees read
                // colder.
                Ink ink = ink(f, bodyC, ArtsGeometry.mix(WIND, CORE_COOL, knees / 3.0));
                // The braid: strands spiralling back from the tip, widening behind it.
                for (int s = 0; s < strands; s++) {
                    // Phases spread the strands evenly around the axis, and a hash jitters each
                    // one.
                    double phase = s * TAU / strands + hash(seed, 400 + s) * 0.8;
                    double twist = 3.8 + 1.2 * hash(seed, 410 + s) + 0.5 * knees,
                            spin = (1.05 + 0.3 * hash(seed, 420 + s)) * (1 - 0.7 * loosen),
                            reach = (0.9 + 0.25 * hash(seed, 430 + s)) * (1 + 1.2 * loosen) * (1 - 0.06 * knees);
                    PTS.clear();
                    // Fifteen points run back from the tip. The radius widens from 0.10 to 0.65
                    // times reach, and the twist tightens by 0.5 per knee.
                    for (int i = 0; i <= 14; i++) {
                        double d = length * i / 14.0, t = d / length, r = (0.10 + 0.55 * Math.pow(t, 0.8)) * reach;
                        double g = phase + d * twist - age * spin;
                        PTS.add(tip.subtract(axis.scale(d)).add(ax[1].scale(Math.cos(g) * r)).add(ax[2].scale(Math.sin(g) * r)));
                    }
                    double w = 0.075 * (0.8 + 0.4 * hash(seed, 440 + s));
                    // Width halves toward the back, and alpha fades over the last 40%, so the
                    // braid trails off behind the caster.
                    strand(v, m, light, PTS, t -> w * (1 - 0.5 * t),
                            t -> alpha * 0.95 * ArtsGeometry.smooth(t / 0.08) * (1 - ArtsGeometry.smooth((t - 0.6) / 0.4)),
                            NO_FLOOR, s == 0 ? ink.light(FLASH) : ink, -age * 0.3 + s, 2);
                }
                // Rim arcs around the bowl's mouth.
                Vec3 rimC = bowC.add(axis.scale(bowR * Math.cos(bowAngle))); double rimR = bowR * Math.sin(bowAngle);
                for (int q = 0; q < 2; q++) {
                    double g0 = age * (0.35 + 0.1 * q) * (q == 0 ? 1 : -1) + hash(seed, 450 + q) * TAU;
                    arc(v, m, light, rimC, axis, ax[1], ax[2], rimR, g0, TAU * (0.30 + 0.15 * hash(seed, 451 + q)),
                            10, 0.04, q + seed, 0.05, 0.8 * bow, NO_FLOOR, ink);
                }
                if (k.path.size() >= 1) {
                    // seed + 5 gives this wake different strands from the kick-off wake.
                    wake(v, m, light, k, f, f.owner, f.owner != null ? f.owner.getBbHeight() * 0.5 : 0.9, 2, 0.5, age, seed + 5, 0.07, 0.7 * alpha, ink);
                }
                if (own) {
                    // Rush streaks converge on the target centre, or on a point 3 beyond the tip
                    // when there is no target.
                    rush(v, m, light, axis, foe != null ? foe : tip.add(axis.scale(3)), seed + 3, age, f.presence * grow * (1 - loosen));
                }
            }
            case 13 -> ArtsGeometry.glow(v, m, f.rotation, tip, (0.5 + 0.08 * Math.sin(age * 1.7) + 0.04 * knees),
                    ArtsGeometry.mix(WIND, CORE_COOL, knees / 3.0), (0.5 + 0.06 * knees) * alpha * (1 - loosen));
            default -> { }
        }
    }

    // Part 3: the hit — expanding shock rings and loose arcs, stronger with more stacked knees.

    private void impact(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        Vec3[] ax = across(f.e.vector());
        Vec3 d = ax[0];
        Vec3 at = f.origin;
        int seed = f.seed();
        double age = f.age, R = f.e.radius();
        Vec3 info = f.e.points().isEmpty() ? Vec3.ZERO : f.e.points().get(0);
        // The stacked knee count comes from y, clamped to 1..5. stack adds 12% of size per extra
        // knee, so 3 knees give 1.24.
        int knees = (int) Math.clamp(info.y, 1, 5);
        double stack = 1 + 0.12 * (knees - 1);
        double eye = near(at, 0.6, 1.5);
        switch (pass) {
            case 0 -> {
                double su = age / 6.0;
                if (su < 1) {
                    // The shell expands over 6 ticks while its alpha falls with the square of the
                    // time left.
                    ArtsGeometry.shell(v, m, at, R * stack * (0.4 + 1.4 * ArtsGeometry.easeOut(su)), 6, 14,
                            ArtsGeometry.shade(BODY, f.world(at)), 0.24 * Math.pow(1 - su, 2) * eye,
                            age * 0.05, 1.0, 0.0, 1.0, 0.0, Math.PI, null);
                }
                if (age < 7) {
                    dust(v, m, at, 0.35 * R * stack * (1 + 0.6 * ArtsGeometry.easeOut(age / 7.0)), 0.9,
                            age * 0.1 + seed, DEEP, 0.3 * (1 - ArtsGeometry.smooth(age / 7.0)) * eye);
                }
            }
            case 2, 14 -> {
                boolean light = pass == 14;
                Ink ink = ink(f, at, ArtsGeometry.mix(WIND, CORE_COOL, (knees - 1) / 3.0));
                // Staggered shock rings, each broken into a few arcs.
                int rings = 3 + Math.min(3, knees - 1);
                for (int j = 0; j < rings; j++) {
                    // Ring j starts 1.4·j ticks late and lasts 8 + 2.5·j ticks. For example, ring
                    // 2 runs from tick 2.8 over 13 ticks.
                    double u = (age - j * 1.4) / (8.0 + 2.5 * j);
                    if (u <= 0 || u >= 1) continue;
                    // Later rings start at the same radius but spread less, by 0.3 R × stack per
                    // ring step.
                    double r = R * stack * (0.3 + (2.3 - 0.3 * j) * ArtsGeometry.easeOut(u));
                    double w = (0.24 - 0.035 * j) * (1 - u) + 0.04, a = Math.pow(1 - u, 1.5);
                    // Later rings drift along the impact normal, 0.25 per index, so the rings
                    // stack into a short tube.
                    Vec3 c = at.add(d.scale(0.25 * j * ArtsGeometry.easeOut(u)));
                    int arcs = 3 + (int) (hash(seed, 530 + j) * 3);
                    double slot = TAU / arcs;
                    // Even rings turn one way and odd rings the other.
                    double turn = age * (0.015 + 0.02 * hash(seed, 531 + j)) * (j % 2 == 0 ? 1 : -1);
                    for (int q = 0; q < arcs; q++) {
                        double g0 = q * slot + hash(seed, 500 + j * 8 + q) * 0.6 + turn;
                        double span = slot * (0.5 + 0.6 * hash(seed, 510 + j * 8 + q)) * (1 - 0.35 * u);
                        arc(v, m, light, c, d, ax[1], ax[2], r, g0, span, 8, 0.06 * u, j + q, w, 0.9 * a, NO_FLOOR,
                                j == 0 ? ink.light(FLASH) : ink);
                    }
                }
                // Loose arcs flung outward after the rings.
                Ink loose = new Ink(ink.light, ink.body, 0);
                for (int j = 0; j < 10; j++) {
                    // Each loose arc starts 0.5 to 2.5 ticks late and lives 11 to 19 ticks.
                    double delay = 0.5 + hash(seed, 520 + j) * 2.0, life = 11.0 + 8 * hash(seed, 521 + j), t = age - delay;
                    if (t < 0 || t > life) continue;
                    double u = t / life, theta = j * GOLDEN + hash(seed, 522 + j);
                    double r = R * stack * (0.45 + (1.3 + 1.2 * hash(seed, 523 + j)) * ArtsGeometry.easeOut(u));
                    // The arc centre shifts along the normal by up to 1.2 forward or 0.4 back,
                    // depending on the hash.
                    Vec3 c = at.add(d.scale((hash(seed, 524 + j) - 0.25) * 1.6 * ArtsGeometry.easeOut(u)));
                    double turn = theta + (hash(seed, 525 + j) - 0.5) * 2.4 * u;
                    double span = (0.5 + 0.6 * hash(seed, 526 + j)) * (1 - 0.5 * u);
                    double w = 0.075 * (1 - u) + 0.015, a = Math.pow(1 - u, 1.3) * ArtsGeometry.smooth(t / 0.8);
                    arc(v, m, light, c, d, ax[1], ax[2], r, turn, span, 6, 0.1, j, w, 0.85 * a, NO_FLOOR, loose);
                }
            }
            case 13 -> {
                if (age < 4) ArtsGeometry.glow(v, m, f.rotation, at, (0.9 + 0.5 * ArtsGeometry.easeOut(age / 4.0)) * R * stack,
                        FLASH, 0.6 * Math.pow(1 - age / 4.0, 2) * eye);
            }
            default -> { }
        }
    }

    // Part 4: the rebound — a small burst at the origin, the owner's wake, and a splash where it
    // clings to a wall.

    private void rebound(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        List<Vec3> pts = f.e.points();
        Vec3[] ax = across(f.e.vector());
        int seed = f.seed();
        double age = f.age, life = f.e.duration();
        // The wake fades in over 1.5 ticks and fades out over 12 ticks, starting 14 before the end
        // of the duration.
        double fade = ArtsGeometry.smooth(age / 1.5) * (1 - ArtsGeometry.smooth((age - (life - 14)) / 12.0));
        // Points: 1 = wall normal, 2 = wall contact (world), 3 = (arrival tick, -, wall block state).
        Vec3 wallN = pts.size() > 1 ? pts.get(1) : Vec3.ZERO;
        Vec3 wallAt = pts.size() > 2 ? pts.get(2).subtract(f.camera) : f.origin;
        // Arrival defaults to tick 4 when there is no fourth point.
        int arrive = pts.size() > 3 ? (int) pts.get(3).x : 4;
        int wallState = pts.size() > 3 ? (int) pts.get(3).z : 0;
        // A zero wall normal, the default, means no wall, so there is no cling splash.
        boolean cling = wallN.lengthSqr() > 0.5;
        // cu measures progress in 8-tick units from arrival. It is negative before arrival.
        double cu = (age - arrive) / 8.0;
        Kept k = kept(f);
        switch (pass) {
            case 0 -> {
                if (age < 8) {
                    dust(v, m, f.origin, 0.3 + 0.3 * ArtsGeometry.easeOut(age / 8.0), 0.8, age * 0.05 + seed,
                            ArtsGeometry.shade(BODY, f.world(f.origin)), 0.2 * (1 - ArtsGeometry.smooth(age / 8.0)));
                }
                // The wall dust lasts until cu reaches 1.4, about 11 ticks after arrival, and
                // moves out along the normal as it grows.
                if (cling && cu > 0 && cu < 1.4) {
                    double s = 0.25 + 0.3 * ArtsGeometry.easeOut(cu / 1.4);
                    dust(v, m, wallAt.add(wallN.scale(0.25 + 0.2 * ArtsGeometry.easeOut(cu))), s, 0.8, age * 0.06 + seed,
                            dustColor(wallState, f.world(wallAt.add(wallN.scale(0.4)))),
                            0.35 * ArtsGeometry.smooth(cu / 0.2) * (1 - ArtsGeometry.smooth(cu / 1.4)));
                }
            }
            case 2, 14 -> {
                boolean light = pass == 14;
                Ink ink = ink(f, f.origin, WIND);
                double u = age / 6.0;
                // The origin burst lasts 6 ticks: three arcs widen from 0.25 as they fade.
                if (u < 1) {
                    double r = 0.25 + 0.8 * ArtsGeometry.easeOut(u), a = Math.pow(1 - u, 1.4);
                    for (int q = 0; q < 3; q++) {
                        double g0 = q * TAU / 3 + hash(seed, 600 + q);
                        arc(v, m, light, f.origin, ax[0], ax[1], ax[2], r, g0, TAU / 3 * (0.65 + 0.2 * hash(seed, 601 + q)),
                                7, 0.04, q, 0.06 * (1 - u) + 0.015, 0.7 * a, NO_FLOOR, ink);
                    }
                }
                if (k.path.size() >= 1) {
                    wake(v, m, light, k, f, f.owner, f.owner != null ? f.owner.getBbHeight() * 0.5 : 0.9, 2, 0.38, age, seed, 0.065, 0.75 * fade, ink);
                }
                if (cling && cu > 0 && cu < 1) {
                    // Arcs opening on the wall surface once the rebound arrives.
                    Vec3[] wa = across(wallN);
                    Ink wink = ink(f, wallAt.add(wallN.scale(0.4)), WIND);
                    for (int q = 0; q < 3; q++) {
                        double g0 = q * TAU / 3 + hash(seed, 610 + q) + age * 0.05;
                        double span = TAU / 3 * (0.55 + 0.3 * hash(seed, 611 + q));
                        arc(v, m, light, wallAt.add(wallN.scale(0.12)), wallN, wa[1], wa[2],
                                0.25 + 0.75 * ArtsGeometry.easeOut(cu) + 0.1 * hash(seed, 612 + q), g0, span, 7, 0.03, q,
                                0.07 * (1 - cu) + 0.015, 0.8 * Math.pow(1 - cu, 1.3), NO_FLOOR, wink);
                    }
                }
                if (firstPerson(f.owner)) {
                    // Rush streaks follow the vector and fade over the 4 ticks after arrival.
                    rush(v, m, light, f.e.vector(), null, seed + 7, age, 0.6 * (1 - ArtsGeometry.smooth((age - arrive) / 4.0)));
                }
            }
            default -> { }
        }
    }

    // Part 5: the ground ring — a rising wall of wind pushed outward over the terrain.

    private void ring(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        // The ring stands on the ground under the origin, looked up once and memoised.
        Vec3 world = f.world(f.origin);
        Kept k = kept(f);
        // This part stores the ground height found by ArtsGeometry.ground in the same memo field
        // that floor() fills for other parts.
        if (Double.isNaN(k.floor)) {
            k.floor = ArtsGeometry.ground(world.x, world.y + 0.5, world.z);
        }
        double gy = k.floor;
        // The ring centre sits on that ground under the origin and is converted to camera space.
        Vec3 center = new Vec3(world.x, gy, world.z).subtract(f.camera);
        int seed = f.seed();
        double age = f.age, R = f.e.radius();
        // The wave expands with GaleReboundRing's radius, then keeps creeping outward slowly.
        int waveTicks = 8;
        // After the 8-tick wave, the radius keeps creeping out by 0.05 per tick. For example, at
        // age 18 it is 0.5 beyond the wave radius.
        double rr = GaleReboundRing.waveRadius(age, R) + 0.05 * Math.max(0, age - waveTicks);
        double rise = ArtsGeometry.smooth(age / 1.5);
        double sink = 1 - ArtsGeometry.smooth((age - waveTicks) / 22.0);
        double fray = ArtsGeometry.smooth((age - waveTicks + 1) / 16.0);
        // The wall starts 2.0 tall and shrinks to 0.8 by tick 8, scaled by rise. sink then lowers
        // it to 35% over the following 22 ticks.
        double height = (2.0 - 1.2 * Math.min(1, age / waveTicks)) * rise * (0.35 + 0.65 * sink);
        // The crest leans outward, more as the wall frays.
        double lean = (0.45 + 0.6 * fray) * height;
        switch (pass) {
            case 0 -> {
                // Dust puffs raised where the wave passes, each released when the wave reaches it and
                // resting on the terrain at its own position.
                int last = 42;
                for (int j = 0; j < 18; j++) {
                    // Distance and angle are computed exactly as in tick() part 5, so k.dust[j]
                    // belongs to this same puff.
                    double d = dustDistance(seed, j, R);
                    double theta = j * GOLDEN + hash(seed, 743 + j);
                    double delay = dustDelay(seed, j, R, waveTicks);
                    double life = Math.min(14.0 + 10 * hash(seed, 742 + j), last - delay);
                    double t = age - delay;
                    if (t < 0 || t > life || life < 4) continue;
                    double du = t / life;
                    double x = world.x + Math.cos(theta) * (d + 0.4 * ArtsGeometry.easeOut(du));
                    double z = world.z + Math.sin(theta) * (d + 0.4 * ArtsGeometry.easeOut(du));
                    // Each puff follows the terrain height at its own position, so puffs rise and
                    // fall with the ground.
                    double y = ArtsGeometry.ground(x, gy, z);
                    Vec3 p = new Vec3(x, y + 0.2 + 0.45 * ArtsGeometry.easeOut(du), z).subtract(f.camera);
                    double s = (0.22 + 0.25 * hash(seed, 744 + j)) * (0.6 + 0.8 * ArtsGeometry.easeOut(du));
                    // Until tick() has filled the colour cache, puffs use the plain dust tone
                    // shaded at their position.
                    int color = k.dust != null ? k.dust[j] : ArtsGeometry.shade(GROUND_DUST, new Vec3(x, y + 0.6, z));
                    dust(v, m, p, s, 0.7, age * 0.04 + j, color, 0.45 * ArtsGeometry.smooth(t / 2.0) * (1 - ArtsGeometry.smooth(du)));
                }
                if (age < 16) {
                    ArtsGeometry.groundDisc(v, m, f.camera, new Vec3(world.x, gy, world.z),
                            R * 0.5 * (0.3 + 0.7 * ArtsGeometry.easeOut(age / 10.0)), seed,
                            ArtsGeometry.shade(GROUND_DUST, world.add(0, 0.6, 0)),
                            0.22 * ArtsGeometry.smooth(age / 2.0) * (1 - ArtsGeometry.smooth((age - 6) / 10.0)));
                }
            }
            case 2, 14 -> {
                boolean light = pass == 14;
                Ink ink = ink(f, center.add(0, 0.6, 0), WIND);
                // The wall, then strands rolling along its crest, then lips and ground gusts.
                wave(v, m, f, center, rr, height, lean, seed, fray, light ? WIND : ink.body, (light ? 0.42 : 0.5) * sink * rise, age);
                double crest = rr + lean;
                // cr is the coil radius around the crest, 0.2 plus 0.13 per block of wall height.
                double cr = 0.2 + 0.13 * height;
                for (int s = 0; s < 2; s++) {
                    double g0 = hash(seed, 760 + s) * TAU + age * 0.01 * (s == 0 ? 1 : -1);
                    double span = (3.2 + 2.0 * hash(seed, 761 + s)) * (1 - 0.55 * fray), turns = 15.0 + 4.0 * hash(seed, 762 + s), ph = hash(seed, 763 + s) * TAU;
                    // Samples follow the span at 110 per full turn plus 6, capped at 90 points.
                    int samples = Math.min(90, (int) (span / TAU * 110) + 6);
                    PTS.clear();
                    for (int i = 0; i <= samples; i++) {
                        double g = g0 + span * i / samples, psi = g * turns + ph - age * 0.55, cg = Math.cos(g), sg = Math.sin(g);
                        // rad puts the coil on a circle of radius cr around the crest, which is
                        // pulled in by 0.3·cr.
                        double rad = crest - cr * 0.3 + cr * Math.cos(psi);
                        // Coiling around the crest, following the ground under the wall's foot.
                        double base = ArtsGeometry.ground(world.x + cg * rr, gy, world.z + sg * rr);
                        PTS.add(new Vec3(world.x + cg * rad, base + height * 0.92 + cr * Math.sin(psi), world.z + sg * rad).subtract(f.camera));
                    }
                    double w = 0.055 + 0.02 * hash(seed, 764 + s), a = 0.85 * sink * rise * (1 - 0.5 * fray);
                    strand(v, m, light, PTS, t -> w * (0.35 + 0.65 * Math.sin(Math.PI * t)),
                            t -> a * ArtsGeometry.smooth(t / 0.10) * ArtsGeometry.smooth((1 - t) / 0.10), NO_FLOOR, s == 0 ? ink.light(FLASH) : ink, -age * 0.2 + s, 4);
                }
                for (int q = 0; q < 7; q++) {
                    // Each lip drifts around the ring at its own rate and direction.
                    double rate = (0.015 + 0.035 * hash(seed, 715 + q)) * (hash(seed, 716 + q) < 0.5 ? -1 : 1);
                    double g0 = q * TAU / 7 + hash(seed, 700 + q) * 0.7 + age * rate, span = TAU / 7 * (0.85 - 0.6 * fray * hash(seed, 710 + q));
                    // The upper lip sits near full wall height with a small sine bob of its own,
                    // and rides just inside the leaning crest at rr + 0.9·lean.
                    double lift = height * (0.92 + 0.10 * Math.sin(age * (0.2 + 0.2 * hash(seed, 717 + q)) + q));
                    lip(v, m, light, f, center, rr + lean * 0.9, lift, g0, span, 0.09 * (1 - 0.4 * fray), 0.85 * sink * rise, q + seed, q % 2 == 0 ? ink.light(FLASH) : ink);
                    // A second, fainter lip turns the other way at 1.3 times the rate, at a third
                    // of the height, in WIND_EDGE and without an echo.
                    lip(v, m, light, f, center, rr + 0.15 * height, height * 0.35, -g0 * 1.3 + 1.1, span * 0.7, 0.06, 0.5 * sink * rise, q + seed + 50, new Ink(WIND_EDGE, ink.body, 0));
                }
                Ink gustInk = new Ink(WIND, ink.body, 0); // no under-lit echo
                for (int j = 0; j < 12; j++) {
                    double delay = hash(seed, 720 + j) * 3.0, life = 8.0 + 7 * hash(seed, 721 + j), t = age - delay;
                    if (t < 0 || t > life) continue;
                    double gu = t / life, theta = j * GOLDEN + hash(seed, 722 + j), curl = (hash(seed, 723 + j) - 0.5) * 0.5;
                    // Gust heads run from 0.8 out to 0.8 + R + 1.2. Tails trail 1.2 to 2.0 behind
                    // but never come closer than 0.3 to the centre.
                    double head = 0.8 + (R + 1.2) * ArtsGeometry.easeOut(gu);
                    double tail = Math.max(0.3, head - 1.2 - 0.8 * hash(seed, 724 + j));
                    PTS.clear();
                    for (int s = 0; s <= 6; s++) {
                        double d = tail + (head - tail) * s / 6.0, g = theta + curl * d / R;
                        double x = world.x + Math.cos(g) * d, z = world.z + Math.sin(g) * d;
                        // Gust points hug the terrain, 0.12 to 0.22 above the ground.
                        PTS.add(new Vec3(x, ArtsGeometry.ground(x, gy, z) + 0.12 + 0.1 * hash(seed, 725 + j), z).subtract(f.camera));
                    }
                    double w = 0.08 * (1 - gu) + 0.02, a = Math.pow(1 - gu, 1.3) * ArtsGeometry.smooth(t);
                    strand(v, m, light, PTS, x -> w * Math.sin(Math.PI * Math.min(1, x + 0.05)),
                            x -> 0.7 * a * ArtsGeometry.smooth(x / 0.3), NO_FLOOR, gustInk, -age * 0.2 + j, 1);
                }
            }
            case 13 -> {
                if (age < 5) ArtsGeometry.glow(v, m, f.rotation, center.add(0, 0.5, 0),
                        1.2 + 0.8 * ArtsGeometry.easeOut(age / 5.0), FLASH,
                        0.5 * Math.pow(1 - age / 5.0, 2) * near(center, 0.6, 2.0));
            }
            default -> { }
        }
    }

    /** Distance of ring dust puff j from the centre. */
    private static double dustDistance(int seed, int j, double R) {
        // Puffs lie between 0.6 + 0.25·(R - 0.6) and R from the centre, for hash values from 0 to
        // 1. For example, R = 5 gives 1.7 to 5.
        return 0.6 + (R - 0.6) * (0.25 + 0.75 * hash(seed, 740 + j));
    }

    /** Tick at which the expanding wave reaches ring dust puff j, plus a small random offset. */
    private static double dustDelay(int seed, int j, double R, int waveTicks) {
        // reach turns the distance into a 0 to 1 fraction of the span from 0.6 to R. The max(0.1,
        // …) guards against a tiny or negative span.
        double reach = Math.clamp((dustDistance(seed, j, R) - 0.6) / Math.max(0.1, R - 0.6), 0, 1);
        // The cube root turns that fraction into a release time within the 8-tick wave. For
        // example, reach 0.875 gives 1 - cbrt(0.125) = 0.5, so tick 4, plus up to one tick of
        // offset.
        return waveTicks * (1 - Math.cbrt(1 - reach)) + hash(seed, 741 + j);
    }

    /** The ring's wall: quads from the ground up to a leaning, swelling top, with gaps opening as it
     *  frays. */
    private static void wave(VertexConsumer v, Matrix4f m, ArtsFrame f, Vec3 center, double radius, double height,
                             double lean, int seed, double fray, int rgb, double alpha, double age) {
        if (alpha <= 0.004 || height <= 0.02) return;
        // Forty-eight quads make up the full circle.
        int segments = 48;
        Vec3 world = center.add(f.camera);
        for (int i = 0; i < segments; i++) {
            double t0 = (double) i / segments, t1 = (double) (i + 1) / segments;
            // gap is per segment and fixed over time, so as fray grows, segments with low gaps
            // vanish first and the openings widen steadily.
            double gap = ArtsGeometry.noise(i * 0.31, seed) * 0.5 + 0.5;
            // keep drops to zero once fray · 1.4 passes a segment's gap by about 0.15. Segments at
            // or below 0.01 are skipped.
            double keep = 1 - ArtsGeometry.smooth((fray * 1.4 - gap) / 0.15);
            if (keep <= 0.01) continue;
            double g0 = t0 * TAU, g1 = t1 * TAU;
            Vec3 d0 = new Vec3(Math.cos(g0), 0, Math.sin(g0)), d1 = new Vec3(Math.cos(g1), 0, Math.sin(g1));
            Vec3 b0 = base(world, d0, radius, f.camera), b1 = base(world, d1, radius, f.camera);
            // swell0 at index i equals swell1 of the previous segment, so neighbouring tops meet
            // without cracks.
            double swell0 = 1 + 0.18 * ArtsGeometry.noise(i * 0.5 + age * 0.08, seed + 3);
            double swell1 = 1 + 0.18 * ArtsGeometry.noise((i + 1) * 0.5 + age * 0.08, seed + 3);
            // Tops lean outward along each edge's own direction and rise from the terrain height
            // at that edge.
            Vec3 top0 = b0.add(d0.scale(lean)).add(0, height * swell0, 0);
            Vec3 top1 = b1.add(d1.scale(lean)).add(0, height * swell1, 0);
            double r0 = ArtsGeometry.rim(d0, b0), r1 = ArtsGeometry.rim(d1, b1);
            double a = alpha * keep;
            // u tiles the texture 6 times around the ring and scrolls with age. v is 1 at the base
            // and 0 at the top.
            double u0 = t0 * 6 - age * 0.05, u1 = t1 * 6 - age * 0.05;
            // Vertices go base, top, top, base, one quad per segment, and each vertex fades near
            // the camera on its own.
            ArtsGeometry.vertex(v, m, b0, u0, 1.0, rgb, a * r0 * near(b0, 0.8, 1.5));
            ArtsGeometry.vertex(v, m, top0, u0, 0.0, rgb, a * r0 * near(top0, 0.8, 1.5));
            ArtsGeometry.vertex(v, m, top1, u1, 0.0, rgb, a * r1 * near(top1, 0.8, 1.5));
            ArtsGeometry.vertex(v, m, b1, u1, 1.0, rgb, a * r1 * near(b1, 0.8, 1.5));
        }
    }

    /** Camera-space ground point at {@code radius} along horizontal direction d from world centre. */
    private static Vec3 base(Vec3 world, Vec3 d, double radius, Vec3 camera) {
        double x = world.x + d.x * radius, z = world.z + d.z * radius;
        // The ground is probed from the centre's world y, and the base is lifted 0.02 off it.
        return new Vec3(x, ArtsGeometry.ground(x, world.y, z) + 0.02, z).subtract(camera);
    }

    /**
     * One lip: a short rippling arc at a fixed height above the terrain.
     */
    private static void lip(VertexConsumer v, Matrix4f m, boolean light, ArtsFrame f, Vec3 center, double radius,
                            double lift, double g0, double span, double width, double alpha, int seed, Ink ink) {
        if (alpha <= 0.004) return;
        Vec3 world = center.add(f.camera);
        PTS.clear();
        for (int i = 0; i <= 10; i++) {
            double g = g0 + span * i / 10.0;
            double x = world.x + Math.cos(g) * radius, z = world.z + Math.sin(g) * radius;
            // Each point sits at the terrain height under it plus lift, with five ripples per full
            // turn, phased by the seed.
            PTS.add(new Vec3(x, ArtsGeometry.ground(x, world.y, z) + lift + 0.06 * Math.sin(g * 5 + seed), z).subtract(f.camera));
        }
        strand(v, m, light, PTS, t -> width * (0.3 + 0.7 * Math.sin(Math.PI * t)),
                t -> alpha * ArtsGeometry.smooth(t / 0.2) * ArtsGeometry.smooth((1 - t) / 0.2), NO_FLOOR, ink, seed * 0.3, 2);
    }

    // Part 6: the hurled target — a launch curve, its wake and arcs spinning around it.

    private void flingFx(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        Kept k = kept(f);
        // mid is the body's centre, saved as a world position so the ending can keep drawing after
        // the target is gone.
        double th, tw; Vec3 mid; // the body's centre
        if (f.target != null) {
            th = f.targetHeight; tw = f.targetWidth; mid = f.body.add(0, th * 0.5, 0);
            k.last = f.world(mid); k.lastHeight = th; k.lastWidth = tw;
        } else if (f.ending && k.last != null) {
            th = k.lastHeight; tw = k.lastWidth; mid = k.last.subtract(f.camera);
        } else {
            return;
        }
        // This part's passes are 2 and 14 only, so every non-lit call is pass 2.
        boolean light = pass == 14;
        int seed = f.seed();
        double age = f.age, alpha = f.presence;
        Ink ink = ink(f, mid, WIND);
        Vec3 heading = f.e.vector().normalize();
        List<Vec3> pts = f.e.points();
        // The launch curve is drawn only in the first 10 ticks and only when point 0 exists.
        if (!pts.isEmpty() && age < 10) {
            // Launch curve: from behind the start, away from point 0, bending into the heading.
            Vec3 start = f.origin;
            Vec3 from = f.world(start).subtract(pts.get(0));
            Vec3 radial = new Vec3(from.x, 0, from.z);
            // When point 0 lies straight above or below the start, there is no horizontal
            // direction to come from, so the curve is skipped.
            if (radial.lengthSqr() > 1.0e-4) {
                radial = radial.normalize();
                double reveal = ArtsGeometry.easeOut(age / 3.5);
                double a = alpha * (1 - ArtsGeometry.smooth((age - 3) / 6.0));
                Vec3 lift = new Vec3(0, Math.min(0.6, th * 0.45), 0);
                // The curve starts 1.4 behind the start on the side away from point 0, passes
                // through the start as the control point, and ends 1.8 along the heading. All
                // three are lifted by up to 0.6.
                Vec3 p0 = start.add(lift).subtract(radial.scale(1.4)), p1 = start.add(lift), p2 = start.add(lift).add(heading.scale(1.8));
                PTS.clear();
                // Quadratic Bezier, revealed progressively.
                for (int i = 0; i <= 10; i++) {
                    // Only the first reveal fraction of the Bezier is sampled, so the curve draws
                    // out over about 3.5 ticks.
                    double t = reveal * i / 10.0, s = 1 - t;
                    PTS.add(p0.scale(s * s).add(p1.scale(2 * s * t)).add(p2.scale(t * t)));
                }
                strand(v, m, light, PTS, t -> 0.09 * (0.3 + 0.7 * Math.sin(Math.PI * Math.min(1, t * 1.1))),
                        t -> 0.85 * a * ArtsGeometry.smooth(t / 0.25), NO_FLOOR, ink, -age * 0.3, 1.5);
            }
        }
        if (k.path.size() >= 1) {
            // The wake follows the hurled target's own path, lifted to half its height, with a
            // radius that grows with its width.
            wake(v, m, light, k, f, f.target, th * 0.5, 2, 0.35 + tw * 0.5, age, seed, 0.07, 0.8 * alpha, ink);
        }
        Vec3[] ax = across(heading);
        double r = tw * 0.5 + 0.35 + 0.06 * Math.sin(age * 0.9);
        // Three arcs spinning around the body's middle, alternating direction.
        Ink cuff = new Ink(WIND, ink.body, 0);
        for (int j = 0; j < 3; j++) {
            double g0 = age * (0.7 + 0.2 * j) * (j % 2 == 0 ? 1 : -1) + hash(seed, 800 + j) * TAU,
                    span = 1.3 + 0.6 * hash(seed, 801 + j);
            // The three arcs are centred at -0.25, 0 and +0.25 along the heading, and their radius
            // shrinks 12% per index.
            Vec3 c = mid.add(ax[0].scale((j - 1) * 0.25));
            arc(v, m, light, c, ax[0], ax[1], ax[2], r * (1 - 0.12 * j), g0, span, 8, 0.04, j, 0.06, 0.8 * alpha, NO_FLOOR, cuff);
        }
    }

    // Part 7: chips — dust coloured by the struck block, a crack ring, and tumbling fragments.

    private void chips(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        Vec3[] ax = across(f.e.vector());
        Vec3 n = ax[0];
        Vec3 at = f.origin;
        int seed = f.seed();
        double age = f.age;
        double R = f.e.radius();
        Vec3 info = f.e.points().isEmpty() ? Vec3.ZERO : f.e.points().get(0);
        // The struck block's state id comes from the first point's z. It is 0 with no points.
        int stateId = (int) info.z;
        // One world point near the hit both shades the dust and chips and supplies the block
        // position for the map colour.
        Vec3 lightAt = f.world(at.add(n.scale(0.4)));
        switch (pass) {
            case 0 -> {
                // Dust plumes in the struck block's colour, sinking a little as they spread.
                int color = dustColor(stateId, lightAt);
                for (int j = 0; j < 6; j++) {
                    double delay = hash(seed, 920 + j), life = 16.0 + 10 * hash(seed, 921 + j), t = age - delay;
                    if (t < 0 || t > life) continue;
                    double u = t / life, theta = j * GOLDEN + hash(seed, 922 + j);
                    Vec3 radial = ax[1].scale(Math.cos(theta)).add(ax[2].scale(Math.sin(theta)));
                    Vec3 p = at.add(radial.scale(R * (0.2 + 0.7 * hash(seed, 923 + j)) * ArtsGeometry.easeOut(u)))
                            .add(n.scale(0.15 + 0.5 * ArtsGeometry.easeOut(u))).add(0, -0.2 * u * u, 0);
                    // Plume size scales with R, capped at 1.4, so large casts do not produce huge
                    // puffs.
                    double s = (0.16 + 0.2 * hash(seed, 924 + j)) * (0.5 + ArtsGeometry.easeOut(u)) * Math.min(1.4, R);
                    dust(v, m, p, s, 0.8, age * 0.05 + j, color, 0.5 * ArtsGeometry.smooth(t / 1.5) * (1 - ArtsGeometry.smooth(u)));
                }
            }
            case 2, 14 -> {
                // A crack ring of four short arcs spreading out and fading.
                boolean light = pass == 14;
                double u = age / 8.0;
                // The crack ring is gone after 8 ticks, and returning here ends only this pass.
                if (u >= 1) return;
                double r = 0.2 + R * 1.1 * ArtsGeometry.easeOut(u), a = Math.pow(1 - u, 1.5);
                Ink crack = new Ink(WIND, ArtsGeometry.shade(DEEP, lightAt), 0);
                for (int q = 0; q < 4; q++) {
                    double g0 = q * TAU / 4 + hash(seed, 940 + q) * 0.9;
                    arc(v, m, light, at.add(n.scale(0.12)), n, ax[1], ax[2], r, g0, Math.PI / 2 * (0.6 + 0.35 * hash(seed, 941 + q)) * (1 - 0.4 * u),
                            7, 0.05, q, 0.09 * (1 - u) + 0.02, 0.8 * a, NO_FLOOR, crack);
                }
            }
            case 4 -> {
                // Tumbling chips thrown on ballistic arcs that come to rest on the ground below them.
                int color = dustColor(stateId, lightAt);
                Vec3 worldAt = f.world(at);
                // The count is 10 plus up to 6 from the first point's x, so at most 16, which
                // matches the chipFloor slots.
                int count = 10 + (int) Math.min(6, info.x);
                Kept k = kept(f);
                if (k.chipFloor == null) {
                    k.chipFloor = new double[16];
                    // Positive infinity marks a slot as not yet probed, because NaN already means
                    // a probe that found nothing.
                    Arrays.fill(k.chipFloor, Double.POSITIVE_INFINITY);
                }
                for (int j = 0; j < count; j++) {
                    double delay = hash(seed, 900 + j) * 1.5, life = 16.0 + 12 * hash(seed, 901 + j), t = age - delay;
                    if (t < 0 || t > life) continue;
                    // The throw direction is mostly along n, spread sideways by up to ±0.85 and
                    // biased upward, then normalised.
                    Vec3 out = n.scale(0.55 + 0.6 * hash(seed, 902 + j))
                            .add(ax[1].scale((hash(seed, 903 + j) - 0.5) * 1.7))
                            .add(ax[2].scale((hash(seed, 904 + j) - 0.5) * 1.7))
                            .add(0, 0.35 * hash(seed, 905 + j), 0).normalize();
                    double speed = 0.2 + 0.28 * hash(seed, 906 + j);
                    double size = (0.06 + 0.10 * hash(seed, 907 + j)) * Math.min(1.4, R);
                    // Ground level a little ahead along the throw, looked up once per chip.
                    if (k.chipFloor[j] == Double.POSITIVE_INFINITY) {
                        // Ground is probed where the chip will be after 6 ticks of travel at its
                        // speed, starting from the cast height.
                        k.chipFloor[j] = below(worldAt.x + out.x * speed * 6.0, worldAt.y, worldAt.z + out.z * speed * 6.0);
                    }
                    double gyw = k.chipFloor[j];
                    // Chips rest only on ground found at least 0.1 below the cast point. The rest
                    // height is in camera space and raised by 0.6 of the chip size.
                    double rest = !Double.isNaN(gyw) && gyw < worldAt.y - 0.1 ? gyw - f.camera.y + size * 0.6 : NO_FLOOR;
                    // Height follows y = at.y + a*t - b*t^2; land is the time it falls to the resting height.
                    double a = out.y * speed, b = 0.018 * out.y * speed + 0.032, drop = at.y - rest;
                    // land solves b·t² - a·t - drop = 0 for its positive root. For example, with a
                    // = 0.15, b ≈ 0.0347 and drop 1.5, it gives about 9.1 ticks. A rest above the
                    // start lands at once, and no floor never lands.
                    double land = rest <= NO_FLOOR ? Double.MAX_VALUE
                            : drop <= 0 ? 0 : (a + Math.sqrt(a * a + 4 * b * drop)) / (2 * b);
                    // After landing the chip slides a little further and stops.
                    double flight = t <= land ? t : land + 3 * ArtsGeometry.easeOut((t - land) / 6.0);
                    // Horizontal travel slows by 1.8% per tick of flight. After landing, the
                    // height stays at the rest level.
                    double travel = speed * flight * (1 - 0.018 * flight), y = t <= land ? at.y + a * t - b * t * t : rest;
                    Vec3 p = new Vec3(at.x + out.x * travel, y, at.z + out.z * travel);
                    // Tumbles in flight, easing to a stop after landing.
                    double turn = (t <= land ? t : land + 2 * ArtsGeometry.easeOut((t - land) / 5.0)) * (0.35 + 0.5 * hash(seed, 908 + j));
                    Vec3 spinAxis = ArtsGeometry.perpendicular(out);
                    Vec3 axis = ArtsGeometry.rotate(out, spinAxis, turn);
                    // Landed chips fade over 8 ticks. All chips fade over the last 6 ticks of
                    // their life and near the camera.
                    double alpha = (t <= land ? 1 : 1 - ArtsGeometry.smooth((t - land) / 8.0))
                            * (1 - ArtsGeometry.smooth((t - (life - 6)) / 6.0)) * near(p, 0.5, 1.2);
                    // The spindle runs size to either side of p along the tumbling axis, with a
                    // radius of 0.6 times size.
                    ArtsGeometry.spindle(v, m, p.subtract(axis.scale(size)), p.add(axis.scale(size)), size * 0.6,
                            0.4 + 0.2 * hash(seed, 909 + j), 4, turn * 0.4, color, alpha);
                }
            }
            default -> { }
        }
    }

    // Part 8: fizzle — a small fading puff and ring.

    private void fizzleFx(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        Vec3[] ax = across(f.e.vector());
        int seed = f.seed();
        double age = f.age;
        // The fizzle lasts 14 ticks.
        double u = age / 14.0;
        if (u >= 1) return;
        // Just ahead of the origin.
        Vec3 at = f.origin.add(ax[0].scale(0.1));
        double eye = near(at, 0.5, 1.2);
        // Pass 0 draws only the puff. The remaining passes, 2 and 14, draw the arcs.
        if (pass == 0) {
            dust(v, m, at, 0.2 + 0.25 * ArtsGeometry.easeOut(u), 0.8, age * 0.06 + seed,
                    ArtsGeometry.shade(BODY, f.world(at.add(ax[0].scale(0.4)))),
                    0.2 * (1 - ArtsGeometry.smooth(u)) * eye);
            return;
        }
        boolean light = pass == 14;
        Ink ink = new Ink(WIND_EDGE, ArtsGeometry.shade(BODY, f.world(at)), 0);
        // For example, at u = 0.36 the sine is at its peak and r = 0.68. From u = 0.71 onward it
        // is back to 0.08.
        double r = 0.6 * Math.sin(Math.PI * Math.min(1, u * 1.4)) + 0.08; // ring swells, then shrinks back
        for (int q = 0; q < 4; q++) {
            double g0 = q * TAU / 4 + hash(seed, 960 + q) + age * 0.12;
            arc(v, m, light, at, ax[0], ax[1], ax[2], r, g0, Math.PI / 2 * (0.7 - 0.4 * u) * (0.8 + 0.3 * hash(seed, 961 + q)),
                    6, 0.05, q, 0.05 * (1 - u) + 0.01, 0.55 * (1 - u) * eye, NO_FLOOR, ink);
        }
    }

    // Per-tick work: carried state, path sampling and one-shot particles.

    @Override
    public void tick(ArtsFrame f) {
        // Charging ticks do nothing here, and without a level there is nothing to sample or spawn.
        if (f.charging()) return;
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        switch (f.part()) {
            case 0 -> {
                Kept k = kept(f);
                Vec3 vec = f.e.vector();
                // The vector packs beads left (x), bead total (y) and tier (z), with both counts
                // clamped to 0..8.
                int left = (int) Math.clamp(vec.x, 0, 8);
                int max = (int) Math.clamp(vec.y, 0, 8);
                int tier = (int) vec.z;
                // Each bead eases toward shown while it is among the remaining ones; all fade while ending.
                for (int i = 0; i < k.shown.length; i++) {
                    double want = !f.ending && i < left ? 1.0 : 0.0;
                    // Visibility rises by at most 0.12 and falls by at most 0.2 per tick, so a
                    // bead takes about 9 ticks to appear and 5 to vanish.
                    k.shown[i] += Math.clamp(want - k.shown[i], -0.2, 0.12);
                }
                // The skirt shows while aloft at tier 2+ after at least five beads are used.
                boolean aloft = f.target != null && !f.target.onGround();
                // For example, a total of 8 with 3 left means 5 used, which is enough. The skirt
                // rises by at most 0.1 per tick and falls by at most 0.25.
                double want = !f.ending && aloft && tier >= 2 && max - left >= 5 ? 1.0 : 0.0;
                k.skirt += Math.clamp(want - k.skirt, -0.25, 0.10);
            }
            case 1 -> {
                Vec3 info = f.e.points().size() > 1 ? f.e.points().get(1) : new Vec3(0, 5, 0);
                sample(f, f.owner, info.y + 12.0); // sampled past the drive so the wake keeps its path
                // ArtsPhoton's played and mark keys make the grit burst happen once per id,
                // however many ticks pass.
                if (!ArtsPhoton.played(f.e.id(), "grit")) {
                    ArtsPhoton.mark(f.e.id(), "grit");
                    int stateId = f.e.points().size() > 2 ? (int) f.e.points().get(2).z : 0;
                    grit(f, stateId, f.world(f.origin), f.e.vector(), 6, 0.18);
                }
            }
            // The braid's wake samples the owner for the whole duration.
            case 2 -> sample(f, f.owner, f.e.duration());
            case 3 -> {
                // A one-off puff of cloud and a crit at the hit.
                if (!ArtsPhoton.played(f.e.id(), "grit")) {
                    ArtsPhoton.mark(f.e.id(), "grit");
                    Vec3 at = f.world(f.origin);
                    // Six clouds fan out on the golden angle with small upward speeds, followed by
                    // a single crit.
                    for (int i = 0; i < 6; i++) {
                        double g = i * GOLDEN + f.seed();
                        level.addParticle(ParticleTypes.CLOUD, at.x, at.y, at.z,
                                Math.cos(g) * 0.22, 0.04 + 0.05 * hash(f.seed(), i), Math.sin(g) * 0.22);
                    }
                    level.addParticle(ParticleTypes.CRIT, at.x, at.y, at.z, 0, 0.2, 0);
                }
            }
            case 4 -> {
                sample(f, f.owner, f.e.duration());
                // Wall grit once the rebound arrives at a wall.
                List<Vec3> pts = f.e.points();
                // Wall grit fires once, when a wall normal exists and the arrival tick has passed.
                // It starts at the contact point, which is already a world position, and is thrown
                // along the normal.
                if (pts.size() > 3 && pts.get(1).lengthSqr() > 0.5 && f.age >= pts.get(3).x
                        && !ArtsPhoton.played(f.e.id(), "cling")) {
                    ArtsPhoton.mark(f.e.id(), "cling");
                    grit(f, (int) pts.get(3).z, pts.get(2), pts.get(1), 5, 0.12);
                }
            }
            case 5 -> {
                Kept k = kept(f);
                Vec3 at = f.world(f.origin);
                // Colour each ring dust puff by the block under its position, once.
                if (k.dust == null) {
                    double gy = ArtsGeometry.ground(at.x, at.y + 0.5, at.z);
                    double R = f.e.radius();
                    k.dust = new int[18];
                    for (int j = 0; j < 18; j++) {
                        double d = dustDistance(f.seed(), j, R);
                        double theta = j * GOLDEN + hash(f.seed(), 743 + j);
                        double x = at.x + Math.cos(theta) * d, z = at.z + Math.sin(theta) * d;
                        double y = ArtsGeometry.ground(x, gy, z);
                        // The block is read half a block below the ground height found for the
                        // puff, which is the block it stands on.
                        k.dust[j] = dustColor(Block.getId(level.getBlockState(BlockPos.containing(x, y - 0.5, z))),
                                new Vec3(x, y + 0.6, z));
                    }
                }
                // A one-off burst of block grit and cloud at the centre.
                if (!ArtsPhoton.played(f.e.id(), "grit")) {
                    ArtsPhoton.mark(f.e.id(), "grit");
                    double gy = ArtsGeometry.ground(at.x, at.y + 0.5, at.z);
                    BlockState state = level.getBlockState(BlockPos.containing(at.x, gy - 0.5, at.z));
                    for (int i = 0; i < 16; i++) {
                        double g = i * GOLDEN + f.seed();
                        double s = 0.25 + 0.2 * hash(f.seed(), i);
                        // Air under the centre gives no block grit, but the clouds on even indices
                        // still spawn.
                        if (!state.isAir()) {
                            level.addParticle(new BlockParticleOption(ParticleTypes.BLOCK, state), at.x, gy + 0.1, at.z,
                                    Math.cos(g) * s, 0.12, Math.sin(g) * s);
                        }
                        if (i % 2 == 0) {
                            level.addParticle(ParticleTypes.CLOUD, at.x, gy + 0.2, at.z,
                                    Math.cos(g) * s * 1.2, 0.02, Math.sin(g) * s * 1.2);
                        }
                    }
                }
            }
            case 6 -> {
                // Part 6 samples the hurled target rather than the owner, so its wake follows the
                // flung body.
                sample(f, f.target, f.e.duration()); // the hurled entity
            }
            case 7 -> {
                if (!ArtsPhoton.played(f.e.id(), "grit")) {
                    ArtsPhoton.mark(f.e.id(), "grit");
                    Vec3 info = f.e.points().isEmpty() ? Vec3.ZERO : f.e.points().get(0);
                    // Chips throw 12 grit particles, twice as many as the kick-off and at a higher
                    // speed.
                    grit(f, (int) info.z, f.world(f.origin), f.e.vector(), 12, 0.30);
                }
            }
            default -> { }
        }
    }

    /** Append the entity's position to the carried trail, once per tick, until {@code until}. */
    private static void sample(ArtsFrame f, Entity e, double until) {
        // A null entity, or an age past until, leaves the path unchanged, so the last trail stays
        // available to the wake.
        if (e == null || f.age > until) return;
        Kept k = kept(f);
        // Sampling keys on the whole tick, so repeated calls within one tick add a single point.
        long tick = (long) Math.floor(f.now);
        if (tick == k.sampled) return;
        k.sampled = tick;
        k.path.addLast(e.position());
        while (k.path.size() > PATH) k.path.removeFirst();
    }

    /** Block particles of {@code stateId} thrown from world point {@code at}, mostly along n. */
    private static void grit(ArtsFrame f, int stateId, Vec3 at, Vec3 n, int count, double speed) {
        ClientLevel level = Minecraft.getInstance().level;
        // A state id of 0 or less, or an air state, spawns nothing.
        if (level == null || stateId <= 0) return;
        BlockState state = Block.stateById(stateId);
        if (state.isAir()) return;
        Vec3[] ax = across(n);
        for (int i = 0; i < count; i++) {
            double g = i * GOLDEN + f.seed();
            double s = speed * (0.5 + 0.7 * hash(f.seed(), 970 + i));
            // Speed along n is s, and each particle also gets 0.8·s sideways on the golden-angle
            // spread, plus a 0.05 upward kick when spawned.
            Vec3 vel = ax[0].scale(s).add(ax[1].scale(Math.cos(g) * s * 0.8)).add(ax[2].scale(Math.sin(g) * s * 0.8));
            Vec3 p = at.add(ax[0].scale(0.1));
            level.addParticle(new BlockParticleOption(ParticleTypes.BLOCK, state), p.x, p.y, p.z, vel.x, vel.y + 0.05, vel.z);
        }
    }

    // Frame work: a camera shake on the heavy beats, once per instance.

    @Override
    public void frame(ArtsFrame f) {
        // No shakes while charging or ending, so a late frame cannot start one.
        if (f.charging() || f.ending) return;
        switch (f.part()) {
            // Only parts 1, 3, 5 and 7 shake. Part 5 is the strongest, with the widest reach and
            // the longest duration.
            case 1 -> jolt(f, f.world(f.origin), 0.35f, 6, 6);
            case 3 -> jolt(f, f.world(f.origin), 1.25f, 14, 12);
            case 5 -> jolt(f, f.world(f.origin), 1.6f, 18, 18); // strongest
            case 7 -> jolt(f, f.world(f.origin), 0.8f, 10, 8);
            default -> { }
        }
    }

    private static void jolt(ArtsFrame f, Vec3 at, float strength, double reach, int length) {
        // The "jolt" key limits each id to one shake, even though frame() runs every frame.
        if (ArtsPhoton.played(f.e.id(), "jolt")) return;
        ArtsPhoton.mark(f.e.id(), "jolt");
        ArtsShake.add(at, strength, reach, length);
    }

    // Charge: spiral streaks rising around the caster's feet.

    /** Spiral streaks around the feet that grow taller and wider over the windup. */
    private void windUp(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        if (f.owner == null) return;
        // k grows from 0 to 1 over 12 ticks of windup and scales both the radius and the height of
        // the streaks.
        double k = ArtsGeometry.smooth(Math.min(1, f.age / 12.0));
        double alpha = f.presence;
        Vec3 feet = CastBody.feet(f, f.owner);
        int strands = 3;
        for (int g = 0; g < strands; g++) {
            double speed = 0.30 + 0.25 * ArtsGeometry.hash(f.seed(), g);
            double phase = ArtsGeometry.hash(f.seed(), g + 11) * Math.PI * 2;
            double rise = 1.1 + 0.5 * ArtsGeometry.hash(f.seed(), g + 3);
            ArrayList<Vec3> path = new ArrayList<>(17);
            for (int i = 0; i <= 16; i++) {
                double t = i / 16.0;
                // The angle is driven by f.now rather than age, so the spiral keeps turning
                // smoothly in absolute time.
                double a = phase + f.now * speed + t * Math.PI * (2 + 0.6 * ArtsGeometry.hash(f.seed(), g + 7));
                double r = (0.6 - 0.25 * t) * (0.6 + 0.4 * k); // narrows as it rises
                // Each streak rises up to 1.1 to 1.6 blocks once k is full, starting 0.05 above
                // the feet.
                path.add(feet.add(Math.cos(a) * r, 0.05 + t * rise * k, Math.sin(a) * r));
            }
            // Alpha peaks mid-streak.
            if (pass == 2) {
                // Pass 2 draws a wide, faint WIND_EDGE ribbon. The other charging pass, 14, draws
                // a thin, bright WIND core, and each is offset by the strand index.
                ArtsGeometry.ribbon(v, m, path, t -> 0.07 * (1 - t * 0.5),
                        t -> 0.30 * alpha * Math.sin(Math.PI * t), WIND_EDGE, f.now * 0.1, 1);
            } else {
                ArtsGeometry.ribbon(v, m, path, t -> 0.028,
                        t -> 0.85 * alpha * Math.sin(Math.PI * t), WIND, f.now * 0.3 + g, 2);
            }
        }
    }
}
