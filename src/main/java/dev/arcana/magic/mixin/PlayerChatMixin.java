package dev.arcana.magic.mixin;

import dev.arcana.magic.prison.PrisonRealms;
import dev.arcana.magic.server.ProximityChat;
import dev.arcana.util.Guard;

import net.minecraft.network.chat.ChatType;
import net.minecraft.network.chat.OutgoingChatMessage;
import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Proximity chat: a player's signed message reaches a recipient only if
 * {@link ProximityChat} says the recipient can hear the sender.
 */
@Mixin(ServerPlayer.class)
public abstract class PlayerChatMixin {

	@Inject(method = "sendChatMessage", at = @At("HEAD"), cancellable = true)
	private void arcana$proximity(OutgoingChatMessage message, boolean filtered,
			ChatType.Bound type, CallbackInfo info) {
		// Set before the try so the catch knows whether the sender was in a prison when the
		// failure happened.
		boolean prison = false;
		try {
			ServerPlayer recipient = (ServerPlayer) (Object) this;
			// Only signed player messages are filtered; system and other outgoing messages always
			// go through.
			if (!(message instanceof OutgoingChatMessage.Player signed)) return;
			var sender = recipient.server.getPlayerList()
					.getPlayer(signed.message().link().sender());
			// A sender who is not online cannot be placed, so the message is delivered.
			if (sender == null) return;
			// Speech from a prison is always filtered, even when the proximity chat rule is off.
			prison = PrisonRealms.isPrison(sender.level());
			// Prison speech skips the guard check, so switching the proximity rule off never opens
			// prison chat.
			if (!prison && !Guard.enter("Proximity chat")) return;
			if (!ProximityChat.canHear(sender, recipient)) info.cancel();
		} catch (Throwable failure) {
			// On failure a prison message is withheld; any other message is delivered.
			if (prison) {
				info.cancel();
			}
			Guard.caught(prison ? "Prison chat" : "Proximity chat", failure);
		}
	}
}
