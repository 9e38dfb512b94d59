/*
 * Carries the disguise picker's traffic between client and server. A client sends a Request
 * holding either an empty string, which asks for the remembered list, or a UUID string, which
 * picks one entry. The server answers with Choices, a list of id and name pairs. Registration
 * binds both codecs. Incoming Choices go to the replaceable client consumer on the main thread.
 * Requests go to WildShapeDisguises.request, and a thrown argument or state error becomes an INFO
 * notice to the sender.
 */
package dev.arcana.magic.server;

import dev.arcana.text.ArcanaText;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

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

/** Server list for the player's chooser and its single remembered disguise. */
@EventBusSubscriber(modid = "arcana")
public final class WildShapeDisguisePackets {

    /** Client-side handler for received choices; does nothing until one is set. */
    public static Consumer<Choices> client = ignored -> {
    };

    /**
     * The player field is either empty or the text of a remembered profile's UUID; the receiving
     * side decides which by checking for emptiness.
     */
    public record Request(String player) implements CustomPacketPayload {

        public static final Type<Request> TYPE = new Type<>(
                ResourceLocation.parse("arcana:shape_disguise_request"));

        /**
         * The 36-character cap fits a canonical UUID string, such as 8-4-4-4-12 hex digits with
         * hyphens, so a longer field fails to encode or decode.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Request> CODEC = StreamCodec.of(
                (buf, request) -> buf.writeUtf(request.player, 36),
                buf -> new Request(buf.readUtf(36)));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * One chooser row: the remembered profile's id and its player name.
     */
    public record Choice(UUID id, String name) {
    }

    public record Choices(List<Choice> choices) implements CustomPacketPayload {

        public static final Type<Choices> TYPE = new Type<>(
                ResourceLocation.parse("arcana:shape_disguise_choices"));

        /**
         * Wire form: a VarInt count, then for each row a UUID and a name of at most 16 characters,
         * the same bound readProfile enforces on names.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Choices> CODEC = StreamCodec.of(
                (buf, value) -> {
                    buf.writeVarInt(value.choices.size());
                    for (Choice c : value.choices) {
                        buf.writeUUID(c.id);
                        buf.writeUtf(c.name, 16);
                    }
                },
                buf -> {
                    int n = buf.readVarInt();
                    // The bound of 512 matches SEEN_CAP, the most entries a player can remember,
                    // so a larger or negative count is rejected before any list is allocated.
                    if (n < 0 || n > 512) {
                        throw new IllegalArgumentException("Invalid disguise count");
                    }
                    ArrayList<Choice> choices = new ArrayList<>();
                    for (int i = 0; i < n; i++) {
                        choices.add(new Choice(buf.readUUID(), buf.readUtf(16)));
                    }
                    // The decoded list is made immutable before it reaches the client consumer.
                    return new Choices(List.copyOf(choices));
                });

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar r = event.registrar("1");
        // enqueueWork moves the consumer call onto the main thread, because payload handlers can
        // run on the network thread.
        r.playToClient(Choices.TYPE, Choices.CODEC, (choices, context) ->
                context.enqueueWork(() -> client.accept(choices)));
        r.playToServer(Request.TYPE, Request.CODEC, (request, context) ->
                context.enqueueWork(() -> {
                    if (context.player() instanceof ServerPlayer player) {
                        // UUID.fromString throws IllegalArgumentException on malformed text such
                        // as "abc", so a bad id becomes a notice rather than an escaped exception.
                        try {
                            WildShapeDisguises.request(player, request.player);
                        } catch (IllegalArgumentException | IllegalStateException e) {
                            MagicServer.notice(player, "INFO", ArcanaText.of(e));
                        }
                    }
                }));
    }
}
