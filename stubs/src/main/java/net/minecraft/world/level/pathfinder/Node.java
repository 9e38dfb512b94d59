// Stand-in for net.minecraft.world.level.pathfinder.Node, which can't be had here.
package net.minecraft.world.level.pathfinder;

public class Node {
}
