/*
 * Cancels Entity.move at its head for every entity that TimeStop reports as frozen.
 */
package dev.arcana.magic.mixin;

import dev.arcana.magic.timestop.TimeStop;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Frozen entities do not move: Entity.move is skipped for them.
 */
@Mixin(Entity.class)
public abstract class TimeStopMovementMixin {

    @Inject(method = "move", at = @At("HEAD"), cancellable = true)
    private void arcana$holdTime(CallbackInfo ci) {
        // Skipping the whole of move leaves the entity's position where it was for that call.
        if (TimeStop.frozen((Entity) (Object) this)) ci.cancel();
    }
}
