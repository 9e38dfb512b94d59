/*
 * Rewrites the movement vector at the start of Entity.move for entities that GravityPressure
 * reports as held.
 */
package dev.arcana.magic.mixin;

import dev.arcana.magic.pressure.GravityPressure;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/** Entities held by gravity pressure can only move downward. */
@Mixin(Entity.class)
abstract class GravityMovementMixin {
    @ModifyVariable(method = "move", at = @At("HEAD"), argsOnly = true)
    private Vec3 arcana$gravityMovement(Vec3 movement) {
        // Horizontal parts are zeroed and upward motion is clamped to 0. For example, (0.3, 0.4,
        // -0.2) becomes (0, 0, 0) and (0.3, -0.5, 0) becomes (0, -0.5, 0).
        return GravityPressure.held((Entity) (Object) this)
                ? new Vec3(0, Math.min(0, movement.y), 0) : movement;
    }
}
