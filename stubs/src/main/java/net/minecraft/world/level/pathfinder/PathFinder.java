// Stand-in for Minecraft's PathFinder: A* over block cells a walking mob can stand in (open for its height, firm ground below).
package net.minecraft.world.level.pathfinder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.PathNavigationRegion;

/**
 * Unlike Minecraft's PathFinder, which asks a NodeEvaluator for each cell's path type and its
 * cost, this stub judges a cell only by collision shapes and charges 1 for every step.
 */
public class PathFinder {
    private final int maxVisitedNodes;

    public PathFinder(int maxVisitedNodes) {
        this.maxVisitedNodes = maxVisitedNodes;
    }

    // The shortest walk (steps up or down one block allowed) to whichever target is reached first, within range of the mob;
    // when none is reached, the path to the visited cell nearest a target (which cannot reach it).
    public Path findPath(PathNavigationRegion region, Mob mob, Set<BlockPos> targets, float maxRange, int accuracy, float searchDepthMultiplier) {
        if (targets.isEmpty()) return null;
        BlockPos start = mob.blockPosition();
        int height = Math.max(1, (int) Math.ceil(mob.getBbHeight()));
        Map<BlockPos, BlockPos> cameFrom = new HashMap<>();
        Map<BlockPos, Double> cost = new HashMap<>();
        PriorityQueue<BlockPos> open = new PriorityQueue<>((a, b) -> Double.compare(cost.get(a) + remaining(a, targets), cost.get(b) + remaining(b, targets)));
        cost.put(start, 0.0);
        open.add(start);
        BlockPos best = start;
        int visited = 0, limit = (int) (maxVisitedNodes * searchDepthMultiplier);
        while (!open.isEmpty() && visited++ < limit) {
            BlockPos at = open.poll();
            if (remaining(at, targets) < remaining(best, targets)) best = at;
            if (remaining(at, targets) <= accuracy) return build(cameFrom, at, nearest(at, targets), true);
            // Only the four straight neighbours are tried here; vanilla walking mobs also take
            // diagonal steps.
            for (Direction d : new Direction[]{Direction.NORTH, Direction.SOUTH, Direction.EAST, Direction.WEST}) {
                // Drops are limited to one block here, where vanilla lets a mob fall further, up
                // to its safe fall distance.
                for (int dy = 1; dy >= -1; dy--) {
                    BlockPos next = at.relative(d).above(dy);
                    if (!standable(region, next, height) || next.distSqr(start) > maxRange * maxRange) continue;
                    double nextCost = cost.get(at) + 1.0;
                    if (nextCost < cost.getOrDefault(next, Double.MAX_VALUE)) {
                        cost.put(next, nextCost);
                        cameFrom.put(next, at);
                        open.remove(next);
                        open.add(next);
                    }
                    break;
                }
            }
        }
        return best.equals(start) ? null : build(cameFrom, best, nearest(best, targets), false);
    }

    private static boolean standable(PathNavigationRegion region, BlockPos pos, int height) {
        for (int i = 0; i < height; i++) if (!region.getBlockState(pos.above(i)).getCollisionShape(region, pos.above(i)).isEmpty()) return false;
        return !region.getBlockState(pos.below()).getCollisionShape(region, pos.below()).isEmpty();
    }

    private static double remaining(BlockPos pos, Set<BlockPos> targets) {
        return Math.sqrt(pos.distSqr(nearest(pos, targets)));
    }

    private static BlockPos nearest(BlockPos pos, Set<BlockPos> targets) {
        BlockPos best = null;
        for (BlockPos t : targets) if (best == null || pos.distSqr(t) < pos.distSqr(best)) best = t;
        return best;
    }

    private static Path build(Map<BlockPos, BlockPos> cameFrom, BlockPos end, BlockPos target, boolean reached) {
        List<Node> nodes = new ArrayList<>();
        for (BlockPos at = end; at != null; at = cameFrom.get(at)) nodes.add(new Node(at.getX(), at.getY(), at.getZ()));
        Collections.reverse(nodes);
        return new Path(nodes, target, reached);
    }
}
