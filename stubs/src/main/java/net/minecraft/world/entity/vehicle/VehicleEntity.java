// Stand-in for net.minecraft.world.entity.vehicle.VehicleEntity, which can't be had here.
package net.minecraft.world.entity.vehicle;

public class VehicleEntity {
}
