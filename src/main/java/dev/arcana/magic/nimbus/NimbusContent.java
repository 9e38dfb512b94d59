/*
 * Registers the Nimbus entity type and six sound events when the registry event fires, storing
 * each in a static field for other code to read later; a helper plays a sound at an entity.
 */
package dev.arcana.magic.nimbus;

import dev.arcana.magic.server.MagicContent;

import net.minecraft.core.registries.Registries;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.registries.RegisterEvent;

/// The Nimbus entity type and its sounds.
@EventBusSubscriber(modid = "arcana")
public final class NimbusContent {
    /// The cloud entity. Fire-immune and not summonable by command.
    public static EntityType<Nimbus> NIMBUS;

    public static SoundEvent LOOP;
    public static SoundEvent CALL;
    public static SoundEvent BOARD;
    public static SoundEvent DEPART;
    public static SoundEvent PUFF;
    public static SoundEvent CHARM;

    private NimbusContent() {}

    @SubscribeEvent
    public static void register(RegisterEvent event) {
        // NIMBUS stays null until this entity-type callback runs, so any code that reads it must
        // run after registration.
        event.register(Registries.ENTITY_TYPE, h -> {
            NIMBUS = EntityType.Builder.of(Nimbus::new, MobCategory.MISC)
                .sized(1.2f, 0.8f)
                .clientTrackingRange(16)
                .updateInterval(1)
                .fireImmune()
                .noSummon()
                .build("arcana:nimbus");
            h.register(MagicContent.id("nimbus"), NIMBUS);
        });

        // Each sound field is likewise null until this sound-event callback assigns it.
        event.register(Registries.SOUND_EVENT, h -> {
            LOOP = sound(h, "nimbus_loop");
            CALL = sound(h, "nimbus_call");
            BOARD = sound(h, "nimbus_board");
            DEPART = sound(h, "nimbus_depart");
            PUFF = sound(h, "nimbus_puff");
            CHARM = sound(h, "nimbus_charm");
        });
    }

    private static SoundEvent sound(RegisterEvent.RegisterHelper<SoundEvent> h, String path) {
        // Creates a variable-range event with the same id it is registered under, then returns it
        // so the caller can store it.
        SoundEvent s = SoundEvent.createVariableRangeEvent(MagicContent.id(path));
        h.register(MagicContent.id(path), s);
        return s;
    }

    /// Plays a sound at the entity's position, heard by everyone nearby.
    static void sound(Entity at, SoundEvent sound, float volume, float pitch) {
        // A null player excludes nobody, so all players in range get the sound, and the entity's
        // own sound source sets its category.
        at.level().playSound(null, at.getX(), at.getY(), at.getZ(),
            sound, at.getSoundSource(), volume, pitch);
    }
}
