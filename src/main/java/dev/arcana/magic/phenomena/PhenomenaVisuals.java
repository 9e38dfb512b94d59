/*
 * Carries phenomenon effects from the server to clients as one custom payload. On the server, emit
 * goes through the players of a level, and send forwards the event only to those in the event's
 * dimension and close enough. On the client, the registered handler queues work so that the
 * installed receiver gets each decoded event inside Guard.run. Encoding and decoding go through
 * the record's compact constructor, so out-of-range values throw both when an event is built and
 * when one is read.
 */
package dev.arcana.magic.phenomena;

import dev.arcana.magic.progression.SpellTypes;
import dev.arcana.util.Guard;

import java.util.Objects;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Sends the Photon effects for the four phenomena to nearby clients. */
@EventBusSubscriber(modid = "arcana")
public final class PhenomenaVisuals {
    /**
     * kind and phase are both bounded by SPRING..TRIAL, so each must lie in 0..3.
     */
    public static final int SPRING = 0, METEOR = 1, BEACON = 2, TRIAL = 3;
    /**
     * Until clientReceiver replaces it, this no-op drops every received event; the field is static
     * and shared by all handlers.
     */
    private static Consumer<Event> receiver = value -> {};

    private PhenomenaVisuals() {}

    /** Sets the client-side callback that handles received effects. */
    public static void clientReceiver(Consumer<Event> value) {
        // Rejecting null here means the packet handler never calls accept on a null receiver.
        receiver = Objects.requireNonNull(value);
    }

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        // The handler does not call the receiver directly but enqueues the work, so it runs on the
        // game thread rather than the network thread.
        event.registrar("1").playToClient(Event.TYPE, Event.CODEC,
                (value, context) -> context.enqueueWork(() -> Guard.run("Phenomena Photon effects", () -> receiver.accept(value))));
    }

    /**
     * Compares squared distance against 192 × 192 = 36864 to avoid a square root, so a player
     * exactly 192 blocks away is left out; the dimension is matched by ResourceLocation because
     * that is what the event carries.
     */
    public static void send(ServerPlayer player, Event event) {
        // Only players in the same dimension and within 192 blocks receive the effect.
        if (player.level().dimension().location().equals(event.dimension()) && player.distanceToSqr(event.position()) < 192.0 * 192.0) {
            PacketDistributor.sendToPlayer(player, event);
        }
    }

    public static void emit(ServerLevel level, Event event) {
        // Only players of this level are visited, so nothing is sent unless event.dimension()
        // names this same level.
        for (ServerPlayer player : level.players()) send(player, event);
    }

    public record Event(ResourceLocation dimension, UUID id, Vec3 position, int kind, int phase,
            long started, int duration, int grade, String spirit) implements CustomPacketPayload {
        public static final Type<Event> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("arcana", "phenomenon"));
        /**
         * Writer and reader must keep the same field order; Java evaluates the reader's
         * constructor arguments left to right, so x, y and z are read in the order written. The
         * reader passes 20 to readUtf, matching the constructor's 20-character limit on spirit.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Event> CODEC = StreamCodec.of((b, v) -> {
            b.writeResourceLocation(v.dimension);
            b.writeUUID(v.id);
            b.writeDouble(v.position.x);
            b.writeDouble(v.position.y);
            b.writeDouble(v.position.z);
            b.writeVarInt(v.kind);
            b.writeVarInt(v.phase);
            b.writeLong(v.started);
            b.writeVarInt(v.duration);
            b.writeVarInt(v.grade);
            b.writeUtf(v.spirit, 20); // Enough for a spell type, without trusting packet length
        }, b -> new Event(b.readResourceLocation(), b.readUUID(), new Vec3(b.readDouble(), b.readDouble(), b.readDouble()),
                b.readVarInt(), b.readVarInt(), b.readLong(), b.readVarInt(), b.readVarInt(), b.readUtf(20)));

        /**
         * Supplies an empty spirit; for kind METEOR the compact constructor still requires the
         * spirit to appear in SpellTypes.all().
         */
        public Event(ResourceLocation dimension, UUID id, Vec3 position, int kind, int phase,
                long started, int duration, int grade) {
            this(dimension, id, position, kind, phase, started, duration, grade, "");
        }

        public Event {
            // Limits: a finite position with |x| and |z| at most 30,000,000 and |y| at most 4096,
            // started ≥ 0, duration 0..2400, grade 0..4, and spirit non-null and at most 20
            // characters. A meteor's spirit must be listed by SpellTypes.all() and must not be
            // "All types". A position of (0, 5000, 0) fails the y test.
            if (dimension == null || id == null || position == null || !Double.isFinite(position.lengthSqr())
                    || Math.abs(position.x) > 30_000_000.0 || Math.abs(position.z) > 30_000_000.0
                    || Math.abs(position.y) > 4096.0 || kind < SPRING || kind > TRIAL || phase < SPRING || phase > TRIAL
                    || started < 0 || duration < 0 || duration > 2400 || grade < 0 || grade > 4 || spirit == null
                    || spirit.length() > 20 || kind == METEOR && (spirit.equals("All types") || !SpellTypes.all().contains(spirit))) {
                throw new IllegalArgumentException("Invalid phenomenon effect");
            }
        }

        @Override
        public Type<Event> type() {
            return TYPE;
        }
    }
}
