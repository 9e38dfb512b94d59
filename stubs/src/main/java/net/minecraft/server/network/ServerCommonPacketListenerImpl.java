// Stand-in for Minecraft's ServerCommonPacketListenerImpl: the server end of a player's connection; sent packets go to the connection.
package net.minecraft.server.network;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.MinecraftServer;

public abstract class ServerCommonPacketListenerImpl {
    protected final MinecraftServer server;
    protected final Connection connection;
    private final int latency;
    private final com.mojang.authlib.GameProfile profile;

    public ServerCommonPacketListenerImpl(MinecraftServer server, Connection connection, CommonListenerCookie cookie) {
        this.server = server;
        this.connection = connection;
        this.latency = cookie.latency();
        this.profile = cookie.gameProfile();
    }

    public void send(Packet<?> packet) {
        connection.send(packet);
    }

    // Whether this connection's player hosts the game (the first player of a server that is not dedicated).
    protected boolean isSingleplayerOwner() {
        return server.isSingleplayerOwner(profile);
    }

    /**
     * Fixed at the cookie's value; Minecraft updates it from keep-alive replies.
     */
    public int latency() {
        return latency;
    }
}
