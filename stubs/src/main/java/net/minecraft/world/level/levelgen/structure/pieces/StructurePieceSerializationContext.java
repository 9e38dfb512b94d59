// Stand-in for net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext, which can't be had here.
package net.minecraft.world.level.levelgen.structure.pieces;

public class StructurePieceSerializationContext {
}
