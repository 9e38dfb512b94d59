// Stand-in for net.neoforged.neoforge.event.ServerChatEvent, which can't be had here.
package net.neoforged.neoforge.event;

public class ServerChatEvent {
}
