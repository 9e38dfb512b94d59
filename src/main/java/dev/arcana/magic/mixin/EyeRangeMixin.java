/*
 * Widens entity render culling. The vanilla distance test inside EntityRenderer.shouldRender still
 * runs first, and EyeClient.inReach is asked only when that test rejects the entity. The rest of
 * shouldRender, such as the frustum test, still runs afterwards.
 */
package dev.arcana.magic.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.arcana.magic.eyes.client.EyeClient;
import dev.arcana.util.Guard;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(EntityRenderer.class)
public abstract class EyeRangeMixin {

    @WrapOperation(method = "shouldRender",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/entity/Entity;shouldRender(DDD)Z"))
    private boolean arcana$eyeRange(Entity entity, double x, double y, double z,
            Operation<Boolean> original) {
        if (original.call(entity, x, y, z)) {
            return true;
        }
        // A throw counts as out of reach, which matches the answer the vanilla test already gave.
        try {
            return EyeClient.inReach(entity);
        } catch (Throwable t) {
            Guard.caught("Demon Eyes (effects)", t);
            return false;
        }
    }
}
