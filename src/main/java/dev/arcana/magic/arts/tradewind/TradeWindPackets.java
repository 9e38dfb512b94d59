/*
 * Defines the server-to-client payload for one Trade Wind trade: a validating record, its stream
 * codec and a static hook for the client's handler. On registration, each inbound payload is
 * queued onto the main thread and passed to whichever consumer `clientReceiver` last set; until
 * one is set, a no-op consumer drops it.
 */
package dev.arcana.magic.arts.tradewind;

import dev.arcana.util.Guard;

import java.util.Objects;
import java.util.function.Consumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server-to-client payload for Trade Wind exchange effects. Inbound exchanges are handed to
 * whatever receiver the client side registered; without one they are ignored.
 */
@EventBusSubscriber(modid = "arcana")
public final class TradeWindPackets {
    /** What the client needs to show one trade between caster and merchant. */
    public record Exchange(
        int caster, int merchant,
        ItemStack sold, int soldCount,
        ItemStack paid, int paidCount,
        int delay, int flight, int seed
    ) implements CustomPacketPayload {
        public Exchange {
            // The compact constructor also runs when the codec decodes, so out-of-range wire
            // values throw before any receiver sees them; for example, a delay of 201 or a flight
            // of 0 is rejected, while the item stacks are not checked.
            if (caster < 0 || merchant < 0 || soldCount < 0 || paidCount < 0
                || delay < 0 || delay > 200 || flight < 1 || flight > 60) {
                throw new IllegalArgumentException("Invalid Trade Wind exchange");
            }
        }

        public static final Type<Exchange> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("arcana", "trade_wind_exchange"));

        public static final StreamCodec<RegistryFriendlyByteBuf, Exchange> CODEC = StreamCodec.of(
            (b, v) -> {
                // Writes must keep exactly the order the decoder below reads in, or every later
                // field is misread.
                b.writeVarInt(v.caster);
                b.writeVarInt(v.merchant);
                ItemStack.OPTIONAL_STREAM_CODEC.encode(b, v.sold);
                b.writeVarInt(v.soldCount);
                ItemStack.OPTIONAL_STREAM_CODEC.encode(b, v.paid);
                b.writeVarInt(v.paidCount);
                b.writeVarInt(v.delay);
                b.writeVarInt(v.flight);
                // The seed is written as a fixed four-byte int rather than a VarInt, because
                // negative values would take five bytes as a VarInt.
                b.writeInt(v.seed);
            },
            b -> new Exchange(b.readVarInt(), b.readVarInt(),
                ItemStack.OPTIONAL_STREAM_CODEC.decode(b), b.readVarInt(),
                ItemStack.OPTIONAL_STREAM_CODEC.decode(b), b.readVarInt(),
                b.readVarInt(), b.readVarInt(), b.readInt()));

        @Override
        public Type<Exchange> type() {
            return TYPE;
        }
    }

    private static Consumer<Exchange> exchange = v -> {};

    private TradeWindPackets() {
    }

    /** Client side only: register what to do with inbound exchanges. */
    public static void clientReceiver(Consumer<Exchange> onExchange) {
        // Rejecting null here keeps the handler's call on `exchange` from failing later on the
        // game thread.
        exchange = Objects.requireNonNull(onExchange);
    }

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        // Work is enqueued so the consumer runs on the main client thread rather than the network
        // thread.
        event.registrar("1").playToClient(Exchange.TYPE, Exchange.CODEC,
            (Exchange payload, IPayloadContext context) -> context.enqueueWork(() ->
                Guard.run("Trade Wind (effects)", () -> exchange.accept(payload))));
    }
}
