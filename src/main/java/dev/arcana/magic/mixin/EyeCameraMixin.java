/*
 * Moves the camera to a position from EyeSight.place after each Camera.setup call and marks it
 * detached; the rotation stays as vanilla set it. Guard.enter can skip the whole step, and any
 * exception goes to Guard.caught so the vanilla camera stays in use.
 */
package dev.arcana.magic.mixin;

import dev.arcana.magic.eyes.client.EyeSight;
import dev.arcana.util.Guard;

import net.minecraft.client.Camera;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Camera.class)
public abstract class EyeCameraMixin {

    @Shadow
    private boolean detached;

    @Shadow
    protected abstract void setPosition(Vec3 at);

    @Inject(method = "setup", at = @At("TAIL"))
    private void arcana$clairvoyance(BlockGetter level, Entity entity, boolean detachedCamera,
            boolean mirrored, float partial, CallbackInfo ci) {
        try {
            if (!Guard.enter("Demon Eyes (effects)")) {
                return;
            }
            // place receives the camera after vanilla setup has finished, so it can read the
            // vanilla pose; a null result means no override.
            Vec3 at = EyeSight.place((Camera) (Object) this, level, entity, partial);
            if (at != null) {
                setPosition(at);
                detached = true;
            }
        } catch (Throwable t) {
            Guard.caught("Demon Eyes (effects)", t);
        }
    }
}
