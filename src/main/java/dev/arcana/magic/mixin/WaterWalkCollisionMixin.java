/*
 * Sends every entity's post-collision movement vector through WaterWalk.constrain and returns that
 * result from collide in place of vanilla's.
 */
package dev.arcana.magic.mixin;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import dev.arcana.magic.waterutility.WaterWalk;
import dev.arcana.util.Guard;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** Lets Water Walk constrain an entity's movement after collision. */
@Mixin(Entity.class)
public abstract class WaterWalkCollisionMixin {
    @ModifyReturnValue(method = "collide", at = @At("RETURN"))
    private Vec3 arcana$waterSurface(Vec3 moveVector) {
        try {
            return WaterWalk.constrain((Entity) (Object) this, moveVector);
        } catch (Throwable t) {
            // A failure in constrain is reported to Guard with no player attached, and the vector
            // vanilla computed is returned unchanged, so the entity still moves normally.
            Guard.recovered("Water Walk", t, null);
            return moveVector;
        }
    }
}
