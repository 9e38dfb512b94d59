// Stand-in for net.minecraft.world.level.WorldGenLevel, which can't be had here.
package net.minecraft.world.level;

public class WorldGenLevel {
}
