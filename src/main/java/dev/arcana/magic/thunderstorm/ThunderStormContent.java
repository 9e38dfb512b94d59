/*
 * Wires Thunder Storm into the game. At common setup the spell id is bound to
 * ThunderStorm::release. During item registration the tome item is created. Whenever one of three
 * vanilla chest loot tables loads, a pool that can drop that tome is added. The item path used at
 * registration and the one looked up in the loot pool must stay identical.
 */
package dev.arcana.magic.thunderstorm;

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

/** Tome item, loot and spell event registration for Thunder Storm. */
@EventBusSubscriber(modid = "arcana")
public final class ThunderStormContent {
    private ThunderStormContent() {}

    /** Spell id; the tome and its loot share this constant with the spell registration. */
    public static final String SPELL = "arcana:thunder_storm";

    /** Vanilla chests that may carry the tome. */
    private static final Set<String> CHESTS = Set.of(
            "chests/end_city_treasure",
            "chests/ancient_city",
            "chests/stronghold_library");

    /** Registers the spell event. */
    @SubscribeEvent
    public static void setup(FMLCommonSetupEvent event) {
        // enqueueWork defers the binding to the main thread after parallel mod setup, so the
        // shared event registry is not touched concurrently.
        event.enqueueWork(() -> AbilityManager.INSTANCE.events()
                .register(SPELL, ThunderStorm::release));
    }

    @SubscribeEvent
    public static void register(RegisterEvent event) {
        // The tome is built around SPELL, so using it points at the same id the setup binding
        // registered.
        event.register(Registries.ITEM, h -> h.register(MagicContent.id("tome_thunder_storm"),
                new MagicContent.TomeItem(SPELL)));
    }

    @SubscribeEvent
    public static void loot(LootTableLoadEvent event) {
        // The namespace must be minecraft as well as the path matching, so a table from another
        // namespace with the same path is left alone.
        if (!event.getName().getNamespace().equals("minecraft") || !CHESTS.contains(event.getName().getPath())) return;
        // A single roll gated by a 0.10 random chance, so each generated chest has about a one in
        // ten chance of gaining a tome. The item is looked up here, at loot load, after item
        // registration has run.
        event.getTable().addPool(LootPool.lootPool()
                .name("arcana_thunder_storm_tome")
                .setRolls(ConstantValue.exactly(1))
                .when(LootItemRandomChanceCondition.randomChance(0.10F))
                .add(LootItem.lootTableItem(BuiltInRegistries.ITEM.get(MagicContent.id("tome_thunder_storm"))))
                .build());
    }
}
