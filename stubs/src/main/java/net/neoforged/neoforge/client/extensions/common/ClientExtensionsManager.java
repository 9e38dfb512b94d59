// Stand-in for NeoForge's ClientExtensionsManager: the client extensions registered per item and per effect.
package net.neoforged.neoforge.client.extensions.common;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.item.Item;

public final class ClientExtensionsManager {
    static final Map<Item, IClientItemExtensions> ITEMS = new HashMap<>();
    static final Map<MobEffect, IClientMobEffectExtensions> MOB_EFFECTS = new HashMap<>();

    private ClientExtensionsManager() {
    }

    static <T, E> void register(Map<T, E> target, E extensions, T[] objects) {
        if (objects.length == 0) throw new IllegalArgumentException("At least one target must be provided");
        for (T object : objects) {
            if (target.putIfAbsent(object, extensions) != null) throw new IllegalStateException("Client extensions for " + object + " already registered");
        }
    }
}
