// Stand-in for Minecraft's Path: the nodes a mob walks through to a target, and how far along it is.
package net.minecraft.world.level.pathfinder;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class Path {
    private final List<Node> nodes;
    private final BlockPos target;
    private final boolean reached;
    private int nextNodeIndex;

    public Path(List<Node> nodes, BlockPos target, boolean reached) {
        this.nodes = nodes;
        this.target = target;
        this.reached = reached;
    }

    public int getNodeCount() { return nodes.size(); }
    public int getNextNodeIndex() { return nextNodeIndex; }
    public void advance() { nextNodeIndex++; }
    public boolean isDone() { return nextNodeIndex >= nodes.size(); }
    public Node getNextNode() { return nodes.get(nextNodeIndex); }
    public Node getEndNode() { return nodes.isEmpty() ? null : nodes.get(nodes.size() - 1); }
    public BlockPos getNodePos(int index) { return nodes.get(index).asBlockPos(); }
    public BlockPos getNextNodePos() { return getNextNode().asBlockPos(); }
    public BlockPos getTarget() { return target; }

    // Where the entity stands at a node: the node's corner moved in by half the entity's (rounded-up) width.
    public Vec3 getEntityPosAtNode(Entity entity, int index) {
        Node node = nodes.get(index);
        double half = (int) (entity.getBbWidth() + 1.0F) * 0.5;
        return new Vec3(node.x + half, node.y, node.z + half);
    }

    public Vec3 getNextEntityPos(Entity entity) {
        return getEntityPosAtNode(entity, nextNodeIndex);
    }

    public Path copy() {
        Path copy = new Path(new ArrayList<>(nodes), target, reached);
        copy.nextNodeIndex = nextNodeIndex;
        return copy;
    }
}
