/*
 * Makes onClimbable return true for a living entity when Guard.enter passes for Races and
 * RaceAbilities.climbs accepts the entity; otherwise the vanilla check runs.
 */
package dev.arcana.magic.mixin;

import dev.arcana.race.RaceAbilities;
import dev.arcana.util.Guard;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Climbing races count as on a climbable wherever their race allows it. */
@Mixin(LivingEntity.class)
abstract class RaceClimbMixin {

	@Inject(method = "onClimbable", at = @At("HEAD"), cancellable = true)
	private void arcana$raceClimb(CallbackInfoReturnable<Boolean> result) {
		try {
			if (Guard.enter("Races") && RaceAbilities.climbs((LivingEntity) (Object) this)) {
				result.setReturnValue(true);
			}
		} catch (Throwable failure) {
			// The failure is reported to Guard.caught and swallowed, which leaves the vanilla
			// answer in place.
			Guard.caught("Races", failure);
		}
	}
}
