// Stand-in for net.minecraft.server.ServerScoreboard, which can't be had here.
package net.minecraft.server;

public class ServerScoreboard {
}
