/*
 * Sends frames of Trail Light footprints from the server to the client through one play-to-client
 * payload, and hands each decoded frame to a receiver the client installs with client(...). Frame
 * and Print validate their fields in their constructors. Decoding goes through those constructors,
 * so a malformed packet throws while it is being read, and nothing reaches the receiver. Delivery
 * is queued onto the main thread and wrapped in Guard.run.
 */
package dev.arcana.magic.traillight;

import dev.arcana.util.Guard;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Carries a frame of Trail Light footprints from the server to the client.
 */
@EventBusSubscriber(modid = "arcana")
public final class TrailLightPackets {
    /**
     * Starts as a no-op, so frames that arrive before a receiver is installed are dropped.
     */
    private static Consumer<Frame> client = ignored -> {};

    /** Installs the client-side receiver for incoming frames. */
    public static void client(Consumer<Frame> receiver) {
        // A null receiver is rejected at once and does not fail later on the network path.
        client = Objects.requireNonNull(receiver);
    }

    /**
     * Registers under protocol version "1" and only in the server-to-client direction. enqueueWork
     * moves the callback off the network thread before the receiver runs.
     */
    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        // Frames are handed to the receiver on the main thread, guarded against errors.
        event.registrar("1").playToClient(Frame.TYPE, Frame.CODEC, (Frame value, IPayloadContext context) ->
                context.enqueueWork(() -> Guard.run("Trail Light (effects)", () -> client.accept(value))));
    }

    private TrailLightPackets() {
    }

    /**
     * A frame must have brightness between 0.4 and 1.0, a range of exactly 64 or 384, and at most
     * 384 prints.
     */
    public record Frame(UUID owner, ResourceLocation dimension, boolean replace, float brightness, int range,
                        List<Print> prints) implements CustomPacketPayload {
        public static final Type<Frame> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("arcana", "trail_light"));
        /**
         * The writer and the reader must list fields in exactly the same order. Each print is a
         * varlong id, three doubles, a float yaw, a boolean, two varints and a final boolean.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Frame> CODEC = StreamCodec.of((buffer, value) -> {
            buffer.writeUUID(value.owner);
            buffer.writeResourceLocation(value.dimension);
            buffer.writeBoolean(value.replace);
            buffer.writeFloat(value.brightness);
            buffer.writeVarInt(value.range);
            buffer.writeVarInt(value.prints.size());
            for (Print print : value.prints) {
                buffer.writeVarLong(print.id);
                buffer.writeDouble(print.position.x);
                buffer.writeDouble(print.position.y);
                buffer.writeDouble(print.position.z);
                buffer.writeFloat(print.yaw);
                buffer.writeBoolean(print.left);
                buffer.writeVarInt(print.age);
                buffer.writeVarInt(print.lifetime);
                buffer.writeBoolean(print.guide);
            }
        }, buffer -> {
            UUID owner = buffer.readUUID();
            ResourceLocation dimension = buffer.readResourceLocation();
            boolean replace = buffer.readBoolean();
            float brightness = buffer.readFloat();
            int range = buffer.readVarInt();
            int size = buffer.readVarInt();
            // The count is checked before allocating the list.
            if (size < 0 || size > 384) {
                throw new IllegalArgumentException("Too many Trail Light footprints");
            }
            ArrayList<Print> prints = new ArrayList<>(size);
            for (int i = 0; i < size; i++) {
                // Java evaluates constructor arguments left to right, so the reads consume x, y,
                // z, yaw, left, age, lifetime and guide in the order they were written.
                prints.add(new Print(buffer.readVarLong(), new Vec3(buffer.readDouble(), buffer.readDouble(),
                        buffer.readDouble()), buffer.readFloat(), buffer.readBoolean(), buffer.readVarInt(),
                        buffer.readVarInt(), buffer.readBoolean()));
            }
            return new Frame(owner, dimension, replace, brightness, range, prints);
        });

        public Frame {
            Objects.requireNonNull(owner);
            Objects.requireNonNull(dimension);
            // List.copyOf makes the list immutable and throws on a null list or null elements. The
            // size limit is then checked on the copy.
            prints = List.copyOf(prints);
            if (!Float.isFinite(brightness) || brightness < 0.4
                    || brightness > 1.0F || (range != 64
                    && range != 384) || prints.size() > 384) {
                throw new IllegalArgumentException("Invalid Trail Light frame");
            }
        }

        @Override
        public Type<Frame> type() {
            return TYPE;
        }
    }

    /**
     * A print needs a non-null, finite position with |x| and |z| at most 30,000,001 and |y| at
     * most 4,096, plus a finite yaw. It also needs a lifetime from 1 to 3,600 and an age from 0 up
     * to that lifetime.
     */
    public record Print(long id, Vec3 position, float yaw, boolean left, int age, int lifetime, boolean guide) {
        public Print {
            if (position == null || !Double.isFinite(position.x) || !Double.isFinite(position.y)
                    || !Double.isFinite(position.z) || Math.abs(position.x) > 30_000_001.0D
                    || Math.abs(position.z) > 30_000_001.0D || Math.abs(position.y) > 4_096.0D
                    || !Float.isFinite(yaw) || age < 0 || lifetime < 1 || lifetime > 3_600 || age > lifetime) {
                throw new IllegalArgumentException("Invalid Trail Light footprint");
            }
        }
    }
}
