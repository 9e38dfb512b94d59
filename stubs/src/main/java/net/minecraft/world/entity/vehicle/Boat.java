// Stand-in for Minecraft's Boat: the boat.
package net.minecraft.world.entity.vehicle;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Boat extends VehicleEntity {
    public Boat(EntityType<?> type, Level level) {
        super(type, level);
    }
}
