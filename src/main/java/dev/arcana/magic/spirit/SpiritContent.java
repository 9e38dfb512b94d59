/*
 * Registers the spirit realm's blocks, items and world features through an annotated event
 * subscriber and lists them in the mod's creative tab. register is called for each registry, and
 * each event.register lambda runs only for its own registry. The lambdas store the new blocks and
 * items in public static fields that SoulglassSpires and the creative tab read later. Those fields
 * stay null until the registry events have run.
 */
package dev.arcana.magic.spirit;

import dev.arcana.magic.server.MagicContent;

import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.util.valueproviders.UniformInt;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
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
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * <p>The spirit realm's own small materials: the soulglass cluster and
 * wraithsilver ore blocks, their items, and the features that place them.</p>
 */
@EventBusSubscriber(modid = "arcana")
public final class SpiritContent {

    /**
     * Set during block registration and read by SoulglassSpires to place clusters and by the item
     * lambda below.
     */
    public static Block SOULGLASS_CLUSTER;
    public static Block WRAITHSILVER_ORE;
    public static Item SOULGLASS_SHARD;
    public static Item RAW_WRAITHSILVER;
    public static Item WRAITHSILVER_INGOT;

    private SpiritContent() {}

    @SubscribeEvent
    public static void register(RegisterEvent event) {
        event.register(Registries.BLOCK, helper -> {
            // Clusters give light 7 in every state, drop nothing without the right tool, and are
            // destroyed rather than moved when a piston pushes them.
            SOULGLASS_CLUSTER = new AmethystClusterBlock(7.0f, 3.0f, BlockBehaviour.Properties.of()
                    .mapColor(MapColor.DIAMOND).forceSolidOn().noOcclusion().sound(SoundType.AMETHYST_CLUSTER)
                    .strength(1.5f).lightLevel(s -> 7).requiresCorrectToolForDrops().pushReaction(PushReaction.DESTROY));
            // Drops between 2 and 5 experience, both ends included, when mined.
            WRAITHSILVER_ORE = new DropExperienceBlock(UniformInt.of(2, 5), BlockBehaviour.Properties.of()
                    .mapColor(MapColor.TERRACOTTA_GRAY).strength(4.5f, 6.0f).requiresCorrectToolForDrops().sound(SoundType.TUFF));
            helper.register(MagicContent.id("soulglass_cluster"), SOULGLASS_CLUSTER);
            helper.register(MagicContent.id("wraithsilver_ore"), WRAITHSILVER_ORE);
        });
        // This lambda reads the block fields set in the BLOCK lambda, so blocks must be registered
        // before items; otherwise the fields would still be null here.
        event.register(Registries.ITEM, helper -> {
            // Block items reuse the block ids, so each item shares its block's name.
            helper.register(MagicContent.id("soulglass_cluster"), new BlockItem(SOULGLASS_CLUSTER, new Item.Properties()));
            helper.register(MagicContent.id("wraithsilver_ore"), new BlockItem(WRAITHSILVER_ORE, new Item.Properties()));
            SOULGLASS_SHARD = item(helper, "soulglass_shard");
            RAW_WRAITHSILVER = item(helper, "raw_wraithsilver");
            WRAITHSILVER_INGOT = item(helper, "wraithsilver_ingot");
        });
        event.register(Registries.FEATURE, helper -> {
            helper.register(MagicContent.id("soulglass_spires"), new SoulglassSpires());
            helper.register(MagicContent.id("stormveil_growth"), new StormveilGrowth());
        });
    }

    /**
     * Registers a plain item under the mod namespace and returns it so the caller can keep it in a
     * static field.
     */
    private static Item item(RegisterEvent.RegisterHelper<Item> helper, String name) {
        Item item = new Item(new Item.Properties());
        helper.register(MagicContent.id(name), item);
        return item;
    }

    @SubscribeEvent
    public static void creative(BuildCreativeModeTabContentsEvent event) {
        // Runs for every creative tab that is built; every tab except the mod's own arcana tab is
        // skipped.
        if (!event.getTabKey().location().equals(MagicContent.id("arcana"))) return;
        // Blocks are accepted directly as item-likes and resolve to the block items registered
        // above.
        event.accept(SOULGLASS_CLUSTER);
        event.accept(WRAITHSILVER_ORE);
        for (Item item : List.of(SOULGLASS_SHARD, RAW_WRAITHSILVER, WRAITHSILVER_INGOT)) event.accept(item);
    }
}
