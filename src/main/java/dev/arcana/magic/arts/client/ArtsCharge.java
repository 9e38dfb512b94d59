/*
 * Draws a held spell charge: a spinning ground disc under the caster's feet, seven motes rising
 * around them and a glow at the hands. Every part fades with the frame's presence.
 */
package dev.arcana.magic.arts.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * The cast's beginning held: a disc on the ground and motes rising to a glow at the hands. Draws in passes 9 and 15
 * (the ground disc, in the body and the main tint) and 13 (motes and hand glow).
 */
public final class ArtsCharge {
    /**
     * Only these three passes draw anything; any other pass falls through.
     */
    public static final int PASSES = ArtsGeometry.mask(9, 15, 13);

    public static void draw(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f, int rgb, int body) {
        double s = f.presence;
        if (s <= 0.004) return;
        double t = f.age;
        double grow = ArtsGeometry.backOut(t / 10);
        // The disc grows in over the first 10 ticks of age, and while ending swells up to 0.35
        // further.
        double radius = 1.25 * grow + (f.ending ? 0.35 * ArtsGeometry.easeOut(f.endProgress) : 0);
        Vec3 feet = f.body;
        Vec3 world = feet.add(f.camera);

        if (pass == 9) {
            ArtsGeometry.groundDisc(v, m, f.camera, world, radius, t * 0.02, body, 0.5 * s);
        } else if (pass == 15) {
            ArtsGeometry.groundDisc(v, m, f.camera, world, radius, t * 0.02, rgb, 0.85 * s);
        } else if (pass == 13) {
            int seed = f.seed();
            for (int i = 0; i < 7; i++) {
                // Each mote cycles its life from 0 to 1 at its own hashed speed and phase,
                // climbing 2.1 blocks; sin(life·π) fades it in and out, brightest halfway up.
                double life = (t * (0.025 + 0.02 * ArtsGeometry.hash(seed, i)) + ArtsGeometry.hash(seed, i + 9)) % 1;
                double ang = 2 * Math.PI * ArtsGeometry.hash(seed, i + 20) + t * 0.01 * (ArtsGeometry.hash(seed, i + 30) - 0.5);
                double r = 0.5 + 0.7 * ArtsGeometry.hash(seed, i + 40);
                Vec3 at = feet.add(Math.cos(ang) * r, 0.1 + life * 2.1, Math.sin(ang) * r);
                ArtsGeometry.glow(v, m, f.rotation, at, 0.05 + 0.05 * ArtsGeometry.hash(seed, i + 50), rgb, s * Math.sin(life * Math.PI) * 0.8);
            }
            // Hands sit at 72% of the target height, 0.45 forward along the horizontal look.
            Vec3 hands = feet.add(0, f.targetHeight * 0.72, 0).add(lookFlat(f).scale(0.45));
            ArtsGeometry.glow(v, m, f.rotation, hands, 0.25 + 0.15 * ArtsGeometry.smooth(t / 20), rgb, s * 0.45);
        }
    }

    private static Vec3 lookFlat(ArtsFrame f) {
        Vec3 look = f.e.vector();
        Vec3 flat = new Vec3(look.x, 0, look.z);
        // Looking straight up or down leaves no horizontal direction, so +z stands in.
        return flat.lengthSqr() < 1e-6 ? new Vec3(0, 0, 1) : flat.normalize();
    }

    private ArtsCharge() {}
}
