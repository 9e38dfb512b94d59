// Stand-in for Minecraft's ClientboundSetTimePacket: the level's game time and time of day.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public class ClientboundSetTimePacket implements Packet<ClientGamePacketListener> {
    private final long gameTime;
    private final long dayTime;

    // With the daylight cycle off the day time is sent negative, so the client knows not to advance it.
    public ClientboundSetTimePacket(long gameTime, long dayTime, boolean daylightCycle) {
        this.gameTime = gameTime;
        this.dayTime = daylightCycle ? dayTime : -dayTime;
    }

    public long getGameTime() {
        return gameTime;
    }

    public long getDayTime() {
        return dayTime;
    }

    @Override
    public void handle(ClientGamePacketListener handler) {
        handler.handleSetTime(this);
    }
}
