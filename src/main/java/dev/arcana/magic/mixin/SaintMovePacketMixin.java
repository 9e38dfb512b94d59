/*
 * After handleMovePlayer returns on the server thread, passes the player to SaintTravel.afterMove.
 * It then clears the listener's air-time counter when SaintTravel reports the player as riding or
 * phasing at their current block position.
 */
package dev.arcana.magic.mixin;

import dev.arcana.magic.saint.SaintTravel;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * After each handled move, lets {@link SaintTravel} react, and keeps riding or phasing
 * players from being counted as flying.
 */
@Mixin(ServerGamePacketListenerImpl.class)
abstract class SaintMovePacketMixin {

	@Shadow public ServerPlayer player;
	@Shadow private int aboveGroundTickCount;

	@Inject(method = "handleMovePlayer", at = @At("RETURN"))
	private void arcana$saintMove(CallbackInfo ci) {
		// The hook runs at RETURN, so afterMove sees the position the handler just applied. The
		// thread check skips the network-thread call.
		if (player.server.isSameThread()) {
			SaintTravel.afterMove(player);
			// afterMove runs before these checks, so riding and phase see any change it made.
			if (SaintTravel.riding(player) || SaintTravel.phase(player, player.blockPosition())) {
				aboveGroundTickCount = 0;
			}
		}
	}
}
