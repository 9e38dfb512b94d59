package dev.arcana.magic.arts.client.advanced;

import dev.arcana.magic.arts.client.ArtsFrame;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Finds points on the caster's body in render space — the hands, the head, the feet, the forward
 * line — so the advanced looks can seat effects on the caster rather than on the ground below.
 *
 * <p>In first person the hand is placed relative to the eye and the view direction; in third person it
 * is placed at a fixed height above the feet, offset along the body's horizontal facing. Every point is
 * returned relative to the frame's camera position.
 */
public final class CastBody {

    private CastBody() {}

    /** {@code true} when {@code owner} is the camera entity and the camera is in first person. */
    public static boolean firstPerson(Entity owner) {
        Minecraft mc = Minecraft.getInstance();
        return owner == mc.getCameraEntity() && mc.options.getCameraType().isFirstPerson();
    }

    /**
     * A point at {@code owner}'s right or left hand, in render space. First person follows the view;
     * third person follows the body's facing.
     */
    public static Vec3 hand(ArtsFrame f, Entity owner, boolean right) {
        Vec3 up = new Vec3(0, 1, 0);
        double side = right ? 1.0 : -1.0;
        if (firstPerson(owner)) {
            Vec3 look = owner.getViewVector(f.partial);
            // A look that points straight up or down gives a zero cross product, so a fixed right
            // vector is used instead.
            Vec3 r = look.cross(up);
            r = r.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : r.normalize();
            Vec3 camUp = r.cross(look).normalize();
            // Out to the hand, slightly forward, slightly down — where the item sits in the shot.
            return owner.getEyePosition(f.partial)
                    .add(look.scale(0.6))
                    .add(r.scale(0.36 * side))
                    .add(camUp.scale(-0.3))
                    .subtract(f.camera);
        }
        Vec3 fwd = forward(f, owner);
        // This rotates the forward vector 90 degrees in the horizontal plane. Facing (0,0,1) gives
        // right (-1,0,0).
        Vec3 r = new Vec3(-fwd.z, 0, fwd.x); // horizontal right of the body
        return owner.getPosition(f.partial).add(0, 1.05, 0)
                .add(r.scale(0.38 * side)).add(fwd.scale(0.28)).subtract(f.camera);
    }

    /** A point at the caster's eyes, in render space. */
    public static Vec3 head(ArtsFrame f, Entity owner) {
        return owner.getEyePosition(f.partial).subtract(f.camera);
    }

    /** The caster's feet, in render space. */
    public static Vec3 feet(ArtsFrame f, Entity owner) {
        return owner.getPosition(f.partial).subtract(f.camera);
    }

    /** The horizontal direction the caster's body is facing. */
    public static Vec3 forward(ArtsFrame f, Entity owner) {
        // Living entities use the interpolated body yaw so the hands follow the torso. Other
        // entities fall back to the view yaw.
        float body = owner instanceof LivingEntity l
                ? Mth.rotLerp(f.partial, l.yBodyRotO, l.yBodyRot)
                : owner.getViewYRot(f.partial);
        double yaw = Math.toRadians(body);
        // For Minecraft yaw in degrees, yaw 0 faces +Z and yaw 90 faces -X.
        return new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
    }
}
