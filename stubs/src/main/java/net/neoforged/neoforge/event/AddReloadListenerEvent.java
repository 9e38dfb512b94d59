// Stand-in for NeoForge's AddReloadListenerEvent: the server's data reload listeners (tags and loot modifiers first, then the mods', in the order added).
package net.neoforged.neoforge.event;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.RegistryAccess;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.neoforged.bus.api.Event;

public class AddReloadListenerEvent extends Event {
    private final List<PreparableReloadListener> listeners = new ArrayList<>();
    private final RegistryAccess registryAccess;

    public AddReloadListenerEvent(RegistryAccess registryAccess) {
        this.registryAccess = registryAccess;
        // The game's and NeoForge's own listeners come first: data-pack tags, then the global loot modifiers.
        listeners.add(new net.minecraft.tags.TagManager());
        var lootModifiers = new net.neoforged.neoforge.common.loot.LootModifierManager();
        net.neoforged.neoforge.common.CommonHooks.setLootModifierManager(lootModifiers);
        listeners.add(lootModifiers);
    }

    public void addListener(PreparableReloadListener listener) {
        listeners.add(listener);
    }

    public List<PreparableReloadListener> getListeners() {
        return List.copyOf(listeners);
    }
}
