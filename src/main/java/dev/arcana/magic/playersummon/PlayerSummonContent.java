/*
 * Registers the two summoning tome items, lists them in the arcana creative tab, and adds a pool
 * that can drop them to three vanilla chest loot tables. All three handlers build the id "tome_" +
 * name from the same TOMES array, so the registered items and the later lookups agree.
 */
package dev.arcana.magic.playersummon;

import dev.arcana.magic.server.MagicContent;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.storage.loot.LootPool;
import net.minecraft.world.level.storage.loot.entries.LootItem;
import net.minecraft.world.level.storage.loot.predicates.LootItemRandomChanceCondition;
import net.minecraft.world.level.storage.loot.providers.number.ConstantValue;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.LootTableLoadEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

@EventBusSubscriber(modid = "arcana")
public final class PlayerSummonContent {
    /**
     * Each name becomes the item tome_<name>, built with the id arcana:<name>, the same ids as
     * SPELL and SKILL in PlayerSummonBalance.
     */
    private static final String[] TOMES = {"summon_player", "soul_anchor"};
    @SubscribeEvent
    public static void items(RegisterEvent event) { event.register(Registries.ITEM, helper -> {
        for (String book : TOMES) helper.register(MagicContent.id("tome_" + book), new MagicContent.TomeItem("arcana:" + book));
    }); }
    @SubscribeEvent
    public static void creative(BuildCreativeModeTabContentsEvent event) {
        if (event.getTabKey().location().equals(MagicContent.id("arcana")))
            for (String book : TOMES) event.accept((ItemLike) BuiltInRegistries.ITEM.get(MagicContent.id("tome_" + book)));
    }
    @SubscribeEvent
    public static void loot(LootTableLoadEvent event) {
        // Only vanilla tables are touched; tables from other namespaces are left unchanged.
        if (!event.getName().getNamespace().equals("minecraft")) return;
        float chance = switch (event.getName().getPath()) {
            // The three listed chests get a 35% chance; any other path gives 0 and returns below.
            case "chests/stronghold_library", "chests/ancient_city", "chests/end_city_treasure" -> .35f;
            default -> 0;
        };
        if (chance == 0) return;
        // One roll, gated as a whole by the random chance. When it passes, one of the two tomes is
        // picked with equal default weight.
        var pool = LootPool.lootPool().name("arcana_player_summon_tomes").setRolls(ConstantValue.exactly(1))
                .when(LootItemRandomChanceCondition.randomChance(chance));
        for (String book : TOMES) pool.add(LootItem.lootTableItem((ItemLike) BuiltInRegistries.ITEM.get(MagicContent.id("tome_" + book))));
        event.getTable().addPool(pool.build());
    }
}
