/*
 * Registers the Deflecting Aura tome item and gives five vanilla chest loot tables a chance to
 * hold it. Both handlers are static subscribers for the arcana mod; the loot handler fetches the
 * tome from the item registry by the same id that register uses.
 */
package dev.arcana.magic.deflectingaura;

import dev.arcana.magic.server.MagicContent;

import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.storage.loot.LootPool;
import net.minecraft.world.level.storage.loot.entries.LootItem;
import net.minecraft.world.level.storage.loot.predicates.LootItemRandomChanceCondition;
import net.minecraft.world.level.storage.loot.providers.number.ConstantValue;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.LootTableLoadEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

@EventBusSubscriber(modid = "arcana")
public final class DeflectingAuraContent {
    private static final Set<String> CHESTS = Set.of(
            "chests/stronghold_library", "chests/ancient_city", "chests/end_city_treasure",
            "chests/woodland_mansion", "chests/desert_pyramid");

    private DeflectingAuraContent() {
    }

    @SubscribeEvent
    public static void register(RegisterEvent event) {
        event.register(Registries.ITEM, helper -> helper.register(MagicContent.id("tome_deflecting_aura"),
                new MagicContent.TomeItem(DeflectingAuraBalance.SPELL)));
    }

    @SubscribeEvent
    public static void loot(LootTableLoadEvent event) {
        // Leaves alone any table outside the minecraft namespace or not in CHESTS, so a modded
        // table with a matching path is not changed.
        if (!event.getName().getNamespace().equals("minecraft") || !CHESTS.contains(event.getName().getPath())) return;
        // Adds a separate named pool with one roll that drops the tome 28% of the time,
        // independent of the table's own pools.
        event.getTable().addPool(LootPool.lootPool().name("arcana_deflecting_aura_tome")
                .setRolls(ConstantValue.exactly(1.0F)).when(LootItemRandomChanceCondition.randomChance(0.28F))
                .add(LootItem.lootTableItem((ItemLike) BuiltInRegistries.ITEM.get(MagicContent.id("tome_deflecting_aura"))))
                .build());
    }
}
