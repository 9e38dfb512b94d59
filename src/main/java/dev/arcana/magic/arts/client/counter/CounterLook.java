package dev.arcana.magic.arts.client.counter;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.magic.arts.client.ArtsCharge;
import dev.arcana.magic.arts.client.ArtsFrame;
import dev.arcana.magic.arts.client.ArtsGeometry;
import dev.arcana.magic.arts.client.ArtsLook;
import dev.arcana.magic.arts.counter.Counterspell;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/** The look of counterspell: the charge, a ward that shatters and whose shards fly back to the
 * caster's hand, and a ward that fizzles at the palm. */
public final class CounterLook implements ArtsLook {
    /**
     * Colours are 0xRRGGBB with no alpha byte; opacity is passed to each draw call on its own.
     */
    private static final int SILVER = 0xE6E2FF;
    private static final int VIOLET = 0xA690FF;
    private static final int INDIGO = 0x2A2050;
    private static final Vec3 UP = new Vec3(0, 1, 0);

    @Override
    public int passes(ArtsFrame f) {
        if (f.charging()) {
            return ArtsCharge.PASSES;
        }
        // Part 1 is the shatter and part 2 the fizzle. The mask lists every pass number that
        // draw() handles for that part.
        return switch (f.part()) {
            case 1 -> ArtsGeometry.mask(2, 14, 1, 20, 13);
            case 2 -> ArtsGeometry.mask(14, 13);
            default -> 0;
        };
    }

    @Override
    public void draw(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        if (f.charging()) {
            ArtsCharge.draw(pass, v, m, f, SILVER, INDIGO);
        } else if (f.part() == 1) {
            shatter(pass, v, m, f);
        } else if (f.part() == 2) {
            fizzle(pass, v, m, f);
        }
    }

    /** The palm of whoever is casting, relative to the camera; in first person a fixed spot in
     * front of the eye, otherwise the owner's actual palm. */
    private static Vec3 hand(ArtsFrame f, Vec3 fallback) {
        // Without a living owner there is no palm or eye to aim at, so the caller's fallback point
        // is used.
        if (!(f.owner instanceof LivingEntity le)) return fallback;
        var mc = Minecraft.getInstance();
        // Only the camera entity in first person gets the fixed spot. Its real palm would sit
        // behind or inside the view.
        if (le == mc.getCameraEntity() && mc.options.getCameraType().isFirstPerson()) {
            Vec3 dir = le.getViewVector(f.partial);
            Vec3 right = dir.cross(UP);
            // When looking straight up or down the view and UP are parallel, so the cross product
            // is near zero. A fixed X axis then stands in.
            right = right.lengthSqr() < 1.0E-6 ? new Vec3(1, 0, 0) : right.normalize();
            Vec3 down = right.cross(dir).normalize();
            // Offsets: 0.95 forward, 0.34 to the right and 0.30 along the third axis. The result
            // is camera-relative, like every other point drawn here.
            return le.getEyePosition(f.partial).add(dir.scale(0.95)).add(right.scale(0.34)).add(down.scale(-0.30)).subtract(f.camera);
        }
        return Counterspell.palm(le, f.partial).subtract(f.camera);
    }

    private static void shatter(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        Vec3 at = f.origin;
        int s = f.seed();
        // The 0.8 floor keeps a tiny or zero-radius effect from collapsing the ring and shards
        // onto one point.
        double t = f.age, r = Math.max(0.8, f.e.radius());
        Vec3 hand = hand(f, at.add(f.e.vector()));
        // Dimmed for the wielder's own view.
        double self = f.ownView() ? 0.35 : 1;
        switch (pass) {
            // Pass 2 is a wider, dimmer indigo underlay (0.12 thick, 40% alpha). Pass 14 is the
            // thin silver/violet line over it.
            case 2, 14 -> { // the ward: two counter-spinning rings closing in on the impact
                double flash = ArtsGeometry.easeOut(t / 4);
                // The ward holds until t = 4, then fades out by t = 10.
                double gone = 1 - ArtsGeometry.smooth((t - 4) / 6);
                if (gone <= 0) break;
                for (int k = 0; k < 2; k++) {
                    double rr = r * (1.35 - 0.55 * flash) * (1 + k * 0.08);
                    double swirl = (k == 0 ? 1 : -1) * f.now * 0.05;
                    ArtsGeometry.ring(v, m, at.add(0, (k - 0.5) * 0.12, 0), UP, rr,
                            pass == 2 ? 0.12 : 0.06, 40, pass == 2 ? INDIGO : k == 0 ? SILVER : VIOLET,
                            (pass == 2 ? 0.4 : 1) * gone * f.presence * self, swirl, 4);
                }
            }
            case 13 -> { // the breach flash and the glow of the flying shards
                // The flash shows only for 2 < t < 8. Alpha falls off quadratically as it grows
                // from 0.6 to 2.1.
                double fade = (t - 2) / 6;
                if (fade > 0 && fade < 1) {
                    ArtsGeometry.glow(v, m, f.rotation, at, 0.6 + 1.5 * ArtsGeometry.easeOut(fade), SILVER,
                            0.7 * (1 - fade) * (1 - fade) * f.presence * self);
                }
                for (int i = 0; i < 10; i++) {
                    Vec3[] sh = shard(at, hand, r, s, i, t);
                    if (sh == null) continue;
                    ArtsGeometry.glow(v, m, f.rotation, sh[0], 0.10, VIOLET, 0.6 * sh[2].x * f.presence * self);
                }
            }
            case 1, 20 -> { // the shards themselves, as spindles along their direction of travel
                for (int i = 0; i < 10; i++) {
                    Vec3[] sh = shard(at, hand, r, s, i, t);
                    if (sh == null) continue;
                    double len = (0.30 + 0.15 * ArtsGeometry.hash(s, 140 + i)) * (1 - 0.5 * sh[2].y);
                    // Fades in over a distance of 0.5 to 1.5 from the camera origin, so a shard
                    // flying into the first-person hand vanishes before it fills the view.
                    double width = ArtsGeometry.smooth((sh[0].length() - 0.5) / 1.0);
                    // The velocity can be near zero at the ends of the curve, and normalizing it
                    // would give NaN.
                    Vec3 dir = sh[1].lengthSqr() < 1.0E-6 ? UP : sh[1].normalize();
                    ArtsGeometry.spindle(v, m, sh[0].subtract(dir.scale(len)), sh[0], len * 0.28,
                            0.30, 4, ArtsGeometry.hash(s, 160 + i) * 6, pass == 1 ? VIOLET : SILVER,
                            (pass == 1 ? 0.8 : 0.95) * sh[2].x * f.presence * self * width);
                }
            }
            default -> {
            }
        }
    }

    /** One shard, or null once it has reached the hand. Element 0: its position; element 1: its
     * direction of travel; element 2: x = visibility, y = progress of the flight back to the hand. */
    private static Vec3[] shard(Vec3 at, Vec3 hand, double r, int s, int i, double t) {
        double a = ArtsGeometry.hash(s, 20 + i) * Math.PI * 2;
        double up = (ArtsGeometry.hash(s, 40 + i) - 0.4) * 1.2;
        Vec3 d = new Vec3(Math.cos(a), up, Math.sin(a)).normalize();
        // Over the first 6 ticks the shards push out from 0.55r to 1.25r, fading in over the first
        // 1.5 ticks.
        double expand = ArtsGeometry.easeOut(Math.min(1, t / 6));
        Vec3 inward = at.add(d.scale(r * (0.55 + 0.7 * expand)));
        if (t < 6) return new Vec3[]{inward, d, new Vec3(ArtsGeometry.smooth(t / 1.5), 0, 0)};
        // Each shard waits its own delay before flying back to the hand.
        double dropDelay = 2.5 * ArtsGeometry.hash(s, 60 + i);
        double fall = (t - 6 - dropDelay) / (14 + 4 * ArtsGeometry.hash(s, 80 + i));
        // Still waiting: hold on the broken sphere.
        if (fall < 0) return new Vec3[]{inward, d, new Vec3(1, 0, 0)};
        if (fall >= 1) return null;
        // Starts at 1.25r, exactly where the expansion ended, so a shard does not jump when its
        // flight begins.
        Vec3 a0 = at.add(d.scale(r * 1.25));
        Vec3 mid = a0.lerp(hand, 0.5).add(d.scale(r * (0.8 + 0.6 * ArtsGeometry.hash(s, 100 + i))))
                .add(0, 0.6 + 0.5 * ArtsGeometry.hash(s, 120 + i), 0);
        // Quadratic Bézier from the sphere, over a raised arc, to the hand.
        double w = f1(fall);
        Vec3 p = a0.lerp(mid, w).lerp(mid.lerp(hand, w), w);
        // The tangent of the Bézier at w. It is only used as a direction.
        Vec3 vel = mid.lerp(hand, w).subtract(a0.lerp(mid, w));
        // The shard fades out over the last 30% of its flight and is fully transparent on arrival.
        double opacity = 1.0 - ArtsGeometry.smooth((fall - 0.7) / 0.3);
        return new Vec3[]{p, vel, new Vec3(opacity, fall, 0)};
    }

    /** Flight easing: mostly ease-in, with a linear share so the start never stalls. */
    private static double f1(double t) {
        // With a 0.3 linear share the easing still has a slope of at least 0.3 at t = 0.
        return ArtsGeometry.easeIn(t) * 0.7 + t * 0.3;
    }

    private static void fizzle(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        // Falls back to 1.2 above the caster's position, or to the effect origin if there is no
        // caster.
        Vec3 hand = hand(f, f.caster == null ? f.origin : f.caster.add(0, 1.2, 0));
        int s = f.seed();
        double t = f.age;
        Vec3 dir = f.owner == null ? UP : f.owner.getViewVector(f.partial);
        if (pass == 14) { // a flickering ring at the palm that fades out
            // The brightness is re-hashed each time t·1.7 crosses a whole number, which gives a
            // stepped flicker rather than a smooth one.
            double bright = 0.45 + 0.55 * ArtsGeometry.hash(s, (int) (t * 1.7));
            // The ring is steady until t = 5, then fades out by t = 15.
            double gone = 1 - ArtsGeometry.smooth((t - 5) / 10.0);
            ArtsGeometry.ring(v, m, hand, dir, 0.17 + 0.03 * Math.sin(t * 1.3), 0.025, 28, SILVER,
                    0.8 * bright * gone * f.presence, f.now * 0.08, 3);
        } else if (pass == 13) { // a few motes drift off the palm and sink
            for (int i = 0; i < 6; i++) {
                // Each mote starts somewhere between t = 4 and t = 9 and lives 8 to 12 ticks.
                // Outside 0 < u < 1 it is not drawn.
                double u = (t - 4 - 5 * ArtsGeometry.hash(s, 200 + i)) / (8 + 4 * ArtsGeometry.hash(s, 220 + i));
                if (u <= 0 || u >= 1) continue;
                double a = ArtsGeometry.hash(s, 240 + i) * Math.PI * 2;
                // The mote spirals outward from 0.15 to 0.35 and sinks 0.35 along an accelerating
                // curve.
                Vec3 at = hand.add(Math.cos(a) * (0.15 + 0.2 * u), -0.35 * u * u, Math.sin(a) * (0.15 + 0.2 * u));
                ArtsGeometry.glow(v, m, f.rotation, at, 0.035, i % 2 == 0 ? SILVER : VIOLET,
                        0.8 * Math.sin(u * Math.PI) * f.presence);
            }
        }
    }
}
