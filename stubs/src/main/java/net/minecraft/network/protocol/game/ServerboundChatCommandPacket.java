// Stand-in for Minecraft's ServerboundChatCommandPacket: a command typed by the client (without the leading slash).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ServerboundChatCommandPacket(String command) implements Packet<ServerGamePacketListener> {
    @Override
    public void handle(ServerGamePacketListener handler) {
        handler.handleChatCommand(this);
    }
}
