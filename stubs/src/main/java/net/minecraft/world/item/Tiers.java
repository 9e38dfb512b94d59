// Stand-in for Minecraft's Tiers: the vanilla tool materials.
package net.minecraft.world.item;

import java.util.function.Supplier;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.block.Block;

/**
 * Unlike Minecraft's Tiers, wood and stone repair with Ingredient.EMPTY here, not planks or stone
 * tool materials, and the stored repair ingredient has no getter.
 */
public enum Tiers implements Tier {
    WOOD(BlockTags.INCORRECT_FOR_WOODEN_TOOL, 59, 2.0F, 0.0F, 15, () -> Ingredient.EMPTY),
    STONE(BlockTags.INCORRECT_FOR_STONE_TOOL, 131, 4.0F, 1.0F, 5, () -> Ingredient.EMPTY),
    IRON(BlockTags.INCORRECT_FOR_IRON_TOOL, 250, 6.0F, 2.0F, 14, () -> Ingredient.of(new ItemStack(Items.IRON_INGOT))),
    DIAMOND(BlockTags.INCORRECT_FOR_DIAMOND_TOOL, 1561, 8.0F, 3.0F, 10, () -> Ingredient.of(new ItemStack(Items.DIAMOND))),
    GOLD(BlockTags.INCORRECT_FOR_GOLD_TOOL, 32, 12.0F, 0.0F, 22, () -> Ingredient.of(new ItemStack(Items.GOLD_INGOT))),
    NETHERITE(BlockTags.INCORRECT_FOR_NETHERITE_TOOL, 2031, 9.0F, 4.0F, 15, () -> Ingredient.of(new ItemStack(Items.NETHERITE_INGOT)));

    private final TagKey<Block> incorrectBlocksForDrops;
    private final int uses;
    private final float speed;
    private final float damage;
    private final int enchantmentValue;
    private final Supplier<Ingredient> repairIngredient;

    Tiers(TagKey<Block> incorrect, int uses, float speed, float damage, int enchantmentValue, Supplier<Ingredient> repair) {
        this.incorrectBlocksForDrops = incorrect;
        this.uses = uses;
        this.speed = speed;
        this.damage = damage;
        this.enchantmentValue = enchantmentValue;
        this.repairIngredient = repair;
    }

    public int getUses() { return uses; }

    public float getSpeed() { return speed; }

    public float getAttackDamageBonus() { return damage; }

    public TagKey<Block> getIncorrectBlocksForDrops() { return incorrectBlocksForDrops; }

    public int getEnchantmentValue() { return enchantmentValue; }
}
