// Stand-in for Minecraft's ClientboundPlayerChatPacket: a player's chat line (the message whole, no signatures here) and its chat type.
package net.minecraft.network.protocol.game;

import net.minecraft.network.chat.ChatType;
import net.minecraft.network.chat.PlayerChatMessage;
import net.minecraft.network.protocol.Packet;

public record ClientboundPlayerChatPacket(PlayerChatMessage message, ChatType.Bound chatType) implements Packet<ClientGamePacketListener> {
    @Override
    public void handle(ClientGamePacketListener handler) {
        handler.handlePlayerChat(this);
    }
}
