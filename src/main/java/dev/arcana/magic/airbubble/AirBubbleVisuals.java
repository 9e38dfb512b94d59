/*
 * Carries the bubble state from the server to clients as a play-to-client payload. send broadcasts
 * one state to the player and to everyone tracking them. tracking sends a single active state to a
 * viewer who starts tracking an active holder, so late viewers also see the bubble. On the client
 * each payload is queued onto the main thread and passed to the consumer installed through
 * client().
 */
package dev.arcana.magic.airbubble;

import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Reliable server authority for the all-clients translucent bubble. Passive ticks repeat the
 * state so a missed start or death packet cannot strand a client-side sphere; the client also
 * expires states quickly when packets stop.
 */
@EventBusSubscriber(modid = "arcana")
public final class AirBubbleVisuals {
    /**
     * The no-op default drops any payloads that arrive before the client installs its consumer.
     */
    private static Consumer<State> receiver = state -> {};

    private AirBubbleVisuals() {}

    public static void client(Consumer<State> consumer) { receiver = consumer; }

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        // enqueueWork hands the payload to the receiver on the client's main thread instead of the
        // network thread.
        event.registrar("1").playToClient(State.TYPE, State.CODEC,
                (State payload, IPayloadContext context) -> context.enqueueWork(() -> receiver.accept(payload)));
    }

    public static State state(ServerPlayer player, boolean active) {
        // The dimension lets clients drop states for other worlds. The UUID lets them confirm that
        // the numeric entity id still refers to the same player.
        return new State(player.level().dimension().location(), player.getUUID(),
                player.getId(), active);
    }

    public static void send(ServerPlayer player, boolean active) {
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(player, state(player, active));
    }

    @SubscribeEvent
    public static void tracking(PlayerEvent.StartTracking event) {
        if (!(event.getEntity() instanceof ServerPlayer viewer)
                || !(event.getTarget() instanceof ServerPlayer target) || !AirBubble.active(target)) return;
        // Only the new viewer gets this packet. Inactive targets are skipped because a missing
        // view already means no bubble.
        PacketDistributor.sendToPlayer(viewer, state(target, true));
    }

    public record State(ResourceLocation dimension, UUID player, int entity, boolean active)
            implements CustomPacketPayload {
        public static final Type<State> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("arcana", "air_bubble"));
        public static final StreamCodec<RegistryFriendlyByteBuf, State> CODEC = StreamCodec.of(
                (buffer, s) -> { buffer.writeResourceLocation(s.dimension); buffer.writeUUID(s.player);
                    buffer.writeVarInt(s.entity); buffer.writeBoolean(s.active); },
                buffer -> new State(buffer.readResourceLocation(), buffer.readUUID(),
                        buffer.readVarInt(), buffer.readBoolean()));

        public State {
            // The decoder also builds State through this constructor, so a packet with a null
            // field or a negative entity id fails while being decoded.
            if (dimension == null || player == null || entity < 0) {
                throw new IllegalArgumentException("Invalid Air Bubble state");
            }
        }

        public Type<State> type() { return TYPE; }
    }
}
