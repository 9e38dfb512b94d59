// Stand-in for Minecraft's ClientboundSystemChatPacket: a system message for the player's chat (or, overlay, its action bar).
package net.minecraft.network.protocol.game;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;

public record ClientboundSystemChatPacket(Component content, boolean overlay) implements Packet<ClientGamePacketListener> {
    @Override
    public void handle(ClientGamePacketListener handler) {
        handler.handleSystemChat(this);
    }
}
