// Stand-in for net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement, which can't be had here.
package net.minecraft.world.level.levelgen.structure.placement;

public class RandomSpreadStructurePlacement {
}
