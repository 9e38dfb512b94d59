// Stand-in for net.minecraft.world.level.chunk.ChunkGeneratorStructureState, which can't be had here.
package net.minecraft.world.level.chunk;

public class ChunkGeneratorStructureState {
}
