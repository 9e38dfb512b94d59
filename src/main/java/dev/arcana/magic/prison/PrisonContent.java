/*
 * Hooks prison capture into startup. Common setup registers the release handler for the
 * arcana:prison_capture ability event, the registry event adds the capture tome item and thirteen
 * sound events, and loot table loading gives three vanilla chests a chance to hold the tome.
 */
package dev.arcana.magic.prison;

import dev.arcana.ability.server.AbilityManager;
import dev.arcana.magic.server.MagicContent;

import java.util.List;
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

/**
 * Registers prison capture's tome, sounds, release hook and chest loot.
 */
@EventBusSubscriber(modid = "arcana")
public final class PrisonContent {
    @SubscribeEvent
    public static void setup(FMLCommonSetupEvent e) {
        // enqueueWork defers this to the main thread after parallel setup, so the shared
        // AbilityManager events are not touched from a worker thread.
        e.enqueueWork(() -> AbilityManager.INSTANCE.events().register("arcana:prison_capture", PrisonCapture::release));
    }

    @SubscribeEvent
    public static void register(RegisterEvent e) {
        e.register(Registries.ITEM, r -> r.register(MagicContent.id("tome_prison_capture"),
                new MagicContent.TomeItem("arcana:prison_capture")));
        // Each sound uses its own id as its event location. PrisonChain and PrisonCore look
        // several of these up by name and skip or fall back when the lookup yields null.
        e.register(Registries.SOUND_EVENT, r -> {
            for (String sound : List.of("prison_charge", "prison_bind", "prison_capture", "prison_release",
                    "prison_break", "prison_whisper", "prison_hum", "prison_chain_rise", "prison_chain_latch",
                    "prison_chain_break", "prison_ward_hit", "prison_ward_break", "prison_core_break")) {
                r.register(MagicContent.id(sound), SoundEvent.createVariableRangeEvent(MagicContent.id(sound)));
            }
        });
    }

    /** The capture tome can turn up in these chests. */
    @SubscribeEvent
    public static void loot(LootTableLoadEvent e) {
        // Only the minecraft namespace with one of these three chest paths passes; every other
        // table is left untouched.
        if (!e.getName().getNamespace().equals("minecraft")
                || !Set.of("chests/ancient_city", "chests/end_city_treasure", "chests/stronghold_library").contains(e.getName().getPath())) {
            return;
        }
        // One roll gated by a 0.12 chance, so each such chest holds the tome about 12 percent of
        // the time. The item is looked up when the table loads, after registration has run.
        e.getTable().addPool(LootPool.lootPool()
                .name("arcana_prison_capture")
                .setRolls(ConstantValue.exactly(1.0F))
                .when(LootItemRandomChanceCondition.randomChance(0.12F))
                .add(LootItem.lootTableItem(BuiltInRegistries.ITEM.get(MagicContent.id("tome_prison_capture"))))
                .build());
    }
}
