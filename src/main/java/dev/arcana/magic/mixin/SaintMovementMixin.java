/*
 * Adjusts the movement vector that Entity.collide settles on and can override the in-wall check
 * for Saint abilities. The collision result goes through SaintTravel.floor first and then
 * SaintCombat.constrain, so combat limits act on the floored vector. isInWall is answered false
 * when SaintTravel.phase accepts the block at eye level; otherwise the stock check runs.
 */
package dev.arcana.magic.mixin;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import dev.arcana.magic.saint.SaintCombat;
import dev.arcana.magic.saint.SaintTravel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Applies ground adhesion and combat constraints to the movement that Entity.collide settled on. */
@Mixin(net.minecraft.world.entity.Entity.class) abstract class SaintMovementMixin {
    @ModifyReturnValue(method = "collide", at = @At("RETURN"))
    private net.minecraft.world.phys.Vec3 arcana$saintMotion(net.minecraft.world.phys.Vec3 movement) {
        net.minecraft.world.entity.Entity self = (net.minecraft.world.entity.Entity) (Object) this;
        // Order matters here: constrain receives floor's output, not the raw collision vector.
        return SaintCombat.constrain(self, SaintTravel.floor(self, movement));
    }

    /** No suffocation while phasing through the block at eye level. */
    @Inject(method = "isInWall", at = @At("HEAD"), cancellable = true)
    private void arcana$phaseAir(CallbackInfoReturnable<Boolean> ci) {
        net.minecraft.world.entity.Entity self = (net.minecraft.world.entity.Entity) (Object) this;
        if (SaintTravel.phase(self, net.minecraft.core.BlockPos.containing(self.getEyePosition())))
            ci.setReturnValue(false);
    }
}
