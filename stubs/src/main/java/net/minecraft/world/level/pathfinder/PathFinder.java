// Stand-in for net.minecraft.world.level.pathfinder.PathFinder, which can't be had here.
package net.minecraft.world.level.pathfinder;

public class PathFinder {
}
