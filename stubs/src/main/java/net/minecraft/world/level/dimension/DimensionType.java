// Stand-in for net.minecraft.world.level.dimension.DimensionType, which can't be had here.
package net.minecraft.world.level.dimension;

public class DimensionType {
}
