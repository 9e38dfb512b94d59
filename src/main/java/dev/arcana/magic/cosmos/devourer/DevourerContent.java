/*
 * Registers the devourer's two entity types, two chamber wall blocks and its items through
 * NeoForge's mod event bus, keeping each in a public static field that the rest of the package
 * reads. The fields stay null until register has run; attributes then reads the two entity types,
 * and creative puts the items into the mod's own tab.
 */
package dev.arcana.magic.cosmos.devourer;

import dev.arcana.magic.server.MagicContent;

import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.DeferredSpawnEggItem;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

/** Registrations for the devourer's entities, blocks and items. */
@EventBusSubscriber(modid = "arcana")
public final class DevourerContent {

	/**
	 * Assigned inside the entity-type handler below; null until that handler runs.
	 */
	public static EntityType<RegolithDevourer> DEVOURER;
	public static EntityType<DevourerHeart> HEART;

	public static Block FLESH;
	public static Block VEIN;

	public static Item SCALE;
	public static Item EGG;
	public static Item FANG;
	public static Item GULLET_PICKAXE;

	private DevourerContent() {
	}

	/**
	 * Each event.register call runs its lambda only when the event is for that registry, so one
	 * handler serves entity types, blocks, armor materials and items.
	 */
	@SubscribeEvent
	public static void register(RegisterEvent event) {
		event.register(Registries.ENTITY_TYPE, h -> {
			// A 6 by 7 block body, tracked from 16 chunks away and synced to clients every tick.
			DEVOURER = EntityType.Builder.of(RegolithDevourer::new, MobCategory.MONSTER)
					.sized(6F, 7F)
					.eyeHeight(3.5F)
					.fireImmune()
					.clientTrackingRange(16)
					.updateInterval(1)
					.build("arcana:regolith_devourer");
			h.register(MagicContent.id("regolith_devourer"), DEVOURER);
			// Tracked from only 6 chunks away and synced every 4 ticks.
			HEART = EntityType.Builder.of(DevourerHeart::new, MobCategory.MISC)
					.sized(3.4F, 4.4F)
					.eyeHeight(2.4F)
					.fireImmune()
					.clientTrackingRange(6)
					.updateInterval(4)
					.build("arcana:devourer_heart");
			h.register(MagicContent.id("devourer_heart"), HEART);
		});
		event.register(Registries.BLOCK, h -> {
			// Chamber walls: unbreakable, no loot table, and nothing spawns on them.
			FLESH = new Block(BlockBehaviour.Properties.of()
					.mapColor(MapColor.COLOR_RED)
					.strength(-1F, 3_600_000F)
					.noLootTable()
					.sound(SoundType.HONEY_BLOCK)
					.pushReaction(PushReaction.BLOCK)
					.isValidSpawn((s, l, p, t) -> false));
			h.register(MagicContent.id("devourer_flesh"), FLESH);
			// Same unbreakable wall as FLESH, but every state gives light level 10 and renders as
			// emissive.
			VEIN = new Block(BlockBehaviour.Properties.of()
					.mapColor(MapColor.COLOR_LIGHT_GREEN)
					.strength(-1F, 3_600_000F)
					.noLootTable()
					.sound(SoundType.HONEY_BLOCK)
					.pushReaction(PushReaction.BLOCK)
					.lightLevel(s -> 10)
					.emissiveRendering((s, l, p) -> true)
					.isValidSpawn((s, l, p, t) -> false));
			h.register(MagicContent.id("devourer_vein"), VEIN);
		});
		event.register(Registries.ARMOR_MATERIAL, ScaleArmor::material);
		event.register(Registries.ITEM, h -> {
			SCALE = new Item(new Item.Properties());
			h.register(MagicContent.id("devourer_scale"), SCALE);
			// The supplier reads DEVOURER only when the egg asks for its type, so the egg does not
			// need that field set when it is built.
			EGG = new DeferredSpawnEggItem(() -> DEVOURER, 0x8A857C, 0xA6E040, new Item.Properties());
			h.register(MagicContent.id("regolith_devourer_spawn_egg"), EGG);
			FANG = new Item(new Item.Properties().rarity(Rarity.UNCOMMON).fireResistant());
			h.register(MagicContent.id("devourer_fang"), FANG);
			GULLET_PICKAXE = new GulletPickaxeItem(new Item.Properties().rarity(Rarity.RARE));
			h.register(MagicContent.id("gullet_pickaxe"), GULLET_PICKAXE);
			ScaleArmor.items(h);
		});
	}

	/**
	 * Reads DEVOURER and HEART, so register must have filled them first.
	 */
	@SubscribeEvent
	public static void attributes(EntityAttributeCreationEvent event) {
		event.put(DEVOURER, RegolithDevourer.attributes().build());
		event.put(HEART, DevourerHeart.attributes().build());
	}

	@SubscribeEvent
	public static void creative(BuildCreativeModeTabContentsEvent event) {
		// Every creative tab fires this event; only the tab keyed by the mod's "arcana" id gets
		// these items.
		if (!event.getTabKey().location().equals(MagicContent.id("arcana"))) {
			return;
		}
		// Items appear in the tab in this list order.
		for (Item item : List.of(EGG, SCALE, FANG, GULLET_PICKAXE,
				ScaleArmor.HELMET, ScaleArmor.CHESTPLATE, ScaleArmor.LEGGINGS, ScaleArmor.BOOTS)) {
			event.accept(item);
		}
	}
}
