// Stand-in for Minecraft's LandRandomPos: random nearby spots on solid ground, optionally toward or away from a point.
package net.minecraft.world.entity.ai.util;

import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.phys.Vec3;

public class LandRandomPos {
    public static Vec3 getPos(PathfinderMob mob, int horizontal, int vertical) {
        return DefaultRandomPos.RandomSpots.pick(mob, horizontal, vertical, null, true);
    }

    public static Vec3 getPosTowards(PathfinderMob mob, int horizontal, int vertical, Vec3 towards) {
        return DefaultRandomPos.RandomSpots.pick(mob, horizontal, vertical, towards.subtract(mob.position()), true);
    }

    public static Vec3 getPosAway(PathfinderMob mob, int horizontal, int vertical, Vec3 avoid) {
        return DefaultRandomPos.RandomSpots.pick(mob, horizontal, vertical, mob.position().subtract(avoid), true);
    }
}
