// Stand-in for net.minecraft.world.level.PathNavigationRegion, which can't be had here.
package net.minecraft.world.level;

public class PathNavigationRegion {
}
