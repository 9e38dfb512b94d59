/*
 * Carries float state from server to clients as a Wind payload. The server side builds a packet
 * from an item and a FloatItemState, then broadcasts it to everyone tracking the item or sends it
 * to one player. On the client the payload is queued onto the main thread and handed to whatever
 * consumer clientReceiver installed. A null state encodes as zeros for remaining, elapsed and
 * tier.
 */
package dev.arcana.magic.floatitem;

import dev.arcana.util.Guard;

import java.util.Objects;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Sends float item state to clients for their effects. */
@EventBusSubscriber(modid = "arcana")
public final class FloatItemVisuals {
    /**
     * A no-op until a client installs its handler, so packets that arrive before then are dropped;
     * null is rejected.
     */
    private static Consumer<Wind> receiver = value -> {};
    private FloatItemVisuals() {}
    public static void clientReceiver(Consumer<Wind> value) { receiver = Objects.requireNonNull(value); }

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        // Registered under protocol version "1", as a server-to-client payload only.
        event.registrar("1").playToClient(Wind.TYPE, Wind.CODEC, FloatItemVisuals::receive);
    }

    private static void receive(Wind v, IPayloadContext c) {
        // The work is queued rather than run on the network thread, and Guard.run wraps the
        // consumer call.
        c.enqueueWork(() -> Guard.run("Float Item (effects)", () -> receiver.accept(v)));
    }

    private static Wind packet(ItemEntity item, FloatItemState state, long now) {
        return new Wind(item.level().dimension().location(), item.getId(), item.getUUID(), state == null ? 0 : state.remaining(now), state == null ? 0 : state.elapsed(now), state == null ? 0 : state.tier());
    }
    public static void broadcast(ItemEntity item, FloatItemState state, long now) { PacketDistributor.sendToPlayersTrackingEntity(item, packet(item, state, now)); }
    public static void send(ServerPlayer player, ItemEntity item, FloatItemState state, long now) { PacketDistributor.sendToPlayer(player, packet(item, state, now)); }

    public record Wind(ResourceLocation dimension, int entityId, UUID uuid, int remaining, int elapsed, int tier)
            implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Wind> TYPE =
                new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("arcana", "float_item_wind"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Wind> CODEC = StreamCodec.of((b, v) -> {
            // The field order must match the reader below; tier is written as one byte and read
            // back unsigned, so values 0..2 round-trip.
            b.writeResourceLocation(v.dimension); b.writeVarInt(v.entityId); b.writeUUID(v.uuid);
            b.writeVarInt(v.remaining); b.writeVarInt(v.elapsed); b.writeByte(v.tier);
        }, b -> new Wind(b.readResourceLocation(), b.readVarInt(), b.readUUID(), b.readVarInt(), b.readVarInt(), b.readUnsignedByte()));
        public Wind {
            Objects.requireNonNull(dimension); Objects.requireNonNull(uuid);
            // Decoded packets pass through this constructor too, so out-of-range values fail
            // decoding. The sum is taken as a long so two large ints cannot overflow past the
            // 4800-tick cap; e.g. remaining 1000 and elapsed 700 give 1700 and pass.
            if (entityId < 0 || remaining < 0 || elapsed < 0 || (long) remaining + elapsed > 240 * 20 || tier < 0 || tier > 2)
                throw new IllegalArgumentException("Invalid Float Item wind");
        }
        @Override public Type<Wind> type() { return TYPE; }
    }
}
