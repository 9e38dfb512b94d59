package dev.arcana.race;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.arcana.magic.server.MagicContent;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.loot.IGlobalLootModifier;
import net.neoforged.neoforge.common.loot.LootModifier;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * Adds race items to a few vanilla chest loot tables, each with a fixed chance.
 *
 * Every table is the same table for every player, with or without our races, so what is
 * rare is rare for a mouse and an elf alike.
 */

@EventBusSubscriber(modid = "arcana")
public final class RaceLoot extends LootModifier {

	/** Chance, per vanilla chest table, to add the blood item. */

	public static final Map<String, Double> CHANCES = Map.of(
			"chests/ancient_city", 0.08,
			"chests/stronghold_library", 0.08,
			"chests/stronghold_corridor", 0.05);

	/** Race items that can turn up in vanilla chests, with their chances. */

	public static final Map<String, Map<String, Double>> FINDS = Map.of(
			"chests/ancient_city", Map.of("heart_of_the_mountain", 0.10D),
			"chests/buried_treasure", Map.of("siren_pearl", 0.12D),
			"chests/trial_chambers/reward_ominous", Map.of("rusted_scroom_key", 0.06D),
			"chests/woodland_mansion", Map.of("fae_lantern", 0.15D),
			"chests/jungle_temple", Map.of("fae_lantern", 0.05D));

	public static final MapCodec<RaceLoot> CODEC = RecordCodecBuilder.mapCodec(instance -> codecStart(instance)
			.apply(instance, RaceLoot::new));

	public RaceLoot(LootItemCondition[] conditions) {
		super(conditions);
	}

	@Override
	public MapCodec<? extends IGlobalLootModifier> codec() {
		return (MapCodec<? extends IGlobalLootModifier>) (MapCodec) CODEC;
	}

	@SubscribeEvent
	public static void register(RegisterEvent event) {
		event.register(NeoForgeRegistries.Keys.GLOBAL_LOOT_MODIFIER_SERIALIZERS,
				helper -> helper.register(MagicContent.id("amys_blood"), CODEC));
	}

	@Override
	protected ObjectArrayList<ItemStack> doApply(ObjectArrayList<ItemStack> loot, LootContext context) {
		ResourceLocation id = context.getQueriedLootTableId();
		// Only vanilla tables are touched.
		if (id == null || !id.getNamespace().equals("minecraft")) {
			return loot;
		}
		Double chance = CHANCES.get(id.getPath());
		// The blood item is rolled only if it is registered.
		if (chance != null && RaceContent.blood() != null
				&& context.getRandom().nextDouble() < chance) {
			loot.add(new ItemStack(RaceContent.blood()));
		}
		Map<String, Double> finds = FINDS.get(id.getPath());
		if (finds != null) {
			// Each find rolls on its own, so one chest can get more than one item.
			finds.forEach((path, odds) -> {
				Item item = RaceContent.item(path);
				// Items that are not registered are skipped without a roll.
				if (item != null && context.getRandom().nextDouble() < odds) {
					loot.add(new ItemStack(item));
				}
			});
		}
		return loot;
	}
}
