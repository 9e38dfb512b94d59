// Stand-in for net.minecraft.world.level.material.Fluids, which can't be had here.
package net.minecraft.world.level.material;

public class Fluids {
}
