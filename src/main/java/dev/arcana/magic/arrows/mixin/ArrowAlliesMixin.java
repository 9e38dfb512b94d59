/*
 * Makes a projectile skip collision with any target that ArrowEnchantments.friendly accepts, by
 * answering false at the start of canHitEntity; otherwise the vanilla check runs unchanged.
 */
package dev.arcana.magic.arrows.mixin;

import dev.arcana.magic.arrows.ArrowEnchantments;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.Projectile;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Projectile.class)
public abstract class ArrowAlliesMixin {
    @Inject(method = "canHitEntity", at = @At("HEAD"), cancellable = true)
    private void arcana$allies(Entity target, CallbackInfoReturnable<Boolean> result) {
        if (ArrowEnchantments.friendly((Projectile) (Object) this, target))
            result.setReturnValue(false);
    }
}
