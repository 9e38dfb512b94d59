/*
 * Gives Glintblood first say over three EnchantmentHelper entry points. For per-item enchantment
 * iteration, a true result from Glintblood.inSlot cancels the vanilla loop. For damage and
 * knockback, a non-null result from Glintblood replaces the vanilla result outright. A null result
 * lets vanilla compute the value as usual.
 */
package dev.arcana.magic.mixin;

import dev.arcana.magic.arts.unique.Glintblood;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Lets Glintblood take over enchantment iteration and the damage and knockback modifiers. */
@Mixin(EnchantmentHelper.class)
public abstract class GlintbloodEnchantmentMixin {
    /**
     * The full descriptor pins the injection to the variant that takes an item stack, slot, holder
     * and visitor.
     */
    @Inject(method = "runIterationOnItem(Lnet/minecraft/world/item/ItemStack;Lnet/minecraft/world/entity/EquipmentSlot;Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/world/item/enchantment/EnchantmentHelper$EnchantmentInSlotVisitor;)V",
            at = @At("HEAD"), cancellable = true)
    private static void arcana$soulInSlot(ItemStack stack, EquipmentSlot slot, LivingEntity holder,
                                          EnchantmentHelper.EnchantmentInSlotVisitor visitor, CallbackInfo callback) {
        // When inSlot returns true, the vanilla visit of the stack's enchantments is skipped
        // entirely. When it returns false, vanilla iteration runs as normal.
        if (Glintblood.inSlot(stack, slot, holder, visitor)) callback.cancel();
    }

    @Inject(method = "modifyDamage", at = @At("HEAD"), cancellable = true)
    private static void arcana$soulDamage(ServerLevel level, ItemStack stack, Entity target,
                                          DamageSource source, float value, CallbackInfoReturnable<Float> result) {
        // The boxed Float lets null mean "no override". For example, if 4 is passed in and null
        // comes back, vanilla's own damage computation from 4 still runs.
        Float soul = Glintblood.modifyDamage(level, stack, target, source, value);
        if (soul != null) result.setReturnValue(soul);
    }

    @Inject(method = "modifyKnockback", at = @At("HEAD"), cancellable = true)
    private static void arcana$soulKnockback(ServerLevel level, ItemStack stack, Entity target,
                                             DamageSource source, float value, CallbackInfoReturnable<Float> result) {
        // Knockback follows the same null-means-defer rule as damage.
        Float soul = Glintblood.modifyKnockback(level, stack, target, source, value);
        if (soul != null) result.setReturnValue(soul);
    }
}
