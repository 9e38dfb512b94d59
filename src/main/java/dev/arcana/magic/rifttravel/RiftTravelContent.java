/*
 * Registers one variable-range sound event for each name in SOUNDS when the sound-event registry
 * fires.
 */
package dev.arcana.magic.rifttravel;

import dev.arcana.magic.server.MagicContent;

import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * Registers Rift Travel's sound events.
 */
@EventBusSubscriber(modid = "arcana")
public final class RiftTravelContent {

    public static final List<String> SOUNDS = List.of(
            "rift_travel_reach", "rift_travel_tear", "rift_travel_enter",
            "rift_travel_between", "rift_travel_emerge", "rift_travel_close",
            "rift_travel_heal", "rift_travel_hum", "rift_travel_follow",
            "rift_travel_refuse");

    private RiftTravelContent() {
    }

    @SubscribeEvent
    public static void register(RegisterEvent event) {
        event.register(Registries.SOUND_EVENT, helper -> {
            for (String name : SOUNDS) {
                // The same MagicContent id serves as both the registry key and the sound's
                // location. A variable-range event takes its audible distance from the volume it
                // is played at.
                helper.register(MagicContent.id(name), SoundEvent.createVariableRangeEvent(MagicContent.id(name)));
            }
        });
    }
}
