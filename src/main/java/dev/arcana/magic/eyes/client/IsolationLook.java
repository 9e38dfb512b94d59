package dev.arcana.magic.eyes.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.magic.arts.client.ArtsFrame;
import dev.arcana.magic.arts.client.ArtsGeometry;
import dev.arcana.magic.arts.client.ArtsLook;

import java.util.ArrayList;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * The look of isolation: eight bars rise around the target, close in at the
 * top and drift apart, then a ring and short bars mark where it arrives.
 */
public final class IsolationLook implements ArtsLook {
    private static final int STEEL = 0xBFD3F0;
    private static final int PALE = 0xEEF4FF;
    private static final int DEEP = 0x2E3B52;
    private static final Vec3 UP = new Vec3(0, 1, 0);

    @Override
    public int passes(ArtsFrame f) {
        // Passes 2, 14 and 13: the dark backing band, the bright bars and ring, and the glows.
        return ArtsGeometry.mask(2, 14, 13);
    }

    @Override
    public int fade() {
        return 4;
    }

    @Override
    public void draw(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        if (f.part() == 0) {
            pull(pass, v, m, f);
        } else if (f.part() == 1) {
            arrive(pass, v, m, f);
        }
    }

    /**
     * One bar from the feet upward as nine points, grown to {@code rise} of
     * its height. Its upper part leans inward by up to 90% as {@code gone}
     * goes to one.
     */
    private static ArrayList<Vec3> bar(Vec3 feet, double around, double reach, double rise, double gone) {
        ArrayList<Vec3> out = new ArrayList<>(9);
        for (int k = 0; k <= 8; k++) {
            // rise scales how far up the bar reaches, so a half-grown bar has the same shape, only
            // shorter.
            double t = k / 8.0 * rise;
            // Straight up first, leaning in only past the middle.
            double lean = 1.0 - gone * ArtsGeometry.smooth((t - 0.55) / 0.45) * 0.9;
            double r = reach * lean;
            out.add(feet.add(Math.cos(around) * r, 2.5 * t, Math.sin(around) * r));
        }
        return out;
    }

    private static void pull(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        // The pull runs 26 ticks, and s goes from 0 to 1 over them.
        double s = f.age / 26.0;
        if (s >= 1) {
            return;
        }
        int seed = f.seed();
        Vec3 feet = f.origin;
        // A little wider than the target.
        double reach = Math.max(0.9, f.e.radius() + 0.55);
        // The bars close in between 35% and 55% of the pull, then fade and drift from 55% to the
        // end.
        double gone = ArtsGeometry.smooth((s - 0.35) / 0.2);
        double vanish = ArtsGeometry.smooth((s - 0.55) / 0.45);

        for (int i = 0; i < 8; i++) {
            // Evenly around the circle, jittered a little.
            double around = i * Math.PI / 4.0 + ArtsGeometry.hash(seed, i) * 0.3;
            // Each bar starts up to 5% of the pull late and grows over 35% of it, so they do not
            // rise in step.
            double grow = ArtsGeometry.easeOut(Math.clamp((s - 0.05 * ArtsGeometry.hash(seed, 10 + i)) / 0.35, 0.0, 1.0));
            ArrayList<Vec3> points = bar(feet, around, reach, grow, gone);
            if (vanish > 0) {
                // Fading bars drift outward and up.
                for (int k = 0; k < points.size(); k++) {
                    double out = vanish * 0.6;
                    points.set(k, points.get(k).add(Math.cos(around) * out, vanish * 0.4 * k / 8.0, Math.sin(around) * out));
                }
            }
            double life = f.presence * (1.0 - vanish);
            if (pass == 2) {
                // A wide dark band behind each bar.
                ArtsGeometry.ribbon(v, m, points, t -> 0.09, t -> 0.30 * life, DEEP, 0, 1);
            } else if (pass == 14) {
                ArtsGeometry.ribbon(v, m, points, t -> 0.05, t -> life, i % 2 == 0 ? STEEL : PALE, f.now * 0.1, 1);
            }
        }
        if (pass == 14) {
            // A ring on the ground at the bars' foot.
            ArtsGeometry.ring(v, m, feet.add(0, 0.05, 0), UP, reach, 0.08, 32,
                    STEEL, 0.7 * f.presence * (1.0 - vanish), f.now * 0.05, 4);
        }
        if (pass == 13) {
            // A flash as the bars close, then sparks flying outward.
            double squeeze = s < 0.35 ? 0.0 : Math.exp(-(s - 0.35) * 9.0);
            ArtsGeometry.glow(v, m, f.rotation, feet.add(0, 1.2, 0), 1.6 * squeeze, PALE, 0.7 * squeeze * f.presence);
            for (int i = 0; i < 10; i++) {
                // Each spark starts at 45–55% of the pull and lasts half of it, moving out from
                // reach to twice reach.
                double t = (s - 0.45 - 0.1 * ArtsGeometry.hash(seed, 40 + i)) / 0.5;
                if (t <= 0 || t >= 1) {
                    continue;
                }
                double around = ArtsGeometry.hash(seed, 50 + i) * Math.PI * 2.0;
                Vec3 p = feet.add(Math.cos(around) * reach * (1.0 + t), 2.2 * ArtsGeometry.hash(seed, 60 + i) + t * 0.8,
                        Math.sin(around) * reach * (1.0 + t));
                ArtsGeometry.glow(v, m, f.rotation, p, 0.06, i % 2 == 0 ? STEEL : PALE, (1.0 - t) * f.presence);
            }
        }
    }

    private static void arrive(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        // The arrival runs 30 ticks, and the ring and bars fade out over the last 70% of it.
        double s = f.age / 30.0;
        if (s >= 1) {
            return;
        }
        int seed = f.seed();
        // Lifted 1.06 blocks above the origin.
        Vec3 floor = f.origin.add(0, 1.06, 0);
        double fade = 1.0 - ArtsGeometry.smooth((s - 0.3) / 0.7);
        if (pass == 14) {
            ArtsGeometry.ring(v, m, floor, UP, 0.4 + 1.6 * ArtsGeometry.easeOut(s), 0.12 * (1.0 - s), 40,
                    STEEL, 0.8 * fade * f.presence, f.now * 0.05, 4);
            // Short bars rising and shrinking around the arrival point.
            for (int i = 0; i < 8; i++) {
                double around = i * Math.PI / 4.0 + ArtsGeometry.hash(seed, i) * 0.3;
                double rise = ArtsGeometry.easeOut(s) * (1.0 + ArtsGeometry.hash(seed, 20 + i));
                ArrayList<Vec3> points = new ArrayList<>(5);
                for (int k = 0; k <= 4; k++) {
                    points.add(floor.add(Math.cos(around) * 1.1, rise + 0.5 * k / 4.0 * (1.0 - s), Math.sin(around) * 1.1));
                }
                ArtsGeometry.ribbon(v, m, points, t -> 0.04, t -> fade * f.presence * (1.0 - t * 0.5),
                        i % 2 == 0 ? STEEL : PALE, 0, 1);
            }
        } else if (pass == 13) {
            // The glow ramps up over the first 8% of the arrival, then decays.
            double bloom = s < 0.08 ? s / 0.08 : Math.exp(-(s - 0.08) * 6.0);
            ArtsGeometry.glow(v, m, f.rotation, floor.add(0, 0.9, 0), 1.2 * bloom, PALE, 0.5 * bloom * f.presence);
        }
    }
}
