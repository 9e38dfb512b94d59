// Stand-in for net.neoforged.fml.event.lifecycle.FMLClientSetupEvent, which can't be had here.
package net.neoforged.fml.event.lifecycle;

public class FMLClientSetupEvent {
}
