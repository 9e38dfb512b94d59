// Stand-in for net.minecraft.world.phys.shapes.VoxelShape, which can't be had here.
package net.minecraft.world.phys.shapes;

public class VoxelShape {
}
