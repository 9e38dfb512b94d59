// Stand-in for Minecraft's CompassItemPropertyFunction: a compass needle's angle (0..1 of a turn) from the holder's facing toward a target position.
package net.minecraft.client.renderer.item;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.GlobalPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

public class CompassItemPropertyFunction implements ClampedItemPropertyFunction {
    private final CompassTarget compassTarget;

    public CompassItemPropertyFunction(CompassTarget compassTarget) {
        this.compassTarget = compassTarget;
    }

    /** With no target in the holder's dimension the needle spins with the level's time. */
    @Override
    public float unclampedCall(ItemStack stack, ClientLevel level, LivingEntity entity, int seed) {
        Entity holder = entity;
        if (holder == null) return 0.0F;
        ClientLevel clientLevel = level != null ? level : holder.level() instanceof ClientLevel l ? l : null;
        if (clientLevel == null) return 0.0F;
        GlobalPos target = compassTarget.getPos(clientLevel, stack, holder);
        if (target == null || target.dimension() != clientLevel.dimension()) {
            return (float) Math.floorMod(clientLevel.getGameTime() + seed, 20L) / 20.0F;
        }
        double dx = target.pos().getX() + 0.5 - holder.getX();
        double dz = target.pos().getZ() + 0.5 - holder.getZ();
        double toTarget = Math.atan2(dz, dx) / (Math.PI * 2.0);
        double facing = holder.getYRot() / 360.0;
        double angle = 0.5 - (facing - 0.25 - toTarget);
        return (float) (angle - Math.floor(angle));
    }

    @FunctionalInterface
    public interface CompassTarget {
        GlobalPos getPos(ClientLevel level, ItemStack stack, Entity entity);
    }
}
