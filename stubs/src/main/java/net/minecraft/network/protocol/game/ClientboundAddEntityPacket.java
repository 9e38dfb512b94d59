// Stand-in for Minecraft's ClientboundAddEntityPacket: tells the client an entity appeared (type, id, position, rotation, velocity, extra data).
package net.minecraft.network.protocol.game;

import java.util.UUID;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

public class ClientboundAddEntityPacket implements Packet<ClientGamePacketListener> {
    private final int id;
    private final UUID uuid;
    private final EntityType<?> type;
    private final double x;
    private final double y;
    private final double z;
    private final double xa;
    private final double ya;
    private final double za;
    private final float xRot;
    private final float yRot;
    private final float yHeadRot;
    private final int data;

    /**
     * Velocity and rotations are kept exactly here, unlike Minecraft, which sends each rotation as
     * one byte (1/256 of a turn) and velocity in a lossy, bounded form.
     */
    public ClientboundAddEntityPacket(Entity entity, int data) {
        this.id = entity.getId();
        this.uuid = entity.getUUID();
        this.type = entity.getType();
        this.x = entity.getX();
        this.y = entity.getY();
        this.z = entity.getZ();
        this.xa = entity.getDeltaMovement().x;
        this.ya = entity.getDeltaMovement().y;
        this.za = entity.getDeltaMovement().z;
        this.xRot = entity.getXRot();
        this.yRot = entity.getYRot();
        this.yHeadRot = entity.getYHeadRot();
        this.data = data;
    }

    public ClientboundAddEntityPacket(Entity entity) {
        this(entity, 0);
    }

    public int getId() {
        return id;
    }

    public UUID getUUID() {
        return uuid;
    }

    public EntityType<?> getType() {
        return type;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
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

    public float getXRot() {
        return xRot;
    }

    public float getYRot() {
        return yRot;
    }

    @Override
    public void handle(ClientGamePacketListener handler) {
        handler.handleAddEntity(this);
    }
}
