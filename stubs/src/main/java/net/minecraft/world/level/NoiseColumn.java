// Stand-in for net.minecraft.world.level.NoiseColumn, which can't be had here.
package net.minecraft.world.level;

public class NoiseColumn {
}
