/*
 * Makes the level renderer treat the sky as blocked by a mob effect whenever the wild-shape client
 * blindness value is above 0.5; otherwise the vanilla check decides.
 */
package dev.arcana.magic.mixin;

import dev.arcana.magic.client.WildShapeClient;
import dev.arcana.util.Guard;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.LevelRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Blocks the sky while the wild-shape blindness is strong. */
@Mixin(LevelRenderer.class)
public abstract class WardenSkyMixin {
    @Inject(method = "doesMobEffectBlockSky", at = @At("HEAD"), cancellable = true)
    private void arcana$blindSky(Camera camera, CallbackInfoReturnable<Boolean> cir) {
        try {
            // If Guard.enter refuses, or the blindness lookup throws and Guard.caught records it,
            // the return value is left unset and vanilla's own answer stands.
            if (!Guard.enter("Wild Shape (client)")) return;
            if (WildShapeClient.INSTANCE.blindness(0) > 0.5f) cir.setReturnValue(true);
        } catch (Throwable t) {
            Guard.caught("Wild Shape (client)", t);
        }
    }
}
