/*
 * Carries Block Blow visuals from server to clients. publish builds a checked Visual, keeps it as
 * a per-cast snapshot until phase 2 or until it goes stale, and sends it to players in the same
 * dimension within 192 blocks. Joins, dimension changes and a once-per-second tick resend fresh
 * snapshots, so players who arrive late still see casts in progress. The codec writes each piece
 * as a block state id and reads it back through material. Received payloads reach the receiver
 * installed by client on the main thread. Snapshot state is static and is cleared when the server
 * stops.
 */
package dev.arcana.magic.blockblow;

import dev.arcana.util.Guard;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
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
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

/** Bounded visual bridge for Block Blow. It contains no interaction state. */
@EventBusSubscriber(modid = "arcana")
public final class BlockBlowPackets {
    public static final String EFFECTS = "Block Blow (effects)";
    /**
     * Defaults to a no-op, so payloads that arrive before client installs a receiver do nothing.
     */
    private static Consumer<Visual> receiver = value -> {};
    /**
     * Insertion order lets publish evict the oldest cast when the map is full.
     */
    private static final Map<UUID, Snapshot> SNAPSHOTS = new LinkedHashMap<>();

    private BlockBlowPackets() {
    }

    /** Installs the client-side receiver for visuals. */
    public static void client(Consumer<Visual> value) {
        receiver = Objects.requireNonNull(value);
    }

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        // Protocol version "1". The handler uses enqueueWork to call the receiver on the main
        // thread.
        event.registrar("1").playToClient(Visual.TYPE, Visual.CODEC,
                (payload, context) -> context.enqueueWork(() -> Guard.run(EFFECTS,
                        () -> receiver.accept(payload))));
    }

    /** Server-owned snapshots let nearby players receive the current state of a cast. */
    public static void publish(ServerLevel level, UUID cast, BlockPos center, int radius, int tier,
            int phase, int duration, long started, List<Piece> pieces) {
        Guard.run(EFFECTS, () -> {
            Visual visual = new Visual(level.dimension().location(), cast, center, radius, tier, phase,
                    duration, started, pieces);
            // Phase 2 ends a cast: its snapshot is dropped, but the final visual is still sent
            // below.
            if (phase == 2) SNAPSHOTS.remove(cast);
            else {
                // Caps the map at 64 casts, and a new cast past that evicts the first-inserted
                // one. Updating an existing cast replaces its value and keeps its position.
                if (SNAPSHOTS.size() >= 64 && !SNAPSHOTS.containsKey(cast))
                    SNAPSHOTS.remove(SNAPSHOTS.keySet().iterator().next());
                SNAPSHOTS.put(cast, new Snapshot(level, visual));
            }
            for (ServerPlayer player : level.players()) if (nearby(player, visual))
                PacketDistributor.sendToPlayer(player, visual);
        });
    }

    private static boolean nearby(ServerPlayer player, Visual visual) {
        // Compares squared distances, so the cast must be strictly under 192 blocks away. For
        // example, 191 blocks gives 36481, which is below 36864.
        return player.level().dimension().location().equals(visual.dimension)
                && player.distanceToSqr(visual.center.getCenter()) < 192 * 192;
    }

    private static boolean fresh(Snapshot snapshot) {
        // A snapshot stays fresh for its duration plus 20 ticks, capped at 160. Duration 100 stays
        // fresh through tick 120 after the start, while duration 200 stops at 160.
        return snapshot.level.getGameTime() - snapshot.value.started <= Math.min(160,
                snapshot.value.duration + 20);
    }

    private static void sync(ServerPlayer player) {
        Guard.run(EFFECTS, () -> {
            // Every fresh nearby snapshot is resent, so a player may receive a visual they already
            // have.
            for (Snapshot snapshot : SNAPSHOTS.values())
                if (fresh(snapshot) && nearby(player, snapshot.value))
                    PacketDistributor.sendToPlayer(player, snapshot.value);
        });
    }

    @SubscribeEvent
    public static void join(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) sync(player);
    }

    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) sync(player);
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        // Prunes stale snapshots every tick. The resend below runs only when overworld game time
        // is a multiple of 20, about once per second.
        SNAPSHOTS.values().removeIf(snapshot -> !fresh(snapshot));
        if (SNAPSHOTS.isEmpty() || event.getServer().overworld().getGameTime() % 20 != 0) return;
        for (ServerPlayer player : event.getServer().getPlayerList().getPlayers()) sync(player);
    }

    public static void clear() {
        SNAPSHOTS.clear();
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        clear();
    }

    private static int material(int id) {
        BlockState state = Block.stateById(id);
        // Compares by identity with the default states. Any other state, and any other block, is
        // rejected, which limits decoded fragments to the two materials Piece allows.
        if (state == Blocks.COBBLESTONE.defaultBlockState()) return 0;
        if (state == Blocks.DIRT.defaultBlockState()) return 1;
        throw new IllegalArgumentException("Block Blow cannot create that block");
    }

    public record Piece(BlockPos position, int material, int launch, int flight) {
        public Piece {
            position = Objects.requireNonNull(position).immutable();
            // These bounds keep launch and flight within the unsigned bytes the codec uses for
            // them.
            if (material < 0 || material > 1 || launch < 0 || launch > 32
                    || flight < 1 || flight > 48)
                throw new IllegalArgumentException("Invalid Block Blow fragment");
        }

        /**
         * Tick offset at which the fragment lands. For example, launch 5 and flight 12 give 17.
         */
        public int lands() {
            return launch + flight;
        }

        public int stateId() {
            // Material 0 maps to cobblestone and 1 to dirt, the inverse of material.
            return Block.getId((material == 0 ? Blocks.COBBLESTONE : Blocks.DIRT).defaultBlockState());
        }
    }

    public record Visual(ResourceLocation dimension, UUID cast, BlockPos center, int radius, int tier,
            int phase, int duration, long started, List<Piece> pieces) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Visual> TYPE = new CustomPacketPayload.Type<>(
                ResourceLocation.parse("arcana:block_blow"));
        /**
         * The writer's field order must match the reader below exactly.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Visual> CODEC = StreamCodec.of((b, v) -> {
            b.writeResourceLocation(v.dimension);
            b.writeUUID(v.cast);
            b.writeBlockPos(v.center);
            // Radius, tier and phase are written as single bytes; the constructor limits them to
            // 7, 1 and 2.
            b.writeByte(v.radius);
            b.writeByte(v.tier);
            b.writeByte(v.phase);
            b.writeVarInt(v.duration);
            b.writeLong(v.started);
            b.writeVarInt(v.pieces.size());
            for (Piece p : v.pieces) {
                b.writeBlockPos(p.position);
                b.writeVarInt(p.stateId());
                b.writeByte(p.launch);
                b.writeByte(p.flight);
            }
        }, b -> {
            ResourceLocation dimension = b.readResourceLocation();
            UUID cast = b.readUUID();
            BlockPos center = b.readBlockPos();
            // Read unsigned, and the constructor's range checks still apply afterwards.
            int radius = b.readUnsignedByte();
            int tier = b.readUnsignedByte();
            int phase = b.readUnsignedByte();
            int duration = b.readVarInt();
            long started = b.readLong();
            int count = b.readVarInt();
            // The count is checked before it sizes the ArrayList, so a large value never drives
            // the allocation.
            if (count < 0 || count > 512)
                throw new IllegalArgumentException("Too many Block Blow fragments");
            ArrayList<Piece> pieces = new ArrayList<>(count);
            // Arguments evaluate left to right, matching the write order: position, state id,
            // launch, flight.
            for (int i = 0; i < count; i++) pieces.add(new Piece(b.readBlockPos(), material(b.readVarInt()),
                    b.readUnsignedByte(), b.readUnsignedByte()));
            return new Visual(dimension, cast, center, radius, tier, phase, duration, started, pieces);
        });

        public Visual {
            Objects.requireNonNull(dimension);
            Objects.requireNonNull(cast);
            center = Objects.requireNonNull(center).immutable();
            // List.copyOf makes pieces immutable and throws on null elements.
            pieces = List.copyOf(pieces);
            // Limits horizontal coordinates to 30,000,000 and height to 2048. The values are
            // widened to long, so abs of Integer.MIN_VALUE cannot overflow.
            if (Math.abs((long) center.getX()) > 30_000_000L
                    || Math.abs((long) center.getZ()) > 30_000_000L
                    || Math.abs((long) center.getY()) > 2048
                    || radius < 1 || radius > 7 || tier < 0 || tier > 1
                    || phase < 0 || phase > 2 || duration < 1
                    || duration > 1200
                    || pieces.size() > 512)
                throw new IllegalArgumentException("Invalid Block Blow visual");
            // Each fragment must lie within the radius of the center horizontally and within 16
            // blocks vertically. For example, radius 3 at center x 10 allows x from 7 to 13.
            for (Piece piece : pieces) if (Math.abs((long) piece.position.getX() - center.getX()) > radius
                    || Math.abs((long) piece.position.getZ() - center.getZ()) > radius
                    || Math.abs((long) piece.position.getY() - center.getY()) > 16)
                throw new IllegalArgumentException("Block Blow fragment outside its area");
        }

        @Override
        public CustomPacketPayload.Type<Visual> type() {return TYPE;}
    }

    /**
     * Keeps the level so fresh can read its game time.
     */
    private record Snapshot(ServerLevel level, Visual value) {
    }
}
