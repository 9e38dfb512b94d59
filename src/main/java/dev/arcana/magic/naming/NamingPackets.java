/*
 * Defines the naming network channel: a Request payload from client to server, and State and Look
 * payloads back to the client, registered under protocol version "2". Incoming requests are queued
 * onto the server thread and passed to NamingService.request only when the sender is a
 * ServerPlayer. Incoming State and Look payloads are queued onto the client thread and handed to
 * the consumers installed through client(). Every list on the wire is capped at PAGE entries,
 * checked both when a State is built and when a count is decoded, and write and read must keep the
 * exact same field order.
 */
package dev.arcana.magic.naming;

import dev.arcana.text.ArcanaText;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

@EventBusSubscriber(modid = "arcana")
public final class NamingPackets {
    public static final UUID NONE = new UUID(0L, 0L);
    /**
     * Maximum rows per list and offers per State; the State constructor and count() both enforce
     * it.
     */
    public static final int PAGE = 8;
    /**
     * Whitelist checked by the Request constructor, so any other action fails while decoding; the
     * longest entries have 7 chars and fit the 16-char wire cap.
     */
    private static final Set<String> ACTIONS = Set.of(
            "refresh", "offer", "accept", "decline", "release", "summon",
            "stay", "allow", "mutual", "collar"
    );
    /**
     * These stay no-ops until client() installs real handlers, so any State or Look received
     * before then is dropped.
     */
    private static Consumer<State> states = v -> {};
    private static Consumer<Look> looks = v -> {};

    /**
     * Replaces both client handlers; a later call overwrites the earlier pair.
     */
    public static void client(Consumer<State> state, Consumer<Look> look) {
        states = state;
        looks = look;
    }

    public static void send(Request request) { PacketDistributor.sendToServer(request); }

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar registrar = event.registrar("2");
        // enqueueWork runs the handler on the main thread, not the network thread, so
        // NamingService and the saved data are only touched there.
        registrar.playToServer(Request.TYPE, Request.CODEC, (value, context) -> context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player) {
                NamingService.request(player, value);
            }
        }));
        registrar.playToClient(State.TYPE, State.CODEC, (value, context) -> context.enqueueWork(() -> states.accept(value)));
        registrar.playToClient(Look.TYPE, Look.CODEC, (value, context) -> context.enqueueWork(() -> looks.accept(value)));
    }

    // A compact view of one bonded being; the String constructor wraps literal text.
    public record Row(UUID id, Component nameText, Component detailText, boolean player,
                      boolean available, boolean stay, boolean allowMutual, int chance, boolean collar) {
        /**
         * Each string becomes an unstyled literal component; name() and detail() render the
         * components back to English text.
         */
        public Row(UUID id, String name, String detail, boolean player, boolean available,
                   boolean stay, boolean allowMutual, int chance, boolean collar) {
            this(id, Component.literal(name), Component.literal(detail), player, available,
                    stay, allowMutual, chance, collar);
        }

        public String name() {
            return ArcanaText.english(this.nameText);
        }

        public String detail() {
            return ArcanaText.english(this.detailText);
        }
    }

    public record Offer(UUID token, UUID from, Component ownerText, String name,
                        boolean mutual, int seconds) {
        /**
         * Only the owner becomes a component; name travels as a plain string capped at NAME_LIMIT.
         */
        public Offer(UUID token, UUID from, String owner, String name, boolean mutual, int seconds) {
            this(token, from, Component.literal(owner), name, mutual, seconds);
        }

        public String owner() {
            return ArcanaText.english(this.ownerText);
        }
    }

    public record State(int page, int total, List<Row> owned, List<Row> nearby,
                        List<Offer> offers, String ownName, Component ownerText,
                        boolean allowMutual, boolean held, Component noticeText) implements CustomPacketPayload {
        public static final Type<State> TYPE = new Type<>(ResourceLocation.parse("arcana:naming_state"));
        public static final StreamCodec<RegistryFriendlyByteBuf, State> CODEC = StreamCodec.of(NamingPackets::write, NamingPackets::read);

        /**
         * The lists are copied into unmodifiable ones before the check, so later changes to the
         * caller's lists cannot alter the State, and List.copyOf rejects null elements. A negative
         * page or total, or more than 8 entries in any list, throws IllegalArgumentException,
         * which also makes decoding fail.
         */
        public State {
            owned = List.copyOf(owned);
            nearby = List.copyOf(nearby);
            offers = List.copyOf(offers);
            if (page < 0 || total < 0 || owned.size() > PAGE || nearby.size() > PAGE || offers.size() > PAGE) {
                throw new IllegalArgumentException("Invalid naming state");
            }
        }

        /**
         * String form: owner and notice become literal components, while ownName stays a plain
         * string.
         */
        public State(int page, int total, List<Row> owned, List<Row> nearby, List<Offer> offers,
                     String ownName, String owner, boolean allowMutual, boolean held, String notice) {
            this(page, total, owned, nearby, offers, ownName, Component.literal(owner),
                    allowMutual, held, Component.literal(notice));
        }

        public String owner() {
            return ArcanaText.english(this.ownerText);
        }

        public String notice() {
            return ArcanaText.english(this.noticeText);
        }

        @Override
        public Type<State> type() { return TYPE; }
    }

    public record Request(String action, UUID target, String name, int page) implements CustomPacketPayload {
        public static final Type<Request> TYPE = new Type<>(ResourceLocation.parse("arcana:naming_request"));
        /**
         * Wire form: action up to 16 chars, target UUID, name up to NAME_LIMIT, and page as a
         * VarInt; decoding goes through the constructor, so invalid values throw.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Request> CODEC = StreamCodec.of(
                (b, v) -> {
                    b.writeUtf(v.action, 16);
                    b.writeUUID(v.target);
                    b.writeUtf(v.name, NamingData.NAME_LIMIT);
                    b.writeVarInt(v.page);
                },
                b -> new Request(b.readUtf(16), b.readUUID(), b.readUtf(NamingData.NAME_LIMIT), b.readVarInt())
        );

        /**
         * Only presence and length of the name are checked here; an empty or unstripped name
         * passes.
         */
        public Request {
            if (!ACTIONS.contains(action) || target == null || name == null
                    || name.length() > NamingData.NAME_LIMIT || page < 0) {
                throw new IllegalArgumentException("Invalid naming request");
            }
        }

        @Override
        public Type<Request> type() { return TYPE; }
    }

    // Bond label for one entity as seen by the client.
    public record Look(int entity, UUID id, ResourceLocation dimension, String name,
                       boolean collar, boolean held) implements CustomPacketPayload {
        public static final Type<Look> TYPE = new Type<>(ResourceLocation.parse("arcana:naming_look"));
        /**
         * Fields are written in declaration order; name is capped at NAME_LIMIT on both sides.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Look> CODEC = StreamCodec.of(
                (b, v) -> {
                    b.writeVarInt(v.entity);
                    b.writeUUID(v.id);
                    b.writeResourceLocation(v.dimension);
                    b.writeUtf(v.name, NamingData.NAME_LIMIT);
                    b.writeBoolean(v.collar);
                    b.writeBoolean(v.held);
                },
                b -> new Look(b.readVarInt(), b.readUUID(), b.readResourceLocation(),
                        b.readUtf(NamingData.NAME_LIMIT), b.readBoolean(), b.readBoolean())
        );

        @Override
        public Type<Look> type() { return TYPE; }
    }

    /**
     * Writes the count, then each row's fields in the order rows(b) reads them back; components go
     * through ComponentSerialization's stream codec using the buffer's registry access.
     */
    private static void rows(RegistryFriendlyByteBuf b, List<Row> rows) {
        b.writeVarInt(rows.size());
        for (Row row : rows) {
            b.writeUUID(row.id);
            ComponentSerialization.TRUSTED_STREAM_CODEC.encode(b, row.nameText);
            ComponentSerialization.TRUSTED_STREAM_CODEC.encode(b, row.detailText);
            b.writeBoolean(row.player);
            b.writeBoolean(row.available);
            b.writeBoolean(row.stay);
            b.writeBoolean(row.allowMutual);
            b.writeVarInt(row.chance);
            b.writeBoolean(row.collar);
        }
    }

    /**
     * Rejects a negative or oversized count before any entry is read, so a malformed packet cannot
     * ask for more than max entries.
     */
    private static int count(RegistryFriendlyByteBuf b, int max) {
        int size = b.readVarInt();
        if (size < 0 || size > max) throw new IllegalArgumentException("Naming list exceeds wire limit");
        return size;
    }

    /**
     * Fields are read in constructor order: the four booleans map to player, available, stay and
     * allowMutual, followed by chance and collar.
     */
    private static List<Row> rows(RegistryFriendlyByteBuf b) {
        ArrayList<Row> rows = new ArrayList<>();
        for (int i = count(b, PAGE); i > 0; i--) {
            rows.add(new Row(b.readUUID(), ComponentSerialization.TRUSTED_STREAM_CODEC.decode(b),
                    ComponentSerialization.TRUSTED_STREAM_CODEC.decode(b),
                    b.readBoolean(), b.readBoolean(), b.readBoolean(), b.readBoolean(),
                    b.readVarInt(), b.readBoolean()));
        }
        return rows;
    }

    /**
     * Field order is page, total, owned rows, nearby rows, offers, ownName, owner text,
     * allowMutual, held, notice text; read() must match it exactly.
     */
    private static void write(RegistryFriendlyByteBuf b, State v) {
        b.writeVarInt(v.page);
        b.writeVarInt(v.total);
        rows(b, v.owned);
        rows(b, v.nearby);
        // The offer count is written directly here; read() checks it against PAGE through count().
        b.writeVarInt(v.offers.size());
        for (Offer offer : v.offers) {
            b.writeUUID(offer.token);
            b.writeUUID(offer.from);
            ComponentSerialization.TRUSTED_STREAM_CODEC.encode(b, offer.ownerText);
            b.writeUtf(offer.name, NamingData.NAME_LIMIT);
            b.writeBoolean(offer.mutual);
            b.writeVarInt(offer.seconds);
        }
        b.writeUtf(v.ownName, NamingData.NAME_LIMIT);
        ComponentSerialization.TRUSTED_STREAM_CODEC.encode(b, v.ownerText);
        b.writeBoolean(v.allowMutual);
        b.writeBoolean(v.held);
        ComponentSerialization.TRUSTED_STREAM_CODEC.encode(b, v.noticeText);
    }

    private static State read(RegistryFriendlyByteBuf b) {
        int page = b.readVarInt();
        int total = b.readVarInt();
        List<Row> owned = rows(b);
        List<Row> nearby = rows(b);
        ArrayList<Offer> offers = new ArrayList<>();
        for (int i = count(b, PAGE); i > 0; i--) {
            offers.add(new Offer(b.readUUID(), b.readUUID(),
                    ComponentSerialization.TRUSTED_STREAM_CODEC.decode(b), b.readUtf(NamingData.NAME_LIMIT),
                    b.readBoolean(), b.readVarInt()));
        }
        // Constructor arguments are evaluated left to right in Java, so these trailing reads
        // follow the write order.
        return new State(page, total, owned, nearby, offers, b.readUtf(NamingData.NAME_LIMIT),
                ComponentSerialization.TRUSTED_STREAM_CODEC.decode(b),
                b.readBoolean(), b.readBoolean(),
                ComponentSerialization.TRUSTED_STREAM_CODEC.decode(b));
    }
}
