// Stand-in for Minecraft's ServerboundSetCarriedItemPacket: the client selected another hotbar slot.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public class ServerboundSetCarriedItemPacket implements Packet<ServerGamePacketListener> {
    private final int slot;

    public ServerboundSetCarriedItemPacket(int slot) {
        this.slot = slot;
    }

    public int getSlot() {
        return slot;
    }

    @Override
    public void handle(ServerGamePacketListener handler) {
        handler.handleSetCarriedItem(this);
    }
}
