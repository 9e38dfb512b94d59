// Stand-in for net.minecraft.world.item.enchantment.EnchantedItemInUse, which can't be had here.
package net.minecraft.world.item.enchantment;

public class EnchantedItemInUse {
}
