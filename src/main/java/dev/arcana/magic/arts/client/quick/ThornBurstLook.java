package dev.arcana.magic.arts.client.quick;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.magic.arts.client.ArtsFrame;
import dev.arcana.magic.arts.client.ArtsGeometry;
import dev.arcana.magic.arts.client.ArtsLook;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Thorn Burst look: the flying thorn is a bent two-part spindle with a vine trail
 * and a leaf glow; a thorn stuck in a target shows two stems that wilt and droop,
 * with leaflets falling off; the roots are four tubes spiralling up around the
 * target; and the bramble is six arching vine tubes set with thorn spikes that
 * wither when the effect ends.
 */
public final class ThornBurstLook implements ArtsLook {

    static final int THORN = 0x3B4A22, THORN_TIP = 0x6A5A32, LEAF = 0x5FA03A, VINE = 0x2F5A24;
    static final int DRY = 0x6B5536, ROOT_C = 0x4A3524;

    @Override public int passes(ArtsFrame f) {
        // While charging only the glow pass is used, matching the hand glow drawn in draw.
        if (f.charging()) return ArtsGeometry.mask(21);
        return switch (f.part()) {
            case 0 -> ArtsGeometry.mask(11, 2, 21);
            case 1 -> ArtsGeometry.mask(11, 5);
            case 2, 3 -> ArtsGeometry.mask(11);
            default -> 0;
        };
    }

    @Override public void tick(ArtsFrame f) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null || f.charging()) return;
        RandomSource r = level.random;
        if (f.part() == 1 && f.age < 1.5) {
            Vec3 c = f.world(f.origin);
            for (int i = 0; i < 3; i++)
                level.addParticle(ParticleTypes.COMPOSTER, c.x + r.nextGaussian() * 0.15,
                        c.y + r.nextGaussian() * 0.15, c.z + r.nextGaussian() * 0.15, 0, 0, 0);
        }
        if (f.part() == 3 && !f.ending && r.nextInt(8) == 0) {
            Vec3 c = f.world(f.origin);   // an occasional falling leaf
            level.addParticle(ParticleTypes.COMPOSTER, c.x + r.nextGaussian() * 0.4,
                    c.y + 0.3, c.z + r.nextGaussian() * 0.4, 0, 0, 0);
        }
    }

    @Override public void draw(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        if (f.charging()) {
            if (f.owner != null && pass == 21)
                ArtsGeometry.glow(v, m, f.rotation, QuickDraw.hand(f, f.owner),
                        QuickDraw.firstPerson(f.owner) ? 0.16 : 0.26, LEAF, 0.45 * f.presence);
            return;
        }
        switch (f.part()) {
            case 0 -> drawThorn(pass, v, m, f);
            case 1 -> drawStuck(pass, v, m, f);
            case 2 -> drawRoots(v, m, f);
            case 3 -> drawBramble(v, m, f);
            default -> { }
        }
    }

    // --- THE THORN: bent two-part spindle, vine trail behind, leaf glow at the tail ---

    private void drawThorn(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        Vec3 vel = f.e.vector();
        // A near-zero velocity gives no flight direction, so nothing is drawn rather than
        // normalizing a zero vector.
        if (vel.lengthSqr() < 1.0e-6) return;
        Vec3 head = f.flight();
        double alpha = f.presence * QuickDraw.nearFade(head, 1.0, 1.5);
        if (alpha <= 0.01) return;
        Vec3 dir = vel.normalize();
        if (pass == 11) {
            Vec3 side = ArtsGeometry.rotate(ArtsGeometry.perpendicular(dir), dir,
                    f.age * (0.6 + 0.4 * ArtsGeometry.hash(f.seed(), 1))
                            + ArtsGeometry.hash(f.seed(), 2) * 6.0);
            // Two segments bent sideways at the joint; the bend turns around the flight axis.
            Vec3 tail = head.subtract(dir.scale(0.45));
            Vec3 bend = head.subtract(dir.scale(0.1)).add(side.scale(0.05));
            ArtsGeometry.spindle(v, m, tail, bend, 0.075, 0.25, 4, 0.0, THORN, alpha);
            ArtsGeometry.spindle(v, m, bend, head.add(side.scale(0.09)), 0.04, 0.2, 4, 0.0,
                    THORN_TIP, alpha);
        } else if (pass == 2) {
            // Trail length grows with age and speed but is capped at 1.4; trails of 0.15 or less
            // are skipped.
            double back = Math.min(1.4, (f.age + 1.0) * vel.length() * 0.5);
            if (back > 0.15)
                ArtsGeometry.ribbon(v, m, List.of(head.subtract(dir.scale(0.45)),
                                head.subtract(dir.scale(0.45 + back))),
                        u -> 0.03 * (1.0 - u), u -> 0.45 * alpha * (1.0 - u), VINE, 0.0, 1.0);
        } else if (pass == 21) {
            ArtsGeometry.glow(v, m, f.rotation, head.subtract(dir.scale(0.45)), 0.12, LEAF,
                    0.35 * alpha);
        }
    }

    // --- THE STUCK THORN: two stems in the wound that wilt, shrink and droop,
    //     with leaflets falling away during the first ticks ---

    private void drawStuck(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        // Ticks elapsed over the effect's duration, clamped to at least one tick so a zero or
        // negative duration cannot divide by zero; at or past 1.0 nothing is drawn.
        double k = f.age / Math.max(1, f.e.duration());
        if (k >= 1.0 || f.e.points().isEmpty()) return;
        // Anchored to the target's body when there is one, otherwise to the origin.
        Vec3 base = f.target != null ? f.body.add(f.e.points().get(0)) : f.origin;
        // Full life until 75% of the duration, then smoothed down to zero over the last quarter;
        // e.g. at k = 0.875 the smooth input is 0.5.
        double life = 1.0 - ArtsGeometry.smooth((k - 0.75) / 0.25);
        double alpha = life * (f.ownView() ? 0.3 : 1.0);
        if (alpha <= 0.01) return;
        // A zero vector has no direction to normalize, so the stems fall back to pointing along
        // +Z.
        Vec3 into = f.e.vector().lengthSqr() < 1.0e-6 ? new Vec3(0, 0, 1) : f.e.vector().normalize();
        if (pass == 11) {
            // Wilting starts at 70% of the duration, a little before the fade, so the stems
            // visibly droop and dry while still opaque.
            double wilt = ArtsGeometry.smooth((k - 0.7) / 0.3);
            // Drop grows with the square of wilt, reaching 0.6 blocks down at full wilt.
            Vec3 drop = new Vec3(0, -0.6 * wilt * wilt, 0);
            for (int i = 0; i < 2; i++) {    // two stems, leaning off the wound
                Vec3 lean = ArtsGeometry.rotate(into.scale(-1), ArtsGeometry.perpendicular(into),
                        (ArtsGeometry.hash(f.seed(), 10 + i) - 0.5) * 0.9);
                Vec3 root = base.add(lean.scale(-0.06 + 0.05 * i)).add(drop);
                // Stems shrink to 60% of their seeded length when fully wilted, e.g. 0.28 becomes
                // 0.168.
                double len = (0.22 + 0.12 * ArtsGeometry.hash(f.seed(), 20 + i)) * (1.0 - 0.4 * wilt);
                ArtsGeometry.spindle(v, m, root, root.add(lean.scale(len)), 0.04, 0.25, 4, 0.0,
                        ArtsGeometry.mix(THORN, DRY, wilt), alpha);
            }
        } else if (pass == 5 && f.age < 8.0) {
            double t = f.age;    // leaflets drift outward and fall, fading over eight ticks
            for (int i = 0; i < 4; i++) {
                int s = f.seed() + 13 * i;
                Vec3 d = new Vec3(ArtsGeometry.hash(s, 1) - 0.5, ArtsGeometry.hash(s, 2) * 0.6,
                        ArtsGeometry.hash(s, 3) - 0.5).normalize();
                // Leaflets start 0.25 out and fall with a quadratic drop; at t = 8 they are 0.65
                // out and 0.768 lower, just as their alpha reaches zero.
                Vec3 p = base.add(d.scale(0.25 + 0.05 * t)).add(0, -0.012 * t * t, 0);
                ArtsGeometry.spindle(v, m, p, p.add(ArtsGeometry.rotate(d,
                                ArtsGeometry.perpendicular(d), t * 0.4).scale(0.09)),
                        0.04, 0.5, 3, 0.0, LEAF, alpha * (1.0 - t / 8.0));
            }
        }
    }

    // --- THE ROOTS: four tubes spiralling up around the target's feet ---

    private void drawRoots(VertexConsumer v, Matrix4f m, ArtsFrame f) {
        if (f.target == null) return;
        double life = Math.max(1, f.e.duration());
        double k = f.age / life;
        if (k >= 1.0) return;
        // Roots rise over the first three ticks and retract over the last 35% of the duration;
        // both factors multiply, so either can hide them.
        double grow = ArtsGeometry.easeOut(Math.min(1.0, f.age / 3.0))
                * (1.0 - ArtsGeometry.smooth((k - 0.65) / 0.35));
        if (grow <= 0.01) return;
        Vec3 feet = f.body;
        // Ring radius is half the target's width plus a margin; height is 55% of the target,
        // capped at 1.1.
        double r = f.targetWidth * 0.5 + 0.12, h = Math.min(1.1, f.targetHeight * 0.55);
        for (int i = 0; i < 4; i++) {
            int s = f.seed() + 37 * i;
            double a0 = (i + ArtsGeometry.hash(s, 1) * 0.6) * Math.PI / 2.0;
            // Alternate roots turn in opposite directions so neighbours cross rather than run
            // parallel.
            double turn = (1.2 + ArtsGeometry.hash(s, 2)) * (i % 2 == 0 ? 1 : -1);
            ArrayList<Vec3> spine = new ArrayList<>(9);
            for (int j = 0; j <= 8; j++) {
                // Scaling t by grow makes the roots lengthen along the same path rather than
                // stretch.
                double t = j / 8.0 * grow;
                double a = a0 + turn * t;                      // arch around, thinning out
                // Radius narrows from 1.4r at the base to r at the top, with a small per-root
                // wobble.
                double rr = r * (1.4 - 0.4 * t) + 0.05 * Math.sin(t * 9.0 + i);
                spine.add(feet.add(Math.cos(a) * rr, -0.1 + h * t, Math.sin(a) * rr));
            }
            ArtsGeometry.tube(v, m, spine, 4, u -> 0.07 * (1.0 - 0.75 * u), u -> 1.0, ROOT_C,
                    0.0, 1.0);
        }
    }

    // --- THE BRAMBLE: six arching vine tubes following the ground, set with thorn
    //     spikes; they sink and dry out as the effect ends ---

    private void drawBramble(VertexConsumer v, Matrix4f m, ArtsFrame f) {
        double grow = ArtsGeometry.easeOut(Math.min(1.0, f.age / 6.0));   // arches rising
        double wither = f.ending ? ArtsGeometry.smooth(f.endProgress) : 0.0;
        // Withering sinks the arches to 15% of their grown height; below 0.02 the whole bramble is
        // skipped.
        double height = grow * (1.0 - 0.85 * wither);
        if (height <= 0.02) return;
        Vec3 world = f.world(f.origin);
        double r = f.e.radius();
        // Vine green turning dry as the bramble withers.
        int color = ArtsGeometry.mix(VINE, DRY, wither);
        for (int i = 0; i < 6; i++) {
            int s = f.seed() + 41 * i;
            // Six arches spaced a sixth of a turn apart, each jittered by up to 0.7 of a slot.
            double a = (i + ArtsGeometry.hash(s, 1) * 0.7) * Math.PI * 2.0 / 6.0;
            double reach = r * (0.5 + 0.6 * ArtsGeometry.hash(s, 2));
            // Sideways sway driven by f.now, with a per-arch speed and phase.
            double sway = Math.sin(f.now * (0.08 + 0.05 * ArtsGeometry.hash(s, 3)) + i) * 0.06;
            double x0 = world.x + Math.cos(a) * reach * 0.25, z0 = world.z + Math.sin(a) * reach * 0.25;
            // The far end sits 0.6 radians further round at full reach, so each arch sweeps
            // sideways out from near the centre.
            double x1 = world.x + Math.cos(a + 0.6) * reach, z1 = world.z + Math.sin(a + 0.6) * reach;
            // Each end is placed on the ground found from half a block above the origin, so the
            // arches follow uneven terrain.
            double g0 = ArtsGeometry.ground(x0, world.y + 0.5, z0);
            double g1 = ArtsGeometry.ground(x1, world.y + 0.5, z1);
            double arch = (0.35 + 0.3 * ArtsGeometry.hash(s, 4)) * height;
            ArrayList<Vec3> spine = new ArrayList<>(10);
            for (int j = 0; j <= 9; j++) {
                double t = j / 9.0;
                // Sway scales with sin(t*PI), so both ground ends stay put and only the middle
                // moves.
                double x = x0 + (x1 - x0) * t + sway * Math.sin(t * Math.PI);
                double z = z0 + (z1 - z0) * t;
                double y = g0 + (g1 - g0) * t + Math.sin(t * Math.PI) * arch - 0.05;
                // Spine points are made camera-relative here, unlike the roots which are built
                // from f.body.
                spine.add(new Vec3(x - f.camera.x, y - f.camera.y, z - f.camera.z));
            }
            ArtsGeometry.tube(v, m, spine, 4, u -> 0.045 * (1.0 - 0.3 * u),
                    u -> 1.0, color, 0.0, 1.0);
            // Thorn spikes at every other point along the arch.
            for (int j = 2; j <= 7; j += 2) {
                Vec3 p = spine.get(j);
                Vec3 d = new Vec3(ArtsGeometry.hash(s, 10 + j) - 0.5, ArtsGeometry.hash(s, 20 + j) * 0.8,
                        ArtsGeometry.hash(s, 30 + j) - 0.5).normalize();
                ArtsGeometry.spindle(v, m, p, p.add(d.scale(0.13 * height)), 0.025, 0.2, 3,
                        0.0, ArtsGeometry.mix(THORN_TIP, DRY, wither), 1.0);
            }
        }
    }
}
