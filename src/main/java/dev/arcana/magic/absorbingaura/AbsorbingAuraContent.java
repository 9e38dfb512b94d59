/*
 * Registers the Absorbing Aura tome item and adds it as a possible find in five vanilla chest loot
 * tables. When one of those tables loads, a single-roll pool with a 24 percent chance is added.
 * That pool yields the tome, looked up by the same id used at registration.
 */
package dev.arcana.magic.absorbingaura;

import dev.arcana.magic.server.MagicContent;

import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.storage.loot.LootPool;
import net.minecraft.world.level.storage.loot.entries.LootItem;
import net.minecraft.world.level.storage.loot.predicates.LootItemRandomChanceCondition;
import net.minecraft.world.level.storage.loot.providers.number.ConstantValue;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.LootTableLoadEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

@EventBusSubscriber(modid = "arcana")
public final class AbsorbingAuraContent {
	private static final Set<String> CHESTS = Set.of(
			"chests/stronghold_library", "chests/ancient_city", "chests/end_city_treasure",
			"chests/woodland_mansion", "chests/desert_pyramid");

	private AbsorbingAuraContent() {}

	@SubscribeEvent
	public static void register(RegisterEvent event) {
		event.register(Registries.ITEM, helper -> helper.register(
				MagicContent.id("tome_absorbing_aura"),
				new MagicContent.TomeItem(AbsorbingAura.SPELL)));
	}

	@SubscribeEvent
	public static void loot(LootTableLoadEvent event) {
		// Checks the namespace and the path separately, so a table from another namespace with a
		// matching path is skipped.
		if (!event.getName().getNamespace().equals("minecraft")
				|| !CHESTS.contains(event.getName().getPath())) return;
		// The named pool makes one roll, gated by a 0.24 random chance. The tome is looked up by
		// id from the item registry when the table loads.
		event.getTable().addPool(LootPool.lootPool().name("arcana_absorbing_aura_tome")
				.setRolls(ConstantValue.exactly(1.0F))
				.when(LootItemRandomChanceCondition.randomChance(0.24F))
				.add(LootItem.lootTableItem(BuiltInRegistries.ITEM.get(
						MagicContent.id("tome_absorbing_aura")))).build());
	}
}
