package dev.arcana.magic.arts.shadowclone;

import dev.arcana.magic.server.MagicContent;
import dev.arcana.util.Guard;

import java.util.function.Consumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Packets for the shadow clone's command menu.
 *
 * <p>A {@link Menu} carries the clone's state to the client as a JSON string.
 * {@link Order} carries the player's choice back to the server: a spell, a stance,
 * a targeting toggle, an edit to the kind list, or a dismissal.
 */
@EventBusSubscriber(modid = "arcana")
public final class ShadowClonePackets {

    private ShadowClonePackets() {}

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        // Both sides must register with the same version string, or the channel is refused on
        // connect.
        PayloadRegistrar registrar = event.registrar("1");
        registrar.playToClient(
                Menu.TYPE, Menu.CODEC,
                (packet, context) -> context.enqueueWork(() -> Guard.run("Shadow Clone (menu)",
                        () -> client.accept(packet.json()))));
        registrar.playToServer(
                Order.TYPE, Order.CODEC,
                (packet, context) -> context.enqueueWork(() -> {
                    // Only a server player can issue orders; the player's identity comes from the
                    // connection, never from the packet.
                    if (context.player() instanceof ServerPlayer player) {
                        Guard.run("Shadow Clone", player,
                                () -> ShadowClones.act(player, packet.entity(),
                                        packet.action(), packet.value()));
                    }
                }));
    }

    /** The hook the client screen plugs into. */
    public static volatile Consumer<String> client = json -> {};

    /** JSON state of one clone: its settings, its spells, and its candidate kinds. */
    public record Menu(String json) implements CustomPacketPayload {
        public static final Type<Menu> TYPE =
                new Type<>(MagicContent.id("shadow_clone_menu"));
        /**
         * The JSON string is capped at 65536 characters; a larger state fails to encode instead of
         * being cut short.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Menu> CODEC =
                ByteBufCodecs.stringUtf8(65536).map(Menu::new, Menu::json).cast();

        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** A command for one clone: spell, stance, monsters, players, kind or dismiss. */
    public record Order(int entity, String action, String value) implements CustomPacketPayload {
        public static final Type<Order> TYPE =
                new Type<>(MagicContent.id("shadow_clone_order"));
        /**
         * Action and value are capped at 32 and 256 characters, so an oversized order fails to
         * decode before it reaches the action handler.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Order> CODEC =
                StreamCodec.composite(
                        ByteBufCodecs.VAR_INT, Order::entity,
                        ByteBufCodecs.stringUtf8(32), Order::action,
                        ByteBufCodecs.stringUtf8(256), Order::value,
                        Order::new);

        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }
}
