// Stand-in for net.neoforged.neoforge.client.event.ModelEvent, which can't be had here.
package net.neoforged.neoforge.client.event;

public class ModelEvent {
    public static class RegisterAdditional {
    }
}
