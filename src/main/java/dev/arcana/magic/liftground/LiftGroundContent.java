/*
 * Wires the lift ground spell into the game: at common setup it binds the spell id to
 * LiftGround::release in the ability manager, registers a tome item carrying that spell, and adds
 * a chance to find the tome in four vanilla chest loot tables.
 */
package dev.arcana.magic.liftground;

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
public final class LiftGroundContent {
    @SubscribeEvent public static void setup(FMLCommonSetupEvent e) {
        // Deferred with enqueueWork so the binding is made on the main thread.
        e.enqueueWork(() -> AbilityManager.INSTANCE.events()
                .register(LiftGroundBalance.SPELL, LiftGround::release));
    }

    @SubscribeEvent public static void register(RegisterEvent e) {
        e.register(Registries.ITEM, h -> h.register(MagicContent.id("tome_lift_ground"),
                new MagicContent.TomeItem(LiftGroundBalance.SPELL)));
    }

    @SubscribeEvent public static void loot(LootTableLoadEvent e) {
        // Only the four listed minecraft chest tables are changed; others, including other
        // namespaces, return untouched.
        if (!e.getName().getNamespace().equals("minecraft")) return;
        if (!Set.of("chests/simple_dungeon", "chests/abandoned_mineshaft",
                "chests/desert_pyramid", "chests/stronghold_library").contains(e.getName().getPath())) return;
        // One roll with an 18% chance to add the tome, looked up by the same id used at
        // registration.
        e.getTable().addPool(LootPool.lootPool().name("arcana_lift_ground")
                .setRolls(ConstantValue.exactly(1))
                .when(LootItemRandomChanceCondition.randomChance(0.18f))
                .add(LootItem.lootTableItem(BuiltInRegistries.ITEM.get(MagicContent.id("tome_lift_ground"))))
                .build());
    }
}
