// Stand-in for net.neoforged.neoforge.event.RegisterCommandsEvent, which can't be had here.
package net.neoforged.neoforge.event;

public class RegisterCommandsEvent {
}
