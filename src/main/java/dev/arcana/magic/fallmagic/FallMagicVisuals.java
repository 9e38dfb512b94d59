/*
 * Registers two server-to-client payloads. Presence tells which entity has which Feather Fall and
 * boots level; Landing tells where, and how large, a boots landing effect is. Each received
 * payload is queued onto the main thread, wrapped in Guard.run, and passed to whichever handlers
 * client code set through clientReceivers.
 */
package dev.arcana.magic.fallmagic;

import dev.arcana.util.Guard;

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
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** Fall magic payloads and the client-side receivers for their effects. */
@EventBusSubscriber(modid = "arcana")
public final class FallMagicVisuals {
    /**
     * No-op handlers, so payloads that arrive before clientReceivers is called are dropped.
     */
    private static Consumer<Presence> presence = value -> { };
    private static Consumer<Landing> landing = value -> { };

    private FallMagicVisuals() { }
    public static void clientReceivers(Consumer<Presence> presenceHandler, Consumer<Landing> landingHandler) {
        presence = Objects.requireNonNull(presenceHandler);
        landing = Objects.requireNonNull(landingHandler);
    }

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        // "1" is the protocol version string for these payloads.
        PayloadRegistrar registrar = event.registrar("1");
        registrar.playToClient(Presence.TYPE, Presence.CODEC, (Presence value, IPayloadContext context) -> context.enqueueWork(() -> Guard.run("Fall magic (effects)", () -> presence.accept(value))));
        registrar.playToClient(Landing.TYPE, Landing.CODEC, (Landing value, IPayloadContext context) -> context.enqueueWork(() -> Guard.run("Fall magic (effects)", () -> landing.accept(value))));
    }

    public record Presence(ResourceLocation dimension, int entityId, UUID uuid, int feather, int boots) implements CustomPacketPayload {
        public static final Type<Presence> TYPE = new Type<>(ResourceLocation.parse("arcana:fall_magic_presence"));
        /**
         * feather and boots go as single bytes. readByte is signed, so -1 comes back as -1, and 42
         * fits.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Presence> CODEC = StreamCodec.of(
            (buffer, value) -> { buffer.writeResourceLocation(value.dimension); buffer.writeVarInt(value.entityId); buffer.writeUUID(value.uuid); buffer.writeByte(value.feather); buffer.writeByte(value.boots); },
            buffer -> new Presence(buffer.readResourceLocation(), buffer.readVarInt(), buffer.readUUID(), buffer.readByte(), buffer.readByte()));
        public Presence {
            Objects.requireNonNull(dimension); Objects.requireNonNull(uuid);
            // The compact constructor runs for decoded payloads too, so out-of-range data fails
            // while decoding.
            if (entityId < 0 || feather < -1 || feather > 42 || boots < -1 || boots > 2) throw new IllegalArgumentException("Invalid fall magic presence");
        }
        @Override public Type<Presence> type() { return TYPE; }
    }

    public record Landing(ResourceLocation dimension, Vec3 position, float scale, int tier) implements CustomPacketPayload {
        public static final Type<Landing> TYPE = new Type<>(ResourceLocation.parse("arcana:impact_boots_landing"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Landing> CODEC = StreamCodec.of(
            (buffer, value) -> { buffer.writeResourceLocation(value.dimension); buffer.writeDouble(value.position.x); buffer.writeDouble(value.position.y); buffer.writeDouble(value.position.z); buffer.writeFloat(value.scale); buffer.writeByte(value.tier); },
            buffer -> new Landing(buffer.readResourceLocation(), new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()), buffer.readFloat(), buffer.readUnsignedByte()));
        public Landing {
            Objects.requireNonNull(dimension); Objects.requireNonNull(position);
            // Requires a finite position within about 5.5e7 blocks of the origin (the square root
            // of 3.0e15), and a scale of 0.5..4.
            if (!Double.isFinite(position.lengthSqr()) || position.lengthSqr() > 3.0e15d || !Float.isFinite(scale) || scale < .5f || scale > 4f || tier < 0 || tier > 2) throw new IllegalArgumentException("Invalid magic landing");
        }
        @Override public Type<Landing> type() { return TYPE; }
    }
}
