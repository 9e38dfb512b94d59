// Stand-in for net.minecraft.world.level.LevelHeightAccessor, which can't be had here.
package net.minecraft.world.level;

public class LevelHeightAccessor {
}
