// Stand-in for net.neoforged.neoforge.client.event.InputEvent, which can't be had here.
package net.neoforged.neoforge.client.event;

public class InputEvent {
    public static class InteractionKeyMappingTriggered {
    }
    public static class Key {
    }
    public static class MouseScrollingEvent {
    }
}
