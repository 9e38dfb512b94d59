/*
 * Makes canStandOnFluid answer true for water when Guard.enter passes and
 * RaceAbilities.walksOnWater accepts the entity. Every other case reaches the vanilla check.
 */
package dev.arcana.magic.mixin;

import dev.arcana.race.RaceAbilities;
import dev.arcana.util.Guard;

import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.material.FluidState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Water-walking races can stand on water; other fluids keep their ordinary rules. */
@Mixin(LivingEntity.class)
abstract class RaceWaterWalkMixin {

	@Inject(method = "canStandOnFluid", at = @At("HEAD"), cancellable = true)
	private void arcana$raceWaterWalk(FluidState fluid, CallbackInfoReturnable<Boolean> result) {
		try {
			// The fluid tag test comes first, so lava or any other non-water fluid never calls
			// Guard or RaceAbilities.
			if (fluid.is(FluidTags.WATER) && Guard.enter("Races")
					&& RaceAbilities.walksOnWater((LivingEntity) (Object) this)) {
				result.setReturnValue(true);
			}
		} catch (Throwable failure) {
			// On failure, the vanilla answer stands.
			Guard.caught("Races", failure);
		}
	}
}
