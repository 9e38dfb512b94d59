// Stand-in for net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType, which can't be had here.
package net.minecraft.world.level.levelgen.structure.pieces;

public class StructurePieceType {
}
