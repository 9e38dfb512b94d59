/*
 * Holds players that RebirthHold reports as held. On each tick it resets the listener's air-time
 * counter and applies RebirthHold.constrain again. The listed action packets and hotbar changes
 * are cancelled. Every hook runs its check inside Guard.rule under the single rule name "Rebirth
 * (checks)", with an empty second action.
 */
package dev.arcana.magic.mixin;

import dev.arcana.magic.rebirth.RebirthHold;
import dev.arcana.util.Guard;

import net.minecraft.network.protocol.game.ClientboundSetCarriedItemPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Players held for rebirth have their actions denied and are not counted as flying. */
@Mixin(ServerGamePacketListenerImpl.class)
public abstract class RebirthPacketMixin {

	@Shadow public ServerPlayer player;
	@Shadow private int aboveGroundTickCount;

	@Inject(method = "tick()V", at = @At("HEAD"))
	private void arcana$rebirthFloats(CallbackInfo ci) {
		// Resetting aboveGroundTickCount on each tick stops a held player who hangs in the air
		// from being counted as flying.
		Guard.rule("Rebirth (checks)", () -> {
			if (RebirthHold.held(player)) {
				aboveGroundTickCount = 0;
				RebirthHold.constrain(player);
			}
		}, () -> {});
	}

	@Inject(method = {
			"handleMovePlayer", "handleMoveVehicle", "handlePlayerAction", "handleUseItemOn",
			"handleUseItem", "handleInteract", "handleContainerClick", "handlePlayerInput",
			"handlePlayerCommand", "handleAnimate", "handleSetCreativeModeSlot",
			"handleContainerButtonClick", "handlePlaceRecipe", "handlePickItem", "handlePlayerAbilities"
	}, at = @At("HEAD"), cancellable = true)
	private void arcana$denyRebirthAction(CallbackInfo ci) {
		Guard.rule("Rebirth (checks)", () -> {
			// The isSameThread check limits the hold to the server-thread run of each handler, and
			// constrain is applied again before the packet is dropped.
			if (player.server.isSameThread() && RebirthHold.held(player)) {
				RebirthHold.constrain(player);
				ci.cancel();
			}
		}, () -> {});
	}

	@Inject(method = "handleSetCarriedItem", at = @At("HEAD"), cancellable = true)
	private void arcana$holdRebirthItem(CallbackInfo ci) {
		Guard.rule("Rebirth (checks)", () -> {
			if (player.server.isSameThread() && RebirthHold.held(player)) {
				// Sending the selected slot back reverts the client's hotbar change that the
				// cancel refuses.
				player.connection.send(new ClientboundSetCarriedItemPacket(
						player.getInventory().selected));
				ci.cancel();
			}
		}, () -> {});
	}
}
