package dev.arcana.magic.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.arcana.race.RaceAbilities;
import dev.arcana.util.Guard;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Lets gliding races pass the elytra check in {@code LocalPlayer.aiStep}, so they can
 * start a glide without a usable elytra.
 */
@Mixin(LocalPlayer.class)
abstract class RaceGlideClientMixin {

	@WrapOperation(method = "aiStep", at = @At(value = "INVOKE",
			target = "Lnet/minecraft/world/item/ItemStack;canElytraFly(Lnet/minecraft/world/entity/LivingEntity;)Z"))
	private boolean arcana$raceGlideJump(ItemStack stack, LivingEntity entity,
			Operation<Boolean> original) {
		// An entity whose elytra can fly keeps the vanilla result without running the race rule.
		if (original.call(stack, entity)) return true;   // a real elytra wins outright
		try {
			// Only the client check for starting a glide is changed here.
			return Guard.enter("Races (client)") && RaceAbilities.glides(entity);
		} catch (Throwable failure) {
			Guard.caught("Races (client)", failure);
			return false;   // no glide when the rule fails
		}
	}
}
