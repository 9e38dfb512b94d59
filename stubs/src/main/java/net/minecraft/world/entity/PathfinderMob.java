// Stand-in for net.minecraft.world.entity.PathfinderMob, which can't be had here.
package net.minecraft.world.entity;

public class PathfinderMob {
}
