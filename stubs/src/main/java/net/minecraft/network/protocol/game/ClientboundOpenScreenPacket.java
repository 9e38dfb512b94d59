// Stand-in for Minecraft's ClientboundOpenScreenPacket: the server opened a menu for the player; the client opens its screen (NeoForge's extra data for the client's menu rides along, or null).
package net.minecraft.network.protocol.game;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.inventory.MenuType;

public record ClientboundOpenScreenPacket(int containerId, MenuType<?> type, Component title, RegistryFriendlyByteBuf extraData)
        implements Packet<ClientGamePacketListener> {
    @Override
    public void handle(ClientGamePacketListener handler) {
        handler.handleOpenScreen(this);
    }
}
