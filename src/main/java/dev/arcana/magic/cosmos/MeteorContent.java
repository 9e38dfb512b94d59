/*
 * Builds the meteorite block and a white fire block during block registration and registers both
 * under mod ids. Item registration then adds a block item only for the meteorite. This relies on
 * the block event running before the item event, as NeoForge orders them, because METEORITE is
 * null until then. The creative handler adds the meteorite to the mod's own tab.
 */
package dev.arcana.magic.cosmos;

import dev.arcana.magic.server.MagicContent;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * The meteorite block and the white fire found at meteor sites.
 */
@EventBusSubscriber(modid = "arcana")
public final class MeteorContent {
    private MeteorContent() {}

    /** A dark, glowing meteorite stone. */
    public static Block METEORITE;
    /** Fire left resting on meteorites; has no collision and no item. */
    public static Block WHITE_FIRE;

    @SubscribeEvent
    public static void register(RegisterEvent event) {
        event.register(Registries.BLOCK, helper -> {
            // Hardness 4.5 and blast resistance 9.0. It drops only with the correct tool and gives
            // off light level 3.
            METEORITE = new Block(BlockBehaviour.Properties.of()
                    .mapColor(net.minecraft.world.level.material.MapColor.COLOR_BLACK)
                    .strength(4.5F, 9.0F).requiresCorrectToolForDrops()
                    .sound(net.minecraft.world.level.block.SoundType.ANCIENT_DEBRIS)
                    .lightLevel(state -> 3));
            // Replaceable, with no collision and instant breaking. It gives light level 13, is
            // destroyed when pushed by a piston, and has no loot table.
            WHITE_FIRE = new dev.arcana.magic.cosmos.WhiteFireBlock(BlockBehaviour.Properties.of()
                    .mapColor(net.minecraft.world.level.material.MapColor.SNOW).replaceable()
                    .noCollission().instabreak().lightLevel(state -> 13)
                    .sound(net.minecraft.world.level.block.SoundType.WOOL)
                    .pushReaction(PushReaction.DESTROY).noLootTable());
            helper.register(MagicContent.id("meteorite"), METEORITE);
            helper.register(MagicContent.id("white_fire"), WHITE_FIRE);
        });
        event.register(Registries.ITEM, helper ->
                helper.register(MagicContent.id("meteorite"), new BlockItem(METEORITE, new Item.Properties())));
    }

    @SubscribeEvent
    public static void creative(BuildCreativeModeTabContentsEvent event) {
        // Only the tab whose id equals the mod's arcana id receives entries.
        if (!event.getTabKey().location().equals(MagicContent.id("arcana"))) return;
        for (var block : java.util.List.of(METEORITE)) event.accept(block);
    }
}
