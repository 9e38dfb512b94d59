/*
 * Every fifth server tick, each online player in a party is sent the positions of the other
 * members of that party who are in the same dimension, alive, not spectating and within RANGE
 * blocks. tick filters candidates through inRange and splits the resulting markers into batches of
 * at most BATCH_SIZE. Only the final batch of an observer's round has last set to true, and an
 * empty round still sends one empty batch marked last. On the receiving side, register hands each
 * decoded Batch to the consumer installed through receiver, on the main thread. The Marker and
 * Batch constructors enforce the same length and count limits the codec uses.
 */
package dev.arcana.magic.party;

import dev.arcana.magic.team.TeamData;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Sends each party member the live positions of nearby party members for waypoint drawing. */
@EventBusSubscriber(modid = "arcana")
public final class PartyWaypoints {
    /** Interest radius in blocks; compared against squared distance (500^2). */
    public static final int RANGE = 500;
    /** Maximum markers per packet. */
    public static final int BATCH_SIZE = 64;

    /**
     * Shared slot replaced by receiver(...). The no-op default means batches arriving before a
     * consumer is installed are dropped instead of hitting a null.
     */
    private static Consumer<Batch> receiver = ignored -> {};

    private PartyWaypoints() {
    }

    /**
     * A NaN, infinite or negative distance fails, so a cross-dimension target with infinite
     * distance is rejected twice over. For example, 250000 (500 squared) passes and 250001 fails.
     */
    public static boolean inRange(boolean sameDimension, boolean alive, boolean spectator, double distanceSq) {
        return sameDimension && alive && !spectator && Double.isFinite(distanceSq) && distanceSq >= 0.0
                && distanceSq <= (double) RANGE * RANGE;
    }

    /**
     * Only one consumer is held, so the last call wins.
     */
    public static void receiver(Consumer<Batch> value) {
        receiver = value;
    }

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        // The lambda reads the static field when the work runs, so a consumer installed later
        // still receives subsequent batches.
        event.registrar("1").playToClient(Batch.TYPE, Batch.CODEC, (batch, context) ->
                context.enqueueWork(() -> receiver.accept(batch)));
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        // Only ticks whose count is a multiple of five proceed, such as 0, 5 and 10.
        if (server.getTickCount() % 5 != 0) {
            return;
        }
        PartyData parties = PartyData.get(server);
        TeamData teams = TeamData.get(server);
        for (ServerPlayer observer : server.getPlayerList().getPlayers()) {
            // Players outside any party get no packet at all, not even an empty batch.
            UUID party = parties.partyId(observer.getUUID());
            if (party == null) {
                continue;
            }
            List<Marker> visible = new ArrayList<>();
            // A dead observer collects no markers, but it still falls through and is sent the
            // empty batch marked last.
            if (observer.isAlive()) {
                for (ServerPlayer target : server.getPlayerList().getPlayers()) {
                    // This skips the observer and any player whose party differs. A target with no
                    // party gives a null id, and equals on null is false.
                    if (target == observer || !party.equals(parties.partyId(target.getUUID()))) {
                        continue;
                    }
                    boolean sameDimension = observer.level() == target.level();
                    // Infinity stands in for distance across dimensions, because distanceToSqr
                    // only compares coordinates within one level.
                    double distance = sameDimension ? observer.distanceToSqr(target) : Double.POSITIVE_INFINITY;
                    if (inRange(sameDimension, target.isAlive(), target.isSpectator(), distance)) {
                        visible.add(new Marker(target.getUUID(), target.getGameProfile().getName(),
                                teams.colorOf(target.getUUID()), target.getX(), target.getY(), target.getZ()));
                    }
                }
            }
            String dimension = observer.level().dimension().location().toString();
            // Every batch of this round carries the same overworld game time, so the receiver can
            // group batches by this value.
            long tickStamp = server.overworld().getGameTime();
            if (visible.isEmpty()) {
                PacketDistributor.sendToPlayer(observer, new Batch(tickStamp, dimension, true, List.of()));
                continue;
            }
            // With 130 markers, this sends slices [0,64), [64,128) and [128,130). Only the third
            // has to equal the size, so only it is marked last.
            for (int from = 0; from < visible.size(); from += BATCH_SIZE) {
                int to = Math.min(visible.size(), from + BATCH_SIZE);
                PacketDistributor.sendToPlayer(observer, new Batch(tickStamp, dimension, to == visible.size(),
                        visible.subList(from, to)));
            }
        }
    }

    /**
     * The constructor runs on decode too, so a wire marker with a name over 64 characters, a
     * colour outside 24-bit RGB or a non-finite coordinate throws.
     */
    public record Marker(UUID id, String name, int color, double x, double y, double z) {
        public Marker {
            if (id == null || name == null || name.length() > 64 || color < 0 || color > 0xFFFFFF
                    || !Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) {
                throw new IllegalArgumentException("Invalid party waypoint");
            }
        }
    }

    public record Batch(long sequence, String dimension, boolean last, List<Marker> markers) implements CustomPacketPayload {
        public static final Type<Batch> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("arcana", "party_waypoints"));

        public static final StreamCodec<RegistryFriendlyByteBuf, Batch> CODEC = StreamCodec.of(
                (buffer, value) -> {
                    buffer.writeLong(value.sequence);
                    // The 128 limit matches both the constructor check and the read limit in the
                    // decoder.
                    buffer.writeUtf(value.dimension, 128);
                    buffer.writeBoolean(value.last);
                    buffer.writeVarInt(value.markers.size());
                    for (Marker marker : value.markers) {
                        buffer.writeUUID(marker.id);
                        buffer.writeUtf(marker.name, 64);
                        buffer.writeInt(marker.color);
                        buffer.writeDouble(marker.x);
                        buffer.writeDouble(marker.y);
                        buffer.writeDouble(marker.z);
                    }
                },
                buffer -> {
                    long sequence = buffer.readLong();
                    String level = buffer.readUtf(128);
                    boolean last = buffer.readBoolean();
                    int count = buffer.readVarInt();
                    // The count is rejected before the list is allocated, so a negative or
                    // oversized varint never sizes an ArrayList.
                    if (count < 0 || count > BATCH_SIZE) {
                        throw new IllegalArgumentException("Party waypoint batch exceeds wire limit");
                    }
                    List<Marker> values = new ArrayList<>(count);
                    for (int i = 0; i < count; i++) {
                        values.add(new Marker(buffer.readUUID(), buffer.readUtf(64), buffer.readInt(),
                                buffer.readDouble(), buffer.readDouble(), buffer.readDouble()));
                    }
                    return new Batch(sequence, level, last, values);
                }
        );

        public Batch {
            // The list is copied before the size check, so the check and the record use an
            // immutable snapshot rather than the caller's list or subList view. List.copyOf also
            // throws on null elements.
            markers = List.copyOf(markers);
            if (dimension == null || dimension.length() > 128 || markers.size() > BATCH_SIZE) {
                throw new IllegalArgumentException("Invalid party waypoint batch");
            }
        }

        @Override
        public Type<Batch> type() {
            return TYPE;
        }
    }
}
