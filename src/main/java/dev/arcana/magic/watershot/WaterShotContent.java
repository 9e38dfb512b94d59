/*
 * Wires the WaterShot spell into the game through event bus handlers that NeoForge calls at
 * separate lifecycle points. Registration builds the projectile entity type, stores it in
 * PROJECTILE, and registers a tome item carrying the spell id. Common setup then binds that id to
 * WaterShotProjectile::execute. Loot-table loading appends a tome pool to six vanilla chest
 * tables. PROJECTILE stays null until entity registration has run.
 */
package dev.arcana.magic.watershot;

import dev.arcana.ability.server.AbilityManager;
import dev.arcana.magic.server.MagicContent;

import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.storage.loot.LootPool;
import net.minecraft.world.level.storage.loot.entries.LootItem;
import net.minecraft.world.level.storage.loot.predicates.LootItemRandomChanceCondition;
import net.minecraft.world.level.storage.loot.providers.number.ConstantValue;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.event.LootTableLoadEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

/** Registers the WaterShot spell effect, entity, tome item, and loot. */
@EventBusSubscriber(modid = "arcana")
public final class WaterShotContent {
    /**
     * Chest table paths, matched only together with the minecraft namespace.
     */
    private static final Set<String> CHESTS = Set.of(
            "chests/simple_dungeon", "chests/buried_treasure", "chests/shipwreck_treasure",
            "chests/underwater_ruin_big", "chests/underwater_ruin_small", "chests/stronghold_library");
    /** Registered projectile; populated during entity type registration. */
    public static EntityType<WaterShotProjectile> PROJECTILE;

    private WaterShotContent() {}

    /** Binds the spell effect on the main thread during common setup. */
    @SubscribeEvent
    public static void setup(final FMLCommonSetupEvent event) {
        event.enqueueWork(() -> AbilityManager.INSTANCE.events().register(
                WaterShotBalance.SPELL, WaterShotProjectile::execute));
    }
    
    /** Registers the projectile entity type and the spell tome item. */
    @SubscribeEvent
    public static void register(final RegisterEvent event) {
        event.register(Registries.ENTITY_TYPE, helper -> {
            // The 0.36 hitbox equals WaterShotBalance.diameter at mastery 0 and tier 0 (0.36 × 1 ×
            // 1). It does not grow with the wider projectiles of higher tiers. An update interval
            // of 1 sends position updates every tick.
            PROJECTILE = EntityType.Builder.<WaterShotProjectile>of(WaterShotProjectile::new, MobCategory.MISC)
                    .sized(0.36F, 0.36F)
                    .clientTrackingRange(10).updateInterval(1)
                    .build("arcana:water_shot");
            helper.register(MagicContent.id("water_shot"), PROJECTILE);
        });
        // The loot handler looks the tome up by this same id, so the two ids must stay identical.
        event.register(Registries.ITEM, helper -> helper.register(
                MagicContent.id("tome_water_shot"), new MagicContent.TomeItem(WaterShotBalance.SPELL)));
    }

    /** Adds a pool with a 35% tome chance to selected vanilla chests. */
    @SubscribeEvent
    public static void loot(final LootTableLoadEvent event) {
        // Any other table, including a matching path in another namespace, is returned unchanged.
        if (!event.getName().getNamespace().equals("minecraft") || !CHESTS.contains(event.getName().getPath())) return;
        // The pool is added alongside the existing pools. One roll gated by a 0.35 chance gives a
        // matching chest at most one tome from this pool, 35% of the time.
        event.getTable().addPool(LootPool.lootPool()
                .name("arcana_water_shot_tome").setRolls(ConstantValue.exactly(1.0F))
                .when(LootItemRandomChanceCondition.randomChance(0.35F))
                .add(LootItem.lootTableItem(BuiltInRegistries.ITEM.get(MagicContent.id("tome_water_shot"))))
                .build());
    }
}
