// Stand-in for net.minecraft.world.level.levelgen.WorldOptions, which can't be had here.
package net.minecraft.world.level.levelgen;

public class WorldOptions {
}
