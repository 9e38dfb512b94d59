/*
 * Defines the server-to-client payloads for a lifted-ground effect: a full snapshot of a lifted
 * chunk, motion updates for it, a stop for a whole cast, and debris when a chunk breaks. Server
 * code builds these records and passes them to broadcast, which sends each one to nearby players.
 * On the client, register routes each payload type to a shared static consumer that clientReceiver
 * installs. Every record constructor rejects invalid fields, and decoding goes through those
 * constructors, so bad data throws on both the sending and the receiving side.
 */
package dev.arcana.magic.liftground;

import dev.arcana.util.Guard;

import java.util.ArrayList;
import java.util.List;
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
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

@EventBusSubscriber(modid = "arcana")
public final class LiftGroundPackets {
    /**
     * Phase codes 0 to 3, carried in Chunk and Motion and range-checked by phase().
     */
    public static final int LIFT = 0;
    public static final int FLIGHT = 1;
    public static final int IMPACT = 2;
    public static final int CANCEL = 3;

    /**
     * Until clientReceiver replaces them, these no-op consumers quietly drop every incoming
     * payload. The handlers read these fields when the work runs, not when registering, so
     * consumers installed later still take effect.
     */
    private static Consumer<Chunk> chunks = value -> { };
    private static Consumer<Motion> motions = value -> { };
    private static Consumer<Stop> stops = value -> { };
    private static Consumer<Break> breaks = value -> { };

    private LiftGroundPackets() {
    }

    /**
     * Accepts elapsed ticks from 0 to 36000 and duration from 1 to 1200; for example, phase 4 or a
     * duration of 0 throws.
     */
    private static void phase(int phase, int elapsed, int duration) {
        if (phase < LIFT || phase > CANCEL || elapsed < 0 || elapsed > 36000
                || duration < 1 || duration > 1200) {
            throw new IllegalArgumentException("Invalid lifted chunk phase");
        }
    }

    /**
     * Also used for velocity, so velocity components face the same finite and magnitude limit
     * before Motion applies its own tighter bound.
     */
    private static void point(Vec3 p) {
        if (p == null || !finite(p.x) || !finite(p.y) || !finite(p.z)) {
            throw new IllegalArgumentException("Invalid lifted chunk position");
        }
    }

    private static boolean finite(double value) {
        // Rejects NaN, infinities and any coordinate whose magnitude exceeds 30,000,000.
        return Double.isFinite(value) && Math.abs(value) <= 30_000_000.0;
    }

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("arcana", path);
    }

    /**
     * Writes x, y, z in that order; the reader below must consume them in the same order.
     */
    private static void vector(RegistryFriendlyByteBuf b, Vec3 p) {
        b.writeDouble(p.x);
        b.writeDouble(p.y);
        b.writeDouble(p.z);
    }

    private static Vec3 vector(RegistryFriendlyByteBuf b) {
        // Java evaluates constructor arguments left to right, so the reads match the x, y, z write
        // order.
        return new Vec3(b.readDouble(), b.readDouble(), b.readDouble());
    }

    private static List<Voxel> cells(RegistryFriendlyByteBuf b) {
        // The count is read and checked before allocation, so a corrupt count cannot size a huge
        // list; the 1 to 256 range matches the Chunk constructor.
        int n = b.readVarInt();
        if (n < 1 || n > 256) {
            throw new IllegalArgumentException("Invalid lifted block count");
        }
        ArrayList<Voxel> result = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            // readByte sign-extends, so offsets written as -8..8 come back unchanged, and Voxel
            // then re-checks them.
            result.add(new Voxel(b.readByte(), b.readByte(), b.readByte(), b.readVarInt()));
        }
        return result;
    }

    /**
     * Replaces only the chunk, motion and stop consumers; the break consumer keeps whatever it
     * held before.
     */
    public static void clientReceiver(Consumer<Chunk> chunk, Consumer<Motion> motion,
                                      Consumer<Stop> stop) {
        chunks = Objects.requireNonNull(chunk);
        motions = Objects.requireNonNull(motion);
        stops = Objects.requireNonNull(stop);
    }

    /**
     * Also sets the break consumer; a null argument throws before that field is written, after the
     * first three have already been replaced.
     */
    public static void clientReceiver(Consumer<Chunk> chunk, Consumer<Motion> motion,
                                      Consumer<Stop> stop, Consumer<Break> broken) {
        clientReceiver(chunk, motion, stop);
        breaks = Objects.requireNonNull(broken);
    }

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        // Protocol version "1". Each handler defers to enqueueWork, so the consumer runs as queued
        // work rather than directly in the receive callback, passing through Guard.run with a
        // shared label.
        PayloadRegistrar r = event.registrar("1");
        r.playToClient(Chunk.TYPE, Chunk.CODEC, (v, c) -> c.enqueueWork(
                () -> Guard.run("Lift Ground (effects)", () -> chunks.accept(v))));
        r.playToClient(Motion.TYPE, Motion.CODEC, (v, c) -> c.enqueueWork(
                () -> Guard.run("Lift Ground (effects)", () -> motions.accept(v))));
        r.playToClient(Stop.TYPE, Stop.CODEC, (v, c) -> c.enqueueWork(
                () -> Guard.run("Lift Ground (effects)", () -> stops.accept(v))));
        r.playToClient(Break.TYPE, Break.CODEC, (v, c) -> c.enqueueWork(
                () -> Guard.run("Lift Ground (effects)", () -> breaks.accept(v))));
    }

    /**
     * Players are compared by squared distance against 256 squared (65536), which avoids a square
     * root; a player exactly 256 blocks away is not sent the payload.
     */
    static void broadcast(ServerLevel level, Vec3 point, CustomPacketPayload payload) {
        for (ServerPlayer player : level.players()) {
            if (player.position().distanceToSqr(point) < 256.0 * 256.0) {
                PacketDistributor.sendToPlayer(player, payload);
            }
        }
    }

    /**
     * One block of a lifted chunk, given as offsets from -8 to 8 on each axis, so every offset
     * fits in one signed byte on the wire.
     */
    public record Voxel(int x, int y, int z, int blockState) {
        public Voxel {
            if (Math.abs(x) > 8 || y < -8 || y > 8 || Math.abs(z) > 8
                    || blockState < 0) {
                throw new IllegalArgumentException("Invalid lifted block");
            }
        }
    }

    /**
     * Full description of one lifted chunk, with its blocks, current position, target and timing,
     * identified by cast and chunk ids.
     */
    public record Chunk(ResourceLocation dimension, UUID cast, UUID chunk, UUID owner,
                        BlockPos source, List<Voxel> voxels, Vec3 position, Vec3 target,
                        float radius, int tier, int index, int phase, int elapsedTicks,
                        int durationTicks, long serverTick) implements CustomPacketPayload {
        public static final Type<Chunk> TYPE = new Type<>(id("lift_ground_chunk"));
        /**
         * The writer's field order must match the reader's constructor-argument order exactly;
         * reordering either side corrupts every field after the change.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Chunk> CODEC = StreamCodec.of(
                (b, v) -> {
                    b.writeResourceLocation(v.dimension);
                    b.writeUUID(v.cast);
                    b.writeUUID(v.chunk);
                    b.writeUUID(v.owner);
                    b.writeBlockPos(v.source);
                    b.writeVarInt(v.voxels.size());
                    for (Voxel cell : v.voxels) {
                        b.writeByte(cell.x);
                        b.writeByte(cell.y);
                        b.writeByte(cell.z);
                        b.writeVarInt(cell.blockState);
                    }
                    vector(b, v.position);
                    vector(b, v.target);
                    b.writeFloat(v.radius);
                    // Tier, index and phase go out as single bytes and are read back unsigned (0
                    // to 255), which covers the 0 to 2 and 0 to 3 ranges the constructor enforces.
                    b.writeByte(v.tier);
                    b.writeByte(v.index);
                    b.writeByte(v.phase);
                    b.writeVarInt(v.elapsedTicks);
                    b.writeVarInt(v.durationTicks);
                    b.writeLong(v.serverTick);
                },
                b -> new Chunk(b.readResourceLocation(), b.readUUID(), b.readUUID(),
                        b.readUUID(), b.readBlockPos(), cells(b), vector(b), vector(b),
                        b.readFloat(), b.readUnsignedByte(), b.readUnsignedByte(),
                        b.readUnsignedByte(), b.readVarInt(), b.readVarInt(), b.readLong())
        );

        public Chunk {
            Objects.requireNonNull(dimension);
            Objects.requireNonNull(cast);
            Objects.requireNonNull(chunk);
            Objects.requireNonNull(owner);
            Objects.requireNonNull(source);
            // List.copyOf yields an immutable copy and throws on a null list or null elements, so
            // later changes to the caller's list do not reach the payload.
            voxels = List.copyOf(voxels);
            point(position);
            point(target);
            LiftGroundPackets.phase(phase, elapsedTicks, durationTicks);
            // The radius must be finite and in (0, 10]; tier and index must each be 0 to 2.
            if (voxels.isEmpty() || voxels.size() > 256 || !Float.isFinite(radius)
                    || radius <= 0f || radius > 10f || tier < 0 || tier > 2
                    || index < 0 || index > 2) {
                throw new IllegalArgumentException("Invalid ground chunk visual");
            }
        }

        @Override
        public Type<Chunk> type() {
            return TYPE;
        }
    }

    /**
     * Per-tick update for a lifted chunk already described by a Chunk payload with the same cast
     * and chunk ids.
     */
    public record Motion(ResourceLocation dimension, UUID cast, UUID chunk, UUID owner,
                         Vec3 position, Vec3 velocity, Vec3 target, int phase,
                         int elapsedTicks, int durationTicks, long serverTick)
            implements CustomPacketPayload {
        public static final Type<Motion> TYPE = new Type<>(id("lift_ground_motion"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Motion> CODEC = StreamCodec.of(
                (b, v) -> {
                    b.writeResourceLocation(v.dimension);
                    b.writeUUID(v.cast);
                    b.writeUUID(v.chunk);
                    b.writeUUID(v.owner);
                    vector(b, v.position);
                    vector(b, v.velocity);
                    vector(b, v.target);
                    b.writeByte(v.phase);
                    b.writeVarInt(v.elapsedTicks);
                    b.writeVarInt(v.durationTicks);
                    b.writeLong(v.serverTick);
                },
                b -> new Motion(b.readResourceLocation(), b.readUUID(), b.readUUID(), b.readUUID(),
                        vector(b), vector(b), vector(b), b.readUnsignedByte(),
                        b.readVarInt(), b.readVarInt(), b.readLong())
        );

        public Motion {
            Objects.requireNonNull(dimension);
            Objects.requireNonNull(cast);
            Objects.requireNonNull(chunk);
            Objects.requireNonNull(owner);
            point(position);
            point(velocity);
            point(target);
            LiftGroundPackets.phase(phase, elapsedTicks, durationTicks);
            // The velocity length must not exceed 8; for example, (6, 6, 0) has a squared length
            // of 72, which is over 64, so it throws.
            if (velocity.lengthSqr() > 8.0 * 8.0) {
                throw new IllegalArgumentException("Invalid ground chunk velocity");
            }
        }

        @Override
        public Type<Motion> type() {
            return TYPE;
        }
    }

    /**
     * Carries only the dimension and cast id, so one payload covers every chunk of that cast.
     */
    public record Stop(ResourceLocation dimension, UUID cast) implements CustomPacketPayload {
        public static final Type<Stop> TYPE = new Type<>(id("lift_ground_stop"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Stop> CODEC = StreamCodec.of(
                (b, v) -> {
                    b.writeResourceLocation(v.dimension);
                    b.writeUUID(v.cast);
                },
                b -> new Stop(b.readResourceLocation(), b.readUUID())
        );

        public Stop {
            Objects.requireNonNull(dimension);
            Objects.requireNonNull(cast);
        }

        @Override
        public Type<Stop> type() {
            return TYPE;
        }
    }

    /**
     * Debris for a broken chunk: a block state, a particle count from 1 to 32, and a seed.
     */
    public record Break(ResourceLocation dimension, UUID chunk, Vec3 position, int blockState,
                        int count, long seed) implements CustomPacketPayload {
        public static final Type<Break> TYPE = new Type<>(id("lift_ground_break"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Break> CODEC = StreamCodec.of(
                (b, v) -> {
                    b.writeResourceLocation(v.dimension);
                    b.writeUUID(v.chunk);
                    vector(b, v.position);
                    b.writeVarInt(v.blockState);
                    b.writeVarInt(v.count);
                    b.writeLong(v.seed);
                },
                b -> new Break(b.readResourceLocation(), b.readUUID(), vector(b),
                        b.readVarInt(), b.readVarInt(), b.readLong())
        );

        public Break {
            Objects.requireNonNull(dimension);
            Objects.requireNonNull(chunk);
            point(position);
            if (blockState < 0 || count < 1 || count > 32) {
                throw new IllegalArgumentException("Invalid lifted ground debris");
            }
        }

        @Override
        public Type<Break> type() {
            return TYPE;
        }
    }
}
