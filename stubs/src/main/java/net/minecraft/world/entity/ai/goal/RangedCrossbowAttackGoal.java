// Stand-in for net.minecraft.world.entity.ai.goal.RangedCrossbowAttackGoal, which can't be had here.
package net.minecraft.world.entity.ai.goal;

public class RangedCrossbowAttackGoal {
}
