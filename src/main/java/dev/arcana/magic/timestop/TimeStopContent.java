/*
 * Wires the Time Stop ability into the game at three points of startup. Common setup links the
 * ability id "arcana:time_stop" to TimeStop::release through the ability manager's event registry.
 * Registration adds a tome item carrying that same id, plus three sound events. When any of three
 * vanilla treasure chest tables loads, a pool that can yield the tome is added. The loot pool
 * finds the tome by the registry id given in register, so the two id strings must stay in step.
 */
package dev.arcana.magic.timestop;

import dev.arcana.ability.server.AbilityManager;
import dev.arcana.magic.server.MagicContent;

import java.util.List;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.storage.loot.LootPool;
import net.minecraft.world.level.storage.loot.entries.LootItem;
import net.minecraft.world.level.storage.loot.predicates.LootItemRandomChanceCondition;
import net.minecraft.world.level.storage.loot.providers.number.ConstantValue;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.event.LootTableLoadEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * Registers the Time Stop ability, its tome, its sounds and its loot entries.
 */
@EventBusSubscriber(modid = "arcana")
public final class TimeStopContent {
    @SubscribeEvent
    public static void setup(FMLCommonSetupEvent event) {
        // enqueueWork defers the registration so it runs serially on the main thread instead of
        // inside the parallel setup phase.
        event.enqueueWork(() -> AbilityManager.INSTANCE.events().register(
            "arcana:time_stop", TimeStop::release));
    }

    @SubscribeEvent
    public static void register(RegisterEvent event) {
        // The tome is keyed to the ability by the plain string, which must equal the id registered
        // in setup.
        event.register(Registries.ITEM, r -> r.register(
            MagicContent.id("tome_time_stop"), new MagicContent.TomeItem("arcana:time_stop")));
        event.register(Registries.SOUND_EVENT, r -> {
            for (String name : List.of("time_stop_tick", "time_stop_open", "time_stop_close")) {
                // Each name serves as both the registry name and the sound's own location;
                // variable range lets the audible distance grow with volume.
                r.register(MagicContent.id(name), SoundEvent.createVariableRangeEvent(MagicContent.id(name)));
            }
        });
    }

    // Adds a 12% tome pool to three vanilla treasure chests
    @SubscribeEvent
    public static void loot(LootTableLoadEvent event) {
        // Both namespace and path must match, so "minecraft:chests/stronghold_library" passes
        // while "minecraft:chests/stronghold_corridor" returns untouched.
        if (!event.getName().getNamespace().equals("minecraft")
                || !Set.of("chests/ancient_city", "chests/end_city_treasure", "chests/stronghold_library")
                .contains(event.getName().getPath()))
            return;
        // One roll behind a 0.12 chance gives at most one tome per chest fill; the item is fetched
        // from the registry by id at table load time.
        event.getTable().addPool(LootPool.lootPool().name("arcana_time_stop")
            .setRolls(ConstantValue.exactly(1))
            .when(LootItemRandomChanceCondition.randomChance(0.12f))
            .add(LootItem.lootTableItem((ItemLike) BuiltInRegistries.ITEM.get(
                MagicContent.id("tome_time_stop"))))
            .build());
    }
}
