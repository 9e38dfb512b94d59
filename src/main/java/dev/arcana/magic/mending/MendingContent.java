/*
 * Registers the Mending tome item and adds it to a few vanilla chest loot tables. register adds
 * the tome during registry registration under the "tome_mending" id, and loot later looks the item
 * up by that same id whenever a matching table loads, so the two ids must stay in step.
 */
package dev.arcana.magic.mending;

import dev.arcana.magic.server.MagicContent;
import dev.arcana.util.Guard;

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

/// The Mending tome item and its chest loot.
@EventBusSubscriber(modid = "arcana")
public final class MendingContent {

    /**
     * Paths are compared only after the namespace check, so every entry here refers to a vanilla
     * table.
     */
    private static final Set<String> CHESTS = Set.of(
            "chests/village/village_temple", "chests/simple_dungeon",
            "chests/stronghold_library", "chests/woodland_mansion");

    private MendingContent() {}

    @SubscribeEvent
    public static void register(RegisterEvent event) {
        event.register(Registries.ITEM, helper -> helper.register(MagicContent.id("tome_mending"),
                new MagicContent.TomeItem("arcana:mending")));
    }

    /// Adds a 30% chance of a Mending tome to a few vanilla chest loot tables.
    @SubscribeEvent
    public static void loot(LootTableLoadEvent event) {
        // Both checks must pass: "minecraft:chests/simple_dungeon" gets the pool, while another
        // namespace's table with the same path does not.
        if (!event.getName().getNamespace().equals("minecraft")) return;
        if (!CHESTS.contains(event.getName().getPath())) return;
        // One roll behind a 0.3 random-chance condition adds at most one tome per chest.
        Guard.run("Tome loot", () -> event.getTable().addPool(LootPool.lootPool().name("arcana_mending_tome")
                .setRolls(ConstantValue.exactly(1)).when(LootItemRandomChanceCondition.randomChance(0.3F))
                .add(LootItem.lootTableItem(BuiltInRegistries.ITEM.get(MagicContent.id("tome_mending"))))
                .build()));
    }
}
