/*
 * Makes shouldDiscardEntity answer false, before the vanilla check runs, for any entity that
 * PrisonRealms reports as captured, so its server level keeps it.
 */
package dev.arcana.magic.mixin;

import dev.arcana.magic.prison.PrisonRealms;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Captured entities are never discarded by their level. */
@Mixin(ServerLevel.class)
public abstract class PrisonRealmEntityMixin {

	@Inject(method = "shouldDiscardEntity", at = @At("HEAD"), cancellable = true)
	private void arcana$keepPrisoner(Entity entity, CallbackInfoReturnable<Boolean> callback) {
		// An entity that is not captured falls through to the vanilla rule, which can still answer
		// true.
		if (PrisonRealms.captured(entity)) callback.setReturnValue(false);
	}
}
