// Stand-in for net.neoforged.neoforge.event.OnDatapackSyncEvent, which can't be had here.
package net.neoforged.neoforge.event;

public class OnDatapackSyncEvent {
}
