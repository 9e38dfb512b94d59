package dev.arcana.magic.saint.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.magic.arts.client.ArtsFrame;
import dev.arcana.magic.arts.client.ArtsGeometry;
import dev.arcana.magic.arts.client.ArtsLook;
import dev.arcana.magic.saint.RadiantLances;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * The Saint's lances, drawn in light.
 *
 * <p>Each lance is a crystal shaft: a white vein inside a gold body, with an amber wash around it
 * and a bright point at the tip.
 *
 * <p>Parts:
 * <ul>
 *   <li><b>0 BATTERY</b> — lances held in a fan around the body, forming one by one and lifting
 *       away as the effect ends.</li>
 *   <li><b>1 FLIGHT</b> — the fired lance, with a streak and two twisting strands trailing behind
 *       it; it shatters when the effect ends.</li>
 *   <li><b>2 STRIKE</b> — the impact: expanding rings, a burst of tumbling shards and a flash.</li>
 *   <li><b>3 ENDURE</b> — the lance buried in the ground, pulsing, and lifting back out when the
 *       effect ends.</li>
 *   <li><b>4 INTERCEPT</b> — a beam from the origin to the intercepted point, with a flash there.</li>
 * </ul>
 */
public final class RadiantLanceLook implements ArtsLook {

    private static final int WHITE = 0xFFFBF0;
    private static final int GOLD = 0xFFDA7A;
    private static final int CRYSTAL_GOLD = 0xFFE9B0;
    private static final int AMBER = 0xF0B040;

    private static final Vec3 UP = new Vec3(0, 1, 0);

    @Override
    public int passes(ArtsFrame frame) {
        return ArtsGeometry.mask(1, 2, 14, 13);
    }

    @Override
    public int fade() {
        return 4;
    }

    @Override
    public void draw(int pass, VertexConsumer into, Matrix4f pose, ArtsFrame frame) {
        switch (frame.part()) {
            case 0 -> battery(pass, into, pose, frame);
            case 1 -> flight(pass, into, pose, frame);
            case 2 -> strike(pass, into, pose, frame);
            case 3 -> embed(pass, into, pose, frame);
            case 4 -> intercept(pass, into, pose, frame);
            default -> { }
        }
    }

    /** One lance from {@code tail} to {@code tip}: a white vein inside a gold body, with the head
     *  starting about a third of the length back from the tip. */
    private static void lance(
        int pass, VertexConsumer into, Matrix4f pose, ArtsFrame frame, Vec3 tail, Vec3 tip, double breadth, double light, double turn
    ) {
        // Near-invisible lances are skipped to save the vertices, and a zero-length axis would
        // divide by zero when normalised.
        if (light <= 0.01) {
            return;
        }
        Vec3 axis = tip.subtract(tail);
        double length = axis.length();
        if (length < 1e-4) {
            return;
        }
        Vec3 forward = axis.scale(1.0 / length);
        // The knot sits 0.34 of the length back from the tip; the two spindles overlap it slightly
        // so no seam shows between body and head.
        Vec3 knot = tip.subtract(forward.scale(length * 0.34));

        if (pass == 1) {
            ArtsGeometry.spindle(into, pose, tail, knot.add(forward.scale(0.06)), breadth * 0.42, 0.55, 6, turn, CRYSTAL_GOLD, light);
            ArtsGeometry.spindle(into, pose, knot.subtract(forward.scale(0.1)), tip, breadth, 0.30, 4, turn + 0.4, CRYSTAL_GOLD, light);
        } else if (pass == 2) {
            ArtsGeometry.ribbon(into, pose, List.of(tail, tip),
                t -> breadth * 0.9 * (1.0 - 0.6 * t), t -> 0.3 * light, AMBER, 0.0, 1.0);
        } else if (pass == 14) {
            ArtsGeometry.ribbon(into, pose, List.of(tail, tip),
                t -> breadth * 0.22, t -> light, WHITE, turn, 1.0);
            ArtsGeometry.ribbon(into, pose, List.of(knot, tip),
                t -> breadth * 0.7 * (1.0 - t), t -> 0.7 * light, GOLD, turn, 1.0);
        } else if (pass == 13) {
            ArtsGeometry.glow(into, pose, frame.rotation, tip, breadth * 2.2, WHITE, 0.85 * light);
            ArtsGeometry.glow(into, pose, frame.rotation, knot, breadth * 4.0, GOLD, 0.35 * light);
        }
    }

    private static void battery(int pass, VertexConsumer into, Matrix4f pose, ArtsFrame frame) {
        if (!(frame.target instanceof LivingEntity carrier)) {
            return;
        }
        // The lance count rides in the y component of the effect vector, truncated to a whole
        // number; zero or a negative value still draws one lance.
        int lances = Math.max(1, (int) frame.e.vector().y);
        int seed = frame.seed();
        // Body yaw is interpolated with rotLerp so the fan turns with the body between ticks
        // without spinning the long way round at the wrap.
        float turn = Mth.rotLerp(frame.partial, carrier.yBodyRotO, carrier.yBodyRot);
        Vec3 center = carrier.getPosition(frame.partial);
        double angle = Math.toRadians(turn);
        // Minecraft yaw faces -sin, cos on the ground plane; side is that heading turned a quarter
        // turn, for spreading the fan across.
        Vec3 aim = new Vec3(-Math.sin(angle), 0, Math.cos(angle));
        Vec3 side = new Vec3(-aim.z, 0, aim.x);
        // The carrier's own view dims the battery to 0.45 so the lances don't blind the
        // first-person camera.
        double spell = frame.ownView() ? 0.45 : 1.0;

        List<Vec3> tips = new ArrayList<>(lances);
        for (int i = 0; i < lances; i++) {
            Vec3 at = RadiantLances.slot(center, turn, i, lances, frame.age, seed).subtract(frame.camera);
            // Each lance fans slightly outward by its place in the row, so the set reads as armed
            // rather than glued on.
            double fan = lances <= 1 ? 0.0 : ((i / (double) (lances - 1)) - 0.5) * 2.0;
            // Each lance points mostly forward and upward from the body heading, tilted sideways
            // by fan; with three lances fan runs -1, 0, 1, so the outer two lean 0.3 to either
            // side before normalising.
            Vec3 level = aim.scale(0.8).add(UP.scale(0.55)).add(side.scale(fan * 0.3)).normalize();
            // Lance i starts forming 3 ticks after the one before it, plus up to 4 ticks of seeded
            // delay, and takes 10 ticks to rise fully; lance 2 with a hash of 0.5 begins at age 8
            // and is whole by age 18.
            double arise = ArtsGeometry.easeOut(Mth.clamp((frame.age - 3 * i - 4.0 * ArtsGeometry.hash(seed, 60 + i)) / 10.0, 0.0, 1.0));
            // On ending, each lance waits up to 0.45 of the end progress, by its own hash, then
            // leaves over the remaining 0.55, so the fan breaks up unevenly instead of all at
            // once.
            double leaving = frame.ending ? ArtsGeometry.smooth((frame.endProgress - 0.45 * ArtsGeometry.hash(seed, 70 + i)) / 0.55) : 0.0;
            at = at.add(UP.scale(1.2 * leaving));
            double size = arise * (1.0 - 0.5 * leaving);
            double glow = frame.presence * spell * arise * (1.0 - leaving);
            lance(pass, into, pose, frame,
                at.subtract(level.scale(0.78 * size)), at.add(level.scale(0.78 * size)),
                0.12, glow, frame.now * (0.04 + 0.02 * ArtsGeometry.hash(seed, 80 + i)) + i);
            tips.add(at.subtract(level.scale(0.5 * size)));

            if (pass == 13 && arise > 0) {
                ArtsGeometry.glow(into, pose, frame.rotation,
                    at.subtract(level.scale(0.7 * size)), 0.30, GOLD,
                    0.25 * frame.presence * spell * arise * (1.0 - leaving));
            }
        }
        // A thread of light strung between the lances, one formation seen through.
        if (pass == 14 && tips.size() > 1) {
            ArtsGeometry.ribbon(into, pose, tips, t -> 0.02,
                t -> 0.35 * frame.presence * spell * Math.sin(Math.PI * t), GOLD, frame.now * 0.05, 1.0);
        }
    }

    private static void flight(int pass, VertexConsumer into, Matrix4f pose, ArtsFrame frame) {
        int seed = frame.seed();
        // Effect points are world positions, so the camera is subtracted to put them in the same
        // camera-relative space as the origin.
        Vec3 focus = frame.e.points().isEmpty() ? null : frame.e.points().get(0).subtract(frame.camera);
        Vec3 shot = frame.e.vector();
        Vec3 aim;
        // The aim prefers the line to the focus point, falls back to the shot vector, and draws
        // nothing when both are degenerate, since a zero direction cannot be normalised.
        if (focus != null && focus.subtract(frame.origin).lengthSqr() > 1e-6) {
            aim = focus.subtract(frame.origin).normalize();
        } else if (shot.lengthSqr() > 1e-8) {
            aim = shot.normalize();
        } else {
            return;
        }

        if (frame.ending) {
            shatter(pass, into, pose, frame, frame.origin, aim, seed);
            return;
        }

        // The head travels along the shot and stops at the focus point once it gets there.
        Vec3 nose = frame.origin.add(shot.scale(frame.age));
        // The clamp applies only while the shot moves toward the focus; a shot pointing away never
        // snaps onto it.
        if (focus != null && shot.dot(aim) > 0) {
            double reach = focus.subtract(frame.origin).length();
            if (nose.subtract(frame.origin).dot(aim) > reach) {
                nose = focus;
            }
        }
        double glow = frame.presence;

        // The shaft grows with age and speed up to a fixed cap; mastery sets its breadth.
        double speed = shot.length();
        // The shaft starts at 0.6 and grows by age times speed, with speed floored at 0.3 so a
        // slow shot still stretches, and stops at 2.4; at speed 1 it caps after 1.8 ticks.
        double rod = Math.min(2.4, 0.6 + frame.age * Math.max(speed, 0.3));
        Vec3 tail = nose.subtract(aim.scale(rod));
        lance(pass, into, pose, frame, tail, nose, 0.22 + 0.008 * frame.e.mastery(), glow, frame.now * 0.3);
        // The streak: a trail out behind the shaft, brightest near it and fading toward the back.
        double stream = Math.min(6.5, frame.age * speed);
        if (stream > rod + 0.2 && (pass == 2 || pass == 14)) {
            int segments = 8;
            List<Vec3> trail = new ArrayList<>(segments + 1);
            for (int s = 0; s <= segments; s++) {
                trail.add(tail.subtract(aim.scale((stream - rod) * s / segments)));
            }
            if (pass == 2) {
                // The molten trail: an amber wash down the wake, easing out as it carries on.
                ArtsGeometry.ribbon(into, pose, trail,
                    t -> 0.12 * (1.0 - t), t -> 0.20 * glow * (1.0 - t), AMBER, 0.0, 1.0);
            } else {
                // A gold seam down the wake, with two strands spiralling about it in opposite phase.
                ArtsGeometry.ribbon(into, pose, trail,
                    t -> 0.07 * (1.0 - t), t -> 0.45 * glow * (1.0 - t), GOLD, -frame.now * 0.2, 2.0);
                Vec3 across = ArtsGeometry.perpendicular(aim);
                // across and deepest are both perpendicular to the aim, giving the plane each
                // strand circles in.
                Vec3 deepest = aim.cross(across);
                for (int h = 0; h < 2; h++) {
                    List<Vec3> helix = new ArrayList<>(17);
                    for (int s = 0; s <= 16; s++) {
                        double t = s / 16.0;
                        // The two strands differ by half a turn plus a seeded offset, and wind 9
                        // radians along the trail, tightening from radius 0.24 at the shaft to
                        // 0.04 at the back.
                        double spin = frame.now * 0.55 + t * 9.0 + h * Math.PI
                            + ArtsGeometry.hash(seed, h) * 6.28;
                        double radius = 0.2 * (1.0 - t) + 0.04;
                        helix.add(tail.subtract(aim.scale((stream - rod) * t))
                            .add(across.scale(Math.cos(spin) * radius))
                            .add(deepest.scale(Math.sin(spin) * radius)));
                    }
                    ArtsGeometry.ribbon(into, pose, helix,
                        t -> 0.025 * (1.0 - t), t -> 0.7 * glow * (1.0 - t),
                        h == 0 ? WHITE : GOLD, 0.0, 1.0);
                }
            }
        }

        // The cast itself: a small flash of light at the origin, fading over the first few ticks.
        if (pass == 13 && frame.age < 4.0) {
            ArtsGeometry.glow(into, pose, frame.rotation, frame.origin,
                0.9 * (1.0 - frame.age / 4.0), WHITE, 0.7 * (1.0 - frame.age / 4.0) * glow);
        }
    }

    /** The end of a flying lance: it shatters into a bright spray of shards that tumble and fall. */
    private static void shatter(int pass, VertexConsumer into, Matrix4f pose, ArtsFrame frame, Vec3 center, Vec3 facing, int seed) {
        double t = frame.endProgress;
        int shards = 7;
        for (int i = 0; i < shards; i++) {
            // Each shard flies out along its own seeded direction, spinning, shrinking and dragged
            // down by gravity.
            Vec3 drift = facing.scale(0.4 + 0.4 * ArtsGeometry.hash(seed, 300 + i))
                .add(new Vec3(ArtsGeometry.hash(seed, 310 + i) - 0.5, ArtsGeometry.hash(seed, 320 + i) - 0.3, ArtsGeometry.hash(seed, 330 + i) - 0.5))
                .normalize();
            // The shards ease outward along their drift and sink by 0.5 times t squared, so the
            // fall speeds up as the shatter goes on.
            Vec3 at = center.add(drift.scale((0.4 + 1.4 * ArtsGeometry.hash(seed, 340 + i)) * ArtsGeometry.easeOut(t))).add(0, -0.5 * t * t, 0);
            Vec3 tumble = ArtsGeometry.rotate(drift, ArtsGeometry.perpendicular(drift), t * 6.0 + i);
            double size = (0.12 + 0.14 * ArtsGeometry.hash(seed, 350 + i)) * (1.0 - 0.6 * t);
            if (pass == 1) {
                ArtsGeometry.spindle(into, pose, at.subtract(tumble.scale(size)), at.add(tumble.scale(size)), size * 0.5, 0.5, 4, i, CRYSTAL_GOLD, frame.presence * (1.0 - t));
            } else if (pass == 13) {
                ArtsGeometry.glow(into, pose, frame.rotation, at, size * 1.4, i % 2 == 0 ? WHITE : GOLD, 0.6 * frame.presence * (1.0 - t));
            }
        }
        if (pass == 13) {
            ArtsGeometry.glow(into, pose, frame.rotation, center, 0.8 * (1.0 - t), WHITE, 0.6 * (1.0 - t) * frame.presence);
        }
    }

    private static void strike(int pass, VertexConsumer into, Matrix4f pose, ArtsFrame frame) {
        // The strike lasts 16 ticks of age; past that nothing is drawn.
        double t = frame.age / 16.0;
        if (t >= 1) {
            return;
        }
        int seed = frame.seed();
        Vec3 center = frame.origin;
        // Without a usable direction the impact faces +z so the rings still have an axis.
        Vec3 facing = frame.e.vector().lengthSqr() > 1e-8 ? frame.e.vector().normalize() : new Vec3(0, 0, 1);
        double spell = frame.ownView() ? 0.25 : 1.0;
        // Life holds full for the first fifth of the strike, then eases to zero over the rest.
        double life = (1.0 - ArtsGeometry.smooth((t - 0.2) / 0.8)) * spell;

        if (pass == 14) {
            ArtsGeometry.ring(into, pose, center, facing, 0.3 + 2.0 * ArtsGeometry.easeOut(t),
                0.3 * (1.0 - t), 40, GOLD, 0.75 * life * frame.presence, frame.now * 0.05, 4.0);
            // The second ring is turned a quarter turn off the facing, so it stands across the
            // first.
            Vec3 rim = ArtsGeometry.rotate(facing, ArtsGeometry.perpendicular(facing), Math.PI / 2);
            ArtsGeometry.ring(into, pose, center.add(facing.scale(0.3 * t)), rim,
                0.2 + 1.2 * ArtsGeometry.easeOut(t), 0.18 * (1.0 - t), 32, WHITE, 0.5 * life * frame.presence, -frame.now * 0.05, 3.0);
        }

        // The bloom: shards flung out and down from the point of impact, each tumbling and
        // shrinking over its own seeded lifetime.
        int microBursts = 8;
        for (int m = 0; m < microBursts; m++) {
            // Each shard gets its own lifetime between 0.55 and 1.0 of the strike and is skipped
            // once that runs out.
            double mote = t / (0.55 + 0.45 * ArtsGeometry.hash(seed, 400 + m));
            if (mote >= 1) {
                continue;
            }
            Vec3 drift = facing.scale(0.8).add(new Vec3(
                ArtsGeometry.hash(seed, 410 + m) - 0.5, ArtsGeometry.hash(seed, 420 + m) - 0.4, ArtsGeometry.hash(seed, 430 + m) - 0.5
            ).scale(1.4)).normalize();
            Vec3 at = center.add(drift.scale((0.6 + 2.2 * ArtsGeometry.hash(seed, 440 + m)) * ArtsGeometry.easeOut(mote))).add(0, -0.7 * mote * mote, 0);
            Vec3 tumble = ArtsGeometry.rotate(drift, ArtsGeometry.perpendicular(drift), mote * 7.0 + m);
            double size = (0.10 + 0.12 * ArtsGeometry.hash(seed, 450 + m)) * (1.0 - 0.5 * mote);
            if (pass == 1) {
                ArtsGeometry.spindle(into, pose, at.subtract(tumble.scale(size)), at.add(tumble.scale(size)), size * 0.5, 0.5, 4, m, CRYSTAL_GOLD, frame.presence * (1.0 - mote) * spell);
            } else if (pass == 13) {
                ArtsGeometry.glow(into, pose, frame.rotation, at, size * 1.3, m % 3 == 0 ? WHITE : GOLD, 0.55 * frame.presence * (1.0 - mote) * spell);
            }
        }

        if (pass == 13) {
            // The flash ramps up linearly over the first 8 percent, then decays exponentially; at
            // t 0.5 it is about exp(-2.5), near 0.08.
            double flash = t < 0.08 ? t / 0.08 : Math.exp(-(t - 0.08) * 6.0);
            ArtsGeometry.glow(into, pose, frame.rotation, center, 1.6 * (0.6 + 0.4 * flash), GOLD, 0.55 * flash * frame.presence * spell);
            ArtsGeometry.glow(into, pose, frame.rotation, center, 0.6, WHITE, 0.9 * flash * frame.presence * spell);
        }
    }

    private static void intercept(int pass, VertexConsumer into, Matrix4f pose, ArtsFrame frame) {
        if (frame.e.points().isEmpty()) {
            return;
        }
        // The intercept lasts 12 ticks, and its beam fades out by 70 percent of that.
        double t = frame.age / 12.0;
        if (t >= 1) {
            return;
        }
        Vec3 struck = frame.e.points().get(0).subtract(frame.camera);
        double fade = 1.0 - ArtsGeometry.smooth(t / 0.7);
        if (pass == 14) {
            ArtsGeometry.ribbon(into, pose, List.of(frame.origin, struck),
                a -> 0.06 * (0.4 + 0.6 * a), a -> fade * frame.presence * (0.3 + 0.7 * a), WHITE, 0.0, 1.0);
        } else if (pass == 13) {
            double flash = t < 0.1 ? t / 0.1 : Math.exp(-(t - 0.1) * 6.0);
            ArtsGeometry.glow(into, pose, frame.rotation, struck, 0.9, GOLD, 0.6 * flash * frame.presence);
            ArtsGeometry.glow(into, pose, frame.rotation, struck, 0.35, WHITE, 0.9 * flash * frame.presence);
        }
    }

    private static void embed(int pass, VertexConsumer into, Matrix4f pose, ArtsFrame frame) {
        int seed = frame.seed();
        // Each lance is buried at its own seeded lean and heading, so a row of them doesn't look
        // stamped from one mold.
        double lean = 0.25 + 0.20 * ArtsGeometry.hash(seed, 1);
        double spin = ArtsGeometry.hash(seed, 2) * 6.28;
        // The dive points mostly downward with a seeded sideways lean between 0.25 and 0.45 in a
        // seeded heading, so the shaft enters the ground at a slant.
        Vec3 dive = new Vec3(Math.cos(spin) * lean, -1.0, Math.sin(spin) * lean).normalize();
        // On ending, the lance lifts back out of the ground and fades.
        double show = frame.ending ? ArtsGeometry.easeIn(frame.endProgress) * 1.6 : 0.0;
        double yield = frame.ending ? ArtsGeometry.smooth((frame.endProgress - 0.2) / 0.8) : 0.0;
        // Only 0.35 of the shaft stands above the origin and 1.5 lies below it, so most of the
        // lance reads as buried.
        Vec3 top = frame.origin.add(dive.scale(0.35)).add(0, show, 0);
        Vec3 base = frame.origin.subtract(dive.scale(1.5)).add(0, show, 0);
        // A slow breathing pulse, offset per seed.
        double breath = 0.75 + 0.25 * Math.sin(frame.now * 0.12 + seed);
        // The buried lance fades in over its first 5 ticks of age.
        double standing = ArtsGeometry.easeOut(Math.min(1.0, frame.age / 5.0));
        lance(pass, into, pose, frame, base, top, 0.15, frame.presence * standing * (1.0 - yield) * breath, frame.now * 0.05);
        if (pass == 14) {
            // A flat ring of light around the buried point.
            ArtsGeometry.ring(into, pose, frame.origin.add(0, 0.05, 0), UP,
                0.45 + 0.15 * breath, 0.06, 28, GOLD, 0.5 * frame.presence * (1.0 - yield) * breath, frame.now * 0.03, 3.0);
        } else if (pass == 13) {
            // A soft glow at the base; on ending, sparks drift up off the shaft.
            ArtsGeometry.glow(into, pose, frame.rotation, frame.origin.add(0, 0.1, 0),
                0.5 * breath, GOLD, 0.35 * frame.presence * (1.0 - yield));
            if (frame.ending) {
                for (int n = 0; n < 6; n++) {
                    // Spark n starts at a tenth of the end progress per index and lives for 0.7 of
                    // it; sparks not yet started or already done are skipped.
                    double life = Mth.clamp((frame.endProgress - 0.1 * n) / 0.7, 0, 1);
                    if (life <= 0 || life >= 1) {
                        continue;
                    }
                    double t = ArtsGeometry.hash(seed, 20 + n);
                    Vec3 at = ArtsGeometry.lerp(base, top, t).add(Math.sin(n + frame.now * 0.1) * 0.15, 1.2 * life, 0);
                    ArtsGeometry.glow(into, pose, frame.rotation, at, 0.08, n % 2 == 0 ? WHITE : GOLD, Math.sin(Math.PI * life) * 0.7 * frame.presence);
                }
            }
        }
    }
}
