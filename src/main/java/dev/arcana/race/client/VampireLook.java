package dev.arcana.race.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.magic.arts.client.ArtsFrame;
import dev.arcana.magic.arts.client.ArtsGeometry;
import dev.arcana.magic.arts.client.ArtsLook;

import java.util.ArrayList;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * The blood-drain art: a thin dark ribbon arcs from the origin to the first target point, blood beads
 * travel along it, and drops fall away at the origin. Only part 1 draws. Deterministic in seed and age.
 */
public final class VampireLook implements ArtsLook {
    static final int BLOOD = 0x8A0C16;
    static final int DARK = 0x4A040A;
    static final int SHEEN = 0xC0202E;

    @Override
    public int passes(ArtsFrame f) {
        // Only part 1 asks for passes, those in the 2-and-1 mask; other parts draw nothing.
        return f.part() == 1 ? ArtsGeometry.mask(2, 1) : 0;
    }

    @Override
    public int fade() {
        return 6;
    }

    @Override
    public void draw(int pass, VertexConsumer c, Matrix4f pose, ArtsFrame f) {
        if (f.part() != 1 || f.e.points().isEmpty()) {
            return;
        }
        Vec3 from = f.origin;
        // Target is moved into camera-relative space to match the origin, which is used as given.
        Vec3 to = f.e.points().getFirst().subtract(f.camera);
        double dur = f.e.duration();
        double t = f.age;
        // Nothing draws once the effect's duration has passed.
        if (t >= dur) {
            return;
        }
        Vec3 mid = ArtsGeometry.lerp(from, to, 0.5).add(
                0, 0.12 + 0.08 * ArtsGeometry.hash(f.seed(), 1), 0);
        int blood = ArtsGeometry.shade(BLOOD, f.world(from));
        int darkC = ArtsGeometry.shade(DARK, f.world(from));
        int sheen = ArtsGeometry.shade(SHEEN, f.world(from));
        if (pass == 2) {
            // The tendril: grows out over four ticks, retracts after nine, with a slight wobble.
            double grow = ArtsGeometry.smooth(t / 4.0); // how far the tendril has extended
            // Retraction starts at tick 9 and takes six ticks; once the tail catches the head at
            // tick 15 the ribbon vanishes.
            double pull = ArtsGeometry.smooth((t - 9.0) / 6.0); // how far the tail has retracted
            if (grow <= pull) {
                return;
            }
            ArrayList<Vec3> path = new ArrayList<>(12);
            for (int i = 0; i <= 11; i++) {
                // Twelve samples spread between the retracted tail and the grown head, so the
                // visible piece is always one smooth segment.
                double u = pull + (grow - pull) * i / 11.0;
                Vec3 curved = arc(from, mid, to, u).add(0, 0.01 * ArtsGeometry.noise(u * 5 + t * 0.3, f.seed()), 0);
                path.add(curved);
            }
            double thin = 1.0 - 0.6 * ArtsGeometry.smooth((t - 6.0) / 8.0); // thins over time
            ArtsGeometry.ribbon(c, pose, path,
                    s -> 0.022 * thin * (0.6 + 0.4 * Math.sin(s * Math.PI)),
                    s -> 0.85 * f.presence, darkC, -t * 0.2, 1.0);
            return;
        }
        // pass 1: blood beads travelling along the arc, each with its own delay and speed.
        for (int i = 0; i < 5; i++) {
            // Each bead starts between ticks 1 and 7 and travels 6 to 10 ticks; u outside (0, 1)
            // means not yet started or already arrived.
            double delay = 1.0 + 6.0 * ArtsGeometry.hash(f.seed(), i + 10);
            double life = 6.0 + 4.0 * ArtsGeometry.hash(f.seed(), i + 20);
            double u = (t - delay) / life;
            if (u <= 0 || u >= 1) {
                continue;
            }
            Vec3 at = arc(from, mid, to, ArtsGeometry.easeOut(u))
                    .add(0, 0.015 * Math.sin(u * 9 + i), 0);
            // Beads shrink to nothing over the last 30% of their trip.
            double size = (0.028 + 0.02 * ArtsGeometry.hash(f.seed(), i + 30)) * (1 - ArtsGeometry.smooth((u - 0.7) / 0.3));
            ArtsGeometry.shell(c, pose, at, size, 5, 8, i % 2 == 0 ? blood : sheen, 0.9 * f.presence,
                    0, 1, 0, 1, 0, Math.PI, (a, e) -> 1.0);
        }
        // Drops falling from the origin, spreading outward as they fall.
        for (int i = 0; i < 3; i++) {
            double delay = 2.0 * ArtsGeometry.hash(f.seed(), i + 40);
            double life = 8.0 + 4.0 * ArtsGeometry.hash(f.seed(), i + 50);
            double u = (t - delay) / life;
            if (u <= 0 || u >= 1) {
                continue;
            }
            double a = ArtsGeometry.hash(f.seed(), i + 60) * Math.PI * 2;
            double r = 0.08 + 0.10 * ArtsGeometry.hash(f.seed(), i + 70);
            // Drops drift outward linearly and fall with u squared, reaching 0.45 below the origin
            // at the end of their life.
            Vec3 at = from.add(Math.cos(a) * r * u, -0.45 * u * u, Math.sin(a) * r * u);
            double size = (0.022 + 0.012 * ArtsGeometry.hash(f.seed(), i + 80)) * (1 - ArtsGeometry.smooth((u - 0.5) / 0.5));
            ArtsGeometry.shell(c, pose, at, size, 5, 8, blood, 0.85 * f.presence,
                    0, 1, 0, 1, 0, Math.PI, (a2, e) -> 1.0);
        }
    }

    /**
     * A quadratic Bezier built from nested lerps: u=0 gives a, u=1 gives c, and b pulls the curve
     * without being reached.
     */
    private static Vec3 arc(Vec3 a, Vec3 b, Vec3 c, double u) {
        return ArtsGeometry.lerp(ArtsGeometry.lerp(a, b, u), ArtsGeometry.lerp(b, c, u), u);
    }
}
