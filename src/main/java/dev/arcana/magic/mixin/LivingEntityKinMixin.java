/*
 * When a mob checks whether it can attack a player, asks WildShapeKin.ignores whether that player
 * is its kin, and answers false if it is.
 */
package dev.arcana.magic.mixin;

import dev.arcana.magic.server.WildShapeKin;
import dev.arcana.util.Guard;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Lets mobs refuse to attack players that Wild Shape marks as their kin. */
@Mixin(LivingEntity.class)
public abstract class LivingEntityKinMixin {
    @Inject(method = "canAttack(Lnet/minecraft/world/entity/LivingEntity;)Z", at = @At("HEAD"), cancellable = true)
    private void arcana$kin(LivingEntity target, CallbackInfoReturnable<Boolean> result) {
        // The cheap type tests run first, so only mob-versus-player calls reach Guard and
        // WildShapeKin. All other pairs keep the vanilla result.
        if (!(target instanceof Player) || !((Object) this instanceof Mob mob)) return;
        try {
            if (Guard.enter("Wild Shape") && WildShapeKin.ignores(mob, target)) result.setReturnValue(false);
        } catch (Throwable failure) {
            // A failure is handed to Guard.caught and leaves the vanilla answer in place.
            Guard.caught("Wild Shape", failure);
        }
    }
}
