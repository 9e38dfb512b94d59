// Stand-in for net.neoforged.neoforge.client.event.EntityRenderersEvent, which can't be had here.
package net.neoforged.neoforge.client.event;

public class EntityRenderersEvent {
    public static class AddLayers {
    }
    public static class RegisterRenderers {
    }
}
