// Stand-in for Minecraft's FogType: what the camera is inside (for fog).
package net.minecraft.world.level.material;

public enum FogType {
    LAVA,
    WATER,
    POWDER_SNOW,
    NONE
}
