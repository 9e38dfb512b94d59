/*
 * Defines three payloads on a channel registered with version "1": Intent goes from client to
 * server, and State flags and Moves batches go from server to client. An Intent is handled on the
 * main thread through enqueueWork and reaches EarthMovement.input only when the sender is a
 * ServerPlayer. The client handlers forward to two consumers held in static fields, which stay
 * no-ops until clientReceivers installs real ones. The record constructors validate their values
 * and the decoders build records through them, so malformed data throws while decoding.
 */
package dev.arcana.magic.earthmovement;

import dev.arcana.util.Guard;

import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/// The Earth Movement packets: the caster's intent goes to the server; state flags and batched
/// block moves come back to the client.
@EventBusSubscriber(modid = "arcana")
public final class EarthMovementPackets {

    /// Batch ceiling.
    public static final int MAX_MOVES = 64;

    /// State flags.
    public static final byte RAISED = 1;
    /**
     * Each flag is a single bit, so one State byte can carry any mix; RAISED | RISE_BLOCKED is
     * 0b101 = 5. The five flags fit in the low five bits of the byte.
     */
    public static final byte SUNK = 1 << 1;
    public static final byte RISE_BLOCKED = 1 << 2;
    public static final byte SINK_BLOCKED = 1 << 3;
    public static final byte CARVE_BLOCKED = 1 << 4;

    /**
     * With these default no-op consumers, a State or Moves packet that arrives before
     * clientReceivers is called is accepted and discarded without failing.
     */
    private static Consumer<State> states = board -> { };
    private static Consumer<Moves> moves = batch -> { };

    private EarthMovementPackets() {
    }

    /// Sets the client-side receivers.
    public static void clientReceivers(Consumer<State> states, Consumer<Moves> moves) {
        // Both receivers are replaced together, and a later call overwrites the earlier ones.
        EarthMovementPackets.states = states;
        EarthMovementPackets.moves = moves;
    }

    /// direction: -1, 0 or 1.
    public static void send(int direction, boolean pushing, float yaw) {
        // The Intent is built on the sending side, so a direction that is not -1, 0 or 1 after the
        // byte cast throws IllegalArgumentException before anything is sent.
        PacketDistributor.sendToServer(new Intent((byte) direction, pushing, yaw));
    }

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar registrar = event.registrar("1");
        registrar.playToServer(Intent.TYPE, Intent.CODEC,
                (intent, context) -> context.enqueueWork(() -> {
                    // Intents from any sender that is not a ServerPlayer are dropped without
                    // calling EarthMovement.
                    if (context.player() instanceof ServerPlayer player) {
                        Guard.run("Earth Movement", player,
                                () -> EarthMovement.input(player, intent.direction(), intent.pushing(), intent.yaw()));
                    }
                }));
        // Both client handlers defer to the main thread before calling the consumer that is
        // installed at that moment.
        registrar.playToClient(State.TYPE, State.CODEC,
                (state, context) -> context.enqueueWork(() -> Guard.always("Earth Movement (client)",
                        () -> states.accept(state))));
        registrar.playToClient(Moves.TYPE, Moves.CODEC,
                (batch, context) -> context.enqueueWork(() -> Guard.run("Earth Movement (effects)",
                        () -> moves.accept(batch))));
    }

    /// Client input sent to the server. Direction is -1, 0 or 1.
    public record Intent(byte direction, boolean pushing, float yaw) implements CustomPacketPayload {

        public static final Type<Intent> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("arcana", "earth_movement_intent"));

        /**
         * The wire layout is one byte for direction, one boolean byte and a four-byte float, six
         * bytes in all. Decoding goes through the canonical constructor, so a bad direction or a
         * NaN or infinite yaw fails during decode.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Intent> CODEC = StreamCodec.of(
                (buf, value) -> {
                    buf.writeByte(value.direction);
                    buf.writeBoolean(value.pushing);
                    buf.writeFloat(value.yaw);
                },
                buf -> new Intent(buf.readByte(), buf.readBoolean(), buf.readFloat()));

        public Intent {
            // The same "Invalid direction" message is also used when yaw is not finite.
            if (direction < -1 || direction > 1 || !Float.isFinite(yaw)) {
                throw new IllegalArgumentException("Invalid direction");
            }
        }

        @Override
        public Type<Intent> type() {
            return TYPE;
        }
    }

    /// A caster's state flags.
    public record State(byte flags) implements CustomPacketPayload {

        public static final Type<State> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("arcana", "earth_movement_state"));

        public static final StreamCodec<RegistryFriendlyByteBuf, State> CODEC = StreamCodec.of(
                (buf, value) -> buf.writeByte(value.flags),
                buf -> new State(buf.readByte()));

        @Override
        public Type<State> type() {
            return TYPE;
        }
    }

    /**
     * A Move checks nothing by itself; the ticks range of 1 to 40 and the non-negative state are
     * enforced only when it is placed in a Moves batch.
     */
    public record Move(long from, long to, int state, byte ticks) {
    }

    /// A batch of moved blocks.
    public record Moves(List<Move> moves) implements CustomPacketPayload {

        public static final Type<Moves> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("arcana", "earth_movement_moves"));

        public static final StreamCodec<RegistryFriendlyByteBuf, Moves> CODEC = StreamCodec.of(
                (buf, value) -> {
                    // A count is written as a VarInt, then for each move 8 + 8 bytes, a VarInt
                    // state and one tick byte. A move whose state is 300 needs a two-byte VarInt,
                    // so it takes 19 bytes.
                    buf.writeVarInt(value.moves.size());
                    for (Move move : value.moves) {
                        buf.writeLong(move.from);
                        buf.writeLong(move.to);
                        buf.writeVarInt(move.state);
                        buf.writeByte(move.ticks);
                    }
                },
                buf -> {
                    int count = buf.readVarInt();
                    // The count is checked before the ArrayList is sized, so a large or negative
                    // claimed count never drives the allocation.
                    if (count < 0 || count > MAX_MOVES) {
                        throw new DecoderException("Too many moved blocks: " + count);
                    }
                    List<Move> moved = new ArrayList<>(count);
                    for (int i = 0; i < count; i++) {
                        moved.add(new Move(buf.readLong(), buf.readLong(), buf.readVarInt(), buf.readByte()));
                    }
                    // The unmodifiable copy then passes through the constructor, so a bad ticks or
                    // state value from the wire throws IllegalArgumentException rather than
                    // DecoderException.
                    return new Moves(List.copyOf(moved));
                });

        /**
         * This check stops oversized batches from being built on the sending side, so the encoder
         * never writes more than MAX_MOVES entries.
         */
        public Moves {
            if (moves.size() > MAX_MOVES) {
                throw new IllegalArgumentException("Too many moved blocks");
            }
            for (Move move : moves) {
                // ticks is a signed byte, so only the values 1 to 40 pass; a negative state also
                // fails.
                if (move.ticks < 1 || move.ticks > 40 || move.state < 0) {
                    throw new IllegalArgumentException("Invalid moved block");
                }
            }
        }

        @Override
        public Type<Moves> type() {
            return TYPE;
        }
    }
}
