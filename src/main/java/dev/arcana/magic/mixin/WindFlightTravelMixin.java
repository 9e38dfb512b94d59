/*
 * Replaces client-side travel for the local player in two cases: space drift, checked first
 * without a guard, and active wind flight, where FlightClient.travel moves the player. In both
 * cases vanilla travel is cancelled. Other players, and the local player when neither applies,
 * travel normally.
 */
package dev.arcana.magic.mixin;

import dev.arcana.magic.client.FlightClient;
import dev.arcana.magic.realms.client.SpaceClient;
import dev.arcana.util.Guard;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Player.class)
public abstract class WindFlightTravelMixin {
    @Inject(method = "travel(Lnet/minecraft/world/phys/Vec3;)V", at = @At("HEAD"), cancellable = true)
    private void arcana$windFlight(Vec3 input, CallbackInfo ci) {
        // Space drift takes precedence over all other movement.
        if ((Object) this instanceof LocalPlayer drifter && SpaceClient.drift(drifter)) {
            ci.cancel();
            return;
        }
        try {
            // If Guard.enter refuses, or the flight code throws before ci.cancel and Guard.caught
            // records it, vanilla travel runs for this tick.
            if (!Guard.enter("Wind Flight (client)")) return;
            if ((Object) this instanceof LocalPlayer local && FlightClient.active(local)) {
                FlightClient.travel(local, input);
                ci.cancel();
            }
        } catch (Throwable t) {
            Guard.caught("Wind Flight (client)", t);
        }
    }
}
