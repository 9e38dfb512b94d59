// Stand-in for net.minecraft.world.level.levelgen.structure.BuiltinStructures, which can't be had here.
package net.minecraft.world.level.levelgen.structure;

public class BuiltinStructures {
}
