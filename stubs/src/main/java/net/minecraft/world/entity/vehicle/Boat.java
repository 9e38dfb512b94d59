// Stand-in for net.minecraft.world.entity.vehicle.Boat, which can't be had here.
package net.minecraft.world.entity.vehicle;

public class Boat {
}
