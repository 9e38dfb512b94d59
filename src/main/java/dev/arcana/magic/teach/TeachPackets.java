/*
 * Defines the two payloads of the teaching exchange and registers their handlers. Offer carries a
 * spell id of up to 128 characters and a learner UUID from client to server. On the server's main
 * thread, and only when the sender is a ServerPlayer, it is passed to SpellTeaching.offerFromMenu.
 * Apprenticed carries an ordered map of spell id to teacher name to the client, where it goes to
 * whatever consumer clientReceiver last installed. Both its constructor and its decoder cap that
 * map at 256 entries.
 */
package dev.arcana.magic.teach;

import dev.arcana.util.Guard;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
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

/** Wire protocol for the teaching handshake. */
@EventBusSubscriber(modid = "arcana")
public final class TeachPackets {
    private TeachPackets() {}

    /** Client -> server: offer {@code spell} to the player with UUID {@code learner}. */
    public record Offer(String spell, UUID learner) implements CustomPacketPayload {
        public static final Type<Offer> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("arcana", "teach_offer"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Offer> CODEC = StreamCodec.composite(
            ByteBufCodecs.stringUtf8(128), Offer::spell,
            UUIDUtil.STREAM_CODEC, Offer::learner,
            Offer::new);

        @Override public Type<Offer> type() { return TYPE; }
    }

    /** Server -> client: the spells this player is practising, spell id -> teacher's name. */
    public record Apprenticed(Map<String, String> spells) implements CustomPacketPayload {
        public static final Type<Apprenticed> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("arcana", "teach_apprenticed"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Apprenticed> CODEC = StreamCodec.of(
            (buf, value) -> {
                // The entry count comes first, then each spell/teacher pair, and the decoder reads
                // back in that order with the same 128 and 32 length limits, so the two sides must
                // change together.
                buf.writeVarInt(value.spells.size());
                value.spells.forEach((spell, by) -> { buf.writeUtf(spell, 128); buf.writeUtf(by, 32); });
            },
            buf -> {
                int size = buf.readVarInt();
                // The count is checked before any string is read, so a negative or oversized count
                // from the wire fails at once; for example, 300 throws here.
                if (size < 0 || size > 256) throw new IllegalArgumentException("Too many spells in practice");
                LinkedHashMap<String, String> spells = new LinkedHashMap<>();
                // Entries keep their wire order, and a repeated spell id keeps only the last
                // teacher read.
                for (int i = 0; i < size; i++) spells.put(buf.readUtf(128), buf.readUtf(32));
                return new Apprenticed(spells);
            });

        public Apprenticed {
            // The decoder builds its result through this constructor, so the 256 cap holds for
            // received maps as well as sent ones.
            if (spells.size() > 256) throw new IllegalArgumentException("Too many spells in practice");
        }
        @Override public Type<Apprenticed> type() { return TYPE; }
    }

    /**
     * Until clientReceiver is called, an Apprenticed packet reaches this no-op and is dropped.
     */
    private static Consumer<Apprenticed> apprenticed = spells -> {};

    /** Sets how the client receives {@link Apprenticed}; does nothing until set. */
    public static void clientReceiver(Consumer<Apprenticed> onApprenticed) {
        apprenticed = Objects.requireNonNull(onApprenticed);
    }

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar r = event.registrar("1");
        // enqueueWork runs the consumer on the main thread rather than the network thread.
        r.playToClient(Apprenticed.TYPE, Apprenticed.CODEC, (payload, ctx) -> ctx.enqueueWork(() ->
            Guard.run("Teaching spells (client)", () -> apprenticed.accept(payload))));
        r.playToServer(Offer.TYPE, Offer.CODEC, (offer, ctx) -> ctx.enqueueWork(() -> {
            Player sent = ctx.player();
            // Any other kind of sender is ignored without a reply.
            if (sent instanceof ServerPlayer p) Guard.run("Teaching spells", p, () ->
                SpellTeaching.offerFromMenu(p, offer.spell, offer.learner));
        }));
    }
}
