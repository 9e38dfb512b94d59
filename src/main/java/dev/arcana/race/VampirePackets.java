/*
 * Defines two payloads. State goes from server to client with a player's vampire status, and
 * NightVision goes from client to server to ask for night vision. Decoding a State runs its
 * validating constructor, and the client handler passes the record to the replaceable client
 * consumer on the main thread. The server handler hands a toggle to Vampires.nightVision only when
 * the sender is a ServerPlayer.
 */
package dev.arcana.race;

import dev.arcana.util.Guard;

import java.util.function.Consumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** Server-authoritative Vampire UI/vision synchronization. */
@EventBusSubscriber(modid = "arcana")
public final class VampirePackets {
    /** The client's handler for received vampire states; replaced by client code, a no-op otherwise. */
    public static volatile Consumer<State> client = s -> {
    };

    /**
     * Integrity must lie between 0 and max. For example, State(true, 5, 3, false, false) is
     * rejected in the constructor, including when it is built by CODEC during decoding. NONE is
     * the all-false, all-zero state.
     */
    public record State(boolean vampire, int integrity, int max, boolean broken, boolean nightVision) implements CustomPacketPayload {
        public static final State NONE = new State(false, 0, 0, false, false);
        public static final Type<State> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("arcana", "vampire_state"));
        public static final StreamCodec<RegistryFriendlyByteBuf, State> CODEC = StreamCodec.composite(
                ByteBufCodecs.BOOL, State::vampire, ByteBufCodecs.VAR_INT, State::integrity,
                ByteBufCodecs.VAR_INT, State::max, ByteBufCodecs.BOOL, State::broken, ByteBufCodecs.BOOL, State::nightVision, State::new);

        public State {
            if (integrity < 0 || max < 0 || integrity > Math.max(max, 0)) {
                throw new IllegalArgumentException("Invalid vampire state");
            }
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record NightVision(boolean on) implements CustomPacketPayload {
        public static final Type<NightVision> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("arcana", "vampire_night_vision"));
        /**
         * A single boolean, mapped to and from the record.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, NightVision> CODEC = ByteBufCodecs.BOOL.map(NightVision::new, NightVision::on).cast();

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    private VampirePackets() {
    }

    static void send(ServerPlayer player, State state) {
        // The state is sent only to the player it describes.
        PacketDistributor.sendToPlayer(player, state);
    }

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        // Both payloads are registered under version "1". Each handler defers its work with
        // enqueueWork and runs it through Guard.run under its label.
        PayloadRegistrar registrar = event.registrar("1");
        registrar.playToClient(State.TYPE, State.CODEC, (state, context)
                -> // Only a validated decoded record crosses to the client callback.
                context.enqueueWork(() -> Guard.run("Vampires (HUD)", () -> client.accept(state))));
        registrar.playToServer(NightVision.TYPE, NightVision.CODEC, (request, context)
                -> // The toggle is only handed on for server-side players; Vampires decides what it does.
                context.enqueueWork(() -> {
                    Player player = context.player();
                    if (player instanceof ServerPlayer serverPlayer) {
                        Guard.run("Vampires", serverPlayer, () -> Vampires.nightVision(serverPlayer, request.on()));
                    }
                }));
    }
}
