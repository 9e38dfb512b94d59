// Stand-in for Minecraft's EnchantmentAttributeEffect: an attribute modifier an enchantment gives, scaled by level.
package net.minecraft.world.item.enchantment.effects;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.item.enchantment.LevelBasedValue;

public record EnchantmentAttributeEffect(ResourceLocation id, Holder<Attribute> attribute, LevelBasedValue amount,
                                         AttributeModifier.Operation operation) {
}
