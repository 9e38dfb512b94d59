// Stand-in for net.neoforged.neoforge.event.EventHooks, which can't be had here.
package net.neoforged.neoforge.event;

public class EventHooks {
}
