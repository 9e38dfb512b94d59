// Stand-in for FML's IModBusEvent: marks events that are posted on a mod's own bus, not the game bus.
package net.neoforged.fml.event;

public interface IModBusEvent {
}
