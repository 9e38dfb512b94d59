/*
 * Registers the thief's entity type and spawn egg item when their registries fire, supplies the
 * type's attributes, and adds the egg to the arcana creative tab. THIEF and EGG are only filled
 * inside the registry callbacks, so the later events read them after registration has run.
 */
package dev.arcana.magic.voidthief;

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
 * The Void Thief's registrations: entity type, attributes and spawn egg.
 */
@EventBusSubscriber(modid = "arcana")
public final class VoidThiefContent {
    public static EntityType<VoidThief> THIEF;
    public static Item EGG;

    private VoidThiefContent() {}

    @SubscribeEvent
    public static void register(RegisterEvent event) {
        event.register(Registries.ENTITY_TYPE, h -> {
            // Tracking range is in chunks, and an update interval of 1 sends position updates
            // every tick.
            THIEF = EntityType.Builder.of(VoidThief::new, MobCategory.MONSTER)
                    .sized(0.7f, 1.35f).eyeHeight(1.1f)
                    .clientTrackingRange(10).updateInterval(1)
                    .build("arcana:void_thief");
            h.register(MagicContent.id("void_thief"), THIEF);
        });
        event.register(Registries.ITEM, h -> {
            // The egg reads THIEF through a supplier rather than taking its value here.
            EGG = new DeferredSpawnEggItem(() -> THIEF, 0x1C0F2C, 0xEC6EFF,
                    new Item.Properties());
            h.register(MagicContent.id("void_thief_spawn_egg"), EGG);
        });
    }

    @SubscribeEvent
    public static void attributes(EntityAttributeCreationEvent event) {
        // THIEF must already be set by the entity type callback above.
        event.put(THIEF, VoidThief.attributes().build());
    }

    /** Adds the spawn egg to the arcana creative tab. */
    @SubscribeEvent
    public static void creative(BuildCreativeModeTabContentsEvent event) {
        // Other tabs' events are ignored.
        if (event.getTabKey().location().equals(MagicContent.id("arcana"))) {
            event.accept(EGG);
        }
    }
}
