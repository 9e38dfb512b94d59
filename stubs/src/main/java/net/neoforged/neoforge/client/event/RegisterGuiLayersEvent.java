// Stand-in for net.neoforged.neoforge.client.event.RegisterGuiLayersEvent, which can't be had here.
package net.neoforged.neoforge.client.event;

public class RegisterGuiLayersEvent {
}
