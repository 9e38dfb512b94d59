/*
 * Vets Entity.changeDimension before it runs. The transition's target level and arrival position
 * go to ShieldTravel.check, and a refusal makes changeDimension return null without running the
 * stock transfer.
 */
package dev.arcana.magic.mixin;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.portal.DimensionTransition;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Cancels dimension changes whose destination fails the shield travel check. */
@Mixin(Entity.class) abstract class ShieldEntityTeleportMixin {
    @Inject(method = "changeDimension", at = @At("HEAD"), cancellable = true)
    private void arcana$checkedPassengers(DimensionTransition transition,
                                          CallbackInfoReturnable<Entity> cir) {
        net.minecraft.world.phys.Vec3 arrival = transition.pos();
        // Callers of changeDimension therefore receive null when the shield check refuses the
        // destination.
        if (!dev.arcana.magic.shield.ShieldTravel.check((Entity) (Object) this,
                transition.newLevel(), arrival.x, arrival.y, arrival.z))
            cir.setReturnValue(null);
    }
}
