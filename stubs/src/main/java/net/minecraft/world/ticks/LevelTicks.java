// Stand-in for net.minecraft.world.ticks.LevelTicks, which can't be had here.
package net.minecraft.world.ticks;

public class LevelTicks<T> {
}
