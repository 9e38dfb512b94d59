/*
 * Changes where an entity places its passengers and whether projectiles can hit it. A passenger
 * flagged by SoulConcord.co or by ConcordPackets.clientCo is placed at the position from
 * SoulConcord.seat instead of the vanilla one. An entity flagged by SoulConcord.co is never hit by
 * projectiles.
 */
package dev.arcana.magic.mixin;

import dev.arcana.magic.arts.newspells.ConcordPackets;
import dev.arcana.magic.arts.newspells.SoulConcord;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Entity.class)
public abstract class ConcordSeatMixin {

    @Inject(method = "getPassengerRidingPosition", at = @At("HEAD"), cancellable = true)
    private void concordSeat(Entity passenger, CallbackInfoReturnable<Vec3> cir) {
        if (SoulConcord.co(passenger)) {
            cir.setReturnValue(
                    SoulConcord.seat((Entity) (Object) this, passenger));
        } else if (ConcordPackets.clientCo(passenger)) {
            cir.setReturnValue(
                    SoulConcord.seat((Entity) (Object) this, passenger));
        }
    }

    @Inject(method = "canBeHitByProjectile", at = @At("HEAD"), cancellable = true)
    private void concordTarget(CallbackInfoReturnable<Boolean> cir) {
        if (SoulConcord.co((Entity) (Object) this)) {
            cir.setReturnValue(false);
        }
    }
}
