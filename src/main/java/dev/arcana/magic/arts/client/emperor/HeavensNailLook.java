/*
 * Draws the client-side visuals of a five-part art and drives its camera shakes, sky flashes and
 * world particles. `passes` reports a mask of render passes for the current part, and `draw` is
 * then called per pass and routes by part to the nail, impact, pin, cross or flare drawer.
 * Charging is handed to ArtsCharge in `passes`, `draw`, `frame` and `tick`. `frame` plays one-shot
 * shakes and, for part 3, rebuilds the arm paths in the static ARMS cache that `cross` reads, so
 * the arms draw nothing for an art until `frame` has run for it. Most geometry is camera-relative
 * and rests on ground heights probed through `terrain`.
 */
package dev.arcana.magic.arts.client.emperor;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.magic.arts.client.ArtsCharge;
import dev.arcana.magic.arts.client.ArtsFrame;
import dev.arcana.magic.arts.client.ArtsGeometry;
import dev.arcana.magic.arts.client.ArtsLook;
import dev.arcana.magic.arts.client.ArtsPhoton;
import dev.arcana.magic.arts.client.ArtsShake;
import dev.arcana.magic.arts.emperor.HeavensNail;
import dev.arcana.magic.fire.client.FireGeometry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.DoubleUnaryOperator;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

/// Client look of Heaven's Nail: the falling and planted nail, its impact, the pin on
/// targets, the four arms carved across the floor and the closing flare.
public final class HeavensNailLook implements ArtsLook {
    /**
     * PATH is the capacity of each arm's point arrays. Because `path` steps two blocks from
     * distance 0, one arm holds at most 40 points, at distances 0, 2, … 78.
     */
    private static final int CORE = 0xFFFFFF, GOLD = 0xFFD86B, WARM = 0xFFF4D6,
            SKY = 0xBFE6FF, BODY = 0xFFE7A6, SEAL_DARK = 0x1C1405,
            DUST = 0x9A8C72, PATH = 40;
    /**
     * Height in blocks over which `profile` tapers the nail to its point. From 14 blocks above the
     * tip upward, the taper factor is 1.
     */
    private static final double POINT = 14;

    /**
     * Static state shared by all instances, keyed by art id. `paths` (called from `frame`) writes
     * it and evicts entries whose stored time is more than 40 from the current one. `cross` only
     * reads it.
     */
    private static final Map<UUID, Arms> ARMS = new HashMap<>();

    /**
     * Cached arm geometry for one art. For each of the four arms, `pts` holds the points relative
     * to the camera at rebuild time, `along` holds each point's distance from the foot, and
     * `count` holds how many slots are filled. `now` is the frame time of the last rebuild.
     */
    private static final class Arms {
        final Vec3[][] pts = new Vec3[4][PATH];
        final double[][] along = new double[4][PATH];
        final int[] count = new int[4];
        double now;
    }

    /**
     * The pass list for each part matches exactly the pass cases its drawer handles (part 1 lists
     * 0, 13 and 14, the three cases of `impact`). A case added to a drawer must also be added
     * here, or it is never called. Unknown parts get no passes.
     */
    @Override
    public int passes(ArtsFrame f) {
        if (f.charging()) return ArtsCharge.PASSES;
        return switch (f.part()) {
            case 0 -> ArtsGeometry.mask(1, 9, 13, 14, 15, 17, 20);
            case 1 -> ArtsGeometry.mask(0, 13, 14);
            case 2 -> ArtsGeometry.mask(15, 17);
            case 3 -> ArtsGeometry.mask(2, 1, 13, 14, 20);
            case 4 -> ArtsGeometry.mask(13, 14);
            default -> 0;
        };
    }

    @Override
    public void draw(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        // Must mirror the charging check in `passes`, since the pass numbers come from ArtsCharge
        // while charging.
        if (f.charging()) {
            ArtsCharge.draw(pass, v, m, f, GOLD, SEAL_DARK);
            return;
        }
        switch (f.part()) {
            case 0 -> nail(pass, v, m, f);
            case 1 -> impact(pass, v, m, f);
            case 2 -> pin(pass, v, m, f);
            case 3 -> cross(pass, v, m, f);
            case 4 -> flare(pass, v, m, f);
            default -> {
            }
        }
    }

    /// Ticks since the start, or since the end began once the art is ending.
    private static double clock(ArtsFrame f) {
        // While ending, the clock restarts from the tick the end began, so age 50 with endAge 45
        // gives 5. The max keeps a negative age at 0.
        return Math.max(0, f.ending ? f.age - f.endAge : f.age);
    }

    /// The ground height under a point: probed a little above the foot first, then
    /// below it; falls back to the foot height when neither probe finds ground.
    private static double terrain(double x, double z, double footY) {
        // A probe that returns exactly its start height is read as having found no ground. The
        // second probe starts 4.63 below the foot, so a foot at 64 is probed from 65.37 and then
        // from 59.37.
        double y = ArtsGeometry.ground(x, footY + 1.37, z);
        if (y != footY + 1.37) return y;
        y = ArtsGeometry.ground(x, footY - 4.63, z);
        return y != footY - 4.63 ? y : footY;
    }

    /// The crater floor: the terrain once it already lies below the foot or the
    /// crater has settled, else the foot sunk by the rounded crater radius.
    private static double craterFloor(Vec3 world, double crater, double clock) {
        // The terrain is used once it lies more than half a block below the foot, or once the
        // clock passes 48. Until then the floor is the foot minus the crater radius rounded to the
        // nearest whole block: a radius of 2.4 gives floor(2.9) = 2 blocks down.
        double seen = terrain(world.x, world.z, world.y);
        return seen < world.y - 0.5 || clock - 28 > 20 ? seen : world.y - Math.floor(crater + 0.5);
    }

    /// A gridded disc draped over the terrain, rounded at its edge and faded
    /// close to the camera.
    private static void sealDisc(VertexConsumer v, Matrix4f m, Vec3 camera, Vec3 world,
                                 double radius, double angle, int rgb, double alpha) {
        // Faint or tiny discs are skipped entirely.
        if (alpha <= 0.004 || radius <= 0.3) return;
        // Cells per side scale with the radius and are clamped to 4..20: radius 6 gives 9, and
        // radius 20 gives 30, which is clamped to 20.
        int grid = (int) Math.clamp(radius * 1.5, 4, 20);
        double c = Math.cos(angle), s = Math.sin(angle);
        // Each cell emits one quad of four corners, and every corner probes the terrain on its own
        // so the disc follows the ground. A 20-cell grid therefore probes 1600 corners per call.
        for (int x = 0; x < grid; x++)
            for (int z = 0; z < grid; z++)
                for (double[] t : new double[][]{{x, z}, {x, z + 1}, {x + 1, z + 1}, {x + 1, z}}) {
                    // Maps a grid index to −radius..+radius. For example, index 0 of 9 maps to
                    // −radius, and 9 of 9 maps to +radius.
                    double lx = (t[0] / grid * 2 - 1) * radius;
                    double lz = (t[1] / grid * 2 - 1) * radius;
                    // Rotates the local offset by `angle` around the world centre, so a changing
                    // angle spins the disc.
                    double wx = world.x + lx * c - lz * s;
                    double wz = world.z + lx * s + lz * c;
                    // Lifted 0.04 above the ground and made relative to the camera.
                    Vec3 p = new Vec3(wx - camera.x, terrain(wx, wz, world.y) + 0.04 - camera.y,
                            wz - camera.z);
                    // Distance from the centre in the unit square's coordinates. Corners reach
                    // about 1.41, so the edge term (1.06 − reach) / 0.08 cuts the square into a
                    // rounded disc.
                    double reach = Math.sqrt((t[0] / grid * 2 - 1) * (t[0] / grid * 2 - 1)
                            + (t[1] / grid * 2 - 1) * (t[1] / grid * 2 - 1));
                    // Texture coordinates span 0..1 across the disc. The distance factor
                    // (p.length() − 1.2) / 3.5 is clamped to 0.25..1: a corner 2.95 blocks away
                    // gets 0.5, and anything within 2.075 blocks gets 0.25.
                    ArtsGeometry.vertex(v, m, p, t[0] / grid, t[1] / grid, rgb,
                            alpha * ArtsGeometry.smooth((1.06 - reach) / 0.08)
                                    * Math.clamp((p.length() - 1.2) / 3.5, 0.25, 1));
                }
    }

    /// A ring of rune segments standing on the terrain, each segment at the
    /// ground height under its middle.
    private static void runeRing(VertexConsumer v, Matrix4f m, ArtsFrame f, Vec3 world, double radius,
                                 double height, int count, int seed, double spin, double gap,
                                 int rgb, double alpha) {
        // Skips faint, tiny or flat rings.
        if (alpha <= 0.004 || radius <= 0.3 || height <= 0.01) return;
        // Each segment owns an equal slot of the circle. With count 20, a slot is 18°.
        double slot = Math.PI * 2 / count;
        double cx = world.x - f.camera.x, cz = world.z - f.camera.z;
        for (int k = 0; k < count; k++) {
            // Only the fraction 1 − gap of each slot is filled. With gap 0.30 and count 20, each
            // segment covers 12.6° and leaves 5.4° empty.
            double a0 = spin + slot * k, a1 = a0 + slot * (1 - gap), am = (a0 + a1) / 2;
            // One ground height is taken under the segment's middle angle, so both halves of the
            // segment share a baseline.
            double y = terrain(world.x + Math.cos(am) * radius, world.z + Math.sin(am) * radius,
                    world.y) + 0.05 - f.camera.y;
            // Picks one of eight equal slices of the texture's u range per segment, fixed by seed
            // and index. u0..u1 spans that slice.
            int rune = (int) (ArtsGeometry.hash(seed, k) * 8) % 8;
            double u0 = rune / 8.0, u1 = (rune + 1) / 8.0;
            // Each segment is drawn as two quads along the arc so it bends with the circle, and
            // the rune slice is split between them.
            for (int s = 0; s < 2; s++) {
                double g0 = a0 + (a1 - a0) * s / 2, g1 = a0 + (a1 - a0) * (s + 1) / 2;
                Vec3 d0 = new Vec3(Math.cos(g0), 0, Math.sin(g0));
                Vec3 d1 = new Vec3(Math.cos(g1), 0, Math.sin(g1));
                Vec3 p0 = new Vec3(cx + d0.x * radius, y, cz + d0.z * radius);
                Vec3 p1 = new Vec3(cx + d1.x * radius, y, cz + d1.z * radius);
                // Rim light is taken at each end from its outward direction and its position
                // relative to the camera.
                double r0 = ArtsGeometry.rim(d0, p0), r1 = ArtsGeometry.rim(d1, p1);
                double uu0 = u0 + (u1 - u0) * s / 2, uu1 = u0 + (u1 - u0) * (s + 1) / 2;
                // Bottom vertices use v = 1 and top vertices use v = 0.
                ArtsGeometry.vertex(v, m, p0, uu0, 1, rgb, alpha * r0);
                ArtsGeometry.vertex(v, m, p0.add(0, height, 0), uu0, 0, rgb, alpha * r0);
                ArtsGeometry.vertex(v, m, p1.add(0, height, 0), uu1, 0, rgb, alpha * r1);
                ArtsGeometry.vertex(v, m, p1, uu1, 1, rgb, alpha * r1);
            }
        }
    }

    /// The nail's tip height: none before tick 20, then falling from 120 blocks up
    /// with a quadratic ease, then sinking by the buried depth after impact.
    private static double tip(double clock, double footY, double buried) {
        // NaN means no nail yet. `nail` turns it into a null base, which makes every pass except
        // the foot glow and the seals return early.
        if (clock < 20) return Double.NaN;
        if (clock < 28) {
            // u runs 0..1 over ticks 20..28. At clock 24, u = 0.5 and the tip is 120 × 0.75 = 90
            // blocks above the foot. At 28 it reaches the foot.
            double u = (clock - 20) / 8;
            return footY + 120 * (1 - u * u);
        }
        // After landing, the tip sinks to `buried` below the foot over 3 ticks. `nail` passes the
        // crater radius plus 1.5.
        return footY - buried * ArtsGeometry.easeOut((clock - 28) / 3);
    }

    /// The radius factor along the nail: a point over the lowest blocks, then
    /// narrowing slightly toward the top.
    private static double profile(double blocks, double t) {
        // Below POINT blocks the factor rises linearly from 0.06 at the tip to 1. At 7 blocks it
        // is 0.06 + 0.94 × 0.5 = 0.53.
        double point = blocks >= POINT ? 1 : 0.06 + 0.94 * blocks / POINT;
        // Narrows toward the top by up to 12%, so t = 1 gives 0.88 of the point factor.
        return point * (1 - 0.12 * t);
    }

    private void nail(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        // Nothing of the nail is drawn once presence has faded.
        double alpha = f.presence;
        if (alpha <= 0.004) return;
        int mastery = f.e.mastery(), tier = f.e.tier(), seed = f.seed();
        double age = Math.max(0, f.age), clock = clock(f);
        // The nail radius, the impact seal's reach and the crater radius all derive from mastery,
        // while the field is the art's own radius.
        double r0 = HeavensNail.nailRadius(mastery), reach = HeavensNail.impactReach(mastery);
        double field = f.e.radius(), crater = HeavensNail.craterRadius(mastery);
        Vec3 world = f.world(f.origin);
        // f.origin is relative to the camera (`cross` adds f.camera to it to reach world
        // coordinates), while `world` is the same point in world space. Heights are computed in
        // world space and then applied to foot as offsets.
        Vec3 foot = f.origin;
        // The nail counts as planted from clock 28, the tick `tip` reaches the foot.
        boolean planted = clock >= 28;
        double end = f.ending ? f.endProgress : 0;
        // backOut over 12 ticks may overshoot. The cap at 1.04 limits how far the seals and rings
        // swell past full size.
        double grow = Math.min(1.04, ArtsGeometry.backOut(clock / 12));
        // After landing, the field radius grows from zero over 20 ticks.
        double fieldIn = planted ? ArtsGeometry.smooth((clock - 28) / 20) : 0;
        double tipY = tip(clock, world.y, crater + 1.5);
        double floorY = planted ? craterFloor(world, crater, clock) : world.y;
        Vec3 floor = foot.add(0, floorY - world.y, 0);
        // The nail's top stays 90 blocks above the foot. A planted tip that sank 3.9 blocks gives
        // a length of 93.9, while a falling nail is always 90 long above its tip.
        double length = planted ? world.y + 90 - tipY : 90;
        // Shrinks the radius by up to a quarter as the ending progresses.
        double r = r0 * (1 - 0.25 * ArtsGeometry.easeIn(end));
        // Impact flash: (1 − (clock − 28) / 7)² is 1 at landing, 0.25 at clock 31.5, and 0 from
        // clock 35.
        double flash = planted ? Math.pow(Math.max(0, 1 - (clock - 28) / 7), 2) : 0;
        // Relative to the camera, at the tip height. It stays null before tick 20.
        Vec3 base = Double.isNaN(tipY) ? null : foot.add(0, tipY - world.y, 0);
        // A falling nail fades in over three ticks after tick 20. A planted one is at full
        // presence.
        double body = alpha * (planted ? 1 : ArtsGeometry.smooth((clock - 20) / 3));
        double spin = ArtsGeometry.hash(seed, 1) * Math.PI;
        // Horizontal distance from the camera to the nail's axis, since foot is relative to the
        // camera.
        double within = Math.sqrt(foot.x * foot.x + foot.z * foot.z);
        double thin = 0.2 + 0.8 * ArtsGeometry.smooth((within - r0 * 0.8) / (r0 * 1.2));
        /// Fades the body toward its top and, while ending, away from the top down;
        /// thinner when the camera stands close to the nail.
        DoubleUnaryOperator fade = t -> thin * ArtsGeometry.smooth((1 - t) / 0.28)
                * ArtsGeometry.smooth((1.15 - 1.35 * end - t) / 0.15);
        // Each case draws one render pass. The order inside a case sets the draw order within that
        // pass.
        switch (pass) {
            case 13 -> {
                // Camera rotation used to face the billboard glows.
                Quaternionf cam = ArtsGeometry.camera();
                /// A glow gathering at the foot before impact.
                if (!planted) ArtsGeometry.glow(v, m, cam, foot.add(0, 0.3, 0),
                        1.5 + 2.5 * grow, GOLD, 0.5 * alpha);
                // Before tick 20 only the foot glow above is drawn.
                if (base == null) return;
                if (!planted) {
                    /// The falling nail's glowing tip.
                    ArtsGeometry.glow(v, m, cam, base.add(0, 1, 0), r * 2.2, CORE, 0.9 * body);
                    ArtsGeometry.glow(v, m, cam, base.add(0, 3, 0), r * 5, GOLD, 0.45 * body);
                    // A falling nail dissolves over its fixed 90-block length.
                    if (f.ending) dissolve(v, m, cam, base, r0, end, seed, alpha, length);
                    return;
                }
                // Planted glows dim as the ending progresses.
                double c = alpha * (1 - end);
                /// The glow at the crater floor, brighter in the impact flash.
                ArtsGeometry.glow(v, m, cam, floor.add(0, 1, 0), r * (4 + 6 * flash), GOLD,
                        c * (0.45 + 0.4 * flash));
                ArtsGeometry.glow(v, m, cam, floor.add(0, 0.6, 0), r * 1.6, CORE, 0.6 * c);
                /// Three soft glows spaced up the body.
                for (int k = 1; k <= 3; k++) {
                    // The three glows sit near 22, 44 and 66 blocks above the foot, each pushed up
                    // by as much as 6 blocks by its hash.
                    double y = k * 22 + ArtsGeometry.hash(seed, k + 60) * 6;
                    // Converts the glow's height into the fraction t measured from the tip. With
                    // tipY 3.9 below the foot, length 93.9 and y = 22, t = 25.9 / 93.9 ≈ 0.28.
                    ArtsGeometry.glow(v, m, cam, foot.add(0, y, 0), r * 5, GOLD,
                            0.10 * c * fade.applyAsDouble((world.y + y - tipY) / length));
                }
                // Motes are drawn only within 128 blocks. The field motes use the growing field
                // radius, so none appear until it exceeds one block.
                if (f.distance < 128) motes(v, m, f, cam, world, floor, r, field * fieldIn,
                        age, seed, c);
                // A planted nail dissolves from the crater floor up to its fixed top.
                if (f.ending) dissolve(v, m, cam, floor, r0, end, seed, alpha, world.y + 90 - floorY);
            }
            case 14 -> {
                /// A thin light shaft marking the target before the nail lands.
                double shaft = alpha * ArtsGeometry.smooth(clock / 6)
                        * (1 - ArtsGeometry.smooth((clock - 28) / 5))
                        * ArtsGeometry.smooth((within - 0.3) / 1.5);
                // The shaft fades in over six ticks, fades out over five ticks after landing, and
                // is dimmed while the camera stands on the nail's axis.
                if (shaft > 0.004) {
                    double rs = 0.32;
                    // 150 tall, starting half a block below the foot, with 8 evenly spaced points.
                    List<Vec3> spine = column(foot.add(0, -0.5, 0), 150, 8);
                    // Each row holds a radius multiplier, a colour and an alpha. The colour is
                    // stored as a double and cast back, which is exact because 24-bit values fit a
                    // double without loss.
                    double[][] layers = {{1.8, SKY, 0.12}, {1.0, GOLD, 0.52},
                            {0.44, WARM, 0.92}, {0.18, CORE, 1.0}};
                    for (double[] l : layers) {
                        // Copied into locals so the lambdas capture effectively final values.
                        double lr = rs * l[0], la = l[2] * shaft;
                        ArtsGeometry.tube(v, m, spine, 8, t -> lr,
                                t -> la * ArtsGeometry.smooth((1 - t) / 0.30),
                                (int) l[1], -age * 0.08, 6);
                    }
                }
                if (base == null) return;
                // The nail's spine runs from the tip up over its full length.
                List<Vec3> spine = column(base, length, 10);
                // Doubles the core brightness at the moment of impact, then decays with the flash.
                double core = body * (1 + flash);
                // t × length turns the spine fraction back into blocks above the tip, so the point
                // taper is measured from the tip whatever the length.
                ArtsGeometry.tube(v, m, spine, 10, t -> 0.5 * r * profile(t * length, t),
                        t -> Math.min(1, 0.7 * core) * fade.applyAsDouble(t), WARM,
                        -age * 0.06, length / 8);
                ArtsGeometry.tube(v, m, spine, 8, t -> 0.2 * r * profile(t * length, t),
                        t -> Math.min(1, core) * fade.applyAsDouble(t), CORE, -age * 0.1,
                        length / 6);
                // Streaks are drawn while falling and for four ticks after landing, matching their
                // own fade in `streaks`.
                if (!planted || clock < 32) streaks(v, m, base, r, clock, seed, body);
                if (planted) {
                    // Wall height grows with tier. Tier 2 gives 1.8 blocks.
                    double wall = 0.8 + 0.5 * tier;
                    // The wall's texture repeats 14 times around the ring, reusing POINT as the
                    // repeat count.
                    rimWall(v, m, f, world, field * fieldIn, wall, 56, GOLD,
                            (0.3 + 0.06 * tier) * alpha, age * 0.01, POINT);
                }
                // Cracks only appear in the first 60% of the ending, the span over which `cracks`
                // fades them in and out.
                if (f.ending && end < 0.6) cracks(v, m, base, length, r, end, seed, body, fade);
            }
            /// The dark seal under the impact and, once planted, under the field.
            case 9 -> {
                // The dark and gold seals are drawn with the same angles (−age × 0.01 for the
                // impact seal, age × 0.003 for the field), so they turn together and stay aligned.
                sealDisc(v, m, f.camera, world, reach * grow, -age * 0.01, SEAL_DARK, 0.42 * alpha);
                if (planted) sealDisc(v, m, f.camera, world, field * fieldIn, age * 0.003,
                        SEAL_DARK, 0.12 * alpha);
            }
            /// The gold seal over the dark one, humming until the nail lands.
            case 15 -> {
                // The hum's frequency rises as the clock runs, so the pulse quickens toward
                // landing.
                double hum = planted ? 0.55 : 0.7 + 0.2 * Math.sin(age * (0.3 + clock * 0.02));
                sealDisc(v, m, f.camera, world, reach * grow, -age * 0.01, GOLD, hum * alpha);
                if (planted) sealDisc(v, m, f.camera, world, field * fieldIn, age * 0.003, GOLD,
                        (0.12 + 0.04 * tier) * alpha);
            }
            /// Rune rings on the floor and rune bands rising around the planted nail.
            case 17 -> {
                // Runes rise to 1.3 blocks over the first ten ticks.
                double h = 1.3 * ArtsGeometry.smooth(clock / 10);
                runeRing(v, m, f, world, reach * grow, h, 20, seed, age * 0.02, 0.30, GOLD,
                        (planted ? 0.55 : 0.9) * alpha);
                // The outer field ring needs tier 1 or more. It uses 40 segments, a shifted seed
                // and a slow reverse spin.
                if (planted && tier >= 1)
                    runeRing(v, m, f, world, field * fieldIn, 0.9, 40, seed + 7, -age * 0.004,
                            0.45, GOLD, 0.30 * alpha);
                // Four bands climb the planted nail. Each has its own speed and start phase.
                if (planted && base != null && f.distance < 128) for (int j = 0; j < 4; j++) {
                    // The phase wraps through % 1, so a band that reaches 49 blocks restarts at 1.
                    // sin(π × phase) hides the jump at both ends.
                    double phase = (age * (0.006 + 0.004 * ArtsGeometry.hash(seed, j + 3))
                            + ArtsGeometry.hash(seed, j + 9)) % 1;
                    double y = 1 + phase * 48;
                    double t = (world.y + y - tipY) / length;
                    double a = Math.sin(Math.PI * phase) * 0.85 * alpha * fade.applyAsDouble(t);
                    // Even bands turn one way and odd bands the other.
                    double turn = age * (0.015 + 0.01 * ArtsGeometry.hash(seed, j + 13))
                            * (j % 2 == 0 ? 1 : -1);
                    ArtsGeometry.runeBand(v, m, foot.add(0, y, 0), new Vec3(0, 1, 0), r * 1.18,
                            1.5, 12, seed + j * 5, turn, 0.30, GOLD, a, null);
                }
            }
            /// The nail's solid body: a slowly turning hexagonal prism.
            case 1 -> {
                if (base == null) return;
                // The divisor is floored at one so radii under a block don't raise the texture's
                // vertical repeat.
                prism(v, m, base, length, 6, 18, spin + age * 0.002,
                        t -> r * profile(t * length, t),
                        t -> 0.5 * body * fade.applyAsDouble(t), BODY, seed, 0, length / Math.max(1, r));
            }
            /// The gold facets and the outer sky halo, plus bands at the crater floor once planted.
            case 20 -> {
                if (base == null) return;
                // Three percent wider than the body with the same spin, so the gold facets sit
                // just outside the body's faces.
                prism(v, m, base, length, 6, 18, spin + age * 0.002,
                        t -> r * 1.03 * profile(t * length, t),
                        t -> (0.42 + 0.5 * flash) * body * fade.applyAsDouble(t), GOLD,
                        seed, -age * 0.02, length / Math.max(1, r));
                // An eight-sided halo turns against the body and widens by up to 0.8 r in the
                // impact flash.
                prism(v, m, base, length, 8, 14, -age * 0.006,
                        t -> r * (1.4 + 0.8 * flash) * profile(t * length, t),
                        t -> (0.14 + 0.3 * flash) * body * fade.applyAsDouble(t), SKY,
                        seed + 3, age * 0.015, length / Math.max(1, r) * 0.5);
                if (planted) {
                    double c = alpha * (1 - end);
                    // Two counter-turning bands at the crater floor, drawn only once planted.
                    ArtsGeometry.band(v, m, floor.add(0, -0.4, 0), new Vec3(0, 1, 0), r * 1.3,
                            1.6, 16, GOLD, 0.75 * c, age * 0.05, 3, 0);
                    ArtsGeometry.band(v, m, floor.add(0, -0.2, 0), new Vec3(0, 1, 0), r * 1.55,
                            0.8, 16, WARM, 0.45 * c, -age * 0.07, 4, 0);
                }
            }
        }
    }

    private static List<Vec3> column(Vec3 base, double height, int count) {
        ArrayList<Vec3> out = new ArrayList<>(count);
        // Points are evenly spaced from base to base + height, first and last included. Callers
        // pass 8 or 10 points; a count of 1 would divide 0 by 0.
        for (int k = 0; k < count; k++) out.add(base.add(0, height * k / (count - 1.0), 0));
        return out;
    }

    /// A faceted prism standing on the base, each facet lit by its normal against
    /// the camera, alternate facets slightly darker; v scrolls along its height.
    private static void prism(VertexConsumer v, Matrix4f m, Vec3 base, double height, int sides,
                              int rows, double spin, DoubleUnaryOperator radius,
                              DoubleUnaryOperator alpha, int rgb, int seed, double vScroll,
                              double vRepeat) {
        // The prism is cut into rows along its height so radius and alpha can vary with t.
        for (int k = 0; k < rows; k++) {
            double t0 = k / (double) rows, t1 = (k + 1) / (double) rows;
            double a0 = alpha.applyAsDouble(t0), a1 = alpha.applyAsDouble(t1);
            // Rows that are faint at both ends are skipped.
            if (a0 <= 0.004 && a1 <= 0.004) continue;
            double r0 = radius.applyAsDouble(t0), r1 = radius.applyAsDouble(t1);
            double y0 = height * t0, y1 = height * t1;
            // v advances vRepeat times over the full height, offset by the scroll.
            double v0 = vScroll + t0 * vRepeat, v1 = vScroll + t1 * vRepeat;
            for (int s = 0; s < sides; s++) {
                // Each side spans an equal angle starting from `spin`.
                double g0 = spin + Math.PI * 2 * s / sides, g1 = g0 + Math.PI * 2 / sides;
                double gm = (g0 + g1) / 2;
                /// Facet light from the facet's outward normal at its middle.
                Vec3 normal = new Vec3(Math.cos(gm), 0, Math.sin(gm));
                Vec3 mid = base.add(normal.scale((r0 + r1) / 2)).add(0, (y0 + y1) / 2, 0);
                // Odd facets are drawn at 80% light.
                double light = ArtsGeometry.rim(normal, mid) * (s % 2 == 0 ? 1 : 0.8);
                double c0 = Math.cos(g0), s0 = Math.sin(g0), c1 = Math.cos(g1), s1 = Math.sin(g1);
                // A hashed u start per facet gives each facet a different texture offset, spanning
                // one unit across it.
                double u0 = ArtsGeometry.hash(seed, s), u1 = u0 + 1;
                // The four corners form one quad: bottom-left, top-left, top-right, bottom-right.
                ArtsGeometry.vertex(v, m, base.add(c0 * r0, y0, s0 * r0), u0, v0, rgb, a0 * light);
                ArtsGeometry.vertex(v, m, base.add(c0 * r1, y1, s0 * r1), u0, v1, rgb, a1 * light);
                ArtsGeometry.vertex(v, m, base.add(c1 * r1, y1, s1 * r1), u1, v1, rgb, a1 * light);
                ArtsGeometry.vertex(v, m, base.add(c1 * r0, y0, s1 * r0), u1, v0, rgb, a0 * light);
            }
        }
    }

    /// Seven warm streaks around the falling nail, fading out shortly after impact.
    private static void streaks(VertexConsumer v, Matrix4f m, Vec3 base, double r, double clock,
                                int seed, double alpha) {
        // Full strength before landing, then linear to zero over four ticks. Clock 30 gives half.
        double a = alpha * (clock < 28 ? 1 : 1 - (clock - 28) / 4);
        if (a <= 0.004) return;
        for (int k = 0; k < 7; k++) {
            // Each streak's angle is spread around the nail and jittered by its hash.
            double ang = k * 2.39996 + ArtsGeometry.hash(seed, k + 20) * 0.8;
            // Streaks stand 1.5 to 2.6 radii out, start 6 to 16 blocks above the tip, and run 30
            // to 60 blocks further up.
            double dist = r * (1.5 + 1.1 * ArtsGeometry.hash(seed, k + 21));
            double from = 6 + 10 * ArtsGeometry.hash(seed, k + 22);
            double to = from + 30 + 30 * ArtsGeometry.hash(seed, k + 23);
            Vec3 at = base.add(Math.cos(ang) * dist, 0, Math.sin(ang) * dist);
            double own = a * (0.35 + 0.35 * ArtsGeometry.hash(seed, k + 24));
            double width = 0.1 + 0.08 * ArtsGeometry.hash(seed, k + 25);
            // A three-point vertical ribbon whose alpha peaks at its middle and reaches zero at
            // both ends.
            ArtsGeometry.ribbon(v, m, List.of(at.add(0, from, 0), at.add(0, (from + to) / 2, 0),
                            at.add(0, to, 0)), t -> width,
                    t -> own * Math.sin(Math.PI * t), WARM, 0, 1);
        }
    }

    /// A low wall standing on the terrain along a circle, fading toward its top.
    private static void rimWall(VertexConsumer v, Matrix4f m, ArtsFrame f, Vec3 center, double radius,
                                double height, int segments, int rgb, double alpha, double uOffset,
                                double uRepeat) {
        // Faint walls and walls under half a block of radius are skipped.
        if (alpha <= 0.004 || radius <= 0.5) return;
        Vec3 prev = null;
        double prevRim = 0;
        // segments + 1 points, so the last point at 2π closes the loop onto the first.
        for (int i = 0; i <= segments; i++) {
            double ang = Math.PI * 2 * i / segments;
            double x = center.x + Math.cos(ang) * radius, z = center.z + Math.sin(ang) * radius;
            // Each point sits 0.05 below the ground under it and is made relative to the camera.
            Vec3 p = new Vec3(x, terrain(x, z, center.y) - 0.05, z).subtract(f.camera);
            /// Rim light from the outward direction against the camera.
            double rimLight = ArtsGeometry.rim(new Vec3(Math.cos(ang), 0, Math.sin(ang)), p);
            // A quad joins each point to the previous one. The top edge carries 40% of the bottom
            // alpha, so the wall fades upward.
            if (prev != null) {
                // u runs uRepeat times around the ring, offset by uOffset.
                double u0 = uOffset + (i - 1.0) / segments * uRepeat;
                double u1 = uOffset + i / (double) segments * uRepeat;
                ArtsGeometry.vertex(v, m, prev, u0, 1, rgb, alpha * prevRim);
                ArtsGeometry.vertex(v, m, prev.add(0, height, 0), u0, 0, rgb, alpha * prevRim * 0.4);
                ArtsGeometry.vertex(v, m, p.add(0, height, 0), u1, 0, rgb, alpha * rimLight * 0.4);
                ArtsGeometry.vertex(v, m, p, u1, 1, rgb, alpha * rimLight);
            }
            prev = p;
            prevRim = rimLight;
        }
    }

    /// Six bolts cracking up the nail's side during the first part of its ending.
    private static void cracks(VertexConsumer v, Matrix4f m, Vec3 base, double length, double r,
                               double end, int seed, double alpha, DoubleUnaryOperator fade) {
        // Rises and falls as a sine over ends 0..0.6, peaking at 0.3. Past 0.6 the min holds the
        // sine at zero.
        double a = alpha * Math.sin(Math.PI * Math.min(1, end / 0.6));
        if (a <= 0.004) return;
        for (int k = 0; k < 6; k++) {
            double ang = ArtsGeometry.hash(seed, k + 70) * Math.PI * 2;
            // Each crack starts between 12% and 52% of the nail's length above the tip.
            double h0 = length * (0.12 + 0.4 * ArtsGeometry.hash(seed, k + 71));
            // Lengths of 10 to 24 blocks are capped so a crack ends by 70% of the length. Cracks
            // that would be shorter than 2 blocks are skipped.
            double len = Math.min(10 + 14 * ArtsGeometry.hash(seed, k + 72), 0.7 * length - h0);
            if (len < 2) continue;
            double t0 = h0 / length, t1 = (h0 + len) / length;
            double own = a * fade.applyAsDouble((t0 + t1) / 2);
            if (own <= 0.004) continue;
            double drift = (ArtsGeometry.hash(seed, k + 73) - 0.5) * 0.8;
            // The crack's width follows the nail's taper at both ends, 4% outside the body.
            double w0 = r * 1.04 * profile(h0, t0), w1 = r * 1.04 * profile(h0 + len, t1);
            Vec3 from = base.add(Math.cos(ang) * w0, h0, Math.sin(ang) * w0);
            // The crack's top end is turned by up to ±0.4 radians around the axis.
            Vec3 to = base.add(Math.cos(ang + drift) * w1, h0 + len, Math.sin(ang + drift) * w1);
            EmperorBolts.draw(v, m, EmperorBolts.bolt(from, to, seed + k * 31, 0.25, 1), 0.08,
                    GOLD, CORE, own);
        }
    }

    /// Glowing motes: gold dust rising from the terrain across the field, and warm
    /// motes spiralling up around the planted nail.
    private static void motes(VertexConsumer v, Matrix4f m, ArtsFrame f, Quaternionf cam,
                              Vec3 world, Vec3 floor, double r, double field, double age, int seed,
                              double alpha) {
        /// Dust rising over the field, placed toward its outer part.
        for (int i = 0; i < 20 && field > 1; i++) {
            // Each mote cycles its life 0..1 at 0.008 to 0.018 per tick, which is once every 55 to
            // 125 ticks. A hashed offset keeps the motes out of step.
            double life = (age * (0.008 + 0.01 * ArtsGeometry.hash(seed, i + 100))
                    + ArtsGeometry.hash(seed, i + 101)) % 1;
            double ang = ArtsGeometry.hash(seed, i + 102) * Math.PI * 2
                    + age * 0.002 * (ArtsGeometry.hash(seed, i + 103) - 0.5);
            // sqrt of the hash biases placement outward, within 0.55 to 1 of the field radius.
            double d = field * (0.55 + 0.45 * Math.sqrt(ArtsGeometry.hash(seed, i + 104)));
            double x = world.x + Math.cos(ang) * d, z = world.z + Math.sin(ang) * d;
            // Rises up to six blocks above the ground during its life.
            Vec3 at = new Vec3(x, terrain(x, z, world.y) + 0.3 + life * 6, z).subtract(f.camera);
            ArtsGeometry.glow(v, m, cam, at, 0.14 + 0.12 * ArtsGeometry.hash(seed, i + 105),
                    GOLD, alpha * 0.7 * Math.sin(Math.PI * life));
        }
        /// Motes spiralling up around the nail from the crater floor.
        for (int i = 0; i < 16; i++) {
            // Slower cycles of 0.004 to 0.009 per tick, climbing 60 blocks from the crater floor.
            double life = (age * (0.004 + 0.005 * ArtsGeometry.hash(seed, i + 120))
                    + ArtsGeometry.hash(seed, i + 121)) % 1;
            // Each mote turns 2 to 5 radians over its life. Even motes turn one way and odd motes
            // the other.
            double ang = ArtsGeometry.hash(seed, i + 122) * Math.PI * 2
                    + life * (2 + 3 * ArtsGeometry.hash(seed, i + 123)) * (i % 2 == 0 ? 1 : -1);
            double d = r * (1.3 + 0.6 * ArtsGeometry.hash(seed, i + 124));
            Vec3 at = floor.add(Math.cos(ang) * d, 1 + life * 60, Math.sin(ang) * d);
            ArtsGeometry.glow(v, m, cam, at, 0.20 + 0.2 * ArtsGeometry.hash(seed, i + 125),
                    WARM, alpha * 0.6 * Math.sin(Math.PI * life));
        }
    }

    /// Glowing fragments drifting off the nail while it ends.
    private static void dissolve(VertexConsumer v, Matrix4f m, Quaternionf cam, Vec3 bottom,
                                 double r, double end, int seed, double alpha, double length) {
        // Fragments are spread over at most 90 blocks of height.
        double seen = Math.min(length, 90);
        for (int i = 0; i < 40; i++) {
            double h = ArtsGeometry.hash(seed, i + 140);
            // The hash h also sets the fragment's height below, so h = 1 (the top) starts at end 0
            // and h = 0 starts at end 0.5.
            double start = (1 - h) * 0.5; /// higher fragments start first
            // Life spans 0.5 to 0.8 of the ending. For h = 0.4, start is 0.3, and with a 0.6 span
            // the fragment is half-way through at end 0.6.
            double life = Math.clamp((end - start) / (0.5 + 0.3 * ArtsGeometry.hash(seed, i + 141)), 0, 1);
            // Only fragments mid-life are drawn.
            if (life <= 0 || life >= 1) continue;
            double ang = ArtsGeometry.hash(seed, i + 142) * Math.PI * 2 + life
                    * (ArtsGeometry.hash(seed, i + 143) - 0.5) * 2;
            // Fragments drift up to 80% further from the axis as they age.
            double d = r * (0.6 + 0.7 * ArtsGeometry.hash(seed, i + 144)) * (1 + life * 0.8);
            Vec3 at = bottom.add(Math.cos(ang) * d,
                    1 + h * seen * 0.9 + life * (6 + 14 * ArtsGeometry.hash(seed, i + 145)),
                    Math.sin(ang) * d);
            // Keeps at least 0.35 × (1 − end) alpha, so fragments stay visible after presence has
            // faded.
            double a = Math.sin(Math.PI * life) * Math.max(alpha, 0.35 * (1 - end));
            ArtsGeometry.glow(v, m, cam, at, 0.25 + 0.3 * ArtsGeometry.hash(seed, i + 146),
                    i % 3 == 0 ? CORE : GOLD, a);
        }
    }

    private void impact(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        // Here the reach is the art's radius, not the impact reach the nail uses.
        double age = Math.max(0, f.age), reach = f.e.radius();
        int seed = f.seed();
        Vec3 world = f.world(f.origin);
        Vec3 at = f.origin;
        switch (pass) {
            /// Three shock rings spreading out over the terrain, slightly staggered.
            case 14 -> {
                // Ring j starts after 3j ticks plus up to 2 more and lives 22 ticks.
                for (int j = 0; j < 3; j++) {
                    double delay = j * 3 + ArtsGeometry.hash(seed, j + 30) * 2;
                    double u = (age - delay) / 22;
                    if (u <= 0 || u >= 1) continue;
                    // Starts at 0.7 of the reach and eases out to 0.7 + 3.2 × (0.85..1.15) reach.
                    double radius = reach * 0.7 + reach * 3.2 * ArtsGeometry.easeOut(u)
                            * (0.85 + 0.3 * ArtsGeometry.hash(seed, j + 31));
                    // Each ring's wall drops from 1.2 to 0.3 blocks high. The first ring uses the
                    // core colour.
                    rimWall(v, m, f, world, radius, 0.3 + 0.9 * (1 - u), 48,
                            j == 0 ? CORE : GOLD, 0.75 * Math.pow(1 - u, 1.5), age * 0.02 + j, 10);
                }
            }
            /// Dust clouds thrown out from the crater, growing as they drift.
            case 0 -> {
                double crater = HeavensNail.craterRadius(f.e.mastery());
                // Dust fades to nothing by tick 60.
                double a = 0.55 * Math.pow(Math.max(0, 1 - age / 60), 1.4);
                if (a <= 0.004) return;
                for (int k = 0; k < 16; k++) {
                    double ang = k * 2.39996 + ArtsGeometry.hash(seed, k + 40) * 0.5;
                    // Clouds start at 0.6 of the crater radius and ease outward over 28 ticks.
                    double d = crater * 0.6 + reach * 2.2 * ArtsGeometry.easeOut(age / 28)
                            * (0.7 + 0.3 * ArtsGeometry.hash(seed, k + 41));
                    // Clouds grow by a quarter every ten ticks.
                    double s = (2.2 + 1.6 * ArtsGeometry.hash(seed, k + 42)) * (1 + age / 40);
                    double x = world.x + Math.cos(ang) * d, z = world.z + Math.sin(ang) * d;
                    Vec3 p = new Vec3(x, terrain(x, z, world.y) + 0.8 + age * 0.03 + s * 0.2, z)
                            .subtract(f.camera);
                    // Fades a cloud when the camera is inside or close to it, measured against its
                    // size.
                    double near = ArtsGeometry.smooth((p.length() - 0.6 * s) / (0.9 * s));
                    if (a * near <= 0.004) continue;
                    // Flattened to 0.55 of its width. The dust colour is shaded at the cloud's
                    // world position.
                    FireGeometry.ellipsoid(v, m, p, new Vec3(s, s * 0.55, s), age * 0.05 + k,
                            (float) (a * near), ArtsGeometry.shade(DUST, p.add(f.camera)), 5, 10, 0.14);
                }
            }
            /// The impact flash and a wider gold glow fading after it.
            case 13 -> {
                Quaternionf cam = ArtsGeometry.camera();
                // The white flash lasts six ticks and grows fast. The gold glow fades by tick 16.
                double u = age / 6;
                if (u < 1) ArtsGeometry.glow(v, m, cam, at.add(0, 3, 0), reach * 3 * (1 + age * 0.3),
                        CORE, Math.pow(1 - u, 2));
                ArtsGeometry.glow(v, m, cam, at.add(0, 4, 0), reach * 7,
                        GOLD, 0.6 * Math.pow(Math.max(0, 1 - age / 16), 2));
            }
            default -> {
            }
        }
    }

    private void pin(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        // `feet` is relative to the camera, like the origin, and is converted to world space for
        // the ground disc.
        double age = Math.max(0, f.age), a = f.presence, radius = f.e.radius();
        if (a <= 0.004) return;
        Vec3 feet = f.body;
        if (pass == 15) /// a turning disc under the feet, shrinking in at the start
            ArtsGeometry.groundDisc(v, m, f.camera, f.world(feet),
                    radius * 1.1 * (1 + 0.2 * (1 - ArtsGeometry.smooth(age / 5))), age * 0.05,
                    GOLD, 0.7 * a);
        else if (pass == 17) { /// two rune bands turning in opposite directions
            // The lower band is wider and turns backward, while the upper band turns forward.
            ArtsGeometry.runeBand(v, m, feet.add(0, 0.35, 0), new Vec3(0, 1, 0), radius * 0.85, 0.5,
                    8, f.seed(), -age * 0.08, 0.35, GOLD, 0.9 * a, null);
            ArtsGeometry.runeBand(v, m, feet.add(0, 0.95, 0), new Vec3(0, 1, 0), radius * 0.7, 0.4,
                    6, f.seed() + 3, age * 0.06, 0.4, WARM, 0.6 * a, null);
        }
    }

    /// Fade-out factor while the art is ending, 1 otherwise.
    private static double going(ArtsFrame f) {
        // Falls from 1 to 0 as the ending progresses.
        return f.ending ? 1 - ArtsGeometry.smooth(f.endProgress) : 1;
    }

    private void flare(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        // u widens the beams over ten ticks. Alpha fades in over three ticks, holds until tick 10,
        // then fades out over six.
        double clock = clock(f), r = f.e.radius();
        double u = Math.min(1, clock / 10), a = going(f) * ArtsGeometry.smooth(clock / 3)
                * (clock < 10 ? 1 : 1 - ArtsGeometry.smooth((clock - 10) / 6));
        if (a <= 0.004) return;
        Vec3 world = f.world(f.origin);
        // The beam stands on the ground actually found under the origin.
        double floorY = terrain(world.x, world.z, world.y);
        Vec3 floor = f.origin.add(0, floorY - world.y, 0);
        if (pass == 14) {
            // The beam's top ends at 91.5 blocks above the origin.
            double height = world.y - floorY + 90 + 2; /// starts half a block below the ground
            List<Vec3> spine = column(floor.add(0, -0.5, 0), height, 10);
            /// An outer and an inner beam, both widening over the first ten ticks.
            double outer = r * (1.15 + 1.4 * ArtsGeometry.easeIn(u));
            double inner = r * 0.55 * (1 + u);
            // smooth(t × height / 2.5) fades the bottom 2.5 blocks of each beam, and the second
            // term fades the top 30%.
            ArtsGeometry.tube(v, m, spine, 12, t -> outer,
                    t -> 0.5 * a * ArtsGeometry.smooth(t * height / 2.5)
                            * ArtsGeometry.smooth((1 - t) / 0.3), WARM, -clock * 0.2, 8);
            ArtsGeometry.tube(v, m, spine, 10, t -> inner,
                    t -> 0.95 * a * ArtsGeometry.smooth(t * height / 2.5)
                            * ArtsGeometry.smooth((1 - t) / 0.3), CORE, -clock * 0.3, 10);
        } else if (pass == 13) {
            Quaternionf cam = ArtsGeometry.camera();
            ArtsGeometry.glow(v, m, cam, floor.add(0, 1, 0), r * (3 + 6 * u), CORE, 0.7 * a);
            ArtsGeometry.glow(v, m, cam, f.origin.add(0, 12, 0), r * (6 + 10 * u),
                    GOLD, 0.35 * a);
        }
    }

    /// Rebuilds the four arm paths of this art, dropping cached paths of arts not
    /// refreshed for more than 40 ticks.
    private static Arms paths(ArtsFrame f) {
        // Eviction uses the frame time, so an art that stops calling `frame` is dropped once 40
        // has passed.
        double now = f.now;
        ARMS.values().removeIf(a -> Math.abs(now - a.now) > 40);
        // Creates the entry on first use. Later calls overwrite its arrays in place.
        Arms arms = ARMS.computeIfAbsent(f.e.id(), k -> new Arms());
        arms.now = now;
        // How far the arm front has travelled: 64 times HeavensNail.front of the clock. `cross`
        // uses the same formula.
        double reached = 64.0 * HeavensNail.front(clock(f));
        Vec3 foot = f.world(f.origin);
        // Four directions are read from it, one per arm.
        Vec3[] dirs = HeavensNail.arms(f.e.vector());
        for (int k = 0; k < 4; k++) arms.count[k] = path(f, foot, dirs[k], reached, arms.pts[k], arms.along[k]);
        return arms;
    }

    private void cross(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        // No entry means `paths` hasn't run for this art yet, so nothing is drawn.
        Arms arms = ARMS.get(f.e.id());
        if (arms == null) return;
        double age = Math.max(0, f.age), clock = clock(f), going = going(f);
        int seed = f.seed();
        // Same formula as in `paths`, so the head fades line up with the last built point.
        double reached = 64.0 * HeavensNail.front(clock);
        /// After tick 16 the blades slowly flatten and the strips narrow; from tick 32
        /// everything fades out.
        double linger = ArtsGeometry.smooth((clock - 16) / 40);
        // Fades out over 24 ticks after clock 32, reaching zero at 56.
        double alpha = going * (1 - ArtsGeometry.smooth((clock - 32) / 24));
        if (alpha <= 0.004) return;
        Vec3 foot = f.origin;
        // Only the glow pass needs the camera rotation.
        Quaternionf cam = pass == 13 ? ArtsGeometry.camera() : null;
        /// The opening flash on the ground at the origin.
        if (pass == 13 && age < 14) {
            // Converts the foot to world space to probe the ground, then back to an offset from
            // the camera.
            Vec3 at = foot.add(0, terrain(foot.x + f.camera.x, foot.z + f.camera.z,
                    foot.y + f.camera.y) - (foot.y + f.camera.y), 0);
            ArtsGeometry.glow(v, m, cam, at.add(0, 4, 0), 18 + age * 6, CORE,
                    going * Math.pow(Math.max(0, 1 - age / 10), 2));
            ArtsGeometry.glow(v, m, cam, at.add(0, 8, 0), 60, GOLD,
                    going * 0.5 * Math.pow(1 - age / 14, 2));
        }
        /// The racing head's strength, gone shortly after tick 16.
        double race = (clock < 16 ? 1 : 1 - ArtsGeometry.smooth((clock - 16) / 8)) * going;
        // Sinks blades to as low as 40% of their height as the ending fades.
        double sink = 0.4 + 0.6 * going;
        for (int k = 0; k < 4; k++) {
            int n = arms.count[k];
            // A quad needs two points. An arm that has not moved yet has one point.
            if (n < 2) continue;
            Vec3[] pts = arms.pts[k];
            double[] along = arms.along[k];
            switch (pass) {
                /// The bright strip, white core blade and wide sky halo.
                case 14 -> {
                    // Strip half-width shrinks from 2.5 to 1.375 as linger reaches 1.
                    floorStrip(v, m, pts, n, along, 2.5 * (1 - 0.45 * linger),
                            d -> 0.6 * alpha * ends(d, reached), GOLD, -age * 0.25, 0.125);
                    blade(v, m, pts, n, along, d -> 0.28, d -> bladeHeight(d, reached, race, linger) * 0.5 * sink,
                            d -> 0.9 * alpha * ends(d, reached), CORE, -age * 0.4, 0.2);
                    blade(v, m, pts, n, along, d -> 1.8, d -> bladeHeight(d, reached, race, linger) * 1.05 * sink,
                            d -> 0.16 * alpha * ends(d, reached), SKY, age * 0.1, 0.08);
                }
                /// The solid blade body.
                case 1 -> blade(v, m, pts, n, along, d -> 0.9, d -> bladeHeight(d, reached, race, linger) * 0.82 * sink,
                        d -> 0.24 * alpha * ends(d, reached), BODY, -age * 0.1, 0.1);
                /// The dark strip carved into the floor.
                case 2 -> floorStrip(v, m, pts, n, along, 2.8 * (1 - 0.45 * linger),
                        d -> 0.38 * alpha * ends(d, reached), SEAL_DARK, -age * 0.25, 0.125);
                /// The gold blade.
                case 20 -> blade(v, m, pts, n, along, d -> 0.8, d -> bladeHeight(d, reached, race, linger) * 0.8 * sink,
                        d -> 0.45 * alpha * ends(d, reached), GOLD, -age * 0.15, 0.12);
                case 13 -> {
                    /// The glowing head of each arm while it races out.
                    if (race > 0.01) {
                        // The last point sits exactly at the reached distance.
                        Vec3 head = pts[n - 1];
                        ArtsGeometry.glow(v, m, cam, head.add(0, 1.5, 0), 5, CORE, 0.9 * alpha * race);
                        ArtsGeometry.glow(v, m, cam, head.add(0, 2.0, 0), 11, GOLD, 0.45 * alpha * race);
                    }
                    /// Motes rising from random points along the arm after tick 8.
                    if (age > 8) for (int i = 0; i < 10; i++) {
                        // Each mote starts between tick 8 and 28 and lives 24 to 36 ticks.
                        double life = Math.clamp((age - 8 - ArtsGeometry.hash(seed, k * 16 + i) * 20)
                                / (24 + 12 * ArtsGeometry.hash(seed, k * 16 + i + 5)), 0, 1);
                        if (life <= 0 || life >= 1) continue;
                        // Picks a point index on the arm, clamped into 0..n−1.
                        int at = (int) Math.clamp(ArtsGeometry.hash(seed, k * 16 + i + 9) * n, 0, n - 1);
                        Vec3 p = pts[at].add((ArtsGeometry.hash(seed, k * 16 + i + 11) - 0.5) * 4,
                                1 + life * (4 + 6 * ArtsGeometry.hash(seed, k * 16 + i + 13)),
                                (ArtsGeometry.hash(seed, k * 16 + i + 15) - 0.5) * 4);
                        ArtsGeometry.glow(v, m, cam, p, 0.3 + 0.25 * ArtsGeometry.hash(seed, k * 16 + i + 17),
                                i % 3 == 0 ? CORE : GOLD, alpha * Math.sin(Math.PI * life));
                    }
                }
                default -> {
                }
            }
        }
    }

    /**
     * Heights combine a 4.5 base with a bump of up to 5 centred on the head. At the head, the
     * height is 9.5 × race. Five blocks behind, it is 4.5 + 5e⁻¹ ≈ 6.3. Linger flattens it by up
     * to 70%, and smooth(d / 4) lowers it near the foot.
     */
    private static double bladeHeight(double d, double reached, double race, double linger) {
        double head = (reached - d) / 5;
        return (4.5 + 5.0 * Math.exp(-head * head) * race)
                * (1 - 0.7 * ArtsGeometry.easeIn(linger)) * ArtsGeometry.smooth(d / 4);
    }

    private static double ends(double d, double reached) {
        // Fades over the first three blocks from the foot and at the head. The head term's
        // argument is 0.15 at d = reached.
        return ArtsGeometry.smooth(d / 3) * ArtsGeometry.smooth((reached - d) / 1.5 + 0.15);
    }

    /// Marches one arm outward in two-block steps up to the reached distance, bent
    /// around the guarded points; fills camera-relative points and returns their count.
    private static int path(ArtsFrame f, Vec3 foot, Vec3 dir, double reached, Vec3[] out, double[] along) {
        // Points the arms bend around, passed to HeavensNail.bend with the step's distance.
        List<Vec3> guarded = f.e.points();
        int seed = f.seed(), n = 0;
        double y = foot.y, d = 0;
        // Stops at the array capacity, so arms longer than 78 blocks are cut off.
        while (n < out.length) {
            // The last step is clamped to the reached distance so the head lands on the front.
            // With reached 5, points fall at 0, 2, 4 and 5. With reached 0, only one point is
            // made.
            boolean last = d >= reached;
            if (last) d = reached;
            double off = HeavensNail.bend(guarded, foot, dir, d, seed);
            // The bend offset is applied perpendicular to the direction, along (−dir.z, dir.x) in
            // the horizontal plane.
            double x = foot.x + dir.x * d - dir.z * off, z = foot.z + dir.z * d + dir.x * off;
            /// Each step probes the ground from the previous step's height.
            y = ArtsGeometry.ground(x, y, z);
            // Stored relative to this frame's camera and lifted 0.05 above the ground, which is
            // why `frame` rebuilds the paths every frame.
            out[n] = new Vec3(x - f.camera.x, y + 0.05 - f.camera.y, z - f.camera.z);
            along[n] = d;
            n++;
            if (last) break;
            d += 2;
        }
        return n;
    }

    /// A flat ribbon along an arm path, faded close to the camera.
    private static void floorStrip(VertexConsumer v, Matrix4f m, Vec3[] pts, int n, double[] along,
                                   double half, DoubleUnaryOperator alpha, int rgb, double uOffset,
                                   double uScale) {
        // Carries the previous point's edge vertices, u and alpha so each quad joins two
        // consecutive points.
        Vec3 pa = null, pb = null;
        double pu = 0, palpha = 0;
        for (int i = 0; i < n; i++) {
            Vec3 side = side(pts, n, i).scale(half);
            Vec3 a = pts[i].add(side), b = pts[i].subtract(side);
            double u = uOffset + along[i] * uScale,
                    al = alpha.applyAsDouble(along[i]) * Math.clamp((pts[i].length() - 1.2) / 3.5, 0.25, 1);
            // Quads faint at both ends are skipped, but the previous edge still advances.
            if (i > 0 && (al > 0.004 || palpha > 0.004)) {
                ArtsGeometry.vertex(v, m, pa, pu, 0, rgb, palpha);
                ArtsGeometry.vertex(v, m, pb, pu, 1, rgb, palpha);
                ArtsGeometry.vertex(v, m, b, u, 1, rgb, al);
                ArtsGeometry.vertex(v, m, a, u, 0, rgb, al);
            }
            pa = a;
            pb = b;
            pu = u;
            palpha = al;
        }
    }

    /// A tube along an arm path with an elliptic cross-section, given width across
    /// the path and height above it.
    private static void blade(VertexConsumer v, Matrix4f m, Vec3[] pts, int n, double[] along,
                              DoubleUnaryOperator wide, DoubleUnaryOperator tall,
                              DoubleUnaryOperator alpha, int rgb, double uOffset, double uScale) {
        // Each ring has sides + 1 entries, so the last repeats the first angle with v = 1 and
        // closes the seam.
        int sides = 8;
        Vec3 up = new Vec3(0, 1, 0);
        Vec3[] ring0 = new Vec3[sides + 1], ring1 = new Vec3[sides + 1];
        double[] lit0 = new double[sides + 1], lit1 = new double[sides + 1];
        double u0 = 0, a0 = 0;
        for (int i = 0; i < n; i++) {
            Vec3 side = side(pts, n, i);
            // Height is floored at 0.05 because the surface normal below divides by h.
            double w = wide.applyAsDouble(along[i]), h = Math.max(0.05, tall.applyAsDouble(along[i]));
            double a = alpha.applyAsDouble(along[i]) * near(pts[i], w, h);
            for (int j = 0; j <= sides; j++) {
                double th = Math.PI * 2 * j / sides;
                ring1[j] = pts[i].add(side.scale(Math.cos(th) * w)).add(up.scale(Math.sin(th) * h));
                /// Rim light from the ellipse's surface normal.
                Vec3 normal = side.scale(Math.cos(th) / w).add(up.scale(Math.sin(th) / h)).normalize();
                lit1[j] = ArtsGeometry.rim(normal, ring1[j]);
            }
            // u follows the distance along the arm, so the texture stays put as the arm grows.
            double u = uOffset + along[i] * uScale;
            // Each ring is joined to the previous one, one quad per side.
            if (i > 0 && (a > 0.004 || a0 > 0.004)) for (int j = 0; j < sides; j++) {
                double v0 = (double) j / sides, v1 = (double) (j + 1) / sides;
                ArtsGeometry.vertex(v, m, ring0[j], u0, v0, rgb, a0 * lit0[j]);
                ArtsGeometry.vertex(v, m, ring1[j], u, v0, rgb, a * lit1[j]);
                ArtsGeometry.vertex(v, m, ring1[j + 1], u, v1, rgb, a * lit1[j + 1]);
                ArtsGeometry.vertex(v, m, ring0[j + 1], u0, v1, rgb, a0 * lit0[j + 1]);
            }
            // Swaps the ring buffers so the current ring becomes the previous one without
            // reallocating. The old ring is overwritten next step.
            Vec3[] swap = ring0;
            ring0 = ring1;
            ring1 = swap;
            double[] swapLit = lit0;
            lit0 = lit1;
            lit1 = swapLit;
            u0 = u;
            a0 = a;
        }
    }

    /// Fades a blade where the camera stands inside or right next to it.
    private static double near(Vec3 p, double w, double h) {
        // `across` is the camera's horizontal distance from the point. `above` is zero while the
        // camera's height lies between the blade base and base + h, and otherwise measures how far
        // it is outside that span.
        double across = Math.sqrt(p.x * p.x + p.z * p.z);
        double above = p.y > 0 ? p.y : Math.max(0, -(p.y + h));
        // For w = 0.9, the fade argument is zero at 0.36 blocks and reaches 1 at 2.46 blocks.
        return ArtsGeometry.smooth((Math.sqrt(across * across + above * above) - 0.4 * w) / (1.2 + w));
    }

    /// The cross direction of the ribbon on the floor: horizontal normal of the tangent.
    private static Vec3 side(Vec3[] pts, int n, int i) {
        // Uses the forward difference, except at the last point, which uses the backward one. It
        // needs n ≥ 2, which `cross` ensures.
        Vec3 t = i < n - 1 ? pts[i + 1].subtract(pts[i]) : pts[i].subtract(pts[i - 1]);
        // Rotates the tangent a quarter turn in the horizontal plane.
        Vec3 flat = new Vec3(-t.z, 0, t.x);
        // When consecutive points coincide horizontally, the x axis is used instead of normalising
        // a zero vector.
        return flat.lengthSqr() < 1.0E-8 ? new Vec3(1, 0, 0) : flat.normalize();
    }

    @Override
    public void frame(ArtsFrame f) {
        // Charging visuals have no per-frame effects here.
        if (f.charging()) return;
        UUID id = f.e.id();
        ClientLevel level = Minecraft.getInstance().level;
        Vec3 at = f.world(f.origin);
        switch (f.part()) {
            /// A light rumble once while the nail falls.
            case 0 -> {
                // Plays once per art id while the nail falls between ticks 20 and 28.
                if (!f.ending && f.age >= 20 && f.age < 28 && !ArtsPhoton.played(id, "rumble")) {
                    ArtsPhoton.mark(id, "rumble");
                    ArtsShake.add(at, 0.6f, 60, 10);
                }
            }
            /// The impact: a strong shake and a sky flash.
            case 1 -> {
                // The impact shake and flash play once per art id.
                if (ArtsPhoton.played(id, "shake")) return;
                ArtsPhoton.mark(id, "shake");
                ArtsShake.add(at, 3f, 80, 30);
                if (level != null) level.setSkyFlashTime(3);
            }
            /// The arms: rebuild their paths each frame, with a wide shake and flash once.
            case 3 -> {
                // The rebuild runs before the early return, so the arms keep tracking the camera
                // while ending and after the shake.
                paths(f);
                if (f.ending || ArtsPhoton.played(id, "shake")) return;
                ArtsPhoton.mark(id, "shake");
                ArtsShake.add(at, 3.5f, 140.8, 36);
                if (level != null) level.setSkyFlashTime(4);
            }
            /// The flare: one gentle shake.
            case 4 -> {
                if (f.ending || ArtsPhoton.played(id, "shake")) return;
                ArtsPhoton.mark(id, "shake");
                ArtsShake.add(at, 0.8f, 60, 12);
            }
            default -> {
            }
        }
    }

    @Override
    public void tick(ArtsFrame f) {
        ClientLevel level = Minecraft.getInstance().level;
        // Particles spawn only with a loaded level, outside charging, and within 96 blocks.
        if (level == null || f.charging() || f.distance > 96) return;
        RandomSource r = level.random;
        Vec3 at = f.world(f.origin);
        switch (f.part()) {
            /// The planted nail: sparks rising from the crater floor around it.
            case 0 -> {
                // Sparks start at tick 30, shortly after the nail lands.
                if (f.ending || f.age < 30) return;
                int mastery = f.e.mastery();
                double radius = HeavensNail.nailRadius(mastery);
                // The crater floor is computed with the raw age as its clock.
                double floorY = craterFloor(at, HeavensNail.craterRadius(mastery), f.age);
                // Two sparks per tick, 1.1 to 1.6 nail radii out and up to four blocks above the
                // floor.
                for (int k = 0; k < 2; k++) {
                    double ang = r.nextDouble() * Math.PI * 2,
                            d = radius * (1.1 + r.nextDouble() * 0.5);
                    level.addParticle(ParticleTypes.END_ROD, at.x + Math.cos(ang) * d,
                            floorY + r.nextDouble() * 4, at.z + Math.sin(ang) * d,
                            0, 0.05 + r.nextDouble() * 0.08, 0);
                }
            }
            /// The impact burst of sparks and dust, once.
            case 1 -> {
                if (ArtsPhoton.played(f.e.id(), "sparks")) return;
                ArtsPhoton.mark(f.e.id(), "sparks");
                // A one-time burst of 40 sparks from a block above the origin, then 20 clouds
                // spread over a 6-by-6 area.
                for (int k = 0; k < 40; k++)
                    level.addParticle(ParticleTypes.END_ROD, at.x, at.y + 1, at.z,
                            (r.nextDouble() - 0.5) * 1.4, r.nextDouble() * 0.9,
                            (r.nextDouble() - 0.5) * 1.4);
                for (int k = 0; k < 20; k++)
                    level.addParticle(ParticleTypes.CLOUD, at.x + (r.nextDouble() - 0.5) * 6,
                            at.y + 0.5, at.z + (r.nextDouble() - 0.5) * 6,
                            (r.nextDouble() - 0.5) * 0.6, r.nextDouble() * 0.15,
                            (r.nextDouble() - 0.5) * 0.6);
            }
            /// Sparks at each racing arm head, thrown along its direction.
            case 3 -> {
                // Only while the arms race, before tick 16.
                if (f.ending || f.age >= 16) return;
                // Places the spark where `path` puts an arm's last point, but in world
                // coordinates.
                double reached = 64.0 * HeavensNail.front(f.age);
                List<Vec3> guarded = f.e.points();
                for (Vec3 dir : HeavensNail.arms(f.e.vector())) {
                    double off = HeavensNail.bend(guarded, at, dir, reached, f.seed());
                    double x = at.x + dir.x * reached - dir.z * off;
                    double z = at.z + dir.z * reached + dir.x * off;
                    // Two sparks per arm per tick, on the ground probed from the origin's height
                    // and thrown along the arm's direction.
                    for (int k = 0; k < 2; k++)
                        level.addParticle(ParticleTypes.END_ROD,
                                x, ArtsGeometry.ground(x, at.y, z) + 0.5, z,
                                dir.x * 0.3 + (r.nextDouble() - 0.5) * 0.3, 0.2 + r.nextDouble() * 0.4,
                                dir.z * 0.3 + (r.nextDouble() - 0.5) * 0.3);
                }
            }
            default -> {
            }
        }
    }

    @Override
    public int fade() {
        return 40;
    }
}
