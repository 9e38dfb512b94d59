// Stand-in for Minecraft's ClientboundSetSubtitleTextPacket: the subtitle under the on-screen title.
package net.minecraft.network.protocol.game;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;

public record ClientboundSetSubtitleTextPacket(Component text) implements Packet<ClientGamePacketListener> {
    @Override
    public void handle(ClientGamePacketListener handler) {
        handler.setSubtitleText(this);
    }
}
