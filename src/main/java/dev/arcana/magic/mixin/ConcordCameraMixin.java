/*
 * Replaces the camera pose after each Camera.setup call: the vanilla position and angles go to
 * ConcordClient.camera as a Shot, and a non-null Shot it returns becomes the new rotation and
 * position, with the camera marked detached.
 */
package dev.arcana.magic.mixin;

import dev.arcana.magic.arts.client.newspells.ConcordClient;

import net.minecraft.client.Camera;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Priority 900 is below Mixin's default of 1000, so this mixin is applied before default-priority
 * mixins on Camera.
 */
@Mixin(value = Camera.class, priority = 900)
public abstract class ConcordCameraMixin {

    @Shadow
    private boolean detached;

    @Shadow
    protected abstract void setPosition(Vec3 at);

    @Shadow
    protected abstract void setRotation(float yaw, float pitch);

    @Shadow
    public abstract Vec3 getPosition();

    @Shadow
    public abstract float getYRot();

    @Shadow
    public abstract float getXRot();

    @Inject(method = "setup", at = @At("TAIL"))
    private void concordCamera(BlockGetter level, Entity entity, boolean thirdPerson,
            boolean mirrored, float partial, CallbackInfo ci) {
        ConcordClient.Shot shot = ConcordClient.camera(partial,
                new ConcordClient.Shot(getPosition(), getYRot(), getXRot()));
        if (shot == null) {
            return;
        }
        setRotation(shot.yaw(), shot.pitch());
        setPosition(shot.at());
        // Setup reassigns detached from its argument on every call, so this override lasts one
        // frame and has to be repeated each frame.
        detached = true;
    }
}
