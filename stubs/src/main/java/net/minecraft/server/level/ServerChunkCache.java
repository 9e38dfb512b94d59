// Stand-in for net.minecraft.server.level.ServerChunkCache, which can't be had here.
package net.minecraft.server.level;

public class ServerChunkCache {
}
