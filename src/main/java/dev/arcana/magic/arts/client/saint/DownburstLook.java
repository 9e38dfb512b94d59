/*
 * Draws only the charge-up through ArtsCharge, then drives photons and shakes for two parts. Part
 * 0 shows a spinning vortex at the origin and a mark at the first point. At age 16 the mark stops
 * and a slam plays once on that point, with a shake; the vortex lasts until age 24. Part 1 runs a
 * twister trail while not ending, and a rebound shake once per effect id.
 */
package dev.arcana.magic.arts.client.saint;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.magic.arts.client.ArtsCharge;
import dev.arcana.magic.arts.client.ArtsFrame;
import dev.arcana.magic.arts.client.ArtsLook;
import dev.arcana.magic.arts.client.ArtsPhoton;
import dev.arcana.magic.arts.client.ArtsShake;

import java.util.UUID;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/** Downburst: a vortex overhead that slams down on a marked spot, then a twister. */
public final class DownburstLook implements ArtsLook {

    private static final int WIND = 0xE8F0F4;
    private static final int DARK = 0x1C2228;

    @Override
    public int passes(ArtsFrame frame) {
        return frame.charging() ? ArtsCharge.PASSES : 0;
    }

    @Override
    public void draw(int pass, VertexConsumer buffer, Matrix4f pose, ArtsFrame frame) {
        if (frame.charging()) ArtsCharge.draw(pass, buffer, pose, frame, WIND, DARK);
    }

    @Override
    public void frame(ArtsFrame frame) {
        if (frame.charging()) return;
        UUID id = frame.e.id();
        switch (frame.part()) {
            case 0 -> {
                // Without a target point, part 0 shows nothing at all, including the slam.
                if (frame.e.points().isEmpty()) return;
                Vec3 above = frame.world(frame.origin);
                Vec3 at = frame.e.points().get(0);
                if (!frame.ending && frame.age < 24.0) {
                    // Spin starts at 0.35 and reaches 1 at about age 10.4.
                    float spin = (float) Math.min(1.0, 0.35 + frame.age / 16.0);
                    ArtsPhoton.follow(id, "vortex", "arcana:saint_downburst_vortex", above, null, spin, frame.presence);
                }
                // The mark ends at the same age, 16, at which the slam fires, so the mark hands
                // off to the impact.
                if (!frame.ending && frame.age < 16.0) {
                    ArtsPhoton.follow(id, "mark", "arcana:saint_downburst_mark", at, null, 1.0f, frame.presence);
                }
                // The played guard keeps the slam and its shake to a single play even though every
                // frame from age 16 passes the age test.
                if (frame.age >= 16.0 && !ArtsPhoton.played(id, "slam")) {
                    ArtsPhoton.once(id, "slam", "arcana:saint_downburst_slam", at, null, 1.0f);
                    ArtsShake.add(at, 1.6f, 22.0, 24);
                }
            }
            case 1 -> {
                if (!frame.ending) {
                    ArtsPhoton.trail(id, "twister", "arcana:saint_downburst_twister",
                            frame.world(frame.origin), null, 1.0f);
                }
                // mark records the key without spawning anything, so this shake runs only once per
                // effect id.
                if (!ArtsPhoton.played(id, "rebound")) {
                    ArtsPhoton.mark(id, "rebound");
                    ArtsShake.add(frame.world(frame.origin), 1.1f, 18.0, 16);
                }
            }
            default -> {
            }
        }
    }

    @Override
    public int fade() {
        return 10;
    }
}
