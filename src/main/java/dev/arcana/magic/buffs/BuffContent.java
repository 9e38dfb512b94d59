/*
 * Registers a tome item for each of seven spell names and adds a pool of those tomes to five
 * vanilla chest loot tables. Item ids are "tome_" plus the name, built the same way in both
 * handlers, so the loot lookup finds the items that registration created.
 */
package dev.arcana.magic.buffs;

import dev.arcana.magic.server.MagicContent;

import java.util.List;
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
public final class BuffContent {
    private static final List<String> TOMES = List.of("strength", "defense", "magicule", "water_walk",
            "water_breathing", "feather_fall", "impact_boots");
    private static final Set<String> CHESTS = Set.of("chests/simple_dungeon", "chests/village/village_temple",
            "chests/stronghold_corridor", "chests/stronghold_crossing", "chests/stronghold_library");

    @SubscribeEvent
    public static void register(RegisterEvent event) {
        event.register(Registries.ITEM, helper -> {
            // Each tome carries "arcana:" plus its name as its spell id; impact_boots is not one
            // of the ids in BuffBalance.SPELLS.
            for (String spell : TOMES) helper.register(MagicContent.id("tome_" + spell),
                    new MagicContent.TomeItem("arcana:" + spell));
        });
    }

    @SubscribeEvent
    public static void loot(LootTableLoadEvent event) {
        // Ignores tables outside the minecraft namespace and any path not listed in CHESTS.
        if (!event.getName().getNamespace().equals("minecraft") || !CHESTS.contains(event.getName().getPath())) return;
        // Makes one roll, gated by a 40% chance; when the roll passes, it picks one of the seven
        // tome entries added below.
        var pool = LootPool.lootPool().name("arcana_blessing_tomes").setRolls(ConstantValue.exactly(1)).when(
                LootItemRandomChanceCondition.randomChance(0.40f));
        for (String spell : TOMES)
            pool.add(LootItem.lootTableItem(BuiltInRegistries.ITEM.get(MagicContent.id("tome_" + spell))));
        event.getTable().addPool(pool.build());
    }
}
