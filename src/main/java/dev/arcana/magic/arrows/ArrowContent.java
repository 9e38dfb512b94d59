/*
 * Registers one tome item per arrow spell and adds those tomes to vanilla chest loot. Each name in
 * TOMES becomes an item id prefixed with tome_ and carries a spell id in the arcana namespace. The
 * loot handler looks the same item ids back up from the item registry, so both handlers depend on
 * identical naming.
 */
package dev.arcana.magic.arrows;

import dev.arcana.magic.server.MagicContent;

import java.util.List;
import java.util.Map;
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
public final class ArrowContent {
    /**
     * Order drives both item registration and loot injection. Every entry must also be a key of
     * CHESTS, because the loot handler calls CHESTS.get on it without a null check.
     */
    public static final List<String> TOMES = List.of("fire_arrow", "water_arrow", "light_arrow", "explosion_arrow");

    /**
     * Chest loot table paths under the minecraft namespace that may roll each tome.
     * stronghold_library is listed for all four, so that one table gains four extra pools.
     */
    private static final Map<String, Set<String>> CHESTS = Map.of(
            "fire_arrow", Set.of("chests/simple_dungeon", "chests/desert_pyramid", "chests/nether_bridge",
                    "chests/stronghold_library"),
            "water_arrow", Set.of("chests/shipwreck_treasure", "chests/underwater_ruin_big",
                    "chests/underwater_ruin_small", "chests/buried_treasure", "chests/stronghold_library"),
            "light_arrow", Set.of("chests/stronghold_library", "chests/ancient_city", "chests/end_city_treasure"),
            "explosion_arrow", Set.of("chests/desert_pyramid", "chests/woodland_mansion", "chests/ancient_city",
                    "chests/stronghold_library"));

    private ArrowContent() {
    }

    @SubscribeEvent
    public static void register(RegisterEvent event) {
        event.register(Registries.ITEM, helper -> {
            for (String tome : TOMES) {
                helper.register(MagicContent.id("tome_" + tome), new MagicContent.TomeItem("arcana:" + tome));
            }
        });
    }

    @SubscribeEvent
    public static void loot(LootTableLoadEvent event) {
        // Only vanilla tables are matched, so a path such as chests/simple_dungeon in another
        // namespace is ignored.
        if (!event.getName().getNamespace().equals("minecraft")) {
            return;
        }

        for (String tome : TOMES) {
            if (CHESTS.get(tome).contains(event.getName().getPath())) {
                // Each match adds its own pool with one roll and a single entry, gated by a random
                // chance: 0.30 for the fire and water tomes, 0.22 for light and explosion.
                event.getTable().addPool(LootPool.lootPool()
                        .name("arcana_" + tome + "_tome")
                        .setRolls(ConstantValue.exactly(1.0F))
                        .when(LootItemRandomChanceCondition.randomChance(tome.equals("fire_arrow") || tome.equals("water_arrow") ? 0.30F : 0.22F))
                        .add(LootItem.lootTableItem(BuiltInRegistries.ITEM.get(MagicContent.id("tome_" + tome))))
                        .build());
            }
        }
    }
}
