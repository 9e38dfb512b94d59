// Stand-in for Minecraft's RangedAttackMob: a mob with a ranged attack.
package net.minecraft.world.entity.monster;

public interface RangedAttackMob {
}
