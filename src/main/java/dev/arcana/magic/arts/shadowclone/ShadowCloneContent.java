/*
 * Builds the shadow clone's entity type when the entity-type registry event fires, keeps it in a
 * static field, and then attaches the clone's attribute set to it; the attribute handler relies on
 * that field having been filled by registration first.
 */
package dev.arcana.magic.arts.shadowclone;

import dev.arcana.magic.server.MagicContent;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

/** Entity registration for the shadow clone. */
@EventBusSubscriber(modid = "arcana")
public final class ShadowCloneContent {
    /**
     * Null until the registry event runs; ShadowClone.summon and the attribute handler both read
     * it.
     */
    public static EntityType<ShadowClone> SHADOW_CLONE;

    private ShadowCloneContent() {
    }

    @SubscribeEvent
    public static void register(RegisterEvent event) {
        event.register(Registries.ENTITY_TYPE, helper -> {
            // The 0.6 by 1.8 box and 1.62 eye height match a player's, so the clone fills the
            // space its caster stood in.
            SHADOW_CLONE = EntityType.Builder.of(ShadowClone::new, MobCategory.MISC)
                    .sized(0.6f, 1.8f)
                    .eyeHeight(1.62f)
                    .clientTrackingRange(10)
                    .updateInterval(2)
                    .fireImmune()
                    .build("arcana:shadow_clone");
            helper.register(MagicContent.id("shadow_clone"), SHADOW_CLONE);
        });
    }

    @SubscribeEvent
    public static void attributes(EntityAttributeCreationEvent event) {
        event.put(SHADOW_CLONE, ShadowClone.attributes().build());
    }
}
