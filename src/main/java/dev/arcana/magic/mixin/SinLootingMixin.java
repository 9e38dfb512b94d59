package dev.arcana.magic.mixin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** Greed reaps extra loot: a server player marked with Greed gets three more levels of Looting on
 *  top of the effective level. */
@Mixin(net.minecraft.world.item.enchantment.EnchantmentHelper.class) public abstract class SinLootingMixin {
    @org.spongepowered.asm.mixin.injection.Inject(method = "getEnchantmentLevel", at = @At("RETURN"), cancellable = true)
    private static void arcana$greedLooting(net.minecraft.core.Holder<net.minecraft.world.item.enchantment.Enchantment> enchantment,
                                            net.minecraft.world.entity.LivingEntity entity,
                                            org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable<Integer> cir) {
        // Every other enchantment returns untouched before any player lookup.
        if (!enchantment.is(net.minecraft.world.item.enchantment.Enchantments.LOOTING)) return;
        if (!(entity instanceof net.minecraft.server.level.ServerPlayer player)) return;
        // Added after the stock result, so a player with no Looting at all still gets level 3;
        // Looting II becomes V.
        if (dev.arcana.magic.sins.Sins.is(player, dev.arcana.magic.sins.Sin.GREED))
            cir.setReturnValue(cir.getReturnValue() + 3);
    }
}
