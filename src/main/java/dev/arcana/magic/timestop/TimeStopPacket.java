/*
 * Carries one Time Stop field's state from server to client. The codec writes the fields in a
 * fixed order and rebuilds the record by reading them back in that same order. Every decoded
 * packet therefore passes through the compact constructor, which throws on out-of-range values.
 * Registration makes it a play-to-client payload whose handler defers onto the main thread and
 * then calls the static receiver. That receiver starts as a no-op until client code installs its
 * own handler.
 */
package dev.arcana.magic.timestop;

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

/**
 * Client-bound state of one Time Stop field: its dimension, owner, centre, radius, timing and tier.
 *
 * <p>Received packets are handed to {@link #receiver}, which the client replaces with its own
 * handler; by default they are ignored.</p>
 */
@EventBusSubscriber(modid = "arcana")
public record TimeStopPacket(ResourceLocation dimension, UUID owner, Vec3 center, double radius,
                             int duration, int remaining, int tier, long tick) implements CustomPacketPayload {
    public static final Type<TimeStopPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("arcana", "time_stop"));
    /**
     * Shared across all packets and replaced whole by receiver(...); packets arriving before a
     * handler is installed are dropped.
     */
    private static Consumer<TimeStopPacket> receiver = packet -> {};

    /**
     * Write order must mirror the read order exactly; the centre goes out as three doubles and is
     * rebuilt into a Vec3, so adding a field means changing both lambdas at the same position.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, TimeStopPacket> CODEC =
        StreamCodec.of((b, p) -> {
            b.writeResourceLocation(p.dimension);
            b.writeUUID(p.owner);
            b.writeDouble(p.center.x);
            b.writeDouble(p.center.y);
            b.writeDouble(p.center.z);
            b.writeDouble(p.radius);
            // Varints keep the small duration and remaining values, at most 1200, to a few bytes.
            b.writeVarInt(p.duration);
            b.writeVarInt(p.remaining);
            // Tier goes out as a single byte and is read back unsigned, so values 0 to 255 survive
            // the trip before the constructor narrows them to 0 to 2.
            b.writeByte(p.tier);
            b.writeLong(p.tick);
        }, b -> new TimeStopPacket(b.readResourceLocation(), b.readUUID(),
            new Vec3(b.readDouble(), b.readDouble(), b.readDouble()),
            b.readDouble(), b.readVarInt(), b.readVarInt(), b.readUnsignedByte(), b.readLong()));

    public TimeStopPacket {
        // NaN slips past the plain comparisons, hence the isFinite checks. A centre with any NaN
        // or infinite component makes lengthSqr non-finite. Example: duration 200 with remaining
        // 201 is rejected.
        if (center == null || !Double.isFinite(center.lengthSqr()) || !Double.isFinite(radius)
                || radius < 1 || radius > 128 || duration < 1 || duration > 1200
                || remaining < 0 || remaining > duration || tier < 0 || tier > 2)
            throw new IllegalArgumentException("Invalid Time Stop field");
    }

    /**
     * Overwrites the previous handler; only one is active at a time.
     */
    public static void receiver(Consumer<TimeStopPacket> value) {
        receiver = value;
    }

    @Override
    public Type<TimeStopPacket> type() {
        return TYPE;
    }

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        // The queued lambda reads receiver when it runs, not when the packet arrives.
        event.registrar("1").playToClient(TYPE, CODEC, (p, c) ->
            c.enqueueWork(() -> receiver.accept(p)));
    }
}
