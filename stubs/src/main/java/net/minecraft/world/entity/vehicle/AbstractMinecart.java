// Stand-in for Minecraft's AbstractMinecart: minecarts.
package net.minecraft.world.entity.vehicle;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * No rail movement here, unlike Minecraft's minecarts.
 */
public abstract class AbstractMinecart extends VehicleEntity {
    protected AbstractMinecart(EntityType<?> type, Level level) {
        super(type, level);
    }
}
