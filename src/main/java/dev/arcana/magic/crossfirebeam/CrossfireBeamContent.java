/*
 * Wires the crossfire beam spell into the game. During common setup it hooks the release handler
 * and ritual under the spell id. During registration it adds one sound per balance name plus the
 * tome item. When vanilla chest tables load, it adds a tome pool. The pool finds the tome by the
 * id registered here, so both ids must match.
 */
package dev.arcana.magic.crossfirebeam;

import dev.arcana.ability.server.AbilityManager;
import dev.arcana.magic.fire.FireRituals;
import dev.arcana.magic.server.MagicContent;

import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.sounds.SoundEvent;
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
public final class CrossfireBeamContent {
    private static final Set<String> LOOT = Set.of(
            "chests/nether_bridge", "chests/bastion_treasure", "chests/stronghold_library");

    private CrossfireBeamContent() {}

    @SubscribeEvent
    public static void setup(FMLCommonSetupEvent event) {
        // enqueueWork defers both hookups to the main thread, because common setup handlers may
        // run in parallel.
        event.enqueueWork(() -> {
            AbilityManager.INSTANCE.events().register(CrossfireBeamBalance.SPELL, CrossfireBeams::release);
            FireRituals.register(CrossfireBeamBalance.SPELL, CrossfireBeams.RITUAL);
        });
    }

    @SubscribeEvent
    public static void register(RegisterEvent event) {
        event.register(Registries.SOUND_EVENT, helper -> {
            for (String name : CrossfireBeamBalance.SOUNDS) {
                // Each sound uses one id as both its registry key and its event location.
                helper.register(MagicContent.id(name), SoundEvent.createVariableRangeEvent(MagicContent.id(name)));
            }
        });
        event.register(Registries.ITEM, helper -> helper.register(
                MagicContent.id("tome_crossfire_beam"),
                new MagicContent.TomeItem(CrossfireBeamBalance.SPELL)));
    }

    @SubscribeEvent
    public static void loot(LootTableLoadEvent event) {
        // Both checks are needed. A table from another namespace with a matching path, such as its
        // own chests/nether_bridge, is skipped.
        if (!event.getName().getNamespace().equals("minecraft") || !LOOT.contains(event.getName().getPath())) {
            return;
        }
        // One roll, gated by a 0.12 random chance, so about 12% of these chests gain one tome.
        event.getTable().addPool(LootPool.lootPool()
                .name("arcana_crossfire_beam_tome")
                .setRolls(ConstantValue.exactly(1.0F))
                .when(LootItemRandomChanceCondition.randomChance(0.12F))
                .add(LootItem.lootTableItem(BuiltInRegistries.ITEM.get(MagicContent.id("tome_crossfire_beam"))))
                .build());
    }
}
