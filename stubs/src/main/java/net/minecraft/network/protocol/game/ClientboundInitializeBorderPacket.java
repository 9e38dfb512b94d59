// Stand-in for Minecraft's ClientboundInitializeBorderPacket: the whole state of a world border (centre, size and any size change under way).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.border.WorldBorder;

public class ClientboundInitializeBorderPacket implements Packet<ClientGamePacketListener> {
    private final double newCenterX;
    private final double newCenterZ;
    private final double oldSize;
    private final double newSize;
    private final long lerpTime;

    /**
     * Unlike Minecraft's packet, this stub does not copy the border's absolute maximum size,
     * warning blocks or warning time.
     */
    public ClientboundInitializeBorderPacket(WorldBorder border) {
        this.newCenterX = border.getCenterX();
        this.newCenterZ = border.getCenterZ();
        this.oldSize = border.getSize();
        this.newSize = border.getLerpTarget();
        this.lerpTime = border.getLerpRemainingTime();
    }

    public double getNewCenterX() {
        return newCenterX;
    }

    public double getNewCenterZ() {
        return newCenterZ;
    }

    public double getOldSize() {
        return oldSize;
    }

    public double getNewSize() {
        return newSize;
    }

    public long getLerpTime() {
        return lerpTime;
    }

    @Override
    public void handle(ClientGamePacketListener handler) {
        handler.handleInitializeBorder(this);
    }
}
