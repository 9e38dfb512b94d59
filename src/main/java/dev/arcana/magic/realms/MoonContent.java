/*
 * Creates the mod's four lunar terrain blocks when the block registry event fires, then registers
 * a block item for each under the same id. Each block is also added to the mod's own creative tab.
 * The item callback and MoonChunkGenerator read the static block fields, so they depend on block
 * registration having already happened.
 */
package dev.arcana.magic.realms;

import dev.arcana.magic.server.MagicContent;

import net.minecraft.core.registries.Registries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

// Lunar terrain blocks and their items.
@EventBusSubscriber(modid = "arcana")
public final class MoonContent {
	// Tag of lunar surface blocks.
	public static final TagKey<Block> SURFACE = TagKey.create(Registries.BLOCK, MagicContent.id("lunar_surface"));
	/**
	 * Null until the block registry callback runs; anything that reads them must run after block
	 * registration.
	 */
	public static Block DUST, STONE, BASALT, COBBLE;

	private MoonContent() {
	}

	@SubscribeEvent
	public static void register(RegisterEvent event) {
		event.register(Registries.BLOCK, helper -> {
			// Dust breaks quickly with any tool, while the three stone-like blocks need the
			// correct tool to drop anything.
			DUST = new Block(BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_LIGHT_GRAY).strength(0.6F).sound(SoundType.SAND));
			STONE = new Block(BlockBehaviour.Properties.of().mapColor(MapColor.STONE).strength(1.8F, 6.0F).requiresCorrectToolForDrops().sound(SoundType.STONE));
			BASALT = new Block(BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_GRAY).strength(2.2F, 7.0F).requiresCorrectToolForDrops().sound(SoundType.BASALT));
			COBBLE = new Block(BlockBehaviour.Properties.of().mapColor(MapColor.STONE).strength(2.0F, 6.0F).requiresCorrectToolForDrops().sound(SoundType.STONE));
			helper.register(MagicContent.id("moon_dust"), DUST);
			helper.register(MagicContent.id("moon_stone"), STONE);
			helper.register(MagicContent.id("lunar_basalt"), BASALT);
			helper.register(MagicContent.id("moon_cobblestone"), COBBLE);
		});
		event.register(Registries.ITEM, helper -> {
			// Each item wraps a block field that was set during block registration, which has
			// already fired by the time the item registry event runs.
			helper.register(MagicContent.id("moon_dust"), new BlockItem(DUST, new Item.Properties()));
			helper.register(MagicContent.id("moon_stone"), new BlockItem(STONE, new Item.Properties()));
			helper.register(MagicContent.id("lunar_basalt"), new BlockItem(BASALT, new Item.Properties()));
			helper.register(MagicContent.id("moon_cobblestone"), new BlockItem(COBBLE, new Item.Properties()));
		});
	}

	@SubscribeEvent
	public static void creative(BuildCreativeModeTabContentsEvent event) {
		// Events for every other tab pass through without changes.
		if (event.getTabKey().location().equals(MagicContent.id("arcana"))) {
			event.accept(DUST);
			event.accept(STONE);
			event.accept(BASALT);
			event.accept(COBBLE);
		}
	}
}
