package dev.arcana.magic.progression.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.magic.arts.client.ArtsFrame;
import dev.arcana.magic.arts.client.ArtsGeometry;
import dev.arcana.magic.arts.client.ArtsLook;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Consumption of Spring.
 *
 * <p>Part 0 ({@link #draw0}) draws streams of water rising from the pool around
 * the origin up to the caster's chest, with two rings on the ground that close
 * in on the caster as the pull grows. Part 1 ({@link #drink}) draws the drink
 * itself: streams climbing to the chest, a flash when they arrive, spiralling
 * bands around the body, rings on the pool and at the feet, and drifting motes.
 */
public final class SpringConsumptionLook implements ArtsLook {

    private static final int CYAN = 0xB5F8F1;
    private static final int PERI = 0x9CA9FF;
    private static final int LILAC = 0xE6C0FF;
    private static final int ICE = 0xC6FFFF;
    /** The only gold; for motes. */
    private static final int WARM = 0xFFF4D8;
    /** Dark body colour for the solid pass. */
    private static final int DEEP = 0x1E2A5E;
    private static final int CORE = 0xFFFFFF;

    private static final Vec3 UP = new Vec3(0, 1, 0);

    @Override
    public int passes(ArtsFrame f) {
        return ArtsGeometry.mask(2, 14, 13);
    }

    @Override
    public int fade() {
        return 16;
    }

    /**
     * Channels are blended separately and t is clamped, so a t outside 0..1 gives one of the end
     * colours; alpha bits of the inputs are dropped.
     */
    private static int lerp(int a, int b, double t) {
        t = Math.clamp(t, 0, 1);
        int r = (int) Math.round(((a >> 16) & 0xFF) + (((b >> 16) & 0xFF) - ((a >> 16) & 0xFF)) * t);
        int g = (int) Math.round(((a >> 8) & 0xFF) + (((b >> 8) & 0xFF) - ((a >> 8) & 0xFF)) * t);
        int c = (int) Math.round((a & 0xFF) + ((b & 0xFF) - (a & 0xFF)) * t);
        return (r << 16) | (g << 8) | c;
    }

    /**
     * Fade factor for a camera-relative point, so pieces close to the viewer's
     * own eyes are thinned out instead of filling the screen.
     */
    private static double near(Vec3 p) {
        // At 0.8 from the eye the weight hits its floor of 0.12, and it reaches 1 at 3.0; for
        // example 1.9 away gives 0.5.
        return Math.clamp((p.length() - 0.8) / 2.2, 0.12, 1.0);
    }

    /** The point dropped onto the floor below the probe height. */
    private static Vec3 onGround(ArtsFrame f, Vec3 p, double probe) {
        Vec3 w = f.world(new Vec3(p.x, probe, p.z));
        // Ground height is probed in world space, then taken back to camera-relative space; the
        // 0.04 lift keeps the point just above the floor surface.
        return new Vec3(p.x, ArtsGeometry.ground(w.x, w.y, w.z) - f.camera.y + 0.04, p.z);
    }

    /**
     * Where stream {@code s} leaves the ground: a point in the pool around the
     * origin, no closer to the centre than {@code floor} of the radius. Points
     * that would land on the caster's feet are pushed out to a ring around them.
     */
    private static Vec3 root(ArtsFrame f, int s, Vec3 pool, Vec3 feet, double radius, double floor) {
        double angle = ArtsGeometry.hash(s, 1) * Math.PI * 2;
        // The square root spreads roots evenly over the annulus instead of crowding the centre;
        // with floor 0.3 and radius 4 the distance runs from 1.2 to 4.
        double r = radius * (floor + (1 - floor) * Math.sqrt(ArtsGeometry.hash(s, 2)));
        Vec3 wander = pool.add(Math.cos(angle) * r, 0, Math.sin(angle) * r);
        Vec3 away = new Vec3(wander.x - feet.x, 0, wander.z - feet.z);
        // A root within 1.6 of the feet is pushed out to a ring 1.6 to 2.0 from them, so no stream
        // starts under the caster; when it sits almost exactly on the feet the direction falls
        // back to the stream's own angle, since a zero vector cannot be normalized.
        if (away.lengthSqr() < 1.6 * 1.6) {
            away = away.lengthSqr() < 1e-4 ? new Vec3(Math.cos(angle), 0, Math.sin(angle)) : away.normalize();
            wander = new Vec3(feet.x, wander.y, feet.z).add(away.scale(1.6 + 0.4 * ArtsGeometry.hash(s, 3)));
        }
        return onGround(f, wander, feet.y + 1);
    }

    /**
     * A rising line coiling around the straight path from root to chest, the
     * coil tapering toward the chest; {@code t0}/{@code t1} select the part of
     * it that is drawn.
     */
    private static List<Vec3> stream(Vec3 root, Vec3 chest, double t0, double t1, double coil, double turns,
                                     double phase, double lift, int steps) {
        Vec3 line = chest.subtract(root);
        Vec3 n1 = line.cross(UP);
        // A vertical line has no usable cross product with UP; fall back to a fixed normal.
        Vec3 n1s = n1.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : n1.normalize();
        // n1s and n2 are both perpendicular to the line, so the coil circles the straight path; n2
        // is normalized before use because its length scales with the line's length.
        Vec3 n2 = line.cross(n1s).normalize();
        List<Vec3> path = new ArrayList<>(steps + 1);
        for (int k = 0; k <= steps; k++) {
            // steps must be positive: with 0 the division yields NaN. With t0 equal to t1 every
            // point is the same, which is how a single point at a fraction is read off a stream.
            double t = t0 + (t1 - t0) * k / steps;
            // sin(pi t) pins the coil to zero at both ends, so the stream always starts at the
            // root and ends at the chest; the 0.45 factor narrows it toward the chest.
            double r = coil * Math.sin(Math.PI * t) * (1 - 0.45 * t);
            double a = phase + t * turns * Math.PI * 2;
            path.add(root.add(line.scale(t)).add(n1s.scale(Math.cos(a) * r)).add(n2.scale(Math.sin(a) * r))
                    // An arch upward along the line.
                    .add(0, lift * Math.sin(Math.PI * t), 0));
        }
        return path;
    }

    /** One {@link #near} weight per point of a path, or all 1 when not the own view. */
    private static double[] nearness(List<Vec3> path, boolean own) {
        var thin = new double[path.size()];
        for (int i = 0; i < thin.length; i++) {
            thin[i] = own ? near(path.get(i)) : 1;
        }
        return thin;
    }

    /** Looks up the value nearest to the fraction {@code t} along the array. */
    private static double at(double[] values, double t) {
        // The array must not be empty; t is clamped, so fractions outside 0..1 read the first or
        // last value.
        return values[(int) Math.round(Math.clamp(t, 0, 1) * (values.length - 1))];
    }

    @Override
    public void draw(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        if (f.part() == 1) {
            drink(pass, v, m, f);
            return;
        }
        draw0(pass, v, m, f);
    }

    private static void draw0(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        double show = f.presence;
        if (show <= 0.01) {
            return;
        }

        double hold = 60;
        // Once ending, held counts from the end age, so the pull eases back in from zero rather
        // than jumping.
        double held = f.ending ? Math.max(0, f.age - f.endAge) : Math.max(0, f.age);
        double pull = ArtsGeometry.smooth(held / hold);

        // Without a target the feet are taken a block and a half below the origin.
        Vec3 feet = f.target != null ? f.body : f.origin.add(0, -1.5, 0);
        double height = f.target != null ? f.targetHeight : 1.8;
        double radius = Math.max(2, f.e.radius());
        Vec3 chest = feet.add(0, height * 0.58, 0);
        Vec3 pool = new Vec3(f.origin.x, feet.y, f.origin.z);

        boolean own = f.ownView();
        boolean far = f.distance > 24;
        int seed = f.seed();
        // 7 to 10 streams up close, 4 to 7 beyond 24 blocks; 3.99 keeps the extra count at no more
        // than 3.
        int n = (far ? 4 : 7) + (int) (3.99 * ArtsGeometry.hash(seed, 99));

        if (pass == 14 || pass == 2) {
            boolean add = pass == 14;
            for (int i = 0; i < n; i++) {
                // Each stream gets its own hash seed; the same formula in pass 13 must stay in
                // step so glows sit on the roots of the streams.
                int s = seed * 31 + i * 7919;
                double delay = 24 * ArtsGeometry.hash(s, 4);
                // Delay is at most 24 and hold is 60, so the divisor is at least 36; the Math.max
                // only guards against a later change to those values.
                double reach = ArtsGeometry.easeOut((held - delay) / Math.max(1, hold - delay));
                if (f.ending) {
                    // The streams draw back as the effect ends, each at its own pace.
                    reach *= 1 - ArtsGeometry.easeIn(Math.clamp(
                            f.endProgress * (1 + 0.6 * ArtsGeometry.hash(s, 5)), 0, 1));
                }
                // Streams that have barely started or have fully drawn back are skipped, which
                // also keeps the coil from being drawn over a zero length.
                if (reach <= 0.02) {
                    continue;
                }
                Vec3 r = root(f, s, pool, feet, radius, 0.3);
                List<Vec3> water = stream(r, chest, 0, reach,
                        0.25 + 0.3 * ArtsGeometry.hash(s, 6), 0.8 + 1.2 * ArtsGeometry.hash(s, 7),
                        ArtsGeometry.hash(s, 8) * Math.PI * 2, 0.35 + 0.6 * ArtsGeometry.hash(s, 9), 16);
                double[] thin = nearness(water, own);
                // A slow sway of brightness along each stream.
                double wave = 0.85 + 0.15 * Math.sin(f.age * (0.11 + 0.07 * ArtsGeometry.hash(s, 10))
                        + 6 * ArtsGeometry.hash(s, 11));
                // Pass 14 is the additive bright pass and pass 2 the solid dark body drawn wider
                // underneath, so both loops share roots and shapes and only colour, width and
                // alpha differ.
                double alpha = (add ? 0.9 : 0.42) * show * wave;
                int colour = add ? lerp(CYAN, i % 3 == 0 ? LILAC : PERI, 0.25 + 0.6 * pull * ArtsGeometry.hash(s, 12))
                        : DEEP;
                double base = add ? 0.085 : 0.17;
                // The texture scrolls upwards along the line.
                ArtsGeometry.ribbon(v, m, water, t -> base * (1 - 0.6 * t) * (0.8 + 0.4 * ArtsGeometry.hash(s, 13)),
                        t -> alpha * ArtsGeometry.smooth(t / 0.15) * at(thin, t),
                        colour, -f.age * 0.07 * (0.7 + 0.6 * ArtsGeometry.hash(s, 14)), 2);
            }

            if (add) {
                // Two ground rings that close in on the caster as the pull grows
                // and widen again while the effect ends.
                double outer = radius * 0.95 + (0.75 - radius * 0.95) * pull;
                double inner = radius * 0.7 + (0.5 - radius * 0.7) * pull;
                Vec3 surface = onGround(f, pool.add((feet.x - pool.x) * pull, 0,
                        (feet.z - pool.z) * pull), feet.y + 1);
                if (f.ending) {
                    outer *= 1 + 0.5 * f.endProgress;
                    inner *= 1 + 0.5 * f.endProgress;
                }
                ArtsGeometry.ring(v, m, surface, UP, outer, 0.16 + 0.08 * pull, far ? 32 : 56,
                        CYAN, (0.35 + 0.35 * pull) * show, f.age * 0.012, 6);
                ArtsGeometry.ring(v, m, surface.add(0, 0.015, 0), UP, inner, 0.1, far ? 24 : 40,
                        PERI, (0.3 + 0.35 * pull) * show, -f.age * 0.02, 4);
            }
        } else if (pass == 13) {
            // A breathing glow where each stream leaves the ground.
            for (int i = 0; i < n; i++) {
                int s = seed * 31 + i * 7919;
                double delay = 24 * ArtsGeometry.hash(s, 4);
                // Stream glows appear only after that stream's delay has run, and fade in over 8
                // ticks.
                if (held <= delay) {
                    continue;
                }
                Vec3 r = root(f, s, pool, feet, radius, 0.3);
                double breathe = 0.7 + 0.3 * Math.sin(f.age * (0.17 + 0.1 * ArtsGeometry.hash(s, 15))
                        + 6 * ArtsGeometry.hash(s, 16));
                ArtsGeometry.glow(v, m, f.rotation, r.add(0, 0.08, 0), 0.26 + 0.1 * ArtsGeometry.hash(s, 17),
                        CYAN, 0.55 * show * breathe * ArtsGeometry.smooth((held - delay) / 8));
            }

            // Motes rising from the pool toward the caster.
            for (int j = 0; j < (far ? 6 : 14); j++) {
                int s = seed * 17 + j * 3001;
                double period = 24 + 16 * ArtsGeometry.hash(s, 1);
                // Each mote loops on its own period of 24 to 40 ticks with a hashed offset, so k
                // runs 0..1 repeatedly and motes do not rise in step.
                double k = (Math.max(0, f.age) + period * ArtsGeometry.hash(s, 2)) % period / period;
                Vec3 start = root(f, s, pool, feet, radius, 0.1);
                Vec3 p = start.add(chest.subtract(start).scale(ArtsGeometry.easeIn(k) * (0.25 + 0.6 * pull)))
                        .add(0, 1.4 * k, 0);
                double a = 0.7 * Math.sin(Math.PI * k) * show * (0.35 + 0.65 * pull) * (own ? near(p) : 1);
                ArtsGeometry.glow(v, m, f.rotation, p, 0.045 + 0.03 * ArtsGeometry.hash(s, 3),
                        j % 4 == 0 ? WARM : lerp(CYAN, LILAC, ArtsGeometry.hash(s, 4)), a);
            }

            // A glow at the caster's chest, growing with the pull; not drawn in the own view.
            if (!own && pull > 0.02) {
                ArtsGeometry.glow(v, m, f.rotation, chest, 0.25 + 0.35 * pull,
                        lerp(CYAN, LILAC, pull), 0.4 * pull * show);
                ArtsGeometry.glow(v, m, f.rotation, chest, 0.12 + 0.1 * pull, CORE,
                        0.35 * pull * pull * show);
            }
        }
    }

    /**
     * Drawn on the caster: water climbs out of the ground around them, runs up
     * streams to the chest, flashes there and settles, while rings spread over
     * the pool and out from the feet.
     */
    private static void drink(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        double age = Math.max(0, f.age);
        double life = 64;
        // The drink lasts 64 ticks; everything fades out over the last 12, from age 52 to 64.
        double show = f.presence * (1 - ArtsGeometry.smooth((age - (life - 12)) / 12));
        if (show <= 0.01) {
            return;
        }

        Vec3 feet = f.target != null ? f.body : f.origin.add(0, -1.5, 0);
        double height = f.target != null ? f.targetHeight : 1.8;
        double radius = Math.max(2, f.e.radius());
        Vec3 chest = feet.add(0, height * 0.58, 0);
        Vec3 pool = new Vec3(f.origin.x, feet.y, f.origin.z);
        Vec3 poolGround = onGround(f, pool, feet.y + 1);
        Vec3 feetGround = onGround(f, feet, feet.y + 1);

        boolean own = f.ownView();
        boolean far = f.distance > 24;
        int seed = f.seed();
        // 18 to 22 streams near, 10 to 14 far.
        int n = (far ? 10 : 18) + (int) (4.99 * ArtsGeometry.hash(seed, 98));

        if (pass == 14 || pass == 2) {
            boolean add = pass == 14;

            // Streams from the pool up to the chest; the tail follows the head
            // up, so each stream leaves the ground before it ends.
            for (int i = 0; i < n; i++) {
                // The seed formula and timing must match the bright heads in pass 13, or a head
                // would drift off its stream.
                int s = seed * 37 + i * 6007;
                // Each stream starts between age 2 and 16 and its head takes 14 to 22 ticks to
                // reach the chest; u runs on to 1.35 so the tail can catch up.
                double u = (age - 2 - 14 * ArtsGeometry.hash(s, 4)) / (14 + 8 * ArtsGeometry.hash(s, 5));
                if (u <= 0 || u >= 1.35) {
                    continue;
                }
                // The head reaches the chest at u 1; the tail starts at u 0.45 and also arrives at
                // u 1.3, so the stream shrinks to nothing before it is cut at 1.35.
                double head = Math.min(1, 0.6 * ArtsGeometry.easeIn(u) + 0.4 * u);
                double tail = Math.clamp((u - 0.45) / 0.85, 0, 1);
                if (head - tail < 0.02) {
                    continue;
                }
                Vec3 r = root(f, s, pool, feet, radius, 0.15);
                List<Vec3> water = stream(r, chest, tail, head, 0.4 + 0.6 * ArtsGeometry.hash(s, 6),
                        1 + 1.5 * ArtsGeometry.hash(s, 7), ArtsGeometry.hash(s, 8) * Math.PI * 2,
                        0.5 + 1.2 * ArtsGeometry.hash(s, 9), 16);
                double[] thin = nearness(water, own);
                double alpha = (add ? 0.85 : 0.32) * show;
                int colour = add ? lerp(i % 2 == 0 ? CYAN : ICE, i % 3 == 0 ? LILAC : PERI, u) : DEEP;
                double base = add ? 0.06 : 0.13;
                ArtsGeometry.ribbon(v, m, water,
                        t -> base * (0.45 + 0.55 * (1 - t)) * (0.8 + 0.4 * ArtsGeometry.hash(s, 10)),
                        t -> alpha * at(thin, t), colour, -age * 0.09, 2);
            }

            // Three bands spiralling up around the body, tightening as they rise.
            double band = ArtsGeometry.smooth((age - 6) / 6) * (1 - ArtsGeometry.smooth((age - 26) / 8));
            // Bands hug the caster's body, so they are skipped in the own view where they would
            // cover the screen.
            if (band > 0.01 && !own) {
                for (int b = 0; b < 3; b++) {
                    int s = seed * 11 + b * 401;
                    double phase = ArtsGeometry.hash(s, 1) * Math.PI * 2;
                    double turns = 2 + ArtsGeometry.hash(s, 2);
                    double spin = (b % 2 == 0 ? 1 : -1) * (0.3 + 0.1 * ArtsGeometry.hash(s, 3));
                    // The band radius narrows from 1.7 to 0.6 around the body as the drink goes
                    // on.
                    double wide = 1.7 - 1.1 * ArtsGeometry.smooth((age - 6) / 26);
                    List<Vec3> path = new ArrayList<>(25);
                    for (int k = 0; k <= 24; k++) {
                        double t = k / 24.0;
                        double a = phase + t * turns * Math.PI * 2 + age * spin;
                        double r = wide * (1 - 0.55 * t) * (0.9 + 0.1 * Math.sin(age * 0.2 + b + t * 5));
                        path.add(new Vec3(feet.x + Math.cos(a) * r, feetGround.y + 0.1 + t * (height * 0.62),
                                feet.z + Math.sin(a) * r));
                    }
                    double alpha = (add ? 0.6 : 0.25) * band * show;
                    ArtsGeometry.ribbon(v, m, path, t -> (add ? 0.04 : 0.09) * (1 - 0.5 * t),
                            t -> alpha * Math.sin(Math.PI * t), add ? (b == 1 ? LILAC : CYAN) : DEEP,
                            age * 0.05, 3);
                }
            }

            if (add) {
                // The pool's rings flare at the start and shrink away.
                double flare = age < 2 ? age / 2 : Math.exp(-(age - 2) / 6);
                double shrink = 1 - ArtsGeometry.smooth((age - 30) / 30);
                // The 0.05 keeps each ring at a small radius when fully shrunk; alpha is tripled
                // against shrink so the outer ring holds full until shrink falls below a third.
                ArtsGeometry.ring(v, m, poolGround, UP, radius * (0.95 + 0.08 * (1 - shrink)) * shrink + 0.05, 0.14,
                        far ? 36 : 64, lerp(CYAN, CORE, flare),
                        (0.35 + 0.55 * flare) * show * Math.min(1, shrink * 3), age * 0.02, 8);
                ArtsGeometry.ring(v, m, poolGround.add(0, 0.015, 0), UP, radius * 0.6 * shrink + 0.05, 0.07,
                        far ? 28 : 48, PERI, 0.35 * show * shrink, -age * 0.03, 5);
                // Rings spreading out from the feet after the drink.
                double p = (age - 28) / 24;
                if (p > 0 && p < 1) {
                    double r = 0.5 + 3.5 * ArtsGeometry.easeOut(p);
                    ArtsGeometry.ring(v, m, feetGround, UP, r, 0.15, far ? 32 : 56, LILAC,
                            0.65 * Math.pow(1 - p, 1.5) * show, age * 0.015, 6);
                    ArtsGeometry.ring(v, m, feetGround.add(0, 0.02, 0), UP, r * 0.62, 0.07, far ? 24 : 40, WARM,
                            0.4 * Math.pow(1 - p, 1.3) * show, -age * 0.025, 4);
                }
            }
        } else if (pass == 13) {
            // Motes rising out of the pool.
            int rises = far ? 8 : 18;
            for (int j = 0; j < rises; j++) {
                int s = seed * 13 + j * 4099;
                double k = (age - 4 * ArtsGeometry.hash(s, 1)) / (10 + 6 * ArtsGeometry.hash(s, 2));
                if (k <= 0 || k >= 1) {
                    continue;
                }
                Vec3 p = root(f, s, pool, feet, radius, 0).add(
                        0, (0.5 + 1.1 * ArtsGeometry.hash(s, 3)) * ArtsGeometry.easeOut(k), 0);
                ArtsGeometry.glow(v, m, f.rotation, p, 0.05 + 0.04 * ArtsGeometry.hash(s, 4),
                        j % 3 == 0 ? WARM : CYAN, 0.8 * (1 - ArtsGeometry.smooth(k)) * show * (own ? near(p) : 1));
            }

            // A bright head on every other stream.
            for (int i = 0; i < n; i += 2) {
                int s = seed * 37 + i * 6007;
                double u = (age - 2 - 14 * ArtsGeometry.hash(s, 4)) / (14 + 8 * ArtsGeometry.hash(s, 5));
                // Heads stop at u 1, when they reach the chest, unlike the streams that run on to
                // 1.35.
                if (u <= 0 || u >= 1) {
                    continue;
                }
                double head = Math.min(1, 0.6 * ArtsGeometry.easeIn(u) + 0.4 * u);
                Vec3 r = root(f, s, pool, feet, radius, 0.15);
                // A one-step stream from head to head yields just the point at that fraction.
                Vec3 p = stream(r, chest, head, head, 0.4 + 0.6 * ArtsGeometry.hash(s, 6),
                        1 + 1.5 * ArtsGeometry.hash(s, 7), ArtsGeometry.hash(s, 8) * Math.PI * 2,
                        0.5 + 1.2 * ArtsGeometry.hash(s, 9), 1).get(0);
                ArtsGeometry.glow(v, m, f.rotation, p, 0.08, lerp(ICE, LILAC, u), 0.7 * show * (own ? near(p) : 1));
            }

            if (!own) {
                // A flash at the chest as the streams arrive, then a fading glow.
                double swallow = age < 24 || age > 40 ? 0 : (age < 26.5 ? (age - 24) / 2.5 : Math.exp(-(age - 26.5) / 4));
                if (swallow > 0.01) {
                    ArtsGeometry.glow(v, m, f.rotation, chest, 0.9, lerp(LILAC, CORE, 0.4), 0.75 * swallow * show);
                    ArtsGeometry.glow(v, m, f.rotation, chest, 0.35, CORE, 0.8 * swallow * show);
                }
                double draw = ArtsGeometry.smooth((age - 30) / 6) * (1 - ArtsGeometry.smooth((age - 40) / 16));
                if (draw > 0.01) {
                    ArtsGeometry.glow(v, m, f.rotation, chest, 0.4, PERI, 0.35 * draw * show);
                }
            }

            // A few motes drifting up and out around the body.
            for (int j = 0; j < (far ? 5 : 10); j++) {
                int s = seed * 19 + j * 2203;
                // These motes start from age 34 to 42 and live 14 to 22 ticks.
                double k = (age - (34 + 8 * ArtsGeometry.hash(s, 1))) / (14 + 8 * ArtsGeometry.hash(s, 2));
                if (k <= 0 || k >= 1) {
                    continue;
                }
                double angle = ArtsGeometry.hash(s, 3) * Math.PI * 2;
                double out = 0.3 + 0.7 * ArtsGeometry.hash(s, 4);
                Vec3 p = feet.add(Math.cos(angle) * out * ArtsGeometry.easeOut(k),
                        height * (0.3 + 0.5 * ArtsGeometry.hash(s, 5)) + 1.2 * k,
                        Math.sin(angle) * out * ArtsGeometry.easeOut(k));
                ArtsGeometry.glow(v, m, f.rotation, p, 0.04, j % 3 == 0 ? WARM : LILAC,
                        0.7 * Math.sin(Math.PI * k) * show * (own ? near(p) : 1));
            }
        }
    }

    @Override
    public void tick(ArtsFrame f) {
        Minecraft mc = Minecraft.getInstance();
        // Sounds play only while a level is loaded and never during the ending.
        if (mc.level == null || f.ending) {
            return;
        }
        // age is floored so each sound fires on the single tick whose whole value matches.
        int age = (int) Math.floor(f.age);
        Vec3 feet = f.world(f.target != null ? f.body : f.origin);
        // Part 0 cues a resonance at start, a whirlpool at 24 and a chime at 44; part 1 cues the
        // swallow flash at 24 and 26 and the settling glow at 30.
        if (f.part() == 0) {
            if (age == 1) {
                mc.level.playLocalSound(feet.x, feet.y + 1, feet.z, SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, 0.6f, 1.3f, false);
                return;
            }
            if (age == 24) {
                mc.level.playLocalSound(feet.x, feet.y + 0.5, feet.z, SoundEvents.BUBBLE_COLUMN_WHIRLPOOL_AMBIENT, SoundSource.PLAYERS, 0.5f, 1.3f, false);
                return;
            }
            if (age == 44) {
                mc.level.playLocalSound(feet.x, feet.y + 1, feet.z, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 0.7f, 1.6f, false);
            }
            return;
        }
        if (age == 24) {
            mc.level.playLocalSound(feet.x, feet.y + 1, feet.z, SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS, 0.6f, 1.5f, false);
        } else if (age == 26) {
            mc.level.playLocalSound(feet.x, feet.y + 1, feet.z, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 1.0f, 0.7f, false);
        } else if (age == 30) {
            mc.level.playLocalSound(feet.x, feet.y + 1, feet.z, SoundEvents.ENCHANTMENT_TABLE_USE, SoundSource.PLAYERS, 0.8f, 1.2f, false);
        }
    }
}
