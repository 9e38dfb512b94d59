/*
 * Connects the earth spike spell to the mod through static event handlers. Common setup binds
 * EarthSpikes::release to the spell id in AbilityManager's event registry. Item registration adds
 * a tome carrying that spell id. Loot table loading adds a pool for that tome to four vanilla
 * chest tables. The loot pool looks the item up by the same "tome_earth_spike" id used in
 * register, so the two ids must match.
 */
package dev.arcana.magic.earthspike;

import dev.arcana.ability.server.AbilityManager;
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
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.event.LootTableLoadEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

@EventBusSubscriber(modid = "arcana")
public final class EarthSpikeContent {
    private static final Set<String> CHESTS = Set.of("chests/simple_dungeon", "chests/abandoned_mineshaft",
            "chests/desert_pyramid", "chests/stronghold_library");

    private EarthSpikeContent() {
    }

    @SubscribeEvent
    public static void setup(FMLCommonSetupEvent event) {
        // enqueueWork defers the registration until after the parallel setup phase, where it runs
        // on the main thread.
        event.enqueueWork(() -> AbilityManager.INSTANCE.events().register(EarthSpikeBalance.SPELL, EarthSpikes::release));
    }

    @SubscribeEvent
    public static void register(RegisterEvent event) {
        event.register(Registries.ITEM, helper -> helper.register(MagicContent.id("tome_earth_spike"),
                new MagicContent.TomeItem(EarthSpikeBalance.SPELL)));
    }

    @SubscribeEvent
    public static void loot(LootTableLoadEvent event) {
        // Only tables in the minecraft namespace whose path is in CHESTS are changed; every other
        // table returns untouched.
        if (!event.getName().getNamespace().equals("minecraft") || !CHESTS.contains(event.getName().getPath())) return;
        // One roll gated by a 0.2 chance, so a matching chest gets a tome one time in five, on top
        // of its normal pools.
        event.getTable().addPool(LootPool.lootPool().name("arcana_earth_spike_tome")
                .setRolls(ConstantValue.exactly(1.0F)).when(LootItemRandomChanceCondition.randomChance(0.2F))
                .add(LootItem.lootTableItem(BuiltInRegistries.ITEM.get(MagicContent.id("tome_earth_spike")))).build());
    }
}
