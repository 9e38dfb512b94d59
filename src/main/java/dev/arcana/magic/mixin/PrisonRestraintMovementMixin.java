/*
 * Cancels Entity.move on the server for any entity that PrisonCapture reports as restrained, so
 * that call never changes its position there.
 */
package dev.arcana.magic.mixin;

import dev.arcana.magic.prison.PrisonCapture;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Restrained entities do not move on the server. */
@Mixin(Entity.class)
public abstract class PrisonRestraintMovementMixin {

	@Inject(method = "move", at = @At("HEAD"), cancellable = true)
	private void arcana$holdPrisonGrasp(CallbackInfo ci) {
		Entity entity = (Entity) (Object) this;
		// The isClientSide check keeps the hold to the server's copy of the entity, so client-side
		// move calls run as usual.
		if (!entity.level().isClientSide && PrisonCapture.restrained(entity)) {
			ci.cancel();
		}
	}
}
