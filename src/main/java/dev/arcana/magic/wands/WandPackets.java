/*
 * Registers one server-to-client payload that carries an entity id with that entity's stowed staff
 * and wand stacks. Each received payload is handed, on the game thread, to a client consumer that
 * can be replaced.
 */
package dev.arcana.magic.wands;

import dev.arcana.magic.server.MagicContent;
import dev.arcana.util.Guard;

import java.util.function.Consumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Wand payloads sent from the server to clients.
 */
@EventBusSubscriber(modid = "arcana")
public final class WandPackets {
    /**
     * What a client does with a received {@link Stowed}; does nothing until the client side sets it.
     */
    public static volatile Consumer<Stowed> client = (stowed) -> {
    };

    private WandPackets() {
    }

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        // Registered under network version "1". enqueueWork moves handling onto the game thread,
        // and Guard.run wraps the call to whichever consumer the volatile client field holds at
        // that moment.
        event.registrar("1").playToClient(Stowed.TYPE, Stowed.CODEC, (stowed, context) -> context.enqueueWork(() -> Guard.run(
                "Wands (stowed)",
                () -> client.accept(stowed)
        )));
    }

    /**
     * An entity's stowed staff and wand, by entity id.
     */
    public record Stowed(int entity, ItemStack staff, ItemStack wand) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Stowed> TYPE = new CustomPacketPayload.Type<>(MagicContent.id(
                "wand_stowed"
        ));

        /**
         * The entity id is sent as a VarInt. Both stacks use the optional codec, so an empty staff
         * or wand travels as ItemStack.EMPTY.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Stowed> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT,
                Stowed::entity,
                ItemStack.OPTIONAL_STREAM_CODEC,
                Stowed::staff,
                ItemStack.OPTIONAL_STREAM_CODEC,
                Stowed::wand,
                Stowed::new
        );

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}
