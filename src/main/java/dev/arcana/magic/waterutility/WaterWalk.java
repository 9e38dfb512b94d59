/*
 * Lets living entities with the water walk effect stand on and walk across water. surface scans
 * the blocks under a footprint for the highest water top inside a height window. constrain clips
 * downward movement onto that top, prepareMotion lifts a rising entity onto a surface just above
 * it, and standingSurface reports the surface under a grounded entity. All of these first check
 * active, and the tick handler uses standingSurface to add or remove the movement speed modifier.
 */
package dev.arcana.magic.waterutility;

import dev.arcana.magic.buffs.BuffEffects;
import dev.arcana.util.Guard;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

@EventBusSubscriber(modid = "arcana")
public final class WaterWalk {
    /**
     * Shrinking the footprint by this amount keeps a box edge that lies exactly on a block
     * boundary from pulling in the neighbouring column, and it lets tops at the window edges still
     * count.
     */
    private static final double EPSILON = 1.0e-5;

    private WaterWalk() {
    }

    public static boolean active(LivingEntity entity) {
        return entity.isAlive() && !entity.isSpectator() && !entity.isPassenger() && !entity.isFallFlying()
                && !entity.isNoGravity()
                && (!(entity instanceof Player player) || !player.getAbilities().flying)
                && entity.hasEffect(BuffEffects.effect(WaterUtility.WALK));
    }

    /**
     * Finds the highest water surface (water with no water above it) under the
     * footprint, limited to four blocks around its center, whose top lies
     * between low and high. Returns NaN if there is none.
     */
    public static double surface(Level level, AABB footprint, double low, double high) {
        // Windows taller than 16 blocks are refused, which bounds the vertical scan.
        if (!Double.isFinite(low) || !Double.isFinite(high) || high < low
                || high - low > 16.0) return Double.NaN;
        double centerX = (footprint.minX + footprint.maxX) * 0.5;
        double centerZ = (footprint.minZ + footprint.maxZ) * 0.5;
        // Columns come from the slightly shrunk footprint, capped to 4 blocks either side of the
        // center. A box from x=1.0 to 2.0 gives only column 1, because 2.0 minus EPSILON floors to
        // 1.
        int minX = Mth.floor(Math.max(footprint.minX + EPSILON, centerX - 4.0));
        int maxX = Mth.floor(Math.min(footprint.maxX - EPSILON, centerX + 4.0));
        int minZ = Mth.floor(Math.max(footprint.minZ + EPSILON, centerZ - 4.0));
        int maxZ = Mth.floor(Math.min(footprint.maxZ - EPSILON, centerZ + 4.0));
        double highest = Double.NaN;
        // The scan starts one layer below floor(low), because a block there can have its top at
        // floor(low), inside the window.
        for (int y = Mth.floor(high); y >= Mth.floor(low) - 1; y--) {
            for (int x = minX; x <= maxX; x++) for (int z = minZ; z <= maxZ; z++) {
                BlockPos pos = new BlockPos(x, y, z);
                // Layers outside the build height and unloaded chunks are skipped instead of being
                // read.
                if (y < level.getMinBuildHeight() || y >= level.getMaxBuildHeight()
                        || !level.hasChunkAt(pos)) continue;
                FluidState fluid = level.getFluidState(pos);
                // Only the top block of a water column counts; a block with water above it has no
                // exposed surface.
                if (!fluid.is(FluidTags.WATER) || level.getFluidState(pos.above()).is(FluidTags.WATER)) continue;
                double top = y + fluid.getHeight(level, pos);
                if (top >= low - EPSILON && top <= high + EPSILON
                        && (Double.isNaN(highest) || top > highest)) highest = top;
            }
            // The scan runs top-down, so the first layer with a match holds the highest surface;
            // within that layer the largest top across the columns wins.
            if (!Double.isNaN(highest)) return highest;
        }
        return highest;
    }

    /** Stops downward movement at a water surface, stepping up onto it when already supported. */
    public static Vec3 constrain(Entity entity, Vec3 movement) {
        // Only downward movement of an active, non-sneaking entity is changed, so sneaking lets
        // the entity sink.
        if (!(entity instanceof LivingEntity living) || !active(living) || living.isShiftKeyDown()
                || movement.y >= 0) return movement;
        double feet = entity.getY();
        AABB destination = entity.getBoundingBox().move(movement.x, 0, movement.z);
        // The entity counts as supported when a surface lies between 0.09 below and 0.015 above
        // its feet under its current box.
        boolean supported = Double.isFinite(surface(entity.level(), entity.getBoundingBox(), feet - 0.09, feet + 0.015));
        // The search in the destination footprint reaches down as far as this tick's fall (capped
        // at 15) and up 0.6 when supported, allowing a step up onto higher water. The window stays
        // within surface's 16-block limit.
        double top = surface(entity.level(), destination, feet + Math.max(-15.0, movement.y),
                feet + (supported ? 0.6 : EPSILON));
        // If the surface is not above where the movement would leave the feet, the original
        // movement already stops short of the water.
        if (!Double.isFinite(top) || top - feet <= movement.y) return movement;
        if (top > feet && !entity.level().noCollision(entity, entity.getBoundingBox().move(movement.x, top - feet, movement.z)))
            return movement;
        // Resetting fallDistance prevents fall damage from the landing, and the new vertical step
        // puts the feet exactly on the top.
        entity.fallDistance = 0.0F;
        return new Vec3(movement.x, top - feet, movement.z);
    }

    /**
     * Lifts a rising entity up to a water surface just above its feet, leaving
     * the swimming pose when the surface is close.
     */
    public static void prepareMotion(LivingEntity entity) {
        // Runs only where this instance controls the entity's movement, and only while it is
        // rising faster than 0.001.
        if (!entity.isControlledByLocalInstance() || !active(entity)) return;
        Vec3 velocity = entity.getDeltaMovement();
        if (entity.isShiftKeyDown()) return;
        if (velocity.y <= 0.001) return;
        double top = surface(entity.level(), entity.getBoundingBox(), entity.getY() + 0.015, entity.getY() + 1.3);
        if (!Double.isFinite(top)) return;
        double gap = top - entity.getY();
        // The box raised slightly past the surface must be free of collisions.
        if (!entity.level().noCollision(entity, entity.getBoundingBox().move(0, gap + 0.04, 0))) return;
        // Upward speed becomes gap + 0.035, capped at 0.16, and never less than the current speed.
        // A gap of 0.05 gives 0.085; a gap of 0.5 gives 0.16.
        entity.setDeltaMovement(velocity.x, Math.max(velocity.y, Math.min(0.16, gap + 0.035)), velocity.z);
        if (gap < 0.25) entity.setSwimming(false);
        entity.fallDistance = 0.0F;
    }

    /** The water surface an entity is standing on, or NaN if it is not standing on water. */
    public static double standingSurface(LivingEntity entity) {
        // Uses the same 0.09-below to 0.015-above window as the support check in constrain.
        if (!active(entity) || entity.isShiftKeyDown() || !entity.onGround()) return Double.NaN;
        return surface(entity.level(), entity.getBoundingBox(), entity.getY()
                - 0.09, entity.getY() + 0.015);
    }

    @SubscribeEvent
    public static void tick(EntityTickEvent.Post event) {
        if (!(event.getEntity() instanceof LivingEntity entity)) return;
        AttributeInstance speed = entity.getAttribute(Attributes.MOVEMENT_SPEED);
        if (speed == null) return;
        // The modifier is read before the effect check, so a leftover modifier is still cleared
        // after the effect ends.
        AttributeModifier old = speed.getModifier(WaterUtility.SPEED);
        boolean effect = entity.hasEffect(BuffEffects.effect(WaterUtility.WALK));
        if (!effect && old == null) return;
        if (!Guard.run("Water Walk", () -> {
            MobEffectInstance buff = entity.getEffect(BuffEffects.effect(WaterUtility.WALK));
            // The boost is zero unless the entity stands on water, so the bonus applies only on
            // the surface.
            double boost = buff == null || !Double.isFinite(standingSurface(entity))
                    ? 0.0 : WaterUtility.speed(buff.getAmplifier());
            // A changed amount forces removal, and the hasModifier check keeps the modifier from
            // being added twice.
            if (old != null && old.amount() != boost) speed.removeModifier(WaterUtility.SPEED);
            if (boost > 0 && !speed.hasModifier(WaterUtility.SPEED))
                speed.addTransientModifier(new AttributeModifier(WaterUtility.SPEED, boost,
                        AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        })) speed.removeModifier(WaterUtility.SPEED);
    }
}
