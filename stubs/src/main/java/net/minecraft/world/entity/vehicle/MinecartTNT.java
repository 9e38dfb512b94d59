// Stand-in for net.minecraft.world.entity.vehicle.MinecartTNT, which can't be had here.
package net.minecraft.world.entity.vehicle;

public class MinecartTNT {
}
