/*
 * Holds restrained players at the network layer. On every tick and on every listed action packet,
 * PrisonCapture.constrain is applied again, and the action handlers are cancelled. The shadowed
 * aboveGroundTickCount counts the listener's ticks in the air; resetting it while the player is
 * restrained stops the vanilla floating check from treating them as flying.
 */
package dev.arcana.magic.mixin;

import dev.arcana.magic.prison.PrisonCapture;

import net.minecraft.network.protocol.game.ClientboundSetCarriedItemPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Restrained players have their actions denied and are not counted as flying. */
@Mixin(ServerGamePacketListenerImpl.class)
public abstract class PrisonRestraintPacketMixin {

	@Shadow public ServerPlayer player;
	@Shadow private int aboveGroundTickCount;

	@Inject(method = "tick()V", at = @At("HEAD"))
	private void arcana$holdPrisonPlayer(CallbackInfo ci) {
		if (PrisonCapture.restrained(player)) {
			aboveGroundTickCount = 0;
			PrisonCapture.constrain(player);
		}
	}

	@Inject(method = {
			"handleMovePlayer", "handleMoveVehicle", "handlePlayerAction", "handleUseItemOn",
			"handleUseItem", "handleInteract", "handleContainerClick", "handlePlayerInput",
			"handlePlayerCommand", "handleAnimate", "handleSetCreativeModeSlot",
			"handleContainerButtonClick", "handlePlaceRecipe", "handlePickItem", "handlePlayerAbilities"
	}, at = @At("HEAD"), cancellable = true)
	private void arcana$denyPrisonAction(CallbackInfo ci) {
		// A handler can first run on the network thread and run again on the server thread, so
		// isSameThread limits the restraint to the server-thread run.
		if (player.server.isSameThread() && PrisonCapture.restrained(player)) {
			PrisonCapture.constrain(player);
			ci.cancel();
		}
	}

	@Inject(method = "handleSetCarriedItem", at = @At("HEAD"), cancellable = true)
	private void arcana$holdPrisonItem(CallbackInfo ci) {
		if (player.server.isSameThread() && PrisonCapture.restrained(player)) {
			// Sending the current slot back makes the client's hotbar show the slot the server
			// kept, which cancelling alone would not do.
			player.connection.send(new ClientboundSetCarriedItemPacket(
					player.getInventory().selected));
			ci.cancel();
		}
	}
}
