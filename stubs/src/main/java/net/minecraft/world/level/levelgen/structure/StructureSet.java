// Stand-in for net.minecraft.world.level.levelgen.structure.StructureSet, which can't be had here.
package net.minecraft.world.level.levelgen.structure;

public class StructureSet {
}
