// Stand-in for net.minecraft.world.level.levelgen.structure.StructurePiece, which can't be had here.
package net.minecraft.world.level.levelgen.structure;

public class StructurePiece {
}
