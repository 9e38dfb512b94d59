package dev.arcana.magic.antimagic.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.magic.arts.client.ArtsFrame;
import dev.arcana.magic.arts.client.ArtsGeometry;
import dev.arcana.magic.arts.client.ArtsLook;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/** SilenceLook — the silent field: a soft shell over the ground, smoke
 *  motes drifting up inside it, a rim ring on the ground and a spreading
 *  ring while the field opens. */
public final class SilenceLook implements ArtsLook {

    private static final int SHELL = 0x0E0A10, SMOKE = 0x17121A,
            RIM = 0x9A1A2C;

    @Override public int passes(ArtsFrame f) {
        return f.part() == 1
                ? ArtsGeometry.mask(0, 14) : 0;
    }
    @Override public int fade() { return 24; }

    @Override public void draw(int pass, VertexConsumer v,
                               Matrix4f m, ArtsFrame f) {
        if (f.part() != 1) return;
        double p = f.presence;
        if (p <= 0.01) return;
        int seed = f.seed();
        double t = f.age;
        // Radius is kept at least one block so the shell and motes keep room.
        double r = Math.max(1, f.e.radius());
        double grow = ArtsGeometry.easeOut(t / 12.0); // the shell spreads
        // The shell opens from 20% of the radius to full over twelve ticks.
        double size = r * (0.2 + 0.8 * grow);
        Vec3 w = f.world(f.origin);
        // The floor is probed from half a block above the origin, then made camera-relative like
        // the other points.
        double floor = ArtsGeometry.ground(w.x, w.y + 0.5, w.z) - f.camera.y;
        Vec3 base = new Vec3(f.origin.x, floor, f.origin.z);

        double attune = 0.75 + 0.25 * Math.sin(f.now * 0.06
                + ArtsGeometry.hash(seed, 1) * 6);
        if (pass == 0) {
            // the shell
            ArtsGeometry.shell(v, m, base, size, 14, 28, SHELL,
                    0.32 * p * (0.85 + 0.15 * attune), f.now * 0.002, 2,
                    0, 1, 0, Math.PI / 2, null);
            // the motes: each slot respawns every cycle at a new hashed place
            for (int i = 0; i < 16; i++) {
                double life = 50 + 40 * ArtsGeometry.hash(seed, 100 + i);
                // Each slot has its own life of 50 to 90 ticks and a hashed offset, so spawns do
                // not line up.
                double lt = f.now / life + ArtsGeometry.hash(seed, 120 + i);
                int cycle = (int) Math.floor(lt);
                double a = lt - cycle; // 0 spawn → 1 gone
                // Mixing cycle into the seed gives each respawn a fresh place while the slot keeps
                // its timing.
                int es = seed * 13 + cycle * 733 + i * 2111;
                double ang = ArtsGeometry.hash(es, 1) * Math.PI * 2
                        + a * (ArtsGeometry.hash(es, 2) - 0.5) * 2; // slow swirl in flight
                // The square root spreads motes evenly over the disk's area instead of bunching at
                // the centre.
                double out = r * (0.15 + 0.7 * Math.sqrt(ArtsGeometry.hash(es, 3)));
                double rise = r * 0.55 * a;
                // while the field fades, the motes lift and spread
                double lift = (1 - p) * 1.5;
                Vec3 ash = base.add(Math.cos(ang) * out * (1 + lift * 0.3),
                        0.2 + rise + lift, Math.sin(ang) * out * (1 + lift * 0.3));
                // Lifting motes leave the shell as it fades and stop being drawn.
                if (ash.subtract(base).length() > size) continue; // outside the shell
                // Sine makes each mote fade in from nothing at spawn and back out before it
                // respawns.
                double fade = Math.sin(Math.PI * a);
                AntiMagicLook.puff(v, m, ash, 0.1 + 0.12 * fade,
                        SMOKE, 0.3 * fade * p * grow,
                        ArtsGeometry.hash(es, 4) * 6 + f.now * 0.01);
            }
        } else if (pass == 14) {
            // the rim ring on the ground
            ArtsGeometry.ring(v, m, base.add(0, 0.04, 0), new Vec3(0, 1, 0),
                    size, 0.05, 64, RIM, 0.35 * attune * p, f.now * 0.01, 8);
            // The opening ring fades linearly to zero by tick 16, so it ends without a pop.
            if (t < 16) // the spreading ring while the field opens
                ArtsGeometry.ring(v, m, base.add(0, 0.05, 0), new Vec3(0, 1, 0),
                        r * (0.3 + 0.85 * ArtsGeometry.easeOut(t / 14.0)), 0.12, 64,
                        SHELL, 0.5 * (1 - t / 16.0) * p, -f.now * 0.02, 6);
        }
    }
}
