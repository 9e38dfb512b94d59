// Stand-in for net.minecraft.world.entity.ai.goal.target.TargetGoal, which can't be had here.
package net.minecraft.world.entity.ai.goal.target;

public class TargetGoal {
}
