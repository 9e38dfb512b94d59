/*
 * Wires the Block Blow spell into game startup. Common setup binds the "arcana:block_blow" ability
 * event to BlockBlow::release. Registration adds the tome item and two sound events. Loot table
 * loading adds the tome as an occasional drop in four vanilla chest tables.
 */
package dev.arcana.magic.blockblow;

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

@EventBusSubscriber(modid = "arcana")
public final class BlockBlowContent {
    private BlockBlowContent() {
    }

    @SubscribeEvent
    public static void setup(FMLCommonSetupEvent event) {
        // enqueueWork defers the binding to the main thread, because common setup handlers can run
        // in parallel.
        event.enqueueWork(() -> AbilityManager.INSTANCE.events().register("arcana:block_blow", BlockBlow::release));
    }

    @SubscribeEvent
    public static void register(RegisterEvent event) {
        // The tome carries the same "arcana:block_blow" key that setup binds to
        // BlockBlow::release.
        event.register(Registries.ITEM, helper -> helper.register(MagicContent.id("tome_block_blow"),
                new MagicContent.TomeItem("arcana:block_blow")));
        event.register(Registries.SOUND_EVENT, helper -> {
            // Each sound uses its own registry id as its event location, so one name added here
            // covers both.
            for (String name : List.of("block_blow_cast", "block_blow_settle"))
                helper.register(MagicContent.id(name), SoundEvent.createVariableRangeEvent(MagicContent.id(name)));
        });
    }

    @SubscribeEvent
    public static void loot(LootTableLoadEvent event) {
        // Returns early for any table other than these four chest paths in the minecraft
        // namespace.
        if (!event.getName().getNamespace().equals("minecraft")
                || !Set.of("chests/simple_dungeon", "chests/abandoned_mineshaft",
                "chests/desert_pyramid", "chests/stronghold_library").contains(event.getName().getPath()))
            return;
        // One roll gated by a 14% chance gives each matching chest about one-in-seven odds of a
        // tome. The item is looked up by id when tables load, after registration has run.
        event.getTable().addPool(LootPool.lootPool().name("arcana_block_blow_tome")
                .setRolls(ConstantValue.exactly(1)).when(LootItemRandomChanceCondition.randomChance(.14f))
                .add(LootItem.lootTableItem(BuiltInRegistries.ITEM.get(
                        MagicContent.id("tome_block_blow")))).build());
    }
}
