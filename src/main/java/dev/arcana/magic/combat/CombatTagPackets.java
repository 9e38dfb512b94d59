package dev.arcana.magic.combat;

import dev.arcana.util.Guard;

import java.util.Objects;
import java.util.function.Consumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * The client's view of its OWN combat tag: the millis left and the full serve. One packet,
 * server → client, sent only to clients that have the channel — see {@link CombatTag}'s keepalive.
 */
@EventBusSubscriber(modid = "arcana")
public final class CombatTagPackets {

    /** Millis still to serve tagged, out of the {@code full} serve. */
    public record State(int millis, int full) implements CustomPacketPayload {
        /**
         * Bad wire data throws here while decoding, so a corrupt packet never reaches the handler.
         */
        public State { // Reject negative time left and a non-positive full serve.
            if (millis < 0 || full < 1) throw new IllegalArgumentException("Invalid combat tag");
        }

        public static final Type<State> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("arcana", "combat_tag"));

        public static final StreamCodec<RegistryFriendlyByteBuf, State> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, State::millis,
                ByteBufCodecs.VAR_INT, State::full,
                State::new);

        @Override
        public Type<State> type() {
            return TYPE;
        }
    }

    /** The client's handler for state packets; does nothing until {@link #clientReceiver} sets it. */
    private static Consumer<State> state = v -> {
    };

    private CombatTagPackets() {
    }

    /** Sets the client's handler for state packets. */
    public static void clientReceiver(Consumer<State> onState) {
        // A null handler is rejected here rather than failing later on the network thread.
        state = Objects.requireNonNull(onState);
    }

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        // Version 1 must match on both sides for clients that do have the channel.
        PayloadRegistrar r = event.registrar("1").optional(); // Optional: the server still
        // speaks to clients without Arcana rather than refusing their join.
        r.playToClient(State.TYPE, State.CODEC,
                (v, context) -> context.enqueueWork(() -> Guard.run(CombatTag.FEATURE + " (timer)", () -> state.accept(v))));
    }
}
