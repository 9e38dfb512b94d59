/*
 * Builds bounded spell-effect payloads on the server and delivers them to clients, where a
 * pluggable receiver handles them. sendTarget stamps each wave with a random id, the caster's
 * dimension and the current game time, then sends it either to the caster alone or to every player
 * in that level near either endpoint. The Wave codec writes and reads fields in one fixed order.
 * Its constructor's range checks apply on both sides, because decoding rebuilds the record through
 * that constructor. Until client installs a receiver, incoming waves go to a no-op consumer and
 * are dropped.
 */
package dev.arcana.magic.beginner;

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
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Server-chosen, bounded effect payloads handed to a client-side receiver. */
@EventBusSubscriber(modid = "arcana")
public final class BeginnerVisuals {

    /**
     * Label passed to Guard.run both when the client handles a wave and when the server builds and
     * sends one.
     */
    public static final String EFFECT = "Beginner magic (effects)";
    /**
     * Shared between the payload handler and client; it starts as a no-op so early packets do
     * nothing.
     */
    private static Consumer<Wave> receiver = w -> { };

    /**
     * A NaN or infinite component makes lengthSqr non-finite, so one check covers all three; then
     * x and z must lie within ±30,000,001 and y within ±4,096, so y = 5,000 fails.
     */
    private static boolean finite(Vec3 value) {
        return value != null && Double.isFinite(value.lengthSqr())
                && Math.abs(value.x) <= 30_000_001 && Math.abs(value.z) <= 30_000_001
                && Math.abs(value.y) <= 4_096;
    }

    /** Installs the client-side receiver for incoming waves. */
    public static void client(Consumer<Wave> value) {
        // Null is rejected here so the handler can call receiver without a null check.
        receiver = Objects.requireNonNull(value);
    }

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        // Handling is deferred with enqueueWork, so the receiver runs as queued work rather than
        // directly inside the network callback.
        event.registrar("1").playToClient(Wave.TYPE, Wave.CODEC,
                (Wave payload, IPayloadContext context) -> context.enqueueWork(() -> Guard.run(EFFECT, () -> receiver.accept(payload))));
    }

    public static void send(ServerPlayer caster, int kind, Vec3 from, Vec3 to, double radius, int tier,
                            int duration, List<BlockPos> blocks, boolean privateToCaster) {
        // The caster is also the target, so this is sendTarget aimed at the caster.
        sendTarget(caster, kind, caster.getUUID(), from, to, radius, tier, duration, blocks, privateToCaster);
    }

    public static void sendTarget(ServerPlayer caster, int kind, UUID target, Vec3 from, Vec3 to, double radius,
                                  int tier, int duration, List<BlockPos> blocks, boolean privateToCaster) {
        Guard.run(EFFECT, () -> {
            // The Wave constructor validates every argument before anything is sent, so one
            // out-of-range value stops the whole broadcast.
            Wave wave = new Wave(caster.level().dimension().location(), UUID.randomUUID(), caster.getUUID(),
                    target, kind, from, to, radius, tier, duration, blocks, caster.level().getGameTime());
            if (privateToCaster) {
                PacketDistributor.sendToPlayer(caster, wave);
                return;
            }
            for (ServerPlayer player : caster.serverLevel().players()) {
                // 16,384 is 128 squared, so a player gets the wave within 128 blocks of either
                // endpoint; for example, 100 blocks from the start and 200 from the end still
                // qualifies.
                if (player.distanceToSqr(from) < 16_384 || player.distanceToSqr(to) < 16_384) {
                    PacketDistributor.sendToPlayer(player, wave);
                }
            }
        });
    }

    private BeginnerVisuals() {
    }

    /**
     * Network payload for one effect; a record, so fields are fixed once built.
     */
    public record Wave(ResourceLocation dimension, UUID id, UUID owner, UUID target, int kind,
                       Vec3 from, Vec3 to, double radius, int tier, int duration,
                       List<BlockPos> blocks, long serverTick) implements CustomPacketPayload {
        public static final Type<Wave> TYPE = new Type<>(ResourceLocation.parse("arcana:beginner_wave"));
        /**
         * Encoder and decoder must keep the same field order, or every field after a mismatch is
         * misread.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Wave> CODEC = StreamCodec.of(
                (buffer, wave) -> {
                    buffer.writeResourceLocation(wave.dimension);
                    buffer.writeUUID(wave.id);
                    buffer.writeUUID(wave.owner);
                    buffer.writeUUID(wave.target);
                    // Kind and tier are sent as single bytes and read back unsigned; their valid
                    // ranges of 0–12 and 0–2 fit in a byte.
                    buffer.writeByte(wave.kind);
                    buffer.writeDouble(wave.from.x);
                    buffer.writeDouble(wave.from.y);
                    buffer.writeDouble(wave.from.z);
                    buffer.writeDouble(wave.to.x);
                    buffer.writeDouble(wave.to.y);
                    buffer.writeDouble(wave.to.z);
                    buffer.writeDouble(wave.radius);
                    buffer.writeByte(wave.tier);
                    buffer.writeVarInt(wave.duration);
                    buffer.writeVarInt(wave.blocks.size());
                    wave.blocks.forEach(buffer::writeBlockPos);
                    buffer.writeLong(wave.serverTick);
                },
                buffer -> {
                    ResourceLocation dimension = buffer.readResourceLocation();
                    UUID id = buffer.readUUID();
                    UUID owner = buffer.readUUID();
                    UUID target = buffer.readUUID();
                    int kind = buffer.readUnsignedByte();
                    Vec3 from = new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
                    Vec3 to = new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
                    double radius = buffer.readDouble();
                    int tier = buffer.readUnsignedByte();
                    int duration = buffer.readVarInt();
                    int count = buffer.readVarInt();
                    // The count is checked before any block is read, so a huge length cannot drive
                    // the loop; 64 matches the constructor's limit.
                    if (count < 0 || count > 64) throw new IllegalArgumentException("Too many highlighted blocks");
                    ArrayList<BlockPos> blocks = new ArrayList<>();
                    for (int i = 0; i < count; i++) blocks.add(buffer.readBlockPos());
                    return new Wave(dimension, id, owner, target, kind, from, to, radius, tier,
                            duration, blocks, buffer.readLong());
                });

        /**
         * This constructor also runs on the client during decode, so a malformed packet throws
         * there instead of reaching the receiver.
         */
        public Wave {
            Objects.requireNonNull(dimension);
            Objects.requireNonNull(id);
            Objects.requireNonNull(owner);
            Objects.requireNonNull(target);
            // List.copyOf makes an unmodifiable copy and throws on a null list or null elements.
            blocks = List.copyOf(blocks);
            // Kind must be 0–12, tier 0–2, radius 0.1–32 and finite, duration 1–1200 ticks, and
            // there may be at most 64 blocks.
            if (!finite(from) || !finite(to) || kind < 0 || kind > 12 || !Double.isFinite(radius)
                    || radius < 0.1 || radius > 32 || tier < 0 || tier > 2 || duration < 1
                    || duration > 1200 || blocks.size() > 64) {
                throw new IllegalArgumentException("Invalid beginner spell effect");
            }
        }

        @Override
        public Type<Wave> type() {
            return TYPE;
        }
    }
}
