// Stand-in for net.minecraft.world.entity.HumanoidArm, which can't be had here.
package net.minecraft.world.entity;

public class HumanoidArm {
}
