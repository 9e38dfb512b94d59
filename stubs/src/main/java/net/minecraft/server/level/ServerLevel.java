// Stand-in for net.minecraft.server.level.ServerLevel, which can't be had here.
package net.minecraft.server.level;

public class ServerLevel {
}
