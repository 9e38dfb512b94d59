package dev.arcana.magic.arts.intermediate;

import dev.arcana.util.Guard;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Network payloads for Packbond: the client tells the server which of its wolves it holds.
 */
@EventBusSubscriber(modid = "arcana")
public final class PackbondPackets {
    private PackbondPackets() {}

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        // The "1" is the protocol version; both sides must match for the payload to register.
        PayloadRegistrar registrar = event.registrar("1");
        // Client to server: the wolf the player holds, handled on the server thread.
        registrar.playToServer(Held.TYPE, Held.CODEC, (Held held, IPayloadContext context) -> {
            // Network threads must not touch the world, so the handler runs on the server thread.
            context.enqueueWork(() -> {
                Player player = context.player();
                // Only server players are handled; the payload is client to server.
                if (player instanceof ServerPlayer p) {
                    // Guard runs the handler under a label for this art, so a failure there is
                    // handled by Guard rather than passing into the network code.
                    Guard.run("Arcana Arts: Packbond", p, () -> PackbondSwap.held(p, held.watch()));
                }
            });
        });
    }

    /**
     * Names the wolf to watch by UUID; the server decides what to do with it.
     */
    public record Held(UUID watch) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Held> TYPE =
                new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("arcana", "packbond_held"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Held> CODEC = StreamCodec.of(
                (b, v) -> b.writeUUID(v.watch), b -> new Held(b.readUUID()));

        /**
         * A null UUID is refused when the record is built, so handlers never see a missing wolf
         * id.
         */
        public Held {
            if (watch == null) throw new IllegalArgumentException("Invalid Packbond hold");
        }

        @Override
        public CustomPacketPayload.Type<Held> type() {
            return TYPE;
        }
    }

}
