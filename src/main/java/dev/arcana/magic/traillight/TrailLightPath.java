/*
 * Plans short walking routes for guide footprints in a loaded server level. floor tests one column
 * for a standable surface, using a downward ray, hazard checks and a player-sized clearance box.
 * find runs an A* search that calls floor for each neighbouring block column to build a graph of
 * walkable cells on the fly. It returns the route to the goal, or to the reachable cell closest to
 * it, as a list of cell-centre points.
 */
package dev.arcana.magic.traillight;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.PriorityQueue;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

/**
 * Finds short walkable routes for guide footprints.
 */
public final class TrailLightPath {
    private TrailLightPath() {}

    /**
     * Returns the exact foot position on a walkable surface near (x, y, z), or null. Unloaded
     * chunks and positions outside the world border always yield null.
     */
    public static Vec3 floor(ServerLevel level, double x, double y, double z) {
        BlockPos block = BlockPos.containing(x, y, z);
        if (!level.hasChunkAt(block) || !level.getWorldBorder().isWithinBounds(block)) {
            return null;
        }
        // Cast down from just above the position to find an upward-facing surface.
        Vec3 start = new Vec3(x, y + 1.05D, z);
        // The ray runs from y+1.05 down to y-3.05. At y=64 it searches surfaces between 65.05 and
        // 60.95, and the first upward-facing collider hit counts.
        BlockHitResult hit = level.clip(new ClipContext(start, start.add(0.0D, -4.1D, 0.0D),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, CollisionContext.empty()));
        if (hit.getType() != HitResult.Type.BLOCK || hit.getDirection() != Direction.UP) {
            return null;
        }
        BlockState ground = level.getBlockState(hit.getBlockPos());
        Vec3 foot = hit.getLocation();
        // Harmful ground, and fluid or fire at the foot, are not walkable.
        if (ground.is(Blocks.MAGMA_BLOCK) || ground.is(Blocks.CACTUS) || ground.is(BlockTags.FIRE)
                || ground.is(Blocks.CAMPFIRE) || ground.is(Blocks.SOUL_CAMPFIRE)
                || !level.getFluidState(BlockPos.containing(foot.add(0.0D, 0.05D, 0.0D))).isEmpty()
                || level.getBlockState(BlockPos.containing(foot.add(0.0D, 0.05D, 0.0D))).is(BlockTags.FIRE)) {
            return null;
        }
        // A player-sized box above the foot must be free of collisions.
        if (!level.noCollision(new AABB(foot.x - 0.29D, foot.y + 0.02D, foot.z - 0.29D,
                foot.x + 0.29D, foot.y + 1.82D, foot.z + 0.29D))) {
            return null;
        }
        return foot;
    }

    /**
     * x and z are block coordinates, while y is in sixteenths of a block, so partial-height floors
     * such as slabs are distinct nodes. y=1032 maps back to 64.5.
     */
    private record Node(int x, int y, int z) {
        Vec3 point() {
            return new Vec3(x + 0.5D, y / 16.0D, z + 0.5D);
        }
    }

    private static Node node(Vec3 point) {
        // Floor for x and z picks the containing block. Rounding y×16 snaps the surface height to
        // the nearest sixteenth.
        return new Node((int) Math.floor(point.x), (int) Math.round(point.y * 16.0D), (int) Math.floor(point.z));
    }

    /**
     * cost is the path length so far, and score adds the heuristic estimate that orders the
     * priority queue.
     */
    private record Visit(Node node, double cost, double score) {
    }

    /**
     * A node point of (0.5, 64, 0.5) and a goal of (3.5, 66, 4.5) give hypot(3, 4) = 5 plus 2×0.45
     * = 0.9, so 5.9.
     */
    private static double distance(Node node, Vec3 goal) {
        // Vertical difference is weighted less than horizontal distance.
        Vec3 p = node.point();
        return Math.hypot(p.x - goal.x, p.z - goal.z) + Math.abs(p.y - goal.y) * 0.45D;
    }

    /**
     * Bounded A* search over walkable floor cells, allowing steps up of about one block and drops of about two.
     * Returns at most 40 points, or an empty list if no progress from the start is possible.
     */
    public static List<Vec3> find(ServerLevel level, Vec3 from, Vec3 goal) {
        // The start is snapped to its block centre so it matches the node grid.
        Vec3 floor = floor(level, Math.floor(from.x) + 0.5D, from.y, Math.floor(from.z) + 0.5D);
        if (floor == null) {
            return List.of();
        }
        Node start = node(floor);
        // best tracks the node nearest the goal, so a partial route is still returned when the
        // goal is out of reach within the limits.
        Node best = start;
        PriorityQueue<Visit> open = new PriorityQueue<>(Comparator.comparingDouble(Visit::score));
        HashMap<Node, Double> costs = new HashMap<>();
        HashMap<Node, Node> previous = new HashMap<>();
        costs.put(start, 0.0D);
        open.add(new Visit(start, 0.0D, distance(start, goal)));
        int visited = 0;
        // The search is capped at 1536 visited nodes.
        while (!open.isEmpty() && visited++ < 1_536) {
            Visit current = open.remove();
            Node n = current.node();
            // Skips outdated queue entries left behind when a cheaper cost for the node was found
            // later.
            if (current.cost() > costs.getOrDefault(n, Double.MAX_VALUE)) {
                continue;
            }
            if (distance(n, goal) < distance(best, goal)) {
                best = n;
            }
            // Landing within 1.5 blocks (squared distance 2.25) of the goal counts as arrival.
            if (n.point().distanceToSqr(goal) < 1.5D * 1.5D) {
                best = n;
                break;
            }
            for (int[] offset : new int[][] {{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
                int x = n.x + offset[0];
                int z = n.z + offset[1];
                // Stay within 40 blocks of the start horizontally.
                if (Math.abs(x - start.x) > 40 || Math.abs(z - start.z) > 40) {
                    continue;
                }
                // The probe starts at the current node's height. The dy check then narrows what
                // floor finds to climbs of at most about 1 block and drops of at most about 2.
                Vec3 nextFloor = floor(level, x + 0.5D, n.y / 16.0D, z + 0.5D);
                if (nextFloor == null) {
                    continue;
                }
                double dy = nextFloor.y - n.y / 16.0D;
                if (dy > 1.01D || dy < -2.01D) {
                    continue;
                }
                Node next = node(nextFloor);
                // A flat step costs 1.0, a one-block climb costs 1.5, and a two-block drop costs
                // 2.0.
                double cost = current.cost() + 1.0D + Math.abs(dy) * 0.5D;
                // Neighbours already reached at equal or lower cost are not queued again.
                if (cost >= costs.getOrDefault(next, Double.MAX_VALUE)) {
                    continue;
                }
                costs.put(next, cost);
                previous.put(next, n);
                open.add(new Visit(next, cost, cost + distance(next, goal)));
            }
        }
        // No cell closer to the goal than the start was reached, so the caller gets no route.
        if (best.equals(start)) {
            return List.of();
        }
        ArrayList<Vec3> result = new ArrayList<>();
        // Follows the previous links from best back to the start, then reverses them into walking
        // order.
        for (Node n = best; n != null; n = previous.get(n)) {
            result.add(n.point());
            if (n.equals(start)) {
                break;
            }
        }
        Collections.reverse(result);
        // Keeps the 40 points nearest the start, so a longer route is cut off at the goal end. The
        // returned list is immutable.
        return List.copyOf(result.subList(0, Math.min(40, result.size())));
    }
}
