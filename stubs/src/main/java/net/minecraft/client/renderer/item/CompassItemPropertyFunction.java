// Stand-in for Minecraft's CompassItemPropertyFunction: a compass needle's angle (0..1 of a turn) from the holder's facing toward a target position.
package net.minecraft.client.renderer.item;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.GlobalPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;

/**
 * Computes no angle here, unlike Minecraft's.
 */
public class CompassItemPropertyFunction implements ClampedItemPropertyFunction {
    private final CompassTarget compassTarget;

    public CompassItemPropertyFunction(CompassTarget compassTarget) {
        this.compassTarget = compassTarget;
    }

    @FunctionalInterface
    public interface CompassTarget {
        GlobalPos getPos(ClientLevel level, ItemStack stack, Entity entity);
    }
}
