/*
 * Defines the cultivation chamber's network payloads and registers their handlers: three
 * server-to-client records carry scene, seat and progress data, and one client-to-server record
 * carries a request. Client-bound payloads are passed on the main thread to static receivers that
 * start as no-ops and can be swapped at any time. Requests go to CultivationSessions.request, but
 * only when the sending player is a ServerPlayer. Each record's compact constructor checks its
 * fields, so a decoded packet with out-of-range values throws before any handler sees it.
 */
package dev.arcana.magic.cultivation;

import dev.arcana.util.Guard;

import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

@EventBusSubscriber(modid = "arcana")
public final class CultivationPackets {
    /**
     * LEAVE and READY are the only action codes that the Request constructor accepts.
     */
    public static final int LEAVE = 1;
    public static final int READY = 2;

    /**
     * Until a receiver is installed, an arriving payload goes to an empty consumer and is
     * discarded, so the handlers never dereference null.
     */
    private static Consumer<Scene> sceneReceiver = value -> {
    };
    private static Consumer<Seat> seatReceiver = value -> {
    };
    private static Consumer<Progress> progressReceiver = value -> {
    };

    private CultivationPackets() {
    }

    /**
     * Passing null restores the no-op consumer, so the field is never null when register's
     * handlers call it.
     */
    public static void sceneReceiver(Consumer<Scene> receiver) {
        sceneReceiver = receiver == null ? value -> {
        } : receiver;
    }

    public static void seatReceiver(Consumer<Seat> receiver) {
        seatReceiver = receiver == null ? value -> {
        } : receiver;
    }

    public static void progressReceiver(Consumer<Progress> receiver) {
        progressReceiver = receiver == null ? value -> {
        } : receiver;
    }

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        // All four payloads are registered on this one registrar, so they share its version
        // string.
        PayloadRegistrar r = event.registrar("1");
        // enqueueWork runs the receiver later on the main game thread instead of on the network
        // thread that decoded the payload.
        r.playToClient(Scene.TYPE, Scene.CODEC,
                (value, context) -> context.enqueueWork(() -> sceneReceiver.accept(value)));
        r.playToClient(Seat.TYPE, Seat.CODEC,
                (value, context) -> context.enqueueWork(() -> seatReceiver.accept(value)));
        r.playToClient(Progress.TYPE, Progress.CODEC,
                (value, context) -> context.enqueueWork(() -> progressReceiver.accept(value)));
        r.playToServer(Request.TYPE, Request.CODEC,
                (value, context) -> context.enqueueWork(() -> {
                    // Requests whose context player is not a ServerPlayer are ignored; otherwise
                    // the session call runs inside Guard.run under the chamber label.
                    if (context.player() instanceof ServerPlayer player)
                        Guard.run("Cultivation Chamber", player, () -> CultivationSessions.request(player, value));
                }));
    }

    public record Scene(
            int phase, double x, double y, double z, float yaw, float pitch, int seed)
            implements CustomPacketPayload {
        public static final Type<Scene> TYPE = new Type<>(
                ResourceLocation.parse("arcana:cultivation_scene"));
        /**
         * The decoder must read fields in the same order and widths as they are written: a varint
         * phase, three doubles, two floats, then a plain int seed.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Scene> CODEC = StreamCodec.of(
                (b, value) -> {
                    b.writeVarInt(value.phase);
                    b.writeDouble(value.x);
                    b.writeDouble(value.y);
                    b.writeDouble(value.z);
                    b.writeFloat(value.yaw);
                    b.writeFloat(value.pitch);
                    b.writeInt(value.seed);
                },
                b -> new Scene(b.readVarInt(), b.readDouble(), b.readDouble(), b.readDouble(),
                        b.readFloat(), b.readFloat(), b.readInt()));

        public Scene {
            // A single NaN or infinite component makes the whole sum non-finite, so one check
            // covers every coordinate; for example, x = NaN gives a NaN sum and is rejected.
            if (phase < 1 || phase > 7
                    || !Double.isFinite(x + y + z) || !Float.isFinite(yaw + pitch))
                throw new IllegalArgumentException("Invalid cultivation scene");
        }

        @Override
        public Type<Scene> type() {
            return TYPE;
        }
    }

    public record Seat(UUID player, int state) implements CustomPacketPayload {
        public static final Type<Seat> TYPE = new Type<>(
                ResourceLocation.parse("arcana:cultivation_seat"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Seat> CODEC = StreamCodec.of(
                (b, value) -> {
                    b.writeUUID(value.player);
                    b.writeVarInt(value.state);
                },
                b -> new Seat(b.readUUID(), b.readVarInt()));

        public Seat {
            // Only seat states 0 through 5 and a non-null player pass.
            if (player == null
                    || state < 0
                    || state > 5)
                throw new IllegalArgumentException("Invalid cultivation seat");
        }

        @Override
        public Type<Seat> type() {
            return TYPE;
        }
    }

    public record Progress(int seconds, double reserve, int insight, int attunement)
            implements CustomPacketPayload {
        public static final Type<Progress> TYPE = new Type<>(
                ResourceLocation.parse("arcana:cultivation_progress"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Progress> CODEC = StreamCodec.of(
                (b, value) -> {
                    // Varints are used for seconds, insight and attunement, which the constructor
                    // keeps non-negative; reserve is sent as a full double.
                    b.writeVarInt(value.seconds);
                    b.writeDouble(value.reserve);
                    b.writeVarInt(value.insight);
                    b.writeVarInt(value.attunement);
                },
                b -> new Progress(b.readVarInt(), b.readDouble(), b.readVarInt(), b.readVarInt()));

        public Progress {
            // Reserve may be any finite value, including a negative one, while attunement is
            // limited to 0 through 3.
            if (seconds < 0 || !Double.isFinite(reserve) || insight < 0 || attunement < 0
                    || attunement > 3)
                throw new IllegalArgumentException("Invalid cultivation progress");
        }

        @Override
        public Type<Progress> type() {
            return TYPE;
        }
    }

    public record Request(int action, int phase) implements CustomPacketPayload {
        public static final Type<Request> TYPE = new Type<>(
                ResourceLocation.parse("arcana:cultivation_request"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Request> CODEC = StreamCodec.of(
                (b, value) -> {
                    b.writeVarInt(value.action);
                    b.writeVarInt(value.phase);
                },
                b -> new Request(b.readVarInt(), b.readVarInt()));

        public Request {
            // Phase here may be 0, unlike Scene, which requires 1 to 7. For example,
            // Request(READY, 0) is accepted, while Request(3, 2) is rejected because 3 is not an
            // action code.
            if ((action != LEAVE && action != READY)
                    || phase < 0 || phase > 7) {
                throw new IllegalArgumentException("Invalid cultivation request");
            }
        }

        @Override
        public Type<Request> type() {
            return TYPE;
        }
    }
}
