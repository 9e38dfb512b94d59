/*
 * Hooks the return of the server's player-move handler and calls KingCitadel.afterMove for that
 * connection's player.
 */
package dev.arcana.magic.mixin;

import dev.arcana.magic.king.KingCitadel;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Runs the citadel check after a move packet has been handled on the server thread. */
@Mixin(ServerGamePacketListenerImpl.class)
abstract class KingMovePacketMixin {
    /**
     * Shadow of the handler's own player field, which gives the injector the player the packet
     * belongs to.
     */
    @Shadow public ServerPlayer player;

    @Inject(method = "handleMovePlayer", at = @At("RETURN"))
    private void arcana$citadelMove(CallbackInfo callback) {
        // afterMove is called only when the current thread is the server's own thread; on any
        // other thread nothing happens.
        if (player.server.isSameThread()) KingCitadel.afterMove(player);
    }
}
