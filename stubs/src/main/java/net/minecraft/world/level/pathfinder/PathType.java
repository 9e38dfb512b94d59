// Stand-in for net.minecraft.world.level.pathfinder.PathType, which can't be had here.
package net.minecraft.world.level.pathfinder;

public class PathType {
}
