/*
 * Wraps the per-entity distance test inside EntityRenderer.shouldRender. An entity that test
 * rejects can still be drawn if ScentClient.inReach accepts it at the same camera coordinates.
 */
package dev.arcana.magic.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.arcana.util.Guard;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** Lets scent-tracked entities within scent reach render even where the stock distance check
 *  would cull them. */
@Mixin(net.minecraft.client.renderer.entity.EntityRenderer.class) public abstract class ScentRangeMixin {
    @WrapOperation(method = "shouldRender",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/entity/Entity;shouldRender(DDD)Z"))
    private boolean arcana$scentRange(net.minecraft.world.entity.Entity entity,
                                      double x, double y, double z, Operation<Boolean> original) {
        // The stock test runs first, and the scent check is consulted only for entities it
        // rejects, so this hook can add entities to render but never remove one.
        if (original.call(entity, x, y, z)) return true;
        try {
            return Guard.enter("Wild Shape (scent)")
                    && dev.arcana.magic.client.ScentClient.INSTANCE.inReach(entity, x, y, z);
        } catch (Throwable failed) {
            // On failure the stock rejection stands.
            Guard.caught("Wild Shape (scent)", failed);
            return false;
        }
    }
}
