/*
 * Draws the two parts of a cast effect through the ArtsLook interface: passes picks the render
 * passes a part asks for, and draw sends each pass to the maw for part 1 or the jet for part 2.
 * Both parts find the caster's hand through palm. palm offsets from a living owner's eye along a
 * frame built on the look direction, and otherwise returns a given point and the cast vector. The
 * maw scales a twisting funnel, three spiralling ribbons, rims and eight seeded wisps by one
 * opening factor. That factor eases in with age and eases out while the cast ends. The jet bends a
 * seeded curve from the origin to the palm and shows only the stretch between a dissolving tail
 * and an advancing head.
 */
package dev.arcana.magic.antimagic.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.magic.arts.client.ArtsFrame;
import dev.arcana.magic.arts.client.ArtsGeometry;
import dev.arcana.magic.arts.client.ArtsLook;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * The look of a Devouring: part 1 is a maw of spiraling ribbons and a funnel at
 * the caster's palm, part 2 is a jet that runs from the origin to the palm and
 * dissolves from its tail.
 */
public final class DevourLook implements ArtsLook {
    private static final int BLACK = 0x07030A;
    private static final int RED = 0xE0283A;
    private static final int EMBER = 0xFF5040;
    private static final Vec3 UP = new Vec3(0.0, 1.0, 0.0);
    /**
     * Radius of the mouth at open = 1. The funnel, the ribbons and the rim all share it, so their
     * outlines line up.
     */
    private static final double MOUTH = 0.42;

    @Override
    public int passes(ArtsFrame frame) {
        // Part 1 asks for passes 0, 2, 14 and 13. Part 2 has no pass 0, so it gets no funnel or
        // puff. Any other part asks for none.
        return switch (frame.part()) {
            case 1 -> ArtsGeometry.mask(0, 2, 14, 13);
            case 2 -> ArtsGeometry.mask(2, 14, 13);
            default -> 0;
        };
    }

    @Override
    public void draw(int pass, VertexConsumer consumer, Matrix4f matrix, ArtsFrame frame) {
        // There is no default branch, so other parts draw nothing, which matches passes returning
        // 0 for them.
        switch (frame.part()) {
            case 1 -> maw(pass, consumer, matrix, frame);
            case 2 -> stream(pass, consumer, matrix, frame);
        }
    }

    @Override
    public int fade() {
        return 12;
    }

    /** The palm point relative to the camera, and the look direction. */
    static Vec3[] palm(ArtsFrame frame, Vec3 fallback) {
        // A non-living owner gets the fallback point unchanged, with no camera subtraction. Its
        // direction is the normalized cast vector, or +Z when that vector is near zero.
        if (frame.owner instanceof LivingEntity living) {
            Vec3 look = living.getViewVector(frame.partial);
            Vec3 side = look.cross(UP);
            // Looking straight up or down makes look × UP vanish, so the X axis stands in to keep
            // the side axis usable.
            side = side.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : side.normalize();
            Vec3 upward = side.cross(look).normalize();
            Minecraft mc = Minecraft.getInstance();
            Vec3 eye = living.getEyePosition(frame.partial);
            Vec3 at;
            // In first person the offset follows the view's own up axis. In other views it uses
            // world down, so the hand stays below the eye at any pitch.
            if (living == mc.getCameraEntity() && mc.options.getCameraType().isFirstPerson()) {
                // Where the held item is really drawn: right, below, ahead.
                at = eye.add(look.scale(0.95)).add(side.scale(0.34)).add(upward.scale(-0.3));
            } else {
                at = eye.add(look.scale(0.8)).add(side.scale(0.38)).add(0, -0.42, 0);
            }
            // Returned relative to the camera, as element 0, with the look direction as element 1.
            return new Vec3[]{at.subtract(frame.camera), look};
        }
        return new Vec3[]{fallback, frame.e.vector().lengthSqr() > 1.0e-6
                ? frame.e.vector().normalize() : new Vec3(0, 0, 1)};
    }

    // ---- the maw ----

    private static void maw(int pass, VertexConsumer c, Matrix4f m, ArtsFrame f) {
        Vec3[] palm = palm(f, f.origin);
        Vec3 mouth0 = palm[0];
        Vec3 look = palm[1];
        int seed = f.seed();
        double emerge = ArtsGeometry.easeOut(f.age / 6.0);
        // While ending, the opening shrinks by 1 - easeIn(endProgress) on top of the emerge ramp
        // over the first 6 units of age.
        double open = emerge * (f.ending ? 1.0 - ArtsGeometry.easeIn(f.endProgress) : 1.0);
        // A nearly closed maw is skipped entirely rather than drawn as degenerate geometry.
        if (open <= 0.004) {
            return;
        }
        // When ownView is true, every alpha in the maw is scaled to 0.3.
        double own = f.ownView() ? 0.3 : 1.0;
        // Length of the maw along the look direction; it grows and shrinks with the opening.
        double reach = 0.7 * open;
        Vec3 su = ArtsGeometry.perpendicular(look);
        // su and sw span the plane across the look axis, and circles around the axis are built
        // from them.
        Vec3 sw = look.cross(su).normalize();

        switch (pass) {
            case 0 -> {
                funnel(c, m, mouth0, look, su, sw, reach, open, f, seed, BLACK,
                        0.72 * f.presence * own);
                // The throat puff pulses by ±0.15 on a seeded sine phase, plus a smaller noise
                // term.
                double throat = 1.0 + 0.15 * Math.sin(f.now * 0.3 + ArtsGeometry.hash(seed, 2) * 6.0)
                        + 0.08 * ArtsGeometry.noise(f.now * 0.2, seed + 9);
                AntiMagicLook.puff(c, m, mouth0, 0.14 * open * throat, BLACK,
                        f.presence * own, f.now * 0.06);
            }
            // Passes 2 and 14 build the same geometry. Pass 2 is wide and black, pass 14 is thin
            // and red.
            case 2, 14 -> {
                boolean body = pass == 2;
                // Three ribbons spiral out from the palm to the open end.
                for (int i = 0; i < 3; i++) {
                    double angle = i * Math.PI * 2.0 / 3.0 + ArtsGeometry.hash(seed, 10 + i);
                    // The middle ribbon (i == 1) turns the other way from the other two.
                    double speed = (0.18 + 0.14 * ArtsGeometry.hash(seed, 20 + i)) * (i == 1 ? -1 : 1);
                    double wind = 1.1 + 0.5 * ArtsGeometry.hash(seed, 30 + i);
                    List<Vec3> arm = new ArrayList<>();
                    for (int k = 0; k <= 21; k++) {
                        double t = k / 21.0;
                        double noise = 0.035 * ArtsGeometry.noise(f.now * 0.12 + t * 3.0 + i * 7, seed + i);
                        // Narrow at the palm, widening to the full mouth.
                        double gape = 0.12 + 0.88 * Math.pow(t, 1.1);
                        // Worked example with open = 1 at t = 0.5: gape = 0.12 + 0.88·0.5^1.1 ≈
                        // 0.53, so radius ≈ 0.42·0.53 ≈ 0.22 plus half the noise.
                        double radius = MOUTH * gape * open + noise * t;
                        // Each ribbon winds wind turns along its length and rotates over time at
                        // its own speed.
                        double theta = angle + t * wind * Math.PI * 2 - f.now * speed;
                        arm.add(mouth0
                                .add(look.scale(t * reach))
                                .add(su.scale(Math.cos(theta) * radius))
                                .add(sw.scale(Math.sin(theta) * radius)));
                    }
                    // smooth(t * 5) fades each ribbon in over its first fifth near the palm, so it
                    // does not start with a hard edge.
                    ArtsGeometry.ribbon(c, m, arm, t -> (body ? 0.07 : 0.016) * (0.5 + 0.7 * t),
                            t -> (body ? 0.92 : 0.6) * ArtsGeometry.smooth(t * 5) * (1.0 - 0.3 * t)
                                    * f.presence * own, body ? BLACK : RED, -f.now * 0.15 + i, 2.0);
                }
                // The mouth's rim, and on the red pass a soft fold behind its lip.
                Vec3 lip = mouth0.add(look.scale(reach));
                // Flickers the red rim's opacity over time.
                double hunger = 0.7 + 0.3 * ArtsGeometry.noise(f.now * 0.35, seed + 5);
                ArtsGeometry.ring(c, m, lip, look, MOUTH * open, body ? 0.08 : 0.025, 40, body ? BLACK : RED,
                        (body ? 0.88 : 0.9 * hunger) * f.presence * own, f.now * 0.07, 5.0);
                if (!body) {
                    ArtsGeometry.ring(c, m, lip.subtract(look.scale(0.02)), look, MOUTH * open,
                            0.07, 40, RED, 0.16 * hunger * f.presence * own, -f.now * 0.05, 3.0);
                }
                // Shadow swallowed along the walls, streaming into the throat.
                for (int i = 0; i < 8; i++) {
                    // Wisps return null while idle, so some frames draw fewer than eight.
                    Wisp w = wisp(mouth0, look, su, sw, f, seed, i, open);
                    if (w != null) {
                        ArtsGeometry.ribbon(c, m, w.points, t -> (body ? 0.05 : 0.014) * (0.3 + 0.7 * t),
                                t -> (body ? 0.6 : 0.7) * t * Math.sin(Math.PI * Math.min(1.0, w.s * 1.15))
                                        * f.presence * own, body ? BLACK : RED, f.now * 0.2 + i, 1.0);
                    }
                }
            }
            case 13 -> {
                // Pass 13 adds glows at the palm and at the mouth's rim centre.
                ArtsGeometry.glow(c, m, f.rotation, mouth0, 0.28 * open, RED, 0.32 * f.presence * own);
                ArtsGeometry.glow(c, m, f.rotation, mouth0.add(look.scale(reach)), 0.6 * open,
                        RED, 0.10 * f.presence * own);
                for (int i = 0; i < 8; i++) {
                    Wisp w = wisp(mouth0, look, su, sw, f, seed, i, open);
                    if (w != null) {
                        // The last point is the wisp's head, the one with the least lag, so the
                        // ember rides the front of the trail.
                        ArtsGeometry.glow(c, m, f.rotation, w.points.getLast(), 0.05, EMBER,
                                0.7 * Math.sin(Math.PI * w.s) * f.presence * own);
                    }
                }
            }
            default -> { }
        }
    }

    /**
     * A translucent cone of quads widening from the palm to the mouth, twisting
     * as it goes, with its texture scrolling inward over time.
     */
    private static void funnel(VertexConsumer c, Matrix4f m, Vec3 mouth0, Vec3 look, Vec3 su, Vec3 sw,
                               double reach, double open, ArtsFrame f, int seed, int rgb, double alpha) {
        int rings = 8;
        // 8 rings by 28 segments gives 224 quads per call.
        int seats = 28;
        double turn = f.now * 0.09;
        double sink = f.now * 0.05; // texture scrolls toward the narrow end
        for (int ring = 0; ring < rings; ring++) {
            double t0 = ring / (double) rings;
            double t1 = (ring + 1) / (double) rings;
            // Same radius profile as the ribbons, so the funnel's wall follows them.
            double r0 = MOUTH * (0.12 + 0.88 * Math.pow(t0, 1.1)) * open;
            double r1 = MOUTH * (0.12 + 0.88 * Math.pow(t1, 1.1)) * open;
            // Fades in at the narrow end and partly out toward the wide end.
            double fade0 = ArtsGeometry.smooth(t0 * 4.0) * (1.0 - ArtsGeometry.smooth((t0 - 0.8) / 0.2) * 0.6);
            double fade1 = ArtsGeometry.smooth(t1 * 4.0) * (1.0 - ArtsGeometry.smooth((t1 - 0.8) / 0.2) * 0.6);
            // Each ring is twisted further along the axis.
            double coil0 = turn + t0 * 2.4;
            double coil1 = turn + t1 * 2.4;
            for (int i = 0; i < seats; i++) {
                double u0 = i / (double) seats;
                double u1 = (i + 1) / (double) seats;
                double a0 = u0 * Math.PI * 2 + coil0;
                // The a angles use the near ring's coil and the b angles the far ring's, so each
                // quad is skewed and the cone spirals.
                double a1 = u1 * Math.PI * 2 + coil0;
                double b0 = u0 * Math.PI * 2 + coil1;
                double b1 = u1 * Math.PI * 2 + coil1;
                Vec3 v00 = su.scale(Math.cos(a0)).add(sw.scale(Math.sin(a0)));
                Vec3 v01 = su.scale(Math.cos(a1)).add(sw.scale(Math.sin(a1)));
                Vec3 v10 = su.scale(Math.cos(b0)).add(sw.scale(Math.sin(b0)));
                Vec3 v11 = su.scale(Math.cos(b1)).add(sw.scale(Math.sin(b1)));
                Vec3 p00 = mouth0.add(look.scale(t0 * reach)).add(v00.scale(r0));
                Vec3 p01 = mouth0.add(look.scale(t0 * reach)).add(v01.scale(r0));
                Vec3 p10 = mouth0.add(look.scale(t1 * reach)).add(v10.scale(r1));
                Vec3 p11 = mouth0.add(look.scale(t1 * reach)).add(v11.scale(r1));
                // Noise around the ring varies the opacity.
                double gutting = 0.75 + 0.25 * ArtsGeometry.noise(u0 * 6 + f.now * 0.07, seed + 40);
                // Vertices go p00, p10, p11, p01, walking the quad's edge in order. The u
                // coordinate repeats three times around the ring.
                ArtsGeometry.vertex(c, m, p00, u0 * 3, t0 - sink, rgb, alpha * fade0 * gutting * ArtsGeometry.rim(v00, p00));
                ArtsGeometry.vertex(c, m, p10, u0 * 3, t1 - sink, rgb, alpha * fade1 * gutting * ArtsGeometry.rim(v10, p10));
                ArtsGeometry.vertex(c, m, p11, u1 * 3, t1 - sink, rgb, alpha * fade1 * gutting * ArtsGeometry.rim(v11, p11));
                ArtsGeometry.vertex(c, m, p01, u1 * 3, t0 - sink, rgb, alpha * fade0 * gutting * ArtsGeometry.rim(v01, p01));
            }
        }
    }

    /**
     * A short trail that starts at a seeded point around the mouth, curls about
     * the axis and is pulled into the palm; {@code s} is its progress.
     */
    private record Wisp(List<Vec3> points, double s) { }

    private static Wisp wisp(Vec3 mouth0, Vec3 look, Vec3 su, Vec3 sw, ArtsFrame f, int seed,
                             int i, double open) {
        double lap = 22.0 + 14.0 * ArtsGeometry.hash(seed, 100 + i);
        double offset = ArtsGeometry.hash(seed, 120 + i) * lap;
        // born counts whole cycles and s is the fraction within the current one. For example, now
        // = 50, offset = 10 and lap = 30 give 60/30 = 2, so born = 2 and s = 0.
        int born = (int) Math.floor((f.now + offset) / lap);
        double s = ((f.now + offset) / lap) - born;
        // Each wisp waits a seeded delay of 4 to 10 age units, and it rests for the last 8% of
        // every cycle.
        if (f.age < 4.0 + 6.0 * ArtsGeometry.hash(seed, 140 + i) || s > 0.92) {
            return null; // not before its start-up delay, and idle for the rest of each cycle
        }
        // k changes with born, so every cycle seeds a new start angle, drop, spread and winding.
        int k = seed + born * 31 + i * 7;
        double angle = ArtsGeometry.hash(k, 1) * Math.PI * 2;
        double drop = ArtsGeometry.hash(k, 2) * 1.4 - 0.5;
        double spread = (0.9 + 1.5 * ArtsGeometry.hash(k, 3))
                * Math.clamp(f.e.radius() / 6.0, 0.7, 2.0) * open;
        Vec3 startAt = mouth0.add(look.scale(0.5 + 0.4 * ArtsGeometry.hash(k, 4)))
                .add(su.scale(Math.cos(angle) * spread))
                .add(sw.scale(Math.sin(angle) * spread))
                .add(0, drop, 0);
        double winding = (ArtsGeometry.hash(k, 5) < 0.5 ? 1 : -1) * (1.0 + ArtsGeometry.hash(k, 6));
        List<Vec3> points = new ArrayList<>();
        for (int p = 0; p < 6; p++) {
            // The six points lag the head by 0.045 each: p = 5 sits at s, p = 0 at s - 0.225, and
            // none goes below 0.
            double u = Math.max(0, s - (5 - p) * 0.045);
            // At the end of the active span (u = 0.92) the eased input is 0.85 + 0.138 ≈ 0.99, so
            // the head nearly reaches the palm.
            double e = ArtsGeometry.easeIn(Math.min(1.0, u / 0.92) * 0.85 + 0.15 * u);
            Vec3 onLine = ArtsGeometry.lerp(startAt, mouth0, e);
            // The point spirals about the look axis as it is pulled in, by up to 1.6·winding rad,
            // with the sign chosen per cycle.
            Vec3 spin = ArtsGeometry.rotate(onLine.subtract(mouth0), look, winding * e * 1.6);
            points.add(mouth0.add(spin.scale(1.0 - 0.1 * e)));
        }
        // s is rescaled so the active 0–0.92 span maps to 0–1.
        return new Wisp(points, s / 0.92);
    }

    // ---- the jet ----

    private static void stream(int pass, VertexConsumer c, Matrix4f m, ArtsFrame f) {
        // Runs from the origin to the palm, or to the cast's own end when the
        // palm is too far from it.
        Vec3 mouth0 = f.origin;
        Vec3 wanted = mouth0.add(f.e.vector());
        Vec3[] palm = palm(f, wanted);
        Vec3 anchor = palm[0];
        // A palm more than 4 away from the cast's end is ignored, and the jet ends at the cast's
        // own end.
        if (anchor.distanceTo(wanted) > 4.0) {
            anchor = wanted;
        }
        int seed = f.seed();
        double age = f.age;
        // The head reaches the end over 7 age units. The tail starts eating at age 3 and finishes
        // 8 later.
        double reach = ArtsGeometry.easeIn(Math.min(1.0, age / 7.0));
        double devour = ArtsGeometry.smooth((age - 3.0) / 8.0);

        // Pass 13 only adds glows and returns. The ribbon below is drawn on the other passes.
        if (pass == 13) {
            // The flash at the origin shrinks from 0.6 to 0.15 across the first 3 units.
            if (age < 3.0) {
                ArtsGeometry.glow(c, m, f.rotation, mouth0, 0.45 * (1.0 - age / 3.0) + 0.15,
                        RED, 0.7 * (1.0 - age / 3.0) * f.presence);
            }
            // The landing glow lasts from age 6 to 11 and peaks at 8.5.
            double land = (age - 6.0) / 5.0;
            if (land > 0 && land < 1) {
                ArtsGeometry.glow(c, m, f.rotation, anchor, 0.12 + 0.08 * Math.sin(Math.PI * land),
                        EMBER, 0.75 * Math.sin(Math.PI * land) * f.presence);
            }
            if (devour < 1) {
                // An ember riding the jet's head.
                ArtsGeometry.glow(c, m, f.rotation, point(path(mouth0, anchor, seed), reach),
                        0.09, EMBER, 0.8 * (1.0 - devour) * f.presence);
            }
            return;
        }

        // Once the tail has caught up with the head, there is nothing left to draw.
        if (devour >= 1 || reach <= devour) {
            return;
        }
        boolean body = pass == 2;
        // The visible piece runs from the dissolving tail to the advancing head.
        List<Vec3> filament = slice(path(mouth0, anchor, seed), devour, reach);
        // slice can return fewer than two points when the tail has passed the head.
        if (filament.size() < 2) {
            return;
        }
        ArtsGeometry.ribbon(c, m, filament,
                t -> (body ? 0.12 : 0.035) * (0.45 + 0.55 * t),
                t -> (body ? 0.85 : 0.9) * (0.4 + 0.6 * t) * f.presence,
                body ? BLACK : RED, -f.now * 0.3, 2.0);
    }

    /** The jet's path from one end to the other, bowed sideways and up by seed. */
    private static List<Vec3> path(Vec3 from, Vec3 to, int seed) {
        Vec3 span = to.subtract(from);
        double distance = span.length();
        // With both ends at one point, UP stands in for the span's direction.
        Vec3 side = ArtsGeometry.perpendicular(distance < 1.0e-6
                ? UP : span.normalize());
        Vec3 upward = (distance < 1.0e-6 ? UP : span.normalize()).cross(side).normalize();
        List<Vec3> control = new ArrayList<>();
        control.add(from);
        // The 35% control point is pushed sideways up to a quarter of the span either way, and
        // upward with a bias toward up.
        control.add(ArtsGeometry.lerp(from, to, 0.35).add(side.scale((ArtsGeometry.hash(seed, 1) - 0.5) * 0.5 * distance))
                .add(upward.scale((ArtsGeometry.hash(seed, 2) - 0.3) * 0.3 * distance)));
        control.add(ArtsGeometry.lerp(from, to, 0.72).add(side.scale((ArtsGeometry.hash(seed, 3) - 0.5) * 0.25 * distance)));
        control.add(to);
        return ArtsGeometry.curve(control, 20);
    }

    private static Vec3 point(List<Vec3> path, double s) {
        // Picks the nearest sample, with the fraction clamped to 0–1.
        return path.get((int) Math.round(Math.clamp(s, 0, 1) * (path.size() - 1)));
    }

    /** The sub-path between two traversal fractions, re-interpolated to fill. */
    private static List<Vec3> slice(List<Vec3> path, double from, double to) {
        List<Vec3> part = new ArrayList<>();
        int last = path.size() - 1;
        for (int i = 0; i <= last; i++) {
            double s = i / (double) last;
            // Keeps only the samples whose position along the path lies between the two fractions.
            if (s >= from && s <= to) {
                part.add(path.get(i));
            }
        }
        // When fewer than two samples fall inside, two points are taken on the straight chord
        // between the path's ends instead of on the curve.
        if (part.size() < 2 && to > from) {
            part.clear();
            part.add(ArtsGeometry.lerp(path.getFirst(), path.getLast(), from));
            part.add(ArtsGeometry.lerp(path.getFirst(), path.getLast(), to));
        }
        return part;
    }

}
