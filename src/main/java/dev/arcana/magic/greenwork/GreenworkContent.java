/*
 * Registers one tome item for each greenwork spell id when the item registry event fires.
 */
package dev.arcana.magic.greenwork;

import dev.arcana.magic.server.MagicContent;

import net.minecraft.core.registries.Registries;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.registries.RegisterEvent;

@EventBusSubscriber(modid = "arcana")
public final class GreenworkContent {
    private GreenworkContent() {
    }

    @SubscribeEvent
    public static void register(RegisterEvent event) {
        event.register(Registries.ITEM, register -> {
            for (String spell : GreenworkBalance.SPELLS)
                register.register(MagicContent.id("tome_" + spell.substring(7)), new MagicContent.TomeItem(spell));
        });
    }
}
