package dev.arcana.magic.arts.disguise;

import dev.arcana.util.Guard;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * The disguise state packet from server to client. Client code installs
 * its receiver through {@link #client}, so common code never touches a
 * client type.
 */
@EventBusSubscriber(modid = "arcana")
public final class DisguisePackets {
    /**
     * Until client code installs a receiver, incoming states are dropped, which keeps a dedicated
     * server safe from touching client types.
     */
    private static java.util.function.Consumer<State> states = s -> {};

    private DisguisePackets() {}

    /** Install the client-side receiver. */
    public static void client(java.util.function.Consumer<State> onState) {
        states = onState;
    }

    /** One player's two masks plus a stamp: the game time of the change,
     *  or {@code Long.MIN_VALUE / 4} for states sent to a joining player. */
    public record State(UUID player, boolean nameless, boolean coated, long changedAt) implements CustomPacketPayload {
        public static final Type<State> TYPE =
                new Type<>(ResourceLocation.fromNamespaceAndPath("arcana", "disguise_state"));
        public static final StreamCodec<RegistryFriendlyByteBuf, State> CODEC = StreamCodec.of(
                (b, s) -> { b.writeUUID(s.player); b.writeBoolean(s.nameless); b.writeBoolean(s.coated); b.writeLong(s.changedAt); },
                b -> new State(b.readUUID(), b.readBoolean(), b.readBoolean(), b.readLong()));
        @Override public Type<State> type() { return TYPE; }
    }

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        // "1" is the protocol version of this payload; changing the fields means changing it too.
        event.registrar("1").playToClient(
                State.TYPE, State.CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> Guard.run("Disguise (effects)", () -> states.accept(p))));
    }
}
