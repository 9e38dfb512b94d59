package dev.arcana.magic.arts.client.galepulse;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.magic.arts.client.ArtsFrame;
import dev.arcana.magic.arts.client.ArtsGeometry;
import dev.arcana.magic.arts.client.ArtsLook;
import dev.arcana.magic.arts.galepulse.GalePulseBalance;

import java.util.ArrayList;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Galepulse — wind gathered into a spinning bolt, then a spray of wind
 * strokes where it strikes.
 *
 * <p><b>Charging.</b> A bright core shell sits in front of the caster's eyes
 * with thin tracks spiralling in around it, alternating their direction of
 * spin. Core and tracks grow as the charge builds.
 *
 * <p><b>Flight.</b> The same bolt travels, its tracks trailing behind it,
 * shrinking as the effect ends.
 *
 * <p><b>Impact.</b> A ring of curving strokes sprays out in the plane across
 * the flight direction, each with a glowing tip.
 */
public final class GalePulseLook implements ArtsLook {

    private static final int WHITE = 0xE2FFFF;
    private static final int BLUE = 0x73CFE9;
    private static final int DEEP = 0x36728C;

    // Shell, swirling tracks and glow.
    private static final int PASSES = ArtsGeometry.mask(0, 14, 13);
    private final ArrayList<Vec3> curve = new ArrayList<>(19);

    @Override public int passes(ArtsFrame frame) { return PASSES; }

    @Override public int fade() { return 10; }

    @Override
    public void draw(int pass, VertexConsumer vc, Matrix4f pose, ArtsFrame f) {
        if (f.presence <= 0.004) return;
        Vec3 dir = f.charging() && f.owner != null
                ? f.owner.getViewVector(f.partial) : f.e.vector();
        // A zero-length direction would normalize to NaN and poison every point below, so fall
        // back to +z.
        if (dir.lengthSqr() < 1.0e-8) dir = new Vec3(0, 0, 1);
        dir = dir.normalize();

        if (f.charging()) {
            // Once ending, the charge time restarts from the end moment, so the bolt regrows from
            // small while the 1 - 0.75 * endProgress factor shrinks it to a quarter.
            double charge = f.ending ? f.age - f.endAge : f.age;
            double t = ArtsGeometry.smooth(charge / GalePulseBalance.chargeTicks(f.e.mastery(), f.e.tier()));
            // Without an owner the core sits 1.4 above the caster; otherwise 0.2 below eye height,
            // then 1.25 ahead along the look direction.
            Vec3 core = f.caster.add(0, f.owner != null ? f.owner.getEyeHeight() - 0.2 : 1.4, 0)
                    .add(dir.scale(1.25));
            // Radius grows from 0.14 to 0.38 as t goes 0 to 1.
            double r = (0.14 + 0.24 * t) * (f.ending ? (1.0 - 0.75 * f.endProgress) : 1.0);
            core(pass, vc, pose, f, core, dir, r, true, t);
        } else if (f.part() == 1) {
            impact(pass, vc, pose, f, dir);
        } else {
            Vec3 c = f.flight();
            double r = 0.35 * (f.ending ? (1.0 - 0.8 * f.endProgress) : 1.0);
            core(pass, vc, pose, f, c, dir, r, false, 1.0);
        }
    }

    /**
     * The bolt (charge and flight alike): shell, glow, then racing tracks.
     * During charge the tracks spiral in toward the centre; in flight they
     * trail out behind it.
     */
    private void core(int pass, VertexConsumer vc, Matrix4f pose, ArtsFrame f,
            Vec3 c, Vec3 dir, double r, boolean charging, double t) {
        // Alpha ramps from 0 at 0.25 from the origin to full at 1.05, so a bolt near the world
        // origin fades out.
        double fadeIn = Math.clamp((c.length() - 0.25) / 0.80, 0.0, 1.0);
        double a = f.presence * fadeIn;
        if (pass == 0) {
            double spin = -f.age * 0.045;
            ArtsGeometry.shell(vc, pose, c, r, 8, 14,
                    ArtsGeometry.shade(WHITE, f.world(c)), a * 0.55,
                    spin, 2.0, f.age * 0.015,
                    1.0, 0, Math.PI, null);
        } else if (pass == 13) {
            ArtsGeometry.glow(vc, pose, f.rotation, c, r * 1.25, BLUE, a * 0.20);
        } else { // swirl: tracks spiralling in when charging, trailing when loose
            Vec3 side = ArtsGeometry.perpendicular(dir);
            Vec3 up = dir.cross(side).normalize();
            int n = charging ? 6 : 4;
            for (int i = 0; i < n; i++) {
                double seed = ArtsGeometry.hash(f.seed(), i);
                double sp = 0.06 + 0.05 * ArtsGeometry.hash(f.seed(), i + 11);
                // Even tracks spin one way and odd tracks the other.
                double dir_ = (i % 2 == 0 ? 1 : -1);
                double base = seed * Math.PI * 2.0 + f.age * sp * dir_;
                double spread = charging ? (r + 0.35 + 0.35 * ArtsGeometry.hash(f.seed(), i + 21))
                        : (r * (1.10 + 0.40 * seed));
                double along = charging ? 0.30 : (1.15 + 0.75 * ArtsGeometry.hash(f.seed(), i + 31));
                // The shared curve list is reused for every track and stroke, so it must be
                // cleared before each fill; this also makes the look unsafe to draw from two
                // threads at once.
                curve.clear();
                for (int k = 0; k <= 16; k++) {
                    double u = k / 16.0;
                    double a0 = base + u * (3.5 + 2.0 * seed);
                    // Charging: radius shrinks from r * 0.45 + spread to r * 0.45, so tracks
                    // spiral inward; in flight it grows from r * 0.3 outward.
                    double rr = charging ? (r * 0.45 + spread * (1.0 - u))
                            : (r * 0.3 + spread * u);
                    // Charging tracks straddle the core (-0.15 to +0.15 along dir); flight tracks
                    // run only backwards, so they trail.
                    double fwd = charging ? (u - 0.5) * along : -u * along;
                    curve.add(c.add(dir.scale(fwd))
                            .add(side.scale(Math.cos(a0) * rr))
                            .add(up.scale(Math.sin(a0) * rr)));
                }
                // Charging tracks thicken from 60% to full width as t reaches 1.
                double w = (0.018 + 0.012 * seed) * (charging ? (0.6 + 0.4 * t) : 1.0);
                ArtsGeometry.tube(vc, pose, curve, 4,
                        s -> w * Math.sin(Math.PI * s),
                        s -> a * (0.6 + 0.25 * seed) * Math.sin(Math.PI * s),
                        i % 3 == 0 ? WHITE : BLUE,
                        -f.age * sp, 2.0);
            }
        }
    }

    /**
     * The impact: a scatter of curving strokes spraying out from the strike
     * point in the plane across the flight direction, drifting slightly
     * forward, each with a glow at its tip.
     */
    private void impact(int pass, VertexConsumer vc, Matrix4f pose, ArtsFrame f, Vec3 dir) {
        // Impact draws nothing in the shell pass.
        if (pass == 0) return;
        double t = Math.max(0, f.age);
        // Spray: strokes in the plane perpendicular to the flight vector.
        Vec3 side = ArtsGeometry.perpendicular(dir);
        Vec3 up = dir.cross(side).normalize();
        int strokes = 7;
        for (int s = 0; s < strokes; s++) {
            double seed = ArtsGeometry.hash(f.seed(), s + 61);
            double life = 9.0 + 6.0 * ArtsGeometry.hash(f.seed(), s + 81); // ticks
            // Each stroke starts after its own seed delay (0 to 1 tick) and lives 9 to 15 ticks;
            // outside 0 < u < 1 it is skipped.
            double u = (t - seed) / life;
            if (u <= 0 || u >= 1) continue;
            double az = seed * Math.PI * 2.0;
            // Strokes start 0.18 out and travel 1 to 2 further over their life.
            double fly = 0.18 + u * (1.0 + ArtsGeometry.hash(f.seed(), s + 71));
            Vec3 out = side.scale(Math.cos(az)).add(up.scale(Math.sin(az)));
            // Alpha rises and falls as a half sine over the stroke's life.
            double a = f.presence * Math.sin(Math.PI * u);
            Vec3 base = f.origin.add(out.scale(fly)).add(dir.scale(u * (0.2 + seed)));
            if (pass == 13) {
                ArtsGeometry.glow(vc, pose, f.rotation, base, 0.035 + 0.025 * (1.0 - u),
                        WHITE, a * 0.45);
            } else {
                // A tail reaching back toward the strike, bending along the flight direction.
                curve.clear();
                for (int k = 0; k <= 10; k++) {
                    double w = k / 10.0;
                    // Tail runs 0.65 back toward the strike with a sideways wobble of up to 0.12
                    // along dir.
                    curve.add(base.subtract(out.scale(w * 0.65))
                            .add(dir.scale(Math.sin(w * 3.0 + u * 2.0) * 0.12)));
                }
                ArtsGeometry.tube(vc, pose, curve, 4,
                        s_ -> 0.030 * Math.sin(s_ * Math.PI),
                        s_ -> a * Math.sin(s_ * Math.PI),
                        s % 2 == 0 ? BLUE : WHITE, -u, 1.0);
            }
        }
    }
}
