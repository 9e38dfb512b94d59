// Stand-in for net.minecraft.world.entity.monster.Enemy, which can't be had here.
package net.minecraft.world.entity.monster;

public interface Enemy {
}
