// Stand-in for Minecraft's MoverType: what caused an entity's move.
package net.minecraft.world.entity;

/**
 * Lacks Minecraft's two shulker values.
 */
public enum MoverType {
    SELF, PLAYER, PISTON
}
