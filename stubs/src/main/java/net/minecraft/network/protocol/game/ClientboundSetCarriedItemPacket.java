// Stand-in for Minecraft's ClientboundSetCarriedItemPacket: tells the client which hotbar slot is selected.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ClientboundSetCarriedItemPacket(int slot) implements Packet<ClientGamePacketListener> {
    public int getSlot() {
        return slot;
    }

    @Override
    public void handle(ClientGamePacketListener handler) {
        handler.handleSetCarriedItem(this);
    }
}
