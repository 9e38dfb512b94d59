/*
 * Calls WaterWalk.prepareMotion on each living entity at the start of travel, so it can change
 * motion before vanilla applies movement for the tick.
 */
package dev.arcana.magic.mixin;

import dev.arcana.magic.waterutility.WaterWalk;
import dev.arcana.util.Guard;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Lets Water Walk adjust an entity's motion before it travels. */
@Mixin(LivingEntity.class)
public abstract class WaterWalkTravelMixin {
    @Inject(method = "travel", at = @At("HEAD"))
    private void arcana$surfaceWhenSwimmingUp(Vec3 input, CallbackInfo ci) {
        // Not cancellable, so vanilla travel then runs with whatever motion prepareMotion left;
        // Guard.run catches failures under the Water Walk label.
        Guard.run("Water Walk", () -> WaterWalk.prepareMotion((LivingEntity) (Object) this));
    }
}
