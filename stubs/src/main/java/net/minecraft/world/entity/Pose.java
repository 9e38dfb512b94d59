// Stand-in for net.minecraft.world.entity.Pose, which can't be had here.
package net.minecraft.world.entity;

public class Pose {
}
