// Stand-in for Minecraft's CrossbowItem: a crossbow that is charged, then fires its loaded projectiles.
package net.minecraft.world.item;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.component.ChargedProjectiles;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.item.enchantment.ItemEnchantments;

public class CrossbowItem extends ProjectileWeaponItem {
    private static final int DEFAULT_CHARGE_DURATION = 25;

    public CrossbowItem(Properties properties) { super(properties); }

    public static boolean isCharged(ItemStack stack) {
        ChargedProjectiles loaded = stack.getOrDefault(DataComponents.CHARGED_PROJECTILES, ChargedProjectiles.EMPTY);
        return !loaded.isEmpty();
    }

    /** Ticks to charge: shorter by 5 per level of Quick Charge on the crossbow. */
    public static int getChargeDuration(ItemStack stack, LivingEntity entity) {
        int quick = 0;
        ItemEnchantments enchantments = stack.getEnchantments();
        for (Holder<Enchantment> h : enchantments.keySet()) {
            if (h.is(Enchantments.QUICK_CHARGE)) quick = enchantments.getLevel(h);
        }
        return Math.max(0, DEFAULT_CHARGE_DURATION - 5 * quick);
    }

    @Override public int getUseDuration(ItemStack stack, LivingEntity entity) { return getChargeDuration(stack, entity) + 3; }

    @Override public UseAnim getUseAnimation(ItemStack stack) { return UseAnim.CROSSBOW; }

    public int getDefaultProjectileRange() { return 8; }
}
