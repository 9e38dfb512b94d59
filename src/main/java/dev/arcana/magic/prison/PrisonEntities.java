/*
 * Creates two entity types inside the entity-type registration event, keeps them in static fields,
 * and later hands the attribute sets for those same types to the attribute event. The attribute
 * handler reads the fields, so registration must run first.
 */
package dev.arcana.magic.prison;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * Registers the prison's two entity types, the {@link PrisonChain} and the {@link PrisonCore},
 * and their attributes. Both are {@code noSummon} and {@code fireImmune}.
 */
@EventBusSubscriber(modid = "arcana")
public final class PrisonEntities {

    private PrisonEntities() {
    }

    /**
     * Null until register runs; anything reading these earlier gets null.
     */
    public static EntityType<PrisonChain> CHAIN;
    public static EntityType<PrisonCore> CORE;

    @SubscribeEvent
    public static void register(RegisterEvent event) {
        event.register(Registries.ENTITY_TYPE, helper -> {
            // An update interval of 1 sends the chain's position every tick, while the core's 5
            // sends it every fifth tick.
            CHAIN = EntityType.Builder.of(PrisonChain::new, MobCategory.MISC)
                    .sized(0.7f, 1.3f)
                    .eyeHeight(0.65f)
                    .clientTrackingRange(10)
                    .updateInterval(1)
                    .fireImmune()
                    .noSummon()
                    .build("arcana:prison_chain");
            // The registry name repeats the id passed to build, so both refer to the same type.
            helper.register(ResourceLocation.fromNamespaceAndPath("arcana", "prison_chain"), CHAIN);

            CORE = EntityType.Builder.of(PrisonCore::new, MobCategory.MISC)
                    .sized(1.0f, 1.4f)
                    .eyeHeight(0.7f)
                    .clientTrackingRange(10)
                    .updateInterval(5)
                    .fireImmune()
                    .noSummon()
                    .build("arcana:prison_core");
            helper.register(ResourceLocation.fromNamespaceAndPath("arcana", "prison_core"), CORE);
        });
    }

    @SubscribeEvent
    public static void attributes(EntityAttributeCreationEvent event) {
        // Relies on CHAIN and CORE already being set by register.
        event.put(CHAIN, PrisonChain.attributes().build());
        event.put(CORE, PrisonCore.attributes().build());
    }
}
