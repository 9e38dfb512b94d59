/*
 * Registers a play-to-client payload that carries ShieldPackets.Domes under the castle_wards id,
 * and forwards each received snapshot to a replaceable client-side consumer.
 */
package dev.arcana.magic.skycastle;

import dev.arcana.magic.shield.ShieldPackets;

import java.util.function.Consumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Sends Sky Castle ward domes to the client and hands them to the registered receiver. */
@EventBusSubscriber(modid = "arcana")
public final class SkyCastleWardVisuals {
    /**
     * Defaults to a no-op, so snapshots arriving before client installs a consumer are dropped;
     * each call to client replaces the previous consumer.
     */
    private static Consumer<ShieldPackets.Domes> receiver = ignored -> {};

    public static void client(Consumer<ShieldPackets.Domes> next) { receiver = next; }

    public record Snapshot(ShieldPackets.Domes domes) implements CustomPacketPayload {
        public static final Type<Snapshot> TYPE = new Type<>(ResourceLocation.parse("arcana:castle_wards"));
        /**
         * Encoding and decoding delegate wholly to the Domes codec; the record adds no fields of
         * its own.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Snapshot> CODEC = StreamCodec.of(
                (buffer, value) -> ShieldPackets.Domes.CODEC.encode(buffer, value.domes),
                buffer -> new Snapshot(ShieldPackets.Domes.CODEC.decode(buffer)));
        @Override public Type<Snapshot> type() { return TYPE; }
    }

    @SubscribeEvent public static void register(RegisterPayloadHandlersEvent event) {
        event.registrar("1").playToClient(Snapshot.TYPE, Snapshot.CODEC,
                (value, context) -> context.enqueueWork(() -> receiver.accept(value.domes)));
    }

    private SkyCastleWardVisuals() {}
}
