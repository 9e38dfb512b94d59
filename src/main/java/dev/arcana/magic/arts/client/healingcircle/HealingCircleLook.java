/*
 * Draws the Healing Circle spell's visuals in three phases chosen from the frame: the shared
 * charge effect while charging, a ground circle for part 1, and a rising mend for part 2. passes()
 * picks the render passes for the current phase, and draw() is then called for each pass and
 * routes to the matching phase method, which checks the pass number to decide which layer to emit.
 * Each phase method builds its shapes from the frame's time, seed, presence and target size.
 */
package dev.arcana.magic.arts.client.healingcircle;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.magic.arts.client.ArtsCharge;
import dev.arcana.magic.arts.client.ArtsFrame;
import dev.arcana.magic.arts.client.ArtsGeometry;
import dev.arcana.magic.arts.client.ArtsLook;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Healing Circle's look: the shared charge effect while charging, then a ground circle with a
 * breathing ring and rising motes, and finally a ring climbing the healed target with a few motes.
 */
public final class HealingCircleLook implements ArtsLook {

    private static final int CORE = 0xF6FFE6; // pale restorative apex
    private static final int GREEN = 0x8CFFB4; // restoration
    private static final int GOLD = 0xFFE7A0; // solar warmth
    private static final int DEEP = 0x2E7A4C;

    private static final net.minecraft.world.phys.Vec3 UP = new net.minecraft.world.phys.Vec3(0, 1, 0);

    @Override
    public int passes(ArtsFrame frame) {
        if (frame.charging()) return ArtsCharge.PASSES;
        // Part 1 uses passes 15 (ground discs), 14 (ring) and 13 (motes); part 2 uses only the
        // ring and mote passes; any other part draws nothing.
        if (frame.part() == 1) return ArtsGeometry.mask(15, 14, 13); // ground bloom + ring + motes
        if (frame.part() == 2) return ArtsGeometry.mask(14, 13); // rising ring + climbing motes
        return 0;
    }

    @Override
    public int fade() {
        return 20;
    }

    @Override
    public void draw(int pass, VertexConsumer consumer, Matrix4f pose, ArtsFrame frame) {
        if (frame.charging()) {
            ArtsCharge.draw(pass, consumer, pose, frame, GREEN, DEEP);
            return;
        }
        if (frame.part() == 1) {
            circle(pass, consumer, pose, frame);
        } else if (frame.part() == 2) {
            heal(pass, consumer, pose, frame);
        }
    }

    /** Part 1 — the circle opens out on the ground around the target, or the origin without one. */
    private static void circle(int pass, VertexConsumer consumer, Matrix4f pose, ArtsFrame frame) {
        // Without a target, the circle is centred on the effect's origin.
        Vec3 center = frame.target != null ? frame.body : frame.origin;
        double open = ArtsGeometry.easeOut(Math.max(0, frame.age) / 10.0);
        double show = frame.presence;
        // The radius opens from 30% to 100% of the effect radius as open goes from 0 to 1, so a
        // radius of 5 starts near 1.5.
        double radius = frame.e.radius() * (0.30 + 0.70 * open);
        // Skips drawing when the circle is nearly invisible or too small.
        if (show <= 0.01 || radius <= 0.1) return;
        int seed = frame.seed();
        if (pass == 15) {
            // Ground bloom + rim halo
            Vec3 ground = frame.world(center);
            // The two discs sit at slightly different heights and spin in opposite directions at
            // different speeds.
            ArtsGeometry.groundDisc(consumer, pose, frame.camera, ground.add(0, 0.02, 0),
                radius, frame.now * 0.012, GREEN, 0.50 * show);
            ArtsGeometry.groundDisc(consumer, pose, frame.camera, ground.add(0, 0.04, 0),
                radius * 0.55, -frame.now * 0.02, GOLD, 0.35 * show);
        } else if (pass == 14) {
            // Ring: breathes over time, sinks as the rite ends
            double strength = 0.85 + 0.15 * Math.sin(frame.now * 0.08); // slow breathing pulse
            // strength swings between 0.70 and 1.0, so the wall height stays between about 0.555
            // and 0.60 before the ending shrinks it.
            double wall = 0.45 + 0.15 * strength;
            // While the rite ends, the wall shrinks in step with endProgress and reaches zero when
            // it reaches 1.
            double contract = frame.ending ? 1.0 - frame.endProgress : 1.0;
            wall *= contract;
            // About 8 segments per block of radius, kept between 24 and 96; a radius of 5 gives
            // 40.
            int seg = (int) Math.clamp(radius * 8, 24, 96);
            ArtsGeometry.band(consumer, pose, center.add(0, 0.02, 0), UP, radius,
                wall, seg, GREEN, 0.32 * show, frame.now * 0.02, Math.max(3, Math.round(radius)), frame.now * 0.01);
            ArtsGeometry.ring(consumer, pose, center.add(0, 0.05, 0), UP, radius,
                0.16, seg, CORE, 0.55 * show * strength, frame.now * 0.03, Math.max(3, Math.round(radius)));
        } else if (pass == 13) {
            // Quiet curling motes inside the ring
            int motes = (int) Math.clamp(radius * 4, 12, 40);
            for (int m = 0; m < motes; m++) {
                // Each mote loops over 40 to 80 ticks, and its phase offsets the loop so motes do
                // not rise together.
                double life = 40 + 40 * ArtsGeometry.hash(seed, m);
                double phase = ArtsGeometry.hash(seed, m + 100);
                double u = ((frame.now + life * phase) % life) / life;
                double angle = ArtsGeometry.hash(seed, m + 200) * Math.PI * 2;
                // The square root spreads motes evenly over the disc's area instead of crowding
                // them at the centre.
                double spread = radius * Math.sqrt(ArtsGeometry.hash(seed, m + 300));
                Vec3 mote = center.add(
                    Math.cos(angle) * spread + 0.15 * Math.sin(u * 6 + m),
                    1.7 * u,
                    Math.sin(angle) * spread + 0.15 * Math.cos(u * 5 + m));
                // sin(u·π) makes each mote fade in and fade out at the ends of its loop; every
                // fourth mote is gold.
                ArtsGeometry.glow(consumer, pose, frame.rotation, mote,
                    0.05 + 0.05 * ArtsGeometry.hash(seed, m + 400),
                    m % 4 == 0 ? GOLD : CORE,
                    0.75 * Math.sin(u * Math.PI) * show);
            }
        }
    }

    /** Part 2 — the mend: a green ring rising up the target and a few motes climbing beside it. */
    private static void heal(int pass, VertexConsumer consumer, Matrix4f pose, ArtsFrame frame) {
        double t = Math.max(0, frame.age);
        Vec3 feet = frame.target != null ? frame.body : frame.origin;
        double height = frame.targetHeight;
        double width = frame.targetWidth;
        // A target 0.6 wide gives a ring radius of 0.6.
        double halo = width * 0.5 + 0.3;
        // The effect is dimmed to a quarter of its strength when seen from the caster's own view.
        double repose = frame.presence * (frame.ownView() ? 0.25 : 1.0);
        if (pass == 14) {
            double u = t / 12.0;
            // The rising ring lasts only 12 ticks of age.
            if (u >= 1.0) return;
            double rise = ArtsGeometry.easeOut(u);
            // The ring fades in over the first 2 ticks and fades out over the last 30% of its
            // climb.
            double fade = ArtsGeometry.smooth(t / 2.0) * (1.0 - ArtsGeometry.smooth((u - 0.7) / 0.3));
            ArtsGeometry.ring(consumer, pose, feet.add(0, height * rise + 0.05, 0), UP,
                halo * (1.0 - 0.2 * u), 0.08, 32, GREEN, 0.8 * fade * repose, frame.now * 0.03, 3);
        } else if (pass == 13) {
            int seed = frame.seed();
            for (int i = 0; i < 6; i++) {
                // Each mote starts after a delay of up to 2 ticks and lasts 10 to 14 ticks, and it
                // is skipped outside that window.
                double u = (t - 2.0 * ArtsGeometry.hash(seed, i)) / (10.0 + 4.0 * ArtsGeometry.hash(seed, i + 10));
                if (u <= 0 || u >= 1) continue;
                double angle = ArtsGeometry.hash(seed, i + 20) * Math.PI * 2;
                Vec3 mote = feet.add(Math.cos(angle) * halo, height * (0.3 + 0.7 * u), Math.sin(angle) * halo);
                ArtsGeometry.glow(consumer, pose, frame.rotation, mote, 0.07, i % 2 == 0 ? GOLD : CORE,
                    0.85 * Math.sin(u * Math.PI) * repose);
            }
        }
    }
}
