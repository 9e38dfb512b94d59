// Stand-in for net.minecraft.world.entity.ai.Brain, which can't be had here.
package net.minecraft.world.entity.ai;

public class Brain<T> {
}
