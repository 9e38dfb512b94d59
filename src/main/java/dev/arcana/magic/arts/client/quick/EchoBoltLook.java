/*
 * Draws the Echo Bolt effect, which has four parts: part 0 is the flying bolt, part 1 the strike,
 * part 2 the ground dial, and part 3 the replayed hit. passes chooses each part's set of render
 * passes, and draw sends the frame to the matching draw method. face builds a flat ring with tick
 * marks around any normal and is shared by the bolt and the dial. Within face, pass 2 draws a dark
 * underlay and pass 14 draws the bright ring and ticks. While charging, the only thing drawn is a
 * glow at the caster's hand on pass 13.
 */
package dev.arcana.magic.arts.client.quick;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.magic.arts.client.ArtsFrame;
import dev.arcana.magic.arts.client.ArtsGeometry;
import dev.arcana.magic.arts.client.ArtsLook;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * The look of Echo Bolt: a bolt of stacked gold rings with a pale tail, a spray of sparks where it
 * strikes, a flat ground ring with a sweeping hand and rising strands, and a streak and flash where
 * the echo replays its hit.
 */
public final class EchoBoltLook implements ArtsLook {

    static final int GOLD    = 0xFFD98A;
    static final int PALE    = 0xFFF6DC;
    static final int AMBER   = 0xC8902A;
    static final int DUSK_GOLD = 0x3A2A10;

    @Override
    public int passes(ArtsFrame f) {
        // While charging, only the hand glow is drawn, so only pass 13 is requested.
        if (f.charging()) return ArtsGeometry.mask(13);
        return switch (f.part()) {
            case 0 -> ArtsGeometry.mask(2, 14, 13);
            case 1 -> ArtsGeometry.mask(14, 13);
            case 2 -> ArtsGeometry.mask(2, 14, 13);
            case 3 -> ArtsGeometry.mask(2, 14, 13);
            default -> 0;
        };
    }

    @Override
    public void draw(int pass, VertexConsumer vc, Matrix4f pose, ArtsFrame f) {
        if (f.charging()) {
            // Without an owner there is no hand to place the glow at, so a charging frame draws
            // nothing.
            if (f.owner != null && pass == 13) {
                // The glow is smaller in first person, where the hand sits close to the camera.
                ArtsGeometry.glow(vc, pose, f.rotation, QuickDraw.hand(f, f.owner),
                        QuickDraw.firstPerson(f.owner) ? 0.16 : 0.26, GOLD, 0.50 * f.presence);
            }
            return;
        }
        switch (f.part()) {
            case 0 -> drawBolt(pass, vc, pose, f);
            case 1 -> drawStrike(pass, vc, pose, f);
            case 2 -> drawEcho(pass, vc, pose, f);
            case 3 -> drawReplay(pass, vc, pose, f);
            default -> { }
        }
    }

    // ------------------------------------------------------------- helpers

    /**
     * A flat gold ring at {@code c} facing {@code normal}, with a dark underlay on pass 2 and
     * twelve pale ticks on pass 14, turned by {@code wheel}.
     */
    private static void face(int pass, VertexConsumer vc, Matrix4f pose, Vec3 c, Vec3 normal,
                             double r, double wheel, double a) {
        // u and v span the plane that faces normal, and together they set where each rim point and
        // tick lands.
        final Vec3 u = ArtsGeometry.perpendicular(normal);
        final Vec3 v = normal.cross(u);
        // There are 33 points because the last one repeats the first angle, which closes the
        // ribbon.
        ArrayList<Vec3> rim = new ArrayList<>(33);
        for (int i = 0; i <= 32; i++) {
            double ang = Math.PI * 2 * i / 32.0 + wheel;
            rim.add(c.add(u.scale(Math.cos(ang) * r)).add(v.scale(Math.sin(ang) * r)));
        }
        // Pass 2 draws only the wider underlay and then leaves at the next check; pass 13 draws
        // nothing here.
        if (pass == 2)
            ArtsGeometry.ribbon(vc, pose, rim, t -> r * 0.09, t -> 0.45 * a, DUSK_GOLD, 0.0, 1.0);
        if (pass != 14) return;
        ArtsGeometry.ribbon(vc, pose, rim, t -> r * 0.05, t -> 0.85 * a, GOLD, 0.0, 4.0);
        // Twelve pale ticks along the inside of the rim, every third one longer.
        for (int i = 0; i < 12; i++) {
            double ang = Math.PI * 2 * i / 12.0 + wheel;
            Vec3 dir = u.scale(Math.cos(ang)).add(v.scale(Math.sin(ang)));
            // Ticks 0, 3, 6 and 9 reach inward to 0.78 r, and the rest stop at 0.88 r; all of them
            // end at 0.97 r.
            double frac = (i % 3 == 0) ? 0.22 : 0.12;
            ArtsGeometry.ribbon(vc, pose, List.of(c.add(dir.scale(r * (1.0 - frac))), c.add(dir.scale(r * 0.97))),
                    t -> r * 0.025, t -> 0.9 * a, PALE, 0.0, 1.0);
        }
    }

    private void drawBolt(int pass, VertexConsumer vc, Matrix4f pose, ArtsFrame f) {
        Vec3 vel = f.e.vector();
        // A velocity near zero has no usable direction to normalise, so the bolt is skipped.
        if (vel.lengthSqr() < 1.0E-6) return;
        Vec3 dir = vel.normalize();
        final Vec3 hd = f.flight();
        // The head's strength is the frame presence scaled by QuickDraw.nearFade at the head
        // position. Anything at or below 0.01 is not drawn.
        final double a = f.presence * QuickDraw.nearFade(hd, 1.2, 2.0);
        if (a <= 0.01) return;
        // The tail grows with age and speed and is capped at 4. At speed 2, age 1 gives a tail of
        // 2, and age 3 reaches the cap.
        final double tailLen = Math.min(4.0, (f.age + 1.0) * vel.length() * 0.5);

        if (pass == 13) {
            ArtsGeometry.glow(vc, pose, f.rotation, hd, 0.50, GOLD, 0.8 * a);
            return;
        }
        if (pass == 14) {
            ArtsGeometry.ribbon(vc, pose, List.of(hd, hd.subtract(dir.scale(tailLen))),
                    t -> 0.07 * (1.0 - t), t -> a * (1.0 - t), PALE, 0.0, 1.0);
        }
        // Three rings trail the head at 0.7 spacing. Their radii are 0.28, 0.34 and 0.40 and their
        // strengths are a, 0.7 a and 0.4 a. Alternate rings turn offset by one radian.
        for (int k = 0; k < 3; k++) {
            Vec3 c = hd.subtract(dir.scale(k * 0.7));
            face(pass, vc, pose, c, dir, 0.28 + 0.06 * k, -f.now * 0.3 + k, a * (1.0 - k * 0.3));
        }
    }

    private void drawStrike(int pass, VertexConsumer vc, Matrix4f pose, ArtsFrame f) {
        // Progress is age over duration, with the duration raised to at least 1 so it never
        // divides by zero. The strike stops drawing once progress reaches 1.
        double total = f.age / Math.max(1, f.e.duration());
        if (total >= 1.0) return;
        final Vec3 at = f.origin;

        if (pass == 14) {
            final double a = 1.0 - ArtsGeometry.smooth(f.age / 8.0);
            if (a <= 0.01) return;
            final double grow = ArtsGeometry.easeOut(Math.min(1.0, f.age / 6.0));
            for (int k = 0; k < 8; k++) {
                int s = f.seed() + k * 7;
                // Subtracting 0.3 from the vertical hash, instead of 0.5, tilts the eight spark
                // directions upward.
                Vec3 dir = new Vec3(ArtsGeometry.hash(s, 1) - 0.5, ArtsGeometry.hash(s, 2) - 0.3,
                        ArtsGeometry.hash(s, 3) - 0.5).normalize();
                // Each spark starts 0.30 from the impact and ends at a hashed 0.6–1.0, both scaled
                // by grow, so the spray extends over its first 6 ticks.
                ArtsGeometry.ribbon(vc, pose, List.of(at.add(dir.scale(0.30 * grow)),
                                at.add(dir.scale((0.6 + 0.4 * ArtsGeometry.hash(s, 4)) * grow))),
                        t -> 0.03 * (1.0 - t), t -> 0.9 * a, GOLD, 0.0, 1.0);
            }
            return;
        }
        if (pass != 13) return;
        // The flash fades quadratically to zero at age 6; at age 3 its strength is 0.8 × 0.25 =
        // 0.2.
        ArtsGeometry.glow(vc, pose, f.rotation, at, 1.0, GOLD,
                0.8 * Math.pow(1.0 - Math.clamp(f.age / 6.0, 0, 1), 2));
    }

    private void drawEcho(int pass, VertexConsumer vc, Matrix4f pose, ArtsFrame f) {
        final double a = f.presence * ArtsGeometry.smooth(f.age / 4.0);
        if (a <= 0.01) return;
        // The ground is found in world coordinates. The centre is then made relative to the camera
        // again, because the ribbons and glows here use camera-relative points.
        Vec3 world = f.world(f.origin);
        final Vec3 c = new Vec3(world.x, ArtsGeometry.ground(world.x, world.y + 0.4, world.z) + 0.05,
                world.z).subtract(f.camera);
        // The dial is the effect radius plus 0.3, and never less than 0.6; a radius of 1 gives R =
        // 1.3.
        final double R = Math.max(0.6, f.e.radius() + 0.3);
        final Vec3 normal = new Vec3(0, 1, 0);
        // The sweeping hand goes round once per period.
        final double period = 20.0;
        // At age 25, wheel is 5 / 20 = 0.25, a quarter of the way round.
        final double wheel = f.age % period / period; // 0..1 round of the sweep
        // The dial's rim is drawn on both pass 2 and pass 14, and face ignores pass 13.
        face(pass, vc, pose, c, normal, R, -f.now * 0.02, a);
        if (pass == 14) {
            // One pale line sweeping the full circle each period.
            double rot = -Math.PI / 2 + wheel * Math.PI * 2;
            Vec3 tip = c.add(Math.cos(rot) * R * 0.85, 0.01, Math.sin(rot) * R * 0.85);
            ArtsGeometry.ribbon(vc, pose, List.of(c, tip), t -> 0.04, t -> a, PALE, 0.0, 1.0);
            // Four thin wavering strands rising from hash-placed spots inside the ring.
            for (int k = 0; k < 4; k++) {
                // The strand spots come from the seed alone, so they stay fixed for the cast, each
                // at 0.4 R from the centre.
                double ang = ArtsGeometry.hash(f.seed(), k) * Math.PI * 2;
                double rr = R * 0.4;
                Vec3 base = c.add(Math.cos(ang) * rr, 0, Math.sin(ang) * rr);
                ArrayList<Vec3> pts = new ArrayList<>(6);
                for (int j = 0; j <= 5; j++) {
                    double t = j / 5.0;
                    pts.add(base.add(Math.sin(t * 4 + f.now * 0.2 + k) * 0.05, t * 1.7,
                            Math.cos(t * 3 + f.now * 0.17 + k) * 0.05));
                }
                // Strength follows sin(tπ), so each strand fades to nothing at its base and its
                // tip.
                ArtsGeometry.ribbon(vc, pose, pts, t -> 0.025, t -> 0.30 * a * Math.sin(t * Math.PI),
                        GOLD, 0.0, 1.0);
            }
            // At tier 2 and above, three fading rings ripple outward.
            if (f.e.tier() >= 2) {
                for (int w2 = 0; w2 < 3; w2++) {
                    // The double modulo keeps the phase in [0, 1) even for negative ages. The
                    // three rings are a third of a cycle apart, and each takes 50 ticks to spread
                    // from R to 1.9 R while fading out.
                    double phase = ((f.age * 0.02 + w2 / 3.0) % 1.0 + 1.0) % 1.0;
                    face(14, vc, pose, c.add(0, 0.02, 0), normal,
                            R * (1.0 + phase * 0.9), f.now * 0.01 * (w2 + 1), a * 0.5 * (1.0 - phase));
                }
            }
        } else if (pass == 13) {
            ArtsGeometry.glow(vc, pose, f.rotation, c.add(0, 0.3, 0), R * 1.6, AMBER, 0.18 * a);
        }
    }

    private void drawReplay(int pass, VertexConsumer vc, Matrix4f pose, ArtsFrame f) {
        double total = f.age / Math.max(1, f.e.duration());
        if (total >= 1.0) return;
        // Both ends of the streak are raised by 1.0 above the origin. The streak runs from the
        // origin offset by the effect vector to the origin itself.
        final Vec3 at   = f.origin.add(0, 1.0, 0);
        final Vec3 from = f.origin.add(f.e.vector()).add(0, 1.0, 0);
        final double a = 1.0 - ArtsGeometry.smooth(total);
        final double d = f.e.radius();

        if (pass == 14 && f.age < 6) {
            // Width and strength both grow along the streak, so it is thin at the far end and
            // widest at the hit. The streak and its underlay only last the first 6 ticks.
            ArtsGeometry.ribbon(vc, pose, List.of(from, at), t -> 0.07 * t, t -> a * t, PALE, 0.0, 1.0);
        } else if (pass == 2 && f.age < 6) {
            ArtsGeometry.ribbon(vc, pose, List.of(from, at), t -> 0.10 * t, t -> 0.4 * a, DUSK_GOLD, 0.0, 1.0);
        } else if (pass == 13) {
            // Both the glow's size and its strength scale with the effect radius, so a radius of 0
            // gives an invisible flash of size 0.6.
            ArtsGeometry.glow(vc, pose, f.rotation, at, 0.6 + 0.8 * d, GOLD,
                    0.9 * d * Math.pow(1.0 - Math.clamp(f.age / 6.0, 0, 1), 2));
        }
    }
}
