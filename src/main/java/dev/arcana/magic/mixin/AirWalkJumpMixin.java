/*
 * Hooks the head of LivingEntity.jumpFromGround and asks AirWalk.active about the entity before
 * any vanilla jump code runs.
 */
package dev.arcana.magic.mixin;

import dev.arcana.magic.airwalk.AirWalk;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Cancels vanilla ground jumps while Air Walk is active. */
@Mixin(LivingEntity.class)
public abstract class AirWalkJumpMixin {
    @Inject(method = "jumpFromGround", at = @At("HEAD"), cancellable = true)
    private void arcana$onlyRequestedAirStep(CallbackInfo callback) {
        // Cancelling at the head skips the whole vanilla jump, so no jump velocity or sprint push
        // is added.
        if (AirWalk.active((LivingEntity) (Object) this)) callback.cancel();
    }
}
