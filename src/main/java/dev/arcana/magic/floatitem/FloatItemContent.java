/*
 * Registers the tome item that carries the float item spell id and adds it as loot to four vanilla
 * chest tables. The loot handler looks the tome up in the item registry by the same id the
 * register handler used, so registration must already have run when loot tables load.
 */
package dev.arcana.magic.floatitem;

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

/** Event-registered float item content. */
@EventBusSubscriber(modid = "arcana")
public final class FloatItemContent {
    /**
     * Table paths matched only under the minecraft namespace; any other table is left unchanged.
     */
    private static final Set<String> CHESTS = Set.of("chests/simple_dungeon", "chests/abandoned_mineshaft",
            "chests/stronghold_library", "chests/village/village_cartographer");
    private FloatItemContent() {}

    @SubscribeEvent
    public static void register(RegisterEvent event) {
        event.register(Registries.ITEM, helper -> helper.register(MagicContent.id("tome_float_item"), new MagicContent.TomeItem(FloatItem.SPELL)));
    }

    @SubscribeEvent
    public static void loot(LootTableLoadEvent event) {
        if (!event.getName().getNamespace().equals("minecraft") || !CHESTS.contains(event.getName().getPath())) return;
        // Adds a separate pool with one roll gated by an 18% chance, so each matching chest gets
        // at most one tome on top of its normal loot.
        event.getTable().addPool(LootPool.lootPool().name("arcana_float_item_tome")
                .setRolls(ConstantValue.exactly(1F)).when(LootItemRandomChanceCondition.randomChance(0.18F))
                .add(LootItem.lootTableItem(BuiltInRegistries.ITEM.get(MagicContent.id("tome_float_item")))).build());
    }
}
