/*
 * Renders and animates the client side of one spell family. passes() tells the renderer which
 * numbered passes an effect needs. draw() routes each pass to a drawer chosen by f.part(): parts
 * below 16 are techniques, and parts 16 and up are plants whose kind is the part minus 16. frame()
 * and tick() add one-shot camera shake, particles and ambient spores. The drawers work mostly in
 * camera-relative space, derive every seeded choice from ArtsGeometry.hash on the effect seed so
 * each frame repeats the same layout, and take their timing from f.age, f.now and the ending
 * progress. Plant spines and organism cables are built once per frame and shared across passes
 * through instance caches, and terrain heights are shared through a static cache.
 */
package dev.arcana.magic.arts.client.emperor;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.magic.arts.client.ArtsCharge;
import dev.arcana.magic.arts.client.ArtsFrame;
import dev.arcana.magic.arts.client.ArtsGeometry;
import dev.arcana.magic.arts.client.ArtsLook;
import dev.arcana.magic.arts.client.ArtsPhoton;
import dev.arcana.magic.arts.client.ArtsShake;
import dev.arcana.magic.arts.emperor.StarfallGarden;
import dev.arcana.magic.fire.client.FireGeometry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.DoubleUnaryOperator;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

/**
 * Client visuals for Starfall Garden: the seed rain, the plants it grows, and
 * the techniques cast through them.
 */
public final class StarfallGardenLook implements ArtsLook {
    // ── palette ──────────────────────────────────────────────────────────
    private static final int STEM = 0x2C9466, STEM_DARK = 0x1F6850, LEAF = 0x2F8A55;
    private static final int BUD = 0x2A7052, PETAL = 0x86E8A4, MINT = 0x39FF9A, ACID = 0xB6FF3A;
    private static final int CORE = 0xF4FFD0, SEED = 0xD8FF5C, WITHER = 0x646232;
    private static final int BROWN = 0x4E3C22, DUST = 0x6E5C42;
    private static final int SAC = 0x6D3F9C, TOXIC = 0x86D23A, FUME = 0x5D7A34;
    private static final int POD_SKIN = 0x4F8C2C, POD_GLOW = 0xD6FF5A;
    private static final int FRUIT_GLOW = 0xFFE98A, ROOT = 0x5A4D3A;
    private static final int NEBULA = 0x1D6B58, DARK = 0x06140E;

    /**
     * World up axis, used as the normal of every ground ring and as the reference for building
     * horizontal side vectors.
     */
    private static final Vec3 UP = new Vec3(0, 1, 0);

    /** Terrain heights keyed by block, cleared every ten game ticks. */
    private static final Map<Long, Double> LAND = new HashMap<>();
    /**
     * The game-time bucket (game time divided by ten) that LAND currently belongs to; starting at
     * Long.MIN_VALUE makes the first lookup clear the map and claim a bucket.
     */
    private static long landTick = Long.MIN_VALUE;

    /** Plant spines and organism cables, keyed by effect id, kept for one frame. */
    private final Map<UUID, List<Vec3>> spines = new HashMap<>();
    /**
     * One list per organism effect: ring cables first, then one spoke per plant to the heart, with
     * null where a ring link is skipped; built in cables().
     */
    private final Map<UUID, List<List<Vec3>>> cables = new HashMap<>();
    /**
     * NaN never compares equal to anything, so the first call to fresh always resets the caches
     * and records the frame.
     */
    private double cachedNow = Double.NaN;
    private Vec3 cachedCamera;

    /** Drops the per-frame caches once the frame time or camera changes. */
    private void fresh(ArtsFrame f) {
        // Both the time and the camera must match before cached spines and cables are reused;
        // spines sway with f.now and both are stored camera-relative, so a change in either would
        // leave them stale.
        if (f.now == cachedNow && f.camera.equals(cachedCamera)) return;
        spines.clear();
        cables.clear();
        cachedNow = f.now;
        cachedCamera = f.camera;
    }

    @Override
    public int passes(ArtsFrame f) {
        // While charging, every effect uses the shared charge passes, whatever its part.
        if (f.charging()) return ArtsCharge.PASSES;
        int part = f.part();
        // Plant parts: every kind draws stem and roots (4), opaque leaves and petals (PETAL),
        // veins (14), glows (13), lit leaves (21) and the bloom shell (22); kind 3 adds pass 6 for
        // its pod and kind 2 adds pass 0 for its sacs, matching the branches in plant().
        if (part >= 16) {
            int kind = part - 16;
            int p = ArtsGeometry.mask(4, ArtsGeometry.PETAL, 14, 13, 21, 22);
            if (kind == 3) p |= ArtsGeometry.mask(6);
            if (kind == 2) p |= ArtsGeometry.mask(0);
            return p;
        }
        // Each case lists exactly the passes its drawer in draw() handles; part 7 shares the plant
        // list because the organism's heart bloom uses the same leaf and petal passes. Unknown
        // parts request no passes.
        return switch (part) {
            case 0 -> ArtsGeometry.mask(0, 22, 14, 13);
            case 1 -> ArtsGeometry.mask(0, 14, 13);
            case 2 -> ArtsGeometry.mask(4, 14, 13);
            case 3 -> ArtsGeometry.mask(0, 22);
            case 4 -> ArtsGeometry.mask(4, 14, 13);
            case 5 -> ArtsGeometry.mask(6, 0, 14, 13);
            case 6 -> ArtsGeometry.mask(14, 13);
            case 7 -> ArtsGeometry.mask(4, ArtsGeometry.PETAL, 14, 13, 21, 22);
            case 8 -> ArtsGeometry.mask(4, 14, 13);
            default -> 0;
        };
    }

    @Override
    public void draw(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        // Charging uses the shared charge visuals, tinted with this family's colours.
        if (f.charging()) {
            ArtsCharge.draw(pass, v, m, f, MINT, DARK);
            return;
        }
        int part = f.part();
        // Parts 16 and up are plants; part 16 becomes kind 0, part 19 kind 3, and so on.
        if (part >= 16) {
            plant(pass, v, m, f, part - 16);
            return;
        }
        // Part numbers here must stay in step with passes(): a drawer routed here draws nothing on
        // passes that passes() did not request for its part.
        switch (part) {
            case 0 -> garden(pass, v, m, f);
            case 1 -> impact(pass, v, m, f);
            case 2 -> lash(pass, v, m, f);
            case 3 -> cloud(pass, v, m, f);
            case 4 -> snare(pass, v, m, f);
            case 5 -> pop(pass, v, m, f);
            case 6 -> feed(pass, v, m, f);
            case 7 -> organism(pass, v, m, f);
            case 8 -> strike(pass, v, m, f);
            default -> {
            }
        }
    }

    // ── garden ───────────────────────────────────────────────────────────

    private void garden(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        // g is the garden centre in world coordinates, so terrain lookups and the sky can work in
        // world space before subtracting the camera.
        Vec3 g = f.world(f.origin);
        double a = f.presence;
        double r = f.e.radius();
        int seed = f.seed();
        // The wind shared by the sky and every falling Seed.
        double ang = ArtsGeometry.hash(seed, 1) * Math.PI * 2;
        // The offset is a fixed 7 blocks horizontally in a seeded direction, so the cloud layer
        // and the start points of the rain are displaced from the garden by the same amount.
        Vec3 hitch = new Vec3(Math.cos(ang) * 7.0, 0, Math.sin(ang) * 7.0);
        switch (pass) {
            // Pass 0 draws only the nebula bodies; pass 22 adds the ground discs and then the
            // smaller inner nebula layer, since sky() picks its layer by pass.
            case 0, 22 -> {
                if (pass == 22) {
                    // Ground discs under the garden, spreading out over its first ticks.
                    double copen = ArtsGeometry.smooth(f.age / 50.0);
                    // The disc centre sits at the terrain height found by land(), falling back to
                    // the garden's own height when no level is loaded. At age 25 smooth receives
                    // 0.5, so both discs are still partway to their 1.06r and 0.72r radii.
                    Vec3 land = new Vec3(g.x, land(g.x, g.z, g.y), g.z);
                    ArtsGeometry.groundDisc(v, m, f.camera, land,
                        r * 1.06 * copen, f.now * 0.0015, MINT, 0.15 * a);
                    // The inner disc turns the other way and faster (-0.0025 against 0.0015 per
                    // unit of f.now) and is drawn fainter than the outer one.
                    ArtsGeometry.groundDisc(v, m, f.camera, land,
                        r * 0.72 * copen, -f.now * 0.0025 + 1.3, ACID, 0.08 * a);
                }
                sky(pass, v, m, f, g, hitch, r, a);
            }
            // Pass 13 carries the Seed glows and the fireflies; pass 14 carries only the streaks,
            // rings and spirals.
            case 13 -> {
                rain(pass, v, m, f, g, hitch, a);
                fireflies(v, m, f, g, r, a);
            }
            case 14 -> rain(pass, v, m, f, g, hitch, a);
            default -> {}
        }
    }

    /** Drifting nebula clouds above the garden while the Seeds fall. */
    private static void sky(int pass, VertexConsumer v, Matrix4f m,
                            ArtsFrame f, Vec3 g, Vec3 hitch, double r, double a) {
        // The sky exists only for the first 120 ticks of age; after that the function returns
        // before doing any work.
        double clear = 120.0;
        if (f.age > clear) return;
        // env rises over the first 10 ticks and falls over the 35 before tick 120, times the
        // effect presence; at age 100 the fall-off term receives 20 / 35, about 0.57.
        double env = ArtsGeometry.smooth(f.age / 10.0)
            * ArtsGeometry.smooth((clear - f.age) / 35.0) * a;
        if (env <= 0.004) return;
        int seed = f.seed();
        // Cloud layer centre: 44 blocks above the garden, shifted by the wind offset, then made
        // camera-relative.
        Vec3 base = new Vec3(g.x + hitch.x, g.y + 40 + 4, g.z + hitch.z)
            .subtract(f.camera);
        for (int k = 0; k < 14; k++) {
            // Stepping by 2.39996 rad, about the golden angle, spaces the 14 clouds around the
            // centre without lining them up, and each one turns slowly at its own seeded rate.
            double ang = k * 2.39996 + f.age * 0.006 * (1 + ArtsGeometry.hash(seed + 3, k));
            // Distances run from 0.1r to 0.9r; the square root pushes more clouds outward than a
            // linear spread of the hash would.
            double dist = r * (0.1 + 0.8 * Math.sqrt(ArtsGeometry.hash(seed + 5, k)));
            Vec3 p = base.add(Math.cos(ang) * dist, (ArtsGeometry.hash(seed + 7, k) - 0.5) * 4,
                Math.sin(ang) * dist);
            // Clouds start at 55% of their size and grow toward full size over roughly the first
            // 18 ticks.
            double grow = 0.55 + 0.45 * ArtsGeometry.smooth(f.age / 18.0);
            Vec3 size = new Vec3(
                4 + 3.5 * ArtsGeometry.hash(seed + 11, k),
                1.4 + 1.2 * ArtsGeometry.hash(seed + 13, k),
                4 + 3.5 * ArtsGeometry.hash(seed + 17, k)).scale(grow);
            // Pass 0 draws the full-size nebula body; the other pass (22) draws a layer at 72%
            // size, with one cloud in three in the second colour.
            if (pass == 0) {
                FireGeometry.ellipsoid(v, m, p, size, f.age * 0.06 + k,
                    (float) (0.32 * env), NEBULA, 4, 8, 0.16);
            } else {
                FireGeometry.ellipsoid(v, m, p, size.scale(0.72), f.age * 0.06 + k,
                    (float) (0.26 * env), k % 3 == 0 ? ACID : MINT, 4, 8, 0.12);
            }
        }
    }

    /** Terrain height under a point, cached per block and cleared every ten
     * game ticks. */
    private static double land(double x, double z, double fallback) {
        // Without a loaded level there is nothing to sample, so the caller's own height is
        // returned and nothing is cached.
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return fallback;
        // Game time divided by ten changes every ten ticks; on each change every cached height is
        // dropped, so terrain edits show up within ten ticks.
        long t = level.getGameTime() / 10;
        if (t != landTick) {
            LAND.clear();
            landTick = t;
        }
        // The key includes the floored fallback height as well as the block column, because
        // StarfallGarden.ground also receives that height; the same column probed from different
        // heights is cached separately.
        long key = BlockPos.asLong(Mth.floor(x), Mth.floor(fallback), Mth.floor(z));
        Double hit = LAND.get(key);
        if (hit == null) {
            hit = StarfallGarden.ground(level, x, z, fallback);
            LAND.put(key, hit);
        }
        return hit;
    }

    /** Fade factor for geometry that comes close to the camera. */
    private static double near(Vec3 p, double width) {
        // p is camera-relative, so its length is the distance to the eye. Alpha is 0 within width
        // + 0.15 and reaches 1 at width + 1.25; for width 0.3 at a distance of 1.0 the result is
        // (1.0 - 0.45) / 1.1 = 0.5.
        return Math.clamp((p.length() - width - 0.15) / 1.1, 0.0, 1.0);
    }

    /** A tapered tube whose alpha fades where it passes close to the camera. */
    private static void solid(VertexConsumer v, Matrix4f m, List<Vec3> spine,
                              int sides, DoubleUnaryOperator radius, double a,
                              int color, double u0, double u1) {
        // Nearly invisible tubes and spines with fewer than two points are skipped.
        if (a <= 0.004 || spine.size() < 2) return;
        int last = spine.size() - 1;
        // The alpha callback maps the tube parameter t to the nearest spine point by rounding t *
        // last, then fades by that point's distance and the local radius; with 9 points, t = 0.3
        // picks point round(2.4) = 2.
        ArtsGeometry.tube(v, m, spine, sides, radius,
            t -> a * near(spine.get(Math.clamp(Math.round(t * last), 0, last)),
                radius.applyAsDouble(t)), color, u0, u1);
    }

    /** The Seed rain. Every Seed falls from the sky along the wind, leaves a
     * bright brief streak and flashes on landing; great Seeds also trail a
     * double spiral. */
    private static void rain(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f,
                             Vec3 g, Vec3 hitch, double a) {
        // Each Seed takes 14 ticks from the sky to the ground; it leaves the sky 14 ticks before
        // the landing tick given by StarfallGarden.landingTick.
        int fall = 14;
        // After age 94 no Seed is drawn at all.
        if (f.age > 94) return;
        if (a <= 0.004) return;
        int seed = f.seed();
        int mastery = f.e.mastery();
        int n = StarfallGarden.seedCount(mastery);
        int greatTotal = StarfallGarden.greatSeeds(mastery);
        Quaternionf cam = ArtsGeometry.camera();
        // Beyond 140 blocks the spirals and the flash sparks are left out.
        boolean far = f.distance > 140;
        for (int i = 0; i < n; i++) {
            int land = StarfallGarden.landingTick(seed, i, mastery);
            // t is the Seed's own clock: 0 when it leaves the sky and 14 when it lands. A Seed
            // landing at tick 30 starts at age 16, and at age 23 it has t = 7.
            double t = f.age - (land - fall);
            boolean great = i < greatTotal;
            // Ordinary Seeds stay visible for 12 ticks after landing to show the flash; great
            // Seeds stop being drawn at the moment they land.
            if (t < 0 || t > (great ? fall : fall + 12)) continue;
            Vec3 off = StarfallGarden.landing(seed, i, mastery);
            double gx = g.x + off.x;
            double gz = g.z + off.z;
            // The landing point comes from StarfallGarden.landing, sits on the terrain found by
            // land(), and is made camera-relative.
            Vec3 ground = new Vec3(gx, land(gx, gz, g.y), gz).subtract(f.camera);
            if (t <= fall) {
                // Start point: 40 blocks above the landing point, shifted by the wind plus a
                // seeded jitter of (hash - 0.5) * 5 blocks on each horizontal axis.
                Vec3 start = ground.add(hitch.x + (ArtsGeometry.hash(seed, i + 1100) - 0.5) * 5.0,
                    40, hitch.z + (ArtsGeometry.hash(seed, i + 1200) - 0.5) * 5.0);
                double p = t / (double) fall;
                double fade = ArtsGeometry.smooth(t / 2.5) * a;
                double tailP = great ? 0.30 : 0.13;
                // Raising p to 1.25 makes the Seed speed up as it falls: halfway through its time
                // (p = 0.5) it has covered about 42% of the way.
                Vec3 head = ArtsGeometry.lerp(start, ground, Math.pow(p, 1.25));
                if (pass == 14) {
                    // A bright brief streak, head to a longer thinner tail.
                    Vec3 tail = ArtsGeometry.lerp(start, ground,
                        Math.pow(Math.max(0.0, p - tailP), 1.25));
                    // The tail trails the head by tailP of the fall time (0.30 for great Seeds,
                    // 0.13 otherwise) and the middle point by 45% of that; clamping at zero pins
                    // both to the start point early in the fall.
                    Vec3 mid = ArtsGeometry.lerp(start, ground,
                        Math.pow(Math.max(0.0, p - tailP * 0.45), 1.25));
                    List<Vec3> streak = List.of(tail, mid, head);
                    // rr sets the head width: the outer ribbon widens from 30% at the tail to full
                    // at the head with alpha growing as s squared, and a core ribbon at 30% width
                    // runs inside it.
                    double rr = great ? 0.50 : 0.16;
                    ArtsGeometry.ribbon(v, m, streak, s -> rr * (0.3 + 0.7 * s),
                        s -> fade * 0.45 * s * s, SEED, 0, 1);
                    ArtsGeometry.ribbon(v, m, streak, s -> rr * 0.30 * (0.3 + 0.7 * s),
                        s -> fade * s, CORE, 0, 1);
                    if (great && !far) {
                        spiral(v, m, start, ground, p, seed + i * 31, fade);
                    }
                } else if (pass == 13) {
                    // Pass 13 draws the falling head as two billboard glows, much larger for great
                    // Seeds (3.4 and 1.3 against 1.1 and 0.4).
                    ArtsGeometry.glow(v, m, cam, head, great ? 3.4 : 1.1,
                        SEED, 0.75 * fade);
                    ArtsGeometry.glow(v, m, cam, head, great ? 1.3 : 0.4, CORE, fade);
                }
            } else {
                // The ground flash, a ring and drifting sparks.
                double s = (t - fall) / 12.0;
                // s runs from 0 at landing to 1 twelve ticks later; flash = (1 - s)^1.5, so six
                // ticks after landing (s = 0.5) it is about 0.35 of the presence.
                double flash = Math.pow(1.0 - s, 1.5) * a;
                Vec3 at = ground.add(0, 0.08, 0);
                if (pass == 14) {
                    // The ring grows outward from 0.25 by 1.6 times easeOut(s) while its width
                    // narrows from 0.40 at s = 0 toward 0.05 at s = 1.
                    ArtsGeometry.ring(v, m, at, UP, 0.25 + 1.6 * ArtsGeometry.easeOut(s),
                        0.35 * (1.0 - s) + 0.05, 10, ACID, 0.8 * flash,
                        ArtsGeometry.hash(seed, i), 2.0);
                } else if (pass == 13) {
                    ArtsGeometry.glow(v, m, cam, at.add(0, 0.2, 0),
                        0.4 + 2.2 * (1 - s) * (1 - s), ACID, 0.8 * (1 - s) * (1 - s) * a);
                    if (!far) {
                        // Four sparks, one per quarter turn (1.5708 rad) plus a seeded twist,
                        // drift outward and rise and fall along sin(pi s).
                        for (int k = 0; k < 4; k++) {
                            double aa = k * 1.5708 + ArtsGeometry.hash(seed, i * 7 + k) * 1.2;
                            double dd = 0.3 + 1.4 * ArtsGeometry.easeOut(s)
                                * (0.6 + 0.4 * ArtsGeometry.hash(seed, i * 11 + k));
                            Vec3 mote = at.add(Math.cos(aa) * dd,
                                0.15 + 0.8 * Math.sin(Math.PI * s)
                                    * ArtsGeometry.hash(seed, i * 13 + k),
                                Math.sin(aa) * dd);
                            ArtsGeometry.glow(v, m, cam, mote,
                                0.22 * (1.0 - s) + 0.05, k % 2 == 0 ? CORE : MINT, flash);
                        }
                    }
                }
            }
        }
    }

    /** Two helical ribbons, spinning around the falling segment of a great
     * Seed. */
    private static void spiral(VertexConsumer v, Matrix4f m, Vec3 start, Vec3 ground,
                               double p, int seed, double a) {
        // dir, side and other form a frame around the fall line so the ribbons can circle it.
        Vec3 dir = ground.subtract(start).normalize();
        Vec3 side = ArtsGeometry.perpendicular(dir);
        Vec3 other = dir.cross(side);
        for (int w = 0; w < 2; w++) {
            ArrayList<Vec3> pts = new ArrayList<>(9);
            // Nine points per ribbon trace the last 40% of the fall up to the head: s = 0 lags the
            // head by 0.4 of the fall time and s = 1 sits on it, while the radius shrinks from
            // 1.05 at the back to 0.15 at the head.
            for (int q = 0; q <= 8; q++) {
                double s = q / 8.0;
                double tp = Math.max(0.0, p - 0.4 * (1.0 - s));
                // The angle follows fall progress (26 rad over the whole fall), with the second
                // ribbon half a turn apart, so the pair forms a double helix whose phase is fixed
                // by the seed.
                double ang = tp * 26 + w * Math.PI + ArtsGeometry.hash(seed, 3) * 6.0;
                double r = 0.9 * (1.0 - s) + 0.15;
                pts.add(ArtsGeometry.lerp(start, ground, Math.pow(tp, 1.25))
                    .add(side.scale(Math.cos(ang) * r))
                    .add(other.scale(Math.sin(ang) * r)));
            }
            // Width and alpha both grow toward the head end.
            ArtsGeometry.ribbon(v, m, pts, s -> 0.12 + 0.1 * s, s -> a * 0.6 * s,
                w == 0 ? MINT : ACID, 0, 1);
        }
    }

    /** Minty sparks hovering above the ground of the garden. */
    private static void fireflies(VertexConsumer v, Matrix4f m, ArtsFrame f,
                                  Vec3 g, double r, double a) {
        // Fireflies begin at age 20 and fade in over about 40 ticks; beyond 150 blocks they are
        // skipped.
        double env = ArtsGeometry.smooth((f.age - 20) / 40.0) * a;
        if (env <= 0.004 || f.distance > 150) return;
        Quaternionf cam = ArtsGeometry.camera();
        int seed = f.seed();
        for (int k = 0; k < 30; k++) {
            // Each of the 30 motes loops on its own period of 70 + 70 * hash units of f.now,
            // offset by a seeded phase, so tt climbs from 0 to 1 and wraps.
            double life = 70 + 70 * ArtsGeometry.hash(seed + 21, k);
            double tt = ((f.now + ArtsGeometry.hash(seed + 23, k) * life) % life) / life;
            double ang = k * 2.39996 + ArtsGeometry.hash(seed + 25, k);
            double dist = r * Math.sqrt(ArtsGeometry.hash(seed + 27, k));
            // Motes are placed on a golden-angle spiral within radius r and wobble up to 0.6
            // blocks on each horizontal axis as tt advances.
            double x = g.x + Math.cos(ang) * dist + Math.sin(tt * 6 + k) * 0.6;
            double z = g.z + Math.sin(ang) * dist + Math.cos(tt * 5 + k) * 0.6;
            // Height is the ground under the wobbling point plus 0.3, climbing 3 + 2 * hash blocks
            // over one cycle; alpha follows sin(pi tt), so each mote fades in, rises and fades out
            // before it wraps back down.
            double gy = ArtsGeometry.ground(x, g.y + 1, z);
            double y = gy + 0.3 + tt * (3.0 + 2.0 * ArtsGeometry.hash(seed + 29, k));
            Vec3 at = new Vec3(x, y, z).subtract(f.camera);
            ArtsGeometry.glow(v, m, cam, at, 0.16 + 0.12 * ArtsGeometry.hash(seed + 31, k),
                k % 3 == 0 ? ACID : MINT,
                Math.sin(Math.PI * tt) * 0.7 * env);
        }
    }

    // ── plants ───────────────────────────────────────────────────────────

    /** Growth with a slight overshoot. */
    private static double stretch(double g) {
        // Non-positive growth returns 0; otherwise the result weights easeOut and backOut 55 to
        // 45.
        return g <= 0.0 ? 0.0 : mix01(ArtsGeometry.easeOut(g), ArtsGeometry.backOut(g), 0.45);
    }

    /**
     * Linear blend from a at k = 0 to b at k = 1; k outside that range extrapolates.
     */
    private static double mix01(double a, double b, double k) {
        return a + (b - a) * k;
    }

    /** Stem radius along the spine, flared at the foot and tapering upward. */
    private static double stemRadius(double t, double r0) {
        // Below t = 0.07 the radius falls linearly from 1.4 r0 to r0, then from r0 to 0.5 r0 at t
        // = 1; both pieces meet at r0, so the tube has no step.
        return r0 * (t < 0.07 ? 1.4 - t / 0.07 * 0.4 : 1.0 - 0.5 * (t - 0.07) / 0.93);
    }

    /** One grown plant: stem, roots, leaves and flower, plus the extras of its
     * kind. */
    private void plant(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f, int kind) {
        int s = f.seed();
        int mastery = f.e.mastery();
        // The effect radius serves as the full plant height H.
        double H = f.e.radius();
        double grow = StarfallGarden.growTicks(mastery);
        double lived = f.ending ? f.age - f.endAge : f.age;
        // g is growth from 0 to 1: with a growth time of 60 ticks, lived = 31 gives (31 - 1) / 60
        // = 0.5.
        double g = Math.clamp((lived - 1.0) / grow, 0.0, 1.0);
        // While ending, w = endProgress drives the withering: droop over the first 60%, sinking
        // from 30% onward, the body fading over the last 28% and the glows (light) over the first
        // half.
        double w = f.ending ? f.endProgress : 0.0;
        double droop = ArtsGeometry.smooth(w / 0.6);
        double sink = ArtsGeometry.smooth((w - 0.3) / 0.7);
        double body = f.ending ? 1.0 - ArtsGeometry.smooth((w - 0.72) / 0.28) : f.presence;
        double light = body * (1.0 - ArtsGeometry.smooth(w / 0.5));
        // Nothing is drawn until growth starts or once the body has faded.
        if (body <= 0.004 || g <= 0.0) return;
        // Level of detail: 2 under 40 blocks, 1 under 96, 0 beyond; it sets spine samples, tube
        // sides, sheet rows, veins, motes and fruit stalks.
        int detail = f.distance < 40 ? 2 : f.distance < 96 ? 1 : 0;
        // The vector carries a burst tick and the depth the plant settles from.
        int burst = (int) Math.round(f.e.vector().x * 100.0);
        // settle starts at vector().y at the burst tick and eases toward 0 over the next 10 ticks.
        double settle = burst > 0 ? f.e.vector().y * (1.0 - ArtsGeometry.smooth((lived - burst) / 10.0)) : 0.0;
        // The base sinks by up to 32% of H as the plant withers.
        Vec3 base = f.origin.add(0, settle - H * 0.32 * sink, 0);
        double length = H * stretch(g) * (1.0 - 0.55 * sink);
        // Stem radius grows with height (0.55 + 0.025 H), thickens with early growth and thins by
        // up to 45% as the plant sinks.
        double r0 = (0.55 + 0.025 * H) * (0.45 + 0.55 * ArtsGeometry.smooth(g * 1.3)) * (1.0 - 0.45 * sink);
        Vec3 bendDir = StarfallGarden.bendDirection(s);
        double phase = ArtsGeometry.hash(s, 5) * Math.PI * 2;
        // fresh must run before the cache lookup, so a spine left from an earlier frame is never
        // reused.
        fresh(f);
        List<Vec3> spine = spines.get(f.e.id());
        // Only the first pass of a frame builds the spine; the rest reuse it, which keeps every
        // layer of the plant on the same swaying curve.
        if (spine == null) {
            Vec3 side = new Vec3(-bendDir.z, 0, bendDir.x);
            double sway = 0.03 + 0.018 * ArtsGeometry.hash(s, 4);
            double grown = length / H;
            ArrayList<Vec3> control = new ArrayList<>(5);
            // Five control points from base to tip. Each is the StarfallGarden stem offset scaled
            // by how far the plant has grown, pulled down and toward bendDir by droop (more near
            // the tip through the powers of u), and swayed by two slow waves whose size is zero at
            // the foot because lean = u^1.5.
            for (int k = 0; k <= 4; k++) {
                double u = k / 4.0;
                double lean = Math.pow(u, 1.5);
                double swing = Math.sin(f.now * sway + phase + u * 0.8) * H * 0.035 * lean;
                double swing2 = Math.cos(f.now * sway * 0.73 + phase * 1.3 + u * 0.6) * H * 0.025 * lean;
                control.add(base.add(StarfallGarden.stemOffset(s, H, u).scale(grown))
                    .add(0, -H * 0.5 * droop * Math.pow(u, 2.2) * grown, 0)
                    .add(bendDir.scale(H * 0.55 * droop * u * u * grown + swing))
                    .add(side.scale(swing2)));
            }
            // The control points are smoothed into 14, 10 or 7 samples depending on detail.
            spine = ArtsGeometry.curve(control, detail == 2 ? 14 : detail == 1 ? 10 : 7);
            spines.put(f.e.id(), spine);
        }
        int n = spine.size();
        Vec3 head = spine.get(n - 1);
        // The flower axis runs from the third-last spine point to the tip; a near-zero span falls
        // back to straight up.
        Vec3 axis = head.subtract(spine.get(n - 3));
        axis = axis.lengthSqr() < 1e-8 ? UP : axis.normalize();
        Vec3 worldMid = f.world(spine.get(n / 2));
        // withered mixes droop and sink for the root, pod and bark colours.
        double withered = Math.max(droop * 0.8, sink);
        switch (pass) {
            case 0 -> {
                // Kind 2 draws the opaque bodies of its sacs and their fumes on pass 0.
                if (kind == 2) {
                    sacs(pass, v, m, f, spine, s, g, sink, body, light, r0);
                }
            }
            case 4 -> {
                // The stem colour blends toward WITHER as it droops and toward BROWN as it sinks,
                // then is shaded at the world position of the mid spine.
                int stem = ArtsGeometry.shade(ArtsGeometry.mix(ArtsGeometry.mix(STEM, WITHER, droop),
                    BROWN, sink), worldMid);
                solid(v, m, spine, detail == 2 ? 9 : detail == 1 ? 7 : 5, t -> stemRadius(t, r0), body,
                    stem, f.now * 0.004, 2.0);
                // Kind 4 gets five wide-spreading buttress roots; every other kind gets three.
                int roots = kind == 4 ? 5 : 3;
                int bark = ArtsGeometry.shade(ArtsGeometry.mix(ArtsGeometry.mix(STEM_DARK, ROOT, 0.5), BROWN,
                    withered), f.world(base));
                for (int k = 0; k < roots; k++) {
                    List<Vec3> root = buttress(base, r0, H, g, s, k, roots, kind == 4);
                    solid(v, m, root, detail == 2 ? 6 : 4, t -> r0 * 0.34 * (1.0 - 0.8 * t), body, bark,
                        0.0, 1.0);
                }
                // Kind 3's pod hangs on a curved stalk from 0.9 above the base to the pod
                // position, its thickness following pod growth.
                if (kind == 3) {
                    double pod = podGrowth(f, lived, grow) * (1.0 - sink);
                    if (pod > 0.02) {
                        Vec3 at = base.add(StarfallGarden.podOffset(s));
                        List<Vec3> stalk = ArtsGeometry.curve(List.of(base.add(0, 0.9, 0),
                            ArtsGeometry.lerp(base.add(0, 0.9, 0), at, 0.5).add(0, 0.35, 0), at), 6);
                        solid(v, m, stalk, 5, t -> 0.18 * pod, body, bark, 0.0, 1.0);
                    }
                }
            }
            case 6 -> {
                // Pod pass: skipped until the pod passes 2% growth; the main body pulses by 5%,
                // and two smaller lobes sit 0.55 blocks out at seeded angles.
                double pod = podGrowth(f, lived, grow) * (1.0 - sink);
                if (pod <= 0.02) return;
                Vec3 at = base.add(StarfallGarden.podOffset(s));
                int skin = ArtsGeometry.shade(ArtsGeometry.mix(POD_SKIN, BROWN, withered), f.world(at));
                double swell = pod * (1.0 + 0.05 * Math.sin(f.now * 0.21 + s));
                FireGeometry.ellipsoid(v, m, at, new Vec3(0.72, 0.95, 0.72).scale(swell), f.now * 0.03,
                    (float) body, skin, 6, 10, 0.07);
                for (int k = 0; k < 2; k++) {
                    double a = ArtsGeometry.hash(s, 90 + k) * Math.PI * 2;
                    Vec3 lobe = at.add(Math.cos(a) * 0.55, -0.25 + 0.2 * k, Math.sin(a) * 0.55);
                    FireGeometry.ellipsoid(v, m, lobe, new Vec3(0.45, 0.6, 0.45).scale(swell), f.now * 0.03 + k,
                        (float) body, skin, 5, 8, 0.08);
                }
            }
            case 13 -> {
                // Glow pass: skipped once light has faded.
                if (light <= 0.004) return;
                Quaternionf cam = ArtsGeometry.camera();
                // open is the bloom opening, pulled back down by droop.
                double open = bloom(lived, grow) * (1.0 - droop);
                double pulse = 0.85 + 0.15 * Math.sin(f.now * 0.09 + phase);
                double lp = petalLength(H, g, sink);
                Vec3 core = head.add(axis.scale(lp * 0.2));
                // The outer acid glow is 40% larger beyond 60 blocks.
                ArtsGeometry.glow(v, m, cam, core, (2.0 + 4.5 * open) * pulse * (f.distance > 60 ? 1.4 : 1.0),
                    ACID, 0.38 * light);
                ArtsGeometry.glow(v, m, cam, core, (0.8 + 1.6 * open) * pulse, CORE, 0.9 * light);
                // The mint glow marks the closed bud: its alpha is scaled by 1 - open, so it fades
                // as the flower opens.
                ArtsGeometry.glow(v, m, cam, head.add(axis.scale(lp * 0.45)), 1.6, MINT,
                    0.45 * light * (1.0 - open) * ArtsGeometry.smooth(g * 2.0));
                if (detail > 0) {
                    // Four motes rise from the flower core on cycles of 40 + 30 * hash units of
                    // f.now, spiralling out to 1.4 blocks and up 3.5; their alpha also scales with
                    // open, so they show only on an open flower.
                    for (int k = 0; k < 4; k++) {
                        double cycle = 40 + 30 * ArtsGeometry.hash(s, 110 + k);
                        double tt = ((f.now + ArtsGeometry.hash(s, 120 + k) * cycle) % cycle) / cycle;
                        double a = ArtsGeometry.hash(s, 130 + k) * Math.PI * 2 + tt * 2.0;
                        Vec3 mote = core.add(Math.cos(a) * tt * 1.4, tt * 3.5, Math.sin(a) * tt * 1.4);
                        ArtsGeometry.glow(v, m, cam, mote, 0.22, k % 2 == 0 ? CORE : ACID,
                            Math.sin(Math.PI * tt) * 0.8 * light * open);
                    }
                }
                if (kind == 1) {
                    fruits(pass, v, m, f, spine, s, H, g, sink, light, detail);
                }
                if (kind == 3) {
                    double pod = podGrowth(f, lived, grow) * (1.0 - sink);
                    // The pod glow appears only once the pod passes 60% growth.
                    if (pod > 0.6) {
                        ArtsGeometry.glow(v, m, cam, base.add(StarfallGarden.podOffset(s)), 2.2 * pod, POD_GLOW,
                            0.3 * light * (0.7 + 0.3 * Math.sin(f.now * 0.21 + s)));
                    }
                }
                // Kind 4 rebuilds its five roots with the same seed and count as the stem pass, so
                // each glow sits at a drawn root tip.
                if (kind == 4) {
                    for (int k = 0; k < 5; k++) {
                        List<Vec3> root = buttress(base, r0, H, g, s, k, 5, true);
                        ArtsGeometry.glow(v, m, cam, root.getLast().add(0, 0.3, 0), 0.9, ACID,
                            0.5 * light * ArtsGeometry.smooth(g * 1.5));
                    }
                }
            }
            case 14 -> {
                // Vein pass: skipped at detail 0 or with no light left.
                if (detail == 0 || light <= 0.004) return;
                // Glowing veins winding up the stem, pulses running along them.
                int veins = detail == 2 ? 3 : 2;
                for (int j = 0; j < veins; j++) {
                    ArrayList<Vec3> pts = new ArrayList<>(n);
                    // Veins start a third of a turn apart (2.094 rad) plus a seeded offset and
                    // wind 0.5 + 0.6 * hash turns up the stem, 5% outside its radius.
                    double a0 = j * 2.094 + ArtsGeometry.hash(s, 60 + j) * 1.5;
                    double turns = 0.5 + 0.6 * ArtsGeometry.hash(s, 70 + j);
                    for (int i = 0; i < n; i++) {
                        double t = (double) i / (n - 1);
                        double a = a0 + t * turns * Math.PI * 2;
                        pts.add(spine.get(i).add(Math.cos(a) * stemRadius(t, r0) * 1.05, 0,
                            Math.sin(a) * stemRadius(t, r0) * 1.05));
                    }
                    // Pulses: sin(9t - f.now * beat + shift), clamped at 0 and raised to the 4th
                    // power, gives narrow bright bands that travel toward t = 1; the outer ribbon
                    // never falls below 30% and the thin core below 35%.
                    double beat = 0.16 * (1.0 + 0.3 * j);
                    double shift = ArtsGeometry.hash(s, 80 + j) * 6.0;
                    ArtsGeometry.ribbon(v, m, pts, t -> 0.13 + 0.06 * (1.0 - t),
                        t -> light * (0.3 + 0.7 * Math.pow(Math.max(0.0, Math.sin(t * 9.0 - f.now * beat + shift)), 4.0))
                            * 0.55, ACID, 0, 1);
                    ArtsGeometry.ribbon(v, m, pts, t -> 0.04,
                        t -> light * (0.35 + 0.65 * Math.pow(Math.max(0.0, Math.sin(t * 9.0 - f.now * beat + shift)), 4.0)),
                        CORE, 0, 1);
                }
                if (kind == 1) {
                    fruitStalks(v, m, f, spine, s, H, g, sink, light, detail);
                }
            }
            case 21, ArtsGeometry.PETAL -> {
                // Pass 21 redraws leaves and petals as a faint lit overlay in flat MINT; the PETAL
                // pass draws them opaque with shaded, withering colours.
                boolean lit = pass == 21;
                if (lit && light <= 0.004) return;
                int leafColor = lit ? MINT
                    : ArtsGeometry.shade(ArtsGeometry.mix(ArtsGeometry.mix(LEAF, WITHER, droop),
                        BROWN, sink), worldMid);
                // The leaf count is 3 plus the integer part of three times a seeded hash; fruit()
                // recomputes it from the same hash, so fruits line up with leaves.
                int leaves = 3 + (int) (ArtsGeometry.hash(s, 9) * 3.0);
                for (int j = 0; j < leaves; j++) {
                    // Leaf j sits at fraction 0.14 + 0.6 * (j + 0.5 * hash) / leaves of the spine;
                    // with four leaves and a hash of 0.5, leaf 1 sits at 0.14 + 0.6 * 1.25 / 4 =
                    // 0.3275.
                    double at = 0.14 + 0.6 * (j + 0.5 * ArtsGeometry.hash(s, 30 + j)) / leaves;
                    // Higher leaves unfurl later: a leaf at fraction at starts when g passes 0.55
                    // * at, and its input to smooth reaches 1 after 0.4 more growth.
                    double unfurl = ArtsGeometry.smooth((g - at * 0.55) / 0.4);
                    if (unfurl <= 0.01) continue;
                    Vec3 leafDir = leafDirection(f, s, j);
                    // The leaf root is the nearest spine point, pushed out from the stem by 80% of
                    // the local stem radius.
                    Vec3 root = spine.get(Math.min(n - 1, (int) Math.round(at * (n - 1))))
                        .add(leafDir.scale(stemRadius(at, r0) * 0.8));
                    // Length: (0.34 + 0.1 * hash) of H, shorter higher up (1.1 - 0.45 at), growing
                    // with unfurl and shrinking by up to 60% as the plant sinks.
                    double len = H * (0.34 + 0.1 * ArtsGeometry.hash(s, 40 + j)) * (1.1 - 0.45 * at)
                        * Math.pow(unfurl, 0.8) * (1.0 - 0.6 * sink);
                    // Droop lowers the rise, deepens the arch and adds fold; an unfurling leaf
                    // starts folded (fold up to 1.25) and flattens toward 0.15 as it opens.
                    sheet(v, m, root, leafDir, UP, len, len * 0.36, 0.6 - 0.35 * droop, 0.75 + 0.9 * droop,
                        0.15 + 1.1 * (1.0 - unfurl) + 0.6 * droop, detail == 2 ? 6 : 4, leafColor,
                        lit ? 0.3 * light : body);
                }
                // The flower shares the pass and lit flag, taking light as alpha when lit and body
                // otherwise.
                flower(v, m, f, head, axis, s, H, lived, grow, g, droop, sink, lit, lit ? light : body, detail);
            }
            case 22 -> {
                // Bloom shell pass: a half shell in the core colour appears once the flower is
                // more than 10% open.
                double open = bloom(lived, grow) * (1.0 - droop);
                if (open > 0.1 && light > 0.004) {
                    double lp = petalLength(H, g, sink);
                    ArtsGeometry.shell(v, m, head.add(axis.scale(lp * 0.18)), lp * 0.24 * open, 5, 9, CORE,
                        0.55 * light, f.now * 0.01, 1.0, 0.0, 1.0, 0.0, Math.PI, null);
                }
                if (kind == 1) {
                    fruits(pass, v, m, f, spine, s, H, g, sink, light, detail);
                }
                if (kind == 2) {
                    sacs(pass, v, m, f, spine, s, g, sink, body, light, r0);
                }
            }
            default -> {
            }
        }
    }

    /** A buttress root arching from the stem foot into the ground. */
    private static List<Vec3> buttress(Vec3 base, double r0, double H, double g, int s, int k, int count,
                                       boolean spread) {
        // Roots are spaced evenly around the stem (a full turn divided by count) with up to 0.9
        // rad of seeded jitter; spread roots reach 2.3 times further, and reach grows with H / 10
        // and early growth.
        double a = k * Math.PI * 2 / count + ArtsGeometry.hash(s, 140 + k) * 0.9;
        Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
        double reach = (1.2 + 0.9 * ArtsGeometry.hash(s, 150 + k)) * (spread ? 2.3 : 1.0) * H / 10.0
            * ArtsGeometry.smooth(g * 1.4);
        // Four control points: 1.1 above the base inside the stem, leaving the stem surface at 0.5
        // height, touching down just above ground, and ending 0.45 below it.
        return ArtsGeometry.curve(List.of(base.add(0, 1.1, 0),
            base.add(out.scale(r0 * 1.2)).add(0, 0.5, 0),
            base.add(out.scale(r0 * 1.2 + reach * 0.55)).add(0, 0.08, 0),
            base.add(out.scale(r0 + reach)).add(0, -0.45, 0)), 8);
    }

    /**
     * Leaf bearings step by the golden angle from a seeded start and sway by up to 0.08 rad at a
     * rate of 0.05 * (1 + hash) per unit of f.now; the direction is always horizontal.
     */
    private static Vec3 leafDirection(ArtsFrame f, int s, int j) {
        double az = j * 2.39996 + ArtsGeometry.hash(s, 6) * Math.PI * 2
            + Math.sin(f.now * 0.05 * (1.0 + ArtsGeometry.hash(s, 50 + j)) + j) * 0.08;
        return new Vec3(Math.cos(az), 0, Math.sin(az));
    }

    /**
     * Bloom starts at 70% of the growth time and spans 30% of it plus 24 ticks; with grow = 60 the
     * input is 0 at lived 42 and 1 at lived 84.
     */
    private static double bloom(double lived, double grow) {
        return ArtsGeometry.smooth((lived - grow * 0.7) / (grow * 0.3 + 24.0));
    }

    /**
     * Petal length: 20% of H, scaled from 40% to full with early growth and halved at full sink.
     */
    private static double petalLength(double H, double g, double sink) {
        return H * 0.2 * (0.4 + 0.6 * ArtsGeometry.smooth(g * 1.4)) * (1.0 - 0.5 * sink);
    }

    /**
     * Without a burst tick the pod grows over the last 60% of the plant's growth time; with one it
     * waits 8 ticks after the burst and then grows over 92 ticks, so burst 25 gives input 0 at
     * lived 33 and 1 at lived 125.
     */
    private static double podGrowth(ArtsFrame f, double lived, double grow) {
        int burst = (int) Math.round(f.e.vector().x * 100.0);
        if (burst <= 0) {
            return ArtsGeometry.smooth((lived - grow * 0.4) / (grow * 0.6));
        }
        return ArtsGeometry.smooth((lived - burst - 8.0) / 92.0);
    }

    /** The flower head, petals opening outward from the stem tip. */
    private static void flower(VertexConsumer v, Matrix4f m, ArtsFrame f, Vec3 head, Vec3 axis, int s, double H,
                               double lived, double grow, double g, double droop, double sink, boolean lit,
                               double alpha, int detail) {
        // The flower opens by bloom alone; droop acts here only through tilt, arch and colour.
        double open = bloom(lived, grow);
        double lp = petalLength(H, g, sink);
        if (lp < 0.05 || alpha <= 0.004) return;
        // Five or six petals, chosen by the seed.
        int petals = 5 + (ArtsGeometry.hash(s, 160) < 0.5 ? 0 : 1);
        // a and b span the plane across the flower axis.
        Vec3 a = ArtsGeometry.perpendicular(axis);
        Vec3 b = axis.cross(a);
        // The lit colour moves from MINT to ACID as the flower opens; the base colour moves from
        // BUD to PETAL, then toward a withered blend as it droops.
        int color = lit ? ArtsGeometry.mix(MINT, ACID, open)
            : ArtsGeometry.shade(ArtsGeometry.mix(ArtsGeometry.mix(BUD, PETAL, open),
                ArtsGeometry.mix(WITHER, BROWN, sink), droop), f.world(head));
        // tilt is the petal angle from the axis: 0.2 rad closed and 1.25 rad open, plus up to 0.7
        // when drooping; at open = 0.5 it is 0.725.
        double tilt = mix01(0.2, 1.25, open) + 0.7 * droop;
        double arch = mix01(-0.28, 0.35, open) + 0.5 * droop;
        // Petals start 12% of a petal length back along the axis from the tip.
        Vec3 origin = head.subtract(axis.scale(lp * 0.12));
        for (int j = 0; j < petals; j++) {
            double flutter = Math.sin(f.now * (0.03 + 0.025 * ArtsGeometry.hash(s, 320 + j))
                + ArtsGeometry.hash(s, 330 + j) * Math.PI * 2) * 0.03;
            double theta = j * Math.PI * 2 / petals + ArtsGeometry.hash(s, 170 + j) * 0.35 + flutter;
            Vec3 radial = a.scale(Math.cos(theta)).add(b.scale(Math.sin(theta)));
            double t = tilt + (ArtsGeometry.hash(s, 180 + j) - 0.5) * 0.2;
            // out points along the petal at angle t from the axis; inward is perpendicular to it
            // within the plane of axis and radial, and serves as the sheet's up direction for arch
            // and fold.
            Vec3 out = axis.scale(Math.cos(t)).add(radial.scale(Math.sin(t)));
            Vec3 inward = axis.scale(Math.sin(t)).subtract(radial.scale(Math.cos(t)));
            // Petals are (0.92 + 0.16 * hash) of lp long; width grows from 22% to 32% of lp as the
            // flower opens.
            sheet(v, m, origin, out, inward, lp * (0.92 + 0.16 * ArtsGeometry.hash(s, 190 + j)),
                lp * mix01(0.22, 0.32, open), 0.0, arch, 0.25, detail == 2 ? 6 : 4, color,
                lit ? (0.3 + 0.45 * open) * alpha : alpha);
        }
    }

    /** A curved, folded blade of quads, used for leaves and petals. */
    private static void sheet(VertexConsumer v, Matrix4f m, Vec3 at, Vec3 out, Vec3 up, double length, double width,
                              double rise, double arch, double fold, int rows, int rgb, double alpha) {
        if (alpha <= 0.004 || length < 0.05) return;
        // side is the blade's width direction; if out and up are parallel the cross product
        // vanishes and a perpendicular of out is used instead.
        Vec3 side = out.cross(up);
        side = side.lengthSqr() < 1e-8 ? ArtsGeometry.perpendicular(out) : side.normalize();
        Vec3 pl = null;
        Vec3 pm = null;
        Vec3 pr = null;
        double pv = 0.0;
        for (int i = 0; i <= rows; i++) {
            double s = (double) i / rows;
            // The centre line runs along out and bends along up by length * (rise s - arch s^2);
            // with rise 0.6 and arch 0.75 the tip (s = 1) ends 0.15 length below its base line.
            Vec3 c = at.add(out.scale(length * s)).add(up.scale(length * (rise * s - arch * s * s)));
            // Half-width follows sin(pi s)^0.7: zero at base and tip, so the blade is pointed at
            // both ends and widest in the middle.
            double half = width * Math.pow(Math.sin(Math.PI * s), 0.7);
            // fold lifts both edges along up in proportion to the half-width, cupping the blade.
            Vec3 lift = up.scale(half * fold);
            Vec3 l = c.subtract(side.scale(half)).add(lift);
            Vec3 r = c.add(side.scale(half)).add(lift);
            // v runs from 0.03 at the base to 0.97 at the tip; u is 0.18, 0.5 and 0.82 across the
            // left edge, centre and right edge.
            double vv = 0.03 + 0.94 * s;
            // Each row after the first emits eight vertices, two groups of four: the left half
            // (pl, pm, c, l) and the right half (pm, pr, r, c).
            if (i > 0) {
                leaf(v, m, pl, 0.18, pv, rgb, alpha);
                leaf(v, m, pm, 0.5, pv, rgb, alpha);
                leaf(v, m, c, 0.5, vv, rgb, alpha);
                leaf(v, m, l, 0.18, vv, rgb, alpha);
                leaf(v, m, pm, 0.5, pv, rgb, alpha);
                leaf(v, m, pr, 0.82, pv, rgb, alpha);
                leaf(v, m, r, 0.82, vv, rgb, alpha);
                leaf(v, m, c, 0.5, vv, rgb, alpha);
            }
            // The current row becomes the previous row for the next step.
            pl = l;
            pm = c;
            pr = r;
            pv = vv;
        }
    }

    private static void leaf(VertexConsumer v, Matrix4f m, Vec3 p, double u, double vv, int rgb, double alpha) {
        // Each vertex fades on its own near the camera, with a 0.1 width allowance.
        ArtsGeometry.vertex(v, m, p, u, vv, rgb, alpha * near(p, 0.1));
    }

    /** The hang point and the swinging orb of one fruit. */
    private static Vec3[] fruit(ArtsFrame f, List<Vec3> spine, int s, double H, int k) {
        // fruit mirrors the leaf layout in plant(): fruit k hangs from leaf k % leaves at half the
        // leaf length, and fruits past the leaf count hang from the same leaves again at a quarter
        // length.
        int n = spine.size();
        int leaves = 3 + (int) (ArtsGeometry.hash(s, 9) * 3.0);
        int j = k % leaves;
        double at = 0.14 + 0.6 * (j + 0.5 * ArtsGeometry.hash(s, 30 + j)) / leaves;
        Vec3 dir = leafDirection(f, s, j);
        double len = H * (0.34 + 0.1 * ArtsGeometry.hash(s, 40 + j)) * (1.1 - 0.45 * at) * (k >= leaves ? 0.25 : 0.5);
        // The hang point is lifted by 12% of that length; the orb hangs 0.7 + 0.5 * hash blocks
        // below it and swings by 0.14 on two axes at slightly different rates.
        Vec3 hang = spine.get(Math.min(n - 1, (int) Math.round(at * (n - 1)))).add(dir.scale(len))
            .add(0, len * 0.12, 0);
        double drop = 0.7 + 0.5 * ArtsGeometry.hash(s, 200 + k);
        double speed = 0.04 + 0.03 * ArtsGeometry.hash(s, 280 + k);
        double swing = ArtsGeometry.hash(s, 290 + k) * Math.PI * 2;
        Vec3 orb = hang.add(Math.sin(f.now * speed + swing) * 0.14, -drop,
            Math.cos(f.now * speed * 0.83 + swing * 1.7) * 0.14);
        // Returned as {hang point, orb}; callers read index 0 and index 1.
        return new Vec3[]{hang, orb};
    }

    private static void fruitStalks(VertexConsumer v, Matrix4f m, ArtsFrame f, List<Vec3> spine, int s, double H,
                                    double g, double sink, double light, int detail) {
        // Fruits ripen over the last 45% of growth (input 0 at g = 0.55) and shrink away as the
        // plant sinks; stalks are also skipped at detail 0.
        double ripe = ArtsGeometry.smooth((g - 0.55) / 0.45) * (1.0 - sink);
        if (ripe <= 0.02 || detail == 0) return;
        // Five fruits per plant; each stalk is a three-point ribbon from the hang point to the
        // orb.
        for (int k = 0; k < 5; k++) {
            Vec3[] pair = fruit(f, spine, s, H, k);
            ArtsGeometry.ribbon(v, m, List.of(pair[0], ArtsGeometry.lerp(pair[0], pair[1], 0.5), pair[1]),
                t -> 0.05, t -> 0.45 * light * ripe, MINT, 0, 1);
        }
    }

    private static void fruits(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f, List<Vec3> spine, int s,
                               double H, double g, double sink, double light, int detail) {
        double ripe = ArtsGeometry.smooth((g - 0.55) / 0.45) * (1.0 - sink);
        if (ripe <= 0.02 || light <= 0.004) return;
        // The camera rotation is needed only for the billboard glows on pass 13; pass 22 draws
        // shells and leaves it null.
        Quaternionf cam = pass == 13 ? ArtsGeometry.camera() : null;
        for (int k = 0; k < 5; k++) {
            Vec3 orb = fruit(f, spine, s, H, k)[1];
            // Orb radius: 0.3 + 0.14 * hash, scaled by ripeness and a 6% pulse.
            double r = (0.3 + 0.14 * ArtsGeometry.hash(s, 210 + k)) * ripe * (1.0 + 0.06 * Math.sin(f.now
                * (0.1 + 0.08 * ArtsGeometry.hash(s, 300 + k))
                + ArtsGeometry.hash(s, 310 + k) * Math.PI * 2));
            // Pass 22 draws the solid glowing orb; the other caller pass (13) draws two glows at
            // 4.5 and 1.5 times the radius.
            if (pass == 22) {
                ArtsGeometry.shell(v, m, orb, r, 5, 8, FRUIT_GLOW, 0.7 * light, 0.0, 1.0, 0.0, 1.0, 0.0,
                    Math.PI, null);
            } else {
                ArtsGeometry.glow(v, m, cam, orb, r * 4.5, FRUIT_GLOW, 0.4 * light);
                ArtsGeometry.glow(v, m, cam, orb, r * 1.5, CORE, 0.85 * light);
            }
        }
    }

    /** Breathing toxic sacs high on the stem, leaking fumes. */
    private static void sacs(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f, List<Vec3> spine, int s, double g,
                             double sink, double body, double light, double r0) {
        // Sacs swell over the last half of growth and shrink with sink.
        double ripe = ArtsGeometry.smooth((g - 0.5) / 0.5) * (1.0 - sink);
        if (ripe <= 0.02) return;
        // All three sacs cluster around the spine point 80% of the way up, a third of a turn apart
        // and 1.5 stem radii out.
        Vec3 at = spine.get((int) Math.round((spine.size() - 1) * 0.8));
        for (int k = 0; k < 3; k++) {
            double a = k * 2.094 + ArtsGeometry.hash(s, 220 + k);
            Vec3 sac = at.add(Math.cos(a) * r0 * 1.5, (ArtsGeometry.hash(s, 230 + k) - 0.5) * 0.8,
                Math.sin(a) * r0 * 1.5);
            // Breathing: a 9% swell on a sine of f.now, phase-shifted per sac and per seed.
            double breathe = 1.0 + 0.09 * Math.sin(f.now * 0.12 + k * 2.3 + s);
            Vec3 scale = new Vec3(0.52, 0.75, 0.52).scale(ripe * breathe * (0.9 + 0.25 * ArtsGeometry.hash(s, 240 + k)));
            if (pass == 0) {
                FireGeometry.ellipsoid(v, m, sac, scale, f.now * 0.04 + k, (float) (0.85 * body),
                    ArtsGeometry.shade(ArtsGeometry.mix(SAC, BROWN, sink), f.world(sac)), 5, 8, 0.1);
                // Two fume puffs per sac cycle every 45 + 30 * hash units of f.now, drifting 1.4
                // blocks out and 1.8 down while growing to 3.5 times their size, with alpha along
                // sin(pi tt) times light and ripeness.
                for (int q = 0; q < 2; q++) {
                    double cycle = 45 + 30 * ArtsGeometry.hash(s, 250 + k * 2 + q);
                    double tt = ((f.now + ArtsGeometry.hash(s, 260 + k * 2 + q) * cycle) % cycle) / cycle;
                    double d = ArtsGeometry.hash(s, 270 + k * 2 + q) * Math.PI * 2;
                    Vec3 puff = sac.add(Math.cos(d) * tt * 1.4, -tt * 1.8, Math.sin(d) * tt * 1.4);
                    FireGeometry.ellipsoid(v, m, puff, new Vec3(0.3, 0.22, 0.3).scale(1.0 + tt * 2.5), f.now * 0.05 + q,
                        (float) (Math.sin(Math.PI * tt) * 0.3 * light * ripe),
                        ArtsGeometry.shade(FUME, f.world(puff)), 3, 6, 0.15);
                }
            } else {
                // On pass 22 a toxic core at 70% scale is drawn inside each sac.
                FireGeometry.ellipsoid(v, m, sac, scale.scale(0.7), f.now * 0.04 + k, (float) (0.35 * light), TOXIC,
                    4, 7, 0.1);
            }
        }
    }

    // ── impact and lash ──────────────────────────────────────────────────

    private void impact(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        double t = f.age, r = f.e.radius();
        Vec3 at = f.origin;
        int seed = f.seed();
        switch (pass) {
            case 0 -> {
                // k is progress through the effect's duration; the plumes fade as smooth(k) rises.
                double k = t / f.e.duration();
                double fade = 1.0 - ArtsGeometry.smooth(k);
                if (fade <= 0.004) return;
                // Dirt and fumes pluming outward, tinted by the ground they came from.
                int dust = ArtsGeometry.shade(DUST, f.world(at));
                int fume = ArtsGeometry.shade(FUME, f.world(at));
                // Seven plumes spread on golden-angle bearings, moving out from 0.6r as
                // easeOut(1.4k) grows and rising by up to 1.2r scaled by a seeded hash.
                for (int j = 0; j < 7; j++) {
                    double ang = j * 2.39996 + ArtsGeometry.hash(seed, 10 + j) * 1.3;
                    double out = r * (0.6 + 1.9 * ArtsGeometry.easeOut(k * 1.4))
                        * (0.7 + 0.5 * ArtsGeometry.hash(seed, 20 + j));
                    Vec3 c = at.add(Math.cos(ang) * out,
                        r * (0.3 + 1.2 * ArtsGeometry.easeOut(k)
                            * ArtsGeometry.hash(seed, 30 + j)),
                        Math.sin(ang) * out);
                    double s = r * (0.45 + 0.9 * ArtsGeometry.easeOut(k))
                        * (0.7 + 0.5 * ArtsGeometry.hash(seed, 40 + j));
                    // Plumes 0, 3 and 6 use the fume colour and the rest the dust colour.
                    FireGeometry.ellipsoid(v, m, c, new Vec3(s, s * 0.7, s),
                        t * 0.08 + j, (float) (0.5 * fade),
                        j % 3 == 0 ? fume : dust, 4, 8, 0.18);
                }
            }
            case 13 -> {
                Quaternionf cam = ArtsGeometry.camera();
                // A core flash for the first 8 ticks, its radius 5r (1 - k)^2 + 1 shrinking toward
                // 1, then a wider acid glow lasting until tick 22.
                if (t < 8) {
                    double k = t / 8.0;
                    ArtsGeometry.glow(v, m, cam, at.add(0, 0.8, 0), r * 5 * (1 - k) * (1 - k) + 1,
                        CORE, (1 - k) * (1 - k));
                }
                if (t < 22) {
                    double k = t / 22.0;
                    ArtsGeometry.glow(v, m, cam, at.add(0, 1.2, 0), r * 3.2, ACID, 0.5 * (1 - k) * (1 - k));
                }
            }
            case 14 -> {
                // Two ground rings: an acid one for 16 ticks, growing from r by 5r times easeOut,
                // and a mint one for 26 ticks.
                if (t < 16) {
                    double k = t / 16.0;
                    ArtsGeometry.ring(v, m, at.add(0, 0.15, 0), UP, r * (1.0 + 5.0 * ArtsGeometry.easeOut(k)),
                        r * 0.9 * (1.0 - k) + 0.1, 32, ACID, Math.pow(1.0 - k, 1.6),
                        ArtsGeometry.hash(seed, 1), 4.0);
                }
                if (t < 26) {
                    double k = t / 26.0;
                    ArtsGeometry.ring(v, m, at.add(0, 0.1, 0), UP, r * (0.8 + 3.0 * ArtsGeometry.easeOut(k)),
                        r * 0.5 * (1.0 - k) + 0.1, 28, MINT, 0.6 * Math.pow(1.0 - k, 1.4),
                        ArtsGeometry.hash(seed, 2), 3.0);
                }
                // For 10 ticks a beam rises 30 blocks from the impact, narrowing upward and
                // thinning with (1 - k)^2.
                if (t < 10) {
                    double k = t / 10.0;
                    ArtsGeometry.ribbon(v, m, List.of(at, at.add(0, 12, 0), at.add(0, 30, 0)),
                        s -> r * 0.55 * (1 - k) * (1 - k) * (1 - 0.6 * s), s -> (1 - k) * (1 - s),
                        SEED, 0, 1);
                }
            }
            default -> {
            }
        }
    }

    private void lash(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        // points 0 and 1 are the world start and end of the lash; with fewer than two there is
        // nothing to draw.
        List<Vec3> pts = f.e.points();
        if (pts.size() < 2) return;
        double t = f.age;
        // reach extends over 4 ticks, holds until tick 6 and retracts over ticks 6 to 12; alpha
        // fades from tick 9 to tick 12.
        double reach = t < 4 ? ArtsGeometry.easeOut(t / 4.0)
            : t < 6 ? 1.0 : 1.0 - ArtsGeometry.easeIn((t - 6) / 6.0);
        double a = 1.0 - ArtsGeometry.smooth((t - 9) / 3.0);
        if (reach <= 0.01 || a <= 0.004) return;
        Vec3 from = pts.get(0).subtract(f.camera);
        Vec3 to = pts.get(1).subtract(f.camera);
        // The bowed curve is rebuilt every pass from t, so its wave moves over time; partial then
        // cuts it at reach.
        List<Vec3> path = bowed(from, to, f.seed(), 0.28, 0.22, t);
        List<Vec3> h = partial(path, reach);
        switch (pass) {
            case 4 -> {
                solid(v, m, h, 6, q -> 0.26 * (1 - 0.75 * q), a,
                    ArtsGeometry.shade(STEM, f.world(to)), 0, 2);
            }
            case 13 -> {
                Quaternionf cam = ArtsGeometry.camera();
                ArtsGeometry.glow(v, m, cam, h.getLast(), 1.1, ACID, 0.7 * a);
                // The flash at the target lasts from tick 3 to tick 8, shrinking from 3.4 as (1 -
                // (t - 3) / 5)^2.
                if (t >= 3 && t < 8) {
                    ArtsGeometry.glow(v, m, cam, to, 3.4 * Math.pow(1.0 - (t - 3) / 5.0, 2), MINT, 0.8);
                }
            }
            case 14 -> ArtsGeometry.ribbon(v, m, h, q -> 0.12 * (1 - 0.6 * q),
                q -> a * 0.6, ACID, 0, 1);
            default -> {
            }
        }
    }

    /** A curve bowed to one side, the lash whipping out. */
    private static List<Vec3> bowed(Vec3 a, Vec3 b, int seed, double bow,
                                    double up, double t) {
        // side is horizontal and perpendicular to the lash; for a vertical lash it falls back to a
        // perpendicular of the direction, or of UP when the endpoints coincide.
        Vec3 d = b.subtract(a);
        double len = d.length();
        Vec3 side = d.cross(UP);
        side = side.lengthSqr() < 1e-6
            ? ArtsGeometry.perpendicular(d.lengthSqr() < 1e-8 ? UP : d.normalize())
            : side.normalize();
        // The seed picks the bow side (s = -1 or 1) and a bow depth of (0.6 + 0.8 * hash) times
        // bow, proportional to length.
        double s = ArtsGeometry.hash(seed, 1) < 0.5 ? -1 : 1;
        double k = len * bow * (0.6 + 0.8 * ArtsGeometry.hash(seed, 2));
        // Control points: the start, a bulge at 30% thrown to one side and lifted by len * up, a
        // smaller counter-bend at 68% on the other side and lower, and the end.
        List<Vec3> h = List.of(new Vec3(a.x, a.y, a.z),
            a.add(d.scale(0.30)).add(side.scale(k * s)).add(0, len * up, 0),
            a.add(d.scale(0.68)).add(side.scale(-k * s * 0.4)).add(0, len * up * 0.45, 0),
            new Vec3(b.x, b.y, b.z));
        // A whip does not hold still, a slow travelling wave runs along it.
        ArrayList<Vec3> out = new ArrayList<>(16);
        List<Vec3> smooth = ArtsGeometry.curve(h, 16);
        for (int i = 0; i < smooth.size(); i++) {
            // q assumes 16 smoothed points (i / 15); the wave amplitude 0.25 q (1 - q) is zero at
            // both ends, so the endpoints stay put, and peaks at 0.0625 in the middle.
            double q = i / 15.0;
            Vec3 c = smooth.get(i).add(side.scale(Math.sin(q * 10 - t * 2.4) * 0.25 * q * (1 - q)));
            out.add(c);
        }
        return out;
    }

    /** The first {@code fraction} of a point chain, lerped at the cut. */
    private static List<Vec3> partial(List<Vec3> pts, double fraction) {
        // A fraction of 0.5 on 16 points gives at = 7.5: points 0 to 7 are kept and a ninth point
        // is lerped halfway between points 7 and 8. The fraction is clamped to [0, 1].
        int n = pts.size();
        double at = Math.clamp(fraction, 0.0, 1.0) * (n - 1);
        int whole = (int) Math.floor(at);
        ArrayList<Vec3> out = new ArrayList<>(whole + 2);
        for (int i = 0; i <= whole && i < n; i++) out.add(pts.get(i));
        // No lerped point is added at the very end of the chain or when the cut lies within 0.001
        // of a whole point.
        if (whole < n - 1 && at - whole > 0.001) {
            out.add(ArtsGeometry.lerp(pts.get(whole), pts.get(whole + 1), at - whole));
        }
        // When only the first point survives (fraction 0, or a one-point chain), a second point
        // 0.001 above it is added, so a non-empty chain always yields at least two points.
        if (out.size() == 1) out.add(out.getFirst().add(0, 0.001, 0));
        return out;
    }

    // ── cloud and snare ──────────────────────────────────────────────────

    private void cloud(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        List<Vec3> pts = f.e.points();
        Vec3 base = f.origin;
        // Fog starts at the first of points (world, made camera-relative), or 8 blocks above the
        // origin when there are none, and drifts out to a spot around the origin.
        Vec3 centre = pts.isEmpty() ? base.add(0, 8, 0) : pts.getFirst().subtract(f.camera);
        double r = f.e.radius();
        int seed = f.seed();
        // Fewer and coarser puffs at a distance.
        int puffs = f.distance > 72 ? 5 : (f.distance > 36 ? 7 : 10);
        // Ellipsoid resolution also drops beyond 48 blocks.
        int lat = f.distance > 48 ? 3 : 4, lon = f.distance > 48 ? 6 : 8;
        for (int j = 0; j < puffs; j++) {
            // Each puff starts up to 10 ticks late and lives 36 ticks; outside that span it is
            // skipped.
            double stagger = ArtsGeometry.hash(seed, j) * 10.0;
            double k = (f.age - stagger) / 36.0;
            if (k <= 0.0 || k >= 1.0) continue;
            // fade rises over the first 12% of a puff's life and falls from 45% onward.
            double fade = ArtsGeometry.smooth(k / 0.12) * (1.0 - ArtsGeometry.smooth((k - 0.45) / 0.55));
            double ang = j * 2.39996 + ArtsGeometry.hash(seed, 20 + j);
            // Target spot: (0.3 + 0.65 * hash) r from the origin on a golden-angle bearing, 0.8 +
            // 1.4 * hash blocks up.
            Vec3 disperse = base.add(Math.cos(ang) * r * (0.3 + 0.65 * ArtsGeometry.hash(seed, 30 + j)),
                0.8 + 1.4 * ArtsGeometry.hash(seed, 40 + j),
                Math.sin(ang) * r * (0.3 + 0.65 * ArtsGeometry.hash(seed, 30 + j)));
            Vec3 from = centre.add((ArtsGeometry.hash(seed, 50 + j) - 0.5) * 1.5, 0,
                (ArtsGeometry.hash(seed, 60 + j) - 0.5) * 1.5);
            // A puff reaches its target at 80% of its life (k * 1.25 capped at 1) while its size
            // keeps growing.
            Vec3 c = ArtsGeometry.lerp(from, disperse, ArtsGeometry.easeOut(Math.min(1.0, k * 1.25)));
            double size = (0.6 + 2.0 * ArtsGeometry.easeOut(k))
                * (0.8 + 0.4 * ArtsGeometry.hash(seed, 70 + j));
            Vec3 axes = new Vec3(size, size * 0.7, size);
            if (pass == 0) {
                // The fog body, sac or toxic coloured, tinted by the ground
                // under each puff.
                FireGeometry.ellipsoid(v, m, c, axes, f.age * 0.07 + j,
                    (float) (0.42 * fade), ArtsGeometry.shade(
                        ArtsGeometry.hash(seed, 80 + j) < 0.35 ? SAC : TOXIC,
                        f.world(c)), lat, lon, 0.18);
            } else {
                // A smaller toxic core inside each puff.
                FireGeometry.ellipsoid(v, m, c, axes.scale(0.6), f.age * 0.07 + j,
                    (float) (0.18 * fade), TOXIC, 3, 6, 0.15);
            }
        }
    }

    private void snare(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        // Phase 1 means a target is caught; the snare then holds full reach until it ends.
        boolean caught = f.e.phase() == 1;
        double t = f.age;
        // Reach shrinks with endProgress while ending, stays 1 while caught, and otherwise
        // retracts over the last 9 ticks of the duration.
        double reach = f.ending ? 1.0 - ArtsGeometry.smooth(f.endProgress)
            : caught ? 1.0
            : 1.0 - ArtsGeometry.smooth((t - (f.e.duration() - 9)) / 9.0);
        // rise overshoots through backOut over the first 6 ticks, capped at 1.08, and is scaled by
        // reach; it is the fraction of each tendril drawn.
        double rise = Math.min(1.08, ArtsGeometry.backOut(t / 6.0)) * reach;
        // Caught snares fade over the last 40% of the end or follow the presence; uncaught ones
        // fade over the last 4 ticks of the duration.
        double a = caught
            ? (f.ending ? 1.0 - ArtsGeometry.smooth((f.endProgress - 0.6) / 0.4) : f.presence)
            : 1.0 - ArtsGeometry.smooth((t - f.e.duration() + 4) / 4.0);
        if (rise <= 0.01 || a <= 0.004) return;
        // With a target the tendrils wrap its body up to its height; otherwise they rise from the
        // origin with a default height of 1.8 blocks.
        Vec3 feet = f.target != null ? f.body : f.origin;
        double r = f.e.radius();
        double height = f.target != null ? f.targetHeight : 1.8;
        int seed = f.seed();
        // The camera rotation and the bark colour are computed only for the passes that use them.
        Quaternionf cam = pass == 13 ? ArtsGeometry.camera() : null;
        int bark = pass == 4 ? ArtsGeometry.shade(ROOT, f.world(feet)) : 0;
        // Six tendrils on golden-angle starts; alternate ones twist opposite ways by 1.2 + hash
        // rad, each ending 45% to 80% of the way up the body.
        for (int j = 0; j < 6; j++) {
            double a0 = j * 2.39996 + ArtsGeometry.hash(seed, j) * 1.2;
            double turn = (1.2 + ArtsGeometry.hash(seed, 10 + j)) * (j % 2 == 0 ? 1 : -1);
            double rr = r * 0.7 + 0.45 + 0.4 * ArtsGeometry.hash(seed, 20 + j);
            double top = height * (0.45 + 0.35 * ArtsGeometry.hash(seed, 30 + j));
            double writhe = 0.08 + 0.08 * ArtsGeometry.hash(seed, 40 + j);
            double phase = ArtsGeometry.hash(seed, 50 + j) * Math.PI * 2;
            ArrayList<Vec3> pts = new ArrayList<>(9);
            // Nine points per tendril run from 0.5 below the feet to its top, narrowing to half
            // the radius and writhing by 0.06 rad.
            for (int q = 0; q <= 8; q++) {
                double u = q / 8.0;
                double a1 = a0 + u * turn + Math.sin(f.now * writhe + phase + u * 3) * 0.06;
                double radius = rr * (1 - 0.5 * u);
                pts.add(feet.add(Math.cos(a1) * radius, -0.5 + (top + 0.5) * u,
                    Math.sin(a1) * radius));
            }
            List<Vec3> h = partial(pts, rise);
            switch (pass) {
                case 4 -> solid(v, m, h, 5, q -> 0.17 * (1 - 0.75 * q), a, bark, 0, 1);
                case 13 -> ArtsGeometry.glow(v, m, cam, h.getLast(), 0.6, ACID, 0.6 * a);
                case 14 -> ArtsGeometry.ribbon(v, m, h, q -> 0.06,
                    q -> 0.50 * a * q, ACID, 0, 1);
                default -> {
                }
            }
        }
        // For the first 10 ticks a ground ring spreads outward from r + 0.6.
        if (pass == 14 && t < 10) {
            ArtsGeometry.ring(v, m, feet.add(0, 0.08, 0), UP, r + 0.6 + 1.4 * ArtsGeometry.easeOut(t / 10.0),
                0.4 * (1.0 - t / 10.0) + 0.05, 16, ACID, 0.7 * (1.0 - t / 10.0), 0.0, 2.0);
        }
    }

    // ── pop ──────────────────────────────────────────────────────────────

    private void pop(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        double t = f.age;
        // The pod sits at the origin; the blast point is the first of points, or the pod itself
        // when there are none.
        Vec3 pod = f.origin;
        Vec3 action = f.e.points().isEmpty() ? pod : f.e.points().getFirst().subtract(f.camera);
        int seed = f.seed();
        switch (pass) {
            // Toxic puffs bursting out at the blast point.
            case 0 -> {
                // k is progress through the duration; five puffs grow and spread from the blast
                // point while fading as (1 - k)^1.5.
                double k = t / f.e.duration();
                for (int j = 0; j < 5; j++) {
                    double ang = j * 2.39996 + ArtsGeometry.hash(seed, 30 + j);
                    double out = 0.4 + 1.8 * ArtsGeometry.easeOut(k)
                        * (0.6 + 0.5 * ArtsGeometry.hash(seed, 40 + j));
                    Vec3 c = action.add(Math.cos(ang) * out,
                        0.5 + 1.2 * ArtsGeometry.easeOut(k)
                            * ArtsGeometry.hash(seed, 50 + j),
                        Math.sin(ang) * out);
                    double s = 0.8 + 2.0 * ArtsGeometry.easeOut(k);
                    FireGeometry.ellipsoid(v, m, c, new Vec3(s, s * 0.75, s),
                        t * 0.08 + j, (float) (0.45 * Math.pow(1 - k, 1.5)),
                        ArtsGeometry.shade(TOXIC, f.world(c)), 4, 8, 0.2);
                }
            }
            // The pod swelling and fading, its shards tumbling clear.
            case 6 -> {
                int skin = ArtsGeometry.shade(POD_SKIN, f.world(pod));
                // For 3 ticks the intact pod swells to 1.8 times its size while fading.
                if (t < 3) {
                    double k = t / 3.0;
                    FireGeometry.ellipsoid(v, m, pod,
                        new Vec3(0.72, 0.95, 0.72).scale(1.0 + 0.8 * k), t * 0.3,
                        (float) (1.0 - k), skin, 6, 10, 0.12);
                }
                double k = t / f.e.duration();
                for (int j = 0; j < 9; j++) {
                    // Nine shards fly out on golden-angle bearings with an upward part, moving
                    // (0.28 + 0.25 * hash) blocks per tick along dir and falling by 0.018 t^2; at
                    // t = 10 a shard has dropped 1.8 blocks.
                    double a1 = j * 2.39996 + ArtsGeometry.hash(seed, j);
                    double up = 0.4 + 0.8 * ArtsGeometry.hash(seed, 10 + j);
                    double power = 0.28 + 0.25 * ArtsGeometry.hash(seed, 20 + j);
                    Vec3 dir = new Vec3(Math.cos(a1), up, Math.sin(a1)).normalize();
                    Vec3 c = pod.add(dir.scale(power * t)).add(0, -0.018 * t * t, 0);
                    // Each shard tumbles about the horizontal axis across its flight, or about x
                    // if it flies straight up.
                    Vec3 tumble = ArtsGeometry.rotate(new Vec3(0, 1, 0),
                        dir.cross(UP).lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : dir.cross(UP).normalize(),
                        t * 0.5 + j);
                    ArtsGeometry.spindle(v, m, c.subtract(tumble.scale(0.3)),
                        c.add(tumble.scale(0.3)), 0.16, 0.5, 3, j, skin, Math.pow(1 - k, 1.2));
                }
            }
            // Flashes at the blast point and at the pod.
            case 13 -> {
                Quaternionf cam = ArtsGeometry.camera();
                // Both flashes last 7 ticks and shrink quadratically.
                if (t < 7) {
                    double k = t / 7.0;
                    ArtsGeometry.glow(v, m, cam, action.add(0, 0.6, 0), 7 * (1 - k) * (1 - k) + 0.5,
                        ACID, Math.pow(1 - k, 1.5));
                    ArtsGeometry.glow(v, m, cam, pod, 2.5 * (1 - k) * (1 - k), CORE, 1 - k);
                }
            }
            // A shock ring spreading from the blast point.
            case 14 -> {
                // The shock ring grows from 0.5 by 4.5 times easeOut over 12 ticks while fading as
                // the square of the remaining time.
                if (t < 12) {
                    ArtsGeometry.ring(v, m, action.add(0, 0.12, 0), UP,
                        0.5 + 4.5 * ArtsGeometry.easeOut(t / 12.0),
                        0.7 * (1.0 - t / 12.0) + 0.08, 24, ACID,
                        Math.pow(1.0 - t / 12.0, 2), ArtsGeometry.hash(seed, 60), 3.0);
                }
            }
            default -> {
            }
        }
    }

    // ── feed ─────────────────────────────────────────────────────────────

    private void feed(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        double t = f.age;
        Vec3 at = f.origin;
        int seed = f.seed();
        // A ring spreading from the source, then motes arcing to each ally.
        if (pass == 14) {
            // The ring covers the effect radius over 18 ticks; pass 14 returns here, so the motes
            // below are drawn only on pass 13.
            if (t < 18) {
                ArtsGeometry.ring(v, m, at, UP, 1.0 + f.e.radius() * ArtsGeometry.easeOut(t / 18.0),
                    0.5 * (1.0 - t / 18.0) + 0.05, 24, FRUIT_GLOW, 0.55 * Math.pow(1.0 - t / 18.0, 1.5), 0.0, 3.0);
            }
            return;
        }
        Quaternionf cam = ArtsGeometry.camera();
        // Each point is an ally; motes aim 1 block above it.
        List<Vec3> anchors = f.e.points();
        for (int i = 0; i < anchors.size(); i++) {
            Vec3 b = anchors.get(i).subtract(f.camera).add(0, 1.0, 0);
            // side is horizontal and perpendicular to the path, falling back to x when the ally is
            // straight above or below.
            Vec3 side = b.subtract(at).cross(UP);
            side = side.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : side.normalize();
            for (int q = 0; q < 4; q++) {
                double stagger = ArtsGeometry.hash(seed, i * 5 + q) * 2.0;
                // Four motes per ally leave 2.5 ticks apart plus up to 2 ticks of seeded stagger,
                // take 16 ticks to arrive, and linger 30% longer (about 4.8 ticks) while fading.
                double k = (t - q * 2.5 - stagger) / 16.0;
                if (k <= 0.0 || k >= 1.3) continue;
                double p = Math.min(1.0, k);
                // Up over a shoulder and down to the ally.
                Vec3 off = ArtsGeometry.lerp(at, b, ArtsGeometry.easeIn(p) * 0.4 + p * 0.6)
                    .add(0, Math.sin(Math.PI * p) * 2.0, 0)
                    .add(side.scale(Math.sin(Math.PI * p) * (ArtsGeometry.hash(seed, i * 7 + q) - 0.5) * 2.5));
                // fade ramps up over the first 15% of the flight, holds, and after arrival falls
                // linearly from 1 at k = 1 to 0 at k = 1.3.
                double fade = k < 1.0 ? ArtsGeometry.smooth(k / 0.15) : 1.0 - (k - 1.0) / 0.3;
                ArtsGeometry.glow(v, m, cam, off, 0.35, q % 2 == 0 ? FRUIT_GLOW : CORE, 0.9 * fade);
            }
            // An arrival glow sits on each ally from tick 14 to tick 26.
            if (t > 14 && t < 26) {
                double k = (t - 14) / 12.0;
                ArtsGeometry.glow(v, m, cam, b, 1.6 * (1.0 - k), FRUIT_GLOW, 0.6 * (1.0 - k));
            }
        }
    }

    // ── strike ───────────────────────────────────────────────────────────

    private void strike(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        double t = f.age, dur = f.e.duration();
        // reach springs out over 4 ticks (capped at 1.06), holds until tick 11, then withdraws
        // over dur - 12 ticks, so at t = dur - 1 smooth receives 1.
        double reach = t < 4 ? Math.min(1.06, ArtsGeometry.backOut(t / 4.0))
            : t < 11 ? 1.0 : 1.0 - ArtsGeometry.smooth((t - 11) / (dur - 12));
        // Nothing is drawn once reach falls to 0.01.
        if (reach <= 0.01) return;
        Vec3 feet = f.origin;
        int seed = f.seed();
        double r = f.e.radius();
        double a0 = ArtsGeometry.hash(seed, 1) * Math.PI * 2;
        double turn = (2.0 + ArtsGeometry.hash(seed, 2)) * (ArtsGeometry.hash(seed, 3) < 0.5 ? -1 : 1);
        double h = 2.8 + 1.2 * ArtsGeometry.hash(seed, 4);
        ArrayList<Vec3> pts = new ArrayList<>(14);
        // Fourteen points spiral from 1 block below the feet up to h (2.8 + 1.2 * hash), turning 2
        // + hash rad in a seeded direction; the radius tapers to 55% and is pinched to zero at the
        // foot, reaching full by u = 0.25.
        for (int q = 0; q <= 13; q++) {
            double u = q / 13.0;
            double a = a0 + u * turn;
            double rr = (r * 0.6 + 0.5) * (1 - 0.45 * u);
            pts.add(feet.add(Math.cos(a) * rr * Math.min(1.0, u * 4.0), -1.0 + (h + 1.0) * u,
                Math.sin(a) * rr * Math.min(1.0, u * 4.0)));
        }
        List<Vec3> vine = partial(pts, reach);
        boolean mine = f.ownView();
        // Thinner and without barbs in the caster's own view.
        double part = mine ? 0.5 : 1.0;
        switch (pass) {
            case 4 -> {
                int bark = ArtsGeometry.shade(STEM_DARK, f.world(feet));
                solid(v, m, vine, 7, q -> 0.40 * part * (1 - 0.8 * q), 1.0, bark,
                    t * 0.05, 2.0);
                // Barbs along the parts that are already in.
                for (int k = 0; k < 5 && !mine; k++) {
                    // Barbs sit at u = 0.2, 0.35, 0.5, 0.65 and 0.8; the loop stops at the first
                    // one the vine has not reached yet.
                    double u = 0.2 + 0.15 * k;
                    if (u > reach) break;
                    Vec3 spot = partial(pts, u).getLast();
                    // Each barb points horizontally away from the feet and slightly up, fading
                    // near the camera.
                    Vec3 side = new Vec3(spot.x - feet.x, 0, spot.z - feet.z);
                    side = side.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : side.normalize();
                    ArtsGeometry.spindle(v, m, spot, spot.add(side.scale(0.55)).add(0, 0.2, 0),
                        0.09, 0.25, 3, k, bark, near(spot, 0.3));
                }
            }
            // A glow at the reached end and a flash at the feet.
            case 13 -> {
                Quaternionf cam = ArtsGeometry.camera();
                ArtsGeometry.glow(v, m, cam, vine.getLast(), 1.2, ACID, 0.7);
                if (t < 6) {
                    ArtsGeometry.glow(v, m, cam, feet.add(0, 0.3, 0), 3.0 * (1 - t / 6.0),
                        MINT, 0.7 * (1 - t / 6.0));
                }
            }
            case 14 -> ArtsGeometry.ribbon(v, m, vine, q -> 0.10,
                q -> 0.55 * q, ACID, 0, 1);
            default -> {
            }
        }
    }

    // ── organism ─────────────────────────────────────────────────────────

    private void organism(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        // points are the plant positions in world coordinates; the origin marks the heart.
        List<Vec3> plants = f.e.points();
        int n = plants.size();
        int seed = f.seed();
        Vec3 world = f.world(f.origin);
        // Withering mirrors plant(), except that the body fades over the last 30% instead of 28%.
        double w = f.ending ? f.endProgress : 0.0;
        double droop = ArtsGeometry.smooth(w / 0.6);
        double sink = ArtsGeometry.smooth((w - 0.3) / 0.7);
        double body = f.ending ? 1.0 - ArtsGeometry.smooth((w - 0.7) / 0.3) : f.presence;
        double light = body * (1.0 - ArtsGeometry.smooth(w / 0.5));
        if (body <= 0.004) return;
        // The heart sits on the terrain under the origin, in world coordinates.
        Vec3 heart = new Vec3(world.x, land(world.x, world.z, world.y), world.z);
        // A double heartbeat every thirty ticks.
        double tau = f.now % 30.0 / 30.0;
        // Two Gaussian bumps: the first peaks at 1 at tau = 0.05 and the second at 0.6 at tau =
        // 0.2; elsewhere beat stays near 0.
        double beat = Math.exp(-Math.pow((tau - 0.05) / 0.04, 2.0)) + 0.6 * Math.exp(-Math.pow((tau - 0.2) / 0.05, 2.0));
        if (pass == 4 || pass == 14 || pass == 13) {
            // Cables come from the per-frame cache, so all three passes draw the same paths.
            List<List<Vec3>> all = cables(f, plants, world, heart, seed, sink);
            Quaternionf cam = pass == 13 ? ArtsGeometry.camera() : null;
            int bark = pass == 4 ? ArtsGeometry.shade(ArtsGeometry.mix(STEM_DARK, BROWN, droop), heart) : 0;
            for (int c = 0; c < all.size(); c++) {
                List<Vec3> whole = all.get(c);
                // Skipped ring links are stored as null.
                if (whole == null) continue;
                // Each cable starts growing after up to 12 ticks of seeded delay and grows over
                // about 39 more; partial shows the grown fraction from its start.
                double grow = ArtsGeometry.smooth((f.age - ArtsGeometry.hash(seed, c) * 12.0) / 39.0);
                if (grow <= 0.01) continue;
                List<Vec3> cable = partial(whole, grow);
                switch (pass) {
                    case 4 -> solid(v, m, cable, f.distance < 60 ? 6 : 4, u -> 0.3 * (1.0 - 0.45 * sink), body,
                        bark, 0.0, 3.0);
                    case 13 -> {
                        // While growing, a glow marks the tip; once grown, two pulses travel along
                        // the cable.
                        if (grow < 1.0) {
                            ArtsGeometry.glow(v, m, cam, cable.getLast(), 1.0, ACID, 0.7 * light);
                        } else {
                            // Pulses travelling along the grown cable, ring cables alternating direction.
                            for (int q = 0; q < 2; q++) {
                                double speed = 0.012 + 0.01 * ArtsGeometry.hash(seed, 300 + c * 2 + q);
                                // Pulse position loops from 0 to 1 along the cable at 0.012 + 0.01
                                // * hash per unit of f.now.
                                double at = (f.now * speed + ArtsGeometry.hash(seed, 400 + c * 2 + q)) % 1.0;
                                // Odd ring cables run their pulses backward; spokes (c >= n)
                                // always run from plant to heart.
                                if (c < n && c % 2 == 1) at = 1.0 - at;
                                ArtsGeometry.glow(v, m, cam, partial(cable, at).getLast().add(0, 0.15, 0),
                                    0.9 + 0.5 * beat, q == 0 ? MINT : ACID, 0.8 * light);
                            }
                        }
                    }
                    case 14 -> ArtsGeometry.ribbon(v, m, cable, u -> 0.1, u -> 0.35 * light, ACID, 0, 1);
                    default -> {
                    }
                }
            }
        }
        // The heart bloom is drawn camera-relative and sinks 1.2 blocks at full sink; it handles
        // its own passes.
        heartBloom(pass, v, m, f, heart.subtract(f.camera).add(0, -1.2 * sink, 0), seed, droop, sink, body, light,
            beat);
    }

    /** Cables linking neighbouring plants in a ring, then each plant to the
     * heart; cached for the frame. */
    private List<List<Vec3>> cables(ArtsFrame f, List<Vec3> plants, Vec3 world, Vec3 heart, int seed, double sink) {
        // Built once per frame: fresh clears the cache when the frame changes, and the first pass
        // to ask builds and stores the list.
        fresh(f);
        List<List<Vec3>> built = cables.get(f.e.id());
        if (built != null) return built;
        int n = plants.size();
        int[] order = new int[n];
        double[] angle = new double[n];
        for (int i = 0; i < n; i++) {
            order[i] = i;
            // Bearing of each plant around the centre, in the horizontal plane.
            angle[i] = Math.atan2(plants.get(i).z - world.z, plants.get(i).x - world.x);
        }
        // Sort the plants by angle around the centre.
        for (int i = 1; i < n; i++) {
            // An insertion sort of indices by bearing, so consecutive entries of order are
            // neighbours around the ring.
            for (int j = i; j > 0 && angle[order[j]] < angle[order[j - 1]]; j--) {
                int swap = order[j];
                order[j] = order[j - 1];
                order[j - 1] = swap;
            }
        }
        built = new ArrayList<>(n * 2);
        // Entries 0 to n - 1 link each plant to the next by bearing, wrapping to close the ring;
        // entries n to 2n - 1 link plant c - n to the heart.
        for (int c = 0; c < n * 2; c++) {
            Vec3 a;
            Vec3 b;
            if (c < n) {
                a = plants.get(order[c]);
                b = plants.get(order[(c + 1) % n]);
                // No ring with fewer than three plants and no link longer than 1.4 times the
                // radius; the null keeps each entry's index equal to c.
                if (n < 3 || a.distanceTo(b) > f.e.radius() * 1.4) {
                    built.add(null);
                    continue;
                }
            } else {
                a = plants.get(c - n);
                b = heart;
            }
            // Each cable gets its own seed, 13 apart.
            built.add(cable(f, a, b, seed + c * 13, sink));
        }
        cables.put(f.e.id(), built);
        return built;
    }

    /** A wavy cable between two world points, laid along the terrain. */
    private static List<Vec3> cable(ArtsFrame f, Vec3 a, Vec3 b, int seed, double sink) {
        Vec3 d = b.subtract(a);
        // side is the horizontal perpendicular of the link.
        Vec3 side = new Vec3(-d.z, 0, d.x);
        side = side.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : side.normalize();
        // Only the horizontal length counts for the wave size and the point count.
        double len = Math.sqrt(d.x * d.x + d.z * d.z);
        double waves = 1.0 + ArtsGeometry.hash(seed, 1) * 1.5;
        // The wave has 1 + 1.5 * hash half-waves over the span and an amplitude of 5% to 11% of
        // the length, enveloped by sin(pi u) so both ends land exactly on a and b.
        double amp = len * (0.05 + 0.06 * ArtsGeometry.hash(seed, 2));
        // The segment count is len / 2.5 clamped to 6..14: a 20-block link gets 8 segments and 9
        // points.
        int count = (int) Math.clamp(len / 2.5, 6.0, 14.0);
        ArrayList<Vec3> out = new ArrayList<>(count + 1);
        for (int q = 0; q <= count; q++) {
            double u = (double) q / count;
            Vec3 p = ArtsGeometry.lerp(a, b, u)
                .add(side.scale(Math.sin(u * Math.PI * waves) * amp * Math.sin(Math.PI * u)));
            // Each point is dropped onto the terrain plus 0.2, sinking by 0.5 as the organism
            // withers, then made camera-relative.
            double y = land(p.x, p.z, p.y) + 0.2 - 0.5 * sink;
            out.add(new Vec3(p.x, y, p.z).subtract(f.camera));
        }
        return out;
    }

    /** The great flower at the heart of the organism, beating with it. */
    private static void heartBloom(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f, Vec3 at, int seed,
                                   double droop, double sink, double body, double light, double beat) {
        // The bloom opens from age 8 over about 40 ticks; size starts at 4.2, grows by 0.12 per
        // mastery level and halves at full sink.
        double open = ArtsGeometry.smooth((f.age - 8.0) / 40.0);
        double size = (4.2 + 0.12 * f.e.mastery()) * (0.3 + 0.7 * open) * (1.0 - 0.5 * sink);
        switch (pass) {
            case 4 -> {
                int stem = ArtsGeometry.shade(ArtsGeometry.mix(STEM, BROWN, droop), f.world(at));
                // Five stamen stalks curve from 0.3 above the heart to the tips from stamen(),
                // bent sideways by 0.25 at their midpoint.
                for (int k = 0; k < 5; k++) {
                    double a = k * 2.39996 + ArtsGeometry.hash(seed, 530 + k);
                    Vec3 tip = stamen(f, at, seed, k, open, sink);
                    solid(v, m,
                        ArtsGeometry.curve(List.of(at.add(0, 0.3, 0),
                            ArtsGeometry.lerp(at.add(0, 0.3, 0), tip, 0.5)
                                .add(Math.cos(a) * 0.25, 0, Math.sin(a) * 0.25), tip), 6), 5,
                        u -> 0.12 * (1.0 - 0.5 * u), body, stem, 0.0, 1.0);
                }
            }
            case 13 -> {
                Quaternionf cam = ArtsGeometry.camera();
                // The glows swell with the beat and scale with open.
                ArtsGeometry.glow(v, m, cam, at.add(0, 1.0, 0), (5.0 + 3.0 * beat) * open, ACID,
                    0.45 * light);
                ArtsGeometry.glow(v, m, cam, at.add(0, 1.0, 0), (1.8 + beat) * open, CORE, 0.9 * light);
                for (int k = 0; k < 5; k++) {
                    ArtsGeometry.glow(v, m, cam, stamen(f, at, seed, k, open, sink), 0.5 + 0.3 * beat, CORE,
                        0.8 * light);
                }
            }
            case 21, ArtsGeometry.PETAL -> {
                boolean lit = pass == 21;
                // The same lit and opaque split as plant leaves; eight petals an eighth of a turn
                // apart, with seeded jitter and a slight flutter.
                int color = lit ? ACID
                    : ArtsGeometry.shade(ArtsGeometry.mix(PETAL, ArtsGeometry.mix(WITHER, BROWN, sink),
                        droop), f.world(at));
                double tilt = mix01(0.35, 1.3, open) + 0.5 * droop;
                double arch = mix01(-0.2, 0.4, open) + 0.4 * droop;
                for (int j = 0; j < 8; j++) {
                    double theta = j * Math.PI / 4.0 + ArtsGeometry.hash(seed, 500 + j) * 0.3
                        + Math.sin(f.now * (0.02 + 0.02 * ArtsGeometry.hash(seed, 550 + j))
                            + ArtsGeometry.hash(seed, 560 + j) * Math.PI * 2) * 0.03;
                    Vec3 radial = new Vec3(Math.cos(theta), 0, Math.sin(theta));
                    double t = tilt + (ArtsGeometry.hash(seed, 510 + j) - 0.5) * 0.2;
                    // These petals use UP as the flower axis, so the heart bloom always faces
                    // upward.
                    Vec3 out = UP.scale(Math.cos(t)).add(radial.scale(Math.sin(t)));
                    Vec3 inward = UP.scale(Math.sin(t)).subtract(radial.scale(Math.cos(t)));
                    sheet(v, m, at.add(0, 0.3, 0), out, inward,
                        size * (0.9 + 0.2 * ArtsGeometry.hash(seed, 520 + j)), size * 0.3, 0.0, arch, 0.3, 6,
                        color, lit ? (0.35 + 0.25 * beat) * light : body);
                }
            }
            // The core shell's radius pulses by 25% with the beat.
            case 22 -> ArtsGeometry.shell(v, m, at.add(0, 0.8, 0), (1.0 + 0.25 * beat) * open, 6, 10, CORE,
                0.55 * light, f.now * 0.01, 1.0, 0.0, 1.0, 0.0, Math.PI, null);
            default -> {
            }
        }
    }

    /** Tip of one nodding stamen of the heart bloom. */
    private static Vec3 stamen(ArtsFrame f, Vec3 at, int seed, int k, double open, double sink) {
        // Tips sit 0.5 out on golden-angle bearings, rising 0.3 plus (1.4 + hash) times open,
        // lowered as the organism sinks, and nodding along x by up to 0.08.
        double a = k * 2.39996 + ArtsGeometry.hash(seed, 530 + k);
        double h = (1.4 + ArtsGeometry.hash(seed, 540 + k)) * open * (1.0 - 0.6 * sink);
        double nod = Math.sin(f.now * (0.035 + 0.03 * ArtsGeometry.hash(seed, 570 + k))
            + ArtsGeometry.hash(seed, 580 + k) * Math.PI * 2) * 0.08;
        return at.add(Math.cos(a) * 0.5 + nod, 0.3 + h, Math.sin(a) * 0.5);
    }

    @Override
    public void frame(ArtsFrame f) {
        // Only impact (part 1) and pop (part 5) shake the camera, and only once per effect id:
        // ArtsPhoton records the "shake" key so later frames skip it.
        if (f.charging()) return;
        int part = f.part();
        if (part != 1 && part != 5 || ArtsPhoton.played(f.e.id(), "shake")) return;
        ArtsPhoton.mark(f.e.id(), "shake");
        Vec3 at = f.world(f.origin);
        double r = f.e.radius();
        if (part == 1) {
            // The impact shake scales with radius, so r = 2 gives 1.8, 40 and 16; pop uses fixed
            // values.
            ArtsShake.add(at, (float) (1.1 + r * 0.35), 22.0 + r * 9.0, 16);
        } else {
            ArtsShake.add(at, 0.7F, 16.0, 9);
        }
    }

    @Override
    public void tick(ArtsFrame f) {
        ClientLevel level = Minecraft.getInstance().level;
        // No particles without a level or while charging.
        if (level == null || f.charging()) return;
        int part = f.part();
        RandomSource r = level.random;
        // A one-time burst, marked under "motes": 18 composter particles for impact or 10 sneeze
        // particles for pop, scattered around the origin.
        if ((part == 1 || part == 5) && !ArtsPhoton.played(f.e.id(), "motes")) {
            ArtsPhoton.mark(f.e.id(), "motes");
            Vec3 at = f.world(f.origin);
            int count = part == 1 ? 18 : 10;
            for (int k = 0; k < count; k++) {
                level.addParticle(part == 1 ? ParticleTypes.COMPOSTER : ParticleTypes.SNEEZE,
                    at.x + (r.nextDouble() - 0.5) * 2.0, at.y + 0.4 + r.nextDouble(),
                    at.z + (r.nextDouble() - 0.5) * 2.0, (r.nextDouble() - 0.5) * 0.3, r.nextDouble() * 0.25,
                    (r.nextDouble() - 0.5) * 0.3);
            }
        }
        // Grown plants occasionally shed spore blossoms.
        if (part >= 16 && !f.ending && f.distance < 64 && f.age > StarfallGarden.growTicks(f.e.mastery())
            && r.nextInt(16) == 0) {
            // Fully grown plants that are not ending and are within 64 blocks release a spore
            // particle on about one tick in sixteen, within 1.5 blocks sideways and between half
            // and full height.
            Vec3 head = f.world(f.origin)
                .add((r.nextDouble() - 0.5) * 3.0, f.e.radius() * (0.5 + 0.5 * r.nextDouble()),
                    (r.nextDouble() - 0.5) * 3.0);
            level.addParticle(ParticleTypes.SPORE_BLOSSOM_AIR, head.x, head.y, head.z, 0.0, 0.0, 0.0);
        }
    }

    @Override
    public int fade() {
        // The same fade value of 30 is returned for every part.
        return 30;
    }
}
