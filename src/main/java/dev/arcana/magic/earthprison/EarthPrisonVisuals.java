/*
 * Sends Earth Prison visual state from the server to nearby players, and on the client passes each
 * received state to a consumer installed through clientReceiver. send builds one State from the
 * level's dimension and current game time, then sends it to every player within 160 blocks of the
 * center. The codec writes and reads the fields in one fixed order. The record's compact
 * constructor checks every range whenever a State is built, both by send and by decoding, so a
 * value out of range never reaches the receiver. The packet handler queues the receiver call as
 * main-thread work and wraps it in Guard.run.
 */
package dev.arcana.magic.earthprison;

import dev.arcana.util.Guard;

import java.util.Objects;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Server-selected client-local Earth Prison state. */
@EventBusSubscriber(modid = "arcana")
public final class EarthPrisonVisuals {
    /**
     * Defaults to a no-op, so states that arrive before a client consumer is installed are
     * dropped.
     */
    private static Consumer<State> receiver = state -> {};

    private EarthPrisonVisuals() {}

    public static void clientReceiver(Consumer<State> value) {
        // Null is rejected here, so the later receiver.accept call always has a consumer.
        receiver = Objects.requireNonNull(value);
    }

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        // The payload is registered under protocol version "1". The handler defers through
        // enqueueWork so the receiver runs on the game thread, not the network thread.
        event.registrar("1").playToClient(State.TYPE, State.CODEC,
                (State state, IPayloadContext context) -> context.enqueueWork(() -> Guard.run("Earth Prison effects",
                        () -> receiver.accept(state))));
    }

    public static void send(
        ServerLevel level,
        UUID cast,
        BlockPos center,
        int hardening,
        int duration,
        int elapsed,
        int phase) {
        State state = new State(level.dimension().location(), cast, center, hardening, duration, elapsed, phase,
                level.getGameTime());
        for (ServerPlayer player : level.players()) {
            // Distance is measured from the horizontal middle of the center block at its base.
            // Comparing against 160 squared (25600) avoids a square root, and a player exactly 160
            // blocks away still receives the state.
            if (player.distanceToSqr(center.getX() + 0.5D, center.getY(), center.getZ() + 0.5D)
                    <= 160.0D * 160.0D) {
                PacketDistributor.sendToPlayer(player, state);
            }
        }
    }

    public record State(
        ResourceLocation dimension,
        UUID cast,
        BlockPos center,
        int hardening,
        int duration,
        int elapsed,
        int phase,
        long serverTick) implements CustomPacketPayload {
        public static final Type<State> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("arcana",
                "earth_prison"));
        public static final StreamCodec<RegistryFriendlyByteBuf, State> CODEC = StreamCodec.of(
                (buffer, value) -> {
                    buffer.writeResourceLocation(value.dimension);
                    buffer.writeUUID(value.cast);
                    buffer.writeBlockPos(value.center);
                    // Hardening and phase are sent as one byte each and read back unsigned; the
                    // constructor caps them at 12 and 2, so they fit.
                    buffer.writeByte(value.hardening);
                    buffer.writeVarInt(value.duration);
                    buffer.writeVarInt(value.elapsed);
                    buffer.writeByte(value.phase);
                    buffer.writeLong(value.serverTick);
                },
                buffer -> new State(
                        buffer.readResourceLocation(),
                        buffer.readUUID(),
                        buffer.readBlockPos(),
                        buffer.readUnsignedByte(),
                        buffer.readVarInt(),
                        buffer.readVarInt(),
                        buffer.readUnsignedByte(),
                        buffer.readLong()));

        /**
         * Casting to long before Math.abs keeps Integer.MIN_VALUE from staying negative. elapsed
         * may run up to 40 past duration: with duration 100, elapsed can be at most 140.
         */
        public State {
            Objects.requireNonNull(dimension);
            Objects.requireNonNull(cast);
            center = center.immutable();
            if (Math.abs((long) center.getX()) > 30_000_000L
                    || Math.abs((long) center.getZ()) > 30_000_000L
                    || Math.abs((long) center.getY()) > 2048L
                    || hardening < 0
                    || hardening > 12
                    || duration < 1
                    || duration > 1200
                    || elapsed < 0
                    || elapsed > duration + 40
                    || phase < 0
                    || phase > 2) {
                throw new IllegalArgumentException("Invalid Earth Prison visual");
            }
        }

        @Override
        public Type<State> type() {
            return TYPE;
        }
    }
}
