/*
 * Registers the sproutling and rat minion types and the glamour decoy type when the entity-type
 * registry event fires, and stores each in a static field. The attribute event then reads those
 * fields, so it depends on registration having run first. All three types are MISC, use tracking
 * range 8 and update interval 2, and are marked noSave. The two minion types share the RaceMinion
 * constructor and differ only in size and attributes; RaceMinion.isRat tells them apart by
 * comparing against RAT.
 */
package dev.arcana.race;

import dev.arcana.magic.server.MagicContent;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * The servants: the sproutling and the rat minions, plus the
 * {@link GlamourDecoy}. None of them is saved with the world.
 */
@EventBusSubscriber(modid = "arcana")
public final class RaceMinionContent {

    /**
     * Null until the register event runs. Other code compares entity types against these fields.
     */
    public static EntityType<RaceMinion> SPROUTLING;
    public static EntityType<RaceMinion> RAT;
    public static EntityType<GlamourDecoy> GLAMOUR;

    private RaceMinionContent() {}

    @SubscribeEvent
    public static void register(RegisterEvent event) {
        event.register(Registries.ENTITY_TYPE, helper -> {
            // Both minion types build the same class; only their hitbox and eye height differ
            // here.
            SPROUTLING = EntityType.Builder.of(RaceMinion::new, MobCategory.MISC)
                    .sized(0.5f, 0.7f)
                    .eyeHeight(0.45f)
                    .clientTrackingRange(8)
                    .updateInterval(2)
                    .noSave()
                    .build("arcana:sproutling");
            RAT = EntityType.Builder.of(RaceMinion::new, MobCategory.MISC)
                    .sized(0.45f, 0.3f)
                    .eyeHeight(0.2f)
                    .clientTrackingRange(8)
                    .updateInterval(2)
                    .noSave()
                    .build("arcana:rat");
            helper.register(MagicContent.id("sproutling"), SPROUTLING);
            helper.register(MagicContent.id("rat"), RAT);

            GLAMOUR = EntityType.Builder.of(GlamourDecoy::new, MobCategory.MISC)
                    .sized(0.6f, 1.8f)
                    .eyeHeight(1.62f)
                    .clientTrackingRange(8)
                    .updateInterval(2)
                    .noSave()
                    .build("arcana:glamour_decoy");
            helper.register(MagicContent.id("glamour_decoy"), GLAMOUR);
        });
    }

    @SubscribeEvent
    public static void attributes(EntityAttributeCreationEvent event) {
        // Each type gets the attribute set its class defines. Registration must have filled these
        // fields first.
        event.put(SPROUTLING, RaceMinion.sproutlingAttributes().build());
        event.put(RAT, RaceMinion.ratAttributes().build());
        event.put(GLAMOUR, GlamourDecoy.attributes().build());
    }
}
