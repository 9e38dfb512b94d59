/*
 * Registers the mod's shield content in three registry passes: four blocks, block items for two of
 * them, and block entity types tied to the core and pylon blocks. The static fields are filled by
 * the block pass and then read by the item and block-entity passes, which rely on blocks being
 * registered first. Common setup queues spell registration, and a creative-tab handler lists the
 * two blocks that have items.
 */
package dev.arcana.magic.shield;

import dev.arcana.magic.server.MagicContent;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * Registers the shield blocks, their items and block entities.
 */
@EventBusSubscriber(modid = "arcana")
public final class ShieldContent {
    /**
     * Block fields stay null until the block registry pass runs, so nothing should read them
     * earlier.
     */
    public static Block CORE;
    public static Block PYLON;
    public static Block WARD_STONE;
    public static Block AEGIS_ANCHOR;
    /**
     * Built in the block-entity pass, each type valid only for the block instance already stored
     * in CORE or PYLON.
     */
    public static BlockEntityType<ShieldCoreBlockEntity> CORE_ENTITY;
    public static BlockEntityType<ShieldPylonBlockEntity> PYLON_ENTITY;

    private ShieldContent() {}

    @SubscribeEvent
    public static void setup(FMLCommonSetupEvent event) {
        // enqueueWork defers ShieldSpells.register to the main thread once parallel setup ends,
        // rather than running it on a setup worker thread.
        event.enqueueWork(ShieldSpells::register);
    }

    @SubscribeEvent
    public static void register(RegisterEvent event) {
        event.register(Registries.BLOCK, helper -> {
            CORE = new ShieldCoreBlock(ShieldCoreBlock.settings());
            PYLON = new ShieldPylonBlock(ShieldPylonBlock.settings());
            helper.register(MagicContent.id("shield_core"), CORE);
            helper.register(MagicContent.id("shield_pylon"), PYLON);
            // The ward stone needs no custom class: high hardness and blast resistance, a proper
            // tool to drop, and a constant light level of 4.
            WARD_STONE = new Block(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_BLUE)
                    .strength(25.0F, 1200.0F)
                    .requiresCorrectToolForDrops()
                    .sound(SoundType.DEEPSLATE_BRICKS)
                    .lightLevel(state -> 4));
            helper.register(MagicContent.id("ward_stone"), WARD_STONE);
            AEGIS_ANCHOR = new AegisAnchorBlock(AegisAnchorBlock.settings());
            helper.register(MagicContent.id("aegis_anchor"), AEGIS_ANCHOR);
        });
        event.register(Registries.ITEM, helper -> {
            // Only the ward stone and aegis anchor get block items here, so the core and pylon
            // have none from this class.
            helper.register(MagicContent.id("ward_stone"), new BlockItem(WARD_STONE, new Item.Properties()));
            helper.register(MagicContent.id("aegis_anchor"), new BlockItem(AEGIS_ANCHOR, new Item.Properties()));
        });
        event.register(Registries.BLOCK_ENTITY_TYPE, helper -> {
            CORE_ENTITY = BlockEntityType.Builder.of(ShieldCoreBlockEntity::new, CORE).build(null);
            PYLON_ENTITY = BlockEntityType.Builder.of(ShieldPylonBlockEntity::new, PYLON).build(null);
            helper.register(MagicContent.id("shield_core"), CORE_ENTITY);
            helper.register(MagicContent.id("shield_pylon"), PYLON_ENTITY);
        });
    }

    /** Adds the Ward Stone and Aegis Anchor to the mod's creative tab. */
    @SubscribeEvent
    public static void creative(BuildCreativeModeTabContentsEvent event) {
        // Tabs are matched by id, so these entries go only into the mod's own "arcana" tab.
        if (event.getTabKey().location().equals(MagicContent.id("arcana"))) {
            event.accept(WARD_STONE);
            event.accept(AEGIS_ANCHOR);
        }
    }
}
