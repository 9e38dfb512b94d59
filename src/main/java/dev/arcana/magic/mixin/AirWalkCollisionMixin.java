/*
 * Runs at the return of Entity.collide for every entity, handing the entity and its
 * collision-resolved movement to AirWalk.constrain and returning that result.
 */
package dev.arcana.magic.mixin;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import dev.arcana.magic.airwalk.AirWalk;
import dev.arcana.util.Guard;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** Lets Air Walk adjust the collision-resolved movement; on failure the vanilla result is kept. */
@Mixin(Entity.class)
public abstract class AirWalkCollisionMixin {
    @ModifyReturnValue(method = "collide", at = @At("RETURN"))
    private Vec3 arcana$airSupport(Vec3 movement) {
        try {
            // Throwable is caught so a failure in Air Walk goes to Guard.recovered instead of
            // escaping from collide mid-movement.
            return AirWalk.constrain((Entity) (Object) this, movement);
        } catch (Throwable t) {
            Guard.recovered("Air Walk collision", t, null);
            return movement;
        }
    }
}
