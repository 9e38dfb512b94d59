// Stand-in for net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent, which can't be had here.
package net.neoforged.neoforge.event;

public class BuildCreativeModeTabContentsEvent {
}
