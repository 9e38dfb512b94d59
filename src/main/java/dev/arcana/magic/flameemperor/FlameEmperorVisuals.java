/*
 * Defines seven server-to-client payload records that describe a sun effect's life: charge, stop,
 * flight, seal, impact, scatter and end. Each record pairs a StreamCodec, which writes its fields
 * in a fixed order, with a compact constructor that range-checks them through check and in, so
 * decoding a malformed buffer throws at the same point as building a bad payload on the server.
 * register binds every type to a handler that queues work on the client thread and passes the
 * payload to one shared receiver, which clientReceiver replaces. On the server, send builds the
 * payload lazily, drops it if validation fails, and otherwise hands it to FireNet.near.
 */
package dev.arcana.magic.flameemperor;

import dev.arcana.magic.fire.FireNet;
import dev.arcana.util.Guard;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Visual payloads for the Flame Emperor's sun, sent to nearby players. Every
 * payload validates its fields on construction, so malformed data is rejected
 * both when building and when decoding.
 */
@EventBusSubscriber(modid = "arcana")
public final class FlameEmperorVisuals {
    /**
     * Values for Stop.reason; they travel as one byte, and the Stop constructor accepts only 0 to
     * 2, so a new reason also needs that bound raised.
     */
    public static final int STOP_RELEASED = 0;
    public static final int STOP_COLLAPSED = 1;
    public static final int STOP_GUTTERED = 2;

    /**
     * Values for Impact.kind; IMPACT_MAIN together with tier 2 is also the only combination the
     * Impact constructor lets carry nonzero collapseTicks.
     */
    public static final int IMPACT_MAIN = 0;
    public static final int IMPACT_SATELLITE = 1;
    public static final int IMPACT_SUPERNOVA = 2;

    /**
     * Values for End.reason, bounded to 0 to 2 by the End constructor in the same way as the STOP_
     * values.
     */
    public static final int END_DETONATED = 0;
    public static final int END_FIZZLED = 1;
    public static final int END_RECALLED = 2;

    /**
     * One static consumer serves all seven payload types; until clientReceiver is called, it
     * accepts and discards everything that arrives.
     */
    private static Consumer<CustomPacketPayload> receiver = v -> {
    };

    private FlameEmperorVisuals() {
    }

    /** Building sun, sent to nearby players. */
    public record Charge(ResourceLocation dimension, UUID instance, UUID caster,
                         Vec3 eye, float yaw, float diameter, int tier,
                         int chargeTicks, int elapsed, long serverTick) implements CustomPacketPayload {
        public static final Type<Charge> TYPE = payloadType("flame_emperor_charge");
        /**
         * The decoder's constructor arguments are evaluated left to right, so their order must
         * mirror this writer exactly. tier is written with writeByte and read back unsigned, so
         * any 0 to 255 value decodes, and the constructor then rejects anything above 2.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Charge> CODEC = StreamCodec.of(
                (b, v) -> {
                    b.writeResourceLocation(v.dimension);
                    uuid(b, v.instance);
                    uuid(b, v.caster);
                    vec(b, v.eye);
                    b.writeFloat(v.yaw);
                    b.writeFloat(v.diameter);
                    b.writeByte(v.tier);
                    b.writeVarInt(v.chargeTicks);
                    b.writeVarInt(v.elapsed);
                    b.writeLong(v.serverTick);
                },
                b -> new Charge(b.readResourceLocation(), uuid(b), uuid(b), vec(b),
                        b.readFloat(), b.readFloat(), b.readUnsignedByte(),
                        b.readVarInt(), b.readVarInt(), b.readLong()));

        public Charge {
            // elapsed may overrun chargeTicks by up to 40 ticks: with chargeTicks 100, elapsed 0
            // to 140 passes and 141 throws. Because in() requires a finite value, a NaN yaw or
            // diameter fails too.
            check(dimension != null && instance != null && caster != null && FireNet.coordinate(eye)
                    && in(yaw, -180, 180) && in(diameter, 1, 18.0)
                    && tier >= 0 && tier <= 2 && chargeTicks >= 1
                    && chargeTicks <= 1200
                    && elapsed >= 0 && elapsed <= chargeTicks + 40, "charge");
        }

        @Override
        public Type<Charge> type() {
            return TYPE;
        }
    }

    /** Charge ended; the reason is one of the STOP_ constants. */
    public record Stop(ResourceLocation dimension, UUID instance, Vec3 at, int reason)
            implements CustomPacketPayload {
        public static final Type<Stop> TYPE = payloadType("flame_emperor_stop");
        /**
         * reason is one byte, read unsigned, so a corrupted value such as 200 decodes and is then
         * rejected by the constructor.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Stop> CODEC = StreamCodec.of(
                (b, v) -> {
                    b.writeResourceLocation(v.dimension);
                    uuid(b, v.instance);
                    vec(b, v.at);
                    b.writeByte(v.reason);
                },
                b -> new Stop(b.readResourceLocation(), uuid(b), vec(b), b.readUnsignedByte()));

        public Stop {
            check(dimension != null && instance != null && FireNet.coordinate(at)
                    && reason >= 0 && reason <= 2, "stop");
        }

        @Override
        public Type<Stop> type() {
            return TYPE;
        }
    }

    /** Sun in flight. */
    public record Flight(ResourceLocation dimension, UUID instance, UUID caster, Vec3 position,
                         Vec3 velocity, float diameter, int tier, int seed, int age,
                         long serverTick) implements CustomPacketPayload {
        public static final Type<Flight> TYPE = payloadType("flame_emperor_flight");
        /**
         * seed is a fixed four-byte int here, unlike Impact's eight-byte long; age and the tick
         * fields use var-ints.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Flight> CODEC = StreamCodec.of(
                (b, v) -> {
                    b.writeResourceLocation(v.dimension);
                    uuid(b, v.instance);
                    uuid(b, v.caster);
                    vec(b, v.position);
                    vec(b, v.velocity);
                    b.writeFloat(v.diameter);
                    b.writeByte(v.tier);
                    b.writeInt(v.seed);
                    b.writeVarInt(v.age);
                    b.writeLong(v.serverTick);
                },
                b -> new Flight(b.readResourceLocation(), uuid(b), uuid(b), vec(b), vec(b),
                        b.readFloat(), b.readUnsignedByte(), b.readInt(), b.readVarInt(), b.readLong()));

        public Flight {
            // The squared-length bound caps speed at 2.0 per component vector: a velocity of (1.5,
            // 1.0, 0.5) gives 2.25 + 1 + 0.25 = 3.5 and passes, while (2, 1, 0) gives 5 and
            // throws. age is capped at 200.
            check(dimension != null && instance != null && caster != null && FireNet.coordinate(position)
                    && FireNet.coordinate(velocity) && velocity.lengthSqr() <= 4.0
                    && in(diameter, 1, 18.0)
                    && tier >= 0 && tier <= 2 && age >= 0 && age <= 200, "flight");
        }

        @Override
        public Type<Flight> type() {
            return TYPE;
        }
    }

    /** Seal at an impact point, facing along its normal. */
    public record Seal(ResourceLocation dimension, UUID instance, Vec3 center, Vec3 normal,
                       float radius, int travelTicks, int tier, long serverTick)
            implements CustomPacketPayload {
        public static final Type<Seal> TYPE = payloadType("flame_emperor_seal");
        /**
         * center and normal are both written as three doubles, and the decoder reads them in the
         * same order.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Seal> CODEC = StreamCodec.of(
                (b, v) -> {
                    b.writeResourceLocation(v.dimension);
                    uuid(b, v.instance);
                    vec(b, v.center);
                    vec(b, v.normal);
                    b.writeFloat(v.radius);
                    b.writeVarInt(v.travelTicks);
                    b.writeByte(v.tier);
                    b.writeLong(v.serverTick);
                },
                b -> new Seal(b.readResourceLocation(), uuid(b), vec(b), vec(b),
                        b.readFloat(), b.readVarInt(), b.readUnsignedByte(), b.readLong()));

        public Seal {
            // The normal must have a length between 0.5 and 1.5, so a zero vector is rejected
            // while a roughly unit-length one is accepted without exact normalisation.
            check(dimension != null && instance != null && FireNet.coordinate(center)
                    && FireNet.coordinate(normal) && in(normal.length(), 0.5, 1.5)
                    && in(radius, 0.1, 20.0) && travelTicks >= 0 && travelTicks <= 200
                    && tier >= 0 && tier <= 2, "seal");
        }

        @Override
        public Type<Seal> type() {
            return TYPE;
        }
    }

    /**
     * An impact; the kind is one of the IMPACT_ constants. Only a tier 2 main
     * impact may carry collapse ticks.
     */
    public record Impact(ResourceLocation dimension, UUID instance, Vec3 position, float radius,
                         float diameter, int tier, int kind, long seed, int collapseTicks,
                         boolean grounded, long serverTick) implements CustomPacketPayload {
        public static final Type<Impact> TYPE = payloadType("flame_emperor_impact");
        /**
         * Eleven fields in a fixed order; the boolean grounded sits between collapseTicks and
         * serverTick, and the decoder must keep that position.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Impact> CODEC = StreamCodec.of(
                (b, v) -> {
                    b.writeResourceLocation(v.dimension);
                    uuid(b, v.instance);
                    vec(b, v.position);
                    b.writeFloat(v.radius);
                    b.writeFloat(v.diameter);
                    b.writeByte(v.tier);
                    b.writeByte(v.kind);
                    b.writeLong(v.seed);
                    b.writeVarInt(v.collapseTicks);
                    b.writeBoolean(v.grounded);
                    b.writeLong(v.serverTick);
                },
                b -> new Impact(b.readResourceLocation(), uuid(b), vec(b), b.readFloat(),
                        b.readFloat(), b.readUnsignedByte(), b.readUnsignedByte(), b.readLong(),
                        b.readVarInt(), b.readBoolean(), b.readLong()));

        public Impact {
            // && binds tighter than ||, so the last clause reads collapseTicks == 0 or (kind is
            // main and tier is 2). A tier 1 main impact with collapseTicks 30, or a tier 2
            // satellite with any nonzero value, therefore throws.
            check(dimension != null && instance != null && FireNet.coordinate(position)
                    && in(radius, 0.1, 20.0) && in(diameter, 0.5, 18.0)
                    && tier >= 0 && tier <= 2 && kind >= 0 && kind <= 2
                    && collapseTicks >= 0 && collapseTicks <= 80
                    && (collapseTicks == 0 || kind == IMPACT_MAIN && tier == 2), "impact");
        }

        @Override
        public Type<Impact> type() {
            return TYPE;
        }
    }

    /**
     * Scatter of small suns from their starts to their targets. Both lists
     * share a single count on the wire, so their sizes always match.
     */
    public record Scatter(ResourceLocation dimension, UUID instance, List<Vec3> starts,
                          List<Vec3> targets, int firstDelay, int gap, float sunRadius,
                          int tier, long serverTick) implements CustomPacketPayload {
        public static final Type<Scatter> TYPE = payloadType("flame_emperor_scatter");
        /**
         * The wire form has one count followed by all starts and then all targets, not interleaved
         * pairs.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Scatter> CODEC = StreamCodec.of(
                (b, v) -> {
                    b.writeResourceLocation(v.dimension);
                    uuid(b, v.instance);
                    // Only the size of starts is written; the constructor has already required
                    // targets to be the same size, so the decoder can read n of each.
                    b.writeVarInt(v.starts.size());
                    v.starts.forEach(s -> vec(b, s));
                    v.targets.forEach(t -> vec(b, t));
                    b.writeVarInt(v.firstDelay);
                    b.writeVarInt(v.gap);
                    b.writeFloat(v.sunRadius);
                    b.writeByte(v.tier);
                    b.writeLong(v.serverTick);
                },
                b -> {
                    ResourceLocation dimension = b.readResourceLocation();
                    UUID instance = uuid(b);
                    int n = b.readVarInt();
                    // The count is checked before either list is allocated, so a wire value of 0
                    // or of 6 and above fails before any vector is read or any capacity is
                    // reserved.
                    check(n >= 1 && n <= 5, "scatter");
                    ArrayList<Vec3> starts = new ArrayList<>(n);
                    for (int i = 0; i < n; i++) starts.add(vec(b));
                    ArrayList<Vec3> targets = new ArrayList<>(n);
                    for (int i = 0; i < n; i++) targets.add(vec(b));
                    return new Scatter(dimension, instance, starts, targets, b.readVarInt(),
                            b.readVarInt(), b.readFloat(), b.readUnsignedByte(), b.readLong());
                });

        public Scatter {
            // List.copyOf stores unmodifiable copies, so a caller mutating its list afterward
            // cannot change the payload. A null list is left as null so that check reports it as
            // an IllegalArgumentException instead of List.copyOf throwing on it.
            starts = starts == null ? null : List.copyOf(starts);
            targets = targets == null ? null : List.copyOf(targets);
            // Unlike the other payloads, tier must be 1 or 2 here. firstDelay must be 1 to 80 and
            // gap 1 to 20.
            check(dimension != null && instance != null && starts != null && targets != null
                    && !starts.isEmpty() && starts.size() <= 5
                    && starts.size() == targets.size()
                    && starts.stream().allMatch(FireNet::coordinate)
                    && targets.stream().allMatch(FireNet::coordinate)
                    && firstDelay >= 1 && firstDelay <= 80 && gap >= 1 && gap <= 20
                    && in(sunRadius, 0.05, 3.0) && tier >= 1 && tier <= 2, "scatter");
        }

        @Override
        public Type<Scatter> type() {
            return TYPE;
        }
    }

    /** Final message for an instance; the reason is one of the END_ constants. */
    public record End(ResourceLocation dimension, UUID instance, Vec3 position, float diameter,
                      int reason) implements CustomPacketPayload {
        public static final Type<End> TYPE = payloadType("flame_emperor_end");
        /**
         * Five fields; diameter allows down to 0.5, matching Impact rather than the 1.0 floor of
         * Charge and Flight.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, End> CODEC = StreamCodec.of(
                (b, v) -> {
                    b.writeResourceLocation(v.dimension);
                    uuid(b, v.instance);
                    vec(b, v.position);
                    b.writeFloat(v.diameter);
                    b.writeByte(v.reason);
                },
                b -> new End(b.readResourceLocation(), uuid(b), vec(b), b.readFloat(),
                        b.readUnsignedByte()));

        public End {
            // reason is limited to the three END_ values.
            check(dimension != null && instance != null && FireNet.coordinate(position)
                    && in(diameter, 0.5, 18.0)
                    && reason >= 0 && reason <= 2, "end");
        }

        @Override
        public Type<End> type() {
            return TYPE;
        }
    }

    /**
     * requireNonNull keeps receiver from ever being null. A later call replaces the earlier
     * consumer for all seven types, so the consumer must tell payloads apart itself.
     */
    public static void clientReceiver(Consumer<CustomPacketPayload> value) {
        receiver = Objects.requireNonNull(value);
    }

    /**
     * Writes x, y, z as three doubles (24 bytes), in the order that the reading overload below
     * consumes them.
     */
    private static void vec(RegistryFriendlyByteBuf b, Vec3 v) {
        b.writeDouble(v.x);
        b.writeDouble(v.y);
        b.writeDouble(v.z);
    }

    /**
     * Reads the three doubles as arguments, evaluated left to right, so they come back as x, y, z.
     */
    private static Vec3 vec(RegistryFriendlyByteBuf b) {
        return new Vec3(b.readDouble(), b.readDouble(), b.readDouble());
    }

    /**
     * Encodes through Minecraft's UUIDUtil.STREAM_CODEC; the reading overload below decodes with
     * the same codec.
     */
    private static void uuid(RegistryFriendlyByteBuf b, UUID u) {
        UUIDUtil.STREAM_CODEC.encode(b, u);
    }

    private static UUID uuid(RegistryFriendlyByteBuf b) {
        return UUIDUtil.STREAM_CODEC.decode(b);
    }

    /**
     * Throws IllegalArgumentException specifically because send catches that type; the message
     * carries the payload name, e.g. "Invalid flame emperor seal".
     */
    private static void check(boolean ok, String what) {
        if (!ok) throw new IllegalArgumentException("Invalid flame emperor " + what);
    }

    /**
     * Bounds are inclusive: in(18.0, 1, 18.0) is true, in(18.01, 1, 18.0) is false, and any
     * non-finite value is false.
     */
    private static boolean in(double v, double min, double max) {
        return Double.isFinite(v) && v >= min && v <= max;
    }

    /**
     * Each payload id lives in the arcana namespace, e.g. "flame_emperor_charge" becomes
     * arcana:flame_emperor_charge.
     */
    private static <T extends CustomPacketPayload> CustomPacketPayload.Type<T> payloadType(String path) {
        return new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("arcana", path));
    }

    /**
     * Registers the type as client-bound in the play phase. The handler defers to enqueueWork so
     * the receiver runs on the client's main thread rather than the network thread, and Guard.run
     * wraps that call under the given label.
     */
    private static <T extends CustomPacketPayload> void play(PayloadRegistrar r,
                                                             CustomPacketPayload.Type<T> type,
                                                             StreamCodec<RegistryFriendlyByteBuf, T> codec) {
        // receiver is read when each payload is handled, not when it is registered, so a
        // clientReceiver call made after registration still applies to later payloads.
        r.playToClient(type, codec, (v, c) -> c.enqueueWork(() ->
                Guard.run("Flame Emperor (effects)", () -> receiver.accept(v))));
    }

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        // All seven types share registrar version "1".
        PayloadRegistrar r = event.registrar("1");
        play(r, Charge.TYPE, Charge.CODEC);
        play(r, Stop.TYPE, Stop.CODEC);
        play(r, Flight.TYPE, Flight.CODEC);
        play(r, Seal.TYPE, Seal.CODEC);
        play(r, Impact.TYPE, Impact.CODEC);
        play(r, Scatter.TYPE, Scatter.CODEC);
        play(r, End.TYPE, End.CODEC);
    }

    /**
     * Takes a Supplier so that a constructor's validation failure happens inside the try block
     * here rather than at the call site. On failure, the error is passed to Guard.caught with the
     * always player and nothing is sent; exceptions of other types still propagate.
     */
    static void send(ServerLevel level, Vec3 at, double range, ServerPlayer always,
                     Supplier<CustomPacketPayload> build) {
        CustomPacketPayload payload;
        try {
            payload = build.get();
        } catch (IllegalArgumentException bad) {
            Guard.caught("Flame Emperor", bad, always);
            return;
        }
        // Hands the validated payload to FireNet.near with the level, the origin point, the range
        // and the always player.
        FireNet.near(level, at, range, always, payload);
    }
}
