// Stand-in for net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent, which can't be had here.
package net.neoforged.neoforge.network.event;

public class RegisterPayloadHandlersEvent {
}
