// Stand-in for net.minecraft.util.RandomSource, which can't be had here.
package net.minecraft.util;

public class RandomSource {
}
