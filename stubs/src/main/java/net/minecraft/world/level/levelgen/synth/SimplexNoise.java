// Stand-in for net.minecraft.world.level.levelgen.synth.SimplexNoise, which can't be had here.
package net.minecraft.world.level.levelgen.synth;

public class SimplexNoise {
}
