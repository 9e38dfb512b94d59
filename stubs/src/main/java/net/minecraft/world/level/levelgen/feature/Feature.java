// Stand-in for net.minecraft.world.level.levelgen.feature.Feature, which can't be had here.
package net.minecraft.world.level.levelgen.feature;

public class Feature<T> {
}
