// Stand-in for FML's FMLClientSetupEvent: the mod-bus setup event fired on the client only.
package net.neoforged.fml.event.lifecycle;

public class FMLClientSetupEvent extends ParallelDispatchEvent {
}
