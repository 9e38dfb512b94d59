// Stand-in for Minecraft's VoxelShape: a block's shape as a union of boxes (block-local, or moved into the world).
package net.minecraft.world.phys.shapes;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public class VoxelShape {
    private final List<AABB> boxes;

    VoxelShape(List<AABB> boxes) {
        this.boxes = List.copyOf(boxes);
    }

    public boolean isEmpty() {
        return boxes.isEmpty();
    }

    /**
     * Gives the boxes as stored, overlaps included and unmodifiable; Minecraft's builds a new list
     * from its merged voxel form.
     */
    public List<AABB> toAabbs() {
        return boxes;
    }

    public AABB bounds() {
        if (boxes.isEmpty()) throw new UnsupportedOperationException("No bounds for empty shape.");
        AABB out = boxes.get(0);
        for (AABB b : boxes) out = out.minmax(b);
        return out;
    }

    public double max(Direction.Axis axis) {
        if (boxes.isEmpty()) return Double.NEGATIVE_INFINITY;
        AABB b = bounds();
        return axis.choose(b.maxX, b.maxY, b.maxZ);
    }

    public VoxelShape move(double dx, double dy, double dz) {
        return new VoxelShape(boxes.stream().map(b -> b.move(dx, dy, dz)).toList());
    }

    public boolean intersects(AABB box) {
        for (AABB b : boxes) if (b.intersects(box)) return true;
        return false;
    }

    // The ray's first hit on this (block-local) shape placed at pos, or null.
    public BlockHitResult clip(Vec3 from, Vec3 to, BlockPos cell) {
        if (boxes.isEmpty()) return null;
        BlockPos pos = cell.immutable();
        Vec3 d = to.subtract(from);
        if (d.lengthSqr() < 1.0E-7) return null;
        Vec3 nudged = from.add(d.scale(0.001));
        BlockHitResult best = null;
        double bestDist = Double.MAX_VALUE;
        for (AABB b : boxes) {
            AABB world = b.move(pos.getX(), pos.getY(), pos.getZ());
            if (world.contains(nudged)) {
                // Reports from as the hit location; Minecraft's reports the nudged point a
                // thousandth of the way along.
                return new BlockHitResult(from, Direction.getNearest(d.x, d.y, d.z).getOpposite(), pos, true);
            }
            java.util.Optional<Vec3> hit = world.clip(from, to);
            if (hit.isEmpty()) continue;
            Vec3 at = hit.get();
            double dist = at.distanceToSqr(from);
            if (dist < bestDist) {
                bestDist = dist;
                best = new BlockHitResult(at, faceAt(world, at), pos, false);
            }
        }
        return best;
    }

    // The face of the box that a point on its surface lies on.
    private static Direction faceAt(AABB b, Vec3 at) {
        double[] gaps = {at.x - b.minX, b.maxX - at.x, at.y - b.minY, b.maxY - at.y, at.z - b.minZ, b.maxZ - at.z};
        Direction[] faces = {Direction.WEST, Direction.EAST, Direction.DOWN, Direction.UP, Direction.NORTH, Direction.SOUTH};
        int best = 0;
        for (int i = 1; i < 6; i++) if (Math.abs(gaps[i]) < Math.abs(gaps[best])) best = i;
        return faces[best];
    }

    @Override
    public String toString() {
        return "VoxelShape" + boxes;
    }
}
