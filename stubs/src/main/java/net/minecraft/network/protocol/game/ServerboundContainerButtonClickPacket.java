// Stand-in for Minecraft's ServerboundContainerButtonClickPacket: the client pressed a button of its open menu.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ServerboundContainerButtonClickPacket(int containerId, int buttonId) implements Packet<ServerGamePacketListener> {
    @Override
    public void handle(ServerGamePacketListener handler) {
        handler.handleContainerButtonClick(this);
    }
}
