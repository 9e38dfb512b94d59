// Stand-in for net.neoforged.neoforge.client.event.RenderFrameEvent, which can't be had here.
package net.neoforged.neoforge.client.event;

public class RenderFrameEvent {
    public static class Post {
    }
    public static class Pre {
    }
}
