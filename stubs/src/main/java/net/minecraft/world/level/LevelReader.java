// Stand-in for net.minecraft.world.level.LevelReader, which can't be had here.
package net.minecraft.world.level;

public class LevelReader {
}
