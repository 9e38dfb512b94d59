// Stand-in for net.minecraft.world.entity.WalkAnimationState, which can't be had here.
package net.minecraft.world.entity;

public class WalkAnimationState {
}
