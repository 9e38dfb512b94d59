// Stand-in for net.minecraft.server.MinecraftServer, which can't be had here.
package net.minecraft.server;

public class MinecraftServer {
}
