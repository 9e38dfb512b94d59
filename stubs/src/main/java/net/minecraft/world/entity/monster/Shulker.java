// Stand-in for Minecraft's Shulker: the shulker.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Shulker extends PathfinderMob implements Enemy {
    // The slab the lid sweeps when it opens from one openness to another toward the given side of its block, scaled.
    public static net.minecraft.world.phys.AABB getProgressDeltaAabb(float scale, net.minecraft.core.Direction side, float from, float to) {
        double lo = Math.min(from, to) * scale, hi = Math.max(from, to) * scale;
        double[] min = {0, 0, 0}, max = {1, 1, 1};
        int axis = side.getAxis().ordinal();
        boolean positive = side.getAxisDirection() == net.minecraft.core.Direction.AxisDirection.POSITIVE;
        min[axis] = positive ? 1 + lo : -hi;
        max[axis] = positive ? 1 + hi : -lo;
        return new net.minecraft.world.phys.AABB(min[0], min[1], min[2], max[0], max[1], max[2]);
    }

    public Shulker(EntityType<? extends Shulker> type, Level level) {
        super(type, level);
    }
}
