// Stand-in for net.minecraft.world.level.chunk.ChunkAccess, which can't be had here.
package net.minecraft.world.level.chunk;

public class ChunkAccess {
}
