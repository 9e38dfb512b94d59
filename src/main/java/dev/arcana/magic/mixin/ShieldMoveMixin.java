package dev.arcana.magic.mixin;

import dev.arcana.util.Guard;

import net.minecraft.server.network.ServerGamePacketListenerImpl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Cancels server-side teleports to destinations the shield travel check refuses, and checks the
 *  barrier after every movement packet. */
@Mixin(ServerGamePacketListenerImpl.class) public abstract class ShieldMoveMixin {
    /**
     * Shadowed from the listener, so it is the player this connection serves.
     */
    @Shadow public net.minecraft.server.level.ServerPlayer player;

    /**
     * Only this teleport overload is checked; the destination is always judged in the player's
     * current level.
     */
    @Inject(method = "teleport(DDDFFLjava/util/Set;)V", at = @At("HEAD"), cancellable = true)
    private void arcana$checkedDestination(double x, double y, double z, float yaw, float pitch,
                                           java.util.Set<net.minecraft.world.entity.RelativeMovement> relative,
                                           CallbackInfo ci) {
        // A cancelled teleport sends nothing, so the client keeps its own position.
        if (!dev.arcana.magic.shield.ShieldTravel.check(player, player.serverLevel(), x, y, z))
            ci.cancel();
    }

    /** Both movement packet kinds (on foot and in a vehicle) are checked once vanilla has handled
     *  them. */
    @Inject(method = "handleMovePlayer", at = @At("RETURN"))
    private void arcana$shieldAfterMove(CallbackInfo ci) { check(); }

    /**
     * The vehicle packet gets the same barrier check as the on-foot one, so riding cannot skip it.
     */
    @Inject(method = "handleMoveVehicle", at = @At("RETURN"))
    private void arcana$shieldAfterVehicle(CallbackInfo ci) { check(); }

    /**
     * Errors are logged with the player and swallowed so packet handling continues.
     */
    private void check() {
        try { dev.arcana.magic.shield.ShieldBarrier.afterMove(player); }
        catch (Throwable failed) { Guard.recovered("Protection Shield (barrier)", failed, player); }
    }
}
