/*
 * Wires the Beaming Sky spell into the game: at common setup it registers BeamingSky::release as
 * the handler for the spell id, during item registration it adds a tome bound to that id, and when
 * one of three vanilla chest loot tables loads it appends a pool that can yield the tome.
 */
package dev.arcana.magic.beamingsky;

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
public final class BeamingSkyContent {
    public static final String SPELL = "arcana:beaming_sky";
    private static final Set<String> CHESTS = Set.of(
            "chests/end_city_treasure",
            "chests/ancient_city",
            "chests/stronghold_library");

    private BeamingSkyContent() {
    }

    @SubscribeEvent
    public static void setup(FMLCommonSetupEvent event) {
        // Hands the handler registration to enqueueWork rather than running it directly inside the
        // event.
        event.enqueueWork(() -> AbilityManager.INSTANCE.events().register(SPELL, BeamingSky::release));
    }

    @SubscribeEvent
    public static void register(RegisterEvent event) {
        event.register(Registries.ITEM, helper -> helper.register(
                MagicContent.id("tome_beaming_sky"),
                new MagicContent.TomeItem(SPELL)));
    }

    @SubscribeEvent
    public static void loot(LootTableLoadEvent event) {
        // The namespace must be minecraft and the path one of CHESTS; a modded table with a
        // matching path is skipped.
        if (!event.getName().getNamespace().equals("minecraft") || !CHESTS.contains(event.getName().getPath())) {
            return;
        }
        // One roll gated by a 10% chance, so each matching chest gets at most one tome from this
        // pool; the item is looked up by the same id used in register.
        event.getTable().addPool(LootPool.lootPool()
                .name("arcana_beaming_sky_tome")
                .setRolls(ConstantValue.exactly(1.0F))
                .when(LootItemRandomChanceCondition.randomChance(0.10F))
                .add(LootItem.lootTableItem(BuiltInRegistries.ITEM.get(MagicContent.id("tome_beaming_sky"))))
                .build());
    }
}
