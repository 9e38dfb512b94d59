// Stand-in for net.neoforged.neoforge.client.event.RenderGuiEvent, which can't be had here.
package net.neoforged.neoforge.client.event;

public class RenderGuiEvent {
    public static class Post {
    }
    public static class Pre {
    }
}
