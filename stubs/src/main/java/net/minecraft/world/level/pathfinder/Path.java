// Stand-in for net.minecraft.world.level.pathfinder.Path, which can't be had here.
package net.minecraft.world.level.pathfinder;

public class Path {
}
