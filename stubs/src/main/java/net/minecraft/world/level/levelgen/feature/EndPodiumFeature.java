// Stand-in for net.minecraft.world.level.levelgen.feature.EndPodiumFeature, which can't be had here.
package net.minecraft.world.level.levelgen.feature;

public class EndPodiumFeature {
}
