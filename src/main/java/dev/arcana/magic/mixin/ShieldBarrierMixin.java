/*
 * Passes the vector returned by Entity.collide through ShieldBarrier.constrain for the moving
 * entity.
 */
package dev.arcana.magic.mixin;

import dev.arcana.util.Guard;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** Constrains the post-collision movement against protection shield barriers; on failure the
 *  movement passes through unchanged. */
@Mixin(net.minecraft.world.entity.Entity.class) public abstract class ShieldBarrierMixin {
    @com.llamalad7.mixinextras.injector.ModifyReturnValue(method = "collide", at = @At("RETURN"))
    private net.minecraft.world.phys.Vec3 arcana$shieldWall(net.minecraft.world.phys.Vec3 move) {
        try {
            return dev.arcana.magic.shield.ShieldBarrier.constrain((net.minecraft.world.entity.Entity) (Object) this, move);
        } catch (Throwable failed) {
            // Guard.recovered gets null as its third argument here, whereas the packet-level
            // barrier hook in ShieldMoveMixin passes the player.
            Guard.recovered("Protection Shield (barrier)", failed, null);
            return move;
        }
    }
}
