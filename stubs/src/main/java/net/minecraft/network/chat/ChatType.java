// Stand-in for net.minecraft.network.chat.ChatType, which can't be had here.
package net.minecraft.network.chat;

public class ChatType {
    public static class Bound {
    }
}
