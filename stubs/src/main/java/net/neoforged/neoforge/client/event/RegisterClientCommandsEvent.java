// Stand-in for net.neoforged.neoforge.client.event.RegisterClientCommandsEvent, which can't be had here.
package net.neoforged.neoforge.client.event;

public class RegisterClientCommandsEvent {
}
