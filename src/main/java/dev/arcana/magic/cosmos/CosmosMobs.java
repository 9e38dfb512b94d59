/*
 * Registers the four Cosmos mob types and their spawn eggs, supplies each type's attributes, and
 * puts the eggs on the arcana creative tab. The entity callback stores each type in a static
 * field; the egg callback and the attribute handler read those same fields, so both need the
 * entity types to be assigned first. Each egg reads its type through a supplier, so the type is
 * looked up only when the egg is used.
 */
package dev.arcana.magic.cosmos;

import dev.arcana.magic.server.MagicContent;

import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * Registers the Cosmos mobs, their attributes and spawn eggs, and adds the eggs
 * to the Arcana creative tab.
 */
@EventBusSubscriber(modid = "arcana")
public final class CosmosMobs {

    public static EntityType<VoidRay> VOID_RAY;
    public static EntityType<RegolithBurrower> REGOLITH_BURROWER;
    public static EntityType<VoidSerpent> VOID_SERPENT;
    public static EntityType<Rimewalker> RIMEWALKER;
    public static Item VOID_RAY_EGG;
    public static Item BURROWER_EGG;
    public static Item SERPENT_EGG;
    public static Item RIMEWALKER_EGG;

    private CosmosMobs() {
    }

    @SubscribeEvent
    public static void register(RegisterEvent event) {
        event.register(Registries.ENTITY_TYPE, helper -> {
            // The box is 2.4 wide and 0.8 tall with eyes at 0.45. Clients track it within 10
            // chunks, and its position is sent every 2 ticks.
            VOID_RAY = EntityType.Builder.of(VoidRay::new, MobCategory.MONSTER)
                    .sized(2.4F, 0.8F).eyeHeight(0.45F).clientTrackingRange(10).updateInterval(2)
                    .build("arcana:void_ray");
            helper.register(MagicContent.id("void_ray"), VOID_RAY);
            // A large box, 3.4 wide and 7.6 tall, with its eyes near the top at 6.2.
            REGOLITH_BURROWER = EntityType.Builder.of(RegolithBurrower::new, MobCategory.MONSTER)
                    .sized(3.4F, 7.6F).eyeHeight(6.2F).clientTrackingRange(8).updateInterval(2)
                    .build("arcana:regolith_burrower");
            helper.register(MagicContent.id("regolith_burrower"), REGOLITH_BURROWER);
            // wide tracking range and updates every tick
            VOID_SERPENT = EntityType.Builder.of(VoidSerpent::new, MobCategory.MONSTER)
                    .sized(1.4F, 1.0F).eyeHeight(0.6F).clientTrackingRange(16).updateInterval(1)
                    .build("arcana:void_serpent");
            helper.register(MagicContent.id("void_serpent"), VOID_SERPENT);
            // Follows the same tracking range of 8 chunks and 2-tick update interval as the
            // burrower.
            RIMEWALKER = EntityType.Builder.of(Rimewalker::new, MobCategory.MONSTER)
                    .sized(1.3F, 1.4F).eyeHeight(0.9F).clientTrackingRange(8).updateInterval(2)
                    .build("arcana:rimewalker");
            helper.register(MagicContent.id("rimewalker"), RIMEWALKER);
        });

        event.register(Registries.ITEM, helper -> {
            // The two hex values are the egg's base and spot colours, and the supplier defers
            // reading VOID_RAY until the egg needs its type.
            VOID_RAY_EGG = new net.neoforged.neoforge.common.DeferredSpawnEggItem(
                    () -> VOID_RAY, 0x181A36, 0x60E2FF, new Item.Properties());
            helper.register(MagicContent.id("void_ray_spawn_egg"), VOID_RAY_EGG);
            BURROWER_EGG = new net.neoforged.neoforge.common.DeferredSpawnEggItem(
                    () -> REGOLITH_BURROWER, 0x8A857C, 0x5A1E28, new Item.Properties());
            helper.register(MagicContent.id("regolith_burrower_spawn_egg"), BURROWER_EGG);
            SERPENT_EGG = new net.neoforged.neoforge.common.DeferredSpawnEggItem(
                    () -> VOID_SERPENT, 0x16091F, 0xD855D6, new Item.Properties());
            helper.register(MagicContent.id("void_serpent_spawn_egg"), SERPENT_EGG);
            RIMEWALKER_EGG = new net.neoforged.neoforge.common.DeferredSpawnEggItem(
                    () -> RIMEWALKER, 0x9CC8EA, 0x3FD8F2, new Item.Properties());
            helper.register(MagicContent.id("rimewalker_spawn_egg"), RIMEWALKER_EGG);
        });
    }

    @SubscribeEvent
    public static void attributes(net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent event) {
        // Each mob class builds its own attribute set, and a type given no attributes here cannot
        // be spawned as a living entity.
        event.put(VOID_RAY, VoidRay.attributes().build());
        event.put(REGOLITH_BURROWER, RegolithBurrower.attributes().build());
        event.put(VOID_SERPENT, VoidSerpent.attributes().build());
        event.put(RIMEWALKER, Rimewalker.attributes().build());
    }

    @SubscribeEvent
    public static void creative(BuildCreativeModeTabContentsEvent event) {
        // Only the arcana tab receives the eggs, and they are added in the order of this list.
        if (event.getTabKey().location().equals(MagicContent.id("arcana"))) {
            for (Item egg : List.of(VOID_RAY_EGG, BURROWER_EGG, SERPENT_EGG, RIMEWALKER_EGG)) {
                event.accept(egg);
            }
        }
    }
}
