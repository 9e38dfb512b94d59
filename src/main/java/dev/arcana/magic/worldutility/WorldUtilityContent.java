/*
 * Registers one tome item for each world-utility spell id. Each item is named from the spell id
 * without its first seven characters, so "arcana:day" gives "tome_day".
 */
package dev.arcana.magic.worldutility;

import dev.arcana.magic.server.MagicContent;

import net.minecraft.core.registries.Registries;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.registries.RegisterEvent;

@EventBusSubscriber(modid = "arcana")
public final class WorldUtilityContent {
    private WorldUtilityContent() {
    }

    @SubscribeEvent
    public static void register(RegisterEvent event) {
        event.register(Registries.ITEM, helper -> {
            for (String spell : WorldUtilityBalance.SPELLS) {
                helper.register(MagicContent.id("tome_" + spell.substring(7)), new MagicContent.TomeItem(spell));
            }
        });
    }
}
