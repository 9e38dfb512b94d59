// Stand-in for Minecraft's ClientboundLevelEventPacket: a numbered level event (block broken, door sound...) at a position.
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.Packet;

public record ClientboundLevelEventPacket(int type, BlockPos pos, int data, boolean globalEvent) implements Packet<ClientGamePacketListener> {
    public int getType() {
        return type;
    }

    public BlockPos getPos() {
        return pos;
    }

    public int getData() {
        return data;
    }

    @Override
    public void handle(ClientGamePacketListener handler) {
        handler.handleLevelEvent(this);
    }
}
