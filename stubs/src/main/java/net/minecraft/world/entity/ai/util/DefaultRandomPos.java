// Stand-in for Minecraft's DefaultRandomPos: random nearby spots a mob can stand in, optionally away from a point.
package net.minecraft.world.entity.ai.util;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.phys.Vec3;

public class DefaultRandomPos {
    public static Vec3 getPos(PathfinderMob mob, int horizontal, int vertical) {
        return RandomSpots.pick(mob, horizontal, vertical, null, false);
    }

    public static Vec3 getPosAway(PathfinderMob mob, int horizontal, int vertical, Vec3 avoid) {
        return RandomSpots.pick(mob, horizontal, vertical, mob.position().subtract(avoid), false);
    }

    // Shared picking: up to ten tries of a random offset (in a given direction's half when one is given),
    // kept when the spot is free, and on land also standing on something.
    static final class RandomSpots {
        static Vec3 pick(PathfinderMob mob, int horizontal, int vertical, Vec3 direction, boolean land) {
            BlockPos origin = mob.blockPosition();
            // This stub returns the first free spot it finds, whereas Minecraft scores all ten
            // tries by walk target value and skips spots the mob cannot path through.
            for (int i = 0; i < 10; i++) {
                int dx = mob.getRandom().nextInt(2 * horizontal + 1) - horizontal;
                int dy = mob.getRandom().nextInt(2 * vertical + 1) - vertical;
                int dz = mob.getRandom().nextInt(2 * horizontal + 1) - horizontal;
                if (direction != null && dx * direction.x + dz * direction.z < 0) {
                    dx = -dx;
                    dz = -dz;
                }
                BlockPos p = origin.offset(dx, dy, dz);
                if (land) {
                    int steps = 0;
                    while (steps++ < vertical && mob.level().getBlockState(p.below()).isAir()) p = p.below();
                    while (steps++ < 2 * vertical && !mob.level().getBlockState(p).isAir()) p = p.above();
                    if (mob.level().getBlockState(p.below()).isAir()) continue;
                }
                if (mob.level().getBlockState(p).isAir() && mob.level().isInWorldBounds(p)) return Vec3.atBottomCenterOf(p);
            }
            return null;
        }
    }
}
