package dev.arcana.magic.arts.divinebolt.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.magic.arts.client.ArtsFrame;
import dev.arcana.magic.arts.client.ArtsGeometry;
import dev.arcana.magic.arts.client.ArtsLook;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * The look of <b>Divine Bolt</b>.
 *
 * <p>{@code CHANNELING} is drawn at the caster's hand for the whole gathering: two
 * jagged strands between two points a hand-span apart, their path redrawn every other
 * step, with stray sparks leaping free and a glow at the core. {@code SPEAR} is the
 * bolt in flight: forked strands behind the head and a fading streak behind them.
 * {@code STRIKE} is the burst where it hits — branching bolts, a flash, falling sparks
 * and a ring laid on the ground below. {@code FORK} is a smaller bolt leaping to a
 * nearby enemy.</p>
 */
public final class DivineBoltLook implements ArtsLook {

    /**
     * Colours are packed RGB without alpha; alpha is passed separately.
     */
    private static final int WHITE = 0xFFFBEA;
    private static final int GOLD = 0xFFD45A;
    private static final int AMBER = 0xE8A21E;
    private static final int PALE = 0xFFF0B0;

    private static final Vec3 UP = new Vec3(0, 1, 0);

    @Override
    public int passes(ArtsFrame frame) {
        // Pass 2 draws the amber underlay, pass 14 the shells and ground ring, pass 13 the glows;
        // every routine here branches on these same three numbers.
        return ArtsGeometry.mask(2, 14, 13);
    }

    @Override
    public int fade() {
        return 6;
    }

    @Override
    public void draw(int pass, VertexConsumer vertices, Matrix4f pose, ArtsFrame frame) {
        // Case numbers match the part ids CHANNELING, SPEAR, STRIKE and FORK on the server class.
        switch (frame.part()) {
            case 0 -> channel(pass, vertices, pose, frame);
            case 1 -> spear(pass, vertices, pose, frame);
            case 2 -> strike(pass, vertices, pose, frame);
            case 3 -> fork(pass, vertices, pose, frame);
            default -> {
            }
        }
    }

    // ---- the atom ------------------------------------------------------------------

    /**
     * One jagged strand, drawn by its pass: an amber underlay in pass 2, a gold shell
     * around a white core in pass 14.
     */
    private static void stroke(int pass, VertexConsumer vertices, Matrix4f pose,
                               List<Vec3> path, double width, double alpha, double spin) {
        // Near-invisible strands and paths with fewer than two points are skipped, as a ribbon
        // needs at least one segment.
        if (alpha <= 0.01 || path.size() < 2) return;
        if (pass == 2) {
            ArtsGeometry.ribbon(vertices, pose, path,
                    t -> width * 0.9 * taper(t), t -> 0.45 * alpha,
                    AMBER, spin, 1);
        } else if (pass == 14) {
            ArtsGeometry.ribbon(vertices, pose, path,
                    t -> width * 2.2 * taper(t), t -> 0.55 * alpha,
                    GOLD, spin, 1);
            ArtsGeometry.ribbon(vertices, pose, path,
                    t -> width * 0.55 * taper(t), t -> alpha,
                    WHITE, -spin, 1);
        }
    }

    /** Width along a strand: fullest in the middle, narrower toward both ends. */
    private static double taper(double t) {
        // The input is shifted so the sine is never zero at the ends: width runs from about 0.51
        // at t 0, through 1.0 in the middle, to 0.35 at t 1.
        return 0.35 + 0.65 * Math.sin(Math.PI * Math.clamp(0.08 + 0.92 * t, 0, 1));
    }

    /**
     * Mirrors the server hand offsets but is interpolated by partial tick and made camera-relative
     * for drawing.
     */
    private static Vec3 hand(LivingEntity entity, float partial, Vec3 camera) {
        Vec3 look = entity.getViewVector(partial);
        Vec3 right = look.cross(UP);
        right = right.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : right.normalize();
        return entity.getEyePosition(partial).add(look.scale(0.7)).add(right.scale(0.4))
                .add(0, -0.35, 0).subtract(camera);
    }

    // ---- CHANNELING ----------------------------------------------------------------

    private static void channel(int pass, VertexConsumer vertices, Matrix4f pose,
                                ArtsFrame frame) {
        // The target is set to the caster, so the arc only draws while that entity is loaded as a
        // living body.
        if (!(frame.target instanceof LivingEntity body)) return;

        double grow = ArtsGeometry.easeOut(Math.min(1, frame.age / 6.0));
        // The caster's own view sees the charge at 75% strength so it does not cover the screen.
        double alpha = frame.presence * (frame.ownView() ? 0.75 : 1.0);
        Vec3 at = hand(body, frame.partial, frame.camera);
        Vec3 look = body.getViewVector(frame.partial);
        int seed = frame.seed();

        // the held arc: two strands between two points set a small distance apart
        // along the look, their shape redrawn every other step
        double half = 0.45 * grow;
        Vec3 tail = at.subtract(look.scale(half));
        Vec3 tip = at.add(look.scale(half * 1.2));
        // Floors time to two-step blocks; the strand seed changes only between blocks, so the
        // shape holds still for two steps before jumping.
        int cycle = (int) Math.floor(frame.now / 2.0);
        for (int k = 0; k < 2; k++) {
            List<Vec3> strand = ArtsGeometry.bolt(tail, tip, seed * 31 + cycle * 977 + k * 7919,
                    6, 0.08);
            stroke(pass, vertices, pose, strand, 0.05 * (1 - 0.3 * k),
                    alpha * grow, frame.now * 0.2 + k);
        }

        // stray sparks leaping free of the hand and snuffing out
        for (int i = 0; i < 4; i++) {
            // Each spark gets its own period between 4 and 7 and a phase offset, so the four do
            // not pop in step.
            double period = 4 + 3 * ArtsGeometry.hash(seed, 10 + i);
            double clock = frame.now / period + ArtsGeometry.hash(seed, 20 + i);
            int c = (int) Math.floor(clock);
            double s = clock - c;
            // A spark shows only in the first half of its cycle and fades linearly from full at s
            // 0 to zero at s 0.5.
            if (s > 0.5) continue;
            int born = seed * 13 + c * 733 + i * 2111;
            Vec3 out = new Vec3(ArtsGeometry.hash(born, 1) - 0.5,
                    ArtsGeometry.hash(born, 2) - 0.3, ArtsGeometry.hash(born, 3) - 0.5)
                    .normalize().scale(0.25 + 0.3 * ArtsGeometry.hash(born, 4));
            stroke(pass, vertices, pose, ArtsGeometry.bolt(at, at.add(out), born, 4, 0.07),
                    0.025, alpha * (1 - s * 2) * grow, frame.now * 0.3);
        }

        // the gathering: a gold halo under a white-hot point
        if (pass == 13) {
            ArtsGeometry.glow(vertices, pose, frame.rotation, at,
                    0.25 + 0.25 * grow, GOLD, 0.5 * alpha);
            ArtsGeometry.glow(vertices, pose, frame.rotation, at,
                    0.1 + 0.08 * grow, WHITE, 0.8 * alpha);
        }
    }

    // ---- SPEAR ---------------------------------------------------------------------

    /**
     * The projectile: forked strands running from behind the head up to it, trailed
     * by a fading pale streak over where it has flown.
     */
    private static void spear(int pass, VertexConsumer vertices, Matrix4f pose, ArtsFrame frame) {
        Vec3 head = frame.flight();
        Vec3 vel = frame.e.vector();
        double speed = vel.length();
        if (speed < 1e-6) return;
        Vec3 dir = vel.scale(1.0 / speed);
        double alpha = frame.presence;
        double length = Math.min(3.0, 0.4 + frame.age * speed);
        Vec3 tail = head.subtract(dir.scale(length));
        int seed = frame.seed();

        // the fork: three independent strands jumping forward together
        int cycle = (int) Math.floor(frame.now / 2.0);
        for (int k = 0; k < 3; k++) {
            // The cycle + k term gives each strand a different shape sequence while all three
            // still change on the same tick.
            int fork = seed * 31 + (cycle + k) * 977 + k * 7919;
            stroke(pass, vertices, pose,
                    ArtsGeometry.bolt(tail, head, fork, 9, 0.1 + 0.06 * k),
                    0.11 * (1 - 0.3 * k), alpha * (1 - 0.15 * k), frame.now * 0.3 + k);
        }

        // the streak it left behind, fading over where it has been
        double behind = Math.min(8.0, frame.age * speed);
        // The streak only appears once the bolt has flown more than 0.2 beyond the strand length,
        // and is left out of the amber pass.
        if (behind > length + 0.2 && pass != 2) {
            ArrayList<Vec3> streak = new ArrayList<>(6);
            for (int k = 0; k <= 5; k++) {
                streak.add(tail.subtract(dir.scale((behind - length) * k / 5.0)));
            }
            ArtsGeometry.ribbon(vertices, pose, streak,
                    t -> 0.1 * (1 - t), t -> 0.4 * alpha * (1 - t),
                    PALE, frame.now * 0.2, 1);
        }

        // glows at the head and along the bolt
        if (pass == 13) {
            ArtsGeometry.glow(vertices, pose, frame.rotation, head,
                    0.85, GOLD, 0.5 * alpha);
            ArtsGeometry.glow(vertices, pose, frame.rotation, head,
                    0.3, WHITE, 0.95 * alpha);
            for (int k = 1; k <= 3; k++) {
                ArtsGeometry.glow(vertices, pose, frame.rotation,
                        head.subtract(dir.scale(length * k / 4.0)),
                        0.45 - 0.08 * k, GOLD, 0.22 * alpha);
            }
        }
    }

    // ---- STRIKE --------------------------------------------------------------------

    /**
     * The burst at the struck point: branching bolts thrown outward, a short flash,
     * falling sparks and a ring laid on the ground below.
     */
    private static void strike(int pass, VertexConsumer vertices, Matrix4f pose, ArtsFrame frame) {
        Vec3 at = frame.origin;
        double t = frame.age;
        double life = 14.0;
        double s = t / life;
        if (s >= 1) return;
        int seed = frame.seed();
        // Holds full strength for the first 30% of the 14-step life, then eases down to zero by
        // the end.
        double fade = (1 - ArtsGeometry.smooth((s - 0.3) / 0.7)) * frame.presence;

        // the branches: bolts thrown outward, staggered, redrawn every two ticks
        int branches = 7;
        for (int i = 0; i < branches; i++) {
            // Branches start within the first 1.2 steps and each lives 6 steps.
            double born = ArtsGeometry.hash(seed, 40 + i) * 1.2;
            double bs = (t - born) / 6.0;
            if (bs <= 0 || bs >= 1) continue;
            Vec3 out = new Vec3(ArtsGeometry.hash(seed, 50 + i) - 0.5,
                    ArtsGeometry.hash(seed, 60 + i) - 0.2, ArtsGeometry.hash(seed, 70 + i) - 0.5)
                    .normalize();
            double reach = (0.9 + 1.4 * ArtsGeometry.hash(seed, 80 + i))
                    * ArtsGeometry.easeOut(Math.min(1, bs * 2));
            List<Vec3> bolt = ArtsGeometry.bolt(at, at.add(out.scale(reach)),
                    seed * 7 + i * 131 + (int) (t / 2), 5, 0.14);
            stroke(pass, vertices, pose, bolt, 0.045, (1 - bs) * fade, frame.now * 0.3 + i);
        }

        if (pass == 13) {
            // the flash: rising over the first ticks, then dying away
            double flash = t < 1.2 ? t / 1.2 : Math.exp(-(t - 1.2) / 2.5);
            ArtsGeometry.glow(vertices, pose, frame.rotation, at,
                    2.2 * (0.6 + 0.4 * flash), GOLD, 0.55 * flash * frame.presence);
            ArtsGeometry.glow(vertices, pose, frame.rotation, at,
                    0.9, WHITE, 0.9 * flash * frame.presence);
            // sparks thrown off and falling
            int sparks = 12;
            for (int i = 0; i < sparks; i++) {
                // Each spark lives between half and all of the strike's life.
                double bs = s / (0.5 + 0.5 * ArtsGeometry.hash(seed, 100 + i));
                if (bs >= 1) continue;
                Vec3 out = new Vec3(ArtsGeometry.hash(seed, 110 + i) - 0.5,
                        ArtsGeometry.hash(seed, 120 + i) * 0.8, ArtsGeometry.hash(seed, 130 + i) - 0.5)
                        .normalize();
                Vec3 p = at.add(out.scale((1 + 2 * ArtsGeometry.hash(seed, 140 + i))
                        * ArtsGeometry.easeOut(bs))).add(0, -1.4 * bs * bs, 0);
                ArtsGeometry.glow(vertices, pose, frame.rotation, p,
                        0.05 + 0.04 * ArtsGeometry.hash(seed, 150 + i),
                        i % 3 == 0 ? WHITE : GOLD, (1 - bs) * frame.presence);
            }
        } else if (pass == 14) {
            // a ring laid flat on the ground at the impact, when the ground is near
            Vec3 world = frame.world(at);
            // Probes the ground from half a block above the impact in world space, then returns to
            // camera space with a small lift to keep the ring off the surface.
            double floor = ArtsGeometry.ground(world.x, world.y + 0.5, world.z) - frame.camera.y + 0.04;
            // No ring is drawn when the ground is 2.5 or more blocks from the impact.
            if (Math.abs(floor - at.y) < 2.5) {
                ArtsGeometry.ring(vertices, pose,
                        new Vec3(at.x, floor, at.z), UP,
                        0.3 + 1.6 * ArtsGeometry.easeOut(s), 0.12 * (1 - s),
                        40, GOLD, 0.6 * Math.pow(1 - s, 1.6) * frame.presence,
                        frame.now * 0.05, 5);
            }
        }
    }

    // ---- FORK ----------------------------------------------------------------------

    /** One smaller bolt leaping from the struck body to another enemy, brief and bright. */
    private static void fork(int pass, VertexConsumer vertices, Matrix4f pose, ArtsFrame frame) {
        if (frame.e.points().isEmpty()) return;
        Vec3 from = frame.origin;
        // The stored end point is in world space; origin is already camera-relative, so only the
        // end is shifted.
        Vec3 to = frame.e.points().get(0).subtract(frame.camera);
        double s = frame.age / 10.0;
        if (s >= 1) return;
        double flicker = 0.7 + 0.3 * Math.sin(frame.now * 2.3 + frame.seed());

        int cycle = (int) Math.floor(frame.now / 2.0);
        stroke(pass, vertices, pose,
                ArtsGeometry.bolt(from, to, frame.seed() * 31 + cycle * 977, 7, 0.2), 0.045,
                (1 - s) * flicker * frame.presence, frame.now * 0.3);
        if (pass == 13) {
            ArtsGeometry.glow(vertices, pose, frame.rotation, to,
                    0.35, GOLD, 0.5 * (1 - s) * frame.presence);
        }
    }
}
