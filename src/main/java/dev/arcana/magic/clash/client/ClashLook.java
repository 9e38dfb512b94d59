/*
 * Draws four clash effects, chosen by the frame's part number: 0 a burst, 1 a turned arc, 2 a
 * struggle between two beams, and 3 the end of a struggle. Each effect reads its colours,
 * directions, ends and flags from fixed slots of the points list. It builds time envelopes from
 * the frame's age or its running clock. It then emits strokes through ArtsGeometry, but only in
 * the render passes that passes() reports for that part, and draw() routes every pass back to the
 * same method. The variation comes from ArtsGeometry.hash and noise keyed by the frame's seed and
 * fixed offsets, not from a random generator.
 */
package dev.arcana.magic.clash.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.magic.arts.client.ArtsFrame;
import dev.arcana.magic.arts.client.ArtsGeometry;
import dev.arcana.magic.arts.client.ArtsLook;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/** Every clash effect, expressed as an {@link ArtsLook}: the burst, the turned arc, the struggle and the end of a
 *  struggle. This class only says what to draw; the strokes themselves live in {@link ArtsGeometry}. */
public final class ClashLook implements ArtsLook {

    /**
     * Highlight colour: cores, flashes and sparks are mixed toward it.
     */
    private static final int WHITE = 0xFFFFFF;
    /**
     * Dark tint for the pass-2 bodies. Burst uses it outright for its rings and tracer, and the
     * other effects mix their own colour 55% toward it.
     */
    private static final int DEEP = 0x120A1E;

    /**
     * Fallback axis for unit() when a direction is zero, for example a missing slot or two ends
     * that coincide.
     */
    private static final Vec3 UP = new Vec3(0, 1, 0);

    /**
     * Each part's pass list matches the pass branches its draw method handles. Burst uses 0, 1, 2,
     * 13, 14 and 20. Turned and struggleEnd use 2, 13 and 14. Struggle uses 0, 2, 13 and 14: beam
     * covers all four and knot covers 0, 13 and 14. Any other part gets 0 here and draw() does
     * nothing for it.
     */
    @Override
    public int passes(ArtsFrame f) {
        return switch (f.part()) {
            case 0 -> ArtsGeometry.mask(0, 2, 1, 14, 20, 13);
            case 1, 3 -> ArtsGeometry.mask(2, 14, 13);
            case 2 -> ArtsGeometry.mask(0, 2, 14, 13);
            default -> 0;
        };
    }

    @Override
    public void draw(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        switch (f.part()) {
            case 0 -> burst(pass, v, m, f);
            case 1 -> turned(pass, v, m, f);
            case 2 -> struggle(pass, v, m, f);
            case 3 -> struggleEnd(pass, v, m, f);
            default -> { }
        }
    }

    @Override
    public int fade() {
        return 8;
    }

    // ==============================================================================================================
    // Burst
    // ==============================================================================================================

    private static void burst(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        // Burst is driven by age. Past 34 nothing is drawn, which is where the longest envelope
        // (fading from 24 over 10) ends.
        double t = f.age;
        if (t > 34.0) return;

        // Slot layout: 0 is this side's colour, 1 the other side's colour, 2 the turn direction, 3
        // the facing, and the z of 4 is the form. A missing slot reads as zero (see pt), so the
        // colours fall back and the directions fall back through unit().
        List<Vec3> pts = f.e.points();
        int mine = rgb(pt(pts, 0));
        int yours = rgb(pt(pts, 1));
        // If the turn is zero it becomes UP, and a zero facing then falls back to the turn, so the
        // facing is never a zero vector.
        Vec3 turn = unit(pt(pts, 2), UP);
        Vec3 facing = unit(pt(pts, 3), turn);
        // The form is rounded, so 1.9 counts as 2 (deflected). Form 1 marks a tie; any other value
        // is a plain burst.
        int form = (int) Math.round(pt(pts, 4).z);
        boolean level = form == 1;
        boolean deflected = form == 2;

        // Every size below is a multiple of this scale, which never drops below 0.6.
        double world = Math.max(0.6, f.e.radius());
        int seed = f.seed();
        Vec3 strike = f.origin;
        // The direction of the vector, called the loser's way in the comments below. When the
        // vector is zero a seeded random unit stands in, so it stays the same for that seed.
        Vec3 ward = unit(f.e.vector(), randomUnit(seed, 7));

        // One envelope gates all of it; a deflected burst fades out much sooner.
        double gone = f.presence * (1.0 - ArtsGeometry.smooth((t - (deflected ? 6 : 24)) / (deflected ? 8 : 10)));
        // Example: a plain burst at age 29 gives (29-24)/10 = 0.5, so gone =
        // presence·(1-smooth(0.5)). A deflected one starts fading at age 6 over 8. Below 0.003 the
        // draws are skipped outright.
        if (gone <= 0.003) return;

        // A deflected burst throws no shards.
        if (deflected && (pass == 1 || pass == 20)) return;

        // ---- The flash, the ember and the sparks.
        if (pass == 13) {
            // The flash spans the first 9 age units as fl goes from 0 to 1. At fl = 0.5 the
            // white-ish core's alpha is 0.9·0.25·gone, about 0.225·gone. The second glow takes the
            // other side's colour on a tie, and the third drifts half a world along the loser's
            // way.
            double fl = t / 9.0;
            if (fl < 1) {
                ArtsGeometry.glow(v, m, f.rotation, strike, world * (0.6 + 1.4 * ArtsGeometry.easeOut(fl)),
                        ArtsGeometry.mix(WHITE, mine, 0.45), 0.9 * Math.pow(1 - fl, 2) * gone);
                ArtsGeometry.glow(v, m, f.rotation, strike, world * (1.8 + 2.6 * ArtsGeometry.easeOut(fl)),
                        level ? yours : mine, 0.55 * (1 - fl) * gone);
                ArtsGeometry.glow(v, m, f.rotation,
                        strike.add(ward.scale(world * 0.5 * ArtsGeometry.easeOut(fl))),
                        world * (1.2 + 1.6 * ArtsGeometry.easeOut(fl)), yours, 0.4 * (1 - fl) * gone);
            }
            // An ember at the strike cools as t/18 rises, its size flickering with noise over
            // time.
            double heat = 1 - ArtsGeometry.smooth(t / 18.0);
            if (heat > 0) {
                ArtsGeometry.glow(v, m, f.rotation, strike,
                        world * (0.4 + 0.15 * ArtsGeometry.noise(t * 0.4, seed)), mine, 0.55 * heat * gone);
            }
            // A deflected burst gets 8 sparks; otherwise 14 plus (int)(8·hash) more. Every
            // per-spark hash uses its own offset band (100, 140, 160 …) plus i, so no two
            // properties share a value.
            int sparks = deflected ? 8 : 14 + (int) (8.0 * ArtsGeometry.hash(seed, 1));
            for (int i = 0; i < sparks; i++) {
                // Each spark starts within the first 3 units and lives 9 to 22 units. With start 1
                // and span 10, age 6 gives s = 0.5; outside 0..1 the spark is skipped.
                double start = 3.0 * ArtsGeometry.hash(seed, 100 + i);
                double span = 9.0 + 13.0 * ArtsGeometry.hash(seed, 140 + i);
                double s = (t - start) / span;
                if (s <= 0 || s >= 1) continue;
                // Even sparks follow the loser's way; odd ones go back along the turn on a tie, else forward.
                Vec3 axis = i % 2 == 0 ? ward : (level ? turn.scale(-1) : facing);
                // The axis is weighted 0.5 to 1 and a random unit at 0.95 is added, then the sum
                // is normalised. This sprays the sparks in a cone-ish spread around the axis
                // rather than along it exactly.
                Vec3 dir = axis.scale(0.5 + 0.5 * ArtsGeometry.hash(seed, 160 + i))
                        .add(randomUnit(seed, 180 + i).scale(0.95)).normalize();
                double reach = world * (1.6 + 3.6 * ArtsGeometry.hash(seed, 200 + i));
                // The sparks fly out on an easing curve and sag by up to 1.4·s² as they go, for a
                // gravity-like droop.
                Vec3 p = strike.add(dir.scale(reach * ArtsGeometry.easeOut(s))).add(0, -1.4 * s * s * ArtsGeometry.hash(seed, 220 + i), 0);
                // Colour by index: i = 0, 4, 8… take the whitened own colour, odd i take the other
                // side's colour, and the remaining even i take their own. So i = 0..4 gives white,
                // yours, mine, yours, white.
                int spark = i % 4 == 0 ? ArtsGeometry.mix(WHITE, mine, 0.3) : i % 2 == 1 ? yours : mine;
                ArtsGeometry.glow(v, m, f.rotation, p,
                        world * (0.09 + 0.08 * ArtsGeometry.hash(seed, 240 + i)) * (1 - 0.6 * s),
                        spark, 0.95 * (1 - s) * gone);
            }

        } else if (pass != 2 && pass != 14) {
            // This branch receives passes 0, 1 and 20; any other pass besides 2, 13 and 14 falls
            // through it and draws nothing.
            if (pass == 0) {
                // ---- The shells: one opening around the strike, one drifting off toward the loser.
                double s = t / (deflected ? 9 : 15);
                // The shells open over 15 units, or 9 when deflected. The second shell drifts 0.8
                // world along the loser's way and counter-rotates against the first through the
                // negated clock and age terms.
                if (s < 1) {
                    ArtsGeometry.shell(v, m, strike, world * (0.45 + 1.45 * ArtsGeometry.easeOut(s)), 8, 14,
                            level ? yours : mine, (deflected ? 0.3 : 0.5) * Math.pow(1 - s, 1.5) * gone,
                            f.now * 0.03, 2, -t * 0.04, 1, 0, Math.PI, null);
                    ArtsGeometry.shell(v, m, strike.add(ward.scale(world * 0.8 * ArtsGeometry.easeOut(s))),
                            world * (0.35 + 1.05 * ArtsGeometry.easeOut(s)), 7, 12, yours,
                            0.38 * Math.pow(1 - s, 1.5) * gone, -f.now * 0.03, 2, t * 0.04, 1, 0, Math.PI, null);
                }
            } else if (pass == 1 || pass == 20) {
                // ---- The shards, tumbling outward. A tie throws a second set back along the turn.
                boolean lit = pass == 20;
                // 8 plus (int)(5·hash) shards per side. A tie adds side 1 along the turn in this
                // side's own colour. k = side·50 + i keeps the two sides' hash offsets apart, as a
                // side never has 50 shards.
                int shards = 8 + (int) (5.0 * ArtsGeometry.hash(seed, 2));
                for (int side = 0; side < (level ? 2 : 1); side++) {
                    Vec3 axis0 = side == 0 ? ward : turn;
                    int colour = side == 0 ? yours : mine;
                    for (int i = 0; i < shards; i++) {
                        int k = side * 50 + i;
                        // Each shard starts at age 0 and lives 13 to 26 units, so the shards
                        // vanish one by one rather than together.
                        double span = 13.0 + 13.0 * ArtsGeometry.hash(seed, 400 + k);
                        double s = t / span;
                        if (s >= 1) continue;
                        Vec3 dir = axis0.scale(0.35 + 0.65 * ArtsGeometry.hash(seed, 420 + k))
                                .add(randomUnit(seed, 440 + k).scale(0.9)).normalize();
                        double distance = world * (1.1 + 3.4 * ArtsGeometry.hash(seed, 460 + k))
                                * ArtsGeometry.easeOut(s);
                        Vec3 c = strike.add(dir.scale(distance))
                                .add(0, -0.9 * s * s * ArtsGeometry.hash(seed, 480 + k), 0);
                        double length = world * (0.2 + 0.32 * ArtsGeometry.hash(seed, 500 + k)) * (1 - s)
                                * (lit ? 0.7 : 1.0);
                        // Shrinking shards are dropped once their half-length falls under 0.01.
                        if (length < 0.01) continue;
                        // The tumble: ArtsGeometry.rotate is given dir, a perpendicular of it, and
                        // an angle that grows with age at a seeded rate from a seeded start.
                        Vec3 spin = ArtsGeometry.rotate(dir, ArtsGeometry.perpendicular(dir),
                                t * (0.15 + 0.35 * ArtsGeometry.hash(seed, 520 + k))
                                + ArtsGeometry.hash(seed, 540 + k) * 6);
                        // Pass 20 redraws the same shards from the same hashes, so at the same
                        // centres, as a shorter (0.7), thinner, whitened and brighter layer over
                        // pass 1.
                        ArtsGeometry.spindle(v, m, c.subtract(spin.scale(length)), c.add(spin.scale(length)),
                                length * (lit ? 0.25 : 0.4), 0.45 + 0.1 * ArtsGeometry.hash(seed, 560 + k), 4,
                                ArtsGeometry.hash(seed, 580 + k) * 3,
                                lit ? ArtsGeometry.mix(colour, WHITE, 0.35) : colour,
                                (lit ? 0.85 : 0.75) * (1 - ArtsGeometry.smooth(s)) * gone);
                    }
                }
            }

        } else {
            // Passes 2 and 14 share this geometry. Pass 2 paints it in DEEP at lower alpha as a
            // body under pass 14's coloured strokes.
            boolean bodyPass = pass == 2;
            // ---- The rings, staggered so two of them do not read as one.
            for (int i = 0; i < (deflected ? 1 : 2); i++) {
                // Ring 0 is born at 0 and lives 11 units. Ring 1 is born 1.5 to 3.5 units later
                // and lives 16. With hash 0.5, ring 1 is born at 2.5 and sits at s = 0.5 at age
                // 10.5.
                double born = i * (1.5 + 2.0 * ArtsGeometry.hash(seed, 300 + i));
                double s = (t - born) / (11 + 5 * i);
                if (s <= 0 || s >= 1) continue;
                // Ring 0 faces the loser's way, while ring 1's normal is leaned off it (see tilt),
                // so the two never lie in one plane.
                Vec3 normal = i == 0 ? ward : tilt(ward, seed, 310 + i);
                double radius = world * (0.35 + (2.1 + 0.7 * i) * ArtsGeometry.easeOut(s));
                int tint = bodyPass ? DEEP : (i == 0 ? yours : mine);
                ArtsGeometry.ring(v, m, strike, normal, radius, world * (0.3 - 0.18 * s),
                        48, tint, (bodyPass ? 0.4 : 0.9) * Math.pow(1 - s, 1.4) * gone,
                        (i == 0 ? 1 : -1) * f.now * 0.05, 3);
            }

            // ---- The tracer: one arc through the strike, only when the burst was neither a tie nor deflected.
            if (!level && !deflected) {
                // The tracer's head runs out over 4 units (in), and its tail chases it from age 4
                // to 16 (out). slice keeps only the path between out and in, and returns an empty
                // list once out reaches in, which the size check then skips.
                double in = ArtsGeometry.easeOut(t / 4.0);
                double out = ArtsGeometry.smooth((t - 4.0) / 12.0);
                if (out < 1) {
                    List<Vec3> path = slice(flare(strike, turn, facing, world, seed), out, in);
                    if (path.size() >= 2) {
                        // The width tapers to 45% at the far end, and the pass-2 body is nearly
                        // twice as wide as the lit stroke.
                        ArtsGeometry.ribbon(v, m, path, s -> (bodyPass ? 0.26 : 0.14) * world * (1 - 0.55 * s),
                                s -> (bodyPass ? 0.4 : 1.0) * gone * (1 - 0.5 * out), bodyPass ? DEEP : mine,
                                -f.now * 0.25, 2);
                    }
                }
            }
        }
    }

    /** The tracer's spine: a curve from behind the strike, along the turn, out along the facing. */
    private static List<Vec3> flare(Vec3 strike, Vec3 turn, Vec3 facing, double world, int seed) {
        // Four control points: 1.3 world back against the turn, beside the strike, then 1.7 and
        // 3.4 world along the facing. The middle two carry a seeded sideways offset, so each seed
        // bends the tracer its own way.
        Vec3 side = randomUnit(seed, 9).scale(world * 0.35);
        List<Vec3> control = List.of(
                strike.subtract(turn.scale(world * 1.3)),
                strike.add(side.scale(0.4)),
                strike.add(facing.scale(world * 1.7)).add(side),
                strike.add(facing.scale(world * 3.4)).add(side.scale(0.4)));
        return ArtsGeometry.curve(control, 18);
    }

    // ==============================================================================================================
    // Turned, and the struggle
    // ==============================================================================================================

    private static void turned(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        // Turned is driven by age and draws nothing past 18.
        double t = f.age;
        if (t > 18.0) return;

        List<Vec3> pts = f.e.points();
        int mine = rgb(pt(pts, 0));
        int yours = rgb(pt(pts, 1));

        // The offered vector is the arc itself, from the origin to its end.
        Vec3 a = f.origin;
        // The far end is the origin plus the vector, so the vector's length sets the arc's length.
        Vec3 b = a.add(f.e.vector());
        // Half the clamped radius, so width runs from 0.075 to 2.
        double width = Math.clamp(f.e.radius(), 0.15, 4.0) * 0.5;

        int seed = f.seed();
        // The head reaches out over 2.5 units, the tail eats the arc from age 6 to 18, and the
        // fade starts at 12 and ends at 18.
        double head = ArtsGeometry.easeOut(t / 2.5);
        double tail = ArtsGeometry.smooth((t - 6.0) / 12.0);
        double fade = f.presence * (1 - ArtsGeometry.smooth((t - 12.0) / 6.0));
        if (fade <= 0.003 || tail >= 1) return;

        // Re-bend on a clock: lightning does not hold one shape.
        int shape = seed + (int) (t / 2.0) * 7919;
        // The bolt's seed steps every 2 age units: age 3.9 uses seed+7919, age 4.0 uses
        // seed+15838. So the shape holds for 2 units and then jumps to a new one.
        List<Vec3> strike = slice(ArtsGeometry.bolt(a, b, shape, 12, width * 1.4 + 0.08), tail, head);

        // Pass 2 draws a wide dark body at half alpha. Pass 14 draws a core that tapers to 75%, a
        // thin whitened centre and two helix ribbons. near() dims any part of the arc that passes
        // close to the camera.
        if (pass == 2 && strike.size() >= 2) {
            ArtsGeometry.tube(v, m, strike, 6,
                    s -> width * 1.35,
                    s -> 0.5 * fade * near(strike, s),
                    ArtsGeometry.mix(mine, DEEP, 0.55), 0.0, 1.0);

        } else if (pass == 14 && strike.size() >= 2) {
            ArtsGeometry.tube(v, m, strike, 6,
                    s -> width * (1 - 0.25 * s),
                    s -> 0.85 * fade * near(strike, s), mine, -f.now * 0.5, 3);
            ArtsGeometry.tube(v, m, strike, 5,
                    s -> width * 0.3,
                    s -> 0.9 * fade * near(strike, s),
                    ArtsGeometry.mix(mine, WHITE, 0.55), -f.now * 0.8, 3);

            // Two ribbons wound around the arc, one each way.
            for (int i = 0; i < 2; i++) {
                // A copy of i, because the alpha lambda can capture only an effectively final
                // variable, and i changes with the loop.
                int index = i;
                // The helix radius widens from 1.6 to 3.4 widths as smooth(t/14) goes from 0 to 1.
                // Opposite signs on the clock make the two ribbons spin opposite ways.
                List<Vec3> wraith = helix(strike, width * (1.6 + 1.8 * ArtsGeometry.smooth(t / 14.0)),
                        seed + 31 * i, (i == 0 ? 1 : -1) * (f.now * 0.4 + ArtsGeometry.hash(seed, 60 + i) * 6));
                if (wraith.size() < 2) continue;
                // sin(πs) makes the alpha zero at both ends of each ribbon, and the second ribbon
                // is drawn at 80%.
                ArtsGeometry.ribbon(v, m, wraith,
                        s -> width * 0.22,
                        s -> 0.75 * fade * (1 - ArtsGeometry.smooth(t / 16.0))
                                * Math.sin(Math.PI * s) * (index == 0 ? 1 : 0.8),
                        yours, f.now * 0.3, 2);
            }

        } else if (pass == 13) {
            // A flash at the origin over the first 8 units, then a landing glow at the far end
            // from age 2 to 12 that grows as it fades.
            double flash = t / 8.0;
            if (flash < 1) {
                ArtsGeometry.glow(v, m, f.rotation, a, width * 6,
                        ArtsGeometry.mix(mine, WHITE, 0.5), 0.8 * Math.pow(1 - flash, 2) * f.presence);
            }
            double land = (t - 2) / 10.0;
            if (land > 0 && land < 1) {
                ArtsGeometry.glow(v, m, f.rotation, b, width * (4 + 6 * ArtsGeometry.easeOut(land)),
                        ArtsGeometry.mix(mine, WHITE, 0.3), 0.85 * Math.pow(1 - land, 1.6) * f.presence);
            }
        }
    }

    /**
     * Struggle has no age cutoff; it runs on the clock until presence drops. Slot 2 holds the two
     * beam widths in x and y, slots 3 and 4 the two ends, and slot 5 has x and y flags that fix
     * those ends in place.
     */
    private static void struggle(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        List<Vec3> pts = f.e.points();
        int mine = rgb(pt(pts, 0));
        int yours = rgb(pt(pts, 1));
        Vec3 size = pt(pts, 2);
        Vec3 who = pt(pts, 5);

        // A fixed end is drawn where it was sent; otherwise it follows the entity's hand.
        Vec3 catchMe = who.x > 0.5 ? pt(pts, 3).subtract(f.camera)
                : hand(f, f.owner, pt(pts, 3));
        Vec3 catchYou = who.y > 0.5 ? pt(pts, 4).subtract(f.camera)
                : hand(f, f.target, pt(pts, 4));
        // The knot rides its vector for the first few ticks, but stays put once the struggle is ending.
        double riding = f.ending ? 0.0 : Math.min(f.age, 4.0);
        Vec3 eye = f.origin.add(f.e.vector().scale(riding));
        // The knot radius is at least 0.3.
        double r = Math.max(0.3, f.e.radius());
        int seed = f.seed();
        double presence = f.presence;
        if (presence <= 0.003) return;
        // An ending struggle thins the beams and the knot.
        double force = f.ending ? 1 - 0.6 * f.endProgress : 1;

        // One beam per side, drawn before the knot.
        if (size.x > 0) beam(pass, v, m, f, catchMe, eye, mine, Math.max(0.1, size.x) * 0.5 * force, seed, presence);
        if (size.y > 0) beam(pass, v, m, f, catchYou, eye, yours, Math.max(0.1, size.y) * 0.5 * force, seed + 977, presence);

        // The knot's axis points from this side's end to the other's, with UP when they coincide.
        // The knot is drawn after both beams in every pass call.
        knot(pass, v, m, f, eye, unit(catchYou.subtract(catchMe), UP), catchMe, catchYou, mine, yours, r * force, seed, presence);
    }

    /** One side's beam from its hand to the knot: a wavering tube with a core, two wound ribbons and motes. */
    private static void beam(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f, Vec3 from, Vec3 to,
                             int colour, double width, int seed, double presence) {
        // Very short beams are skipped. The waver is rebuilt on each pass call, but from the same
        // seed and clock, so all passes stroke the same line.
        double length = from.distanceTo(to);
        if (length < 0.05) return;
        List<Vec3> body = waver(from, to, seed, f.now, width);

        if (pass == 2) {
            ArtsGeometry.tube(v, m, body, 8,
                    s -> width * 1.45,
                    s -> 0.5 * presence * ends(s) * near(body, s),
                    ArtsGeometry.mix(colour, DEEP, 0.55), 0.0, 1.0);

        } else if (pass == 0) {
            // Pass 0 draws a faint outer haze about 2.1 widths wide that breathes with noise. Its
            // last argument grows with the beam length but never falls below 1.
            ArtsGeometry.tube(v, m, body, 8,
                    s -> width * (2.1 + 0.3 * ArtsGeometry.noise(f.now * 0.4 + s * 5, seed + 7)),
                    s -> 0.22 * presence * ends(s) * near(body, s), colour, -f.now * 0.2, Math.max(1, length / 2.5));

        } else if (pass == 14) {
            ArtsGeometry.tube(v, m, body, 8,
                    s -> width * (1.0 + 0.12 * ArtsGeometry.noise(f.now * 0.5 + s * 6, seed)),
                    s -> 0.8 * presence * ends(s) * near(body, s), colour, -f.now * 0.45, Math.max(1, length / 1.4));
            ArtsGeometry.tube(v, m, body, 6,
                    s -> width * 0.3,
                    s -> 0.9 * presence * ends(s) * near(body, s),
                    ArtsGeometry.mix(colour, WHITE, 0.55), -f.now * 0.8, Math.max(1, length / 1.1));

            // Two ribbons winding along it, one each way.
            for (int i = 0; i < 2; i++) {
                int index = i;
                // Each ribbon spins at a seeded rate of 0.35 to 0.5 in opposite directions, with a
                // seeded phase offset of up to 6 radians. Its girth breathes around 1.5 widths.
                double vortex = 0.35 + 0.15 * ArtsGeometry.hash(seed, 40 + i);
                double phase = (i == 0 ? 1 : -1) * f.now * vortex + ArtsGeometry.hash(seed, 50 + i) * 6;
                double girth = width * (1.5 + 0.25 * ArtsGeometry.noise(f.now * 0.3, seed + i));
                List<Vec3> spiral = helix(body, girth, seed + 13 * i, phase);
                if (spiral.size() < 2) continue;
                ArtsGeometry.ribbon(v, m, spiral,
                        s -> width * 0.22,
                        s -> 0.75 * presence * ends(s) * (index == 0 ? 1 : 0.75),
                        colour, f.now * 0.3, Math.max(1, length / 2.0));
            }

        } else if (pass == 13) {
            // Motes carried along the beam toward the knot.
            for (int i = 0; i < 4; i++) {
                // Each mote loops along the beam with a period of 9 to 16 units, staggered by a
                // hash. With period 10, hash 0.3 and clock 25: 2.5 + 0.3 = 2.8, so s = 0.8. The
                // sin(πs) alpha hides each mote at both ends.
                double period = 9.0 + 7.0 * ArtsGeometry.hash(seed, 70 + i);
                double s = (f.now / period + ArtsGeometry.hash(seed, 80 + i)) % 1.0;
                Vec3 p = at(body, s);
                ArtsGeometry.glow(v, m, f.rotation, p,
                        width * (2.2 + ArtsGeometry.hash(seed, 90 + i)),
                        ArtsGeometry.mix(colour, WHITE, 0.5), 0.5 * Math.sin(Math.PI * s) * presence * near(p));
            }
            // And a brighter dot at the hand.
            ArtsGeometry.glow(v, m, f.rotation, from, width * 3.2,
                    ArtsGeometry.mix(colour, WHITE, 0.4), 0.45 * presence * near(from));
        }
    }

    /** The knot where the two beams meet: a shell toward each side, glows and sparks, short bolts and pulse
     *  rings. */
    private static void knot(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f,
                             Vec3 eye, Vec3 axis, Vec3 catchMe, Vec3 catchYou, int ca, int cb, double r, int seed, double presence) {
        // The knot runs on the frame's clock, not its age, so its cycles continue for as long as
        // the struggle lasts.
        double t = f.now;

        // Each shell sits 0.25r toward its own side. swell multiplies one shell's radius and
        // divides the other's, so as one grows the other shrinks: swell 1.06 gives 0.954r against
        // 0.849r.
        if (pass == 0) {
            // The two shells swell against each other.
            double swell = 1.0 + 0.12 * ArtsGeometry.noise(t * 0.45, seed + 11);
            ArtsGeometry.shell(v, m, eye.add(unit(catchMe.subtract(eye), axis).scale(r * 0.25)), r * 0.9 * swell,
                    8, 14, ca, 0.42 * presence, t * 0.05, 2, -t * 0.06, 1, 0, Math.PI, null);
            ArtsGeometry.shell(v, m, eye.add(unit(catchYou.subtract(eye), axis).scale(r * 0.25)), r * 0.9 / swell,
                    8, 14, cb, 0.42 * presence, -t * 0.05, 2, t * 0.06, 1, 0, Math.PI, null);

        } else if (pass == 13) {
            // The core glow breathes with two noise octaves around 0.75. The same swell scales
            // both its size and its alpha.
            double swell = 0.75 + 0.25 * ArtsGeometry.noise(t * 0.55, seed)
                    + 0.1 * ArtsGeometry.noise(t * 1.7, seed + 3);
            ArtsGeometry.glow(v, m, f.rotation, eye, r * 2.6,
                    ArtsGeometry.mix(ca, cb, 0.5), 0.4 * presence);
            ArtsGeometry.glow(v, m, f.rotation, eye.add(unit(catchMe.subtract(eye), axis).scale(r * 0.35)),
                    r * 1.5, ca, 0.6 * presence);
            ArtsGeometry.glow(v, m, f.rotation, eye.add(unit(catchYou.subtract(eye), axis).scale(r * 0.35)),
                    r * 1.5, cb, 0.6 * presence);
            ArtsGeometry.glow(v, m, f.rotation, eye, r * 0.9 * swell,
                    ArtsGeometry.mix(WHITE, ArtsGeometry.mix(ca, cb, 0.5), 0.3), 0.8 * swell * presence);
            // 14 sparks cycle with periods of 8 to 17 units. epoch counts the completed cycles,
            // and s is the fraction through the current one.
            for (int i = 0; i < 14; i++) {
                double period = 8.0 + 9.0 * ArtsGeometry.hash(seed, 200 + i);
                double s = (t / period + ArtsGeometry.hash(seed, 220 + i)) % 1.0;
                int epoch = (int) Math.floor(t / period + ArtsGeometry.hash(seed, 220 + i));
                // Each spark's direction is re-rolled every cycle.
                Vec3 out = perpendicularOf(axis, seed + epoch * 31 + i)
                        .add(axis.scale((ArtsGeometry.hash(seed + epoch, 240 + i) * 2 - 1) * 0.5)).normalize();
                double reach = r * (1.2 + 2.6 * ArtsGeometry.hash(seed + epoch, 260 + i));
                Vec3 p = eye.add(out.scale(reach * ArtsGeometry.easeOut(s))).add(0, -0.6 * s * s, 0);
                // Colours cycle by i mod 3: white, this side's, then the other side's.
                int color = i % 3 == 0 ? WHITE : (i % 3 == 1 ? ca : cb);
                ArtsGeometry.glow(v, m, f.rotation, p,
                        r * (0.08 + 0.06 * ArtsGeometry.hash(seed, 280 + i)),
                        color, 0.85 * (1 - s) * presence);
            }

        } else if (pass == 14) {
            // Short bolts from the knot; every epoch re-rolls each one's direction and path.
            for (int i = 0; i < 7; i++) {
                // Each bolt cycles every 2 to 4 units. life is the fractional part: with every 3,
                // hash 0.2 and clock 7, 2.333 + 0.2 = 2.533, so epoch is 2 and life 0.533. pulse
                // peaks mid-cycle and is zero at each new epoch, which hides the jump to a new
                // path.
                double every = 2.0 + 2.0 * ArtsGeometry.hash(seed, 300 + i);
                int epoch = (int) Math.floor(t / every + ArtsGeometry.hash(seed, 310 + i));
                double life = t / every + ArtsGeometry.hash(seed, 310 + i) - epoch;
                Vec3 dir = randomUnit(seed + epoch * 131, 320 + i);
                double reach = r * (0.8 + 1.4 * ArtsGeometry.hash(seed + epoch, 330 + i));
                List<Vec3> zig = ArtsGeometry.bolt(eye, eye.add(dir.scale(reach)), seed + epoch * 17 + i, 6,
                        reach * 0.28);
                int color = i % 3 == 0 ? WHITE : (i % 3 == 1 ? ca : cb);
                double pulse = Math.sin(Math.PI * Math.clamp(life, 0, 1));
                ArtsGeometry.ribbon(v, m, zig,
                        s -> r * 0.07 * (1 - 0.7 * s),
                        s -> 0.9 * pulse * presence * (1 - 0.5 * s), color, t * 0.4, 1);
            }
            // A pulse ring breathing outward from the knot in each colour.
            for (int i = 0; i < 2; i++) {
                // Each ring repeats every 10 to 15 units. It grows during the first 70% of a cycle
                // and is hidden for the rest. s = 0.35 gives grow = 0.5.
                double every = 10.0 + 5.0 * ArtsGeometry.hash(seed, 350 + i);
                double s = (t / every + ArtsGeometry.hash(seed, 360 + i)) % 1.0;
                double grow = s / 0.7;
                if (grow >= 1) continue;
                ArtsGeometry.ring(v, m, eye, axis, r * (0.5 + 1.8 * ArtsGeometry.easeOut(grow)),
                        r * 0.12 * (1 - grow), 40, i == 0 ? ca : cb,
                        0.7 * (1 - grow) * presence, (i == 0 ? 1 : -1) * t * 0.06, 3);
            }
        }
    }

    // ==============================================================================================================
    // The end of a struggle
    // ==============================================================================================================

    private static void struggleEnd(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        // The end is driven by age and draws nothing past 30. Slots: 0 the winner's colour, 1 the
        // loser's colour, 2 the winner's hand, 3 the loser's point, 4 the loser's hand, and 5 the
        // widths in x and y with the kind in z. Every point has the camera subtracted.
        double t = f.age;
        if (t > 30.0) return;

        List<Vec3> pts = f.e.points();
        int cw = rgb(pt(pts, 0));
        int cl = rgb(pt(pts, 1));
        Vec3 camera = f.camera;
        Vec3 handW = pt(pts, 2).subtract(camera);
        Vec3 loser = pt(pts, 3).subtract(camera);
        Vec3 handL = pt(pts, 4).subtract(camera);
        Vec3 widths = pt(pts, 5);
        // Bit 1: the winner's beam surges through; bit 2: the loser's beam frays.
        int kind = (int) Math.round(widths.z);
        boolean surges = (kind & 1) != 0;
        boolean frays = (kind & 2) != 0;
        // Half-widths, each at least 0.05.
        double ww = Math.max(0.1, widths.x) * 0.5;
        double wl = Math.max(0.1, widths.y) * 0.5;

        Vec3 eye = f.origin;
        int seed = f.seed();
        double presence = f.presence;
        // rise eases in over 3 units, and thin fades the surge from age 5 to 20.
        double rise = ArtsGeometry.easeOut(t / 3.0);
        double thin = 1 - ArtsGeometry.smooth((t - 5.0) / 15.0);

        // The winner's surge from his hand through the knot to the loser. The loser's beam retracts toward his hand.
        List<Vec3> surge = ArtsGeometry.curve(List.of(handW, ArtsGeometry.lerp(handW, eye, 0.6), eye, loser), 22);
        // The straight-line share of the way from the winner's hand to the knot, used as the
        // knot's place along the surge curve. The 1e-3 floor keeps the division finite.
        // Hand-to-knot 3 and knot-to-loser 1 give 0.75, so the beam starts at 0.75 and extends to
        // 1 as rise grows.
        double won = handW.distanceTo(eye) / Math.max(1e-3, handW.distanceTo(eye) + eye.distanceTo(loser));
        List<Vec3> mineBeam = slice(surge, 0, won + (1 - won) * rise);
        // Over 10 units the loser beam's free end slides from the knot back to the hand. Its
        // seed+977 matches the second beam's offset in struggle.
        double retract = ArtsGeometry.smooth(t / 10.0);
        List<Vec3> loserBeam = waver(handL, ArtsGeometry.lerp(eye, handL, retract),
                seed + 977, f.now, wl);

        if (pass == 2) {
            // Each surge stroke needs the surges bit, some thickness left, and at least two
            // points.
            if (surges && thin > 0 && mineBeam.size() >= 2) {
                ArtsGeometry.tube(v, m, mineBeam, 8,
                        s -> ww * 1.9 * thin, s -> 0.5 * presence * near(mineBeam, s),
                        ArtsGeometry.mix(cw, DEEP, 0.55), 0, 1);
            }
        } else if (pass == 14) {
            if (surges && thin > 0 && mineBeam.size() >= 2) {
                ArtsGeometry.tube(v, m, mineBeam, 8,
                        s -> ww * (1.5 + 0.5 * (1 - thin)) * thin, s -> 0.85 * presence * near(mineBeam, s),
                        cw, -f.now * 0.6, 4);
                ArtsGeometry.tube(v, m, mineBeam, 6,
                        s -> ww * 0.45 * thin, s -> presence * near(mineBeam, s),
                        ArtsGeometry.mix(cw, WHITE, 0.6), -f.now, 4);
            }
            // The loser's beam, drawn back toward his hand.
            if (frays && retract < 1) {
                // Once retract reaches 1 the loser's beam has no length left and is skipped.
                ArtsGeometry.tube(v, m, loserBeam, 6,
                        s -> wl * (1 - retract),
                        s -> 0.6 * presence * (1 - retract) * near(loserBeam, s), cl, f.now * 0.3, 2);
            }
            // Strands of the loser's light breaking off and drifting away.
            for (int i = 0; i < (frays ? 5 : 0); i++) {
                double born = 1.0 + 6.0 * ArtsGeometry.hash(seed, 400 + i);
                double span = 8.0 + 8.0 * ArtsGeometry.hash(seed, 410 + i);
                double s = (t - born) / span;
                if (s <= 0 || s >= 1) continue;
                Vec3 start = ArtsGeometry.lerp(handL, eye, 0.25 + 0.65 * ArtsGeometry.hash(seed, 420 + i));
                Vec3 out = perpendicularOf(unit(eye.subtract(handL), UP), seed + i * 53);
                List<Vec3> drift = ArtsGeometry.curve(List.of(start,
                        start.add(out.scale(0.6 * s)).add(0, 0.3 * s, 0),
                        start.add(out.scale(1.5 * ArtsGeometry.easeOut(s))).add(0, 0.8 * s, 0)), 10);
                // The lambdas take u because Java forbids a lambda parameter named s while the
                // local s is in scope.
                ArtsGeometry.ribbon(v, m, drift,
                        u -> wl * 0.25 * (1 - u), u -> 0.7 * (1 - s) * presence,
                        cl, f.now * 0.2, 1);
            }
            // The ring of light blown out at the loser.
            double shock = (t - 2.0) / 12.0;
            // From age 2 to 14 a ring spreads from 2 to 8 half-widths around the loser, facing
            // away from the knot. Its thickness shrinks to nothing as it goes.
            if (surges && shock > 0 && shock < 1) {
                ArtsGeometry.ring(v, m, loser, unit(loser.subtract(eye), UP),
                        ww * (2 + 6 * ArtsGeometry.easeOut(shock)), ww * (1 - shock),
                        44, ArtsGeometry.mix(cw, WHITE, 0.3), 0.8 * (1 - shock) * presence, f.now * 0.05, 3);
            }
        } else if (pass == 13) {
            // The flash at the loser spans age 2 to 16, a bright glow that grows as it fades with
            // a wide, dim halo behind it.
            double bloom = (t - 2.0) / 14.0;
            // The flash where the surge strikes the loser.
            if (surges && bloom > 0 && bloom < 1) {
                ArtsGeometry.glow(v, m, f.rotation, loser,
                        ww * (5 + 9 * ArtsGeometry.easeOut(bloom)), ArtsGeometry.mix(cw, WHITE, 0.45),
                        0.9 * Math.pow(1 - bloom, 1.8) * presence);
                ArtsGeometry.glow(v, m, f.rotation, loser, ww * 16, cw, 0.3 * (1 - bloom) * presence);
            }
            // The knot popping, for every outcome.
            double lamp = t / 10.0;
            // The knot's white pop lasts 10 units, whatever the kind.
            if (lamp < 1) {
                ArtsGeometry.glow(v, m, f.rotation, eye, ww * (4 + 6 * ArtsGeometry.easeOut(lamp)), WHITE,
                        0.8 * Math.pow(1 - lamp, 2) * presence);
            }
            // Sparks thrown from the knot in both colours.
            for (int i = 0; i < 14; i++) {
                // 14 sparks, each born in the first 2 units and living 10 to 22. Even sparks take
                // the winner's colour, odd ones the loser's, and each sinks by s² as it flies.
                double born = 2.0 * ArtsGeometry.hash(seed, 500 + i);
                double span = 10.0 + 12.0 * ArtsGeometry.hash(seed, 510 + i);
                double s = (t - born) / span;
                if (s <= 0 || s >= 1) continue;
                Vec3 p = eye.add(randomUnit(seed, 520 + i).scale(ww * (4 + 8 * ArtsGeometry.hash(seed, 530 + i)) * ArtsGeometry.easeOut(s)))
                        .add(0, -s * s, 0);
                ArtsGeometry.glow(v, m, f.rotation, p, ww * (0.5 + 0.4 * ArtsGeometry.hash(seed, 540 + i)) * (1 - 0.5 * s),
                        (i % 2 == 0 ? cw : cl), 0.85 * (1 - s) * presence);
            }
        }
    }

    // ==============================================================================================================
    // Procedural shapes
    // ==============================================================================================================

    /** A polyline from {@code a} to {@code b} wavering sideways on value noise, pinned at both ends. */
    private static List<Vec3> waver(Vec3 a, Vec3 b, int seed, double now, double width) {
        // right and lift span the plane across the segment, so the points can be pushed sideways
        // and up. For a zero-length segment unit() falls back to UP.
        Vec3 span = b.subtract(a);
        double length = span.length();
        Vec3 right = ArtsGeometry.perpendicular(unit(span, UP));
        Vec3 lift = unit(span, UP).cross(right);
        // 2.5 segments per unit of length, kept between 6 and 40: length 4 gives 10 segments and
        // 11 points.
        int n = Math.clamp((int) (length * 2.5), 6, 40);
        ArrayList<Vec3> pts = new ArrayList<>(n + 1);
        // The sway is capped at 0.35, whatever the width or length.
        double amp = Math.min(0.35, width * 0.9 + length * 0.01);
        for (int i = 0; i <= n; i++) {
            double s = (double) i / n;
            double mask = Math.sin(Math.PI * s); // the ends stay pinned
            double side = ArtsGeometry.noise(now * 0.22 + s * 3.1, seed) * amp * mask;
            double heave = ArtsGeometry.noise(now * 0.19 + s * 2.7, seed + 41) * amp * mask;
            pts.add(a.add(span.scale(s)).add(right.scale(side)).add(lift.scale(heave)));
        }
        return pts;
    }

    /** A spiral about a polyline, its phase set by the caller so it can turn with time. */
    private static List<Vec3> helix(List<Vec3> axis, double radius, int seed, double phase) {
        // The output has as many points as the axis, or none when the axis has fewer than 2.
        int n = axis.size();
        ArrayList<Vec3> out = new ArrayList<>(n);
        if (n < 2) return out;
        // 1.2 to 2.6 full turns over the whole axis, so a longer axis gets looser coils rather
        // than more of them.
        double turns = 1.2 + 1.4 * ArtsGeometry.hash(seed, 1);
        Vec3 prev = null;
        for (int i = 0; i < n; i++) {
            Vec3 tangent = unit(i < n - 1 ? axis.get(i + 1).subtract(axis.get(i)) : axis.get(i).subtract(axis.get(i - 1)), UP);
            // The side vector is carried point to point: the previous one has its part along the
            // new tangent removed. This stops the spiral flipping where a fresh perpendicular
            // would jump. The first point, and any degenerate projection, use
            // ArtsGeometry.perpendicular.
            prev = prev == null ? ArtsGeometry.perpendicular(tangent)
                    : unit(prev.subtract(tangent.scale(prev.dot(tangent))), ArtsGeometry.perpendicular(tangent));
            // With a unit tangent and a unit prev at right angles to it, side completes the frame,
            // and cos and sin place the point on a circle around the joint.
            Vec3 side = tangent.cross(prev);
            double s = (double) i / (n - 1);
            double angle = phase + s * turns * Math.PI * 2;
            out.add(axis.get(i).add(prev.scale(Math.cos(angle) * radius)).add(side.scale(Math.sin(angle) * radius)));
        }
        return out;
    }

    /** The slice of a polyline between two 0..1 fractions, interpolated at the ends so it neither gaps nor jumps. */
    private static List<Vec3> slice(List<Vec3> path, double a, double b) {
        // An empty list when the path has fewer than 2 points or b ≤ a; that check happens before
        // clamping. Example with 5 points (n = 4), a = 0.3 and b = 0.8: at(0.3), then the joints
        // at 0.5 and 0.75, then at(0.8). Joints sitting exactly on a or b are left out, so the
        // ends are never doubled.
        ArrayList<Vec3> out = new ArrayList<>();
        int n = path.size() - 1;
        if (n < 1 || b <= a) return out;
        a = Math.clamp(a, 0, 1);
        b = Math.clamp(b, 0, 1);
        out.add(at(path, a));
        for (int i = 1; i < n; i++) {
            double s = (double) i / n;
            if (s > a && s < b) out.add(path.get(i));
        }
        out.add(at(path, b));
        return out;
    }

    /** The point at fraction {@code s} along a polyline, linearly between its joints. */
    private static Vec3 at(List<Vec3> path, double s) {
        // An empty path gives ZERO and a single point gives that point. Capping i at n-1 makes s =
        // 1 land at the end of the last segment. With n = 4 and s = 0.3: x = 1.2, so the result is
        // 20% of the way from point 1 to point 2.
        int n = path.size() - 1;
        if (n < 1) return path.isEmpty() ? Vec3.ZERO : path.getFirst();
        double x = Math.clamp(s, 0, 1) * n;
        int i = Math.min((int) Math.floor(x), n - 1);
        return ArtsGeometry.lerp(path.get(i), path.get(i + 1), x - i);
    }

    /** Where a living entity's hand is drawn, returned camera-relative; otherwise the fallback point. */
    private static Vec3 hand(ArtsFrame f, Entity holder, Vec3 fallback) {
        // A null or non-living holder falls through to the fallback, since instanceof is false for
        // null.
        if (holder instanceof LivingEntity living) {
            Minecraft mc = Minecraft.getInstance();
            Vec3 forward = living.getViewVector(f.partial);
            // For the camera entity in first person the point sits 0.9 ahead of the eye, 0.3 to
            // the right and 0.32 down. It is returned camera-relative like the other branches.
            if (living == mc.getCameraEntity() && mc.options.getCameraType().isFirstPerson()) {
                // First person: ahead of the eye, to the right and below.
                Vec3 right = unit(forward.cross(UP), new Vec3(1, 0, 0));
                Vec3 up = right.cross(forward).normalize();
                Vec3 eye = living.getEyePosition(f.partial);
                Vec3 actual = eye.add(forward.scale(0.9)).add(right.scale(0.3)).add(up.scale(-0.32));
                return actual.subtract(f.camera);
            }
            // Otherwise a little below the eye, scaled to the body, and out along the view.
            Vec3 eye = living.getEyePosition(f.partial);
            // The eye is lowered by 0.3 for a body 1.8 tall, scaled with height, and pushed
            // forward by 0.9 of the body width but at least 0.5: width 0.6 gives 0.54.
            Vec3 actual = eye.add(0, -0.3 * living.getBbHeight() / 1.8, 0)
                    .add(forward.scale(Math.max(0.5, living.getBbWidth() * 0.9)));
            return actual.subtract(f.camera);
        }
        return fallback.subtract(f.camera);
    }

    /** Fades the beam in from zero at the hand and down to 0.85 at the knot. */
    private static double ends(double s) {
        return ArtsGeometry.smooth(s / 0.1) * (0.85 + 0.15 * ArtsGeometry.smooth((1 - s) / 0.1));
    }

    /** A gentle near-field fade, so a bolt or beam grazing the camera dissolves rather than cutting the view in
     *  two. */
    private static double near(Vec3 p) {
        // Zero within 0.45 of the coordinate origin, full from 1.85 out, and linear between:
        // length 1.15 gives 0.5. The hand and catch points fed here have the camera subtracted, so
        // for them this is the distance from the camera.
        return Math.clamp((p.length() - 0.45) / 1.4, 0, 1);
    }

    /**
     * Samples the path at fraction s and applies the same near-field fade there.
     */
    private static double near(List<Vec3> path, double s) {
        return near(at(path, s));
    }

    /**
     * A missing slot reads as zero. Its colour then falls back in rgb(), its direction falls back
     * in unit(), and its width is floored by the callers.
     */
    private static Vec3 pt(List<Vec3> pts, int i) {
        return i < pts.size() ? pts.get(i) : Vec3.ZERO;
    }

    /**
     * Each channel from 0 to 1 is clamped, scaled to 0..255 and packed as 0xRRGGBB: (1, 0.5, 0)
     * gives 255, 128, 0, that is 0xFF8000. Pure black, as from a missing slot, is replaced by a
     * fixed colour.
     */
    private static int rgb(Vec3 c) {
        int r = (int) Math.round(Math.clamp(c.x, 0, 1) * 255);
        int g = (int) Math.round(Math.clamp(c.y, 0, 1) * 255);
        int b = (int) Math.round(Math.clamp(c.z, 0, 1) * 255);
        int v = (r << 16) | (g << 8) | b;
        return v == 0 ? 0xC0A2FF : v; // never black
    }

    /**
     * Any vector shorter than 1e-5 counts as zero and gets the fallback instead of a normalised
     * value.
     */
    private static Vec3 unit(Vec3 v, Vec3 fallback) {
        return v.lengthSqr() < 1.0e-10 ? fallback : v.normalize();
    }

    /**
     * y runs from -1 to 1 and the angle sweeps the circle at that height, so the result has unit
     * length. The angle uses offset i+1000, a separate hash from y's.
     */
    private static Vec3 randomUnit(int seed, int i) {
        double y = ArtsGeometry.hash(seed, i) * 2 - 1;
        double angle = ArtsGeometry.hash(seed, i + 1000) * Math.PI * 2;
        double r = Math.sqrt(Math.max(0, 1 - y * y));
        return new Vec3(r * Math.cos(angle), y, r * Math.sin(angle));
    }

    /**
     * Picks a seeded direction in the plane across the axis: a and b span that plane, and the hash
     * sets the angle between them.
     */
    private static Vec3 perpendicularOf(Vec3 axis, int seed) {
        Vec3 a = ArtsGeometry.perpendicular(axis);
        Vec3 b = axis.cross(a);
        double angle = ArtsGeometry.hash(seed, 3) * Math.PI * 2;
        return a.scale(Math.cos(angle)).add(b.scale(Math.sin(angle)));
    }

    /** A normal leaned 0.5 to 1.2 radians off the given axis, so a second ring is a different ring. */
    private static Vec3 tilt(Vec3 axis, int seed, int i) {
        // With hash 0.5 the normal leans 0.85 radians, in a seeded direction around the axis.
        return ArtsGeometry.rotate(axis, perpendicularOf(axis, seed + i), 0.5 + 0.7 * ArtsGeometry.hash(seed, i));
    }
}
