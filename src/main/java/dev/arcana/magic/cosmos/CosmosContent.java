/*
 * Registers the Cosmos blocks, the void diver armor material and the Cosmos items when NeoForge
 * fires RegisterEvent, keeping each object in a public static field that other code reads
 * afterwards. The block callback fills the block fields that the item callback later wraps in
 * block items and uses to look up registry ids, so it relies on blocks being registered before
 * items. The armor material is reached through the VOID_DIVER holder, which the helm item is built
 * with. A second handler lists every block and item on the tab with the arcana id.
 */
package dev.arcana.magic.cosmos;

import dev.arcana.magic.server.MagicContent;

import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.valueproviders.UniformInt;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.block.AmethystClusterBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DropExperienceBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * Registers the Cosmos blocks, items and the void diver armor material, and adds
 * them to the Arcana creative tab. Mobs live in {@link CosmosMobs}.
 */
@EventBusSubscriber(modid = "arcana")
public final class CosmosContent {

    /** Armor material of the void diver helm, repaired with moonsilver ingots. */
    public static final Holder<ArmorMaterial> VOID_DIVER = DeferredHolder.create(Registries.ARMOR_MATERIAL,
            MagicContent.id("void_diver"));

    public static Block MOONSILVER_ORE;

    public static Block SELENITE_CLUSTER;

    public static Block METEORIC_IRON_ORE;

    /** Very hard, explosion-resistant ore. */
    public static Block STARCORE_ORE;

    public static Block COMET_ICE;

    public static Item RAW_MOONSILVER, MOONSILVER_INGOT, SELENITE_SHARD;

    public static Item RAW_METEORIC_IRON, METEORIC_IRON_INGOT;

    public static Item STARCORE_FRAGMENT;

    public static Item HELM;

    public static Item RAY_FILLET, COOKED_RAY_FILLET;

    public static Item BURROWER_MEAT, COOKED_BURROWER_MEAT;

    public static Item SERPENT_MEAT, COOKED_SERPENT_MEAT;

    public static Item TEMPTER_FANG;

    private CosmosContent() {
    }

    @SubscribeEvent
    public static void register(RegisterEvent event) {
        event.register(Registries.BLOCK, helper -> {
            // UniformInt.of(0, 0) makes this ore drop no experience; 3.2 is the mining hardness
            // and 6.0 the blast resistance.
            MOONSILVER_ORE = new DropExperienceBlock(UniformInt.of(0, 0),
                    BlockBehaviour.Properties.of().mapColor(MapColor.STONE).strength(3.2F, 6.0F)
                            .requiresCorrectToolForDrops().sound(SoundType.STONE));
            // The 7.0 and 3.0 set the cluster's shape height and side inset. The light level is a
            // constant 6 for every state, and PushReaction.DESTROY makes a piston break the
            // cluster instead of moving it.
            SELENITE_CLUSTER = new AmethystClusterBlock(7.0F, 3.0F,
                    BlockBehaviour.Properties.of().mapColor(MapColor.QUARTZ).forceSolidOn().noOcclusion()
                            .sound(SoundType.AMETHYST_CLUSTER).strength(1.5F).lightLevel(s -> 6)
                            .pushReaction(PushReaction.DESTROY));
            // Drops 1 to 3 experience when mined.
            METEORIC_IRON_ORE = new DropExperienceBlock(UniformInt.of(1, 3),
                    BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_BLACK).strength(6.0F, 12.0F)
                            .requiresCorrectToolForDrops().sound(SoundType.ANCIENT_DEBRIS));
            // Drops 4 to 9 experience when mined, and gives off light level 9 in every state.
            STARCORE_ORE = new DropExperienceBlock(UniformInt.of(4, 9),
                    BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_PURPLE).strength(30.0F, 1200.0F)
                            .requiresCorrectToolForDrops().sound(SoundType.ANCIENT_DEBRIS).lightLevel(s -> 9));
            // A friction of 0.98 makes this block slippery, well above the default 0.6.
            COMET_ICE = new Block(BlockBehaviour.Properties.of().mapColor(MapColor.ICE).strength(0.8F)
                    .friction(0.98F).requiresCorrectToolForDrops().sound(SoundType.GLASS));
            // These ids also become the ids of the block items, because the item loop reads each
            // block's key back from the block registry.
            helper.register(MagicContent.id("moonsilver_ore"), MOONSILVER_ORE);
            helper.register(MagicContent.id("selenite_cluster"), SELENITE_CLUSTER);
            helper.register(MagicContent.id("meteoric_iron_ore"), METEORIC_IRON_ORE);
            helper.register(MagicContent.id("starcore_ore"), STARCORE_ORE);
            helper.register(MagicContent.id("comet_ice"), COMET_ICE);
        });

        // Armor points per slot are helmet 3, chestplate 6, leggings 5, boots 2 and body 6, with
        // enchantability 14, toughness 1.0 and no knockback resistance. The repair supplier reads
        // MOONSILVER_INGOT only when it is called, so it can be built before the item callback has
        // set that field.
        event.register(Registries.ARMOR_MATERIAL, helper -> helper.register(MagicContent.id("void_diver"),
                new ArmorMaterial(Map.of(ArmorItem.Type.HELMET, 3, ArmorItem.Type.CHESTPLATE, 6,
                        ArmorItem.Type.LEGGINGS, 5, ArmorItem.Type.BOOTS, 2, ArmorItem.Type.BODY, 6), 14,
                        SoundEvents.ARMOR_EQUIP_IRON, () -> Ingredient.of(MOONSILVER_INGOT),
                        List.of(new ArmorMaterial.Layer(MagicContent.id("void_diver"))), 1.0F, 0.0F)));

        event.register(Registries.ITEM, helper -> {
            // plain block items; the starcore ore gets its own below
            for (Block b : List.of(MOONSILVER_ORE, SELENITE_CLUSTER, METEORIC_IRON_ORE, COMET_ICE)) {
                // getKey returns the id the block was registered under, for example
                // arcana:comet_ice, so each block item shares its block's id; this needs the block
                // callback to have run.
                helper.register(BuiltInRegistries.BLOCK.getKey(b), new BlockItem(b, new Item.Properties()));
            }
            // Starcore ore is registered apart from the loop so that its item can be uncommon and
            // fire resistant.
            helper.register(MagicContent.id("starcore_ore"), new BlockItem(STARCORE_ORE,
                    new Item.Properties().rarity(Rarity.UNCOMMON).fireResistant()));
            RAW_MOONSILVER = item(helper, "raw_moonsilver", new Item.Properties());
            MOONSILVER_INGOT = item(helper, "moonsilver_ingot", new Item.Properties());
            SELENITE_SHARD = item(helper, "selenite_shard", new Item.Properties());
            RAW_METEORIC_IRON = item(helper, "raw_meteoric_iron", new Item.Properties());
            METEORIC_IRON_INGOT = item(helper, "meteoric_iron_ingot", new Item.Properties());
            STARCORE_FRAGMENT = item(helper, "starcore_fragment", new Item.Properties().rarity(Rarity.RARE)
                    .fireResistant());
            // ArmorItem.Type.HELMET.getDurability(20) scales the multiplier 20 by the helmet's
            // per-slot base; vanilla uses 11 for helmets, so this gives 220. The anonymous
            // subclass exists only to add the blue tooltip line.
            HELM = new ArmorItem(VOID_DIVER, ArmorItem.Type.HELMET,
                    new Item.Properties().durability(ArmorItem.Type.HELMET.getDurability(20))) {
                @Override
                public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tip,
                        TooltipFlag flag) {
                    // The tooltip line is a translation key, so its text comes from the language
                    // files.
                    tip.add(Component.translatable("item.arcana.void_diver_helm.tip").withStyle(ChatFormatting.BLUE));
                }
            };
            helper.register(MagicContent.id("void_diver_helm"), HELM);
            // The saturation modifier is applied as nutrition times modifier times two, so this
            // raw fillet gives 2 hunger and 0.4 saturation, and the cooked one 6 and 9.6.
            RAY_FILLET = item(helper, "void_ray_fillet", new Item.Properties().food(food(2, 0.1F).build()));
            COOKED_RAY_FILLET = item(helper, "cooked_void_ray_fillet", new Item.Properties()
                    .food(food(6, 0.8F).effect(new MobEffectInstance(MobEffects.SLOW_FALLING, 400, 0), 1.0F).build()));
            BURROWER_MEAT = item(helper, "raw_burrower_meat", new Item.Properties().food(food(3, 0.3F).build()));
            COOKED_BURROWER_MEAT = item(helper, "cooked_burrower_meat",
                    new Item.Properties().food(food(8, 0.8F).build()));
            SERPENT_MEAT = item(helper, "raw_serpent_meat", new Item.Properties().food(food(3, 0.3F).build()));
            // Always grants Speed I, amplifier 0, for 600 ticks, which is 30 seconds.
            COOKED_SERPENT_MEAT = item(helper, "cooked_serpent_meat", new Item.Properties()
                    .food(food(8, 0.9F).effect(
                            new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 600, 0), 1.0F).build()));
            // Epic, fire resistant and stackable to 16. It is registered by hand instead of
            // through item because it is an anonymous subclass with its own tooltip.
            TEMPTER_FANG = new Item(new Item.Properties().rarity(Rarity.EPIC).fireResistant().stacksTo(16)) {
                @Override
                public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tip,
                        TooltipFlag flag) {
                    tip.add(Component.translatable("item.arcana.tempter_fang.tip").withStyle(ChatFormatting.DARK_PURPLE));
                }
            };
            helper.register(MagicContent.id("tempter_fang"), TEMPTER_FANG);
        });
    }

    /**
     * Returns the builder without building it, so callers can add effects before calling build.
     */
    private static FoodProperties.Builder food(int nutrition, float saturation) {
        return new FoodProperties.Builder().nutrition(nutrition).saturationModifier(saturation);
    }

    /**
     * Creates a plain item, registers it under the arcana namespace with the given path, and
     * returns it so the caller can store it in a field.
     */
    private static Item item(RegisterEvent.RegisterHelper<Item> helper, String path, Item.Properties props) {
        Item item = new Item(props);
        helper.register(MagicContent.id(path), item);
        return item;
    }

    @SubscribeEvent
    public static void creative(BuildCreativeModeTabContentsEvent event) {
        // The event fires once for each creative tab, so everything after this check runs only for
        // the arcana tab.
        if (!event.getTabKey().location().equals(MagicContent.id("arcana"))) {
            return;
        }
        // Each block is added through its block item, and entries appear in the order of this
        // list.
        for (Block b : List.of(MOONSILVER_ORE, SELENITE_CLUSTER, METEORIC_IRON_ORE, STARCORE_ORE, COMET_ICE)) {
            event.accept(b);
        }
        for (Item i : List.of(RAW_MOONSILVER, MOONSILVER_INGOT, SELENITE_SHARD, RAW_METEORIC_IRON,
                METEORIC_IRON_INGOT, STARCORE_FRAGMENT, HELM, RAY_FILLET, COOKED_RAY_FILLET, BURROWER_MEAT,
                COOKED_BURROWER_MEAT, SERPENT_MEAT, COOKED_SERPENT_MEAT, TEMPTER_FANG)) {
            event.accept(i);
        }
    }
}
