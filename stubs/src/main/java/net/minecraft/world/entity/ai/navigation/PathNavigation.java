// Stand-in for Minecraft's PathNavigation: plans a straight path of block nodes to a target and steers the mob's move control along it.
package net.minecraft.world.entity.ai.navigation;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

public abstract class PathNavigation {
    protected final Mob mob;
    protected final Level level;
    protected Path path;
    protected double speedModifier;
    protected int tick;
    private boolean canFloat;
    private BlockPos targetPos;

    // The A* search over block cells, sized by the mob's follow range (16 cells a block).
    private final net.minecraft.world.level.pathfinder.PathFinder pathFinder;

    public PathNavigation(Mob mob, Level level) {
        this.mob = mob;
        this.level = level;
        var follow = net.minecraft.world.entity.ai.attributes.Attributes.FOLLOW_RANGE;
        this.pathFinder = createPathFinder(Mth.floor((mob.getAttributes().hasAttribute(follow) ? mob.getAttributeBaseValue(follow) : 16.0) * 16.0));
    }

    protected net.minecraft.world.level.pathfinder.PathFinder createPathFinder(int maxVisitedNodes) {
        return new net.minecraft.world.level.pathfinder.PathFinder(maxVisitedNodes);
    }

    public Path createPath(double x, double y, double z, int accuracy) { return createPath(BlockPos.containing(x, y, z), accuracy); }

    public Path createPath(Entity entity, int accuracy) { return createPath(entity.blockPosition(), accuracy); }

    // A straight line of block nodes from the mob's block to the target, one per block step.
    public Path createPath(BlockPos target, int accuracy) {
        // This stub ignores obstacles and the accuracy argument and never uses the path finder,
        // unlike Minecraft, which searches around blocks and can stop within accuracy of the
        // target.
        if (target == null || mob.isRemoved()) return null;
        BlockPos from = mob.blockPosition();
        int dx = target.getX() - from.getX(), dy = target.getY() - from.getY(), dz = target.getZ() - from.getZ();
        int steps = Math.max(Math.max(Math.abs(dx), Math.abs(dz)), Math.abs(dy));
        double range = mob.getAttributeValue(net.minecraft.world.entity.ai.attributes.Attributes.FOLLOW_RANGE) + 16.0;
        if (steps > range) return null;
        List<Node> nodes = new ArrayList<>();
        for (int i = 1; i <= steps; i++) {
            double t = (double) i / steps;
            nodes.add(new Node(from.getX() + Mth.floor(dx * t + 0.5), from.getY() + Mth.floor(dy * t + 0.5), from.getZ() + Mth.floor(dz * t + 0.5)));
        }
        if (nodes.isEmpty()) nodes.add(new Node(target.getX(), target.getY(), target.getZ()));
        return new Path(nodes, target, true);
    }

    public boolean moveTo(double x, double y, double z, double speed) { return moveTo(createPath(x, y, z, 1), speed); }

    public boolean moveTo(Entity entity, double speed) {
        Path p = createPath(entity, 1);
        return p != null && moveTo(p, speed);
    }

    public boolean moveTo(Path newPath, double speed) {
        if (newPath == null) {
            path = null;
            targetPos = null;
            return false;
        }
        path = newPath;
        targetPos = newPath.getTarget();
        speedModifier = speed;
        if (path.getNodeCount() == 0) return false;
        return true;
    }

    public Path getPath() { return path; }

    public BlockPos getTargetPos() { return targetPos; }

    public void setSpeedModifier(double speed) { this.speedModifier = speed; }

    /**
     * This stub only steps to the next node, unlike Minecraft, which also detects a stuck mob,
     * skips ahead along clear stretches and recomputes paths.
     */
    public void tick() {
        tick++;
        if (isDone()) return;
        Vec3 next = path.getNextEntityPos(mob);
        double reach = mob.getBbWidth() > 0.75f ? mob.getBbWidth() / 2.0f : 0.75f - mob.getBbWidth() / 2.0f;
        if (Math.abs(mob.getX() - next.x) < reach && Math.abs(mob.getZ() - next.z) < reach && Math.abs(mob.getY() - next.y) < 1.0) {
            path.advance();
            if (isDone()) return;
            next = path.getNextEntityPos(mob);
        }
        mob.getMoveControl().setWantedPosition(next.x, next.y, next.z, speedModifier);
    }

    public boolean isDone() { return path == null || path.isDone(); }

    public boolean isInProgress() { return !isDone(); }

    public void stop() { path = null; }

    public void setCanFloat(boolean canFloat) { this.canFloat = canFloat; }

    public boolean canFloat() { return canFloat; }
}
