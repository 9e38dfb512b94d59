/*
 * Rewrites the movement argument at the head of Entity.move, based on WebSnare.rooted, so the rest
 * of move, collision included, works with the replaced vector.
 */
package dev.arcana.magic.mixin;

import dev.arcana.magic.beginner.WebSnare;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/** Rooted entities have every requested movement replaced with zero. */
@Mixin(Entity.class)
abstract class BeginnerRootMovementMixin {
    @ModifyVariable(method = "move", at = @At("HEAD"), argsOnly = true)
    private Vec3 arcana$webRoot(Vec3 movement) {
        return WebSnare.rooted((Entity) (Object) this) ? Vec3.ZERO : movement;
    }
}
