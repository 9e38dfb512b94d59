/*
 * Registers one tome item per utility spell id and the ten sound events the utility code plays by
 * name, when the item and sound registries fire their register events.
 */
package dev.arcana.magic.utility;

import dev.arcana.magic.server.MagicContent;

import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.registries.RegisterEvent;

@EventBusSubscriber(modid = "arcana")
public final class UtilityContent {
    private UtilityContent() {}

    @SubscribeEvent
    public static void register(RegisterEvent event) {
        event.register(Registries.ITEM, h -> {
            // substring(7) drops the "arcana:" prefix of the spell id.
            for (String spell : UtilityBalance.SPELLS)
                h.register(MagicContent.id("tome_" + spell.substring(7)), new MagicContent.TomeItem(spell));
        });
        event.register(Registries.SOUND_EVENT, h -> {
            // These names must match the strings passed to UtilityVisuals.sound, such as
            // "human_battery_on" and "utility_off". Each becomes a variable-range sound event
            // under its own id.
            for (String name : List.of("human_battery_on", "farsight_on", "utility_off",
                    "utility_charge", "watering_can_release", "water_shimmer",
                    "sprinkler_release", "repair_release", "repair_shimmer", "sprinkler_loop")) {
                ResourceLocation id = MagicContent.id(name);
                h.register(id, SoundEvent.createVariableRangeEvent(id));
            }
        });
    }
}
