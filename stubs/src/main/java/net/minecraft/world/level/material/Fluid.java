// Stand-in for net.minecraft.world.level.material.Fluid, which can't be had here.
package net.minecraft.world.level.material;

public class Fluid {
}
