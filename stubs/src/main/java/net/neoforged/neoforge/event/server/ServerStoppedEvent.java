// Stand-in for net.neoforged.neoforge.event.server.ServerStoppedEvent, which can't be had here.
package net.neoforged.neoforge.event.server;

public class ServerStoppedEvent {
}
