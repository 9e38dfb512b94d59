// Stand-in for NeoForge's RegisterGuiLayersEvent: mods slot their HUD layers into the ordered list of named layers the Gui draws.
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterGuiLayersEvent extends Event implements IModBusEvent {
    private final List<Map.Entry<ResourceLocation, LayeredDraw.Layer>> layers;

    // Starts from the Gui's own layers, bottom first.
    public RegisterGuiLayersEvent(List<Map.Entry<ResourceLocation, LayeredDraw.Layer>> vanillaLayers) {
        this.layers = new ArrayList<>(vanillaLayers);
    }

    public void registerAboveAll(ResourceLocation id, LayeredDraw.Layer layer) {
        add(layers.size(), id, layer);
    }

    /**
     * Only above-ordering exists here; the real event also offers registerBelow and
     * registerBelowAll.
     */
    public void registerAbove(ResourceLocation other, ResourceLocation id, LayeredDraw.Layer layer) {
        add(indexOf(other) + 1, id, layer);
    }

    public List<Map.Entry<ResourceLocation, LayeredDraw.Layer>> getLayers() {
        return List.copyOf(layers);
    }

    private int indexOf(ResourceLocation id) {
        for (int i = 0; i < layers.size(); i++) {
            if (layers.get(i).getKey().equals(id)) return i;
        }
        throw new IllegalArgumentException("Attempted to order against an unregistered layer " + id);
    }

    private void add(int index, ResourceLocation id, LayeredDraw.Layer layer) {
        for (Map.Entry<ResourceLocation, LayeredDraw.Layer> e : layers) {
            if (e.getKey().equals(id)) throw new IllegalStateException("Layer already registered: " + id);
        }
        layers.add(index, Map.entry(id, layer));
    }
}
