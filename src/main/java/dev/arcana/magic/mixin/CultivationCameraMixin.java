/*
 * Overrides the camera after each Camera.setup call when CultivationClient.camera returns a Shot
 * for the partial tick, applying its angles and position and marking the view detached. Any
 * exception goes to Guard.caught instead of escaping Camera.setup.
 */
package dev.arcana.magic.mixin;

import dev.arcana.magic.cultivation.client.CultivationClient;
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
public abstract class CultivationCameraMixin {

    @Shadow
    private boolean detached;

    @Shadow
    protected abstract void setPosition(Vec3 at);

    @Shadow
    protected abstract void setRotation(float yaw, float pitch);

    @Inject(method = "setup", at = @At("TAIL"))
    private void arcana$cultivation(BlockGetter level, Entity entity, boolean detachedCamera,
            boolean mirrored, float partial, CallbackInfo ci) {
        // A throw leaves the camera with whatever it already held, and the catch keeps the failure
        // out of frame rendering.
        try {
            CultivationClient.Shot shot = CultivationClient.camera(partial);
            if (shot == null) {
                return;
            }
            setRotation(shot.yaw(), shot.pitch());
            setPosition(shot.pos());
            // This holds only for the current frame, because setup reassigns detached from its
            // argument on the next call.
            detached = true;
        } catch (Throwable t) {
            Guard.caught("Cultivation Chamber (view)", t);
        }
    }
}
