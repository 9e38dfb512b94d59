/*
 * Hooks PlayerList.broadcastChatMessage and, before its body runs, swaps the bound chat type it
 * was given for the one PlayerTitles.chat builds from the sending player.
 */
package dev.arcana.magic.mixin;

import dev.arcana.magic.titles.PlayerTitles;

import net.minecraft.network.chat.ChatType;
import net.minecraft.network.chat.PlayerChatMessage;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/** Shows a player's rank and chosen title with their name on their chat messages. */
@Mixin(PlayerList.class)
public abstract class PlayerTitleChatMixin {

	/**
	 * At HEAD with argsOnly, the only ChatType.Bound parameter is the one changed; the trailing
	 * message and sender parameters capture the target's other arguments, and sender is what the
	 * replacement type is built from.
	 */
	@ModifyVariable(method = "broadcastChatMessage(Lnet/minecraft/network/chat/PlayerChatMessage;Lnet/minecraft/server/level/ServerPlayer;Lnet/minecraft/network/chat/ChatType$Bound;)V",
			at = @At("HEAD"), argsOnly = true)
	private ChatType.Bound arcana$titles(ChatType.Bound type, PlayerChatMessage message, ServerPlayer sender) {
		// The bound type returned here is used as the type argument for the whole of the
		// broadcast.
		return PlayerTitles.chat(sender, type);
	}
}
