// Stand-in for net.minecraft.world.entity.monster.WitherSkeleton, which can't be had here.
package net.minecraft.world.entity.monster;

public class WitherSkeleton {
}
