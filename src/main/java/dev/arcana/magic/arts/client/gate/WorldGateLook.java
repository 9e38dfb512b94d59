package dev.arcana.magic.arts.client.gate;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.magic.arts.client.ArtsCharge;
import dev.arcana.magic.arts.client.ArtsFrame;
import dev.arcana.magic.arts.client.ArtsGeometry;
import dev.arcana.magic.arts.client.ArtsLook;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * The Gate of Worlds: a vertical ring facing along the cast direction, filled
 * with a dark lens and two brighter counter-spinning lenses, rune glyphs
 * riding the outer hoop and motes crossing through it. Charging uses the
 * shared charge look. On departure stacked rings shrink around the traveller;
 * on arrival rings widen outward around the target.
 */
public final class WorldGateLook implements ArtsLook {

    private static final Vec3 UP = new Vec3(0, 1, 0);
    private static final int GOLD = 0xFFE3A0;
    private static final int DEEP = 0x0C0916;
    private static final int WHITE = 0xFFFFFF;

    @Override
    public int passes(ArtsFrame f) {
        if (f.charging()) return ArtsCharge.PASSES;
        // Parts 0 and 1 are the standing gate; parts 2 and above only use ring and glow passes.
        return f.part() <= 1
                ? ArtsGeometry.mask(4, 22, 14, 17, 13)
                : ArtsGeometry.mask(14, 13);
    }

    @Override
    public void draw(int pass, VertexConsumer vc, Matrix4f pose, ArtsFrame f) {
        if (f.charging()) {
            ArtsCharge.draw(pass, vc, pose, f, GOLD, 0x2A1F10);
            return;
        }
        // The gate's colour travels packed into the x of the first point.
        int colour = f.e.points().isEmpty() ? GOLD : (int) f.e.points().get(0).x & 0xFFFFFF;
        switch (f.part()) {
            // Part 0 draws motes flowing in, part 1 flowing out.
            case 0 -> gate(pass, vc, pose, f, colour, true);
            case 1 -> gate(pass, vc, pose, f, colour, false);
            case 2 -> depart(pass, vc, pose, f, colour);
            default -> arrive(pass, vc, pose, f, colour);
        }
    }

    private static double frac(double v) {
        return v - Math.floor(v);
    }

    private void gate(int pass, VertexConsumer vc, Matrix4f pose, ArtsFrame f,
            int colour, boolean inflow) {
        double presence = f.presence;
        if (presence <= 0.004) return;

        double dissolve = f.ending ? f.endProgress : 0;
        // The ring springs open over 10 ticks, then closes once dissolve passes 0.35, reaching
        // zero at 1.
        double open = ArtsGeometry.backOut(f.age / 10.0)
                * (1.0 - ArtsGeometry.easeIn(Math.max(0, (dissolve - 0.35) / 0.65)));
        // The lenses open after the ring and fade before it.
        double world = ArtsGeometry.smooth((f.age - 3.0) / 8.0)
                * (1.0 - ArtsGeometry.smooth(dissolve / 0.5));

        // A near-zero cast vector falls back to +z to avoid a NaN normal.
        Vec3 facing = f.e.vector().lengthSqr() < 1.0e-6 ? new Vec3(0, 0, 1)
                : f.e.vector().normalize();
        // A facing straight up or down would make this cross product zero and the normal NaN.
        Vec3 left = facing.cross(UP).normalize();
        Vec3 centre = f.origin.add(0, 1.6, 0);
        double r = f.e.radius() * open;
        // Nothing is drawn until the ring has opened past 0.01.
        if (r <= 0.01) return;
        double a = presence;
        int seed = f.seed();
        double motion = (inflow ? 1 : -1) * f.age;

        if (pass == 4) {
            // The dark back lens is the colour mixed 72% toward the deep tone.
            lens(vc, pose, centre, facing, r * 0.95 * world, ArtsGeometry.mix(colour, DEEP, 0.72),
                    0.80 * a * world, motion * 0.004);
        } else if (pass == 22) {
            // Two brighter lenses in front, spinning against each other.
            lens(vc, pose, centre.add(facing.scale(0.02)), facing, r * 0.93 * world,
                    colour, 0.70 * a * world, motion * 0.020);
            // The front lenses sit 0.02 and 0.05 ahead so they layer over the dark one.
            lens(vc, pose, centre.add(facing.scale(0.05)), facing, r * 0.50 * world,
                    WHITE, 0.25 * a * world, -motion * 0.035);
        } else if (pass == 14) {
            ArtsGeometry.ring(vc, pose, centre, facing, r, 0.15, 72, colour,
                    0.95 * a, f.age * 0.010, 8.0);
            ArtsGeometry.ring(vc, pose, centre.add(facing.scale(0.04)), facing,
                    r * 1.08, 0.05, 72, WHITE, 0.55 * a, -f.age * 0.015, 6.0);
            ArtsGeometry.ring(vc, pose, centre.subtract(facing.scale(0.04)), facing,
                    r * 1.08, 0.05, 72, WHITE, 0.55 * a, -f.age * 0.015, 6.0);
        } else if (pass == 17) {
            // Rune glyphs riding the outer hoop, fading in as the gate opens.
            runes(vc, pose, centre, facing, left, r * 1.24, 0.32, 14, seed,
                    motion * 0.006, colour,
                    0.85 * a * ArtsGeometry.smooth(f.age / 16.0));
        } else if (pass == 13) { // the bright bloom and the motes that cross the gate
            ArtsGeometry.glow(vc, pose, f.rotation, centre, r * 1.5, colour, 0.16 * a);
            for (int i = 0; i < 20; i++) {
                // Each mote loops its life through 0 to 1 at its own rate and phase.
                double life = frac(f.age
                        * (0.018 + 0.016 * ArtsGeometry.hash(seed, i))
                        + ArtsGeometry.hash(seed, i + 30));
                double ring = ArtsGeometry.hash(seed, i + 60) * Math.PI * 2
                        + life * (ArtsGeometry.hash(seed, i + 90) - 0.5) * 2.4;
                double reach = r * (1.35 + 0.9 * ArtsGeometry.hash(seed, i + 120));
                // Inflowing motes are drawn in toward the centre; outflowing
                // ones spread away from it.
                double dist = inflow ? reach * (1 - ArtsGeometry.easeIn(life))
                        : reach * ArtsGeometry.easeOut(life);
                Vec3 dir = left.scale(Math.cos(ring))
                        .add(UP.scale(Math.sin(ring)));
                double depth = (inflow ? 1 : -1) * 0.7 * (1 - life)
                        * ArtsGeometry.hash(seed, i + 150);
                Vec3 mote = centre.add(dir.scale(dist)).add(facing.scale(depth));
                ArtsGeometry.glow(vc, pose, f.rotation, mote,
                        0.05 + 0.05 * ArtsGeometry.hash(seed, i + 180),
                        i % 3 == 0 ? WHITE : colour,
                        0.85 * a * Math.sin(life * Math.PI)
                                * Math.max(0.3, world));
            }
        }
    }

    /**
     * A shallow spherical cap with rim radius {@code radius} around
     * {@code centre}, bulging along {@code normal}.
     */
    private static void lens(VertexConsumer vc, Matrix4f pose, Vec3 centre, Vec3 normal,
            double radius, int colour, double alpha, double spin) {
        if (radius <= 0.02 || alpha <= 0.004) return;
        double sweep = 0.5;
        // With a half-angle of 0.5 rad, the sphere radius is radius / sin(0.5), about 2.09 *
        // radius, so the cap's rim lands exactly at radius.
        double sphereR = radius / Math.sin(sweep);
        // Shifting the sphere centre back by sphereR * cos(sweep) puts the rim plane through the
        // centre point.
        Vec3 sphereC = centre.subtract(normal.scale(sphereR * Math.cos(sweep)));
        ArtsGeometry.cap(vc, pose, sphereC, normal, sphereR, sweep, 6, 36,
                colour, alpha, 1.4, spin, null);
    }

    /**
     * Rune glyphs around the ring at {@code radius}: one quad each, the glyph
     * picked from the seed so each slot keeps its glyph.
     */
    private static void runes(VertexConsumer vc, Matrix4f pose, Vec3 centre, Vec3 normal,
            Vec3 left, double radius, double size, int count, int seed, double spin,
            int colour, double alpha) {
        if (alpha <= 0.004) return;
        Vec3 up = left.cross(normal).normalize();
        // Up is flipped to point skyward so glyphs are never drawn upside down.
        if (up.y < 0) up = up.scale(-1);
        for (int k = 0; k < count; k++) {
            double angle = spin + k * Math.PI * 2.0 / count;
            Vec3 radial = left.scale(Math.cos(angle)).add(up.scale(Math.sin(angle)));
            Vec3 tangent = left.scale(-Math.sin(angle)).add(up.scale(Math.cos(angle)));
            Vec3 glyph = centre.add(radial.scale(radius));
            // One of eight glyphs laid out along u.
            int code = (int) (ArtsGeometry.hash(seed, k) * 8.0) % 8;
            double u0 = code / 8.0;
            double u1 = (code + 1) / 8.0;
            double a = alpha * (0.6 + 0.4 * Math.sin(spin * 4.0 + k * 1.7 + seed));
            Vec3 p0 = glyph.subtract(tangent.scale(size * 0.5)).subtract(radial.scale(size * 0.5));
            Vec3 p1 = glyph.subtract(tangent.scale(size * 0.5)).add(radial.scale(size * 0.5));
            Vec3 p2 = glyph.add(tangent.scale(size * 0.5)).add(radial.scale(size * 0.5));
            Vec3 p3 = glyph.add(tangent.scale(size * 0.5)).subtract(radial.scale(size * 0.5));
            ArtsGeometry.vertex(vc, pose, p0, u0, 1.0, colour, a);
            ArtsGeometry.vertex(vc, pose, p1, u0, 0.0, colour, a);
            ArtsGeometry.vertex(vc, pose, p2, u1, 0.0, colour, a);
            ArtsGeometry.vertex(vc, pose, p3, u1, 1.0, colour, a);
        }
    }

    /** Departing: stacked rings shrink around the traveller as the light fades. */
    private void depart(int pass, VertexConsumer vc, Matrix4f pose, ArtsFrame f, int colour) {
        // Departure lasts 18 ticks.
        double u = f.age / 18.0;
        if (u >= 1.0) return;
        Vec3 c = f.origin.add(0, 1.0, 0);
        if (pass == 14) {
            for (int k = 0; k < 4; k++) {
                ArtsGeometry.ring(vc, pose, c.add(0, (k - 1.5) * 0.45, 0), UP,
                        (1.15 - 0.10 * k) * (1 - ArtsGeometry.easeIn(u)) + 0.05,
                        0.07, 36, k % 2 == 0 ? colour : WHITE,
                        0.85 * (1 - u), f.age * 0.12 * (k % 2 == 0 ? 1 : -1), 3.0);
            }
        } else if (pass == 13) {
            ArtsGeometry.glow(vc, pose, f.rotation, c, 0.9 * (1 - u) + 0.2, WHITE, 0.7 * (1 - u));
            ArtsGeometry.glow(vc, pose, f.rotation, c, 1.6 * (1 - u), colour, 0.3 * (1 - u));
        }
    }

    /** Arriving: rings widen outward around the target one after another. */
    private void arrive(int pass, VertexConsumer vc, Matrix4f pose, ArtsFrame f, int colour) {
        // Arrival lasts 24 ticks.
        double u = f.age / 24.0;
        if (u >= 1.0) return;
        Vec3 c = f.body.add(0, f.targetHeight * 0.5, 0);
        if (pass == 14) {
            for (int k = 0; k < 3; k++) {
                // Each ring starts 0.15 later; the 1.4 speed-up lets the last finish at u about
                // 0.93.
                double kt = u * 1.4 - k * 0.15;
                if (kt <= 0 || kt >= 1) continue;
                ArtsGeometry.ring(vc, pose, c.add(0, (k - 1) * 0.5, 0), UP,
                        0.30 + 1.4 * ArtsGeometry.easeOut(kt), 0.08 * (1 - kt) + 0.01,
                        40, k == 1 ? WHITE : colour, 0.85 * (1 - kt), f.age * 0.08, 3.0);
            }
        } else if (pass == 13) {
            ArtsGeometry.glow(vc, pose, f.rotation, c, 1.2 * (1 - u) + 0.3, colour, 0.5 * (1 - u));
        }
    }

    @Override
    public int fade() {
        return 24;
    }

}
