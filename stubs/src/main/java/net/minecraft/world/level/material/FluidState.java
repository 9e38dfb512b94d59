// Stand-in for net.minecraft.world.level.material.FluidState, which can't be had here.
package net.minecraft.world.level.material;

public class FluidState {
}
