// Stand-in for NeoForge's NetworkRegistry: the registered payload types (codec and handler per direction) and the in-process links between a server player and its client, over which payloads are encoded, decoded and handed to the other side.
package net.neoforged.neoforge.network.registration;

import io.netty.buffer.Unpooled;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.function.BiConsumer;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public final class NetworkRegistry {
    // One registered payload type: how it is written and read, and who handles it on each side.
    public record PayloadEntry<T extends CustomPacketPayload>(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> serverHandler,
            IPayloadHandler<T> clientHandler, String version, boolean optional) {
    }

    // A server player joined to the client that plays it: each side's player and main-thread executor.
    public record ClientLink(ServerPlayer serverPlayer, Executor serverThread, Player clientPlayer, Executor clientThread,
            RegistryAccess registries) {
    }

    private record Context(Player player, PacketFlow flow, Executor thread) implements IPayloadContext {
        @Override
        public CompletableFuture<Void> enqueueWork(Runnable task) {
            return CompletableFuture.runAsync(task, thread);
        }
    }

    private static final Map<ResourceLocation, PayloadEntry<?>> PAYLOADS = new HashMap<>();
    private static final Map<UUID, ClientLink> LINKS = new ConcurrentHashMap<>();
    private static volatile BiConsumer<ServerPlayer, CustomPacketPayload> clientboundObserver;

    private NetworkRegistry() {
    }

    // Registering a type again for the other direction keeps both handlers.
    static synchronized <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> serverHandler,
            IPayloadHandler<T> clientHandler, String version, boolean optional) {
        @SuppressWarnings("unchecked")
        PayloadEntry<T> old = (PayloadEntry<T>) PAYLOADS.get(type.id());
        // A repeated id is merged here and the latest codec, version and optional flag win,
        // whereas NeoForge rejects a duplicate payload id with an exception.
        if (old != null) {
            if (serverHandler == null) serverHandler = old.serverHandler();
            if (clientHandler == null) clientHandler = old.clientHandler();
        }
        PAYLOADS.put(type.id(), new PayloadEntry<>(type, codec, serverHandler, clientHandler, version, optional));
    }

    public static PayloadEntry<?> getPayload(ResourceLocation id) {
        return PAYLOADS.get(id);
    }

    public static void connect(ClientLink connection) {
        LINKS.put(connection.serverPlayer().getUUID(), connection);
    }

    public static void disconnect(ServerPlayer player) {
        LINKS.remove(player.getUUID());
    }

    public static ClientLink getConnection(ServerPlayer player) {
        return LINKS.get(player.getUUID());
    }

    // The launcher's view of what the server sends each player (the decoded copy), linked client or not.
    public static void setClientboundObserver(BiConsumer<ServerPlayer, CustomPacketPayload> observer) {
        clientboundObserver = observer;
    }

    // Server to client: the payload is written and read back as on the wire, then handled on the client's thread if one is linked.
    public static void sendToClient(ServerPlayer player, CustomPacketPayload payload) {
        PayloadEntry<CustomPacketPayload> entry = entry(payload, PacketFlow.CLIENTBOUND);
        ClientLink connection = LINKS.get(player.getUUID());
        BiConsumer<ServerPlayer, CustomPacketPayload> observer = clientboundObserver;
        if (connection == null && observer == null) return;
        CustomPacketPayload received = roundTrip(entry, payload, connection != null ? connection.registries() : player.registryAccess());
        if (observer != null) observer.accept(player, received);
        if (connection == null) return;
        entry.clientHandler().handle(received, new Context(connection.clientPlayer(), PacketFlow.CLIENTBOUND, connection.clientThread()));
    }

    // Client to server, from the one linked client.
    public static void sendToServer(CustomPacketPayload payload) {
        PayloadEntry<CustomPacketPayload> entry = entry(payload, PacketFlow.SERVERBOUND);
        ClientLink connection = LINKS.values().stream().findFirst()
                .orElseThrow(() -> new IllegalStateException("Cannot send " + payload.type().id() + " to the server: no client is connected"));
        CustomPacketPayload received = roundTrip(entry, payload, connection.registries());
        entry.serverHandler().handle(received, new Context(connection.serverPlayer(), PacketFlow.SERVERBOUND, connection.serverThread()));
    }

    @SuppressWarnings("unchecked")
    private static PayloadEntry<CustomPacketPayload> entry(CustomPacketPayload payload, PacketFlow flow) {
        PayloadEntry<CustomPacketPayload> entry = (PayloadEntry<CustomPacketPayload>) PAYLOADS.get(payload.type().id());
        boolean toClient = flow == PacketFlow.CLIENTBOUND;
        if (entry == null || (toClient ? entry.clientHandler() : entry.serverHandler()) == null) {
            throw new IllegalStateException("Payload " + payload.type().id() + " may not be sent " + (toClient ? "to the client" : "to the server")
                    + ": it is not registered for that direction");
        }
        return entry;
    }

    private static CustomPacketPayload roundTrip(PayloadEntry<CustomPacketPayload> entry, CustomPacketPayload payload, RegistryAccess registries) {
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer(), registries);
        try {
            entry.codec().encode(buffer, payload);
            CustomPacketPayload read = entry.codec().decode(buffer);
            if (buffer.isReadable()) {
                throw new IllegalStateException("Payload " + payload.type().id() + " left " + buffer.readableBytes() + " bytes unread");
            }
            return read;
        } finally {
            buffer.release();
        }
    }
}
