// Stand-in for Minecraft's ServerboundUseItemOnPacket: the client right-clicked a block with a hand (the hit: block, face, point).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.phys.BlockHitResult;

public class ServerboundUseItemOnPacket implements Packet<ServerGamePacketListener> {
    private final InteractionHand hand;
    private final BlockHitResult blockHit;

    public ServerboundUseItemOnPacket(InteractionHand hand, BlockHitResult blockHit) {
        this.hand = hand;
        this.blockHit = blockHit;
    }

    public InteractionHand getHand() {
        return hand;
    }

    public BlockHitResult getHitResult() {
        return blockHit;
    }

    @Override
    public void handle(ServerGamePacketListener handler) {
        handler.handleUseItemOn(this);
    }
}
