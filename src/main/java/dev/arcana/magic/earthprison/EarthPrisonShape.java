package dev.arcana.magic.earthprison;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;

/// The prison's geometry: a hollow shell of floor, walls and ceiling around a room at the center.
public final class EarthPrisonShape {

    private EarthPrisonShape() {
    }

    /// Floor at center.y - 1; walls around the four sides; ceiling at +HEIGHT.
    public static List<BlockPos> shell(BlockPos center) {
        List<BlockPos> cells = new ArrayList<>();
        int r = EarthPrisonBalance.RADIUS;
        int h = EarthPrisonBalance.HEIGHT;
        // From y = -1 to HEIGHT the outer square is kept, and the floor and ceiling layers are
        // solid. With radius 3 and height 4 that is 49 + 49 + 4 × 24 = 194 cells.
        for (int y = -1; y <= h; y++) {
            for (int x = -r; x <= r; x++) {
                for (int z = -r; z <= r; z++) {
                    if (y == -1 || y == h || Math.abs(x) == r || Math.abs(z) == r) {
                        cells.add(center.offset(x, y, z));
                    }
                }
            }
        }
        return List.copyOf(cells);
    }

    public static AABB interior(BlockPos center) {
        int r = EarthPrisonBalance.RADIUS;
        // The box runs from -r+1 to +r because AABB maxima are exclusive block edges, so it spans
        // the 5×5 cells inside the walls, y to y + HEIGHT.
        return new AABB(center.getX() - r + 1, center.getY(), center.getZ() - r + 1,
                center.getX() + r, center.getY() + EarthPrisonBalance.HEIGHT, center.getZ() + r);
    }

    public static AABB bounds(BlockPos center) {
        // Grown by one block each way it covers the shell.
        return interior(center).inflate(1.0D);
    }
}
