// Stand-in for Minecraft's Items: the vanilla items the mod names (foods with their food values, block items of the stand-in's blocks), registered into BuiltInRegistries.ITEM on first use.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.level.block.Blocks;

public final class Items {
    public static final Item AIR = register("air", new Item(new Item.Properties()));
    public static final Item AMETHYST_BLOCK = register("amethyst_block", new BlockItem(Blocks.AMETHYST_BLOCK, new Item.Properties()));
    public static final Item AMETHYST_SHARD = register("amethyst_shard", new Item(new Item.Properties()));
    public static final Item APPLE = register("apple", new Item(new Item.Properties().food(food(4, 0.3F).build())));
    /**
     * A plain Item here, while Minecraft's arrow uses its own arrow item class.
     */
    public static final Item ARROW = register("arrow", new Item(new Item.Properties()));
    /**
     * A plain Item, and likewise for the melon, pumpkin and wheat seeds below, while Minecraft's
     * seeds are block items tied to their crop block, so this stack carries no crop to plant.
     */
    public static final Item BEETROOT_SEEDS = register("beetroot_seeds", new Item(new Item.Properties()));
    public static final Item BLAZE_POWDER = register("blaze_powder", new Item(new Item.Properties()));
    public static final Item BLAZE_ROD = register("blaze_rod", new Item(new Item.Properties()));
    public static final Item BONE_MEAL = register("bone_meal", new BoneMealItem(new Item.Properties()));
    public static final Item BOOK = register("book", new BookItem(new Item.Properties()));
    public static final Item BOW = register("bow", new BowItem(new Item.Properties().durability(384)));
    public static final Item BUCKET = register("bucket", new BucketItem(new Item.Properties().stacksTo(16)));
    /**
     * A plain Item with only the rarity, and likewise for the other heads and the skull here,
     * while Minecraft's heads are block items for their skull blocks.
     */
    public static final Item CREEPER_HEAD = register("creeper_head", new Item(new Item.Properties().rarity(Rarity.UNCOMMON)));
    public static final Item CROSSBOW = register("crossbow", new CrossbowItem(new Item.Properties().durability(465)));
    public static final Item CRYING_OBSIDIAN = register("crying_obsidian", new BlockItem(Blocks.CRYING_OBSIDIAN, new Item.Properties()));
    public static final Item DIAMOND = register("diamond", new Item(new Item.Properties()));
    public static final Item DIAMOND_BOOTS = register("diamond_boots", new ArmorItem(ArmorMaterials.DIAMOND, ArmorItem.Type.BOOTS, new Item.Properties().durability(ArmorItem.Type.BOOTS.getDurability(33))));
    public static final Item DIAMOND_CHESTPLATE = register("diamond_chestplate", new ArmorItem(ArmorMaterials.DIAMOND, ArmorItem.Type.CHESTPLATE, new Item.Properties().durability(ArmorItem.Type.CHESTPLATE.getDurability(33))));
    public static final Item DIAMOND_HELMET = register("diamond_helmet", new ArmorItem(ArmorMaterials.DIAMOND, ArmorItem.Type.HELMET, new Item.Properties().durability(ArmorItem.Type.HELMET.getDurability(33))));
    public static final Item DIAMOND_LEGGINGS = register("diamond_leggings", new ArmorItem(ArmorMaterials.DIAMOND, ArmorItem.Type.LEGGINGS, new Item.Properties().durability(ArmorItem.Type.LEGGINGS.getDurability(33))));
    public static final Item DIAMOND_PICKAXE = register("diamond_pickaxe", new PickaxeItem(Tiers.DIAMOND, new Item.Properties().attributes(PickaxeItem.createAttributes(Tiers.DIAMOND, 1.0F, -2.8F))));
    public static final Item DIAMOND_SWORD = register("diamond_sword", new SwordItem(Tiers.DIAMOND, new Item.Properties().attributes(SwordItem.createAttributes(Tiers.DIAMOND, 3, -2.4F))));
    public static final Item ECHO_SHARD = register("echo_shard", new Item(new Item.Properties().rarity(Rarity.UNCOMMON)));
    /**
     * A plain Item with durability and rarity, while Minecraft's elytra uses its own elytra item
     * class.
     */
    public static final Item ELYTRA = register("elytra", new Item(new Item.Properties().durability(432).rarity(Rarity.EPIC)));
    public static final Item EMERALD = register("emerald", new Item(new Item.Properties()));
    /**
     * Minecraft also gives the enchanted book an empty stored-enchantments component and an
     * enchantment glint override, and neither is set here.
     */
    public static final Item ENCHANTED_BOOK = register("enchanted_book", new Item(new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON)));
    /**
     * The enchantment glint override component that Minecraft sets on this item, and also on the
     * experience bottle and nether star, is not set on any of them here.
     */
    public static final Item ENCHANTED_GOLDEN_APPLE = register("enchanted_golden_apple", new Item(new Item.Properties().rarity(Rarity.EPIC).food(food(4, 1.2F).alwaysEdible()
            .effect(effect(MobEffects.REGENERATION, 400, 1), 1.0F).effect(effect(MobEffects.DAMAGE_RESISTANCE, 6000, 0), 1.0F)
            .effect(effect(MobEffects.FIRE_RESISTANCE, 6000, 0), 1.0F).effect(effect(MobEffects.ABSORPTION, 2400, 3), 1.0F).build())));
    /**
     * A plain Item here, while Minecraft's ender pearl uses its own throwable item class.
     */
    public static final Item ENDER_PEARL = register("ender_pearl", new Item(new Item.Properties().stacksTo(16)));
    public static final Item EXPERIENCE_BOTTLE = register("experience_bottle", new Item(new Item.Properties().rarity(Rarity.UNCOMMON)));
    public static final Item FILLED_MAP = register("filled_map", new MapItem(new Item.Properties()));
    public static final Item GLASS_BOTTLE = register("glass_bottle", new Item(new Item.Properties()));
    public static final Item GLOWSTONE = register("glowstone", new BlockItem(Blocks.GLOWSTONE, new Item.Properties()));
    public static final Item GLOWSTONE_DUST = register("glowstone_dust", new Item(new Item.Properties()));
    public static final Item GOLDEN_APPLE = register("golden_apple", new Item(new Item.Properties().rarity(Rarity.RARE).food(food(4, 1.2F).alwaysEdible()
            .effect(effect(MobEffects.REGENERATION, 100, 1), 1.0F).effect(effect(MobEffects.ABSORPTION, 2400, 0), 1.0F).build())));
    public static final Item GOLDEN_CARROT = register("golden_carrot", new Item(new Item.Properties().food(food(6, 1.2F).build())));
    public static final Item GOLD_BLOCK = register("gold_block", new BlockItem(Blocks.GOLD_BLOCK, new Item.Properties()));
    public static final Item GOLD_INGOT = register("gold_ingot", new Item(new Item.Properties()));
    public static final Item GOLD_NUGGET = register("gold_nugget", new Item(new Item.Properties()));
    /**
     * A plain Item, as are the lapis block and lime glass pane below, while Minecraft registers
     * all three as block items.
     */
    public static final Item GRAY_WOOL = register("gray_wool", new Item(new Item.Properties()));
    public static final Item IRON_BOOTS = register("iron_boots", new ArmorItem(ArmorMaterials.IRON, ArmorItem.Type.BOOTS, new Item.Properties().durability(ArmorItem.Type.BOOTS.getDurability(15))));
    public static final Item IRON_CHESTPLATE = register("iron_chestplate", new ArmorItem(ArmorMaterials.IRON, ArmorItem.Type.CHESTPLATE, new Item.Properties().durability(ArmorItem.Type.CHESTPLATE.getDurability(15))));
    public static final Item IRON_HELMET = register("iron_helmet", new ArmorItem(ArmorMaterials.IRON, ArmorItem.Type.HELMET, new Item.Properties().durability(ArmorItem.Type.HELMET.getDurability(15))));
    public static final Item IRON_INGOT = register("iron_ingot", new Item(new Item.Properties()));
    public static final Item IRON_LEGGINGS = register("iron_leggings", new ArmorItem(ArmorMaterials.IRON, ArmorItem.Type.LEGGINGS, new Item.Properties().durability(ArmorItem.Type.LEGGINGS.getDurability(15))));
    public static final Item IRON_PICKAXE = register("iron_pickaxe", new PickaxeItem(Tiers.IRON, new Item.Properties().attributes(PickaxeItem.createAttributes(Tiers.IRON, 1.0F, -2.8F))));
    public static final Item LAPIS_BLOCK = register("lapis_block", new Item(new Item.Properties()));
    public static final Item LAPIS_LAZULI = register("lapis_lazuli", new Item(new Item.Properties()));
    public static final Item LEAD = register("lead", new Item(new Item.Properties()));
    public static final Item LIME_STAINED_GLASS_PANE = register("lime_stained_glass_pane", new Item(new Item.Properties()));
    public static final Item LINGERING_POTION = register("lingering_potion", new Item(new Item.Properties().stacksTo(1)));
    public static final Item MELON_SEEDS = register("melon_seeds", new Item(new Item.Properties()));
    public static final Item NAME_TAG = register("name_tag", new Item(new Item.Properties()));
    public static final Item NETHERITE_BOOTS = register("netherite_boots", new ArmorItem(ArmorMaterials.NETHERITE, ArmorItem.Type.BOOTS, new Item.Properties().durability(ArmorItem.Type.BOOTS.getDurability(37)).fireResistant()));
    public static final Item NETHERITE_CHESTPLATE = register("netherite_chestplate", new ArmorItem(ArmorMaterials.NETHERITE, ArmorItem.Type.CHESTPLATE, new Item.Properties().durability(ArmorItem.Type.CHESTPLATE.getDurability(37)).fireResistant()));
    public static final Item NETHERITE_HELMET = register("netherite_helmet", new ArmorItem(ArmorMaterials.NETHERITE, ArmorItem.Type.HELMET, new Item.Properties().durability(ArmorItem.Type.HELMET.getDurability(37)).fireResistant()));
    public static final Item NETHERITE_INGOT = register("netherite_ingot", new Item(new Item.Properties().fireResistant()));
    public static final Item NETHERITE_LEGGINGS = register("netherite_leggings", new ArmorItem(ArmorMaterials.NETHERITE, ArmorItem.Type.LEGGINGS, new Item.Properties().durability(ArmorItem.Type.LEGGINGS.getDurability(37)).fireResistant()));
    public static final Item NETHERITE_SCRAP = register("netherite_scrap", new Item(new Item.Properties().fireResistant()));
    public static final Item NETHERITE_SWORD = register("netherite_sword", new SwordItem(Tiers.NETHERITE, new Item.Properties().attributes(SwordItem.createAttributes(Tiers.NETHERITE, 3, -2.4F)).fireResistant()));
    public static final Item NETHER_STAR = register("nether_star", new Item(new Item.Properties().rarity(Rarity.UNCOMMON)));
    public static final Item OBSIDIAN = register("obsidian", new BlockItem(Blocks.OBSIDIAN, new Item.Properties()));
    public static final Item PIGLIN_HEAD = register("piglin_head", new Item(new Item.Properties().rarity(Rarity.UNCOMMON)));
    /**
     * Plain Items for all three potions, while Minecraft uses its potion item classes and gives
     * each a default potion-contents component.
     */
    public static final Item POTION = register("potion", new Item(new Item.Properties().stacksTo(1)));
    public static final Item PUMPKIN_SEEDS = register("pumpkin_seeds", new Item(new Item.Properties()));
    public static final Item ROTTEN_FLESH = register("rotten_flesh", new Item(new Item.Properties().food(food(4, 0.1F).effect(effect(MobEffects.HUNGER, 600, 0), 0.8F).build())));
    public static final Item SKELETON_SKULL = register("skeleton_skull", new Item(new Item.Properties().rarity(Rarity.UNCOMMON)));
    public static final Item SPIDER_EYE = register("spider_eye", new Item(new Item.Properties().food(food(2, 0.8F).effect(effect(MobEffects.POISON, 100, 0), 1.0F).build())));
    public static final Item SPLASH_POTION = register("splash_potion", new Item(new Item.Properties().stacksTo(1)));
    public static final Item STICK = register("stick", new Item(new Item.Properties()));
    public static final Item STONE_SWORD = register("stone_sword", new SwordItem(Tiers.STONE, new Item.Properties().attributes(SwordItem.createAttributes(Tiers.STONE, 3, -2.4F))));
    public static final Item TRIDENT = register("trident", new TridentItem(new Item.Properties().durability(250).rarity(Rarity.EPIC)));
    public static final Item WHEAT_SEEDS = register("wheat_seeds", new Item(new Item.Properties()));
    /**
     * A plain Item with durability, while Minecraft's wolf armor uses its own animal armor item
     * class.
     */
    public static final Item WOLF_ARMOR = register("wolf_armor", new Item(new Item.Properties().durability(64)));
    public static final Item ZOMBIE_HEAD = register("zombie_head", new Item(new Item.Properties().rarity(Rarity.UNCOMMON)));

    private Items() {}

    private static Item register(String id, Item item) {
        return Registry.register(BuiltInRegistries.ITEM, ResourceLocation.withDefaultNamespace(id), item);
    }

    private static FoodProperties.Builder food(int nutrition, float saturationModifier) {
        return new FoodProperties.Builder().nutrition(nutrition).saturationModifier(saturationModifier);
    }

    private static MobEffectInstance effect(net.minecraft.core.Holder<MobEffect> effect, int ticks, int amplifier) {
        return new MobEffectInstance(effect, ticks, amplifier);
    }
}
