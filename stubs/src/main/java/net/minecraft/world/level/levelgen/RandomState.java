// Stand-in for net.minecraft.world.level.levelgen.RandomState, which can't be had here.
package net.minecraft.world.level.levelgen;

public class RandomState {
}
