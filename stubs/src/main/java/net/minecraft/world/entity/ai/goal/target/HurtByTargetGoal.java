// Stand-in for net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal, which can't be had here.
package net.minecraft.world.entity.ai.goal.target;

public class HurtByTargetGoal {
}
