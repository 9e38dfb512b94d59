/*
 * Stops an item entity from counting as mergeable when its persistent data holds the
 * arcana_float_item key, so two such entities never combine into one stack.
 */
package dev.arcana.magic.mixin;

import net.minecraft.world.entity.item.ItemEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Floating item entities are never merged, so each keeps its own hover timer. */
@Mixin(ItemEntity.class)
public abstract class FloatingItemMergeMixin {
    @Inject(method = "isMergable", at = @At("HEAD"), cancellable = true)
    private void arcana$keepSeparateHoverTimers(CallbackInfoReturnable<Boolean> result) {
        // Only the presence of the key is tested, not its value. Entities without the key fall
        // through to the normal merge rules.
        if (((ItemEntity) (Object) this).getPersistentData().contains("arcana_float_item")) {
            result.setReturnValue(false);
        }
    }
}
