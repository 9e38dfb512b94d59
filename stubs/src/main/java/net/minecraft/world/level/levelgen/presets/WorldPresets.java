// Stand-in for net.minecraft.world.level.levelgen.presets.WorldPresets, which can't be had here.
package net.minecraft.world.level.levelgen.presets;

public class WorldPresets {
}
