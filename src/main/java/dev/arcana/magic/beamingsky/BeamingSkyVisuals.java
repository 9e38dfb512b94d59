/*
 * Carries Beaming Sky effects from server to clients as three payloads: a Sky state, a single Beam
 * and a Stop, each tagged with a dimension and an instance UUID. The server calls sky, beam and
 * stop, which build a payload and send it to every player in the level whose horizontal distance
 * to a center is within a range. The client side installs its handlers through clientReceiver, and
 * register wires each payload type to the matching receiver field. Each record checks its fields
 * in its compact constructor, and the decoders build records through those constructors, so
 * out-of-range received data throws during decoding.
 */
package dev.arcana.magic.beamingsky;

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
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

@EventBusSubscriber(modid = "arcana")
public final class BeamingSkyVisuals {
    /**
     * Start as no-ops so payloads that arrive before clientReceiver is called are dropped without
     * effect.
     */
    private static Consumer<Sky> skyReceiver = value -> {
    };
    private static Consumer<Beam> beamReceiver = value -> {
    };
    private static Consumer<Stop> stopReceiver = value -> {
    };

    private BeamingSkyVisuals() {
    }

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("arcana", path);
    }

    /**
     * Only null checks on the fields shared by all three payloads.
     */
    private static void common(ResourceLocation dimension, UUID instance) {
        Objects.requireNonNull(dimension);
        Objects.requireNonNull(instance);
    }

    /**
     * Rejects null, NaN, infinite or any axis beyond 30,000,000 in magnitude with
     * IllegalArgumentException.
     */
    private static void point(Vec3 value) {
        if (value == null || !coordinate(value.x) || !coordinate(value.y) || !coordinate(value.z)) {
            throw new IllegalArgumentException("Invalid Beaming Sky position");
        }
    }

    private static boolean coordinate(double value) {
        return Double.isFinite(value) && Math.abs(value) <= 30_000_000.0;
    }

    /**
     * Writes x, y, z as doubles; the reader below must read them in this same order.
     */
    private static void vector(RegistryFriendlyByteBuf buffer, Vec3 value) {
        buffer.writeDouble(value.x);
        buffer.writeDouble(value.y);
        buffer.writeDouble(value.z);
    }

    private static Vec3 vector(RegistryFriendlyByteBuf buffer) {
        return new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
    }

    /**
     * Replaces all three receivers; a null argument throws NullPointerException before its own
     * field is set.
     */
    public static void clientReceiver(Consumer<Sky> sky, Consumer<Beam> beam, Consumer<Stop> stop) {
        skyReceiver = Objects.requireNonNull(sky);
        beamReceiver = Objects.requireNonNull(beam);
        stopReceiver = Objects.requireNonNull(stop);
    }

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar registrar = event.registrar("1");
        // Each handler runs its receiver through enqueueWork and wraps the call in Guard.run under
        // the shown label, reading the receiver field at run time so a later clientReceiver call
        // takes effect.
        registrar.playToClient(Sky.TYPE, Sky.CODEC,
                (value, context) -> context.enqueueWork(() ->
                        Guard.run("Beaming Sky (effects)", () -> skyReceiver.accept(value))));
        registrar.playToClient(Beam.TYPE, Beam.CODEC,
                (value, context) -> context.enqueueWork(() ->
                        Guard.run("Beaming Sky (effects)", () -> beamReceiver.accept(value))));
        registrar.playToClient(Stop.TYPE, Stop.CODEC,
                (value, context) -> context.enqueueWork(() ->
                        Guard.run("Beaming Sky (effects)", () -> stopReceiver.accept(value))));
    }

    public static void sky(ServerPlayer owner, UUID instance, Vec3 center, double radius,
                           int circles, int chargeTicks, int barrageTicks, int elapsedTicks, int tier) {
        ServerLevel level = owner.serverLevel();
        // Range is the effect radius plus 256, measured on x and z only; the payload is stamped
        // with the level's current game time.
        broadcast(level, center, radius + 256.0, new Sky(level.dimension().location(),
                instance, owner.getUUID(), center, radius, circles, chargeTicks, barrageTicks,
                elapsedTicks, tier, level.getGameTime()));
    }

    public static void beam(ServerLevel level, UUID instance, UUID owner, Vec3 from, Vec3 to,
                            float width, int tier) {
        // Range is fixed at 768 around the impact point to, not the origin from.
        broadcast(level, to, 768.0, new Beam(level.dimension().location(),
                instance, owner, from, to, width, tier, level.getGameTime()));
    }

    public static void stop(ServerLevel level, UUID instance, Vec3 center, double radius) {
        // Uses the same radius + 256 range formula as sky.
        broadcast(level, center, radius + 256.0, new Stop(level.dimension().location(), instance));
    }

    /** Sends the payload to players within the horizontal radius of the center. */
    private static void broadcast(ServerLevel level, Vec3 center, double radius,
                                  CustomPacketPayload payload) {
        for (ServerPlayer player : level.players()) {
            double dx = player.getX() - center.x;
            double dz = player.getZ() - center.z;
            // Height is ignored. With range 356, a player at dx 300, dz 200 has 130,000 > 126,736
            // and is skipped.
            if (dx * dx + dz * dz <= radius * radius) {
                PacketDistributor.sendToPlayer(player, payload);
            }
        }
    }

    /**
     * Snapshot of one spell instance: its area, circle count, timing and tier, plus the server
     * game time it was sent at.
     */
    public record Sky(ResourceLocation dimension, UUID instance, UUID owner, Vec3 center,
                      double radius, int circles, int chargeTicks, int barrageTicks,
                      int elapsedTicks, int tier, long serverTick)
            implements CustomPacketPayload {
        public static final Type<Sky> TYPE = new Type<>(id("beaming_sky_state"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Sky> CODEC = StreamCodec.of(
                (buffer, value) -> {
                    buffer.writeResourceLocation(value.dimension);
                    buffer.writeUUID(value.instance);
                    buffer.writeUUID(value.owner);
                    vector(buffer, value.center);
                    buffer.writeDouble(value.radius);
                    // circles and tier go as one byte each and are read back unsigned, which
                    // covers the 1..8 and 0..2 ranges the constructor requires.
                    buffer.writeByte(value.circles);
                    buffer.writeVarInt(value.chargeTicks);
                    buffer.writeVarInt(value.barrageTicks);
                    buffer.writeVarInt(value.elapsedTicks);
                    buffer.writeByte(value.tier);
                    buffer.writeLong(value.serverTick);
                },
                buffer -> new Sky(buffer.readResourceLocation(), buffer.readUUID(), buffer.readUUID(),
                        vector(buffer), buffer.readDouble(), buffer.readUnsignedByte(),
                        buffer.readVarInt(), buffer.readVarInt(), buffer.readVarInt(),
                        buffer.readUnsignedByte(), buffer.readLong()));

        public Sky {
            common(dimension, instance);
            Objects.requireNonNull(owner);
            point(center);
            // elapsedTicks may run up to 40 past charge plus barrage; chargeTicks 100 with
            // barrageTicks 240 allows 0..380. The radius cap of 512 covers the largest
            // BeamingSkyBalance radius, 500.
            if (!Double.isFinite(radius) || radius < 1 || radius > 512
                    || circles < 1 || circles > 8 || chargeTicks < 1 || chargeTicks > 1200
                    || barrageTicks < 1 || barrageTicks > 1200
                    || elapsedTicks < 0 || elapsedTicks > chargeTicks + barrageTicks + 40
                    || tier < 0 || tier > 2) {
                throw new IllegalArgumentException("Invalid Beaming Sky state");
            }
        }

        @Override
        public Type<Sky> type() {
            return TYPE;
        }
    }

    public record Beam(ResourceLocation dimension, UUID instance, UUID owner, Vec3 from, Vec3 to,
                       float width, int tier, long serverTick) implements CustomPacketPayload {
        public static final Type<Beam> TYPE = new Type<>(id("beaming_sky_beam"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Beam> CODEC = StreamCodec.of(
                (buffer, value) -> {
                    buffer.writeResourceLocation(value.dimension);
                    buffer.writeUUID(value.instance);
                    buffer.writeUUID(value.owner);
                    vector(buffer, value.from);
                    vector(buffer, value.to);
                    buffer.writeFloat(value.width);
                    buffer.writeByte(value.tier);
                    buffer.writeLong(value.serverTick);
                },
                buffer -> new Beam(buffer.readResourceLocation(), buffer.readUUID(), buffer.readUUID(),
                        vector(buffer), vector(buffer), buffer.readFloat(), buffer.readUnsignedByte(),
                        buffer.readLong()));

        public Beam {
            common(dimension, instance);
            Objects.requireNonNull(owner);
            point(from);
            point(to);
            // Width must be 0.1..24 and the endpoints at most 4096 apart; the widest
            // BeamingSkyBalance width, level 10 tier 2, is 0.9 + 0.6 + 2.3 = 3.8.
            if (!Float.isFinite(width) || width < 0.1F || width > 24 || tier < 0 || tier > 2
                    || from.distanceToSqr(to) > 4096.0 * 4096.0) {
                throw new IllegalArgumentException("Invalid Beaming Sky beam");
            }
        }

        @Override
        public Type<Beam> type() {
            return TYPE;
        }
    }

    /**
     * Carries only the dimension and instance id, the keys shared with Sky and Beam.
     */
    public record Stop(ResourceLocation dimension, UUID instance) implements CustomPacketPayload {
        public static final Type<Stop> TYPE = new Type<>(id("beaming_sky_stop"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Stop> CODEC = StreamCodec.of(
                (buffer, value) -> {
                    buffer.writeResourceLocation(value.dimension);
                    buffer.writeUUID(value.instance);
                },
                buffer -> new Stop(buffer.readResourceLocation(), buffer.readUUID()));

        public Stop {
            common(dimension, instance);
        }

        @Override
        public Type<Stop> type() {
            return TYPE;
        }
    }
}
