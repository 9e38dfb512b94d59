// Stand-in for net.minecraft.world.level.ChunkPos, which can't be had here.
package net.minecraft.world.level;

public class ChunkPos {
}
