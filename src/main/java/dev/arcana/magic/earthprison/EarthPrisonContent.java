/*
 * Registers thirteen wall blocks, one per hardening from 0 to 12, and the prison tome. It adds the
 * tome to four vanilla chest tables and binds EarthPrisons::release to the spell id in the ability
 * manager's event registry. WALLS is filled only during block registration, so wall() finds null
 * entries if it is called before that.
 */
package dev.arcana.magic.earthprison;

import dev.arcana.ability.server.AbilityManager;
import dev.arcana.magic.server.MagicContent;

import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootPool;
import net.minecraft.world.level.storage.loot.entries.LootItem;
import net.minecraft.world.level.storage.loot.predicates.LootItemRandomChanceCondition;
import net.minecraft.world.level.storage.loot.providers.number.ConstantValue;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.event.LootTableLoadEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

/// Registers the prison walls, the prison tome with its chest loot, and the release handler.
@EventBusSubscriber(modid = "arcana")
public final class EarthPrisonContent {

    /// One wall block per hardening.
    private static final EarthPrisonBlock[] WALLS = new EarthPrisonBlock[EarthPrisonBalance.MAX_HARDENING + 1];

    private static final Set<String> CHESTS = Set.of(
            "chests/simple_dungeon",
            "chests/abandoned_mineshaft",
            "chests/desert_pyramid",
            "chests/stronghold_library"
    );

    private EarthPrisonContent() {
    }

    /// The wall block state for a hardening, clamped to the valid range.
    public static BlockState wall(int hardening) {
        // Out-of-range values are clamped to the nearest end, so 15 maps to wall 12 and -3 maps to
        // wall 0.
        return WALLS[Math.clamp(hardening, 0, EarthPrisonBalance.MAX_HARDENING)].defaultBlockState();
    }

    @SubscribeEvent
    public static void setup(FMLCommonSetupEvent event) {
        // The binding is deferred through enqueueWork instead of running inside the setup event
        // handler itself.
        event.enqueueWork(() -> AbilityManager.INSTANCE.events()
                .register(EarthPrisonBalance.SPELL, EarthPrisons::release));
    }

    @SubscribeEvent
    public static void register(RegisterEvent event) {
        event.register(Registries.BLOCK, helper -> {
            // The index serves as the hardening, the settings input and the id suffix, giving
            // earth_prison_0 through earth_prison_12.
            for (int i = 0; i < WALLS.length; i++) {
                WALLS[i] = new EarthPrisonBlock(EarthPrisonBlock.settings(i), i);
                helper.register(MagicContent.id("earth_prison_" + i), WALLS[i]);
            }
        });
        event.register(Registries.ITEM, helper -> helper.register(
                MagicContent.id("tome_earth_prison"),
                new MagicContent.TomeItem(EarthPrisonBalance.SPELL)));
    }

    @SubscribeEvent
    public static void loot(LootTableLoadEvent event) {
        if (!event.getName().getNamespace().equals("minecraft") || !CHESTS.contains(event.getName().getPath())) {
            return;
        }
        // This pool has one roll gated by a 0.18 chance and is added directly, without a Guard
        // wrapper.
        event.getTable().addPool(LootPool.lootPool()
                .name("arcana_earth_prison_tome")
                .setRolls(ConstantValue.exactly(1.0F))
                .when(LootItemRandomChanceCondition.randomChance(0.18F))
                .add(LootItem.lootTableItem(BuiltInRegistries.ITEM.get(MagicContent.id("tome_earth_prison"))))
                .build());
    }
}
