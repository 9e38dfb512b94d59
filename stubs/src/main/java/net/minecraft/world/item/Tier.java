// Stand-in for Minecraft's Tier: a tool material (uses, speed, damage, enchantability, repair item).
package net.minecraft.world.item;

import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;

/**
 * No getRepairIngredient here, unlike Minecraft's Tier.
 */
public interface Tier {
    int getUses();

    float getSpeed();

    float getAttackDamageBonus();

    TagKey<Block> getIncorrectBlocksForDrops();

    int getEnchantmentValue();
}
