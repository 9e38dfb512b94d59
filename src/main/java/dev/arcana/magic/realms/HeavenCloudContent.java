/*
 * Registers the block that cloud puffs are built from, together with its item. The block is soft
 * (strength 0.35), sounds like wool, and every state gives off light level 1.
 */
package dev.arcana.magic.realms;

import dev.arcana.magic.server.MagicContent;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.registries.RegisterEvent;

/** The cloud block heaven's banks are made of, and its item. */
@EventBusSubscriber(modid = "arcana")
public final class HeavenCloudContent {
    /**
     * Stays null until BLOCK registration runs, and the chunk generator reads it when it places
     * clouds.
     */
    public static Block CLOUD;

    private HeavenCloudContent() {
    }

    @SubscribeEvent
    public static void register(RegisterEvent event) {
        // BLOCK registration runs before ITEM, so CLOUD is already set when the BlockItem is
        // created.
        event.register(Registries.BLOCK, helper -> {
            CLOUD = new Block(BlockBehaviour.Properties.of()
                .mapColor(MapColor.SNOW)
                .strength(0.35F)
                .sound(SoundType.WOOL)
                .lightLevel(state -> 1));
            helper.register(MagicContent.id("heaven_cloud"), CLOUD);
        });
        event.register(Registries.ITEM, helper -> helper.register(
            MagicContent.id("heaven_cloud"), new BlockItem(CLOUD, new Item.Properties())));
    }
}
