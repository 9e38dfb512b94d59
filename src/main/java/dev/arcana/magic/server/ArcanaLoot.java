/*
 * Adds tome and scroll pools to vanilla chest loot tables as they load. Each handled chest path
 * maps to a list of tome names, which becomes one extra pool that rolls once, passes at 80% for
 * stronghold chests and 60% elsewhere, and yields one tome. Five structure kinds also get a master
 * scroll pool at 16%, and the ancient city and end city treasure chests a maximum scroll pool at
 * 6%. The whole handler runs inside Guard.run under the name "Tome loot".
 */
package dev.arcana.magic.server;

import dev.arcana.util.Guard;

import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.storage.loot.LootPool;
import net.minecraft.world.level.storage.loot.entries.LootItem;
import net.minecraft.world.level.storage.loot.predicates.LootItemRandomChanceCondition;
import net.minecraft.world.level.storage.loot.providers.number.ConstantValue;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.LootTableLoadEvent;

@EventBusSubscriber(modid = "arcana")
public final class ArcanaLoot
{
    @SubscribeEvent
    public static void load(LootTableLoadEvent event)
    {
        Guard.run("Tome loot", () ->
        {
            // Only vanilla tables are changed, so tables from other namespaces with matching paths
            // are left alone.
            if (!event.getName().getNamespace().equals("minecraft")) return;
            String path = event.getName().getPath();
            if (!path.startsWith("chests/")) return;
            String[] tomes;
            if (path.equals("chests/ancient_city"))
                tomes = new String[]{"souls", "warden", "warden", "swarm", "wither"};
            else if (path.equals("chests/nether_bridge"))
                tomes = new String[]{"flame", "wither_skeleton", "wither_skeleton", "wither"};
            else if (path.equals("chests/end_city_treasure"))
                tomes = new String[]{"wither", "wither", "warden", "swarm", "wind", "wind"};
            else if (path.contains("stronghold"))
                tomes = new String[]{"theory", "stillness", "souls", "summoning",
                        "warden", "swarm", "wind"};
            else if (path.equals("chests/woodland_mansion"))
                tomes = new String[]{"stillness", "summoning", "skeleton", "zombie",
                        "swarm", "wind", "wild", "wild"};
            else if (Set.of("chests/simple_dungeon", "chests/abandoned_mineshaft",
                    "chests/desert_pyramid", "chests/jungle_temple").contains(path))
                tomes = new String[]{"flame", "theory", "summoning", "skeleton", "zombie", "souls", "wild"};
            else if (path.equals("chests/village/village_temple"))
                tomes = new String[]{"flame", "theory", "souls", "summoning", "wild"};
            else if (Set.of("chests/shipwreck_map", "chests/shipwreck_supply",
                    "chests/shipwreck_treasure", "chests/underwater_ruin_small",
                    "chests/underwater_ruin_big", "chests/buried_treasure").contains(path))
                tomes = new String[]{"tides", "tides", "tides", "theory", "flame", "souls"};
            else return;
            // Each pool passes or fails its own chance, so one chest can gain a tome, a master
            // scroll and a maximum scroll together.
            LootPool.Builder pool = LootPool.lootPool().name("arcana_found_tomes")
                    .setRolls(ConstantValue.exactly(1))
                    .when(LootItemRandomChanceCondition.randomChance(
                            path.contains("stronghold") ? 0.80f : 0.60f));
            // One roll picks a single tome; repeated names weight the pick.
            for (String book : tomes)
                pool.add(LootItem.lootTableItem(BuiltInRegistries.ITEM.get(MagicContent.id("tome_" + book))));
            event.getTable().addPool(pool.build());
            // Master scrolls roll in strongholds, ancient cities, end city treasure, woodland
            // mansions and nether fortresses.
            if (path.contains("stronghold") || path.equals("chests/ancient_city")
                    || path.equals("chests/end_city_treasure")
                    || path.equals("chests/woodland_mansion") || path.equals("chests/nether_bridge"))
                event.getTable().addPool(LootPool.lootPool().name("arcana_master_scroll")
                        .setRolls(ConstantValue.exactly(1))
                        .when(LootItemRandomChanceCondition.randomChance(0.16f))
                        .add(LootItem.lootTableItem(BuiltInRegistries.ITEM.get(
                                MagicContent.id("master_scroll")))).build());
            // The maximum scroll pool is added only to the ancient city and end city treasure
            // tables, on top of their master scroll pool.
            if (path.equals("chests/ancient_city")
                    || path.equals("chests/end_city_treasure"))
                event.getTable().addPool(LootPool.lootPool().name("arcana_maximum_scroll")
                        .setRolls(ConstantValue.exactly(1))
                        .when(LootItemRandomChanceCondition.randomChance(0.06f))
                        .add(LootItem.lootTableItem(BuiltInRegistries.ITEM.get(
                                MagicContent.id("maximum_scroll")))).build());
        });
    }
}
