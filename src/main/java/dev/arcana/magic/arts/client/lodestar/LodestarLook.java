package dev.arcana.magic.arts.client.lodestar;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.magic.arts.client.ArtsCharge;
import dev.arcana.magic.arts.client.ArtsFrame;
import dev.arcana.magic.arts.client.ArtsGeometry;
import dev.arcana.magic.arts.client.ArtsLook;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * THE LODESTAR: a star of spindle rays held in the palm, two closing rings with a star burst and
 * inward-drawn motes on the press, and a slowly turning star with a ring on the marked target.
 */
public final class LodestarLook implements ArtsLook {
    private static final int GOLD = 0xFFD98A;
    private static final int PALE = 0xFFF6DD;
    private static final int NIGHT = 0x283068;
    private static final int DEEP = 0x14182E;
    private static final Vec3 UP = new Vec3(0, 1, 0);

    @Override
    public int passes(ArtsFrame f) {
        // While charging, the shared charge effect sets its own passes and the part-specific masks
        // are ignored.
        if (f.charging()) return ArtsCharge.PASSES;
        return switch (f.part()) {
            // Each mask lists exactly the passes that the matching part's draw method handles;
            // adding a pass in a draw method needs it added here too.
            case 1 -> ArtsGeometry.mask(0, 1, 20, 13);
            case 2 -> ArtsGeometry.mask(2, 14, 20, 13);
            case 3 -> ArtsGeometry.mask(1, 20, 13, 14);
            default -> 0;
        };
    }

    @Override
    public void draw(int pass, VertexConsumer b, Matrix4f m, ArtsFrame f) {
        if (f.charging()) {
            ArtsCharge.draw(pass, b, m, f, PALE, NIGHT);
            return;
        }
        switch (f.part()) {
            case 1 -> palm(pass, b, m, f);
            case 2 ->  press(pass, b, m, f);
            case 3 -> mark(pass, b, m, f);
            default -> {
            }
        }
    }

    /** THE COMPASS: a pulsing, turning star held at the palm, with three motes orbiting it. */
    private static void palm(int pass, VertexConsumer b, Matrix4f m, ArtsFrame f) {
        // The palm star is placed from the owner's view, so without an owner there is nothing to
        // anchor it.
        if (f.owner == null) return;
        Vec3 look = f.owner.getViewVector(f.partial);
        Vec3 right = look.cross(UP);
        // When the view points straight up or down the cross product with UP vanishes, so a fixed
        // X axis stands in to keep the basis from collapsing to NaN.
        right = right.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : right.normalize();
        // Recomputed from right and look so the three axes stay mutually perpendicular even when
        // the view is tilted.
        Vec3 up = right.cross(look).normalize();
        Vec3 c = palm(f.owner, f.partial, f.camera, look, right, up);
        int s = f.seed();
        double breathe = 1 + 0.12 * Math.sin(f.age * 0.31 + ArtsGeometry.hash(s, 1) * 6);
        double angle = f.now * 0.05 + ArtsGeometry.hash(s, 2) * 6;
        double o = f.presence;

        if (pass == 0) {
            // Dark backing glow under the star.
            ArtsGeometry.glow(b, m, f.rotation, c, 0.26 * breathe, DEEP, 0.30 * o);
        } else if (pass == 1) {
            star(b, m, c, right, up, 0.13 * breathe, angle, GOLD, 0.80 * o, true);
        } else if (pass == 20) {
            star(b, m, c, right, up, 0.15 * breathe, angle, PALE, 0.75 * o, false);
        } else if (pass == 13) {
            ArtsGeometry.glow(b, m, f.rotation, c, 0.16 * breathe, PALE, 0.55 * o);
            // Three motes orbiting the star at wavering radii.
            for (int i = 0; i < 3; i++) {
                double a = f.now * (0.09 + 0.05 * ArtsGeometry.hash(s, 10 + i))
                        + ArtsGeometry.hash(s, 20 + i) * 6.283;
                double rr = 0.15 + 0.05 * Math.sin(f.now * (0.05 + 0.03 * ArtsGeometry.hash(s, 30 + i)) + i);
                Vec3 mp = c.add(right.scale(Math.cos(a) * rr))
                        .add(up.scale(Math.sin(a) * rr))
                        .add(look.scale(0.030 * Math.sin(a * 2)));
                ArtsGeometry.glow(b, m, f.rotation, mp, 0.03 + 0.01 * ArtsGeometry.hash(s, 40 + i),
                        GOLD, 0.85 * o);
            }
        }
    }

    /** THE PRESS: two counter-spinning rings close in on the origin, then a star bursts out with a
     *  flash while motes are drawn inward. */
    private static void press(int pass, VertexConsumer b, Matrix4f m, ArtsFrame f) {
        // A zero-length effect vector would normalize to NaN, so the press falls back to facing
        // straight up.
        Vec3 n = f.e.vector().lengthSqr() < 1e-6 ? UP : f.e.vector().normalize();
        Vec3 u = ArtsGeometry.perpendicular(n);
        Vec3 v = n.cross(u).normalize();
        Vec3 o0 = f.origin;
        int seed = f.seed();
        double t = f.age;
        // Radius is floored at 0.6 so the closing rings and motes stay visible for tiny or
        // zero-radius effects.
        double r = Math.max(0.6, f.e.radius());
        // Rings close over the first 10 ticks, then fade over the next 10; past tick 20 settle is
        // 0 and the rings vanish.
        double aim = ArtsGeometry.easeIn(t / 10);
        double settle = 1 - ArtsGeometry.smooth((t - 10) / 10);
        double presence = f.presence;
        if (pass == 2 || pass == 14) {
            for (int k = 0; k < 2; k++) {
                // At aim 0 ring 0 sits at 1.7r and ring 1 at 1.95r; at aim 1 both reach 0.35r,
                // e.g. r = 1 gives 0.35, so they meet without crossing.
                double stale = r * (1.7 + 0.25 * k - (1.35 + 0.2 * k) * aim);
                double spin = (k == 0 ? 1 : -1) * f.now * 0.04;
                int ink = pass == 2 ? NIGHT : (k == 0 ? PALE : GOLD);
                // The pass-2 draw is the wide dark underlay, and pass 14 draws the thinner
                // coloured rings over it.
                ArtsGeometry.ring(b, m, o0, n, Math.max(0.05, stale), pass == 2 ? 0.09 : 0.045, 40, ink,
                        (pass == 2 ? 0.35 : k == 0 ? 0.9 : 0.6) * settle * presence, spin, 3);
            }
        } else if (pass == 20) {
            // The star pops in once the rings have closed, then shrinks and fades.
            double lt = (t - 9) / 6;
            if (lt > 0) {
                star(b, m, o0, u, v,
                        0.5 * ArtsGeometry.backOut(lt) * (1 - 0.8 * ArtsGeometry.smooth((t - 15) / 10)),
                        ArtsGeometry.hash(seed, 3) * 6, PALE,
                        0.9 * (1 - ArtsGeometry.smooth((t - 15) / 10)) * presence, true);
            }
        } else if (pass == 13) {
            // The flash lasts ticks 9 to 15 and fades quadratically, reaching zero alpha exactly
            // as flash reaches 1.
            double flash = (t - 9) / 6;
            if (flash > 0 && flash < 1) {
                ArtsGeometry.glow(b, m, f.rotation, o0, 0.4 + 1.1 * ArtsGeometry.easeOut(flash), PALE,
                        0.7 * (1 - flash) * (1 - flash) * presence);
            }
            // Eight motes drift from outside the rings in toward the origin, each on its own delay.
            for (int i = 0; i < 8; i++) {
                // Each mote starts up to 2 ticks late and lives 8 to 11 ticks; outside that window
                // it is skipped.
                double delay = 2 * ArtsGeometry.hash(seed, 50 + i);
                double k = (t - delay) / (8 + 3 * ArtsGeometry.hash(seed, 60 + i));
                if (k <= 0 || k >= 1) continue;
                double a = ArtsGeometry.hash(seed, 70 + i) * 6.283
                        + k * (ArtsGeometry.hash(seed, 80 + i) - 0.5) * 2;
                // Motes start at 1.6r, outside both rings, and ease in to the origin as k nears 1.
                double rr = r * 1.6 * (1 - ArtsGeometry.easeIn(k));
                Vec3 mp = o0.add(u.scale(Math.cos(a) * rr)).add(v.scale(Math.sin(a) * rr))
                        .add(n.scale(0.15 * Math.sin(k * Math.PI)));
                ArtsGeometry.glow(b, m, f.rotation, mp, 0.05 + 0.02 * ArtsGeometry.hash(seed, 90 + i), GOLD,
                        0.9 * Math.sin(k * Math.PI) * presence);
            }
        }
    }

    /** THE MARK: a slowly turning, breathing star and ring on the target, faint in the target's own view. */
    private static void mark(int pass, VertexConsumer b, Matrix4f m, ArtsFrame f) {
        // Without a target there is no body to centre the mark on.
        if (f.target == null) return;
        int s = f.seed();
        double ht = f.targetHeight, wd = f.targetWidth;
        double size = f.e.tier();
        // centred at about chest height on the target
        Vec3 c = f.body.add(0, ht * 0.62, 0);
        double glow = 0.7 + 0.3 * Math.sin(f.now * 0.07 + ArtsGeometry.hash(s, 4) * 6);
        double ang = f.now * 0.03 + ArtsGeometry.hash(s, 5) * 6;
        // In the target's own view the mark drops to 12% strength so it does not block their
        // sight.
        double o = f.presence * glow * (f.ownView() ? 0.12 : 1.0);
        // Each tier adds 0.04 to the star radius, e.g. tier 2 gives 0.25.
        double sz = 0.17 + 0.04 * size;
        // The star stands upright and turns about the vertical axis, as face rotates in the
        // horizontal plane.
        Vec3 face = new Vec3(Math.cos(ang), 0, Math.sin(ang));
        if (pass == 1) {
            star(b, m, c, face, UP, sz, 0, GOLD, 0.40 * o, true);
        } else if (pass == 20) {
            star(b, m, c, face, UP, sz * 1.1, 0, PALE, 0.45 * o, false);
        } else if (pass == 13) {
            ArtsGeometry.glow(b, m, f.rotation, c, 0.24 + 0.04 * size, PALE, 0.20 * o);
        } else if (pass == 14) {
            // a slowly turning, gently bobbing ring around the target
            ArtsGeometry.ring(b, m, c.add(0, 0.05 * Math.sin(f.now * 0.05 + s), 0), UP,
                    wd * 0.5 + 0.22, 0.025, 40, GOLD, 0.25 * o, f.now * 0.01, 4);
        }
    }

    /** Draws a star of spindle rays in the plane of the two axes: eight rays alternating long and
     *  short with diagonals, otherwise four. */
    private static void star(VertexConsumer b, Matrix4f m, Vec3 c, Vec3 sx, Vec3 sz,
                             double r, double angle, int color, double alpha, boolean detail) {
        // Eight rays when detailed, so the odd indices fall on the diagonals and are cut to 0.45
        // of the length; without detail only the four axis rays are drawn.
        int n = detail ? 8 : 4;
        for (int i = 0; i < n; i++) {
            double a = angle + i * Math.PI * 2 / n;
            double rr = r * (detail && i % 2 == 1 ? 0.45 : 1);
            Vec3 d = sx.scale(Math.cos(a)).add(sz.scale(Math.sin(a)));
            ArtsGeometry.spindle(b, m, c, c.add(d.scale(rr)), rr * 0.24, 0.16, 4, a,
                    color, alpha);
        }
    }

    /** Camera-relative palm position in front of and to the right of the owner's eyes. */
    private static Vec3 palm(Entity owner, float partial, Vec3 camera, Vec3 forward,
                             Vec3 right, Vec3 up) {
        Vec3 eye = owner.getEyePosition(partial);
        Minecraft mc = Minecraft.getInstance();
        // Only the local first-person view uses the view-relative offset; other players and third
        // person drop along world vertical.
        if (owner == mc.getCameraEntity() && mc.options.getCameraType().isFirstPerson()) {
            // First person sits further out and drops along the view's up axis.
            return eye.add(forward.scale(0.95)).add(right.scale(0.34)).add(up.scale(-0.30))
                    .subtract(camera);
        }
        return eye.add(forward.scale(0.55)).add(right.scale(0.32)).add(0, -0.30, 0).subtract(camera);
    }
}
