// Stand-in for Minecraft's PathType: what a node's ground is to a walking mob, and its cost (negative: impassable).
package net.minecraft.world.level.pathfinder;

/**
 * No malus values here; Minecraft gives each type one.
 */
public enum PathType {
    BLOCKED,
    OPEN,
    WALKABLE,
    WALKABLE_DOOR,
    TRAPDOOR,
    FENCE,
    LAVA,
    WATER,
    DANGER_FIRE,
    DAMAGE_FIRE,
    DANGER_OTHER,
    DAMAGE_OTHER,
    DOOR_OPEN,
    DOOR_WOOD_CLOSED,
    DOOR_IRON_CLOSED
}
