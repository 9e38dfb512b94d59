/*
 * Registers the Earth tome item under the id "tome_earth", carrying the spell id "arcana:earth".
 * It also adds a tome pool to four vanilla chest loot tables. The loot handler looks the item up
 * by that same id when each table loads, so the two ids must stay in step.
 */
package dev.arcana.magic.earthdrill;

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

/// Earth Drill's tome, which turns up in some vanilla chests.
@EventBusSubscriber(modid = "arcana")
public final class EarthDrillContent {

    /**
     * These paths are matched only inside the "minecraft" namespace, so a table with the same path
     * in another namespace gets no pool.
     */
    private static final Set<String> CHESTS = Set.of(
            "chests/abandoned_mineshaft",
            "chests/simple_dungeon",
            "chests/stronghold_corridor",
            "chests/desert_pyramid"
    );

    private EarthDrillContent() {
    }

    @SubscribeEvent
    public static void register(RegisterEvent event) {
        event.register(Registries.ITEM, helper -> helper.register(
                MagicContent.id("tome_earth"),
                new MagicContent.TomeItem("arcana:earth")));
    }

    @SubscribeEvent
    public static void loot(LootTableLoadEvent event) {
        if (!event.getName().getNamespace().equals("minecraft") || !CHESTS.contains(event.getName().getPath())) {
            return;
        }
        // The pool has one roll and its 0.30 chance condition gates the whole pool, so each loot
        // generation adds one tome about 30% of the time and nothing otherwise. The addPool call
        // runs inside Guard.run under the label "Tome loot".
        Guard.run("Tome loot", () -> event.getTable().addPool(LootPool.lootPool()
                .name("arcana_earth_tome")
                .setRolls(ConstantValue.exactly(1.0F))
                .when(LootItemRandomChanceCondition.randomChance(0.30F))
                .add(LootItem.lootTableItem(BuiltInRegistries.ITEM.get(MagicContent.id("tome_earth"))))
                .build()));
    }
}
