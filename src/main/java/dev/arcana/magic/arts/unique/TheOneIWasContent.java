/*
 * Builds and registers the past-self entity type when the entity-type registry is filled, and
 * keeps it in a static field. The attribute handler later gives that same type its attribute set,
 * so it relies on registration having run first.
 */
package dev.arcana.magic.arts.unique;

import dev.arcana.magic.server.MagicContent;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * Registers The One I Was's entity, the past self, and its attributes.
 */
@EventBusSubscriber(modid = "arcana")
public final class TheOneIWasContent {
    private TheOneIWasContent() {}

    /** The past self. Assigned in {@link #register}, during the entity-type phase. */
    public static EntityType<PastSelf> PAST_SELF;

    @SubscribeEvent
    public static void register(RegisterEvent event) {
        event.register(Registries.ENTITY_TYPE, r -> {
            // Player-sized box and eye height. noSave keeps the entity out of saved chunk data, so
            // it does not persist once its chunk is unloaded.
            PAST_SELF =
                    EntityType.Builder.of(PastSelf::new, MobCategory.MISC)
                            .sized(0.6f, 1.8f)
                            .eyeHeight(1.62f)
                            .clientTrackingRange(10)
                            .updateInterval(2)
                            .noSave()
                            .fireImmune()
                            .build(
                                    "arcana:past_self");
            r.register(MagicContent.id("past_self"), PAST_SELF);
        });
    }

    @SubscribeEvent
    public static void attributes(EntityAttributeCreationEvent event) {
        // PAST_SELF is null until register has run for the entity-type registry.
        event.put(PAST_SELF, PastSelf.attributes().build());
    }
}
