/*
 * Wires the Fire Pillar spell into the game through three event handlers. Common setup binds the
 * spell id to the release handler and its ritual. The registry event adds one sound event per
 * SOUNDS entry plus the tome item. Loot table loading appends a tome pool to four vanilla chest
 * tables.
 */
package dev.arcana.magic.firepillar;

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

/// Registers the Fire Pillar spell, its sounds and tome, and adds the tome to
/// vanilla chest loot.
@EventBusSubscriber(modid = "arcana")
public final class FirePillarContent {
    /// Vanilla chest loot tables that may roll a fire pillar tome.
    private static final Set<String> LOOT = Set.of("chests/nether_bridge", "chests/bastion_treasure",
            "chests/ruined_portal", "chests/stronghold_library");

    private FirePillarContent() {
    }

    @SubscribeEvent
    public static void setup(FMLCommonSetupEvent event) {
        // enqueueWork defers the bindings to the main thread after the parallel setup phase,
        // instead of running them inside it.
        event.enqueueWork(() -> {
            AbilityManager.INSTANCE.events().register(FirePillarBalance.SPELL, FirePillars::release);
            FireRituals.register(FirePillarBalance.SPELL, FirePillars.RITUAL);
        });
    }

    @SubscribeEvent
    public static void register(RegisterEvent event) {
        event.register(Registries.SOUND_EVENT, h -> FirePillarBalance.SOUNDS.forEach(sound -> h.register(
                MagicContent.id(sound), SoundEvent.createVariableRangeEvent(MagicContent.id(sound)))));
        event.register(Registries.ITEM, h -> h.register(MagicContent.id("tome_fire_pillar"), new MagicContent.TomeItem(FirePillarBalance.SPELL)));
    }

    @SubscribeEvent
    public static void loot(LootTableLoadEvent event) {
        // Only minecraft-namespace tables whose path is in LOOT pass, so a table from another
        // namespace with the same path is skipped.
        if (!event.getName().getNamespace().equals("minecraft") || !LOOT.contains(event.getName().getPath()))
            return;
        // A single roll gated by a 20 percent chance, so each listed chest gets at most one tome
        // from this pool.
        event.getTable().addPool(LootPool.lootPool().name("arcana_fire_pillar_tome").setRolls(ConstantValue.exactly(1))
                .when(LootItemRandomChanceCondition.randomChance(.2f))
                .add(LootItem.lootTableItem(BuiltInRegistries.ITEM.get(MagicContent.id("tome_fire_pillar"))))
                .build());
    }
}
