// Stand-in for net.minecraft.world.item.enchantment.effects.EnchantmentAttributeEffect, which can't be had here.
package net.minecraft.world.item.enchantment.effects;

public class EnchantmentAttributeEffect {
}
