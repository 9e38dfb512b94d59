// Stand-in for Minecraft's Pose: the body poses an entity can take.
package net.minecraft.world.entity;

/**
 * Only some of Minecraft's poses, so ordinals differ.
 */
public enum Pose {
    STANDING, FALL_FLYING, SLEEPING, SWIMMING, CROUCHING, DYING, SHOOTING
}
