/*
 * Registers one sound event per name in FlameEmperorBalance.SOUNDS and the Flame Emperor tome item
 * during registry events, binds the spell's release handler and fire ritual at common setup, and
 * adds a tome pool to selected vanilla chest loot tables. Setup work is queued with enqueueWork so
 * it runs on the main thread.
 */
package dev.arcana.magic.flameemperor;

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

/** Flame Emperor's registrations and bindings. */
@EventBusSubscriber(modid = "arcana")
public final class FlameEmperorContent {

    /**
     * Bare table paths; loot only accepts them under the minecraft namespace.
     */
    private static final Set<String> LOOT = Set.of("chests/bastion_treasure", "chests/nether_bridge",
            "chests/end_city_treasure", "chests/ancient_city");

    private FlameEmperorContent() {}

    @SubscribeEvent
    public static void setup(FMLCommonSetupEvent event) {
        event.enqueueWork(() -> {
            AbilityManager.INSTANCE.events().register(FlameEmperorBalance.SPELL, FlameEmperor::release);
            FireRituals.register(FlameEmperorBalance.SPELL, FlameEmperor.RITUAL);
        });
    }

    @SubscribeEvent
    public static void register(RegisterEvent event) {
        event.register(Registries.SOUND_EVENT, helper -> {
            // Each name serves as both registry key and sound location; a variable-range event's
            // hearing distance scales with volume.
            for (String sound : FlameEmperorBalance.SOUNDS) {
                helper.register(MagicContent.id(sound), SoundEvent.createVariableRangeEvent(MagicContent.id(sound)));
            }
        });
        // This id must match the registry lookup in loot, or the pool would resolve a different
        // item.
        event.register(Registries.ITEM, helper -> helper.register(MagicContent.id("tome_flame_emperor"),
                new MagicContent.TomeItem(FlameEmperorBalance.SPELL)));
    }

    @SubscribeEvent
    public static void loot(LootTableLoadEvent event) {
        // Both checks must pass: "minecraft:chests/nether_bridge" gets the pool, while a table
        // from another namespace with the same path does not.
        if (!event.getName().getNamespace().equals("minecraft") || !LOOT.contains(event.getName().getPath())) {
            return;
        }
        // One roll gated by an 8% chance, so a chest gains at most one tome.
        event.getTable().addPool(LootPool.lootPool()
                .name("arcana_flame_emperor_tome")
                .setRolls(ConstantValue.exactly(1.0F))
                .when(LootItemRandomChanceCondition.randomChance(0.08f))
                .add(LootItem.lootTableItem(BuiltInRegistries.ITEM.get(MagicContent.id("tome_flame_emperor"))))
                .build());
    }
}
