// Stand-in for Minecraft's PathfinderMob: a mob that walks by pathfinding, preferring some spots over others.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

/**
 * Has none of Minecraft's walk-target scoring.
 */
public abstract class PathfinderMob extends Mob {
    protected PathfinderMob(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
    }
}
