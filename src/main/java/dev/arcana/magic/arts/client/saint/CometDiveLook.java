/*
 * Draws only the charge-up through ArtsCharge; once charging is over, everything else is photons,
 * poses and screen shake. Part 0 rides the target: it works out the direction of motion from the
 * last position stored per effect id, and shows a body and trail pointed that way. It holds a soar
 * pose, then a dive pose. Part 1 plays the launch and part 2 plays the impact, each once per
 * effect id with a shake. Ending in part 0 clears the stored position and releases the pose.
 */
package dev.arcana.magic.arts.client.saint;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.magic.arts.client.ArtsCharge;
import dev.arcana.magic.arts.client.ArtsFrame;
import dev.arcana.magic.arts.client.ArtsLook;
import dev.arcana.magic.arts.client.ArtsPhoton;
import dev.arcana.magic.arts.client.ArtsPoses;
import dev.arcana.magic.arts.client.ArtsShake;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/** Comet Dive: a comet body and trail riding on the target, with launch and impact bursts. */
public final class CometDiveLook implements ArtsLook {

    private static final int FIRE = 0xFFA040;
    private static final int DARK = 0x2A0C04;

    /**
     * Last body position for each effect id, shared by all comet effects. An entry is removed only
     * when part 0 runs while the effect is ending.
     */
    private static final Map<UUID, Vec3> LAST = new HashMap<>();

    @Override
    public int passes(ArtsFrame frame) {
        return frame.charging() ? ArtsCharge.PASSES : 0;
    }

    @Override
    public void draw(int pass, VertexConsumer buffer, Matrix4f pose, ArtsFrame frame) {
        if (frame.charging()) ArtsCharge.draw(pass, buffer, pose, frame, FIRE, DARK);
    }

    @Override
    public void frame(ArtsFrame frame) {
        if (frame.charging()) return;
        UUID id = frame.e.id();
        switch (frame.part()) {
            case 0 -> {
                if (frame.target == null) return;
                // The body is placed at half the target's height, around its middle.
                Vec3 pos = frame.world(frame.body).add(0.0, frame.targetHeight * 0.5, 0.0);
                // put stores this frame's position and returns the previous one. The first frame,
                // or a move shorter than 0.01 (squared distance under 1.0e-4), falls back to
                // straight up so the direction is never a zero vector.
                Vec3 prev = LAST.put(id, pos);
                Vec3 flow = prev == null || prev.distanceToSqr(pos) < 1.0e-4
                        ? new Vec3(0.0, 1.0, 0.0)
                        : pos.subtract(prev);
                // Between age 11 and 18 the body shrinks to 0.7 and the trail is paused.
                boolean rising = frame.age >= 11.0 && frame.age < 18.0;
                // While ending, the stored position and pose are cleared first, and break skips
                // the body, trail and pose calls.
                if (frame.ending) {
                    LAST.remove(id);
                    ArtsPoses.release(id);
                    break;
                }
                // The body is hidden only when the target is the camera entity in first person, so
                // it does not fill that player's view.
                if (!ownFirstPerson(frame.target)) {
                    ArtsPhoton.follow(id, "body", "arcana:saint_comet_body", pos,
                            ArtsPhoton.along(flow), rising ? 0.7f : 1.0f, frame.presence);
                }
                if (!rising) {
                    ArtsPhoton.trail(id, "trail", "arcana:saint_comet_trail", pos,
                            ArtsPhoton.along(flow), 1.0f);
                }
                // The pose switches from soar to dive at age 18, when the rising window closes.
                if (frame.age < 18.0) ArtsPoses.hold(frame.target, id, "arcana:comet_soar");
                else ArtsPoses.hold(frame.target, id, "arcana:comet_dive");
            }
            case 1 -> {
                if (ArtsPhoton.played(id, "launch")) return;
                Vec3 at = frame.world(frame.origin);
                ArtsPhoton.once(id, "launch", "arcana:saint_comet_launch", at, null, 1.0f);
                ArtsShake.add(at, 1.0f, 14.0, 12);
            }
            case 2 -> {
                if (ArtsPhoton.played(id, "impact")) return;
                Vec3 at = frame.world(frame.origin);
                float radius = (float) frame.e.radius();
                ArtsPhoton.once(id, "impact", "arcana:saint_comet_impact", at, null, radius / 4.5f);
                // The extra fireball is skipped when the caster is the camera entity.
                if (frame.owner != Minecraft.getInstance().getCameraEntity()) {
                    ArtsPhoton.once(id, "fireball", "arcana:saint_exodus_blast", at, null, radius / 5.0f);
                }
                // Shake grows with radius. For example, radius 5 gives 2.8 and 40.0 for the first
                // two values.
                ArtsShake.add(at, 1.8f + radius * 0.20f, radius * 8.0f, 30);
            }
            default -> {
            }
        }
    }

    /**
     * True only when the target is the camera entity and the camera is in first person.
     */
    private static boolean ownFirstPerson(Entity target) {
        Minecraft mc = Minecraft.getInstance();
        return target == mc.getCameraEntity() && mc.options.getCameraType().isFirstPerson();
    }

    @Override
    public int fade() {
        return 8;
    }
}
