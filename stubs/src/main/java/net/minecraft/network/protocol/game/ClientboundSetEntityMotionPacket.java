// Stand-in for Minecraft's ClientboundSetEntityMotionPacket: an entity's velocity, by entity id.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class ClientboundSetEntityMotionPacket implements Packet<ClientGamePacketListener> {
    private final int id;
    private final double xa;
    private final double ya;
    private final double za;

    public ClientboundSetEntityMotionPacket(Entity entity) {
        this(entity.getId(), entity.getDeltaMovement());
    }

    public ClientboundSetEntityMotionPacket(int id, Vec3 deltaMovement) {
        this.id = id;
        this.xa = deltaMovement.x;
        this.ya = deltaMovement.y;
        this.za = deltaMovement.z;
    }

    public int getId() {
        return id;
    }

    public double getXa() {
        return xa;
    }

    public double getYa() {
        return ya;
    }

    public double getZa() {
        return za;
    }

    @Override
    public void handle(ClientGamePacketListener handler) {
        handler.handleSetEntityMotion(this);
    }
}
