// Stand-in for net.minecraft.world.entity.ai.goal.RandomLookAroundGoal, which can't be had here.
package net.minecraft.world.entity.ai.goal;

public class RandomLookAroundGoal {
}
