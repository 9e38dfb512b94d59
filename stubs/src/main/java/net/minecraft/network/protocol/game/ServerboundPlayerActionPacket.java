// Stand-in for Minecraft's ServerboundPlayerActionPacket: the client started, stopped or gave up breaking a block (a left click held on it).
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.Packet;

public class ServerboundPlayerActionPacket implements Packet<ServerGamePacketListener> {
    private final Action action;
    private final BlockPos pos;
    private final Direction direction;

    public ServerboundPlayerActionPacket(Action action, BlockPos pos, Direction direction) {
        this.action = action;
        this.pos = pos.immutable();
        this.direction = direction;
    }

    public Action getAction() {
        return action;
    }

    public BlockPos getPos() {
        return pos;
    }

    public Direction getDirection() {
        return direction;
    }

    @Override
    public void handle(ServerGamePacketListener handler) {
        handler.handlePlayerAction(this);
    }

    /**
     * Holds only the block-breaking actions; Minecraft's enum also has item drops, releasing item
     * use and swapping hands.
     */
    public enum Action {
        START_DESTROY_BLOCK,
        ABORT_DESTROY_BLOCK,
        STOP_DESTROY_BLOCK
    }
}
