/*
 * Passes the vector returned by Entity.collide through KingCitadel.clip, and clip's result becomes
 * the movement the entity actually takes.
 */
package dev.arcana.magic.mixin;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import dev.arcana.magic.king.KingCitadel;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** Clips the collided movement against the king's citadel. */
@Mixin(Entity.class)
abstract class KingMovementMixin {
    @ModifyReturnValue(method = "collide", at = @At("RETURN"))
    private Vec3 arcana$citadel(Vec3 movement) {
        return KingCitadel.clip((Entity) (Object) this, movement);
    }
}
