// Stand-in for net.minecraft.client.multiplayer.ServerData, which can't be had here.
package net.minecraft.client.multiplayer;

public class ServerData {
    public static class Type {
    }
}
