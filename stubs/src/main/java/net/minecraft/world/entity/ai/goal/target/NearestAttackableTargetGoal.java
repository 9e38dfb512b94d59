// Stand-in for net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal, which can't be had here.
package net.minecraft.world.entity.ai.goal.target;

public class NearestAttackableTargetGoal<T> {
}
