// Stand-in for Minecraft's PathFinder: what a navigation finds its paths with (the mod only reaches it through an accessor).
package net.minecraft.world.level.pathfinder;

public class PathFinder {
    private final int maxVisitedNodes;

    public PathFinder(int maxVisitedNodes) {
        this.maxVisitedNodes = maxVisitedNodes;
    }

    public int getMaxVisitedNodes() {
        return maxVisitedNodes;
    }
}
