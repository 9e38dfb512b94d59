// Stand-in for Minecraft's ServerGamePacketListenerImpl: a playing player's connection (sending, teleports, moves).
package net.minecraft.server.network;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

public class ServerGamePacketListenerImpl extends ServerCommonPacketListenerImpl {
    public ServerPlayer player;
    private int aboveGroundTickCount;
    private Vec3 awaitingPositionFromClient;

    public ServerGamePacketListenerImpl(MinecraftServer server, Connection connection, ServerPlayer player, CommonListenerCookie cookie) {
        super(server, connection, cookie);
        this.player = player;
        player.connection = this;
    }

    // Puts the player at the position and rotation; the client is told through the connection.
    public void teleport(double x, double y, double z, float yaw, float pitch) {
        awaitingPositionFromClient = new Vec3(x, y, z);
        player.absMoveTo(x, y, z, yaw, pitch);
        awaitingPositionFromClient = null;
    }

    // A move sent by the client: the player goes where it says (positions it leaves out stay).
    public void handleMovePlayer(ServerboundMovePlayerPacket packet) {
        throw new UnsupportedOperationException("pending: platform ServerboundMovePlayerPacket getters");
    }

    public boolean isSingleplayerOwner() {
        return !server.isDedicatedServer() && server.getPlayerList().getPlayers().indexOf(player) == 0;
    }

    // NeoForge: whether the client said it understands this payload (the stand-in's client takes every payload).
    public boolean hasChannel(CustomPacketPayload.Type<?> type) {
        throw new UnsupportedOperationException("pending: platform Connection.isConnected");
    }
}
