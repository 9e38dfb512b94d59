// Stand-in for net.minecraft.world.item.enchantment.EnchantmentHelper, which can't be had here.
package net.minecraft.world.item.enchantment;

public class EnchantmentHelper {
    public static class EnchantmentInSlotVisitor {
    }
    public static class EnchantmentVisitor {
    }
}
