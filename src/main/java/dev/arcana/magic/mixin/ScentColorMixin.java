/*
 * Wraps the team-colour lookup that renderLevel makes for each entity, so ScentClient can supply a
 * scent outline colour in its place.
 */
package dev.arcana.magic.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.arcana.util.Guard;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** Gives scent-tracked entities their scent outline colour instead of their team colour; every
 *  other entity keeps the original call's result. */
@Mixin(net.minecraft.client.renderer.LevelRenderer.class) public abstract class ScentColorMixin {
    @WrapOperation(method = "renderLevel",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/Entity;getTeamColor()I"))
    private int arcana$scentColor(net.minecraft.world.entity.Entity entity,
                                  Operation<Integer> original) {
        // -1 means no scent colour. It stays -1 when Guard.enter refuses, when outline returns -1
        // or when outline throws, and each of those cases falls through to the original
        // team-colour call.
        int scent = -1;
        try {
            if (Guard.enter("Wild Shape (scent)"))
                scent = dev.arcana.magic.client.ScentClient.INSTANCE.outline(entity);
        } catch (Throwable failed) { Guard.caught("Wild Shape (scent)", failed); }
        return scent != -1 ? scent : original.call(entity);
    }
}
