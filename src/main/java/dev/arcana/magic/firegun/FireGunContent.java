/*
 * Registers the Fire Gun with the game. Sounds, the projectile entity type and the tome item are
 * added during registry events. The ability handler and fire ritual are added during common setup,
 * both keyed by the spell id. As selected vanilla chest tables load, a tome pool is injected into
 * them, and it looks the tome up by the id it was registered under.
 */
package dev.arcana.magic.firegun;

import dev.arcana.ability.server.AbilityManager;
import dev.arcana.magic.fire.FireRituals;
import dev.arcana.magic.server.MagicContent;

import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.sounds.SoundEvent;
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

/**
 * WHAT: registers the Fire Gun's sounds, projectile type, tome item, ability handler, ritual and tome loot.
 */
@EventBusSubscriber(modid = "arcana")
public final class FireGunContent {

    /**
     * Assigned inside the entity-type registration callback, so it stays null until that registry
     * event has run.
     */
    public static EntityType<FireGunShot> SHOT;

    /**
     * Keys are loot table paths inside the minecraft namespace. Values are the chance that one
     * chest gets a tome.
     */
    private static final Map<String, Float> LOOT = Map.of(
            "chests/ruined_portal", 0.25f,
            "chests/desert_pyramid", 0.25f,
            "chests/nether_bridge", 0.25f,
            "chests/village/village_weaponsmith", 0.12f);

    private FireGunContent() {}

    /** Registers the ability handler and the fire ritual on common setup. */
    @SubscribeEvent
    public static void setup(FMLCommonSetupEvent event) {
        // enqueueWork defers both registrations to the main thread instead of running them on the
        // parallel setup worker.
        event.enqueueWork(() -> {
            AbilityManager.INSTANCE.events().register("arcana:fire_gun", FireGunShot::execute);
            FireRituals.register("arcana:fire_gun", FireGunStreams.RITUAL);
        });
    }

    @SubscribeEvent
    public static void register(RegisterEvent event) {
        event.register(Registries.SOUND_EVENT,
                helper -> {
                    for (String name : FireGunBalance.SOUNDS)
                        helper.register(MagicContent.id(name),
                                SoundEvent.createVariableRangeEvent(MagicContent.id(name)));
                });
        event.register(Registries.ENTITY_TYPE, helper -> {
            // The shot has a 0.3 by 0.3 box, is tracked within 8 chunks and is synced every tick.
            // noSave keeps shots out of saved chunks.
            SHOT = EntityType.Builder.<FireGunShot>of(FireGunShot::new, MobCategory.MISC).sized(0.3f, 0.3f)
                    .clientTrackingRange(8).updateInterval(1).fireImmune().noSave()
                    .build("arcana:fire_gun_shot");
            helper.register(MagicContent.id("fire_gun_shot"), SHOT);
        });
        event.register(Registries.ITEM,
                helper -> helper.register(MagicContent.id("tome_fire_gun"), new MagicContent.TomeItem("arcana:fire_gun")));
    }

    /** Adds a tome pool to three vanilla chest tables at 25% and the village weaponsmith chest at 12%. */
    @SubscribeEvent
    public static void loot(LootTableLoadEvent event) {
        // Tables from other namespaces and vanilla paths missing from LOOT leave the table
        // untouched.
        if (!event.getName().getNamespace().equals("minecraft")) return;
        Float chance = LOOT.get(event.getName().getPath());
        if (chance == null) return;
        // A single roll gated by the chance. At 0.25 roughly one chest in four gets a tome; at
        // 0.12 roughly one in eight.
        event.getTable().addPool(LootPool.lootPool().name("arcana_fire_gun_tome").setRolls(ConstantValue.exactly(1))
                .when(LootItemRandomChanceCondition.randomChance(chance))
                .add(LootItem.lootTableItem(BuiltInRegistries.ITEM.get(MagicContent.id("tome_fire_gun"))))
                .build());
    }
}
