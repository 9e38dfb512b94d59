/*
 * Computes animated world-space geometry for three effects and hands each piece to PrisonGeometry:
 * a six-pillar cage that assembles around a centre and collapses near the end of its life, a
 * release in which a block arcs to a target and bursts into fragments, and a ring of shards thrown
 * from an impact point. Positions, sizes and alphas are derived only from the age argument, with
 * no mutable state. Each method emits only the parts that belong to its pass index, so a caller
 * must invoke it once per pass with the same arguments to get the full effect.
 */
package dev.arcana.magic.prison.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

final class PrisonScene {
    /**
     * World X and Z unit axes, passed as the two in-plane directions for seal and ring shapes.
     */
    private static final Vec3 X = new Vec3(1, 0, 0), Z = new Vec3(0, 0, 1);

    private PrisonScene() {
    }

    /**
     * Cubic ease-out over a clamped input, so callers can pass raw, out-of-range progress; for
     * example ease(0.5) = 1 - 0.5^3 = 0.875, and anything at or below 0 gives 0.
     */
    static double ease(double v) {
        v = Math.clamp(v, 0, 1);
        return 1 - Math.pow(1 - v, 3);
    }

    // pass 0: solid parts, pass 1: trim and chains, pass 2: ground seal, pass 3: glow
    static void cage(VertexConsumer v, Matrix4f m, Vec3 c, double r, double h, double age, int life, int pass) {
        // seal stays 1 until the last 14 age units, then falls quadratically to 0 at age == life;
        // at life - age = 7, seal = 0.25, so rr = 0.31r, hh = 0.385h and root rises by 0.6.
        double seal = Math.pow(Math.clamp((life - age) / 14, 0, 1), 2), rr = r * (0.08 + 0.92 * seal), hh = h * (0.18 + 0.82 * seal);
        Vec3 root = c.add(0, 0.8 * (1 - seal), 0);
        // Alpha stays 1 until age passes life - 2 and reaches 0 at life + 1, which ends all
        // drawing.
        float fade = (float) Math.clamp((life + 1 - age) / 3, 0, 1);
        if (fade <= 0) return;
        if (pass == 2) {
            // The ground seal spreads to 1.17r over the first 12 age units and is the only thing
            // drawn in pass 2.
            PrisonGeometry.seal(v, m, c.add(0, 0.025, 0), X, Z, r * 1.17 * ease(age / 12), age * 0.002, 0.24F * fade);
            return;
        }
        for (int i = 0; i < 6; i++) {
            // Pillars start one after another, 8 age units apart from age 9, so pillar 5 begins at
            // 49.
            double local = age - 9 - i * 8;
            if (local < 0) continue;
            // drop lowers the base from 0.95 above to rest by local 7, while grow raises the shaft
            // between local 5 and 20.
            double phase = i * Math.PI / 3 + 0.3, drop = Math.pow(1 - Math.clamp(local / 7, 0, 1), 3), grow = ease((local - 5) / 15);
            // A damped bounce after landing: at local 9 it adds sin(pi/2) * 0.065 * e^-0.76, which
            // is about 0.030.
            double settle = local > 7 && local < 16 ? Math.sin((local - 7) * Math.PI / 4) * 0.065 * Math.exp(-(local - 7) * 0.38) : 0;
            Vec3 dir = new Vec3(Math.cos(phase), 0, Math.sin(phase)), base = root.add(dir.scale(rr)).add(0, 0.95 * drop + settle, 0), knee = base.add(dir.scale(-rr * 0.07)).add(0, hh * 0.68 * grow, 0), shoulder = root.add(dir.scale(rr * 0.48)).add(0, hh * 0.96 * grow, 0), top = root.add(0, hh * 1.03 * grow, 0);
            if (pass == 0) {
                PrisonGeometry.block(v, m, base.add(0, 0.13, 0), rr * 0.20, 0.16, rr * 0.19, phase, 0xD4CBDC, fade);
                PrisonGeometry.block(v, m, base.add(0, 0.34, 0), rr * 0.145, 0.10, rr * 0.13, phase, 0xEEE4F5, fade);
                if (grow > 0.01) {
                    PrisonGeometry.beam(v, m, base.add(0, 0.29, 0), knee, rr * 0.115, rr * 0.10, 0xDCD3E5, fade);
                    PrisonGeometry.block(v, m, knee, rr * 0.145, 0.13, rr * 0.145, phase, 0xE5DBE9, fade);
                    PrisonGeometry.beam(v, m, knee, shoulder, rr * 0.090, rr * 0.090, 0xC6BFCD, fade);
                    PrisonGeometry.beam(v, m, shoulder, top, rr * 0.080, rr * 0.090, 0xDAD0E4, fade);
                }
            } else if (pass == 1 && grow > 0.25) {
                PrisonGeometry.block(v, m, base.add(0, 0.40, 0), rr * 0.155, 0.065, rr * 0.150, phase, 0xD8CBE5, fade);
                Vec3 cuff = base.add(0, hh * 0.57 * grow, 0);
                PrisonGeometry.block(v, m, cuff, rr * 0.130, 0.072, rr * 0.130, phase, 0xDDD2E9, fade);
                // tight pulls the chain anchors inward from 0.82rr to 0.34rr between ages 65 and
                // 95, matching the radius of the two middle bands drawn under the roof.
                double tight = ease((age - 65) / 30), ended = rr * (0.82 - 0.48 * tight);
                if (age > 52) {
                    // Even pillars anchor at 0.43hh and odd ones at 0.56hh, the heights of those
                    // two bands.
                    Vec3 anchor = root.add(dir.scale(ended)).add(0, hh * (0.43 + (i % 2) * 0.13), 0);
                    PrisonGeometry.chain(v, m, cuff, anchor, Math.clamp(r * 0.063, 0.095, 0.190), fade, (1 - tight) * 2.3);
                }
            } else if (pass == 3 && grow > 0.6) {
                // In the final 14 units the streaks flicker between 0.1 and 1.0; before that they
                // pulse gently around 0.16, with each pillar offset by i.
                double runeAlpha = age > life - 14 ? 0.55 + 0.45 * Math.sin((life - age) * 0.8) : 0.16 + 0.05 * Math.sin(age * 0.04 + i);
                Vec3 o = dir.scale(rr * 0.116);
                PrisonGeometry.beam(v, m, base.add(o).add(0, 0.39, 0), knee.add(o), 0.011 * r, 0.011 * r, 0xB47ADB, fade * (float) runeAlpha);
                if (local >= 7 && local < 15) {
                    double s = (local - 7) / 8;
                    // Subtracting settle cancels the bounce, so the landing ring expands at ground
                    // level from 0.25rr outward by 0.65r while its alpha falls from 0.5 to 0.
                    PrisonGeometry.ring(v, m, base.add(0, 0.01 - settle, 0), X, Z, rr * 0.25 + s * r * 0.65, 0.024, 0xA790B7, (float) (1 - s) * 0.5F);
                }
            }
        }
        // The roof and its bands grow in over ages 60 to 78.
        double roof = ease((age - 60) / 18);
        if (roof > 0.01) {
            if (pass == 0) PrisonGeometry.block(v, m, root.add(0, hh * 1.03, 0), rr * 0.22, 0.16 * roof, rr * 0.22, 0.3, 0xE1D9E9, fade);
            if (pass == 1) {
                PrisonGeometry.band(v, m, root.add(0, 0.26, 0), rr, 0.055 * r * roof, 0xC5B7CF, fade);
                PrisonGeometry.band(v, m, root.add(0, hh * 0.92, 0), rr * 0.53, 0.053 * r * roof, 0xD4C6DF, fade);
                double tight = ease((age - 65) / 30);
                PrisonGeometry.band(v, m, root.add(0, hh * 0.43, 0), rr * (0.82 - 0.48 * tight), 0.065 * r * roof, 0xD2C5DD, fade);
                PrisonGeometry.band(v, m, root.add(0, hh * 0.56, 0), rr * (0.82 - 0.48 * tight), 0.048 * r * roof, 0xB8ACC3, fade);
            }
            if (pass == 3 && age > life - 7) {
                // The closing flash follows half a sine over the last 7 units and peaks 3.5 units
                // before life.
                double f = Math.sin(Math.clamp((age - life + 7) / 7, 0, 1) * Math.PI);
                PrisonGeometry.block(v, m, root.add(0, hh * 0.5, 0), rr * 0.28, hh * 0.28, rr * 0.28, 0, 0xF0D8FF, (float) f * 0.55F);
            }
        }
    }

    static void release(VertexConsumer v, Matrix4f m, Vec3 start, Vec3 target, double r, double age, int pass) {
        // Stages overlap: travel runs over ages 0-20, burst over 31-42, shatter over 43-58, and
        // the fade over 53-61.
        double travel = ease(age / 20), burst = ease((age - 31) / 11), shatter = Math.clamp((age - 43) / 15, 0, 1);
        double fade = 1 - Math.clamp((age - 53) / 8, 0, 1);
        if (fade <= 0) return;
        // The arc adds up to 1.15 of height at age 10 and returns to the straight path at age 20.
        Vec3 p = start.lerp(target.add(0, 0.5, 0), travel).add(0, Math.sin(Math.clamp(age / 20, 0, 1) * Math.PI) * 1.15, 0);
        // A decaying hop after arrival, before the burst begins.
        if (age >= 20 && age < 31) p = p.add(0, Math.abs(Math.sin((age - 20) * 0.65)) * 0.17 * Math.exp(-(age - 20) * 0.25), 0);
        // spin is continuous at age 20, where 20 * 0.12 = 2.4, and stays frozen after that.
        double s = 0.28 + Math.clamp((age - 25) / 13, 0, 1) * 0.25, spin = age < 20 ? age * 0.12 : 2.4;
        // The core block shrinks with burst and is skipped once it is nearly gone.
        if (pass == 0 && burst < 0.95) PrisonGeometry.block(v, m, p, s * (1 - burst), s * (1 - burst), s * (1 - burst), spin, 0xE6DCE9, 1.0F);
        for (int i = 0; i < 6; i++) {
            // Six fragments at 60-degree steps scatter out to 0.28 + 0.78r, lift on a sine hump
            // and then sink as they shatter.
            double a = i * Math.PI / 3 + 2.4, scatter = 0.28 + burst * r * 0.78, y = p.y + Math.sin(burst * Math.PI) * 0.55 - burst * 0.22 - shatter * 0.18;
            Vec3 o = new Vec3(p.x + Math.cos(a) * scatter, y, p.z + Math.sin(a) * scatter);
            if (pass == 0) PrisonGeometry.block(v, m, o, 0.24 * fade, 0.31 * fade * (1 - shatter * 0.7), 0.13 * fade, a + burst * 0.3, 0xC9BFDA, 1.0F);
            if (pass == 1) {
                PrisonGeometry.block(v, m, o.add(0, 0.17 * (1 - shatter), 0), 0.25 * fade, 0.035 * fade, 0.145 * fade, a + burst * 0.3, 0xE1D2E7, 1.0F);
                PrisonGeometry.block(v, m, o.add(0, -0.16 * (1 - shatter), 0), 0.25 * fade, 0.035 * fade, 0.145 * fade, a + burst * 0.3, 0xBEB2C9, 1.0F);
            }
            if (pass == 3 && age > 28 && age < 44) {
                float flame = (float) (Math.sin((age - 28) / 16 * Math.PI) * 0.85);
                PrisonGeometry.beam(v, m, o.add(0, -0.29, 0), o.add(0, 0.29, 0), 0.012, 0.018, 0xE3C6FF, flame);
            }
        }
        // The target seal appears once the block has landed and spreads over 12 units.
        if (pass == 2 && age > 19) PrisonGeometry.seal(v, m, target.add(0, 0.027, 0), X, Z, r * 1.12 * ease((age - 19) / 12), 0.30, 0.28F * (float) fade);
        if (pass == 3 && age >= 37 && age < 46) {
            double f = Math.sin((age - 37) / 9 * Math.PI);
            PrisonGeometry.block(v, m, target.add(0, 0.65, 0), 0.32, 0.65, 0.32, 0.3, 0xF2DDFF, (float) f * 0.72F);
        }
    }

    static void impact(VertexConsumer v, Matrix4f m, Vec3 c, double r, double age, int kind, int pass) {
        double life = kind == 0 ? 20 : 30;
        if (age < 0 || age > life) return;
        int parts = kind == 0 ? 9 : 26;
        if (pass == 0 || pass == 1) for (int i = 0; i < parts; i++) {
            // every fourth shard is drawn in pass 1, the rest in pass 0
            boolean glass = i % 4 == 0;
            if (glass != (pass == 1)) continue;
            // t = age / 20 drives a parabola floored at 0.06; for kind 0, i = 0, y = 0.08 + 1.5t -
            // 9t^2 peaks near age 1.7 at about 0.14. The outward distance stops at 0.48 or 0.82 of
            // out.
            double t = age / 20, a = i * 2.399963 + kind * 0.7, out = (1.7 + (i % 5) * 0.51) * Math.max(0.5, r),
                    rise = kind == 0 ? 1.5 + (i % 3) * 0.5 : 3 + (i % 4) * 0.65,
                    y = Math.max(0.06, (kind == 0 ? 0.08 : 0.70) + rise * t - 9 * t * t),
                    d = Math.min(out * t, out * (kind == 0 ? 0.48 : 0.82)), spin = 1 - Math.exp(-age * 0.16),
                    s = (kind == 0 ? 0.07 : 0.12) + (i % 3) * 0.035,
                    fade = 1 - Math.clamp((age - life + 7 + i % 3) / 7, 0, 1);
            if (fade <= 0) continue;
            Vec3 o = c.add(Math.cos(a) * d, y, Math.sin(a) * d);
            PrisonGeometry.block(v, m, o, s * fade, s * (0.6 + (i % 2) * 0.5) * fade, s * 0.7 * fade, a + spin * (1 + i % 3), glass ? 0xC6B7D1 : 0xE0D1E6, 1);
        }
        if (pass == 3) {
            // A ground band expands over the first 10 units, to 1.12r for kind 0 or 2.42r
            // otherwise, while its height and alpha shrink to 0.
            double wave = Math.clamp(age / 10, 0, 1), fade = 1 - wave;
            PrisonGeometry.band(v, m, c.add(0, 0.045, 0), r * (0.12 + ease(wave) * (kind == 0 ? 1 : 2.3)), 0.035 * fade, 0xC4A8DA, (float) fade * 0.62F);
            if (kind > 0 && age < 5) PrisonGeometry.block(v, m, c.add(0, 0.65, 0), r * 0.12, 0.75, r * 0.12, 0, 0xF1DDFF, (float) (1 - age / 5) * 0.85F);
        }
    }
}
