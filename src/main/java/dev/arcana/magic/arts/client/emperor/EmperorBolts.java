package dev.arcana.magic.arts.client.emperor;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.magic.arts.client.ArtsGeometry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Shared storm geometry for the Emperor looks: a jittered lightning bolt with side forks,
 * plus a strobe flicker envelope.
 */
public final class EmperorBolts {

    /** One strand of a bolt, thick trunk first, forks after (forks flagged by width < 1). */
    public record Strand(List<Vec3> points, double width) {}

    private EmperorBolts() {}

    /**
     * A bolt between two points: zigzag along the span, random-walk jitter scaled by the bolt's own
     * length, and a handful of forks peeling off the trunk. Deterministic per seed.
     */
    public static List<Strand> bolt(Vec3 top, Vec3 bottom, int seed, double jitter, int forks) {
        List<Strand> out = new ArrayList<>();
        Vec3 run = bottom.subtract(top);
        double length = run.length();
        // A near-zero span has no direction to build on, so no strands are returned.
        if (length < 1.0E-3) return out;
        Vec3 axis = run.scale(1.0 / length);
        Vec3 n1 = ArtsGeometry.perpendicular(axis);
        Vec3 n2 = axis.cross(n1).normalize();
        // Example: a 22-block bolt gives 6 + 10 = 16 segments; short bolts keep at least 6 and
        // long ones cap at 22.
        int segments = (int) Math.clamp(6 + length / 2.2, 6.0, 22.0);
        // amplitude follows the bolt's own length
        double amp = jitter * Math.clamp(length / 16, 0.35, 1.8);

        List<Vec3> trunk = new ArrayList<>(segments + 1);
        double ox = 0, oz = 0;
        for (int i = 0; i <= segments; i++) {
            boolean endcap = i == 0 || i == segments;
            // The inner points are shuffled along the span by up to a quarter segment each way,
            // but the ends stay pinned.
            double fraction = endcap ? (double) i / segments
                    : (i + (ArtsGeometry.hash(seed, i) - 0.5) * 0.5) / segments;
            if (!endcap) {
                // Halving the previous offset before adding new jitter makes a damped random walk
                // instead of independent spikes.
                ox = ox * 0.5 + (ArtsGeometry.hash(seed, i + 100) * 2 - 1) * amp;
                oz = oz * 0.5 + (ArtsGeometry.hash(seed, i + 200) * 2 - 1) * amp;
            }
            // The pinch is zero at both ends and largest mid-span, so the bolt always meets top
            // and bottom exactly.
            double pinch = endcap ? 0 : Math.pow(Math.sin(Math.PI * fraction), 0.6);
            trunk.add(top.add(run.scale(fraction)).add(n1.scale(ox * pinch)).add(n2.scale(oz * pinch)));
        }
        out.add(new Strand(trunk, 1.0));

        for (int f = 0; f < forks; f++) {
            // Forks root between index 1 and about three quarters along the trunk, never at its
            // top.
            int throat = 1 + (int) (ArtsGeometry.hash(seed, f + 300) * Math.max(1, segments * 0.75 - 1));
            double heading = ArtsGeometry.hash(seed, f + 400) * Math.PI * 2;
            Vec3 dir = axis.scale(0.7)
                    .add(n1.scale(Math.cos(heading) * 0.7)).add(n2.scale(Math.sin(heading) * 0.7)).normalize();
            Vec3 m1 = ArtsGeometry.perpendicular(dir);
            Vec3 m2 = dir.cross(m1).normalize();
            double reach = length * (0.12 + 0.2 * ArtsGeometry.hash(seed, f + 500));
            int segs = 3 + (int) (ArtsGeometry.hash(seed, f + 600) * 4);
            List<Vec3> fork = new ArrayList<>(segs + 1);
            double fx = 0, fz = 0;
            // The index is clamped so a large hash cannot reach past the trunk's last point.
            Vec3 root = trunk.get(Math.min(throat, trunk.size() - 1));
            for (int i = 0; i <= segs; i++) {
                double fraction = (double) i / segs;
                if (i > 0) {
                    fx = fx * 0.5 + (ArtsGeometry.hash(seed, f * 31 + i + 700) * 2 - 1) * amp * 0.55;
                    fz = fz * 0.5 + (ArtsGeometry.hash(seed, f * 37 + i + 800) * 2 - 1) * amp * 0.55;
                }
                fork.add(root.add(dir.scale(reach * fraction)).add(m1.scale(fx)).add(m2.scale(fz)));
            }
            // A width below 1 marks this strand as a fork for draw.
            out.add(new Strand(fork, 0.5));
        }
        return out;
    }

    /** Paint a bolt: a wide soft halo strand for glow plus the tight bright core, tapered ends. */
    public static void draw(VertexConsumer buf, Matrix4f pose, List<Strand> bolt,
            double thickness, int haloColor, int coreColor, double alpha) {
        // Near-invisible bolts are skipped entirely.
        if (alpha <= 0.004) return;
        for (Strand strand : bolt) {
            double w = thickness * strand.width();
            boolean fork = strand.width() < 1.0;
            // the trunk fattens mid-strand; forks pinch to a point at their tip
            ArtsGeometry.ribbon(buf, pose, strand.points(),
                    t -> w * 2.6 * (fork ? 1 - 0.8 * t : 0.7 + 0.3 * Math.sin(Math.PI * t)),
                    t -> alpha * 0.32, haloColor, 0.0, 1.0);
            ArtsGeometry.ribbon(buf, pose, strand.points(),
                    t -> w * 0.55 * (fork ? 1 - 0.85 * t : 0.6 + 0.4 * Math.sin(Math.PI * t)),
                    t -> alpha, coreColor, 0.0, 1.0);
        }
    }

    /**
     * Strobe envelope for a part of the given lifetime: it fades out over the whole life, with dim
     * beats at fixed fractions of it, so the pattern looks the same whatever the lifetime.
     * Returns 0 outside the life.
     */
    public static double flicker(double age, double lifetime) {
        // Outside the life this returns 0, and a lifetime of zero or less always gives 0.
        if (age < 0 || age >= lifetime) return 0;
        double envelope = Math.pow(1 - age / lifetime, 1.2);
        // The beat runs 0 to 10 over any lifetime, so the gaps fall at the same fractions; with a
        // lifetime of 20, the first gap spans ages 6 to 8.
        double beat = age * 10 / lifetime;
        // dim gaps at beats 3-4, 6-7 and from 9 on
        return envelope * (beat < 3 || (beat >= 4 && beat < 6) || (beat >= 7 && beat < 9) ? 1.0 : 0.15);
    }
}
