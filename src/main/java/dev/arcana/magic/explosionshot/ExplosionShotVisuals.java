/*
 * Carries explosion-shot impact bursts from the server to nearby clients and hands each one to a
 * client-side consumer. impact and impactFar build a Burst for the level's dimension and send it
 * to players near the point. Because the codec decodes through the canonical constructor, its
 * range checks run both when a burst is built and when one is received. register installs the
 * play-to-client handler under network version "1". The handler queues each burst onto the main
 * thread and passes it, inside Guard.run, to whatever receiver clientReceiver last installed.
 */
package dev.arcana.magic.explosionshot;

import dev.arcana.util.Guard;

import java.util.Objects;
import java.util.function.Consumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Impact visuals sent from the server to nearby clients. The payload
 * constructor validates every field.
 */
@EventBusSubscriber(modid = "arcana")
public final class ExplosionShotVisuals {
    /**
     * A no-op default, so bursts that arrive before clientReceiver is called are dropped.
     */
    private static Consumer<Burst> receiver = burst -> {
    };

    private ExplosionShotVisuals() {
    }

    private static boolean coordinate(double value) {
        // Coordinates must be finite and within ±3.0E7 on every axis.
        return Double.isFinite(value) && Math.abs(value) <= 3.0E7;
    }

    public static void clientReceiver(Consumer<Burst> value) {
        // A null consumer is rejected here, so receiver is never null.
        receiver = Objects.requireNonNull(value);
    }

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        // enqueueWork moves the handling off the network thread, and Guard.run wraps the receiver
        // so its failures are reported under the effects label.
        event.registrar("1").playToClient(Burst.TYPE, Burst.CODEC,
                (Burst body, IPayloadContext context) -> context.enqueueWork(
                        () -> Guard.run("Explosion Shot (effects)", () -> receiver.accept(body))));
    }

    /** Sends the burst to players within 128 blocks. */
    public static void impact(ServerLevel level, Vec3 at, float radius, int tier, long seed, int debrisState) {
        // The six-argument Burst uses viewDistance 96, while delivery uses a fixed 128-block
        // radius.
        PacketDistributor.sendToPlayersNear(level, null, at.x, at.y, at.z,
                128.0, new Burst(level.dimension().location(), at,
                        radius, tier, seed, debrisState), new CustomPacketPayload[0]);
    }

    /** Sends the burst with a custom view distance to players within that distance. */
    public static void impactFar(ServerLevel level, Vec3 at, float radius, int tier, long seed,
                                 int debrisState, int viewDistance) {
        // The same viewDistance is used both in the payload and as the send radius; outside
        // 96..768 the constructor throws before anything is sent.
        Burst value = new Burst(level.dimension().location(), at,
                radius, tier, seed, debrisState, viewDistance);
        PacketDistributor.sendToPlayersNear(level, null, at.x, at.y, at.z,
                viewDistance, value, new CustomPacketPayload[0]);
    }

    /**
     * @param debrisState non-negative debris information for the client effect
     */
    public record Burst(ResourceLocation dimension, Vec3 position, float radius,
                        int tier, long seed, int debrisState, int viewDistance) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Burst> TYPE = new CustomPacketPayload.Type<>(
                ResourceLocation.fromNamespaceAndPath("arcana", "explosion_shot_burst"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Burst> CODEC = StreamCodec.of(
                (buffer, value) -> {
                    buffer.writeResourceLocation(value.dimension);
                    buffer.writeDouble(value.position.x);
                    buffer.writeDouble(value.position.y);
                    buffer.writeDouble(value.position.z);
                    buffer.writeFloat(value.radius);
                    // Tier travels as one byte and is read back unsigned, which fits the allowed
                    // tiers 0..2.
                    buffer.writeByte(value.tier);
                    buffer.writeLong(value.seed);
                    // The varints carry debrisState and viewDistance; the constructor rejects
                    // negative debrisState, and viewDistance must lie between 96 and 768.
                    buffer.writeVarInt(value.debrisState);
                    buffer.writeVarInt(value.viewDistance);
                },
                buffer -> new Burst(buffer.readResourceLocation(),
                        new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()),
                        buffer.readFloat(), buffer.readUnsignedByte(), buffer.readLong(),
                        buffer.readVarInt(), buffer.readVarInt()));

        public Burst(ResourceLocation dimension, Vec3 position, float radius,
                     int tier, long seed, int debrisState) {
            // A default view distance of 96, the smallest value the constructor accepts.
            this(dimension, position, radius, tier, seed, debrisState, 96);
        }

        public Burst {
            // The checks cover a non-null dimension and position, coordinates within ±3.0E7, a
            // finite radius of 0.1..25, tier 0..2, non-negative debrisState and viewDistance
            // 96..768.
            if (dimension == null || position == null || !coordinate(position.x)
                    || !coordinate(position.y) || !coordinate(position.z)
                    || !Float.isFinite(radius) || radius < 0.1F
                    || radius > 25.0F
                    || tier < 0 || tier > 2 || debrisState < 0
                    || viewDistance < 96 || viewDistance > 768) {
                throw new IllegalArgumentException("Invalid explosion shot visual payload");
            }
        }

        @Override
        public CustomPacketPayload.Type<Burst> type() {
            return TYPE;
        }
    }
}
