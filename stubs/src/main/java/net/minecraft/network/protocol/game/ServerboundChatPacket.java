// Stand-in for Minecraft's ServerboundChatPacket: a chat line typed by the client.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

/**
 * Minecraft's chat packet also carries a timestamp, salt, signature and last-seen messages; this
 * stub keeps only the text.
 */
public record ServerboundChatPacket(String message) implements Packet<ServerGamePacketListener> {
    @Override
    public void handle(ServerGamePacketListener handler) {
        handler.handleChat(this);
    }
}
