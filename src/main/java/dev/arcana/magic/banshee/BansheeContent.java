/*
 * Registers the banshee's entity type and spawn egg through registry events, then gives the type
 * its attributes and puts the egg in one creative tab. BANSHEE and EGG are static fields filled
 * inside the register callbacks, so the attribute and tab handlers rely on registration having run
 * first; the egg reads the type lazily through a supplier.
 */
package dev.arcana.magic.banshee;

import dev.arcana.magic.server.MagicContent;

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
 * The banshee's registrations: the entity type, its attributes, and its spawn egg in the creative tab.
 */
@EventBusSubscriber(modid = "arcana")
public final class BansheeContent {
    public static EntityType<Banshee> BANSHEE;
    public static Item EGG;

    private BansheeContent() {
    }

    @SubscribeEvent
    public static void register(RegisterEvent event) {
        event.register(Registries.ENTITY_TYPE, helper -> {
            // A 0.7 by 2.1 box; tracking range 10 and update interval 1 send her state to nearby
            // clients every tick.
            BANSHEE = EntityType.Builder.of(Banshee::new, MobCategory.MONSTER)
                    .sized(0.7f, 2.1f)
                    .eyeHeight(1.9f) // her scream starts from her eyes
                    .clientTrackingRange(10)
                    .updateInterval(1)
                    .build("arcana:banshee");
            helper.register(MagicContent.id("banshee"), BANSHEE);
        });
        event.register(Registries.ITEM, helper -> {
            EGG = new DeferredSpawnEggItem(() -> BANSHEE, 0xB8C8D8, 0xCFEFFF, new Item.Properties());
            helper.register(MagicContent.id("banshee_spawn_egg"), EGG);
        });
    }

    @SubscribeEvent
    public static void attributes(EntityAttributeCreationEvent event) {
        // Builds from Banshee.attributes(), so she gets 40 health and 2 armor; BANSHEE must
        // already be set here.
        event.put(BANSHEE, Banshee.attributes().build());
    }

    @SubscribeEvent
    public static void creative(BuildCreativeModeTabContentsEvent event) {
        // Only the tab with id MagicContent.id("arcana") receives the egg.
        if (event.getTabKey().location().equals(MagicContent.id("arcana"))) {
            event.accept(EGG);
        }
    }
}
