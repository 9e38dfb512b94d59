/*
 * Draws the client-side look of a fire spell effect, choosing what to show from the frame's part
 * number, or a chest wind-up while the caster is charging. passes() tells the renderer which
 * numbered passes a part needs, and draw() then routes each of those passes to that part's
 * routine. frame() fires one-shot effects and screen shakes, each guarded by a named played-key
 * per effect id. tick() spawns vanilla particles and, once per game tick, advances the mark budget
 * of the marks helper. The helper objects, the lash scratch list and the lobe arrays live on this
 * instance and are reused by every effect it draws.
 */
package dev.arcana.magic.arts.client.intermediate;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.magic.arts.ArtsVisuals;
import dev.arcana.magic.arts.client.ArtsFrame;
import dev.arcana.magic.arts.client.ArtsGeometry;
import dev.arcana.magic.arts.client.ArtsLook;
import dev.arcana.magic.arts.client.ArtsPhoton;
import dev.arcana.magic.arts.client.ArtsPoses;
import dev.arcana.magic.arts.client.ArtsShake;
import dev.arcana.magic.arts.client.advanced.CastBody;
import dev.arcana.magic.arts.intermediate.ChallengersBrand;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Client look for Challenger's Brand: the expanding fire ring with the caster's strike, the sigil marks,
 * the chest brand, burns, the yank and drag lashes with their flame paths, the thrown flare and the
 * charging wind-up.
 */
public final class ChallengersBrandLook implements ArtsLook {
    /**
     * Packed colours shared by every routine below, running roughly from dark (CHAR) to brightest
     * (WHITE_HOT); EMBER and SMOKE serve the wake and smoke wall.
     */
    static final int CHAR = 0x1E100A;
    static final int DEEP = 0x7A1408;
    static final int RED = 0xD23A12;
    static final int ORANGE = 0xFF7A1E;
    static final int AMBER = 0xFFAE3A;
    static final int GOLD = 0xFFD36A;
    static final int WHITE_HOT = 0xFFF3D0;
    static final int EMBER = 0xB8361A;
    static final int SMOKE = 0x3A3330;

    /**
     * Effect ids handed to ArtsPhoton.once in frame(); each is keyed by a played name, so it
     * starts at most once per effect id.
     */
    static final String BURST_FX = "arcana:a40_challengers_brand_burst";
    static final String IGNITE_FX = "arcana:a40_challengers_brand_ignite";
    static final String SLAM_FX = "arcana:a40_challengers_brand_slam";
    /** Pose clip the owner plays when the slam starts. */
    static final String SLAM_CLIP = "arcana:a40_challengers_brand_slam";

    static final int FLARE = 8;

    /**
     * World up axis, used as the torus normal in strike() and to build the sideways wiggle axis in
     * lashAlong().
     */
    private static final Vec3 UP = new Vec3(0, 1, 0);

    /**
     * These helpers belong to this look instance; marks keeps state across effects and is cleared
     * only when tick() sees a new level.
     */
    private final ChallengersBrandShapes shapes = new ChallengersBrandShapes();
    private final ChallengersBrandMarks marks = new ChallengersBrandMarks();
    private final ChallengersBrandRing ring = new ChallengersBrandRing();
    /**
     * Scratch point list shared by lashAlong() and the airborne ribbon in path(); each use clears
     * it first, so its contents are only meaningful inside one call.
     */
    private final List<Vec3> lash = new ArrayList<>(12);

    /** Last game tick the shared mark budget was advanced on. */
    private long ticked = Long.MIN_VALUE;
    /**
     * Identity hash of the level the marks belong to; it starts at 0, so the first tick normally
     * counts as a level change and clears the empty marks.
     */
    private int levelKey;

    static final double TAU = Math.PI * 2.0;

    /**
     * Bitmask of passes from ArtsGeometry.mask; each routine in draw() only reacts to the pass
     * numbers listed here for its part, e.g. part 0 asks for 0, 3, 18, 14 and 13, exactly the
     * cases ring() and strike() handle.
     */
    @Override
    public int passes(ArtsFrame f) {
        if (f.charging()) return ArtsGeometry.mask(3, 18, 14);
        return switch (f.part()) {
            case 0 -> ArtsGeometry.mask(0, 3, 18, 14, 13);
            case 1 -> ChallengersBrandMarks.passes();
            // The target's own first-person view gets no chest brand.
            case 2 -> f.ownView() ? 0 : ArtsGeometry.mask(3, 18, 13);
            case 3, 7 -> ArtsGeometry.mask(3, 18, 13);
            case 4, 8 -> ArtsGeometry.mask(0, 3, 18, 14, 13);
            case 5 -> ChallengersBrandRing.slamPasses();
            case 6 -> ChallengersBrandRing.scorchPasses();
            default -> 0;
        };
    }

    /**
     * Charging overrides the part number entirely, matching passes(), which also returns the
     * wind-up mask while charging.
     */
    @Override
    public void draw(int pass, VertexConsumer v, Matrix4f modelView, ArtsFrame f) {
        if (f.charging()) {
            windUp(pass, v, modelView, f);
            return;
        }
        switch (f.part()) {
            case 0 -> ring(pass, v, modelView, f);
            case 1 -> marks.draw(pass, v, modelView, f, shapes);
            case 2 -> chest(pass, v, modelView, f);
            case 3 -> burn(pass, v, modelView, f);
            case 4 -> yank(pass, v, modelView, f);
            case 5 -> ring.slam(pass, v, modelView, f, shapes);
            case 6 -> ring.scorch(pass, v, modelView, f, shapes);
            case 7 -> thrown(pass, v, modelView, f);
            case 8 -> drag(pass, v, modelView, f);
            default -> { }
        }
    }

    @Override
    public int fade() {
        return 20;
    }

    /**
     * Per-frame one-shot hooks; every branch checks or records a played key before acting, so
     * repeated frames of the same effect never repeat the burst, pose or shake.
     */
    @Override
    public void frame(ArtsFrame f) {
        if (f.charging()) return;
        UUID id = f.e.id();
        switch (f.part()) {
            case 0 -> {
                // Strike burst: in the owner's first person it sits 0.9 blocks ahead of the chest
                // along the horizontal look and plays at half scale; the shake is always centred
                // on the chest.
                if (ArtsPhoton.played(id, "strike")) return;
                Vec3 chest = chestOf(f);
                boolean own = own(f);
                Vec3 at = own ? chest.add(flatLook(f).scale(0.9)) : chest;
                ArtsPhoton.once(id, "strike", BURST_FX, f.world(at), null, own ? 0.5f : 1.0f);
                ArtsShake.add(f.world(chest), 0.9f, 16.0, 10);
            }
            case 1 -> {
                // Ignition effect once, early in the sigil's life.
                if (f.ending || f.age > 4.0 || ArtsPhoton.played(id, "ignite")) return;
                Vec3 heart = f.body.add(0.0, f.targetHeight + 0.45, 0.0);
                // Effect size follows the target's height, e.g. 1.8 gives 1.0, 0.9 gives 0.5 which
                // clamps to 0.7, and 4.0 clamps to 2.0.
                float scale = Math.clamp((float) f.targetHeight / 1.8f, 0.7f, 2.0f);
                ArtsPhoton.once(id, "ignite", IGNITE_FX, f.world(heart), null, scale);
            }
            case 4 -> {
                // Marked without any effect id: this part only shakes the screen, once.
                if (ArtsPhoton.played(id, "jolt")) return;
                ArtsPhoton.mark(id, "jolt");
                ArtsShake.add(f.world(f.body), 0.45f, 9.0, 8);
            }
            case 5 -> {
                // The owner's slam pose is triggered once, and only if the effect is seen during
                // its first 3 ticks.
                if (!f.ending && f.age < 3.0 && f.owner != null && !ArtsPhoton.played(id, "gesture")) {
                    ArtsPhoton.mark(id, "gesture");
                    ArtsPoses.once(f.owner, SLAM_CLIP);
                }
                // A slam cut short never lands; otherwise the landing starts at age 5.
                if (ChallengersBrandRing.cutShort(f) || f.age < 5.0) return;
                // Tells the marks helper once that the slam has landed, passing the game tick of
                // landing (birth plus 5) and the effect seed.
                if (!ArtsPhoton.played(id, "raced")) {
                    ArtsPhoton.mark(id, "raced");
                    marks.raced(f.e.points(), f.e.born() + 5L, f.seed());
                }
                // The slam burst only starts between ages 5 and 11; an effect first seen later, or
                // already ending, skips it.
                if (!f.ending && f.age < 11.0 && !ArtsPhoton.played(id, "slam")) {
                    Vec3 at = f.world(f.origin);
                    ArtsPhoton.once(id, "slam", SLAM_FX, at, null, own(f) ? 0.6f : 1.0f);
                    ArtsShake.add(at, 1.3f, 24.0, 16);
                }
            }
            case 7 -> {
                if (ArtsPhoton.played(id, "jolt")) return;
                ArtsPhoton.mark(id, "jolt");
                ArtsShake.add(f.world(f.origin), 0.3f, 7.0, 6);
            }
            default -> { }
        }
    }

    /**
     * Runs per effect, but the level check and the mark budget work below are guarded by game time
     * so they happen once per game tick whatever the number of effects.
     */
    @Override
    public void tick(ArtsFrame f) {
        if (f.charging()) return;
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        // Identity hash stands in for the level object itself; a different level object means a
        // relog or dimension change.
        int key = System.identityHashCode(level);
        if (key != levelKey) {
            // New level (relog or dimension change): drop the marks kept for the old one.
            levelKey = key;
            marks.clear();
            ticked = Long.MIN_VALUE;
        }
        long now = level.getGameTime();
        // The ticked guard makes budget() run once per game tick, and sweep() once every 20 ticks
        // (when game time is a multiple of 20).
        if (now != ticked) {
            ticked = now;
            marks.budget();
            if (now % 20L == 0) marks.sweep(now);
        }
        switch (f.part()) {
            case 0 -> {
                double t = f.age;
                Vec3 w = f.world(f.origin);
                double R = f.e.radius();
                // Up to age 22 the front is still advancing; its radius comes from
                // ChallengersBrand.front(t, R).
                if (t <= 22.0) {
                    // Flames and smoke along the advancing front.
                    double r = ChallengersBrand.front(t, R);
                    if (r < 3.0) return; // front still too close to the centre
                    for (int i = 0; i < 8; i++) {
                        // Angles hash the seed with the current game time, so the 8 flames land at
                        // new points on the front each tick; only the first 3 also emit smoke.
                        double a = ArtsGeometry.hash(f.seed() + (int) now, i) * TAU;
                        double x = w.x + Math.cos(a) * r;
                        double z = w.z + Math.sin(a) * r;
                        // Ground is searched from 1.5 blocks above the centre height so flames sit
                        // on uneven floor.
                        double y = ChallengersBrandShapes.groundAt(x, w.y + 1.5, z);
                        level.addParticle(ParticleTypes.FLAME, x, y + 0.3, z,
                                Math.cos(a) * 0.08, 0.07, Math.sin(a) * 0.08);
                        if (i < 3) {
                            level.addParticle(ParticleTypes.LARGE_SMOKE, x, y + 0.8, z,
                                    0.0, 0.05, 0.0);
                        }
                    }
                    return;
                }
                // The breakup: one ring of smoke puffs at the full radius as the field dies.
                if (!ArtsPhoton.played(f.e.id(), "breakup")) {
                    ArtsPhoton.mark(f.e.id(), "breakup");
                    // Puff count scales with radius: R = 5 gives 8, raised to 16; R = 20 gives 32;
                    // R = 30 gives 48, capped at 40.
                    int puffs = (int) Math.clamp(R * 1.6, 16.0, 40.0);
                    for (int i = 0; i < puffs; i++) {
                        // Puffs are evenly spaced, each jittered within its own slot, so the ring
                        // never bunches up.
                        double a = (i + ArtsGeometry.hash(f.seed(), i + 70)) * TAU / puffs;
                        double x = w.x + Math.cos(a) * R;
                        double z = w.z + Math.sin(a) * R;
                        double y = ChallengersBrandShapes.groundAt(x, w.y + 1.5, z);
                        level.addParticle(ParticleTypes.LARGE_SMOKE, x,
                                y + 0.5 + ArtsGeometry.hash(f.seed(), i + 90), z,
                                Math.cos(a) * 0.03, 0.07 + 0.04 * ArtsGeometry.hash(f.seed(), i),
                                Math.sin(a) * 0.03);
                    }
                }
            }
            case 1 -> marks.sample(f, now);
            case 5 -> ChallengersBrandRing.tickSlam(f);
            case 6 -> ChallengersBrandRing.tickScorch(f);
            default -> { }
        }
    }

    // ————— shared helpers —————

    /** Caster's chest point, using the owner's height when it is a living entity. */
    static Vec3 chestOf(ArtsFrame f) {
        double h = f.owner instanceof LivingEntity le ? le.getBbHeight() : 1.8;
        return f.caster.add(0.0, h * 0.7, 0.0);
    }

    /** Horizontal body-facing unit vector. */
    static Vec3 forward(ArtsFrame f, Entity e) {
        // Interpolates between the previous and current body yaw by the partial tick; a non-living
        // entity gets yaw 0, i.e. (0, 0, 1), while yaw 90° gives (-1, 0, 0).
        double bodyYaw = e instanceof LivingEntity l
                ? Math.toRadians(Mth.rotLerp(f.partial, l.yBodyRotO, l.yBodyRot)) : 0.0;
        return new Vec3(-Math.sin(bodyYaw), 0.0, Math.cos(bodyYaw));
    }

    /** True when the camera is the owner and in first person. */
    static boolean own(ArtsFrame f) {
        Minecraft mc = Minecraft.getInstance();
        return f.owner != null && f.owner == mc.getCameraEntity()
                && mc.options.getCameraType().isFirstPerson();
    }

    /** Horizontal unit of the owner's look; body facing when looking straight up or down. */
    private static Vec3 flatLook(ArtsFrame f) {
        // When the look is nearly vertical its horizontal length is below 1e-4 and normalising
        // would blow up, so the body facing is used instead.
        if (f.owner == null) return Vec3.ZERO;
        Vec3 look = f.owner.getViewVector(f.partial);
        double len = Math.sqrt(look.x * look.x + look.z * look.z);
        return len < 1.0e-4 ? forward(f, f.owner) : new Vec3(look.x / len, 0.0, look.z / len);
    }

    /** Fraction part in [0,1) — for band panning. */
    private static double wrap(double x) {
        return x - Math.floor(x);
    }

    // ————— CORE: ring, strike, chest —————

    // Per-point bearing and distance from the ring centre, cached per effect, and per-tongue lobe strength.
    private final double[] pointAngle = new double[64];
    private final double[] pointDist = new double[64];
    private final double[] lobe = new double[64];
    /**
     * Effect whose point bearings are cached in pointAngle and pointDist, and the frame time the
     * lobe array was last computed for; NaN never equals any time, forcing a recompute.
     */
    private ArtsVisuals.Effect lobeFor;
    private double lobeNow = Double.NaN;
    /**
     * Caps both the tongue count and the number of cached points, and must not exceed the 64-slot
     * arrays above.
     */
    private static final int MAX_TONGUES = 64;

    /**
     * Timeline: the front expands until age 22, the fire fades over ages 22 to 34, and the
     * scorched wake fades in over the first 8 ticks and out over 44 ticks after 22.
     */
    private void ring(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        double t = Math.max(0.0, f.age);
        double R = f.e.radius();
        Vec3 c = f.origin;
        Vec3 world = f.world(c);
        int seed = f.seed();
        // Progress of the expansion, 0 at cast and 1 at age 22; walls and tongues shrink by up to
        // 30% as it grows.
        double roll = Math.clamp(t / 22.0, 0.0, 1.0);
        double r = ChallengersBrand.front(t, R);
        double fade = t < 22.0 ? 1.0
                : 1.0 - ArtsGeometry.smooth((t - 22.0) / 12.0);
        double after = Math.max(0.0, t - 22.0);
        double wake = ArtsGeometry.smooth(t / 8.0)
                * (1.0 - ArtsGeometry.smooth(after / 44.0));
        // Ring resolution follows radius: r = 0 gives 16 segments, r = 5 gives 36, r = 30 gives
        // 136, capped at 110.
        int segs = (int) Math.clamp(16 + r * 4, 16, 110);

        boolean own = own(f);
        // The caster's burst is drawn before the early exit below, so it shows while the front is
        // still at the centre.
        strike(pass, v, m, f, t, seed, own);
        if (r < 0.2) return; // the front hasn't left the centre yet

        // The scorched wake behind the front, fading after the ring stops.
        switch (pass) {
            case 0 -> {
                // Wake band between 40% of the radius and 0.6 inside the front, kept at least 0.5
                // wide: r = 10 spans 4 to 9.4, r = 1 spans 0.4 to 0.9.
                shapes.groundBand(v, m, f.camera, world, r * 0.4, Math.max(r * 0.4 + 0.5, r - 0.6),
                        segs, 3, CHAR, 0.34 * wake, ArtsGeometry.hash(seed, 2), 3.0 + r * 0.3);
                // A low smoke wall rising at the full radius just after the ring stops.
                if (after > 0.0 && after < 16.0) {
                    // k runs past 1 in the last 2 ticks of the 16-tick window, so the eased height
                    // and width hold near their maximum while the alpha fades.
                    double k = after / 14.0;
                    int smoke = ArtsGeometry.shade(SMOKE, world.add(0.0, 1.0, 0.0));
                    shapes.wall(v, m, f.camera, world, R + 0.2, 0.6 * ArtsGeometry.easeOut(k),
                            0.8 + 1.4 * ArtsGeometry.easeOut(k), segs, 3, smoke, CHAR,
                            0.5 * (1.0 - ArtsGeometry.smooth(k)), f.now, seed + 21, 0.5, f.now * 0.01);
                }
            }
            case 14 -> shapes.groundBand(v, m, f.camera, world,
                    r * 0.45, Math.max(r * 0.45 + 0.5, r - 0.7), segs, 4, EMBER,
                    0.42 * wake, wrap(-f.now * 0.01 + ArtsGeometry.hash(seed, 6)), 2.0 + r * 0.45);
            default -> { }
        }
        // The wake above lasts longer than the fire; everything below depends on fade and stops
        // once it is nearly zero.
        if (fade <= 0.004) return;

        List<Vec3> points = f.e.points();
        switch (pass) {
            case 0 -> {
                // Char band just inside the front.
                shapes.groundBand(v, m, f.camera, world, Math.max(0.2, r - 2.8), r + 0.15,
                        segs, 3, CHAR, 0.55 * fade, ArtsGeometry.hash(seed, 1), 4.0 + r * 0.4);
            }
            case 3, 18 -> {
                // Fire wall on the front with flame tongues leaning outward; pass 3 draws the dark body,
                // pass 18 the bright inner layer.
                double tall = (2.6 - 1.0 * roll) * fade;
                if (pass == 3) {
                    shapes.wall(v, m, f.camera, world, r, 0.0, tall,
                            segs, 4, DEEP, RED, 0.72 * fade, f.now, seed, 0.5, f.now * 0.06);
                } else {
                    shapes.wall(v, m, f.camera, world, Math.max(0.1, r - 0.12), 0.0, tall * 0.72,
                            segs, 3, ORANGE, GOLD, 0.68 * fade, f.now, seed + 9, 0.55, f.now * 0.08);
                }
                // Tongue count follows the front: r = 1 gives 12.4, raised to 12; r = 5 gives 22;
                // r = 30 gives 82, capped at 64.
                int n = (int) Math.clamp(10 + r * 2.4, 12, MAX_TONGUES);
                // Tongues facing a point near the front grow taller.
                lobes(f, world, r, n, seed);
                boolean far = f.distance > 60.0;
                for (int i = 0; i < n; i++) {
                    int ts = seed * 11 + i * 31;
                    if (ArtsGeometry.hash(ts, 9) < 0.16) continue; // organic gaps (~1 in 6)
                    if (far && i % 2 == 1) continue; // distance LOD: every other tongue
                    // Slot angle plus up to ±0.4 of a slot of jitter; lobes() uses the identical
                    // formula, so lobe[i] belongs to this tongue.
                    double ang = (i + (ArtsGeometry.hash(ts, 1) - 0.5) * 0.8) * TAU / n;
                    double rr = r * (0.97 + 0.06 * ArtsGeometry.hash(ts, 2));
                    double gx = world.x + Math.cos(ang) * rr;
                    double gz = world.z + Math.sin(ang) * rr;
                    double gy = ChallengersBrandShapes.groundOr(gx, world.y + 1.5, gz);
                    if (Double.isNaN(gy)) continue; // no floor to grow from
                    // Example: hash 0.5 gives a base of 1.9; a full lobe multiplies it by 2.3 to
                    // about 4.4 at fade 1 and roll 0.
                    double h = (1.2 + 1.4 * ArtsGeometry.hash(ts, 3))
                            * (1.0 + 1.3 * lobe[i]) * fade * (1.0 - 0.3 * roll);
                    double w = 0.30 + 0.16 * ArtsGeometry.hash(ts, 4);
                    double lean = 0.38 + 0.20 * ArtsGeometry.hash(ts, 5);
                    double lx = Math.cos(ang) * lean; // leans outward
                    double lz = Math.sin(ang) * lean;
                    // Shapes take camera-relative coordinates, so the world ground point is
                    // shifted by the camera.
                    double x = gx - f.camera.x;
                    double y = gy - f.camera.y;
                    double z = gz - f.camera.z;
                    if (pass == 3) {
                        shapes.tongue(v, m, x, y, z, h, w, lx, lz,
                                f.now, ts, 6, 4, DEEP, RED, ORANGE, 0.66 * fade);
                    } else {
                        shapes.tongue(v, m, x, y, z, h * 0.72, w * 0.5, lx, lz,
                                f.now, ts + 1, 5, 3, ORANGE, AMBER, GOLD, 0.88 * fade);
                    }
                }
            }
            case 13 -> {
                // Glow on points the front is passing over.
                for (Vec3 p : points) {
                    // Horizontal distance only; the glow is full when the point lies on the front
                    // and gone once it is 2.5 blocks from it.
                    double pd = Math.sqrt((p.x - world.x) * (p.x - world.x) + (p.z - world.z) * (p.z - world.z));
                    double near = 1.0 - ArtsGeometry.smooth(Math.abs(pd - r) / 2.5);
                    if (near > 0.02) {
                        ArtsGeometry.glow(v, m, f.rotation, p.subtract(f.camera).add(0.0, 0.8, 0.0), 1.8, ORANGE,
                                0.45 * near * fade);
                    }
                }
            }
            case 14 -> {
                shapes.groundBand(v, m, f.camera, world, Math.max(0.0, r - 0.5), r + 0.25,
                        segs, 2, AMBER, 0.95 * fade, -f.now * 0.03, 3.0 + r * 0.5);
            }
            default -> { }
        }
    }

    /**
     * Per-tongue lobe strength: how strongly a point near the front lies in the tongue's direction
     * (cos^12 falloff). Point bearings are cached per effect; lobes are recomputed once per frame time.
     */
    private void lobes(ArtsFrame f, Vec3 world, double r, int n, int seed) {
        List<Vec3> points = f.e.points();
        // Points past the 64th are ignored, since the arrays hold no more.
        int count = Math.min(MAX_TONGUES, points.size());
        // Bearings are computed once per effect against the centre at that moment; later changes
        // to the points are not picked up.
        if (lobeFor != f.e) {
            lobeFor = f.e;
            lobeNow = Double.NaN;
            for (int p = 0; p < count; p++) {
                Vec3 q = points.get(p);
                pointAngle[p] = Math.atan2(q.z - world.z, q.x - world.x);
                pointDist[p] = Math.sqrt((q.x - world.x) * (q.x - world.x)
                        + (q.z - world.z) * (q.z - world.z));
            }
        }
        if (lobeNow == f.now) return;
        lobeNow = f.now;
        for (int i = 0; i < n; i++) {
            int ts = seed * 11 + i * 31;
            double ang = (i + (ArtsGeometry.hash(ts, 1) - 0.5) * 0.8) * TAU / n;
            double best = 0.0;
            for (int p = 0; p < count; p++) {
                // A point counts while within 4 blocks of the front radius, wider than the 2.5
                // used by the pass 13 glow.
                double near = 1.0 - ArtsGeometry.smooth(Math.abs(pointDist[p] - r) / 4.0);
                if (near <= 0.0) continue;
                double cs = Math.max(0.0, Math.cos(ang - pointAngle[p]));
                double c2 = cs * cs;
                double c4 = c2 * c2;
                best = Math.max(best, near * c4 * c4 * c4);
            }
            lobe[i] = best;
        }
    }

    /** Cast burst at the caster: chest rings, ground shockwave and flame tongues, dimmed in first person. */
    private void strike(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f, double t, int seed,
                        boolean own) {
        // The strike lasts 20 ticks, so it overlaps only the start of the ring.
        if (t > 20) return;
        Vec3 chest = chestOf(f);
        // b reaches 1 at age 9; the burst alpha falls to 0 with it, and is cut to 45% in the
        // owner's first person.
        double b = Math.clamp(t / 9.0, 0.0, 1.0);
        double burstAlpha = (1.0 - ArtsGeometry.smooth(b)) * (own ? 0.45 : 1.0);
        double shock = 1.0 - ArtsGeometry.smooth(t / 8.0);
        // Shockwave radius eases out from 0.5 to 4.0 by age 6 while its width narrows from 0.8 to
        // 0.45.
        double sr = 0.5 + 3.5 * ArtsGeometry.easeOut(Math.min(1.0, t / 6.0));
        double sw = 0.8 - 0.35 * Math.min(1.0, t / 6.0);
        // feet is the caster point in world coordinates, for ground lookups and the ground bands.
        Vec3 feet = f.world(f.caster);
        switch (pass) {
            case 0 -> {
                shapes.groundBand(v, m, f.camera, feet,
                        sr - sw, sr + sw * 0.5, 40, 2, CHAR, 0.6 * shock,
                        ArtsGeometry.hash(seed, 8), 5.0);
            }
            case 3 -> {
                ChallengersBrandShapes.torus(v, m, chest, UP,
                        0.35 + 2.6 * ArtsGeometry.easeOut(b), 0.17 * (1.0 - b) + 0.03,
                        28, 6, RED, 0.8 * burstAlpha, t * 0.2, 0.0);
            }
            case 13 -> {
                double k = 1.0 - ArtsGeometry.smooth(t / 5.0);
                // No white flash in the owner's own eyes.
                if (!own) ArtsGeometry.glow(v, m, f.rotation, chest, 1.8, WHITE_HOT, 0.8 * k);
                ArtsGeometry.glow(v, m, f.rotation, chest, 3.2, ORANGE, 0.35 * k);
            }
            case 14 -> {
                shapes.groundBand(v, m, f.camera, feet,
                        sr - sw * 0.7, sr + sw * 0.3, 40, 2, ORANGE, 0.95 * shock,
                        ArtsGeometry.hash(seed, 9), 5.0);
            }
            case 18 -> {
                ChallengersBrandShapes.torus(v, m, chest, UP,
                        0.33 + 2.5 * ArtsGeometry.easeOut(b), 0.09 * (1.0 - b) + 0.02,
                        28, 5, GOLD, burstAlpha, -t * 0.2, 0.0);
            }
            default -> { }
        }
        if (pass != 3 && pass != 18) return;
        // Tongue count is 8 plus the seed hash scaled by 5 and truncated.
        int count = 8 + (int) (ArtsGeometry.hash(seed, 40) * 5.0);
        double gy = ChallengersBrandShapes.groundAt(feet.x, feet.y + 1.0, feet.z) - f.camera.y;
        for (int i = 0; i < count; i++) {
            int ts = seed * 19 + i * 37;
            // Each tongue starts up to 2.5 ticks late, rises over 2 ticks and fades over 10 ticks
            // starting 4 ticks after its start.
            double delay = ArtsGeometry.hash(ts, 1) * 2.5;
            double env = ArtsGeometry.smooth((t - delay) / 2.0)
                    * (1.0 - ArtsGeometry.smooth((t - delay - 4.0) / 10.0));
            if (env <= 0.004) continue;
            double ang = (i + (ArtsGeometry.hash(ts, 2) - 0.5) * 0.7) * TAU / count;
            // In first person the ring of tongues is pushed 0.5 further out and drawn at 40%
            // alpha.
            double rad = 0.7 + 0.4 * ArtsGeometry.hash(ts, 3) + (own ? 0.5 : 0.0);
            double x = f.caster.x + Math.cos(ang) * rad;
            double z = f.caster.z + Math.sin(ang) * rad;
            double h = (2.4 + 1.2 * ArtsGeometry.hash(ts, 4)) * env;
            double w = 0.32 + 0.14 * ArtsGeometry.hash(ts, 5);
            double lean = 0.22 + 0.14 * ArtsGeometry.hash(ts, 6);
            double a = own ? 0.4 : 1.0;
            if (pass == 3) {
                shapes.tongue(v, m, x, gy, z, h, w, Math.cos(ang) * lean, Math.sin(ang) * lean,
                        f.now, ts, 6, 5, DEEP, RED, ORANGE, 0.7 * a);
            } else {
                shapes.tongue(v, m, x, gy, z, h * 0.74, w * 0.5, Math.cos(ang) * lean, Math.sin(ang) * lean,
                        f.now, ts + 1, 5, 4, ORANGE, AMBER, WHITE_HOT, 0.9 * a);
            }
        }
    }

    /** Small brand on the target's chest, not drawn in the target's own first-person view. */
    private void chest(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        if (f.ownView() || f.target == null) return;
        double P = f.presence, age = Math.max(0.0, f.age);
        Vec3 fwd = forward(f, f.target);
        double rx = -fwd.z, rz = fwd.x;
        Vec3 at = f.body.add(0.0, f.targetHeight * 0.68, 0.0).add(fwd.scale(f.targetWidth * 0.5 + 0.08));
        // Pulse swings between 0.7 and 1.0 with age, scaling the ring radius and glow.
        double pulse = 0.85 + 0.15 * Math.sin(age * 0.23);
        int seed = f.seed();
        switch (pass) {
            case 3 -> {
                ChallengersBrandShapes.torus(v, m, at, fwd, 0.15 * pulse, 0.036,
                        16, 4, RED, 0.8 * P, age * 0.1, 0.0);
                for (int i = 0; i < 2; i++) {
                    // Two small tongues, 0.05 either side of the centre.
                    double off = (i - 0.5) * 0.1;
                    shapes.tongue(v, m, at.x + rx * off, at.y + 0.1, at.z + rz * off,
                            0.20 + 0.08 * ArtsGeometry.hash(seed, i), 0.05, 0.0, 0.0,
                            f.now, seed + i, 4, 3, DEEP, RED, ORANGE, 0.7 * P);
                }
            }
            case 18 -> {
                ChallengersBrandShapes.torus(v, m, at, fwd, 0.15 * pulse, 0.020,
                        16, 3, GOLD, 0.9 * P, -age * 0.1, 0.0);
                for (int i = 0; i < 2; i++) {
                    double off = (i - 0.5) * 0.1;
                    shapes.tongue(v, m, at.x + rx * off, at.y + 0.1, at.z + rz * off,
                            0.15 + 0.05 * ArtsGeometry.hash(seed, i), 0.025, 0.0, 0.0,
                            f.now, seed + i + 5, 4, 3, ORANGE, AMBER, GOLD, 0.85 * P);
                }
            }
            case 13 -> {
                ArtsGeometry.glow(v, m, f.rotation, at, 0.5 * pulse, ORANGE, 0.35 * P);
            }
            default -> { }
        }
    }

    // ————— BURN: a short flame wreath on the target —————

    private void burn(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        double t = Math.max(0.0, f.age);
        double env = ArtsGeometry.smooth(t / 2.0)
                * (1.0 - ArtsGeometry.smooth((t - 4.0) / 11.0));
        if (env <= 0.004) return;
        shapes.wreath(pass, v, m, f, f.body, env, 6, 0.6, f.seed(),
                DEEP, RED, ORANGE, AMBER, WHITE_HOT);
        if (pass == 13) {
            // Glow size scales with the target's height, clamped to 0.7 to 2.0 times the base,
            // like the ignite scale.
            ArtsGeometry.glow(v, m, f.rotation, f.body.add(0.0, f.targetHeight * 0.6, 0.0),
                    1.3 * Math.clamp(f.targetHeight / 1.8, 0.7, 2.0), GOLD,
                    0.6 * (1.0 - ArtsGeometry.smooth(t / 6.0)));
        }
    }

    // ————— YANK: the lash from caster to target and the flame path —————

    private static boolean flier(ArtsFrame f) {
        return f.e.vector().lengthSqr() > 2.0;
    }

    /**
     * Points 0 and 1 are the path's start and end in world space; point 2, when present, stands in
     * for the caster.
     */
    private void yank(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        double t = Math.max(0.0, f.age);
        List<Vec3> pts = f.e.points();
        if (pts.size() < 2) return;
        int seed = f.seed();
        Vec3 bodyChest = f.body.add(0.0, f.targetHeight * 0.6, 0.0);
        // Without a known owner, the lash starts at the third synced point when there is one.
        Vec3 casterChest = f.owner != null ? chestOf(f)
                : (pts.size() > 2 ? pts.get(2).subtract(f.camera) : bodyChest);
        // The lash lives 15 ticks: its sag eases from 1.3 to 0 by age 4, its reach retracts over
        // ages 5 to 14, and its alpha fades over ages 11 to 15.
        if (t < 15.0 && (pass == 3 || pass == 18 || pass == 13)) {
            double sag = 1.3 * (1.0 - ArtsGeometry.easeOut(t / 4.0));
            double gone = ArtsGeometry.smooth((t - 5.0) / 9.0);
            double solid = 1.0 - ArtsGeometry.smooth((t - 11.0) / 4.0);
            lashAlong(pass, v, m, f, casterChest, bodyChest, sag,
                    (1.0 - gone), t, solid, seed);
        }
        // The yank path lights up over a fixed span of 4 ticks.
        path(pass, v, m, f, pts.get(0), pts.get(1), flier(f), t,
                4.0, seed);
        // Wreath on the target rises from age 1 and fades over 10 ticks from age 6.
        double env = ArtsGeometry.smooth((t - 1.0) / 2.0)
                * (1.0 - ArtsGeometry.smooth((t - 6.0) / 10.0));
        shapes.wreath(pass, v, m, f, f.body, env, 5, 0.75, seed + 1,
                DEEP, RED, ORANGE, AMBER, WHITE_HOT);
        if (pass == 13 && t < 8.0) {
            ArtsGeometry.glow(v, m, f.rotation, bodyChest, 1.5, GOLD,
                    0.7 * (1.0 - ArtsGeometry.smooth(t / 8.0)));
        }
    }

    /**
     * A sagging, tapered lash from {@code from} toward {@code to}, drawn out to {@code reach} of the way,
     * with a travelling wiggle that dies down over time.
     */
    private void lashAlong(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f,
                           Vec3 from, Vec3 to, double sag, double reach, double t,
                           double alpha, int seed) {
        // Nothing is drawn once the lash has retracted to 2% or faded out, and the scratch list is
        // left untouched.
        if (reach <= 0.02 || alpha <= 0.004) return;
        lash.clear();
        Vec3 dir = to.subtract(from);
        Vec3 side = dir.cross(UP);
        // A vertical lash has no horizontal cross product with up, so the wiggle falls back to the
        // X axis.
        side = side.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : side.normalize();
        // 10 segments give 11 points, from the start to reach along the full span.
        int n = 10;
        for (int i = 0; i <= n; i++) {
            double s = reach * i / n;
            // Travelling wave, strongest mid-span, fading out over time.
            double wiggle = Math.sin(s * Math.PI * 3.0 + t * 0.9 + ArtsGeometry.hash(seed, 2) * 6.0)
                    * 0.12 * Math.sin(Math.PI * s) * (1.0 - ArtsGeometry.smooth(t / 8.0));
            // The sag uses the fraction of the full span, so a half-drawn lash ends at its deepest
            // dip.
            lash.add(from.add(dir.scale(s)).add(0.0, -sag * Math.sin(Math.PI * s), 0.0)
                    .add(side.scale(wiggle)));
        }
        if (pass == 3) {
            // The outer tube tapers from 0.08 at the start to 0.048 at the tip.
            ArtsGeometry.tube(v, m, lash, 5, s -> 0.08 * (1.0 - 0.4 * s),
                    s -> 0.8 * alpha, RED, wrap(f.now * 0.2), 2.0);
        } else if (pass == 18) {
            ArtsGeometry.tube(v, m, lash, 4, s -> 0.045 * (1.0 - 0.3 * s),
                    s -> 0.95 * alpha, GOLD, wrap(-f.now * 0.3), 2.0);
        } else if (pass == 13) { // glow at the lash's leading end
            ArtsGeometry.glow(v, m, f.rotation, lash.get(lash.size() - 1), 0.55, AMBER, 0.8 * alpha);
        }
    }

    /**
     * The flame path from {@code from} to {@code to}, lighting up progressively over {@code span}.
     * Airborne: a trail of tongues plus a ribbon. Grounded: scorch decals and tongues on both sides,
     * only where there is floor close below.
     */
    private void path(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f, Vec3 from, Vec3 to,
                      boolean flier, double t, double span, int seed) {
        // Only passes 0, 3, 14 and 18 draw a path; airborne paths skip 0, grounded ones skip 14.
        if (pass != 0 && pass != 3
                && pass != 18 && pass != 14) return;
        double dx = to.x - from.x;
        double dy = to.y - from.y;
        double dz = to.z - from.z;
        // Grounded paths measure horizontal length only; (fx, fz) is the horizontal heading,
        // defaulting to +Z when the path is vertical, and (rx, rz) is its sideways axis.
        double d = flier ? Math.sqrt(dx * dx + dy * dy + dz * dz)
                : Math.sqrt(dx * dx + dz * dz);
        if (d < 0.2) return;
        double hx = Math.sqrt(dx * dx + dz * dz);
        double fx = hx < 1.0e-4 ? 0.0 : dx / hx;
        double fz = hx < 1.0e-4 ? 1.0 : dz / hx;
        double rx = -fz, rz = fx;

        if (flier) {
            if (pass == 0) return; // no ground marks for an airborne path
            // Tongue spacing is about 0.55 blocks: d = 3 gives 5 steps, clamped to 3 to 9.
            int steps = Math.clamp(Math.round(d / 0.55), 3, 9);
            double lift = f.targetHeight * 0.45;
            if (pass == 14) {
                // A ribbon growing along the path, fading out after the path is fully lit.
                lash.clear();
                // The ribbon grows along the path over span ticks, e.g. half way at age 2 when
                // span is 4, then fades 6 ticks after it completes.
                double reach = Math.clamp(t / Math.max(1.0, span), 0.0, 1.0);
                double a = 1.0 - ArtsGeometry.smooth((t - span - 6.0) / 10.0);
                if (reach < 0.05 || a <= 0.004) return;
                for (int i = 0; i <= 7; i++) {
                    double s = reach * i / 7.0;
                    lash.add(new Vec3(from.x + dx * s - f.camera.x,
                            from.y + dy * s + lift - f.camera.y,
                            from.z + dz * s - f.camera.z));
                }
                ArtsGeometry.ribbon(v, m, lash, s -> 0.2 * (0.35 + 0.65 * s),
                        s -> ArtsGeometry.smooth(s / 0.30) * 0.85 * a, AMBER,
                        wrap(f.now * 0.2 + ArtsGeometry.hash(seed, 4)), 1.0);
                return;
            }
            for (int i = 0; i <= steps; i++) {
                double s = (double) i / steps;
                // Each step lights s times span ticks after the start, so the last one lights at
                // age span; it fades 8 ticks after lighting.
                double lit = t - s * span;
                double a = ArtsGeometry.smooth(lit / 1.5)
                        * (1.0 - ArtsGeometry.smooth((lit - 8.0) / 8.0));
                if (a <= 0.01) continue;
                int ps = seed * 3 + i * 17;
                double x = from.x + dx * s - f.camera.x;
                double y = from.y + dy * s + lift - 0.2 - f.camera.y;
                double z = from.z + dz * s - f.camera.z;
                double hgt = (0.35 + 0.30 * ArtsGeometry.hash(ps, 1)) * (1.0 - 0.35 * s);
                double wid = 0.12;
                // Tongues lean backward along the path.
                if (pass == 3) {
                    shapes.tongue(v, m, x, y, z, hgt, wid, -fx * 0.6, -fz * 0.6,
                            f.now, ps, 4, 3, DEEP, RED, ORANGE, 0.7 * a);
                } else if (pass == 18) {
                    shapes.tongue(v, m, x, y, z, hgt * 0.75, wid * 0.5, -fx * 0.6, -fz * 0.6,
                            f.now, ps + 1, 4, 3, ORANGE, AMBER, GOLD, 0.85 * a);
                }
            }
            return;
        }
        if (pass == 14) return;
        // Grounded spacing is about 0.45 blocks: d = 5 gives 11 steps, clamped to 2 to 12; the
        // outer loop draws one row on each side.
        int steps = Math.clamp(Math.round(d / 0.45), 2, 12);
        for (int side = -1; side <= 1; side += 2) {
            for (int i = 0; i <= steps; i++) {
                double s = (double) i / steps;
                double lit = t - s * span;
                double a = ArtsGeometry.smooth(lit / 1.5)
                        * (1.0 - ArtsGeometry.smooth((lit - 12.0) / 8.0));
                if (a <= 0.01) continue;
                int ps = seed * 3 + i * 17 + side * 5;
                // Side offset widens with the target, e.g. width 0.6 puts each row 0.27 from the
                // centre line.
                double off = side * (0.18 + f.targetWidth * 0.15);
                double x = from.x + dx * s + rx * off;
                double z = from.z + dz * s + rz * off;
                double baseY = from.y + dy * s;
                // Only where there is floor, and not too far below the path.
                double gy = ChallengersBrandShapes.groundOr(x, baseY + 1.0, z);
                // Steps with no floor, or floor more than 1.2 below the path line, are skipped.
                if (Double.isNaN(gy) || baseY - gy > 1.2) continue;
                if (pass == 0) {
                    // Decals are turned to the path heading.
                    ChallengersBrandShapes.decal(v, m, f.camera, x, gy, z,
                            Math.atan2(-fx, fz), 0.6, 0.20, CHAR, 0.6 * a, ps);
                } else {
                    double hgt = (0.30 + 0.25 * ArtsGeometry.hash(ps, 1)) * (1.0 - 0.4 * s);
                    double wid = 0.10;
                    if (pass == 3) {
                        shapes.tongue(v, m, x - f.camera.x, gy - f.camera.y, z - f.camera.z, hgt, wid,
                                -fx * 0.3, -fz * 0.3, f.now, ps, 4, 3, DEEP, RED, ORANGE, 0.7 * a);
                    } else {
                        shapes.tongue(v, m, x - f.camera.x, gy - f.camera.y, z - f.camera.z, hgt * 0.75, wid * 0.5,
                                -fx * 0.3, -fz * 0.3, f.now, ps + 1, 4, 3, ORANGE, AMBER, GOLD, 0.85 * a);
                    }
                }
            }
        }
    }

    // ————— DRAG: the lash from the contact point to the target, the path and the closing wreath —————

    private void drag(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        double t = Math.max(0.0, f.age);
        List<Vec3> pts = f.e.points();
        if (pts.size() < 3) return;
        int seed = f.seed();
        Vec3 from = pts.get(0);
        Vec3 goal = pts.get(1);
        Vec3 contact = pts.get(2);
        boolean flier = flier(f);
        double dx = goal.x - from.x;
        double dy = goal.y - from.y;
        double dz = goal.z - from.z;
        double d = flier ? Math.sqrt(dx * dx + dy * dy + dz * dz)
                : Math.sqrt(dx * dx + dz * dz);
        // Path duration grows with its length.
        double span = Math.max(1.0, Math.ceil(d / 1.5));
        double P = f.presence;
        if (pass == 3 || pass == 18 || pass == 13) {
            // The lash starts 1.7 above the ground at the contact point, camera-relative, and ends
            // 0.35 above the target's head.
            Vec3 wall = new Vec3(contact.x - f.camera.x,
                    ChallengersBrandShapes.groundAt(contact.x, contact.y + 1.5, contact.z) + 1.7 - f.camera.y,
                    contact.z - f.camera.z);
            Vec3 crest = f.body.add(0.0, f.targetHeight + 0.35, 0.0);
            // The lash snaps out over 1.5 ticks, retracts from span + 2 over 8 ticks, and its
            // alpha fades from span + 7 over 4.
            double snap = ArtsGeometry.smooth(t / 1.5);
            double gone = ArtsGeometry.smooth((t - span - 2.0) / 8.0);
            double sag = 0.9 * (1.0 - ArtsGeometry.easeOut(t / 3.0)) + 0.25 * gone;
            lashAlong(pass, v, m, f, wall, crest, sag, (1.0 - gone) * snap, t,
                    P * (1.0 - ArtsGeometry.smooth((t - span - 7.0) / 4.0)), seed);
            if (pass == 13 && t < 4.0) {
                ArtsGeometry.glow(v, m, f.rotation, wall, 1.1, GOLD,
                        0.7 * (1.0 - ArtsGeometry.smooth(t / 4.0)) * P);
            }
        }
        path(pass, v, m, f, from, goal, flier, t, span, seed);
        // The closing wreath is timed around arrival, rising from span - 1 and fading from span +
        // 3 over 9 ticks.
        double env = ArtsGeometry.smooth((t - span + 1.0) / 2.0)
                * (1.0 - ArtsGeometry.smooth((t - span - 3.0) / 9.0));
        shapes.wreath(pass, v, m, f, f.body, env * P, 6, 0.85, seed + 7,
                DEEP, RED, ORANGE, AMBER, WHITE_HOT);
        if (pass == 13 && env > 0.01) {
            ArtsGeometry.glow(v, m, f.rotation, f.body.add(0.0, f.targetHeight * 0.5, 0.0), 1.6, ORANGE,
                    0.45 * env * P);
        }
    }

    // ————— THROWN: a line of flames across the landing point —————

    /** A row of flame tongues across the throw direction at the landing point, leaning along it. */
    private void thrown(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        double t = Math.max(0.0, f.age);
        double env = ArtsGeometry.smooth(t / 2.0)
                * (1.0 - ArtsGeometry.smooth((t - 5.0) / 12.0));
        if (env <= 0.004) return;

        Vec3 at = f.origin;
        Vec3 in = f.e.vector();
        if (pass == 13) {
            ArtsGeometry.glow(v, m, f.rotation, at.add(0, 1.2, 0), 2.4, GOLD,
                    0.7 * (1.0 - ArtsGeometry.smooth(t / 7.0)));
            return;
        }
        Vec3 world = f.world(at);
        // The six tongues are spread from -0.9 to +0.9 along this perpendicular, each jittered by
        // up to ±0.15.
        double tx = -in.z, tz = in.x; // perpendicular to the throw
        int seed = f.seed();
        for (int i = 0; i < 6; i++) {
            int ts = seed * 9 + i * 19;
            double along = (i / 5.0 - 0.5) * 1.8 + (ArtsGeometry.hash(ts, 1) - 0.5) * 0.3;
            double gx = world.x + tx * along, gz = world.z + tz * along;
            double gy = ChallengersBrandShapes.groundAt(gx, world.y + 1.0, gz);
            // Outer tongues are shorter: at along = 0.9 the height factor is 0.65.
            double hgt = (2.2 + 1.4 * ArtsGeometry.hash(ts, 2)) * env * (1.0 - 0.35 * Math.abs(along) / 0.9);
            double wid = 0.35 + 0.15 * ArtsGeometry.hash(ts, 3);
            double x = gx - f.camera.x, y = gy - f.camera.y, z = gz - f.camera.z;
            if (pass == 3) {
                shapes.tongue(v, m, x, y, z, hgt, wid, in.x * 0.35, in.z * 0.35,
                        f.now, ts, 5, 4, DEEP, RED, ORANGE, 0.7);
            } else if (pass == 18) {
                shapes.tongue(v, m, x, y, z, hgt * 0.72, wid * 0.5, in.x * 0.35, in.z * 0.35,
                        f.now, ts + 1, 4, 3, ORANGE, AMBER, WHITE_HOT, 0.9);
            }
        }
    }

    // ————— WIND-UP: rings and flames gathering at the caster's chest while charging —————

    private void windUp(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        // Without an owner there is no chest to anchor to; k grows the flames and inner ring over
        // the first 8 ticks of charging.
        if (f.owner == null) return;
        double k = ArtsGeometry.smooth(f.age / 8.0);
        double alpha = f.presence;
        Vec3 fwd = CastBody.forward(f, f.owner);
        // Anchor half a block below the head, slightly in front.
        Vec3 chest = CastBody.head(f, f.owner).add(0.0, -0.5, 0.0)
                .add(fwd.scale(0.22));
        Vec3 right = new Vec3(-fwd.z, 0.0, fwd.x);
        if (pass == 14) {
            ArtsGeometry.ring(v, m, chest, fwd, 0.22 + 0.08 * k, 0.045, 24, GOLD, 0.9 * alpha,
                    f.now * 0.1, 3.0);
            ArtsGeometry.ring(v, m, chest, fwd, 0.10 * k, 0.03, 16, AMBER, 0.8 * alpha,
                    -f.now * 0.2, 2.0);
        } else if (pass == 3 || pass == 18) {
            for (int i = 0; i < 5; i++) {
                // s runs -1 to 1, so the five bases spread ±0.22 sideways and each tip splays a
                // further ±0.25 and tilts back by 0.05.
                double s = (i - 2) / 2.0;
                Vec3 base = chest.add(right.scale(s * 0.22));
                double h = (0.35 + 0.25 * ArtsGeometry.hash(f.seed(), i)
                        + 0.08 * Math.sin(f.now * 0.9 + i * 1.3)) * k;
                Vec3 tip = base.add(right.scale(s * 0.25)).add(0, h, 0).add(fwd.scale(-0.05));
                if (pass == 3) {
                    ArtsGeometry.spindle(v, m, base, tip, 0.08 * k, 0.30, 5, f.now * 0.15 + i,
                            i % 2 == 0 ? ORANGE : RED, 0.85 * alpha);
                } else {
                    // The inner spindle is 30% shorter and half as thick.
                    ArtsGeometry.spindle(v, m, base, tip.add(0, -h * 0.3, 0), 0.04 * k, 0.30, 5,
                            f.now * 0.15 + i, GOLD, 0.8 * alpha);
                }
            }
        }
    }
}
