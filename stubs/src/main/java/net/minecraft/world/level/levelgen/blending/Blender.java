// Stand-in for net.minecraft.world.level.levelgen.blending.Blender, which can't be had here.
package net.minecraft.world.level.levelgen.blending;

public class Blender {
}
