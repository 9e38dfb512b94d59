// Stand-in for NeoForge's RegisterClientExtensionsEvent: mods attach client extensions to their items and effects.
package net.neoforged.neoforge.client.extensions.common;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterClientExtensionsEvent extends Event implements IModBusEvent {
    public void registerItem(IClientItemExtensions extensions, Item... items) {
        ClientExtensionsManager.register(ClientExtensionsManager.ITEMS, extensions, items);
    }

    public void registerMobEffect(IClientMobEffectExtensions extensions, MobEffect... mobEffects) {
        ClientExtensionsManager.register(ClientExtensionsManager.MOB_EFFECTS, extensions, mobEffects);
    }
}
