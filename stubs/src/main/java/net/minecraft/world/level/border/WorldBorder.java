// Stand-in for net.minecraft.world.level.border.WorldBorder, which can't be had here.
package net.minecraft.world.level.border;

public class WorldBorder {
}
