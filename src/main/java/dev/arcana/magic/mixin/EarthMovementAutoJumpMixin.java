/*
 * Turns auto-jump off for the local player while EarthMovementClient.INSTANCE.suppressing reports
 * true for them. Otherwise the vanilla setting is returned. If the check throws, the error goes to
 * Guard.caught and the vanilla setting is also returned.
 */
package dev.arcana.magic.mixin;

import dev.arcana.magic.client.EarthMovementClient;
import dev.arcana.util.Guard;

import net.minecraft.client.player.LocalPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LocalPlayer.class)
public abstract class EarthMovementAutoJumpMixin {

    @Inject(method = "isAutoJumpEnabled", at = @At("HEAD"), cancellable = true)
    private void arcana$earthMovementNoAutoJump(CallbackInfoReturnable<Boolean> cir) {
        try {
            if (EarthMovementClient.INSTANCE.suppressing((LocalPlayer) (Object) this)) {
                cir.setReturnValue(false);
            }
        } catch (Throwable t) {
            Guard.caught("Earth Movement (client)", t);
        }
    }
}
