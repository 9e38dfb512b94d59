// Stand-in for net.neoforged.neoforge.client.event.RenderLivingEvent, which can't be had here.
package net.neoforged.neoforge.client.event;

public class RenderLivingEvent {
    public static class Pre<T, U> {
    }
}
