package dev.arcana.magic.saint.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.magic.fire.client.FireGeometry;
import dev.arcana.magic.rebirth.client.RebirthGeometry;
import dev.arcana.magic.saint.SaintVisuals;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

/** Phoenix wing and rebirth-burst geometry. */
final class PhoenixFlames {

    private PhoenixFlames() {}

    /** Materials by pass 0..2: flame, additive flame, glow. */
    static final RenderType[] MATERIALS = {FireGeometry.Materials.FLAME, FireGeometry.Materials.FLAME_ADD, RebirthGeometry.glow("light_orb")};

    /** Phoenix wings in body space: eleven flame tubes per side that unfold over time and fold back as the
     *  effect ends. Pass 2 also sheds rising feather motes. */
    static void wings(VertexConsumer out, Matrix4f pose, SaintClient.PhoenixView view, int pass) {
        double age = view.age(), ending = view.ending();
        float fade = view.alpha();
        long seed = view.effect().id().getLeastSignificantBits();
        for (int side = -1; side <= 1; side += 2) for (int n = 0; n < 11; n++) {
            double hash = rnd(seed + n * 127L + 39 * side);
            // Feathers unfold one after another, 0.7 ticks apart; the outermost starts about 7
            // ticks after the first.
            double blend = SaintGeometry.smooth((age - n * 0.7) / 24);
            double motion = Math.sin(age * (0.035 + hash * 0.025) + 16 * hash) * 0.09 + Math.sin(age * 0.019 + n * 0.83) * 0.045;
            double spread = (1 - blend) * 1.1 + ending * 0.78; // folded at first, opening, then folding again as the effect ends
            double low = n / 10.0;
            float strength = (float) (fade * SaintGeometry.smooth((age - n * 0.7) / 9) * (0.77 + hash * 0.23));
            // Feathers still below this strength are skipped, so no geometry is emitted before a
            // feather appears.
            if (strength < 0.002) continue;
            Vec3 base = new Vec3(side * (0.13 + 0.7 * low), 0.05 + 0.44 * Math.sin(low * 2.1), 0.03 + n * 0.012);
            Vec3 apex = new Vec3(side * (0.6 + 0.93 * low), 0.59 + 0.22 * Math.sin(low * 2.7) + motion, 0.02 + motion * 0.6);
            Vec3 tip = new Vec3(side * (0.68 + 1.19 * low), 0.4 - 0.93 * low + motion * 2, 0.12 + 0.2 * low + motion);
            int cells = 10;
            // Animated frame in the flame texture strip
            int texOffset = (int) (age * (0.14 + hash * 0.11) + hash * 10);
            double radius = (0.11 + 0.07 * (1 - low)) * (1 - ending * 0.42); // thinner toward the outer feathers and as the effect ends
            Vec3[] centers = new Vec3[cells + 1];
            for (int i = 0; i <= cells; i++)
                centers[i] = fold(curve(base, apex, tip, i / (double) cells, age, hash, side, ending), spread, side);
            for (int i = 0; i < cells; i++) {
                double t0 = i / (double) cells, t1 = (i + 1) / (double) cells;
                double w0 = radius * shape(t0), w1 = radius * shape(t1);
                float a0 = (float) (strength * peel(t0, ending)), a1 = (float) (strength * peel(t1, ending));
                if (pass == 0) {
                    // The strip holds ten frames stacked in V; each frame maps from near its top
                    // to near its bottom, with 0.0016 insets so sampling never bleeds into the
                    // neighbouring frame.
                    tube(out, pose, centers, i, w0, w1, 0.4, (Math.floorMod(texOffset, 10) + 0.9984f - (float) t0 * 0.9968f) / 10, (Math.floorMod(texOffset, 10) + 0.9984f - (float) t1 * 0.9968f) / 10,
                            FireGeometry.lerp(0xD33B0D, 0xFFAE3D, t0), a0 * 0.36f, a1 * 0.36f);
                } else if (pass == 1) {
                    tube(out, pose, centers, i, w0, w1, 0.4, (Math.floorMod(texOffset, 10) + 0.9984f - (float) t0 * 0.9968f) / 10, (Math.floorMod(texOffset, 10) + 0.9984f - (float) t1 * 0.9968f) / 10,
                            0xFFBA42, a0 * 0.26f, a1 * 0.26f);
                } else {
                    // Thin bright core along each feather
                    tube(out, pose, centers, i, w0 * 0.2, w1 * 0.2, 0.4, 0.45f, 0.55f, 0xFFE8A0, a0 * 0.58f, a1 * 0.58f);
                }
            }
        }
        if (pass == 2) {
            // Rising feather motes on a fixed cycle; none are born once the effect has begun ending.
            for (int p = 0; p < 30; p++) {
                double hash = rnd(seed + p * 991L);
                double span = 29 + 25 * hash;
                // Each mote loops on its own span of 29 to 54 ticks; the hash offset
                // desynchronises the motes.
                double life = ((age + hash * span) % span);
                double born = age - life;
                // Skips any mote whose current cycle began after the effect started ending, so
                // existing motes finish but no new ones appear.
                if (view.endAge() >= 0 && born > age - view.endAge()) continue;
                double lt = life / span;
                double side = (p % 2 == 0) ? 1 : -1;
                double swirl = hash * 8 + life * (0.025 + hash * 0.02);
                Vec3 at = new Vec3(side * (0.45 + hash * 1.15) + Math.sin(swirl) * lt * 0.38, 0.13 + hash * 0.35 + lt * (0.6 + hash * 0.75), 0.12 + lt * 0.4);
                float mote = (float) (fade * SaintGeometry.smooth(lt / 0.12) * Math.pow(1 - lt, 2) * (0.5 + hash * 0.5));
                double size = 0.018 + 0.023 * hash;
                FireGeometry.quad(out, pose, at, new Vec3(size, 0, 0), new Vec3(0, size * 1.6, 0), 0, 1, 0xFFD785, mote);
                FireGeometry.quad(out, pose, at, new Vec3(size * 4, 0, 0), new Vec3(0, size * 5, 0), 0, 1, 0xFF8C24, mote * 0.13f);
            }
        }
    }

    /** Quadratic Bézier through the three control points with an animated ripple; the ending lifts the far end. */
    private static Vec3 curve(Vec3 base, Vec3 apex, Vec3 tip, double t, double age, double hash, int side, double ending) {
        double u = 1 - t;
        double snake = Math.sin(t * 5.6 - age * (0.07 + hash * 0.055) + 20 * hash) * Math.sin(t * Math.PI) * 0.075;
        return base.scale(u * u).add(apex.scale(2 * u * t)).add(tip.scale(t * t))
                .add(side * snake, snake * 0.65 + ending * t * t * 0.55, Math.sin(t * 4.5 + age * 0.047 + hash * 18) * Math.sin(t * Math.PI) * 0.065);
    }

    /** Rotates p about the Y axis by theta, mirrored per side. */
    private static Vec3 fold(Vec3 p, double theta, int side) {
        double a = theta * side;
        return new Vec3(p.x * Math.cos(a) - p.z * Math.sin(a), p.y, p.z * Math.cos(a) + p.x * Math.sin(a));
    }

    /** Width profile along a feather: zero at both ends, fuller toward the root. */
    private static double shape(double t) {
        return Math.pow(Math.sin(Math.PI * t), 0.72) * (1 - t * 0.55);
    }

    /** Fades each feather from the tip toward the root as the effect ends. */
    private static double peel(double t, double ending) {
        // Tips (t near 1) fade first: at t = 1 fading begins when ending exceeds 0.12; at the root
        // only once ending passes 0.52.
        return 1 - SaintGeometry.smooth((ending - (1 - t) * 0.4 - 0.12) / 0.48);
    }

    /** Cross-section axes at point i: a width axis perpendicular to the path in the XY plane, and a depth axis scaled by height. */
    private static Vec3[] axes(Vec3[] centers, int i, double height) {
        // Central difference clamped at the ends, so the first and last points use a one-sided
        // tangent.
        Vec3 tangent = centers[Math.min(centers.length - 1, i + 1)].subtract(centers[Math.max(0, i - 1)]).normalize();
        Vec3 side = new Vec3(-tangent.y, tangent.x, 0);
        // A tangent along Z leaves no XY perpendicular; fall back to the X axis to avoid
        // normalising a zero vector.
        if (side.lengthSqr() < 1.0E-4) side = new Vec3(1, 0, 0);
        else side = side.normalize();
        return new Vec3[]{side, tangent.cross(side).normalize().scale(height)};
    }

    /** Six-sided tube segment between centers i and i + 1. */
    private static void tube(VertexConsumer out, Matrix4f pose, Vec3[] c, int i, double w0, double w1, double height, float v0, float v1, int rgb, float a0, float a1) {
        Vec3 p0 = c[i], p1 = c[i + 1];
        Vec3[] f0 = axes(c, i, height), f1 = axes(c, i + 1, height);
        for (int k = 0; k < 6; k++) {
            // Six facets of 60 degrees each; each quad is emitted as four vertices in winding
            // order.
            double a = k * Math.PI / 3, b = (k + 1) * Math.PI / 3;
            Vec3 s0 = f0[0].scale(Math.cos(a)).add(f0[1].scale(Math.sin(a)));
            Vec3 s1 = f0[0].scale(Math.cos(b)).add(f0[1].scale(Math.sin(b)));
            Vec3 e0 = f1[0].scale(Math.cos(a)).add(f1[1].scale(Math.sin(a)));
            Vec3 e1 = f1[0].scale(Math.cos(b)).add(f1[1].scale(Math.sin(b)));
            // Facet shading by angle around the tube
            float shade = (float) (0.78 + 0.22 * Math.abs(Math.cos(a + 0.4)));
            FireGeometry.vertex(out, pose, p0.add(s0.scale(w0)), k / 6f, v0, rgb, a0 * shade);
            FireGeometry.vertex(out, pose, p1.add(e0.scale(w1)), k / 6f, v1, rgb, a1 * shade);
            FireGeometry.vertex(out, pose, p1.add(e1.scale(w1)), (k + 1) / 6f, v1, rgb, a1 * shade);
            FireGeometry.vertex(out, pose, p0.add(s1.scale(w0)), (k + 1) / 6f, v0, rgb, a0 * shade);
        }
    }

    /** Rebirth burst: a flash at the origin and embers spiralling outward and upward; the first fourteen embers also carry small flame ribbons. */
    static void burst(VertexConsumer out, Matrix4f pose, SaintVisuals.Effect fx, double t, float fade, Vec3 cam, int pass) {
        Vec3 base = fx.origin().add(0, 0.9, 0).subtract(cam);
        var camera = Minecraft.getInstance().gameRenderer.getMainCamera();
        Quaternionf orient = camera.rotation();
        long seed = fx.id().getLeastSignificantBits();
        // For example a radius of 7 gives scale 1, and any radius of 11.2 or more is capped at
        // 1.6.
        double scale = Math.min(1.6, fx.radius() / 7.0); // grows with the effect radius, capped
        if (pass == 2) { // decaying flash
            // The flash fades within about 3 blocks of the camera so it does not fill the view
            // when standing at the origin.
            float flash = (float) (fade * Math.exp(-t / 7) * SaintGeometry.smooth(base.length() / 3));
            FireGeometry.billboard(out, pose, base, orient, 2.7 * scale, 3.4 * scale, 0, 0, 1, 0xFFAA3E, flash * 0.32f);
            FireGeometry.billboard(out, pose, base, orient, 0.65 * scale, 1.0 * scale, 0, 0, 1, 0xFFF1B9, flash * 0.72f);
        }
        // Only the glow pass draws all 52 embers; flame passes draw just the first 14, which are
        // the ones with ribbons.
        int count = pass == 2 ? 52 : 14;
        for (int n = 0; n < count; n++) {
            double hash = rnd(seed + n * 73L), life = rnd(seed + n * 137L);
            double lt = t - hash * 8; // starts staggered over the first eight ticks
            double total = 38 + 32 * life;
            // Embers live 38 to 70 ticks after their staggered start; outside that window they
            // draw nothing.
            if (lt < 0 || lt > total) continue;
            double frac = lt / total;
            double theta = hash * Math.PI * 2 + lt * (life - 0.5) * 0.035;
            // The ring approaches its full radius with a 15-tick time constant; its end size
            // depends on life and scale.
            double ring = (1 - Math.exp(-lt / 15)) * (1.4 + life * 3.5) * scale;
            Vec3 at = base.add(Math.cos(theta) * ring, lt * (0.018 + hash * 0.032), Math.sin(theta) * ring);
            float mote = (float) (fade * SaintGeometry.smooth(lt / 4) * Math.pow(1 - frac, 1.5) * SaintGeometry.smooth((at.length() - 2.2) / 2));
            if (mote < 0.002) continue;
            double size = (0.12 + life * 0.19) * scale * (1 - frac * 0.65);
            // Small flame ribbons on the first fourteen embers
            if (n < 14) {
                Vec3 outward = new Vec3(Math.cos(theta), 0, Math.sin(theta));
                Vec3 side = new Vec3(-outward.z, 0, outward.x);
                Vec3 ribbonBase = at.subtract(outward.scale(0.4 + life * 0.4)).add(0, -0.3, 0);
                Vec3 ribbonApex = at.add(side.scale(Math.sin(lt * 0.065 + hash * 9) * 0.28)).add(0, 0.45 + hash * 0.5, 0);
                Vec3 ribbonTip = at.add(outward.scale(0.55 + hash * 0.6)).add(0, 0.65 + life * 0.8, 0);
                int cells = 9;
                int offset = Math.floorMod((int) (lt * (0.18 + hash * 0.16) + life * 10), 10);
                double height = 0.72;
                Vec3[] centers = new Vec3[cells + 1];
                for (int i = 0; i <= cells; i++)
                    centers[i] = curve(ribbonBase, ribbonApex, ribbonTip, i / (double) cells, lt, hash, 1, 0);
                for (int i = 0; i < cells; i++) {
                    double t0 = i / (double) cells, t1 = (i + 1) / (double) cells;
                    // The glow pass samples a fixed band of the texture rather than the animated
                    // frame strip.
                    float v0 = pass == 2 ? 0.45f : (offset + 0.9984f - (float) t0 * 0.9968f) / 10;
                    float v1 = pass == 2 ? 0.55f : (offset + 0.9984f - (float) t1 * 0.9968f) / 10;
                    double width = size * (pass == 2 ? 0.24 : 1);
                    float strength = pass == 0 ? 0.26f : pass == 1 ? 0.22f : 0.64f;
                    tube(out, pose, centers, i, width * shape(t0), width * shape(t1), height, v0, v1,
                            pass == 0 ? 0xE94A13 : pass == 1 ? 0xFFA43E : 0xFFE8B0, mote * strength, mote * strength);
                }
            }
            if (pass == 2) {
                Vec3 trail = at.add(-Math.cos(theta) * 0.08, -0.06 - hash * 0.1, -Math.sin(theta) * 0.08);
                FireGeometry.streak(out, pose, trail, at, 0.017, 0.008, 0xFF781C, mote * 0.35f, 0xFFEBB0, mote);
                FireGeometry.billboard(out, pose, at, orient, 0.035, 0.035, 0, 0, 1, 0xFFC567, mote * 0.7f);
            }
        }
    }

    private static double rnd(long seed) {
        long z = seed;
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        return ((z ^ (z >>> 31)) >>> 11) * 0x1.0p-53;
    }
}
