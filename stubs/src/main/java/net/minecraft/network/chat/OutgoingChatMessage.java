// Stand-in for net.minecraft.network.chat.OutgoingChatMessage, which can't be had here.
package net.minecraft.network.chat;

public class OutgoingChatMessage {
    public static class Player {
    }
}
