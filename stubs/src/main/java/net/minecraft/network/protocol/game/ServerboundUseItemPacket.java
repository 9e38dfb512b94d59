// Stand-in for Minecraft's ServerboundUseItemPacket: the client used the item in a hand in the air (with the player's turn at that moment).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.InteractionHand;

public class ServerboundUseItemPacket implements Packet<ServerGamePacketListener> {
    private final InteractionHand hand;
    private final float yRot;
    private final float xRot;

    public ServerboundUseItemPacket(InteractionHand hand, float yRot, float xRot) {
        this.hand = hand;
        this.yRot = yRot;
        this.xRot = xRot;
    }

    public InteractionHand getHand() {
        return hand;
    }

    public float getYRot() {
        return yRot;
    }

    public float getXRot() {
        return xRot;
    }

    @Override
    public void handle(ServerGamePacketListener handler) {
        handler.handleUseItem(this);
    }
}
