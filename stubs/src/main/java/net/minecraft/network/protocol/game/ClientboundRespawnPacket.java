// Stand-in for Minecraft's ClientboundRespawnPacket: the server made the player anew (respawn, or a move to another level) in the given level.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;

public record ClientboundRespawnPacket(DimensionType dimensionType, ResourceKey<Level> dimension) implements Packet<ClientGamePacketListener> {
    @Override
    public void handle(ClientGamePacketListener handler) {
        handler.handleRespawn(this);
    }
}
