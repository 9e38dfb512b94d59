// Stand-in for net.minecraft.network.chat.Component, which can't be had here.
package net.minecraft.network.chat;

public class Component {
    public static class Serializer {
    }
}
