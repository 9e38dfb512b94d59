/*
 * Answers true to the client's glowing check for any entity that LodestarHud.outline gives a
 * colour for, so the entity gets drawn with an outline.
 */
package dev.arcana.magic.mixin;

import dev.arcana.magic.arts.client.lodestar.LodestarHud;
import dev.arcana.util.Guard;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Entities with a Lodestar outline appear glowing even without their own glowing flag. */
@Mixin(Minecraft.class)
public abstract class LodestarGlowMixin {
    @Inject(method = "shouldEntityAppearGlowing", at = @At("HEAD"), cancellable = true)
    private void arcana$lodestarGlow(Entity entity, CallbackInfoReturnable<Boolean> result) {
        try {
            // A result of -1 leaves the decision to vanilla.
            if (LodestarHud.outline(entity) != -1) result.setReturnValue(true);
        } catch (Throwable failure) {
            // A failure is reported under the same label as the colour wrapper, and the vanilla
            // answer is kept.
            Guard.caught("Lodestar Seal (effects)", failure);
        }
    }
}
