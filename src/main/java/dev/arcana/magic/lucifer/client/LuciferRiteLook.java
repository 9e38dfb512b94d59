package dev.arcana.magic.lucifer.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.magic.arts.client.ArtsClient;
import dev.arcana.magic.arts.client.ArtsFrame;
import dev.arcana.magic.arts.client.ArtsGeometry;
import dev.arcana.magic.arts.client.ArtsLook;
import dev.arcana.magic.lucifer.LuciferSummoning;

import java.util.ArrayList;

import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;

import org.joml.Matrix4f;

/**
 * Client look of the Rite: a star grows over the caster, turns red, falls onto the impact point
 * and sinks into the ground, leaving cracks, shock rings, flames and a vortex behind.
 */
@EventBusSubscriber(modid = "arcana", value = Dist.CLIENT)
public final class LuciferRiteLook implements ArtsLook {

    // ── Palette ───────────────────────────────────────────────────────────────
    // Packed RGB ints, so they can be mixed directly.
    static final int CORE = 0xFFF6E6;    // near-white heart
    static final int PALE = 0xFFE4A0;    // pale yellow
    static final int GOLD = 0xFFC255;    // gold
    static final int CRIMSON = 0xD01E36; // crimson
    static final int BLOOD = 0x9A0C22;   // dark red
    static final int EMBER = 0xFF6A2E;   // orange ember
    static final int HELL = 0xFF4A1C;    // bright red
    static final int SCORCH = 0x3A080C;  // scorched ground under the cracks

    // ── Timeline (ticks of age) ───────────────────────────────────────────────
    static final int RISE = 140;   // the star grows and drifts
    static final int TURN = 50;    // after the rise: the star shakes and reddens
    static final int PLUNGE = 26;  // length of the fall
    static final int SINK = 44;    // length of the sinking after impact
    static final int FALL = 190;   // the fall begins
    static final int LAND = 216;   // impact: bloom, shock rings, fissures

    private static final int MOTES = 46;
    private static final int EMBERS = 36;
    private static final int CRACKS = 7;
    private static final int TONGUES = 9;
    private static final int SPIRALS = 4;

    private static final Vec3 UP = new Vec3(0, 1, 0);
    // Fourteen ray directions: the six axis directions, then the eight diagonals. Built once.
    private static final Vec3[] RAYS = new Vec3[14];
    static {
        int i = 0;
        for (Vec3 axis : new Vec3[]{new Vec3(1, 0, 0), new Vec3(0, 1, 0), new Vec3(0, 0, 1)}) {
            RAYS[i++] = axis;
            RAYS[i++] = axis.reverse();
        }
        // the eight diagonals
        for (int sx = -1; sx <= 1; sx += 2) for (int sy = -1; sy <= 1; sy += 2)
            for (int sz = -1; sz <= 1; sz += 2)
                RAYS[i++] = new Vec3(sx, sy, sz).normalize();
    }

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        // Registers this look under id 975.
        event.enqueueWork(() -> ArtsClient.look(975, new LuciferRiteLook()));
    }

    // The render passes this look draws into.
    @Override
    public int passes(ArtsFrame f) {
        return ArtsGeometry.mask(1, 2, 20, 14, 18, 13);
    }

    // Fade length used by the arts renderer.
    @Override
    public int fade() {
        return 12;
    }

    // ── The star's path ───────────────────────────────────────────────────────

    /** Where the star is at {@code age}. */
    private static Vec3 at(Vec3 o, Vec3 ramMouth, Vec3 impactTop, double age, int seed) {
        Vec3 p = LuciferSummoning.star(o, ramMouth, impactTop, age);
        if (age < RISE) {
            // A small seeded wander that swells and settles over the rise.
            double cam = Math.sin(Math.PI * Math.clamp(age / RISE, 0, 1));
            p = p.add(
                    ArtsGeometry.noise(age * 0.035, seed + 11) * 0.55 * cam,
                    ArtsGeometry.noise(age * 0.05, seed + 12) * 0.20 * cam,
                    ArtsGeometry.noise(age * 0.035, seed + 13) * 0.55 * cam);
        } else if (age < FALL) {
            // A growing, fast shiver while the star turns.
            double tremor = 0.10 * ArtsGeometry.smooth((age - RISE) / TURN * 1.5);
            p = p.add(
                    ArtsGeometry.noise(age * 0.9, seed + 14) * tremor,
                    ArtsGeometry.noise(age * 0.9, seed + 15) * tremor * 0.6,
                    ArtsGeometry.noise(age * 0.9, seed + 16) * tremor);
        }
        return p;
    }

    /** 0→1 as the star turns red, over the 40 ticks after the rise. */
    private static double red(double age) {
        return ArtsGeometry.smooth((age - RISE) / 40.0);
    }

    /** 0→1 over the fall. */
    private static double falling(double age) {
        return Math.clamp((age - FALL) / (double) PLUNGE, 0, 1);
    }

    /** 0→1 over the sinking after impact. */
    private static double sinking(double age) {
        return Math.clamp((age - LAND) / (double) SINK, 0, 1);
    }

    /**
     * The star's size: grows over the rise, swells as it reddens, shrinks a little while falling
     * and down to nothing while sinking.
     */
    private static double scale(double age) {
        // The easeOut over 8 ticks pops the star in from nothing; after that it grows from 0.45
        // toward about 5.95 across the rise.
        double s = (0.45 + 5.5 * ArtsGeometry.smooth(age / RISE)) * ArtsGeometry.easeOut(age / 8.0);
        s *= 1.0 + 0.3 * red(age);
        if (age > FALL) s *= 1.0 - 0.25 * falling(age);
        // The exponent below 1 keeps the star larger for most of the sinking and then drops it to
        // exactly 0 at LAND + SINK, where the star and halo stop drawing.
        if (age > LAND) s *= Math.pow(1.0 - sinking(age), 0.7);
        return s;
    }

    /**
     * Rotation in radians: steady during the rise, speeding up through the turn, and fast while
     * falling.
     */
    private static double spin(double age) {
        double angle = Math.min(age, RISE) * 0.03;
        if (age > RISE) {
            double tt = Math.min(age, FALL) - RISE;
            // The spin rate climbs from 0.03 to 0.14 radians per tick over the turn. Capping tt at
            // FALL keeps the angle built up during the turn, and the fall then adds a steady 0.20
            // radians per tick on top of it.
            angle += 0.03 * tt + 0.055 * tt * tt / (double) TURN;
        }
        if (age > FALL) {
            // The falling star spins fast.
            angle += (age - FALL) * 0.20;
        }
        return angle;
    }

    // ── Geometry ──────────────────────────────────────────────────────────────

    @Override
    public void draw(int pass, VertexConsumer v, Matrix4f pose, ArtsFrame f) {
        double alpha = f.presence;
        // Nothing is drawn once presence falls to 0.01 or below, which saves every pass while the
        // look fades out.
        if (alpha <= 0.01) return;
        double age = f.age;
        int seed = f.seed();
        Vec3 o = f.origin;
        Vec3 ramMouth = o.add(f.e.vector());
        // The impact point in world space: the first marked point, or thirty blocks below the
        // apex when none is given.
        Vec3 impactWorld = f.e.points().isEmpty()
                ? ramMouth.add(f.camera).subtract(0, 30, 0)
                : f.e.points().get(0);
        // Fissures, tongues and the ground disc take impactWorld, because they sample the ground
        // and subtract the camera themselves; everything else uses the camera-relative impact.
        Vec3 impact = impactWorld.subtract(f.camera);
        Vec3 star = at(o, ramMouth, impact, age, seed);

        switch (pass) {
            case 1 -> star(v, pose, f, star, age, true, alpha);                 // the star's body
            // Effects gated on LAND only start at impact; before that, since = age - LAND is
            // negative and their ramps would misbehave.
            case 2 -> { if (age >= LAND) { fissure(v, pose, f, impactWorld, age, alpha, true); shockBody(v, pose, f, impact, age, alpha); } }
            case 13 -> { halo(v, pose, f, star, age, alpha); motes(v, pose, f, o, ramMouth, impact, age, alpha); if (age >= LAND) burst(v, pose, f, impact, impactWorld, age, alpha); }
            case 14 -> {                                                        // thread, trail, rings
                thread(v, pose, f, o, star, age, alpha);
                trail(v, pose, f, o, ramMouth, impact, age, alpha);
                rings(v, pose, f, o, ramMouth, impact, star, age, alpha);
                if (age >= LAND) { shock(v, pose, f, impact, age, alpha); fissure(v, pose, f, impactWorld, age, alpha, false); vortex(v, pose, f, impact, age, alpha); }
            }
            case 18 -> { if (age >= LAND) tongues(v, pose, f, impactWorld, age, alpha); }   // the wound's fire
            case 20 -> star(v, pose, f, star, age, false, alpha);               // the star's bright core
            default -> {}
        }
    }

    /**
     * The star: fourteen ray spindles, the six axis rays longer than the eight diagonals, turning
     * from gold to red. The bright pass adds a heart shell. While falling, the rays bend upward
     * into tails and a vertical streak rises behind the star.
     *
     * @param body true for the body pass, false for the bright pass
     */
    private static void star(VertexConsumer v, Matrix4f pose, ArtsFrame f,
                             Vec3 c, double age, boolean body, double alpha) {
        double s = scale(age);
        if (s <= 0.02) return;
        int seed = f.seed();
        double red = red(age);
        // How far the rays have swept upward into tails during the fall.
        double up = age >= FALL ? ArtsGeometry.smooth(falling(age) * 2.5) : 0.0;

        Vec3 drift = new Vec3(ArtsGeometry.hash(seed, 1) - 0.5, 1.0,
                ArtsGeometry.hash(seed, 2) - 0.5).normalize();
        double twist = spin(age) + ArtsGeometry.hash(seed, 3) * 6.28;
        double yaw = 0.40 + 0.50 * ArtsGeometry.hash(seed, 4);
        Vec3 wave = new Vec3(1, 0, ArtsGeometry.hash(seed, 7) - 0.5).normalize();

        for (int i = 0; i < RAYS.length; i++) {
            boolean critical = i < 6;
            Vec3 ray = ArtsGeometry.rotate(RAYS[i], wave, yaw);
            ray = ArtsGeometry.rotate(ray, drift, twist);
            double sz = s * (critical ? 1.0 : 0.46);
            // each ray breathes on its own phase
            sz *= 1.0 + 0.16 * Math.sin(age * (0.17 + 0.05 * ArtsGeometry.hash(seed, 20 + i))
                    + ArtsGeometry.hash(seed, 40 + i) * 6.28);
            // as the star reddens, the rays flare with noise
            sz *= 1.0 + 0.45 * red * Math.max(0, ArtsGeometry.noise(age * 0.5, seed + 60 + i));
            if (up > 0.0) {
                // While falling the rays bend upward and stretch into tails...
                ray = ray.add(UP.scale(2.4 * up)).normalize();
                sz *= 1.0 + 1.2 * up * (critical ? 1.0 : 0.5);
                // ...and shrink away as the star sinks
                sz *= 1.0 - 0.8 * ArtsGeometry.smooth(sinking(age) * 2.5);
            }

            // Each ray reddens on its own delay of up to 0.4 of the red ramp, so the colour creeps
            // over the star ray by ray rather than all at once.
            double r = ArtsGeometry.smooth((red - 0.4 * ArtsGeometry.hash(seed, 80 + i)) / 0.6);
            // There is a width floor of half a block of scale, so rays stay visible while the star
            // is still small.
            double width = (critical ? 0.09 : 0.06) * Math.max(0.5, s);
            // each ray starts slightly behind the centre
            Vec3 base = c.subtract(ray.scale(sz * 0.12));
            Vec3 tip = c.add(ray.scale(sz));
            if (body) {
                ArtsGeometry.spindle(v, pose, base, tip, width, 0.28, 4, twist + i,
                        ArtsGeometry.mix(critical ? GOLD : PALE, BLOOD, r), 0.85 * alpha);
            } else {
                ArtsGeometry.spindle(v, pose, base, c.add(ray.scale(sz * 0.82)), width * 0.5, 0.30, 4, twist + i,
                        ArtsGeometry.mix(CORE, HELL, r), 0.95 * alpha);
            }
        }

        // A vertical streak rising behind the falling star, shrinking away as it sinks.
        double sink = falling(age);
        // Both the streak and the ray tails are gone once 40% of the sinking has passed.
        double figure = 1.0 - ArtsGeometry.smooth(sinking(age) * 2.5);
        if (body) {
            if (up > 0.0 && figure > 0.01) {
                ArtsGeometry.spindle(v, pose, c.add(0, -0.35 * s, 0), c.add(0, (1.8 + 2.2 * sink) * s * figure, 0),
                        0.30 * s, 0.18, 6, twist, ArtsGeometry.mix(GOLD, BLOOD, red), 0.8 * alpha * up);
            }
            return;
        }
        double heart = ArtsGeometry.smooth(red * 1.8);
        ArtsGeometry.shell(v, pose, c, 0.20 * s, 6, 10, ArtsGeometry.mix(CORE, HELL, heart),
                0.9 * alpha, age * 0.02, 1.0, 0.0, 1.0, 0.0, Math.PI, null);
        if (up > 0.0) {
            // The bright streak grows longer as the fall goes on.
            if (figure > 0.01) {
                ArtsGeometry.spindle(v, pose, c.add(0, -0.25 * s, 0), c.add(0, (1.3 + 1.6 * sink) * s * figure, 0),
                        0.14 * s, 0.15, 6, twist, ArtsGeometry.mix(CORE, EMBER, red), 0.9 * alpha * up);
            }
        }

    }

    // ── First: the thread ─────────────────────────────────────────────────────

    /** A pale thread from the caster to the star, fading over the first 30 ticks. */
    private static void thread(VertexConsumer v, Matrix4f pose, ArtsFrame f,
                               Vec3 origin, Vec3 star, double age, double alpha) {
        double life = 1.0 - ArtsGeometry.smooth(age / 30.0);
        if (life <= 0) return;
        ArrayList<Vec3> pts = new ArrayList<>(12);
        for (int i = 0; i <= 11; i++) {
            double u = i / 11.0;
            Vec3 p = ArtsGeometry.lerp(origin, star, u);
            // the thread sags in the middle and straightens as it fades
            p = p.add(0, -0.25 * Math.sin(Math.PI * u) * life, 0);
            pts.add(p);
        }
        ArtsGeometry.ribbon(v, pose, pts,
                t -> (0.035 + 0.020 * (1.0 - t)) * life,
                t -> 0.70 * alpha * life * (0.4 + 0.6 * t), PALE, -f.now * 0.05, 2);
    }

    // ── The trail ─────────────────────────────────────────────────────────────

    /** The star's own recent path, sampled backward in time; tighter and wider once it falls. */
    private static void trail(VertexConsumer v, Matrix4f pose, ArtsFrame f, Vec3 origin, Vec3 ramMouth, Vec3 impactTop,
                              double age, double alpha) {
        double fading = alpha * (1.0 - ArtsGeometry.smooth((age - LAND) / 22.0));
        if (fading <= 0.01) return;
        boolean onRecord = age >= FALL;
        double stepBack = onRecord ? 0.5 : 2.0;
        int count = 18;
        // Size is frozen at LAND, so the trail keeps its impact width while it fades over the 22
        // ticks after impact instead of shrinking with the sinking star.
        double s = scale(Math.min(age, LAND));
        double width = onRecord ? 0.25 * Math.max(0.5, s) : 0.12 * s;
        ArrayList<Vec3> pts = new ArrayList<>(count);
        for (int i = 0; i <= count - 1; i++) {
            // Samples run backward in time, clamped at age 0; before the fall they are 2 ticks
            // apart (18 points span 34 ticks), from the fall on 0.5 apart (8.5 ticks), so the
            // ribbon tightens onto the plunge.
            pts.add(at(origin, ramMouth, impactTop, Math.max(0, age - i * stepBack), f.seed()));
        }
        int color = ArtsGeometry.mix(PALE, CRIMSON, red(age));
        ArtsGeometry.ribbon(v, pose, pts,
                t -> width * Math.pow(1.0 - t, 1.1),
                t -> (onRecord ? 0.85 : 0.60) * fading * (1.0 - t), color, -f.now * 0.08, 2);
        // Once the star is falling a wider, fainter ember ribbon is laid under the main trail.
        if (onRecord) {
            ArtsGeometry.ribbon(v, pose, pts,
                    t -> 2.0 * width * Math.pow(1.0 - t, 0.9),
                    t -> 0.30 * fading * (1.0 - t), EMBER, -f.now * 0.05, 1);
        }
    }

    // ── Rings ─────────────────────────────────────────────────────────────────

    /**
     * The normal of ring {@code j}'s plane: tilted off the vertical and slowly turning, the two
     * rings in opposite senses.
     */
    private static Vec3 ringPlane(int seed, int j, double age) {
        Vec3 tilt = new Vec3(1, 0, ArtsGeometry.hash(seed, 925 + j) - 0.5).normalize();
        Vec3 n = ArtsGeometry.rotate(UP, tilt, 0.5 + 0.7 * ArtsGeometry.hash(seed, 920 + j) + j * 0.9);
        return ArtsGeometry.rotate(n, UP, age * (0.012 + 0.020 * ArtsGeometry.hash(seed, 930 + j))
                * (j == 0 ? 1 : -1) + ArtsGeometry.hash(seed, 935 + j) * 6.28);
    }

    /** When ring {@code j} breaks away from the star, partway through the turn. */
    private static double thrown(int seed, int j) {
        // With TURN 50 this is RISE plus 25 to 28 ticks for ring 0 and 32 to 35 for ring 1; both
        // fall before FALL at 190, so the rings are gone before the plunge.
        return RISE + TURN * (0.5 + 0.14 * j + 0.06 * ArtsGeometry.hash(seed, 900 + j));
    }

    private static void rings(VertexConsumer v, Matrix4f pose, ArtsFrame f, Vec3 o, Vec3 ramMouth, Vec3 impactTop,
                              Vec3 star, double age, double alpha) {
        int seed = f.seed();
        // two rings circle the star, then break away and expand where they were thrown
        for (int j = 0; j < 2; j++) {
            double take = thrown(seed, j);
            if (age < take) {
                // The rings fade in one after another: ring 0 from tick 12 and ring 1 from tick
                // 22, each over 24 ticks.
                double grow = ArtsGeometry.smooth((age - 12 - 10 * j) / 24.0);
                double s = scale(age);
                ArtsGeometry.ring(v, pose, star, ringPlane(seed, j, age), 1.35 * s, 0.05 + 0.05 * s, 72,
                        ArtsGeometry.mix(GOLD, CRIMSON, red(age)), 0.75 * alpha * grow,
                        age * 0.02, 4);
            } else {
                double life = 16 + 6 * ArtsGeometry.hash(seed, 910 + j);
                double u = (age - take) / life;
                if (u > 1.0) continue;
                // Size is taken at the throw time, so the ring's growth no longer follows the
                // star's later swelling.
                double s = scale(take);
                double radius = 1.35 * s + (6.0 + 4.0 * ArtsGeometry.hash(seed, 940 + j)) * (0.4 + 0.2 * s) * ArtsGeometry.easeOut(u);
                // After a ring breaks away it stays centred where the star was at the moment it
                // was thrown, with its plane frozen at that moment, so it expands in place while
                // the star moves on.
                ArtsGeometry.ring(v, pose, at(o, ramMouth, impactTop, take, seed), ringPlane(seed, j, take), radius,
                        (0.05 + 0.05 * s) * (1.0 + 3.0 * (1.0 - u)), 96, CRIMSON, 0.85 * alpha * (1.0 - u), age * 0.03, 4);
            }
        }
    }

    // ── Impact: the expanding shock ───────────────────────────────────────────

    private static void shock(VertexConsumer v, Matrix4f pose, ArtsFrame f, Vec3 impact, double age, double alpha) {
        int seed = f.seed();
        for (int j = 0; j < 2; j++) {
            // Ring 0 starts at impact; ring 1 starts 3 to 6 ticks later and sits slightly higher
            // so the two do not fight on the same plane.
            double delay = j * (3.0 + 3.0 * ArtsGeometry.hash(seed, 950 + j));
            double life = 16 + 6 * ArtsGeometry.hash(seed, 960 + j);
            double u = (age - LAND - delay) / life;
            if (u < 0 || u > 1) continue;
            double radius = 1.0 + (20.0 + 6.0 * ArtsGeometry.hash(seed, 970 + j)) * ArtsGeometry.easeOut(u);
            ArtsGeometry.ring(v, pose, impact.add(0, 0.06 + 0.04 * j, 0), UP, radius,
                    1.6 * (1.0 - u) + 0.2, 96,
                    j == 0 ? HELL : CRIMSON, 0.85 * alpha * (1.0 - u), -age * 0.02, 4);
        }
    }

    /** A fainter body-pass copy of the first shock ring. */
    private static void shockBody(VertexConsumer v, Matrix4f pose, ArtsFrame f, Vec3 impact, double age, double alpha) {
        // This uses the same hash salts, 960 and 970, as ring 0 in shock, so this copy matches its
        // radius and life exactly; the two must change together.
        double life = 16 + 6 * ArtsGeometry.hash(f.seed(), 960);
        double u = (age - LAND) / life;
        if (u < 0 || u > 1) return;
        double radius = 1.0 + (20.0 + 6.0 * ArtsGeometry.hash(f.seed(), 970)) * ArtsGeometry.easeOut(u);
        ArtsGeometry.ring(v, pose, impact.add(0, 0.05, 0), UP, radius,
                1.6 * (1.0 - u) + 0.2, 96, CRIMSON, 0.45 * alpha * (1.0 - u), -age * 0.02, 4);
    }

    // ── Fissures ──────────────────────────────────────────────────────────────

    /** Direction of crack {@code c}: the {@link #CRACKS} cracks spread around the impact with a seeded offset. */
    private static double crackAngle(int seed, int c) {
        // Each crack gets an equal sector of the circle plus an offset of up to 0.7 of a sector,
        // so neighbouring cracks never swap order or overlap.
        return Math.TAU * (c + 0.7 * ArtsGeometry.hash(seed, 1000 + c)) / CRACKS;
    }

    private static double crackLength(int seed, int c) {
        return 7.0 + 8.0 * ArtsGeometry.hash(seed, 1010 + c);
    }

    private static void fissure(VertexConsumer v, Matrix4f pose, ArtsFrame f, Vec3 impactWorld,
                                double age, double alpha, boolean body) {
        int seed = f.seed();
        double since = age - LAND;
        // The cracks open over ~7 ticks, hold, then close over 30.
        double grow = ArtsGeometry.easeOut(since / 7.0)
                * (1.0 - ArtsGeometry.smooth((since - 22.0) / 30.0));
        if (grow <= 0.01) return;
        for (int c = 0; c < CRACKS; c++) {
            double ang = crackAngle(seed, c);
            double len = crackLength(seed, c);
            Vec3 dir = new Vec3(Math.cos(ang), 0, Math.sin(ang));
            var pts = crack(f, impactWorld, dir, len, grow, seed, 1100 + c * 16);
            // the bright pass flickers; the body pass stays steady
            double flick = 0.85 + 0.15 * Math.sin(age * (0.7 + 0.3 * ArtsGeometry.hash(seed, 1080 + c)) + c);
            crackRibbons(v, pose, pts, HELL, body ? alpha : alpha * flick, body);
            // some cracks fork partway out once they have grown far enough
            if (ArtsGeometry.hash(seed, 1090 + c) > 0.45 && grow > 0.45) {
                double fork = (ArtsGeometry.hash(seed, 1095 + c) > 0.5 ? 1 : -1)
                        * (0.45 + 0.4 * ArtsGeometry.hash(seed, 1097 + c));
                Vec3 fdir = ArtsGeometry.rotate(dir, UP, fork);
                // The fork origin is on the straight line of the parent crack, without its wobble.
                Vec3 origin = impactWorld.add(dir.scale(len * 0.45));
                // A fork starts 45% along its parent and grows only once the parent is past 0.45,
                // remapped to 0→1 over the parent's remaining growth; this is why the fork test
                // also requires grow > 0.45.
                var fpts = crack(f, origin, fdir, len * 0.45, (grow - 0.45) / 0.55, seed, 1400 + c * 16);
                crackRibbons(v, pose, fpts, EMBER, (body ? alpha : alpha * flick) * 0.8, body);
            }
        }
    }

    /** One crack as ground-hugging points: a seeded jag wobbling side to side, growing outward. */
    private static ArrayList<Vec3> crack(ArtsFrame f, Vec3 origin, Vec3 dir, double len, double grow,
                                         int seed, int salt) {
        Vec3 side = new Vec3(-dir.z, 0, dir.x);
        final int N = 7;
        double reach = Math.clamp(grow, 0, 1) * N;
        ArrayList<Vec3> pts = new ArrayList<>(N + 1);
        Vec3 lastPt = null;
        for (int i = 0; i <= N; i++) {
            double u = (double) i / N;
            // The first point gets no wobble so every crack starts exactly on its origin; the side
            // offset grows with the square root of the distance out, up to one block either way.
            double wobble = i == 0 ? 0 : (ArtsGeometry.hash(seed, salt + i) - 0.5) * 2.0 * Math.sqrt(u);
            Vec3 p = origin.add(dir.scale(u * len)).add(side.scale(wobble));
            // Each point is dropped onto the ground under it, sampled from half a block above the
            // origin height, and lifted slightly so the ribbon is drawn above the surface. It is
            // then made camera-relative like the other geometry.
            p = new Vec3(p.x, ArtsGeometry.ground(p.x, origin.y + 0.5, p.z) + 0.035, p.z)
                    .subtract(f.camera);
            // Reach is grow times N, so grow 0.5 gives reach 3.5: points 0 to 3 are kept and the
            // last one is a point halfway from point 3 toward point 4, so the crack lengthens
            // smoothly rather than a whole segment at a time.
            if (i > reach) {           // a partial last segment up to the current reach
                // lastPt is never null here, because point 0 always passes (reach is at least 0);
                // the check only guards that first step.
                if (lastPt != null) pts.add(ArtsGeometry.lerp(lastPt, p, reach - (i - 1)));
                break;
            }
            pts.add(p);
            lastPt = p;
        }
        return pts;
    }

    private static void crackRibbons(VertexConsumer v, Matrix4f pose, ArrayList<Vec3> pts, int fire,
                                     double alpha, boolean body) {
        if (pts.size() < 2) return;
        if (body) {
            ArtsGeometry.ribbon(v, pose, pts, t -> 0.55 * (1.0 - 0.5 * t), t -> 0.85 * alpha * (1.0 - 0.3 * t), SCORCH, 0, 1);
        } else {
            // A wide dark-red rim...
            ArtsGeometry.ribbon(v, pose, pts, t -> 0.50 * (1.0 - 0.55 * t), t -> 0.35 * alpha * (1.0 - 0.4 * t), BLOOD, 0, 1);
            // ...and the burning core along it, both narrowing toward the tip.
            ArtsGeometry.ribbon(v, pose, pts, t -> 0.20 * (1.0 - 0.45 * t), t -> 0.95 * alpha * (1.0 - 0.3 * t), fire, 0, 2);
        }
    }

    // ── The vortex: spirals drawn down into the impact ────────────────────────

    private static void vortex(VertexConsumer v, Matrix4f pose, ArtsFrame f, Vec3 impact, double age, double alpha) {
        int seed = f.seed();
        double since = age - LAND;
        double k = sinking(age);
        // Builds over 5 ticks and fades through the later part of the sinking.
        double strength = ArtsGeometry.smooth(since / 5.0)
                * (1.0 - ArtsGeometry.smooth((k - 0.55) / 0.45));
        if (strength <= 0.01) return;
        for (int j = 0; j < SPIRALS; j++) {
            double base = Math.TAU * (j + 0.5 * ArtsGeometry.hash(seed, 1200 + j)) / SPIRALS;
            double turns = 1.4 + 0.7 * ArtsGeometry.hash(seed, 1210 + j);
            double radius = (7.5 + 3.0 * ArtsGeometry.hash(seed, 1220 + j)) * (1.0 - 0.5 * k);
            double rise = (5.0 + 4.0 * ArtsGeometry.hash(seed, 1230 + j)) * (1.0 - 0.35 * k);
            double spin = age * (0.22 + 0.10 * ArtsGeometry.hash(seed, 1240 + j));
            var pts = new ArrayList<Vec3>(24);
            for (int i = 0; i <= 23; i++) {
                double u = i / 23.0;
                // The radius goes to 0 at the last point while the height drops below impact, so
                // each spiral ends in the wound.
                double r = radius * Math.pow(1.0 - u, 1.3);
                double ang = base + spin + u * turns * 2.0 * Math.PI;
                pts.add(impact.add(Math.cos(ang) * r, rise * (1.0 - u) - 0.25 * u, Math.sin(ang) * r));
            }
            ArtsGeometry.ribbon(v, pose, pts,
                    t -> 0.16 + 0.40 * (1.0 - t),
                    t -> 0.75 * alpha * strength * (0.35 + 0.65 * t),
                    j % 2 == 0 ? CRIMSON : HELL, -f.now * 0.12, 3);
        }
    }

    // ── Flames rising from the cracks ─────────────────────────────────────────

    private static void tongues(VertexConsumer v, Matrix4f pose, ArtsFrame f, Vec3 impactWorld,
                                double age, double alpha) {
        int seed = f.seed();
        double since = age - LAND;
        for (int t = 0; t < TONGUES; t++) {
            // 44 equals SINK, so flames are born between 2 and about 28 ticks after impact, inside
            // the first 60% of the sinking.
            double born = 2.0 + ArtsGeometry.hash(seed, 1300 + t) * 44.0 * 0.6;   // within the first part of the sinking
            double life = 8 + 9 * ArtsGeometry.hash(seed, 1310 + t);
            double u = (since - born) / life;
            if (u < 0 || u > 1) continue;
            // With nine tongues and seven cracks, cracks 0 and 1 carry two flames each.
            int c = t % CRACKS;                                       // stand on one of the cracks
            double ang = crackAngle(seed, c);
            double along = (0.30 + 0.50 * ArtsGeometry.hash(seed, 1320 + t)) * crackLength(seed, c);
            Vec3 root = impactWorld.add(Math.cos(ang) * along, 0, Math.sin(ang) * along);
            root = new Vec3(root.x, ArtsGeometry.ground(root.x, impactWorld.y + 0.5, root.z), root.z)
                    .subtract(f.camera);
            double grow = Math.sin(Math.PI * u);                      // rise and fall over its life
            double height = (4.5 + 6.0 * ArtsGeometry.hash(seed, 1330 + t)) * grow;
            Vec3 lean = new Vec3(ArtsGeometry.hash(seed, 1340 + t) - 0.5, 0,
                    ArtsGeometry.hash(seed, 1350 + t) - 0.5).scale(2.0 * grow);
            ArtsGeometry.spindle(v, pose, root, root.add(lean).add(0, height, 0),
                    0.6 + 0.4 * ArtsGeometry.hash(seed, 1360 + t), 0.3, 5,
                    age * 0.3 + t, ArtsGeometry.mix(HELL, EMBER, u), 0.85 * alpha * grow);
        }
    }

    // ── The halo: glow around the star ────────────────────────────────────────

    private static void halo(VertexConsumer v, Matrix4f pose, ArtsFrame f, Vec3 c, double age, double alpha) {
        double s = scale(age);
        if (s <= 0.02) return;
        double red = red(age);
        double heart = ArtsGeometry.smooth(red * 1.8);
        // A slow breath.
        double breath = 1.0 + 0.12 * Math.sin(age * 0.23 + ArtsGeometry.hash(f.seed(), 5) * 6.28);
        ArtsGeometry.glow(v, pose, f.rotation, c, 3.20 * s * breath, ArtsGeometry.mix(GOLD, CRIMSON, heart), 0.22 * alpha);
        // the middle layer widens as the star reddens
        ArtsGeometry.glow(v, pose, f.rotation, c, (1.5 + 0.9 * red) * s * breath,
                ArtsGeometry.mix(GOLD, CRIMSON, heart), 0.60 * alpha);
        ArtsGeometry.glow(v, pose, f.rotation, c, 0.65 * s * breath, ArtsGeometry.mix(CORE, EMBER, heart), 0.85 * alpha);
    }

    // ── Motes shed by the star ────────────────────────────────────────────────

    private static void motes(VertexConsumer v, Matrix4f pose, ArtsFrame f,
                              Vec3 origin, Vec3 ramMouth, Vec3 impactTop, double age, double alpha) {
        int seed = f.seed();
        for (int i = 0; i < MOTES; i++) {
            // 208.2 makes birth times span most of the timeline up to just before LAND.
            double born = ArtsGeometry.hash(seed, 400 + i) * 208.2;
            double life = 20 + 28 * ArtsGeometry.hash(seed, 440 + i);
            double a = age - born;
            if (a < 0 || a > life) continue;
            double u = a / life;
            Vec3 dir = new Vec3(ArtsGeometry.hash(seed, 480 + i) - 0.5,
                    ArtsGeometry.hash(seed, 520 + i) - 0.5, ArtsGeometry.hash(seed, 560 + i) - 0.5);
            // Near-zero random directions fall back to UP, so normalize never divides by zero.
            dir = dir.lengthSqr() < 1e-4 ? UP : dir.normalize();
            // Each mote starts where the star was when it was born and drifts outward, rising,
            // or sinking once the rise is over.
            Vec3 from = at(origin, ramMouth, impactTop, born, seed);
            // Motes born after the rise take the red palette and sink instead of rising.
            boolean hell = born >= RISE;
            Vec3 p = from.add(dir.scale((0.30 + 1.10 * ArtsGeometry.easeOut(u)) * Math.max(0.5, scale(born))))
                    .add(0, (hell ? -0.5 : 0.9) * u * (0.6 + 0.8 * ArtsGeometry.hash(seed, 600 + i)), 0);
            int col = hell ? (i % 2 == 0 ? EMBER : CRIMSON) : (i % 3 == 0 ? CORE : GOLD);
            ArtsGeometry.glow(v, pose, f.rotation, p,
                    (0.07 + 0.08 * ArtsGeometry.hash(seed, 640 + i)) * (1.0 - 0.4 * u) * (0.6 + 0.35 * scale(born)),
                    col, 0.9 * alpha * (1.0 - u) * ArtsGeometry.smooth(a / 3.0));
        }
    }

    // ── Impact: flash, embers and ground glow ─────────────────────────────────

    private static void burst(VertexConsumer v, Matrix4f pose, ArtsFrame f,
                              Vec3 impact, Vec3 impactWorld, double age, double alpha) {
        int seed = f.seed();
        double since = age - LAND;
        // One large flash fading over 10 ticks.
        double flash = 1.0 - ArtsGeometry.smooth(since / 10.0);
        ArtsGeometry.glow(v, pose, f.rotation, impact.add(0, 1, 0), 16.0 * flash, HELL, 0.8 * alpha * flash);
        for (int i = 0; i < EMBERS; i++) {
            double born = ArtsGeometry.hash(seed, 700 + i) * 4.0;
            double life = 14 + 22 * ArtsGeometry.hash(seed, 720 + i);
            double a = since - born;
            if (a < 0 || a > life) continue;
            double ang = ArtsGeometry.hash(seed, 740 + i) * 6.283;
            double el = Math.toRadians(30 + 45 * ArtsGeometry.hash(seed, 760 + i));
            double speed = 0.4 + 0.5 * ArtsGeometry.hash(seed, 780 + i);
            Vec3 velocity = new Vec3(Math.cos(ang) * Math.cos(el), Math.sin(el), Math.sin(ang) * Math.cos(el)).scale(speed);
            // Embers are thrown outward and upward, then pulled back down by a quadratic drop.
            Vec3 p = impact.add(velocity.scale(a)).add(0, 0.2 - 0.02 * a * a, 0);
            ArtsGeometry.glow(v, pose, f.rotation, p, 0.25 + 0.2 * ArtsGeometry.hash(seed, 800 + i),
                    i % 3 == 0 ? CORE : (i % 3 == 1 ? EMBER : HELL), 0.95 * alpha * (1.0 - a / life));
        }
        // A glowing disc on the ground, shrinking and dimming as the star sinks.
        ArtsGeometry.groundDisc(v, pose, f.camera, impactWorld.add(0, 0.5, 0),
                11 - 4 * sinking(age), ArtsGeometry.hash(seed, 6) * 6.28, CRIMSON, 0.5 * alpha * (1.0 - 0.6 * sinking(age)));
    }
}
