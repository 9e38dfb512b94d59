/*
 * Static event handlers that wire the meteor spells into the game. At common setup both spell ids
 * are bound to Meteors::release in the ability event registry. During registration the meteor
 * entity type is built, stored in PROJECTILE and registered together with one tome item per spell.
 * When a loot table loads, four vanilla chest tables each get a tome pool per spell. PROJECTILE
 * stays null until the entity-type registration callback has run.
 */
package dev.arcana.magic.meteor;

import dev.arcana.ability.server.AbilityManager;
import dev.arcana.magic.server.MagicContent;

import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.storage.loot.LootPool;
import net.minecraft.world.level.storage.loot.entries.LootItem;
import net.minecraft.world.level.storage.loot.predicates.LootItemRandomChanceCondition;
import net.minecraft.world.level.storage.loot.providers.number.ConstantValue;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.event.LootTableLoadEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

@EventBusSubscriber(modid = "arcana")
public final class MeteorContent {
	public static EntityType<MeteorProjectile> PROJECTILE;

	private static final Set<String> CHESTS = Set.of(
			"chests/end_city_treasure", "chests/ancient_city",
			"chests/stronghold_library", "chests/nether_bridge");

	private MeteorContent() {}

	@SubscribeEvent
	public static void setup(FMLCommonSetupEvent event) {
		// enqueueWork runs the lambda on the main thread after the parallel setup stage, so the
		// ability registry is not changed concurrently.
		event.enqueueWork(() -> {
			AbilityManager.INSTANCE.events().register(MeteorBalance.GIANT, Meteors::release);
			AbilityManager.INSTANCE.events().register(MeteorBalance.SHOWER, Meteors::release);
		});
	}

	@SubscribeEvent
	public static void register(RegisterEvent event) {
		event.register(Registries.ENTITY_TYPE, helper -> {
			// noSave keeps meteors out of chunk saves, so they do not survive unloading.
			// updateInterval(1) sends their position to clients every tick.
			PROJECTILE = EntityType.Builder.of(MeteorProjectile::new, MobCategory.MISC)
					.sized(2.5F, 2.5F)
					.clientTrackingRange(48)
					.updateInterval(1)
					.fireImmune()
					.noSave()
					.build("arcana:meteor");

			// PROJECTILE is assigned before it is registered, so any code that reads it after this
			// callback sees the registered instance.
			helper.register(MagicContent.id("meteor"), PROJECTILE);
		});

		event.register(Registries.ITEM, helper -> {
			helper.register(MagicContent.id("tome_giant_meteor"), new MagicContent.TomeItem(MeteorBalance.GIANT));
			helper.register(MagicContent.id("tome_meteor_shower"), new MagicContent.TomeItem(MeteorBalance.SHOWER));
		});
	}

	@SubscribeEvent
	public static void loot(LootTableLoadEvent event) {
		// The namespace and the path must both match. A table with one of these paths under
		// another namespace gets nothing.
		if (!event.getName().getNamespace().equals("minecraft") || !CHESTS.contains(event.getName().getPath())) {
			return;
		}

		// Each spell gets its own pool with one roll and a 10% chance, so each tome is rolled
		// separately per chest. The item id built here must match the tome ids registered in
		// register.
		for (String spell : Set.of("giant_meteor", "meteor_shower")) {
			event.getTable().addPool(LootPool.lootPool()
					.name("arcana_" + spell + "_tome")
					.setRolls(ConstantValue.exactly(1.0F))
					.when(LootItemRandomChanceCondition.randomChance(0.10F))
					.add(LootItem.lootTableItem(BuiltInRegistries.ITEM.get(MagicContent.id("tome_" + spell))))
					.build());
		}
	}
}
