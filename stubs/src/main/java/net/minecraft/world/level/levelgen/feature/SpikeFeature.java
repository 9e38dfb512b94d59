// Stand-in for net.minecraft.world.level.levelgen.feature.SpikeFeature, which can't be had here.
package net.minecraft.world.level.levelgen.feature;

public class SpikeFeature {
}
