// Stand-in for net.minecraft.world.entity.ai.goal.RangedBowAttackGoal, which can't be had here.
package net.minecraft.world.entity.ai.goal;

public class RangedBowAttackGoal {
}
