// Stand-in for net.minecraft.world.level.ClipBlockStateContext, which can't be had here.
package net.minecraft.world.level;

public class ClipBlockStateContext {
}
