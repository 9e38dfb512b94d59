/*
 * Wraps NeoForge's shouldCauseReequipAnimation call in ItemInHandRenderer.tick so the flame
 * smelter can veto a re-equip animation but never start one.
 */
package dev.arcana.magic.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.arcana.util.Guard;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** Suppresses the re-equip animation while the flame smelter reports the held item as steady;
 *  otherwise NeoForge's own decision stands. */
@Mixin(net.minecraft.client.renderer.ItemInHandRenderer.class) public abstract class SmeltReequipMixin {
    @WrapOperation(method = "tick",
            at = @At(value = "INVOKE", target = "Lnet/neoforged/neoforge/client/ClientHooks;"
                    + "shouldCauseReequipAnimation(Lnet/minecraft/world/item/ItemStack;"
                    + "Lnet/minecraft/world/item/ItemStack;I)Z"))
    private boolean arcana$steadyWhileSmelting(net.minecraft.world.item.ItemStack from,
                                               net.minecraft.world.item.ItemStack to, int slot,
                                               com.llamalad7.mixinextras.injector.wrapoperation.Operation<Boolean> original) {
        boolean equip = original.call(from, to, slot);
        // When NeoForge already says no, the smelter is not consulted.
        if (!equip) return false;
        try {
            // Returns true, meaning animate, when the guard refuses; otherwise it animates only
            // when SmeltClient.steady reports the from/to pair as not steady.
            return !Guard.enter("Flame Smelter (effects)")
                    || !dev.arcana.magic.client.SmeltClient.INSTANCE.steady(from, to);
        } catch (Throwable failed) {
            // Falling back to true matches the original result, which was true at this point.
            Guard.caught("Flame Smelter (effects)", failed);
            return true;
        }
    }
}
