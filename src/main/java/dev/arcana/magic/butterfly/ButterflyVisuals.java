/*
 * Carries shield visual events from server to clients. Server code calls send, which builds a
 * checked Effect payload and sends it to players within 128 blocks; on the client, the registered
 * handler hands each payload to whatever callback was installed with client. Phases come from
 * ButterflyAegis: 0 raised or refreshed, 1 ended, 2 conversion flash, 3 shattered.
 */
package dev.arcana.magic.butterfly;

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

@EventBusSubscriber(modid = "arcana")
public final class ButterflyVisuals {
    /**
     * Name used with Guard on both sides to switch the feature off or contain its failures.
     */
    public static final String FEATURE = "Butterfly Aegis";
    /**
     * Starts as a no-op, so payloads arriving before client is called are dropped.
     */
    private static Consumer<Effect> receiver = e -> {};

    public record Effect(ResourceLocation dimension, UUID id, UUID owner, Vec3 at,
        Vec3 normal, long born, int phase) implements CustomPacketPayload {
        public static final Type<Effect> TYPE =
                new Type<>(ResourceLocation.parse(ButterflyShape.SPELL));
        public static final StreamCodec<RegistryFriendlyByteBuf, Effect> CODEC =
                StreamCodec.of((b, e) -> {
                    b.writeResourceLocation(e.dimension); b.writeUUID(e.id);
                    b.writeUUID(e.owner); vec(b, e.at); vec(b, e.normal);
                    // Phase goes out as one byte and is read back unsigned, which holds the 0 to 3
                    // range checked below.
                    b.writeLong(e.born); b.writeByte(e.phase);
                }, b -> new Effect(b.readResourceLocation(), b.readUUID(), b.readUUID(),
                        vec(b), vec(b), b.readLong(), b.readUnsignedByte()));
        /**
         * Runs for both server-built and decoded payloads, so a bad phase, an out-of-world or
         * non-finite position, or a normal not within 0.01 of unit length throws on either side.
         */
        public Effect {
            if (phase < 0 || phase > 3 || !Double.isFinite(at.lengthSqr())
                    || Math.abs(at.x) > 3.0000001E7
                    || Math.abs(at.z) > 3.0000001E7 || Math.abs(at.y) > 4096
                    || !Double.isFinite(normal.lengthSqr())
                    || normal.lengthSqr() < 0.99 || normal.lengthSqr() > 1.01)
                throw new IllegalArgumentException("Invalid butterfly effect");
        }
        @Override public Type<Effect> type() { return TYPE; }
    }

    public static void client(Consumer<Effect> callback) { receiver = Objects.requireNonNull(callback); }

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent e) {
        // Protocol version "1". Handling is moved onto the client's main thread, and the callback
        // runs under Guard.
        e.registrar("1").playToClient(Effect.TYPE, Effect.CODEC,
                (Effect v, IPayloadContext c) -> c.enqueueWork(() -> Guard.run(FEATURE, () -> receiver.accept(v))));
    }

    public static void send(ServerLevel level, UUID id, UUID owner,
                            Vec3 at, Vec3 normal, long born, int phase) {
        Effect packet = new Effect(level.dimension().location(), id, owner, at, normal, born, phase);
        for (ServerPlayer viewer : level.players()) {
            // Squared comparison, so only players closer than 128 blocks to the point receive it.
            if (viewer.distanceToSqr(at) < 128.0 * 128.0)
                PacketDistributor.sendToPlayer(viewer, packet);
        }
    }
    /**
     * Writes x, y, z in the same order the reader below consumes them.
     */
    private static void vec(RegistryFriendlyByteBuf b, Vec3 v) { b.writeDouble(v.x); b.writeDouble(v.y); b.writeDouble(v.z); }
    private static Vec3 vec(RegistryFriendlyByteBuf b) { return new Vec3(b.readDouble(), b.readDouble(), b.readDouble()); }
    private ButterflyVisuals() {}
}
