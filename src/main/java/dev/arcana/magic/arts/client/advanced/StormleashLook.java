package dev.arcana.magic.arts.client.advanced;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.magic.arts.client.ArtsFrame;
import dev.arcana.magic.arts.client.ArtsGeometry;
import dev.arcana.magic.arts.client.ArtsLook;
import dev.arcana.magic.arts.client.ArtsPhoton;
import dev.arcana.magic.arts.client.ArtsShake;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * The Stormleash, in light. Each part of the effect is drawn as ribbons, glows and rings over a
 * few render passes: a lightning cord from the caster, a leash on its target, a snap, a post, a
 * clap of lightning from above, a zap and a scatter of sparks.
 */
public final class StormleashLook implements ArtsLook {

    static final int CORE = 0xE6FBFF, CYAN = 0x7FE3FF, VIOLET = 0xA98BFF, CORD = 0x1A2238;

    @Override
    public int passes(final ArtsFrame f) {
        if (f.charging()) return ArtsGeometry.mask(14, 13);
        return switch (f.part()) {
            case 0, 1, 2 -> ArtsGeometry.mask(2, 14, 13);   // cord parts also draw the dark rope
            case 3, 6, 7 -> ArtsGeometry.mask(14, 13);
            case 4 -> ArtsGeometry.mask(14, 13, 22);        // post: light + ground ring
            case 5 -> ArtsGeometry.mask(14, 13, 0);         // clap: light + ground ring
            default -> 0;
        };
    }

    @Override
    public void frame(final ArtsFrame f) {
        if (f.charging()) return;
        // One shake per effect: a heavy one for the clap, a light one for the snap.
        if (f.part() == 5 && !ArtsPhoton.played(f.e.id(), "shake")) {
            ArtsPhoton.mark(f.e.id(), "shake");
            ArtsShake.add(f.world(f.origin), 0.8f, 24.0, 12);
        }
        if (f.part() == 3 && !ArtsPhoton.played(f.e.id(), "shake")) {
            ArtsPhoton.mark(f.e.id(), "shake");
            ArtsShake.add(f.world(f.origin), 0.25f, 6.0, 6);
        }
    }

    @Override
    public void tick(final ArtsFrame f) {
        final ClientLevel level = Minecraft.getInstance().level;
        if (level == null || f.charging()) return;
        final RandomSource r = level.random;
        switch (f.part()) {
            case 2 -> { // sparks at the leashed target
                // The two-thirds skip thins the sparks to about one per three ticks.
                if (f.ending || f.target == null || r.nextInt(3) != 0) break;
                final Vec3 c = f.target.getPosition(f.partial).add(0, f.target.getBbHeight() * 0.8, 0);
                level.addParticle(ParticleTypes.ELECTRIC_SPARK, c.x, c.y, c.z,
                        r.nextGaussian() * 0.15, r.nextDouble() * 0.15, r.nextGaussian() * 0.15);
            }
            case 4 -> { // sparks rising around the post
                if (f.ending || r.nextInt(2) != 0) break;
                final Vec3 c = f.world(f.origin);
                level.addParticle(ParticleTypes.ELECTRIC_SPARK, c.x + r.nextGaussian() * 0.3,
                        c.y + r.nextDouble() * 0.6, c.z + r.nextGaussian() * 0.3, 0, 0.05, 0);
            }
            case 5 -> { // a burst of sparks where the clap lands
                // Age at most 1.5 limits the burst to the first tick or two of the part, so it
                // does not repeat each tick.
                if (f.age > 1.5) break;
                final Vec3 c = f.world(f.origin);
                for (int i = 0; i < 30; i++) {
                    level.addParticle(ParticleTypes.ELECTRIC_SPARK, c.x, c.y + 0.5, c.z,
                            r.nextGaussian() * 0.6, r.nextDouble() * 0.7, r.nextGaussian() * 0.6);
                }
            }
            case 7 -> { // a small puff of sparks
                if (f.age > 1.5) break;
                final Vec3 c = f.world(f.origin);
                for (int i = 0; i < 8; i++) {
                    level.addParticle(ParticleTypes.ELECTRIC_SPARK, c.x, c.y, c.z,
                            r.nextGaussian() * 0.3, r.nextDouble() * 0.3, r.nextGaussian() * 0.3);
                }
            }
            default -> { }
        }
    }

    @Override
    public void draw(final int pass, final VertexConsumer v, final Matrix4f m, final ArtsFrame f) {
        if (f.charging()) {
            charge(pass, v, m, f);
            return;
        }
        switch (f.part()) {
            case 0, 1 -> lead(pass, v, m, f);
            case 2 -> tether(pass, v, m, f);
            case 3 -> snap(pass, v, m, f);
            case 4 -> post(pass, v, m, f);
            case 5 -> clap(pass, v, m, f);
            case 6 -> zap(pass, v, m, f);
            case 7 -> sparks(pass, v, m, f);
            default -> { }
        }
    }

    /** Charging: a jittering loop of lightning growing above the caster's head, arcing from the
     *  cast hand. */
    private void charge(final int pass, final VertexConsumer v, final Matrix4f m, final ArtsFrame f) {
        if (f.owner == null) return;
        // The loop grows over about 14 ticks of charging and then stays at its full radius of
        // 1.15.
        final double k = ArtsGeometry.smooth(f.age / 14.0);
        final double alpha = f.presence;
        final Vec3 hand = hand(f, f.owner);
        final Vec3 center = CastBody.head(f, f.owner).add(0, 0.75, 0).add(CastBody.forward(f, f.owner).scale(0.15));
        final double r = 0.35 + 0.8 * k;
        final double spin = f.now * 0.7;
        final int strike = (int) Math.floor(f.now / 2.0);
        final List<Vec3> loop = new ArrayList<>();
        // Points 0 and 20 lie at the same angle and carry no jitter, so the loop closes with no
        // gap. The jitter seed changes once every two ticks: at now = 7.3, strike = 3.
        for (int i = 0; i <= 20; i++) { // closed loop, jitter re-struck every two ticks; ends stay fixed
            final double a = spin + i * Math.PI * 2.0 / 20;
            // The jitter is a hash in 0..1 shifted to -0.5..0.5 and scaled, so each point moves at
            // most 0.09 in radius and height.
            final double j = i == 0 || i == 20 ? 0 : (ArtsGeometry.hash(f.seed() + strike, i) - 0.5) * 0.18;
            loop.add(center.add(Math.cos(a) * (r + j), Math.sin(a * 2.0 + spin) * 0.08 + j, Math.sin(a) * (r + j)));
        }
        if (pass == 14) {
            ArtsGeometry.ribbon(v, m, loop, t -> 0.045, t -> 0.9 * alpha, CORE, f.now * 0.3, 3);
            ArtsGeometry.ribbon(v, m, loop, t -> 0.15, t -> 0.3 * alpha, VIOLET, -f.now * 0.2, 2);
            final List<Vec3> spark = ArtsGeometry.bolt(hand, loop.get(0), f.seed() + strike, 6, 0.12);
            ArtsGeometry.ribbon(v, m, spark, t -> 0.04, t -> 0.8 * alpha, CORE, 0, 1);
        } else if (pass == 13) {
            ArtsGeometry.glow(v, m, f.rotation, hand, 0.45, CYAN, 0.6 * alpha);
            ArtsGeometry.glow(v, m, f.rotation, loop.get(0), 0.5, CORE, 0.7 * alpha);
        }
    }

    /** The cast hand, in render space. In first person it is placed relative to the view so it
     *  stays fixed on screen; otherwise it sits beside the body, following its yaw. */
    static Vec3 hand(final ArtsFrame f, final Entity owner) {
        final Minecraft mc = Minecraft.getInstance();
        final Vec3 up = new Vec3(0, 1, 0);
        if (owner == mc.getCameraEntity() && mc.options.getCameraType().isFirstPerson()) {
            final Vec3 look = owner.getViewVector(f.partial);
            Vec3 right = look.cross(up);
            // Looking straight up or down makes look x up near zero; the world x axis is used then
            // so normalize never gets a zero vector.
            right = right.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : right.normalize();
            final Vec3 camUp = right.cross(look).normalize();
            return owner.getEyePosition(f.partial).add(look.scale(0.6)).add(right.scale(0.36))
                    .add(camUp.scale(-0.3)).subtract(f.camera);
        }
        // Outside first person the hand follows the body's yaw, not the head, so turning the head
        // alone does not swing the hand.
        final float body = owner instanceof LivingEntity l
                ? Mth.rotLerp(f.partial, l.yBodyRotO, l.yBodyRot) : owner.getViewYRot(f.partial);
        final double yaw = Math.toRadians(body);
        // Minecraft yaw 0 faces +z, and yaw grows clockwise seen from above, which gives forward
        // as (-sin, 0, cos).
        final Vec3 fwd = new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
        final Vec3 right = new Vec3(-fwd.z, 0, fwd.x);
        return owner.getPosition(f.partial).add(0, 1.05, 0).add(right.scale(0.38)).add(fwd.scale(0.25))
                .subtract(f.camera);
    }

    /** The cord between two points: a sagging rope plus a jittering bolt along it, re-struck every
     *  two ticks. {@code live} widens the bolt's jitter and glow. */
    static void cord(final int pass, final VertexConsumer v, final Matrix4f m, final ArtsFrame f,
            final Vec3 a, final Vec3 b, final double sag, final double alpha, final double live, final int seed) {
        if (alpha <= 0.01) return;
        final int n = 18;
        // When the two ends meet, the direction falls back to straight up so the side vector stays
        // defined.
        final Vec3 side = ArtsGeometry.perpendicular(b.subtract(a).lengthSqr() < 1.0e-6
                ? new Vec3(0, 1, 0) : b.subtract(a).normalize());
        // The bolt's shape is seeded by seed plus strike, so it holds for two ticks and then jumps
        // to a new shape, not a smooth wobble.
        final int strike = (int) Math.floor(f.now / 2.0);
        final List<Vec3> rope = new ArrayList<>(n + 1);
        final List<Vec3> bolt = new ArrayList<>(n + 1);
        for (int i = 0; i <= n; i++) {
            final double t = (double) i / n;
            // The parabola 4t(1-t) is 0 at both ends and 1 at the middle, so sag is the drop at
            // mid-span: sag 0.5 lowers the centre by half a block.
            final Vec3 p = ArtsGeometry.lerp(a, b, t).add(0, -sag * 4.0 * t * (1.0 - t), 0);
            rope.add(p);
            // The ends are pinned so the bolt always meets the rope at both points; between them
            // the offset is 0.09 for a dull cord, up to 0.17 at live = 1.
            final double j = i == 0 || i == n ? 0 : 0.09 + 0.08 * live;
            final Vec3 up = new Vec3(0, 1, 0);
            // Hash index i + 40 gives the vertical offset an independent value from the sideways
            // one at the same point.
            bolt.add(p.add(side.scale((ArtsGeometry.hash(seed + strike, i) - 0.5) * 2.0 * j))
                    .add(up.scale((ArtsGeometry.hash(seed + strike, i + 40) - 0.5) * 2.0 * j)));
        }
        if (pass == 2) ArtsGeometry.ribbon(v, m, rope, t -> 0.045, t -> 0.85 * alpha, CORD, 0, 1);
        if (pass == 14) {
            ArtsGeometry.ribbon(v, m, bolt, t -> 0.05 + 0.03 * live, t -> 0.9 * alpha, CORE, f.now * 0.3, 3);
            ArtsGeometry.ribbon(v, m, rope, t -> 0.16 + 0.08 * live, t -> 0.28 * alpha, VIOLET, -f.now * 0.1, 2);
        }
    }

    /** Parts 0 and 1: a live cord from the hand to the flying head, or a bare bolt trailing it.
     *  Both glow at the head. */
    private void lead(final int pass, final VertexConsumer v, final Matrix4f m, final ArtsFrame f) {
        final Vec3 head = f.flight().subtract(0, 0, 0);
        final double alpha = f.presence;
        if (f.part() == 0 && f.owner != null) {
            final Vec3 from = hand(f, f.owner);
            final double d = from.distanceTo(head);
            // Sag grows with distance at 0.05 per block and stops at 1.2 once the head is 24
            // blocks away.
            cord(pass, v, m, f, from, head, Math.min(1.2, d * 0.05), alpha, 1.0, f.seed());
        } else if (f.part() == 1) {
            // A bare bolt from just behind the head so it reads as thrown.
            Vec3 back = head.subtract(f.e.vector().normalize().scale(Math.min(3.0, f.age * f.e.vector().length())));
            if (pass == 14) {
                ArtsGeometry.ribbon(v, m, ArtsGeometry.bolt(back, head, f.seed() + (int) (f.now / 2.0), 6, 0.2),
                        t -> 0.06, t -> t * 0.9 * alpha, CORE, 0, 1);
            }
        }
        if (pass == 13) {
            ArtsGeometry.glow(v, m, f.rotation, head, 0.55, CYAN, 0.9 * alpha);
            ArtsGeometry.glow(v, m, f.rotation, head, 1.1, VIOLET, 0.35 * alpha);
        }
    }

    /**
     * The leash on its target. Point 0 carries its state (x = snap time, y = hitched, z = wired).
     * A hitched leash runs from point 1, otherwise from the hand; it sags with slack and goes taut
     * after a snap, with a bright bead running along it. Ending, the cord is drawn back to the
     * near end.
     */
    private void tether(final int pass, final VertexConsumer v, final Matrix4f m, final ArtsFrame f) {
        final List<Vec3> pts = f.e.points();
        if (pts.isEmpty()) return;
        final Vec3 control = pts.get(0);
        // Hitched needs point 1 as well as the flag, so a flag with only the state point falls
        // back to the hand.
        final boolean hitched = control.y > 0.5 && pts.size() > 1;
        final boolean wire = control.z > 0.5; // wired: a livelier cord
        final Vec3 a; // near end
        if (hitched) {
            a = pts.get(1).subtract(f.camera);
        } else {
            if (f.owner == null) return;
            a = hand(f, f.owner);
        }
        final double fade = f.presence;
        // Ending draws from the origin lifted one block, not the target, so the dismiss plays even
        // after the target is gone.
        if (f.ending) { // dismiss: the far end is pulled back to the near end
            final Vec3 last = f.origin.add(0, 1, 0);
            final Vec3 b = ArtsGeometry.lerp(last, a, ArtsGeometry.easeIn(f.endProgress));
            final double sag = 1.2 * (1.0 - f.endProgress);
            cord(pass, v, m, f, a, b, sag, fade, 0.3, f.seed());
            return;
        }
        if (f.target == null) return;
        final Vec3 b = f.target.getPosition(f.partial).add(0, f.target.getBbHeight() * 0.8, 0).subtract(f.camera);
        // A snap time below -1000 counts as never snapped: the age minus 1e9 keeps snapAge
        // negative, so the cord sags and no bead runs.
        final double snapAge = f.age - (control.x < -1.0e3 ? 1.0e9 : control.x);
        final double d = a.distanceTo(b);
        final double limit = hitched ? 6.0 : 10.0;
        // Slack is measured against the leash limit: with a limit of 10 and a distance of 4 the
        // sag is (10-4)*0.12 = 0.72, capped at 1.4; at or past the limit it is 0. For 8 ticks
        // after a snap the cord is taut whatever the distance.
        final double sag = snapAge >= 0 && snapAge < 8 ? 0.0 // taut under the snap
                : Math.clamp((limit - d) * 0.12, 0.0, 1.4);
        final double live = wire ? 1.0 : 0.35;
        cord(pass, v, m, f, a, b, sag, fade, live, f.seed());
        if (pass == 14) {
            // A flickering ring around the target.
            final double r = Math.max(0.3, f.target.getBbWidth() * 0.62);
            final double flicker = 0.7 + 0.3 * Math.sin(f.now * 1.7 + f.seed());
            ArtsGeometry.ring(v, m, b.add(0, -0.05, 0), new Vec3(0, 1, 0), r, 0.07, 18,
                    CORE, 0.8 * flicker * fade, f.now * 0.2, 3.0);
        }
        if (pass == 13) {
            ArtsGeometry.glow(v, m, f.rotation, b, 0.45, CYAN, 0.45 * fade);
            // The bead reaches the far end at 5 ticks (easeOut of 1) and its glow fades to zero at
            // 6, so it rests at the target for the last tick.
            if (snapAge >= 0 && snapAge < 6) { // the snap's bead running along the cord
                final Vec3 bead = ArtsGeometry.lerp(a, b, ArtsGeometry.easeOut(snapAge / 5.0));
                ArtsGeometry.glow(v, m, f.rotation, bead, 0.9, CORE, 0.9 * (1.0 - snapAge / 6.0) * fade);
            }
            if (hitched) ArtsGeometry.glow(v, m, f.rotation, a, 0.5, VIOLET, 0.5 * fade); // glow at the hitch
        }
    }

    /** Part 3: a brief bolt along the effect vector with a glow at its end. */
    private void snap(final int pass, final VertexConsumer v, final Matrix4f m, final ArtsFrame f) {
        final double k = Math.clamp(f.age / 10.0, 0.0, 1.0); // fades out over 10 ticks
        if (k >= 1) return;
        final Vec3 a = f.origin;
        final Vec3 b = a.add(f.e.vector());
        if (pass == 14) {
            final List<Vec3> bolt = ArtsGeometry.bolt(a, b, f.seed() + (int) (f.age / 2.0), 10, 0.25);
            ArtsGeometry.ribbon(v, m, bolt, t -> 0.09, t -> 0.9 * (1.0 - k), CORE, 0, 1);
        }
        if (pass == 13) {
            ArtsGeometry.glow(v, m, f.rotation, b, 1.6 * (1.0 - k * 0.5), CYAN, 0.8 * (1.0 - k));
        }
    }

    /** Part 4: a jittering coil rising around the origin, a pulsing glow above it, and an
     *  expanding ground ring every 40 ticks. */
    private void post(final int pass, final VertexConsumer v, final Matrix4f m, final ArtsFrame f) {
        final Vec3 c = f.origin;
        final double alpha = f.presence;
        if (pass == 14) {
            // Three turns of coil rising around the origin.
            final List<Vec3> coil = new ArrayList<>();
            for (int i = 0; i <= 24; i++) {
                final double t = i / 24.0;
                final double a = t * Math.PI * 6.0 + f.now * 0.25;
                final double jitter = (ArtsGeometry.hash(f.seed() + (int) (f.now / 2.0), i) - 0.5) * 0.08;
                coil.add(c.add(Math.cos(a) * (0.34 + jitter), -0.5 + t * 1.3, Math.sin(a) * (0.34 + jitter)));
            }
            ArtsGeometry.ribbon(v, m, coil, t -> 0.05, t -> 0.85 * alpha, CORE, f.now * 0.2, 3);
        }
        if (pass == 13) {
            ArtsGeometry.glow(v, m, f.rotation, c.add(0, 0.6, 0), 0.8 + 0.2 * Math.sin(f.now * 0.9), CYAN, 0.55 * alpha);
        }
        // At age 52, 52 % 40 = 12 gives k = 1, so the ring is hidden from ticks 12 to 39 of each
        // 40-tick cycle.
        if (pass == 22) { // a ground ring expanding over 12 ticks, once every 40
            final double k = (f.age % 40) / 12.0;
            if (k < 1) ArtsGeometry.ring(v, m, c.add(0, -0.45, 0), new Vec3(0, 1, 0),
                    0.4 + ArtsGeometry.easeOut(k) * 3.0, 0.35 * (1.0 - k) + 0.05, 32, CYAN, 0.7 * (1.0 - k) * alpha,
                    f.now * 0.1, 4.0);
        }
    }

    /** Part 5: lightning from above, a bright flash and an expanding ground ring. */
    private void clap(final int pass, final VertexConsumer v, final Matrix4f m, final ArtsFrame f) {
        final double k = Math.clamp(f.age / 12.0, 0.0, 1.0);
        if (k >= 1) return;
        final Vec3 c = f.origin;
        // The bolts fade out by k = 0.6 (about 7 ticks), while the flash and ground ring last the
        // full 12.
        if (pass == 14 && k < 0.6) {
            final Vec3 sky = c.add(0, 28, 0);
            ArtsGeometry.ribbon(v, m, ArtsGeometry.bolt(sky, c, f.seed() + (int) (f.age / 2.0), 16, 1.4),
                    t -> 0.22, t -> 0.95 * (1.0 - k / 0.6), CORE, 0, 1);
            ArtsGeometry.ribbon(v, m, ArtsGeometry.bolt(sky, c, f.seed() + 7 + (int) (f.age / 2.0), 12, 2.0),
                    t -> 0.5, t -> 0.3 * (1.0 - k / 0.6), VIOLET, 0, 1);
        }
        if (pass == 13) {
            ArtsGeometry.glow(v, m, f.rotation, c.add(0, 0.8, 0), 4.0 * (1.0 - k * 0.5), CORE, 0.9 * (1.0 - k));
        }
        if (pass == 0) {
            // The ring spreads from 0.6 to the effect radius plus 2.6 blocks.
            final double r = 0.6 + ArtsGeometry.easeOut(k) * (f.e.radius() + 2.0);
            ArtsGeometry.ring(v, m, c.add(0, -0.4, 0), new Vec3(0, 1, 0), r,
                    Math.min(r * 0.6, 0.9 * (1.0 - k) + 0.1), 40, 0x6C6A78, 0.55 * (1.0 - k), 0, 5.0);
        }
    }

    /** Part 6: a short-lived bolt along the effect vector. */
    private void zap(final int pass, final VertexConsumer v, final Matrix4f m, final ArtsFrame f) {
        final double k = Math.clamp(f.age / 8.0, 0.0, 1.0);
        if (k >= 1) return;
        final Vec3 a = f.origin;
        final Vec3 b = a.add(f.e.vector());
        if (pass == 14) {
            // Unlike the other bolts, this one is re-struck every tick, so it flickers faster.
            final List<Vec3> bolt = ArtsGeometry.bolt(a, b, f.seed() + (int) f.age, 6, 0.3);
            ArtsGeometry.ribbon(v, m, bolt, t -> 0.07, t -> 0.9 * (1.0 - k), CORE, 0, 1);
        }
        if (pass == 13) {
            ArtsGeometry.glow(v, m, f.rotation, b, 1.1 * (1.0 - k * 0.5), CYAN, 0.7 * (1.0 - k));
        }
    }

    /** Part 7: short cyan sparks spreading out from the origin. */
    private void sparks(final int pass, final VertexConsumer v, final Matrix4f m, final ArtsFrame f) {
        final double k = Math.clamp(f.age / 10.0, 0.0, 1.0);
        if (k >= 1 || pass != 13) return;
        for (int i = 0; i < 6; i++) {
            // 2.39996 radians is the golden angle, which spreads the six sparks evenly around the
            // origin without lining them up.
            final double a = i * 2.39996 + f.seed();
            final Vec3 p = f.origin.add(Math.cos(a) * k * 0.8, Math.sin(i * 1.3) * k * 0.5, Math.sin(a) * k * 0.8);
            ArtsGeometry.glow(v, m, f.rotation, p, 0.25 * (1.0 - k), CYAN, 0.8 * (1.0 - k));
        }
    }

    @Override
    public int fade() {
        return 10;
    }
}
