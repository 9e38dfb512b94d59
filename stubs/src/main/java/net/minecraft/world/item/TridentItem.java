// Stand-in for Minecraft's TridentItem: a throwable trident.
package net.minecraft.world.item;

import net.minecraft.world.entity.LivingEntity;

/**
 * Unlike Minecraft's trident, nothing here throws it when use ends.
 */
public class TridentItem extends Item {
    public TridentItem(Properties properties) { super(properties); }

    @Override public int getUseDuration(ItemStack stack, LivingEntity entity) { return 72000; }

    @Override public UseAnim getUseAnimation(ItemStack stack) { return UseAnim.SPEAR; }

    @Override public int getEnchantmentValue() { return 1; }
}
