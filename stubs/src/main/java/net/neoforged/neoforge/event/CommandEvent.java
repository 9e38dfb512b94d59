// Stand-in for net.neoforged.neoforge.event.CommandEvent, which can't be had here.
package net.neoforged.neoforge.event;

public class CommandEvent {
}
