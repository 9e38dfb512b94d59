/*
 * Registers the light arrow projectile entity type during the entity-type registration event. The
 * type is built inside the registration callback and kept in a static field so other code can
 * spawn it afterwards.
 */
package dev.arcana.magic.arrows;

import dev.arcana.magic.server.MagicContent;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.registries.RegisterEvent;

@EventBusSubscriber(modid = "arcana")
public final class ArcanaArrowContent {
    /**
     * Stays null until the registration callback runs, so reading it earlier yields null.
     */
    public static EntityType<ArrowLightProjectile> LIGHT_PROJECTILE;

    private ArcanaArrowContent() {
    }

    @SubscribeEvent
    public static void register(RegisterEvent event) {
        event.register(Registries.ENTITY_TYPE, helper -> {
            LIGHT_PROJECTILE = EntityType.Builder
                    .<ArrowLightProjectile>of(ArrowLightProjectile::new, MobCategory.MISC)
                    .sized(0.25F, 0.25F)
                    .clientTrackingRange(12)
                    .updateInterval(1)
                    .build("arcana:light_arrow");
            helper.register(MagicContent.id("light_arrow"), LIGHT_PROJECTILE);
        });
    }
}
