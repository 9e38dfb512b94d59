/*
 * Cancels playStepSound for a player when Guard.enter passes for Races and RaceAbilities.silent
 * accepts the player.
 */
package dev.arcana.magic.mixin;

import dev.arcana.race.RaceAbilities;
import dev.arcana.util.Guard;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Silent races make no step sounds. */
@Mixin(Player.class)
abstract class RaceStepsMixin {

	@Inject(method = "playStepSound", at = @At("HEAD"), cancellable = true)
	private void arcana$silentSteps(BlockPos pos, BlockState state, CallbackInfo ci) {
		try {
			// Guard.enter is checked first, so RaceAbilities is consulted only when it passes. If
			// either call throws, the step sound plays as usual.
			if (Guard.enter("Races") && RaceAbilities.silent((Player) (Object) this)) {
				ci.cancel();
			}
		} catch (Throwable failure) {
			Guard.caught("Races", failure);
		}
	}
}
