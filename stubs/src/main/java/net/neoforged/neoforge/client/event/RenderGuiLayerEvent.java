// Stand-in for net.neoforged.neoforge.client.event.RenderGuiLayerEvent, which can't be had here.
package net.neoforged.neoforge.client.event;

public class RenderGuiLayerEvent {
    public static class Post {
    }
    public static class Pre {
    }
}
