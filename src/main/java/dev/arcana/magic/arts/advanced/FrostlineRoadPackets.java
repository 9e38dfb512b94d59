/*
 * Registers the single client-to-server payload that asks for a Frostline Road leap. When it
 * arrives, FrostlineRoad.leap runs for the sending player on the server thread, wrapped in
 * Guard.run.
 */
package dev.arcana.magic.arts.advanced;

import dev.arcana.util.Guard;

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

/**
 * Client-to-server Leap request; the server performs the leap.
 */
@EventBusSubscriber(modid = "arcana")
public final class FrostlineRoadPackets {

    private FrostlineRoadPackets() {
    }

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        // enqueueWork moves the handler off the network thread onto the main server thread before
        // it reads the player or touches the world.
        event.registrar("1").playToServer(Leap.TYPE, Leap.CODEC, (leap, c) -> c.enqueueWork(() -> {
            Player player = c.player();
            // Only a server-side player can leap, so any other sender is ignored.
            if (!(player instanceof ServerPlayer p)) {
                return;
            }
            Guard.run("Arcana Arts: Frostline Road", p, () -> FrostlineRoad.leap(p));
        }));
    }

    public record Leap() implements CustomPacketPayload {
        public static final Leap INSTANCE = new Leap();
        public static final Type<Leap> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("arcana",
                "frostline_road_leap"));
        /**
         * The payload has no fields, so the unit codec writes no bytes and always decodes to the
         * shared INSTANCE.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Leap> CODEC = StreamCodec.unit(INSTANCE);

        @Override
        public Type<Leap> type() {
            return TYPE;
        }
    }
}
