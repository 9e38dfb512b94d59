// Stand-in for net.minecraft.world.entity.AgeableMob, which can't be had here.
package net.minecraft.world.entity;

public class AgeableMob {
}
