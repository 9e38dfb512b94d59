// Stand-in for net.minecraft.server.level.ServerPlayer, which can't be had here.
package net.minecraft.server.level;

public class ServerPlayer {
}
