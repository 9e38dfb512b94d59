// Stand-in for net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration, which can't be had here.
package net.minecraft.world.level.levelgen.feature.configurations;

public class NoneFeatureConfiguration {
}
