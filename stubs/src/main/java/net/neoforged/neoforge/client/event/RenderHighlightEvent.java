// Stand-in for net.neoforged.neoforge.client.event.RenderHighlightEvent, which can't be had here.
package net.neoforged.neoforge.client.event;

public class RenderHighlightEvent {
    public static class Block {
    }
}
