/*
 * Gives the rupture room's fixed geometry relative to its terminus block and structure rotation:
 * barrier center, two doorways and six portal rifts. Every offset is written for the unrotated
 * layout and turned with the same rotation.
 */
package dev.arcana.magic.skycastle;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.phys.Vec3;

/** Layout of the Breeze rupture room: barrier center, doorways and portal positions. */
public final class SkyCastleRuptureRoom {
    public static final String ROLE = "rupture";
    public static final String MODULE = "breeze";
    public static final String NODE = "d2_west_wing";
    public static final double BARRIER_RADIUS = 16.0;

    private SkyCastleRuptureRoom() {}

    /**
     * Same ten-block lift as the encounter's barrier core, taken from the block's bottom center.
     */
    public static Vec3 barrierCenter(BlockPos terminus) {
        return Vec3.atBottomCenterOf(terminus).add(0, 10.0, 0);
    }

    public record Doorway(BlockPos bottomCenter, Direction outward) {
        /**
         * Twelve cells, three wide across the opening and four tall; for outward NORTH, row −1..1
         * maps to x offsets −1..1 with no z offset.
         */
        public List<BlockPos> cells() {
            List<BlockPos> result = new ArrayList<>();
            for (int row = -1; row <= 1; row++) {
                int sideX = -outward.getStepZ() * row;
                int sideZ = outward.getStepX() * row;
                for (int y = 0; y < 4; y++) result.add(bottomCenter.offset(sideX, y, sideZ));
            }
            return List.copyOf(result);
        }
    }

    /**
     * Doorways sit 13 blocks north and south of the terminus, one block up.
     */
    public static List<Doorway> doors(BlockPos terminus, Rotation rotation) {
        return List.of(
            new Doorway(local(terminus, rotation, 0, 1, -13),
                rotation.rotate(Direction.NORTH)),
            new Doorway(local(terminus, rotation, 0, 1, 13),
                rotation.rotate(Direction.SOUTH)));
    }

    public record Rift(Vec3 opening, Vec3 inward, BlockPos arrival) {}

    /**
     * Rift order is side −1 at z −4, 0, 4, then side +1; the encounter's spawn stagger and bitmask
     * index follow this order.
     */
    public static List<Rift> portals(BlockPos terminus, Rotation rotation) {
        List<Rift> result = new ArrayList<>();
        for (int side : new int[] {-1, 1}) for (int z : new int[] {-4, 0, 4}) {
            // Openings sit 12.42 blocks out on each side; summons arrive 10 blocks out, facing inward.
            Vec3 opening = Vec3.atBottomCenterOf(terminus)
                    .add(rotate(new Vec3(side * 12.42, 2.25, z), rotation));
            result.add(new Rift(opening, rotate(new Vec3(-side, 0, 0), rotation),
                    local(terminus, rotation, side * 10, 1, z)));
        }
        return List.copyOf(result);
    }

    private static BlockPos local(BlockPos origin, Rotation rotation, int x, int y, int z) {
        return origin.offset(new BlockPos(x, y, z).rotate(rotation));
    }

    /**
     * Matches BlockPos.rotate for fractional vectors, so openings stay lined up with arrivals; for
     * example, CLOCKWISE_90 turns (12.42, 2.25, 4) into (−4, 2.25, 12.42).
     */
    private static Vec3 rotate(Vec3 vector, Rotation rotation) {
        return switch (rotation) {
            case CLOCKWISE_90 -> new Vec3(-vector.z, vector.y, vector.x);
            case CLOCKWISE_180 -> new Vec3(-vector.x, vector.y, -vector.z);
            case COUNTERCLOCKWISE_90 -> new Vec3(vector.z, vector.y, -vector.x);
            default -> vector;
        };
    }
}
