/*
 * On the client level, skips a passenger's tick while TimeStop reports it frozen, so a stopped
 * rider does not update along with its vehicle.
 */
package dev.arcana.magic.mixin;

import dev.arcana.magic.timestop.TimeStop;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** On the client, a frozen passenger is not ticked along with its vehicle. */
@Mixin(ClientLevel.class)
public abstract class TimeStopRiderClientMixin {

    /**
     * Only the rider is checked; the vehicle's own frozen state plays no part here.
     */
    @Inject(method = "tickPassenger", at = @At("HEAD"), cancellable = true)
    private void arcana$holdRider(Entity vehicle, Entity rider, CallbackInfo ci) {

        if (TimeStop.frozen(rider)) ci.cancel();
    }
}
