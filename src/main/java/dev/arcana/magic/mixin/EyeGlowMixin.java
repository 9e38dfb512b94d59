/*
 * Forces the glowing outline on for any entity for which EyeClient.outline returns something other
 * than -1. For other entities, or when the check throws and is reported to Guard.caught, the
 * vanilla glowing check decides. EyeGlowColorMixin then supplies the colour.
 */
package dev.arcana.magic.mixin;

import dev.arcana.magic.eyes.client.EyeClient;
import dev.arcana.util.Guard;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Minecraft.class)
public abstract class EyeGlowMixin {

    @Inject(method = "shouldEntityAppearGlowing", at = @At("HEAD"), cancellable = true)
    private void arcana$eyeGlow(Entity entity, CallbackInfoReturnable<Boolean> cir) {
        try {
            if (EyeClient.outline(entity) != -1) {
                cir.setReturnValue(true);
            }
        } catch (Throwable t) {
            Guard.caught("Demon Eyes (effects)", t);
        }
    }
}
