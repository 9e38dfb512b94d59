// Stand-in for net.neoforged.neoforge.event.AddReloadListenerEvent, which can't be had here.
package net.neoforged.neoforge.event;

public class AddReloadListenerEvent {
}
