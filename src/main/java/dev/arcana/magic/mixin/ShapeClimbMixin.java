/*
 * Hooks the head of LivingEntity.onClimbable and forces true for a qualifying player; in every
 * other case the stock climbable check runs unchanged.
 */
package dev.arcana.magic.mixin;

import dev.arcana.util.Guard;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Players in a climbing wild shape scale walls like ladders while pressed against them. */
@Mixin(net.minecraft.world.entity.LivingEntity.class) public abstract class ShapeClimbMixin {
    @Inject(method = "onClimbable", at = @At("HEAD"), cancellable = true)
    private void arcana$shapeClimb(CallbackInfoReturnable<Boolean> cir) {
        // The cheap checks come first: non-players, players not colliding horizontally and
        // spectators return before any Wild Shape guard or lookup.
        if (!((Object) this instanceof net.minecraft.world.entity.player.Player player)
                || !player.horizontalCollision || player.isSpectator()) return;
        try {
            // current(player) is queried only after shaped(player) is true.
            if (Guard.enter("Wild Shape")
                    && dev.arcana.magic.server.WildShape.shaped(player)
                    && dev.arcana.magic.server.WildShape.current(player).climbs())
                cir.setReturnValue(true);
        } catch (Throwable failed) { Guard.caught("Wild Shape", failed); }
    }
}
