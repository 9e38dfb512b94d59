// Stand-in for NeoForge's PacketDistributor: sends payloads to the server, to one player, or to the players near a point or watching an entity.
package net.neoforged.neoforge.network;

import java.util.List;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public final class PacketDistributor {
    // How far (in blocks) a player sees entities: the server's view distance of 10 chunks.
    public static final double TRACKING_RANGE = 10 * 16;

    private PacketDistributor() {
    }

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        NetworkRegistry.sendToServer(payload);
        for (CustomPacketPayload p : payloads) NetworkRegistry.sendToServer(p);
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        // This stub sends each extra payload separately. NeoForge wraps several payloads into one
        // bundle packet.
        NetworkRegistry.sendToClient(player, payload);
        for (CustomPacketPayload p : payloads) NetworkRegistry.sendToClient(player, p);
    }

    public static void sendToPlayersNear(ServerLevel level, ServerPlayer excluded, double x, double y, double z, double radius,
            CustomPacketPayload payload, CustomPacketPayload... payloads) {
        for (ServerPlayer player : List.copyOf(level.players())) {
            if (player != excluded && player.distanceToSqr(x, y, z) < radius * radius) sendToPlayer(player, payload, payloads);
        }
    }

    public static void sendToAllPlayers(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        for (ServerPlayer player : List.copyOf(server.getPlayerList().getPlayers())) sendToPlayer(player, payload, payloads);
    }

    // The players in the entity's level within tracking range, not the entity itself.
    public static void sendToPlayersTrackingEntity(Entity entity, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        if (!(entity.level() instanceof ServerLevel level)) return;
        for (ServerPlayer player : List.copyOf(level.players())) {
            // This stub picks players by a fixed TRACKING_RANGE distance. NeoForge instead sends
            // to the players that the server's entity tracker lists for the entity, using that
            // entity type's own tracking range.
            if (player != entity && player.distanceToSqr(entity) <= TRACKING_RANGE * TRACKING_RANGE) sendToPlayer(player, payload, payloads);
        }
    }

    public static void sendToPlayersTrackingEntityAndSelf(Entity entity, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        if (entity instanceof ServerPlayer self) sendToPlayer(self, payload, payloads);
        sendToPlayersTrackingEntity(entity, payload, payloads);
    }
}
