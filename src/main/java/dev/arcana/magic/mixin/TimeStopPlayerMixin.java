/*
 * Halts a frozen server player's own tick by cancelling ServerPlayer.doTick at its head, using the
 * same TimeStop.frozen check as the movement and packet hooks.
 */
package dev.arcana.magic.mixin;

import dev.arcana.magic.timestop.TimeStop;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerPlayer.class)
public abstract class TimeStopPlayerMixin {

    /**
     * Skips the server player's tick while the player is frozen.
     */
    @Inject(method = "doTick", at = @At("HEAD"), cancellable = true)
    private void arcana$holdPlayerTime(CallbackInfo ci) {
        // The cast through Object lets this class, which does not extend ServerPlayer, pass the
        // target instance.
        if (TimeStop.frozen((ServerPlayer) (Object) this)) ci.cancel();
    }
}
