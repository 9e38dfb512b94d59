// Stand-in for net.minecraft.tags.EnchantmentTags, which can't be had here.
package net.minecraft.tags;

public class EnchantmentTags {
}
