// Stand-in for net.neoforged.neoforge.event.server.ServerStartedEvent, which can't be had here.
package net.neoforged.neoforge.event.server;

public class ServerStartedEvent {
}
