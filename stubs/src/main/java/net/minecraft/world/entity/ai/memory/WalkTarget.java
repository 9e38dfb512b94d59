// Stand-in for net.minecraft.world.entity.ai.memory.WalkTarget, which can't be had here.
package net.minecraft.world.entity.ai.memory;

public class WalkTarget {
}
