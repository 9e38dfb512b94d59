// Stand-in for net.neoforged.neoforge.event.VanillaGameEvent, which can't be had here.
package net.neoforged.neoforge.event;

public class VanillaGameEvent {
}
