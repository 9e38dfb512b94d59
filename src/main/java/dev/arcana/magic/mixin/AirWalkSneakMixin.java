/*
 * Replaces Player.maybeBackOffFromEdge for players with Air Walk active, handing back the
 * requested movement unchanged so sneaking does not halt them at a ledge.
 */
package dev.arcana.magic.mixin;

import dev.arcana.magic.airwalk.AirWalk;

import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Player.class)
public abstract class AirWalkSneakMixin {
    /** Preserve the requested horizontal vector rather than clipping to zero at the air edge. */
    @Inject(method = "maybeBackOffFromEdge", at = @At("HEAD"), cancellable = true)
    private void arcana$walkAcrossAir(Vec3 movement, MoverType type, CallbackInfoReturnable<Vec3> result) {
        // Setting the return value at the head skips the vanilla edge check entirely; other
        // players go through it as usual.
        if (AirWalk.active((Player) (Object) this)) result.setReturnValue(movement);
    }
}
