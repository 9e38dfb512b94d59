/*
 * Registers the alpha and the pack dire wolf as two MONSTER types built by the same DireWolf
 * constructor, sized differently, with tracking range 10. In the item registry it creates one
 * spawn egg for each type. The eggs take suppliers rather than the types themselves, so they read
 * the static fields only when used. The attribute event gives each type its own DireWolf stat set,
 * and the creative-tab event adds both eggs to this mod's tab only, skipping every other tab.
 */
package dev.arcana.race;

import dev.arcana.magic.server.MagicContent;

import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.DeferredSpawnEggItem;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * The feral mobs: the alpha dire wolf and the dire wolf, with their spawn
 * eggs in the mod's creative tab.
 */
@EventBusSubscriber(modid = "arcana")
public final class RaceMobs {

    // Set when the register events fire.
    public static EntityType<DireWolf> ALPHA_DIRE_WOLF;
    /**
     * The alpha and the pack wolf share the DireWolf class; these fields are the only thing
     * telling them apart by type.
     */
    public static EntityType<DireWolf> DIRE_WOLF;
    public static Item ALPHA_EGG;
    public static Item DIRE_WOLF_EGG;

    private RaceMobs() {}

    @SubscribeEvent
    public static void register(RegisterEvent event) {
        event.register(Registries.ENTITY_TYPE, helper -> {
            ALPHA_DIRE_WOLF = EntityType.Builder.of(DireWolf::new, MobCategory.MONSTER)
                    .sized(1.6f, 2.1f)
                    .eyeHeight(1.85f)
                    .clientTrackingRange(10)
                    .build("arcana:alpha_dire_wolf");
            helper.register(MagicContent.id("alpha_dire_wolf"), ALPHA_DIRE_WOLF);

            DIRE_WOLF = EntityType.Builder.of(DireWolf::new, MobCategory.MONSTER)
                    .sized(1.0f, 1.3f)
                    .eyeHeight(1.15f)
                    .clientTrackingRange(10)
                    .build("arcana:dire_wolf");
            helper.register(MagicContent.id("dire_wolf"), DIRE_WOLF);
        });

        event.register(Registries.ITEM, helper -> {
            // The supplier reads ALPHA_DIRE_WOLF at use time, so it does not matter which registry
            // runs first. The two numbers are the egg's base and spot colours.
            ALPHA_EGG = new DeferredSpawnEggItem(() -> ALPHA_DIRE_WOLF,
                    0x17171C, 0xB4B5BE, new Item.Properties());
            helper.register(MagicContent.id("alpha_dire_wolf_spawn_egg"), ALPHA_EGG);

            DIRE_WOLF_EGG = new DeferredSpawnEggItem(() -> DIRE_WOLF,
                    0x6A6054, 0xCCC4B6, new Item.Properties());
            helper.register(MagicContent.id("dire_wolf_spawn_egg"), DIRE_WOLF_EGG);
        });
    }

    @SubscribeEvent
    public static void attributes(EntityAttributeCreationEvent event) {
        // Alpha and pack wolves share a class but receive separate attribute sets.
        event.put(ALPHA_DIRE_WOLF, DireWolf.alphaAttributes().build());
        event.put(DIRE_WOLF, DireWolf.packAttributes().build());
    }

    @SubscribeEvent
    public static void creative(BuildCreativeModeTabContentsEvent event) {
        // Returns early for every tab except the one registered under this mod's arcana id.
        if (!event.getTabKey().location().equals(MagicContent.id("arcana"))) return;
        for (Item egg : List.of(ALPHA_EGG, DIRE_WOLF_EGG)) event.accept(egg);
    }
}
