// Stand-in for net.neoforged.neoforge.client.event.RenderPlayerEvent, which can't be had here.
package net.neoforged.neoforge.client.event;

public class RenderPlayerEvent {
    public static class Post {
    }
    public static class Pre {
    }
}
