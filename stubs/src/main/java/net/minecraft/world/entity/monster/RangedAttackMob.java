// Stand-in for net.minecraft.world.entity.monster.RangedAttackMob, which can't be had here.
package net.minecraft.world.entity.monster;

public class RangedAttackMob {
}
