/*
 * Carries Fire Gun impact effects from server to client. impact builds an Impact record and sends
 * it to every player within 96 blocks, and the registered handler passes each received record to
 * the receiver the client installed. The record's compact constructor checks every field, so the
 * same rules apply when the server builds a packet and when the client decodes one. impact clamps
 * or replaces every input except the position so that it passes those checks.
 */
package dev.arcana.magic.firegun;

import dev.arcana.magic.fire.FireNet;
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
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Impact effects: the server sends impact packets to nearby players, and the client renders them
 * through the installed receiver.
 */
@EventBusSubscriber(modid = "arcana")
public final class FireGunVisuals {
    /**
     * Values for the kind field. impact clamps any other kind into 0 to 2.
     */
    public static final int ENTITY = 0, BLOCK = 1, FIZZLE = 2;
    /**
     * Static and replaced whole by clientReceiver. Until then, received impacts do nothing.
     */
    private static Consumer<Impact> receiver = value -> {};
    private FireGunVisuals() {}

    /** Installs the client-side handler for impacts; the default does nothing. */
    public static void clientReceiver(Consumer<Impact> value) { receiver = Objects.requireNonNull(value); }

    /** Registers the impact payload; received impacts are passed to the receiver on the main thread. */
    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar registrar = event.registrar("1");
        // enqueueWork moves handling onto the main thread, and Guard.run wraps the receiver call.
        registrar.playToClient(Impact.TYPE, Impact.CODEC, (value, context) -> context.enqueueWork(
                () -> Guard.run("Fire Gun (effects)", () -> receiver.accept(value))));
    }

    /**
     * Sends an impact to players within 96 blocks; a missing, invalid or near-zero normal points straight up.
     */
    public static void impact(ServerLevel level, Vec3 origin, Vec3 normal, float size, int tier, int kind, int seed) {
        // Any normal shorter than 1e-4 becomes straight up. Every other normal is scaled to length
        // 1, inside the constructor's 0.5 to 1.5 band.
        Vec3 facing = normal == null || !FireNet.coordinate(normal) || normal.lengthSqr() < 1e-8
                ? new Vec3(0, 1, 0) : normal.normalize();
        // No player is excluded. Size, tier and kind are clamped to the constructor's ranges, but
        // origin is passed through as is, so an origin that fails FireNet.coordinate makes the
        // constructor throw here.
        PacketDistributor.sendToPlayersNear(level, null, origin.x, origin.y, origin.z, 96,
                new Impact(level.dimension().location(), origin, (float) facing.x, (float) facing.y,
                        (float) facing.z, Math.clamp(size, 0.1f, 2.0f), FireGunBalance.tier(tier),
                        Math.clamp(kind, 0, 2), seed));
    }

    /** Rejects a missing dimension, non-finite values, a normal far from unit length, and out-of-range size, tier or kind. */
    public record Impact(ResourceLocation dimension, Vec3 position, float nx, float ny, float nz, float size,
                         int tier, int kind, int seed) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Impact> TYPE = new CustomPacketPayload.Type<>(
                ResourceLocation.fromNamespaceAndPath("arcana", "fire_gun_impact"));

        /**
         * The write order must match the reader below, which relies on Java evaluating arguments
         * left to right. Tier and kind each go out as one byte.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Impact> CODEC = StreamCodec.of((buf, value) -> {
            buf.writeResourceLocation(value.dimension);
            buf.writeDouble(value.position.x);
            buf.writeDouble(value.position.y);
            buf.writeDouble(value.position.z);
            buf.writeFloat(value.nx);
            buf.writeFloat(value.ny);
            buf.writeFloat(value.nz);
            buf.writeFloat(value.size);
            buf.writeByte(value.tier);
            buf.writeByte(value.kind);
            buf.writeInt(value.seed);
        }, buf -> new Impact(buf.readResourceLocation(), new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()),
                buf.readFloat(), buf.readFloat(), buf.readFloat(), buf.readFloat(),
                buf.readUnsignedByte(), buf.readUnsignedByte(), buf.readInt()));

        public Impact {
            // The length is squared in double from the float components, and the 0.25 to 2.25
            // range means a length between 0.5 and 1.5. Example: (0.3, 0.3, 0.3) gives 0.27 and
            // passes, while (0.2, 0.2, 0.2) gives 0.12 and is rejected.
            double lengthSquared = (double) nx * nx + (double) ny * ny + (double) nz * nz;
            // Unsigned bytes decode as 0 to 255, so a tier or kind above 2 from the wire is
            // refused here.
            if (dimension == null || !FireNet.coordinate(position) || !Float.isFinite(nx) || !Float.isFinite(ny)
                    || !Float.isFinite(nz) || lengthSquared < 0.25 || lengthSquared > 2.25 || !Float.isFinite(size)
                    || size < 0.1f || size > 2 || tier < 0 || tier > 2 || kind < 0 || kind > 2)
                throw new IllegalArgumentException("Invalid fire gun impact");
        }

        /**
         * Built from the stored floats without renormalising, so its length can be anywhere in the
         * accepted band.
         */
        public Vec3 normal() { return new Vec3(nx, ny, nz); }
        @Override public CustomPacketPayload.Type<Impact> type() { return TYPE; }
    }
}
