/*
 * Wires Air Dash into the game through mod-bus events. At common setup it binds the spell id to
 * AirDash.execute in the ability manager's event table. At registration it adds each sound named
 * in AirDashBalance.SOUNDS and the tome item. At loot load it appends a tome pool to three vanilla
 * chest tables. The loot pool looks the tome up by the same id registered here, so the two must
 * stay in step.
 */
package dev.arcana.magic.airdash;

import dev.arcana.ability.server.AbilityManager;
import dev.arcana.magic.server.MagicContent;

import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.level.storage.loot.LootPool;
import net.minecraft.world.level.storage.loot.entries.LootItem;
import net.minecraft.world.level.storage.loot.predicates.LootItemRandomChanceCondition;
import net.minecraft.world.level.storage.loot.providers.number.ConstantValue;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.event.LootTableLoadEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

/** Air Dash's content: its ability handler, sounds, tome item and tome loot. */
@EventBusSubscriber(modid = "arcana")
public final class AirDashContent {

	/** Vanilla chest loot tables that can roll the tome. */
	private static final Set<String> LOOT = Set.of("chests/pillager_outpost", "chests/shipwreck_map",
			"chests/village/village_cartographer");

	private AirDashContent() {}

	@SubscribeEvent
	public static void setup(FMLCommonSetupEvent event) {
		// Deferred work runs on the main thread after parallel setup, so the shared ability table
		// is not touched from a worker thread.
		event.enqueueWork(() -> {
			AbilityManager.INSTANCE.events().register(AirDashBalance.SPELL, AirDash::execute);
		});
	}

	@SubscribeEvent
	public static void register(RegisterEvent event) {
		event.register(Registries.SOUND_EVENT, helper -> {
			for (String sound : AirDashBalance.SOUNDS) {
				// The same id names both the registry entry and the sound, and variable range
				// makes its audible distance scale with volume.
				helper.register(MagicContent.id(sound), SoundEvent.createVariableRangeEvent(MagicContent.id(sound)));
			}
		});
		// Its tome.
		event.register(Registries.ITEM, helper -> helper.register(
			MagicContent.id("tome_air_dash"), new MagicContent.TomeItem(AirDashBalance.SPELL)));
	}

	/** Add a 15% tome roll to the listed vanilla chest loot tables. */
	@SubscribeEvent
	public static void loot(LootTableLoadEvent event) {
		// Only the vanilla namespace matches, so a modded table with a path such as
		// "chests/shipwreck_map" is left alone.
		if (!event.getName().getNamespace().equals("minecraft") || !LOOT.contains(event.getName().getPath())) return;
		// A separate pool with one roll behind a 0.15 chance adds at most one tome per chest and
		// leaves the table's existing pools unchanged.
		event.getTable().addPool(LootPool.lootPool()
			.name("arcana_air_dash_tome")
			.setRolls(ConstantValue.exactly(1))
			.when(LootItemRandomChanceCondition.randomChance(0.15F))
			.add(LootItem.lootTableItem(BuiltInRegistries.ITEM.get(MagicContent.id("tome_air_dash"))))
			.build());
	}
}
