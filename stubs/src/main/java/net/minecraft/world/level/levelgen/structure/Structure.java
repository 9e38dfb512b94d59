// Stand-in for net.minecraft.world.level.levelgen.structure.Structure, which can't be had here.
package net.minecraft.world.level.levelgen.structure;

public class Structure {
}
