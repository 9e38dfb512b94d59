// Stand-in for Minecraft's ServerGamePacketListenerImpl: a playing player's connection (sending, teleports, and the packets the client sends).
package net.minecraft.server.network;

import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ServerGamePacketListener;
import net.minecraft.network.protocol.game.ServerboundChatCommandPacket;
import net.minecraft.network.protocol.game.ServerboundChatPacket;
import net.minecraft.network.protocol.game.ServerboundContainerButtonClickPacket;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.ServerChatEvent;

public class ServerGamePacketListenerImpl extends ServerCommonPacketListenerImpl implements ServerGamePacketListener {
    public ServerPlayer player;
    private int aboveGroundTickCount;
    private Vec3 awaitingPositionFromClient;

    public ServerGamePacketListenerImpl(MinecraftServer server, Connection connection, ServerPlayer player, CommonListenerCookie cookie) {
        super(server, connection, cookie);
        this.player = player;
        player.connection = this;
        connection.setListener(this);
    }

    // Puts the player at the position and rotation; the client is told through the connection.
    public void teleport(double x, double y, double z, float yaw, float pitch) {
        awaitingPositionFromClient = new Vec3(x, y, z);
        player.absMoveTo(x, y, z, yaw, pitch);
        send(new net.minecraft.network.protocol.game.ClientboundTeleportEntityPacket(player));
        player.serverLevel().getChunkSource().move(player);
        awaitingPositionFromClient = null;
    }

    // Relative parts (position or rotation axes) are added to the player's current values.
    public void teleport(double x, double y, double z, float yaw, float pitch, java.util.Set<net.minecraft.world.entity.RelativeMovement> relative) {
        teleport(relative.contains(net.minecraft.world.entity.RelativeMovement.X) ? player.getX() + x : x,
                relative.contains(net.minecraft.world.entity.RelativeMovement.Y) ? player.getY() + y : y,
                relative.contains(net.minecraft.world.entity.RelativeMovement.Z) ? player.getZ() + z : z,
                relative.contains(net.minecraft.world.entity.RelativeMovement.Y_ROT) ? player.getYRot() + yaw : yaw,
                relative.contains(net.minecraft.world.entity.RelativeMovement.X_ROT) ? player.getXRot() + pitch : pitch);
    }

    // A move sent by the client: the player goes where it says (positions it leaves out stay).
    @Override
    public void handleMovePlayer(ServerboundMovePlayerPacket packet) {
        server.execute(() -> {
            double x = packet.getX(player.getX()), y = packet.getY(player.getY()), z = packet.getZ(player.getZ());
            player.absMoveTo(x, y, z, packet.getYRot(player.getYRot()), packet.getXRot(player.getXRot()));
            player.setOnGround(packet.isOnGround());
            aboveGroundTickCount = packet.isOnGround() ? 0 : aboveGroundTickCount + 1;
            player.serverLevel().getChunkSource().move(player);
        });
    }

    // Chat: NeoForge's chat event may change or stop it; else every player gets <name> message.
    @Override
    public void handleChat(ServerboundChatPacket packet) {
        server.execute(() -> {
            Component message = Component.translatable("chat.type.text", player.getDisplayName(), Component.literal(packet.message()));
            ServerChatEvent event = new ServerChatEvent(player, player.getGameProfile().getName(), packet.message(), message);
            if (NeoForge.EVENT_BUS.post(event).isCanceled()) return;
            server.getPlayerList().broadcastSystemMessage(event.getMessage(), false);
        });
    }

    @Override
    public void handleChatCommand(ServerboundChatCommandPacket packet) {
        server.execute(() -> server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), packet.command()));
    }

    @Override
    public void handleContainerButtonClick(ServerboundContainerButtonClickPacket packet) {
        server.execute(() -> {
            if (player.containerMenu.containerId == packet.containerId() && player.containerMenu.stillValid(player)
                    && player.containerMenu.clickMenuButton(player, packet.buttonId())) {
                player.containerMenu.broadcastChanges();
            }
        });
    }

    // NeoForge: whether the client said it understands this payload (the stand-in's client takes every payload).
    public boolean hasChannel(CustomPacketPayload.Type<?> type) {
        return connection.isConnected();
    }
}
