/*
 * Carries meteor visual cues from server to nearby clients as four custom payloads: charge start,
 * charge stop, projectile flight and projectile despawn. Server-side methods build a payload from
 * level and meteor state and send it to each player in that level within 768 blocks of a point. On
 * the client, the registered handlers decode each payload and pass it on the main thread, inside
 * Guard.run, to a consumer installed through clientReceiver. Each record constructor checks its
 * fields, so a malformed value throws whether it is built on the server or decoded on the client.
 */
package dev.arcana.magic.meteor;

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
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** Broadcasts meteor visual cues, including descent projectiles. */
@EventBusSubscriber(modid="arcana")
public final class MeteorVisuals {
    /**
     * Shared state written by clientReceiver and read by the packet handlers; the no-op defaults
     * mean a payload that arrives before clientReceiver runs is dropped.
     */
    private static Consumer<Charge> chargeReceiver = value -> {};
    private static Consumer<Stop> stopReceiver = value -> {};
    private static Consumer<Flight> flightReceiver = value -> {};
    private static Consumer<Despawn> despawnReceiver = value -> {};

    private MeteorVisuals() {}

    /**
     * Namespace matches the modid, so payload ids read as arcana:meteor_charge and so on.
     */
    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("arcana", path);
    }

    /**
     * Rejects null and any axis outside the coordinate rule; the records use it for positions and
     * also for the flight velocity.
     */
    private static void point(Vec3 p) {
        if (p == null || !coordinate(p.x) || !coordinate(p.y) || !coordinate(p.z)) {
            throw new IllegalArgumentException("Invalid meteor position");
        }
    }

    /**
     * Finite and within ±30,000,000: 3.0E7 passes, while 30,000,001, NaN and infinity fail.
     */
    private static boolean coordinate(double x) {
        return Double.isFinite(x) && Math.abs(x) <= 30_000_000.0D;
    }

    /**
     * Writes x, y, z as three doubles (24 bytes); the reader below must keep this order, and Java
     * evaluates constructor arguments left to right, so it does.
     */
    private static void vector(RegistryFriendlyByteBuf b, Vec3 p) {
        b.writeDouble(p.x);
        b.writeDouble(p.y);
        b.writeDouble(p.z);
    }

    private static Vec3 vector(RegistryFriendlyByteBuf b) {
        return new Vec3(b.readDouble(), b.readDouble(), b.readDouble());
    }

    /** Attaches one client-side sink; the network payloads never contain rendering references. */
    public static void clientReceiver(Consumer<Charge> charge, Consumer<Stop> stop, Consumer<Flight> flight,
                                      Consumer<Despawn> despawn) {
        // Each call replaces all four sinks together; a null throws before any field is changed
        // only for the first argument, and a later null leaves earlier sinks already replaced.
        chargeReceiver = Objects.requireNonNull(charge);
        stopReceiver = Objects.requireNonNull(stop);
        flightReceiver = Objects.requireNonNull(flight);
        despawnReceiver = Objects.requireNonNull(despawn);
    }

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        // Registers under network version "1"; each playToClient pairs a payload type with its
        // codec for server-to-client sending.
        PayloadRegistrar registrar = event.registrar("1");
        // enqueueWork moves the consumer call onto the client main thread, and Guard.run wraps it
        // under the "Meteor (effects)" label.
        registrar.playToClient(Charge.TYPE, Charge.CODEC, (v, c) ->
                c.enqueueWork(() -> Guard.run("Meteor (effects)", () -> chargeReceiver.accept(v))));
        registrar.playToClient(Stop.TYPE, Stop.CODEC, (v, c) ->
                c.enqueueWork(() -> Guard.run("Meteor (effects)", () -> stopReceiver.accept(v))));
        registrar.playToClient(Flight.TYPE, Flight.CODEC, (v, c) ->
                c.enqueueWork(() -> Guard.run("Meteor (effects)", () -> flightReceiver.accept(v))));
        registrar.playToClient(Despawn.TYPE, Despawn.CODEC, (v, c) ->
                c.enqueueWork(() -> Guard.run("Meteor (effects)", () -> despawnReceiver.accept(v))));
    }

    /**
     * The payload carries the owner's dimension, UUID and current game time; an out-of-range size,
     * tick count or tier makes the Charge constructor throw before anything is sent.
     */
    public static void charge(ServerPlayer owner, UUID instance, Vec3 target, Vec3 sky, float size,
                              int chargeTicks, int elapsedTicks, int tier, boolean shower) {
        ServerLevel level = owner.serverLevel();
        broadcast(level, target, new Charge(level.dimension().location(), instance, owner.getUUID(),
                target, sky, size, chargeTicks, elapsedTicks, tier, shower, level.getGameTime()));
    }

    /**
     * target only chooses which players receive the stop; it is not written into the payload.
     */
    public static void stop(ServerLevel level, UUID instance, Vec3 target) {
        broadcast(level, target, new Stop(level.dimension().location(), instance));
    }

    /**
     * The meteor's current position serves both as the range centre and the sent position; an age
     * above 220 makes Flight throw.
     */
    public static void flight(ServerLevel level, UUID instance, MeteorProjectile meteor, int age) {
        broadcast(level, meteor.position(), new Flight(level.dimension().location(), instance,
                meteor.getUUID(), meteor.position(), meteor.getDeltaMovement(), meteor.size(),
                meteor.tier(), meteor.shower(), meteor.seed(), age, level.getGameTime()));
    }

    /**
     * Keyed by projectile UUID rather than the charge instance, so it matches Flight.projectile.
     */
    public static void despawn(ServerLevel level, UUID projectile, Vec3 position) {
        broadcast(level, position, new Despawn(level.dimension().location(), projectile));
    }

    /**
     * The strict comparison against 589,824 (768 squared) means a player exactly 768 blocks away
     * gets nothing; distance is full 3D, and only players in this level are checked.
     */
    private static void broadcast(ServerLevel level, Vec3 target, CustomPacketPayload payload) {
        for (ServerPlayer player : level.players()) {
            if (player.position().distanceToSqr(target) < 768.0D * 768.0D) {
                PacketDistributor.sendToPlayer(player, payload);
            }
        }
    }

    public record Charge(ResourceLocation dimension, UUID instance, UUID owner, Vec3 target, Vec3 sky,
                         float size, int chargeTicks, int elapsedTicks, int tier, boolean shower,
                         long serverTick) implements CustomPacketPayload {
        public static final Type<Charge> TYPE = new Type<>(id("meteor_charge"));
        /**
         * Writer and reader must list fields in the same order; tier is written as one byte and
         * read unsigned (0 to 255), so only the constructor's 0 to 2 check limits it.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Charge> CODEC = StreamCodec.of(
                (b, v) -> { b.writeResourceLocation(v.dimension); b.writeUUID(v.instance); b.writeUUID(v.owner);
                    vector(b, v.target); vector(b, v.sky); b.writeFloat(v.size); b.writeVarInt(v.chargeTicks);
                    b.writeVarInt(v.elapsedTicks); b.writeByte(v.tier); b.writeBoolean(v.shower); b.writeLong(v.serverTick); },
                b -> new Charge(b.readResourceLocation(), b.readUUID(), b.readUUID(), vector(b), vector(b),
                        b.readFloat(), b.readVarInt(), b.readVarInt(), b.readUnsignedByte(),
                        b.readBoolean(), b.readLong()));

        /** Rejects malformed visual metadata. */
        public Charge {
            Objects.requireNonNull(dimension); Objects.requireNonNull(instance);
            Objects.requireNonNull(owner); point(target); point(sky);
            // elapsedTicks may overrun chargeTicks by up to 40: with chargeTicks 100, elapsedTicks
            // 0 to 140 pass and 141 throws.
            if (!Float.isFinite(size) || size < 0.1F || size > 32.0F || chargeTicks < 1
                    || chargeTicks > 1_200 || elapsedTicks < 0 || elapsedTicks > chargeTicks + 40
                    || tier < 0 || tier > 2) {
                throw new IllegalArgumentException("Invalid meteor charge visual");
            }
        }
        @Override public Type<Charge> type() { return TYPE; }
    }

    /**
     * Identifies the charge to end by dimension plus instance UUID, matching the fields of the
     * Charge it stops.
     */
    public record Stop(ResourceLocation dimension, UUID instance) implements CustomPacketPayload {
        public static final Type<Stop> TYPE = new Type<>(id("meteor_charge_stop"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Stop> CODEC = StreamCodec.of(
                (b, v) -> { b.writeResourceLocation(v.dimension); b.writeUUID(v.instance); },
                b -> new Stop(b.readResourceLocation(), b.readUUID()));
        public Stop { Objects.requireNonNull(dimension); Objects.requireNonNull(instance); }
        @Override public Type<Stop> type() { return TYPE; }
    }

    /**
     * Snapshot of one projectile at a server tick, with the seed and age the client needs for its
     * own rendering.
     */
    public record Flight(ResourceLocation dimension, UUID instance, UUID projectile, Vec3 position,
                         Vec3 velocity, float size, int tier, boolean shower, int seed, int age,
                         long serverTick) implements CustomPacketPayload {
        public static final Type<Flight> TYPE = new Type<>(id("meteor_flight"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Flight> CODEC = StreamCodec.of(
                (b, v) -> { b.writeResourceLocation(v.dimension); b.writeUUID(v.instance); b.writeUUID(v.projectile);
                    vector(b, v.position); vector(b, v.velocity); b.writeFloat(v.size); b.writeByte(v.tier);
                    b.writeBoolean(v.shower); b.writeInt(v.seed); b.writeVarInt(v.age); b.writeLong(v.serverTick); },
                b -> new Flight(b.readResourceLocation(), b.readUUID(), b.readUUID(), vector(b), vector(b),
                        b.readFloat(), b.readUnsignedByte(), b.readBoolean(), b.readInt(), b.readVarInt(), b.readLong()));

        public Flight {
            Objects.requireNonNull(dimension); Objects.requireNonNull(instance); Objects.requireNonNull(projectile);
            point(position); point(velocity);
            // The velocity limit is speed above 8 blocks per tick: (6, 0, 6) has squared length 72
            // and throws, while (4, 0, 4) at 32 passes.
            if (!Float.isFinite(size) || size < 0.1F || size > 32.0F || tier < 0 || tier > 2 || age < 0
                    || age > 220 || velocity.lengthSqr() > 64.0D) {
                throw new IllegalArgumentException("Invalid meteor flight visual");
            }
        }
        @Override public Type<Flight> type() { return TYPE; }
    }

    /**
     * Its type id is meteor_flight_stop, the counterpart of meteor_flight, not of the charge
     * payloads.
     */
    public record Despawn(ResourceLocation dimension, UUID projectile) implements CustomPacketPayload {
        public static final Type<Despawn> TYPE = new Type<>(id("meteor_flight_stop"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Despawn> CODEC = StreamCodec.of(
                (b, v) -> { b.writeResourceLocation(v.dimension); b.writeUUID(v.projectile); },
                b -> new Despawn(b.readResourceLocation(), b.readUUID()));
        public Despawn { Objects.requireNonNull(dimension); Objects.requireNonNull(projectile); }
        @Override public Type<Despawn> type() { return TYPE; }
    }
}
