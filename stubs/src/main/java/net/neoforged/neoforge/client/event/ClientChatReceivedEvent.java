// Stand-in for net.neoforged.neoforge.client.event.ClientChatReceivedEvent, which can't be had here.
package net.neoforged.neoforge.client.event;

public class ClientChatReceivedEvent {
    public static class Player {
    }
}
