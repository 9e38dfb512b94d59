/*
 * Defines the three client-bound Thunder Storm payloads: storm state, a single strike, and a stop
 * notice. Each comes with its wire codec and a compact constructor that rejects bad values on both
 * send and decode. Server-side helpers stamp the level's dimension and game time and send a
 * payload only to players horizontally within the storm radius plus VIEW_MARGIN. On the client,
 * each registered handler hands the decoded payload to a receiver that client code installs
 * through clientReceiver. Until that happens the receivers are no-ops, so payloads are dropped.
 */
package dev.arcana.magic.thunderstorm;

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

/**
 * Thunder Storm's network payloads — storm state, strike events and stop notices,
 * sent to players near the storm.
 */
@EventBusSubscriber(modid = "arcana")
public final class ThunderStormVisuals {
    private ThunderStormVisuals() {}

    public static final String EFFECTS = "Thunder Storm (effects)";
    /**
     * With a radius of 300, players up to 556 blocks away horizontally receive the packets.
     */
    public static final double VIEW_MARGIN = 256.0; // extra broadcast range beyond the storm radius

    private static ResourceLocation id(String path) { return ResourceLocation.fromNamespaceAndPath("arcana", path); }

    /**
     * Shared by all three payloads; a null dimension or instance throws before any other check
     * runs.
     */
    private static void common(ResourceLocation dimension, UUID instance) {
        Objects.requireNonNull(dimension); Objects.requireNonNull(instance);
    }

    private static void point(Vec3 point) {
        // Rejects null, NaN, infinite values, and any axis beyond ±30,000,000, so a malformed
        // position fails while the packet is being built or decoded.
        if (point == null || !coordinate(point.x) || !coordinate(point.y) || !coordinate(point.z))
            throw new IllegalArgumentException("Invalid Thunder Storm position");
    }

    private static boolean coordinate(double value) {
        return Double.isFinite(value) && Math.abs(value) <= 30_000_000.0;
    }

    /**
     * The write order x, y, z must match the read order in the overload below.
     */
    private static void vector(RegistryFriendlyByteBuf buffer, Vec3 point) {
        buffer.writeDouble(point.x); buffer.writeDouble(point.y); buffer.writeDouble(point.z);
    }

    private static Vec3 vector(RegistryFriendlyByteBuf buffer) {
        return new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
    }

    // — client entry points —

    private static java.util.function.Consumer<Storm> stormReceiver = v -> {};
    /**
     * Defaults swallow every payload until clientReceiver installs real handlers.
     */
    private static java.util.function.Consumer<Strike> strikeReceiver = v -> {};
    private static java.util.function.Consumer<Stop> stopReceiver = v -> {};

    /**
     * Replaces all three receivers; each argument must be non-null.
     */
    public static void clientReceiver(java.util.function.Consumer<Storm> storm,
                                      java.util.function.Consumer<Strike> strike,
                                      java.util.function.Consumer<Stop> stop) {
        stormReceiver = Objects.requireNonNull(storm);
        strikeReceiver = Objects.requireNonNull(strike);
        stopReceiver = Objects.requireNonNull(stop);
    }

    // — wire —

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        // The version string here is the one these three payloads are registered under.
        PayloadRegistrar registrar = event.registrar("1");

        // The receiver field is read only when the queued work runs on the main thread, so a
        // receiver installed later still takes effect. Each call is wrapped in Guard.run under the
        // EFFECTS label.
        registrar.playToClient(Storm.TYPE, Storm.CODEC, (p, c) -> c.enqueueWork(
                () -> Guard.run(EFFECTS, () -> stormReceiver.accept(p))));
        registrar.playToClient(Strike.TYPE, Strike.CODEC, (p, c) -> c.enqueueWork(
                () -> Guard.run(EFFECTS, () -> strikeReceiver.accept(p))));
        registrar.playToClient(Stop.TYPE, Stop.CODEC, (p, c) -> c.enqueueWork(
                () -> Guard.run(EFFECTS, () -> stopReceiver.accept(p))));
    }

    // — payloads —

    /** Storm state sent to nearby clients. */
    public record Storm(
            ResourceLocation dimension, UUID instance, UUID owner,
            Vec3 center, double radius, int chargeTicks, int durationTicks,
            int elapsedTicks, boolean released, int tier, int level, long serverTick
    ) implements CustomPacketPayload {
        public static final Type<Storm> TYPE = new Type<>(id("thunder_storm_state"));
        /**
         * The writer and reader must stay field-for-field in step. Tier and level travel as single
         * bytes and are read back unsigned, so the constructor's range check is what limits them.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Storm> CODEC = StreamCodec.of(
                (b, p) -> { b.writeResourceLocation(p.dimension); b.writeUUID(p.instance);
                    b.writeUUID(p.owner); vector(b, p.center); b.writeDouble(p.radius);
                    b.writeVarInt(p.chargeTicks); b.writeVarInt(p.durationTicks);
                    b.writeVarInt(p.elapsedTicks); b.writeBoolean(p.released);
                    b.writeByte(p.tier); b.writeByte(p.level); b.writeLong(p.serverTick); },
                b -> new Storm(b.readResourceLocation(), b.readUUID(), b.readUUID(), vector(b),
                        b.readDouble(), b.readVarInt(), b.readVarInt(), b.readVarInt(), b.readBoolean(),
                        b.readUnsignedByte(), b.readUnsignedByte(), b.readLong())
        );
        /**
         * The limits cover the balance curves, whose maxima are radius 550, charge 300 and
         * duration 1500. Elapsed ticks may exceed charge plus duration by up to 80; for example,
         * charge 300 and duration 600 allow at most 980.
         */
        public Storm {
            common(dimension, instance); Objects.requireNonNull(owner); point(center);
            if (!Double.isFinite(radius) || radius < 1 || radius > 1_024 || chargeTicks < 1
                    || chargeTicks > 1_200 || durationTicks < 1 || durationTicks > 2_400
                    || elapsedTicks < 0 || elapsedTicks > chargeTicks + durationTicks + 80
                    || tier < 0 || tier > 2 || level < 0 || level > 10) throw new IllegalArgumentException("Invalid Thunder Storm state");
        }
        @Override public Type<Storm> type() { return TYPE; }
    }

    /** One strike: the bolt from/to, and whether it struck anything. */
    public record Strike(
            ResourceLocation dimension, UUID instance,
            Vec3 from, Vec3 to, long seed, int tier, boolean struck, long serverTick
    ) implements CustomPacketPayload {
        public static final Type<Strike> TYPE = new Type<>(id("thunder_storm_strike"));
        /**
         * Same lockstep rule as the storm codec: two vectors, then the seed, tier, struck flag and
         * tick, in that order.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Strike> CODEC = StreamCodec.of(
                (b, p) -> { b.writeResourceLocation(p.dimension); b.writeUUID(p.instance);
                    vector(b, p.from); vector(b, p.to); b.writeLong(p.seed);
                    b.writeByte(p.tier); b.writeBoolean(p.struck); b.writeLong(p.serverTick); },
                b -> new Strike(b.readResourceLocation(), b.readUUID(), vector(b), vector(b),
                        b.readLong(), b.readUnsignedByte(), b.readBoolean(), b.readLong())
        );
        public Strike {
            common(dimension, instance); point(from); point(to);
            // 1,048,576 is 1024 squared, so the bolt's endpoints may be at most 1024 blocks apart.
            if (tier < 0 || tier > 2 || from.distanceToSqr(to) > 1_048_576.0)
                throw new IllegalArgumentException("Invalid Thunder Storm strike");
        }
        @Override public Type<Strike> type() { return TYPE; }
    }

    /**
     * Carries only the dimension and instance id that name the storm being ended.
     */
    public record Stop(ResourceLocation dimension, UUID instance) implements CustomPacketPayload {
        public static final Type<Stop> TYPE = new Type<>(id("thunder_storm_stop"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Stop> CODEC = StreamCodec.of(
                (b, p) -> { b.writeResourceLocation(p.dimension); b.writeUUID(p.instance); },
                b -> new Stop(b.readResourceLocation(), b.readUUID())
        );
        public Stop { common(dimension, instance); }
        @Override public Type<Stop> type() { return TYPE; }
    }

    /** Everyone within the storm radius plus a margin hears of it. */
    public static void storm(ServerPlayer owner, UUID instance, Vec3 center, double radius,
                             int chargeTicks, int durationTicks, int elapsedTicks,
                             boolean released, int tier, int level) {
        // The state is stamped with the owner's level game time at the moment of sending.
        ServerLevel world = owner.serverLevel();
        broadcast(world, center, radius + VIEW_MARGIN, new Storm(world.dimension().location(),
                instance, owner.getUUID(), center, radius, chargeTicks, durationTicks,
                elapsedTicks, released, tier, level, world.getGameTime()));
    }

    /**
     * Unlike storm, this takes the level directly, since there is no owner player to take it from.
     */
    public static void strike(ServerLevel level, UUID instance, Vec3 center, double radius,
                              Vec3 from, Vec3 to, long seed, int tier, boolean struck) {
        broadcast(level, center, radius + VIEW_MARGIN, new Strike(level.dimension().location(),
                instance, from, to, seed, tier, struck, level.getGameTime()));
    }

    /**
     * Uses the same center, radius and margin as the other sends, so the same players who were
     * sent state also get the stop.
     */
    public static void stop(ServerLevel level, UUID instance, Vec3 center, double radius) {
        broadcast(level, center, radius + VIEW_MARGIN,
                new Stop(level.dimension().location(), instance));
    }

    /**
     * Only players in the given level are checked, and only horizontally, because height is
     * ignored. Squared distances avoid a square root; a player 400 east and 300 north (distance
     * 500) is inside a 556 range.
     */
    private static void broadcast(ServerLevel level, Vec3 center, double range, CustomPacketPayload payload) {
        for (ServerPlayer viewer : level.players()) {
            double dx = viewer.getX() - center.x, dz = viewer.getZ() - center.z;
            if (dx * dx + dz * dz <= range * range)
                PacketDistributor.sendToPlayer(viewer, payload);
        }
    }
}
