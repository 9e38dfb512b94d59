/*
 * Draws the charge-up through ArtsCharge, then drives photons and shakes for three parts. Part 0
 * moves a rift head, and at tier 2 or more a magma trail, along the flight path, snapped to a
 * ground height and turned to the effect's horizontal heading. Part 1 plays a stomp with shake at
 * the origin and part 2 an end burst with shake, each once per effect id.
 */
package dev.arcana.magic.arts.client.saint;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.magic.arts.client.ArtsCharge;
import dev.arcana.magic.arts.client.ArtsFrame;
import dev.arcana.magic.arts.client.ArtsGeometry;
import dev.arcana.magic.arts.client.ArtsLook;
import dev.arcana.magic.arts.client.ArtsPhoton;
import dev.arcana.magic.arts.client.ArtsShake;

import java.util.UUID;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

/** Fault Line: a rift head running along the ground, with stomp and end bursts. */
public final class FaultLineLook implements ArtsLook {

    private static final int EARTH = 0xC8B49A;
    private static final int DARK = 0x201810;

    @Override
    public int passes(ArtsFrame frame) {
        return frame.charging() ? ArtsCharge.PASSES : 0;
    }

    @Override
    public void draw(int pass, VertexConsumer buffer, Matrix4f pose, ArtsFrame frame) {
        if (frame.charging()) ArtsCharge.draw(pass, buffer, pose, frame, EARTH, DARK);
    }

    @Override
    public void frame(ArtsFrame frame) {
        if (frame.charging()) return;
        UUID id = frame.e.id();
        switch (frame.part()) {
            case 0 -> {
                Vec3 run = frame.world(frame.flight());
                // The height passed to ground is 1.2 below the flight point, and its result
                // becomes the foot's y, so the head follows the terrain rather than the flight
                // height.
                double top = ArtsGeometry.ground(run.x, run.y - 1.2, run.z);
                Vec3 foot = new Vec3(run.x, top, run.z);
                Vec3 v = frame.e.vector();
                // The yaw comes from atan2 of the vector's x and z, so only the horizontal heading
                // turns the effect; vertical tilt is ignored.
                var facing = new Quaternionf().rotateY((float) Math.atan2(v.x, v.z));
                ArtsPhoton.trail(id, "head", "arcana:saint_fault_head", foot, facing, 1.0f);
                // The magma layer is added only from tier 2 up.
                if (frame.e.tier() >= 2) {
                    ArtsPhoton.trail(id, "magma", "arcana:saint_fault_magma", foot, facing, 1.0f);
                }
            }
            case 1 -> {
                if (ArtsPhoton.played(id, "stomp")) return;
                Vec3 at = frame.world(frame.origin);
                Vec3 v = frame.e.vector();
                var facing = new Quaternionf().rotateY((float) Math.atan2(v.x, v.z));
                // The stomp uses the same yaw as the head, so it faces the direction of the run.
                ArtsPhoton.once(id, "stomp", "arcana:saint_fault_stomp", at, facing, 1.0f);
                ArtsShake.add(at, 1.1f, 16.0, 14);
            }
            case 2 -> {
                if (ArtsPhoton.played(id, "end")) return;
                Vec3 at = frame.world(frame.origin);
                ArtsPhoton.once(id, "end", "arcana:saint_fault_end", at, null, 1.0f);
                ArtsShake.add(at, 0.9f, 14.0, 12);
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
