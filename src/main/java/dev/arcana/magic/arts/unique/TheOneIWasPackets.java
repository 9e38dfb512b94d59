package dev.arcana.magic.arts.unique;

import dev.arcana.magic.server.MagicServer;
import dev.arcana.text.ArcanaText;
import dev.arcana.util.Guard;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * The One I Was's choice channel: the server offers the player a past self's
 * options, and the player answers with the chosen one.
 */
@EventBusSubscriber(modid = "arcana")
public final class TheOneIWasPackets {
    private TheOneIWasPackets() {}

    /** This channel's id. */
    static final int ID = 128;

    /** Most options an offer may carry. */
    static final int MOST = 3;

    /**
     * The client-side receiver for offers. Unset, an offer is simply dropped.
     */
    private static Consumer<Offer> offerReceiver = o -> {};

    /** Set the client-side receiver; null resets it to dropping offers. */
    public static void offerReceiver(Consumer<Offer> r) {
        // Storing a no-op instead of null lets the packet handler call the receiver without a null
        // check.
        offerReceiver = r == null ? o -> {} : r;
    }

    // server-only: what each player was last offered, so an unsolicited choice is ignored
    private static final Map<UUID, Pending> PENDING = new HashMap<>();

    /** What the player was offered, so their answer can be matched to it. */
    record Pending(UUID session, UUID self) {}

    /** Send the player an offer and remember its session. */
    static void offer(ServerPlayer p, PastSelf self, List<Option> options, int price) {
        var session = UUID.randomUUID();
        // A new offer replaces any earlier pending one, so an answer to an older session no longer
        // matches and is ignored.
        PENDING.put(p.getUUID(), new Pending(session, self.getUUID()));
        // The title is sent as a plain copy of the custom name, or empty when there is none.
        var name = self.getCustomName();
        PacketDistributor.sendToPlayer(
                p,
                new Offer(
                        session,
                        name == null ? Component.empty() : name.plainCopy(),
                        self.soulColor(),
                        self.lifeNumber(),
                        (int) Math.floor(self.pool),
                        (int) Math.ceil(self.poolMax),
                        price,
                        options));
    }

    /** Drop a session that will not be answered. */
    static void forget(ServerPlayer p) {
        PENDING.remove(p.getUUID());
    }

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        var r = event.registrar("2");
        // The receiver runs on the main thread through enqueueWork, and Guard.run wraps the call
        // so a failing receiver is handled there.
        r.playToClient(Offer.TYPE, Offer.CODEC, (o, ctx) -> ctx.enqueueWork(() -> Guard.run("The One I Was", () -> offerReceiver.accept(o))));
        r.playToServer(
                Choose.TYPE,
                Choose.CODEC,
                (c, ctx) -> ctx.enqueueWork(() -> {
                    // Only a server player can have a pending offer, so any other sender is
                    // dropped.
                    if (!(ctx.player() instanceof ServerPlayer p)) return;
                    Guard.run("The One I Was", p, () -> {
                        // only a choice for the session actually offered is acted on;
                        // anything else is ignored
                        var pend = PENDING.get(p.getUUID());
                        if (pend == null || !pend.session.equals(c.session)) return;
                        // The pending entry is removed before borrowing, so a repeated Choose for
                        // the same session is ignored.
                        PENDING.remove(p.getUUID());
                        var self = p.serverLevel().getEntity(pend.self);
                        // The past self may have despawned or left this level since the offer; the
                        // player is told instead.
                        if (!(self instanceof PastSelf ps)) {
                            MagicServer.notice(
                                    p, "ERROR", ArcanaText.tr("arcana.the_one_i_was.refusal.self_gone"));
                            return;
                        }
                        try {
                            TheOneIWas.borrow(p, ps, c.id);
                        } catch (IllegalStateException refused) {
                            MagicServer.notice(p, "ERROR", ArcanaText.of(refused));
                        }
                    });
                }));
    }

    /**
     * One offered option; {@link #nameText} is its display name.
     */
    public record Option(String id, Component nameText, int tier, int state) {
        /** Convenience for English names (pushed through {@code Component.literal}). */
        public Option(String id, String name, int tier, int state) {
            // A null name becomes an empty literal, so nameText is never null through this
            // constructor.
            this(id, Component.literal(name == null ? "" : name), tier, state);
        }

        /** English projection of the name. */
        public String name() {
            return ArcanaText.english(nameText);
        }
    }

    /**
     * What the player is shown: the past self's title, colour, life and pool,
     * the price, and at most {@link #MOST} options.
     */
    public record Offer(
            UUID session, Component titleText, int color, int life, int pool, int poolMax, int price,
            List<Option> options)
            implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Offer> TYPE =
                new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("arcana", "the_one_i_was_offer"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Offer> CODEC =
                StreamCodec.of(
                        (b, o) -> {
                            // Field order here must match the decoder below exactly; changing one
                            // side breaks the other.
                            b.writeUUID(o.session);
                            ComponentSerialization.TRUSTED_STREAM_CODEC.encode(b, o.titleText);
                            b.writeInt(o.color);
                            b.writeVarInt(o.life);
                            b.writeVarInt(o.pool);
                            b.writeVarInt(o.poolMax);
                            b.writeVarInt(o.price);
                            b.writeVarInt(o.options.size());
                            for (var x : o.options) {
                                // The id is capped at 128 characters on both sides, the same limit
                                // Choose enforces.
                                b.writeUtf(x.id, 128);
                                ComponentSerialization.TRUSTED_STREAM_CODEC.encode(b, x.nameText);
                                b.writeVarInt(x.tier);
                                b.writeVarInt(x.state);
                            }
                        },
                        b -> {
                            var session = b.readUUID();
                            var title = ComponentSerialization.TRUSTED_STREAM_CODEC.decode(b);
                            var color = b.readInt();
                            var life = b.readVarInt();
                            var pool = b.readVarInt();
                            var poolMax = b.readVarInt();
                            var price = b.readVarInt();
                            var n = b.readVarInt();
                            // The count is checked before allocating, so a forged length cannot
                            // force a large list; at most MOST options are read.
                            if (n < 0 || n > MOST) throw new IllegalArgumentException("The One I Was offer too large");
                            var opts = new ArrayList<Option>(n);
                            for (var i = 0; i < n; i++) opts.add(new Option(b.readUtf(128), ComponentSerialization.TRUSTED_STREAM_CODEC.decode(b), b.readVarInt(), b.readVarInt()));
                            return new Offer(session, title, color, life, pool, poolMax, price, opts);
                        });

        public Offer {
            // Copying fixes the list against later changes by the caller and throws on a null list
            // or null elements.
            options = List.copyOf(options);
            // This also applies on decode, so an oversized or incomplete offer is rejected on
            // either side.
            if (session == null || titleText == null || options.size() > MOST) throw new IllegalArgumentException("Invalid The One I Was offer");
        }

        /** Convenience for English titles (pushed through {@code Component.literal}). */
        public Offer(
                UUID session, String title, int color, int life, int pool, int poolMax, int price, List<Option> options) {
            // A null title becomes an empty literal rather than failing the null check.
            this(session, Component.literal(title == null ? "" : title), color, life, pool, poolMax, price, options);
        }

        /** English projection of the title. */
        public String title() {
            return ArcanaText.english(titleText);
        }

        @Override
        public CustomPacketPayload.Type<Offer> type() {
            return TYPE;
        }
    }

    /** The player's answer: the id of the chosen option for the given session. */
    public record Choose(UUID session, String id) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Choose> TYPE =
                new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("arcana", "the_one_i_was_choose"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Choose> CODEC =
                StreamCodec.of(
                        (b, c) -> {
                            b.writeUUID(c.session);
                            b.writeUtf(c.id, 128);
                        },
                        b -> new Choose(b.readUUID(), b.readUtf(128)));

        public Choose {
            // The decoder reads at most 128 characters, and this check holds locally built choices
            // to the same limit.
            if (session == null || id == null || id.length() > 128) throw new IllegalArgumentException("Invalid The One I Was choice");
        }

        @Override
        public CustomPacketPayload.Type<Choose> type() {
            return TYPE;
        }
    }
}
