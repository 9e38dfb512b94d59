/*
 * Hooks the explosion-shot spell into mod startup through three event handlers. Common setup binds
 * the ability id to the projectile's execute method, registry events create the projectile entity
 * type and its tome item, and loot-table loading adds a chance at the tome to six vanilla chest
 * tables. The loot entry looks the tome up by the same id the item handler registers, so the two
 * ids must stay in step.
 */
package dev.arcana.magic.explosionshot;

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

@EventBusSubscriber(modid = "arcana")
public final class ExplosionShotContent {
    /**
     * Stays null until the entity-type registry pass runs, so read it only after registration.
     */
    public static EntityType<ExplosionShotProjectile> PROJECTILE;

    private static final Set<String> CHESTS = Set.of(
            "chests/desert_pyramid", "chests/nether_bridge", "chests/bastion_treasure",
            "chests/stronghold_library", "chests/ancient_city", "chests/ruined_portal");

    private ExplosionShotContent() {
    }

    @SubscribeEvent
    public static void setup(FMLCommonSetupEvent event) {
        // Setup handlers can run off the main thread, so the ability binding is deferred through
        // enqueueWork.
        event.enqueueWork(() -> AbilityManager.INSTANCE.events()
                .register("arcana:explosion_shot", ExplosionShotProjectile::execute));
    }

    @SubscribeEvent
    public static void register(RegisterEvent event) {
        // This consumer runs only during the entity-type pass of RegisterEvent.
        event.register(Registries.ENTITY_TYPE, helper -> {
            PROJECTILE = EntityType.Builder
                    .<ExplosionShotProjectile>of(ExplosionShotProjectile::new, MobCategory.MISC)
                    .sized(0.45F, 0.45F).clientTrackingRange(10).updateInterval(1).fireImmune()
                    .build("arcana:explosion_shot");
            helper.register(MagicContent.id("explosion_shot"), PROJECTILE);
        });
        event.register(Registries.ITEM, helper -> helper.register(MagicContent.id("tome_explosion_shot"),
                new MagicContent.TomeItem("arcana:explosion_shot")));
    }

    @SubscribeEvent
    public static void loot(LootTableLoadEvent event) {
        // Namespace and path must both match, so a non-vanilla table named chests/ancient_city
        // gets no tome.
        if (!event.getName().getNamespace().equals("minecraft") || !CHESTS.contains(event.getName().getPath())) {
            return;
        }
        // One roll gated by a 28% chance, so this pool adds at most one tome per chest.
        event.getTable().addPool(LootPool.lootPool().name("arcana_explosion_shot_tome")
                .setRolls(ConstantValue.exactly(1.0F)).when(LootItemRandomChanceCondition.randomChance(0.28F))
                .add(LootItem.lootTableItem(BuiltInRegistries.ITEM.get(MagicContent.id("tome_explosion_shot"))))
                .build());
    }
}
