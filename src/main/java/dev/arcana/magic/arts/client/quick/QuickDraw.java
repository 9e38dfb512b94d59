package dev.arcana.magic.arts.client.quick;

import dev.arcana.magic.arts.client.ArtsFrame;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** Shared drawing helpers for the quick looks. */
final class QuickDraw {
    private QuickDraw() {}

    /** True when the owner is the camera entity and the camera is in first person. */
    static boolean firstPerson(Entity owner) {
        Minecraft mc = Minecraft.getInstance();
        return owner != null && owner == mc.getCameraEntity()
                && mc.options.getCameraType().isFirstPerson();
    }

    /** Fade by distance from the camera: zero within {@code near} blocks, rising to full by
     *  {@code near + over} blocks. */
    static double nearFade(Vec3 relative, double near, double over) {
        // For example, with near 1.3 and over 2.0, a point 2.3 blocks away gives 0.5.
        return Math.clamp((relative.length() - near) / over, 0.0, 1.0);
    }

    /**
     * The caster's hand as a camera-relative point: in first person a spot in front of the eyes,
     * to the right and below; otherwise at the caster's side.
     */
    static Vec3 hand(ArtsFrame f, Entity owner) {
        Minecraft mc = Minecraft.getInstance();
        Vec3 worldUp = new Vec3(0, 1, 0);
        if (owner == mc.getCameraEntity() && mc.options.getCameraType().isFirstPerson()) {
            Vec3 look = owner.getViewVector(f.partial);
            Vec3 right = look.cross(worldUp);
            // Looking straight up or down makes the cross product vanish, so +X is used as the
            // right vector instead.
            right = right.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : right.normalize();
            Vec3 camUp = right.cross(look).normalize();
            return owner.getEyePosition(f.partial).add(look.scale(0.6)).add(right.scale(0.36))
                    .add(camUp.scale(-0.30)).subtract(f.camera);
        }
        // third person: at the hand's side, roughly waist-chest high
        float body = owner instanceof LivingEntity l
                ? Mth.rotLerp(f.partial, l.yBodyRotO, l.yBodyRot) : owner.getViewYRot(f.partial);
        double yaw = Math.toRadians(body);
        // This is forward from yaw in this game's convention, where yaw 0 faces +Z.
        Vec3 fwd = new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
        Vec3 right = new Vec3(-fwd.z, 0, fwd.x);
        return owner.getPosition(f.partial).add(0, 1.3, 0).add(right.scale(0.38)).add(fwd.scale(0.45))
                .subtract(f.camera);
    }
}
