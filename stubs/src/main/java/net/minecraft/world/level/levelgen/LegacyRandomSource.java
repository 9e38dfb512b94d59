// Stand-in for net.minecraft.world.level.levelgen.LegacyRandomSource, which can't be had here.
package net.minecraft.world.level.levelgen;

public class LegacyRandomSource {
}
