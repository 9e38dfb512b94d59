// Stand-in for Minecraft's ClientboundPlayerInfoRemovePacket: tells the client of players who went offline.
package net.minecraft.network.protocol.game;

import java.util.List;
import java.util.UUID;
import net.minecraft.network.protocol.Packet;

public record ClientboundPlayerInfoRemovePacket(List<UUID> profileIds) implements Packet<ClientGamePacketListener> {
    @Override
    public void handle(ClientGamePacketListener handler) {
        handler.handlePlayerInfoRemove(this);
    }
}
