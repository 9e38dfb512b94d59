/*
 * Defines the anti-magic network payloads, registers their codecs and handlers, and gives server
 * code helpers to send them. Choice and Ask go from client to server and call into AntiMagicPact
 * and AntiMagicProgress on the server thread. State, Bargain, Form and Progress go to the client,
 * where each is handed to a replaceable static Consumer that does nothing until client code
 * assigns one. Every received payload is queued onto the main thread and run inside Guard.run. Ask
 * and Progress are registered as optional.
 */
package dev.arcana.magic.antimagic;

import dev.arcana.magic.server.MagicContent;
import dev.arcana.text.ArcanaText;
import dev.arcana.util.Guard;

import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** The anti-magic payloads: four server-to-client packets and two client-to-server requests. */
@EventBusSubscriber(modid = "arcana")
public final class AntiMagicPackets {

    /**
     * Only static members and nested records live here, so there are no instances.
     */
    private AntiMagicPackets() {
    }

    public record Ask() implements CustomPacketPayload {
        public static final Type<Ask> TYPE = new Type<>(MagicContent.id("antimagic_ask"));
        /**
         * The payload has no fields, so this codec writes no bytes and every decode yields an
         * equal empty record.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Ask> CODEC = StreamCodec.unit(new Ask());

        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record Choice(String answer) implements CustomPacketPayload {
        public static final Type<Choice> TYPE = new Type<>(MagicContent.id("antimagic_choice"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Choice> CODEC =
                ByteBufCodecs.stringUtf8(16).map(Choice::new, Choice::answer).cast();

        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record State(int bond, float held, float depth, int stage) implements CustomPacketPayload {
        public static final Type<State> TYPE = new Type<>(MagicContent.id("antimagic_state"));
        /**
         * The fields go on the wire in this order, and decoding reads them back in the same order,
         * so reordering one side breaks the other. Ints use variable-length encoding and floats
         * take four bytes each.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, State> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, State::bond,
                ByteBufCodecs.FLOAT, State::held,
                ByteBufCodecs.FLOAT, State::depth,
                ByteBufCodecs.VAR_INT, State::stage,
                State::new);

        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record Bargain(int vision, int seconds) implements CustomPacketPayload {
        public static final Type<Bargain> TYPE = new Type<>(MagicContent.id("antimagic_bargain"));
        /**
         * Both ints are variable-length, so small values take one byte each.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Bargain> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, Bargain::vision,
                ByteBufCodecs.VAR_INT, Bargain::seconds,
                Bargain::new);

        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record Form(int entity, int form, long since, boolean anti) implements CustomPacketPayload {
        public static final Type<Form> TYPE = new Type<>(MagicContent.id("antimagic_form"));
        /**
         * since is written as a variable-length long and anti as a single boolean byte, after the
         * two variable-length ints.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Form> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, Form::entity,
                ByteBufCodecs.VAR_INT, Form::form,
                ByteBufCodecs.VAR_LONG, Form::since,
                ByteBufCodecs.BOOL, Form::anti,
                Form::new);

        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** One row of the anti-magic progress list; the text accessors give the English rendering. */
    public record Row(String id, Component nameText, String group, Component deedText,
                      long have, long need, boolean learned, Component noteText) {
        /**
         * The encoder writes at most this many rows, and the decoder rejects any count above it.
         */
        static final int MAX_ROWS = 64;

        /**
         * Wraps each plain string in a literal component. For example, name "Ward" becomes
         * Component.literal("Ward"), and name() then renders it back through ArcanaText.english.
         */
        public Row(String id, String name, String group, String deed,
                   long have, long need, boolean learned, String note) {
            this(id,
                    Component.literal(name),
                    group,
                    Component.literal(deed),
                    have, need, learned,
                    Component.literal(note));
        }

        public String name() {
            return ArcanaText.english(nameText);
        }

        public String deed() {
            return ArcanaText.english(deedText);
        }

        public String note() {
            return ArcanaText.english(noteText);
        }

        /**
         * The field order here must match read exactly. Ids are capped at 96 characters and groups
         * at 16, and the three texts use the component stream codec, which needs the registry
         * access this buffer type provides.
         */
        private void write(RegistryFriendlyByteBuf buf) {
            buf.writeUtf(id, 96);
            ComponentSerialization.TRUSTED_STREAM_CODEC.encode(buf, nameText);
            buf.writeUtf(group, 16);
            ComponentSerialization.TRUSTED_STREAM_CODEC.encode(buf, deedText);
            buf.writeVarLong(have);
            buf.writeVarLong(need);
            buf.writeBoolean(learned);
            ComponentSerialization.TRUSTED_STREAM_CODEC.encode(buf, noteText);
        }

        /**
         * Java evaluates constructor arguments left to right, so the fields are read in the same
         * order write produced them.
         */
        private static Row read(RegistryFriendlyByteBuf buf) {
            return new Row(buf.readUtf(96),
                    ComponentSerialization.TRUSTED_STREAM_CODEC.decode(buf),
                    buf.readUtf(16),
                    ComponentSerialization.TRUSTED_STREAM_CODEC.decode(buf),
                    buf.readVarLong(), buf.readVarLong(), buf.readBoolean(),
                    ComponentSerialization.TRUSTED_STREAM_CODEC.decode(buf));
        }
    }

    public record Progress(int bond, float held, float depth, long unmade, long eaten,
                           int torn, List<Row> rows) implements CustomPacketPayload {
        public static final Type<Progress> TYPE = new Type<>(MagicContent.id("antimagic_progress"));
        /**
         * The encoder sends the scalar totals first, then a row count and that many rows.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Progress> CODEC = StreamCodec.of(
                (buf, v) -> {
                    buf.writeVarInt(v.bond);
                    buf.writeFloat(v.held);
                    buf.writeFloat(v.depth);
                    buf.writeVarLong(v.unmade);
                    buf.writeVarLong(v.eaten);
                    buf.writeVarInt(v.torn);
                    // Rows past the cap are dropped without notice. With 70 rows, the count
                    // written is 64, rows 0 to 63 are sent, and the last 6 are lost.
                    buf.writeVarInt(Math.min(v.rows.size(), Row.MAX_ROWS));
                    for (Row row : v.rows.subList(0, Math.min(v.rows.size(), Row.MAX_ROWS))) {
                        row.write(buf);
                    }
                },
                buf -> {
                    int bond = buf.readVarInt();
                    float held = buf.readFloat();
                    float depth = buf.readFloat();
                    long unmade = buf.readVarLong();
                    long eaten = buf.readVarLong();
                    int torn = buf.readVarInt();
                    int count = buf.readVarInt();
                    // The count is checked before it sizes the list, so a negative or oversized
                    // value stops decoding with a DecoderException instead of allocating.
                    if (count < 0 || count > Row.MAX_ROWS) {
                        throw new DecoderException(
                                "Too many anti-magic rows: " + count);
                    }
                    var rows = new ArrayList<Row>(count);
                    for (int i = 0; i < count; i++) {
                        rows.add(Row.read(buf));
                    }
                    // List.copyOf gives the client an unmodifiable list of the decoded rows.
                    return new Progress(bond, held, depth, unmade, eaten, torn, List.copyOf(rows));
                });

        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Client-side handlers; they do nothing until set. */
    public static volatile Consumer<Progress> progress = p -> {
    };
    /**
     * The handler fields are volatile so a Consumer assigned on one thread is seen by the main
     * thread that runs the queued work. Each handler lambda reads the field when it runs, not when
     * it is registered, so a handler assigned later still takes effect.
     */
    public static volatile Consumer<State> state = s -> {
    };
    public static volatile Consumer<Bargain> bargain = b -> {
    };
    public static volatile Consumer<Form> form = f -> {
    };

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        // All payloads here share protocol version "2", which client and server must agree on for
        // the non-optional payloads.
        PayloadRegistrar registrar = event.registrar("2");
        // Client handlers defer to the main thread with enqueueWork, and Guard.run labels and
        // contains any failure thrown by the assigned Consumer.
        registrar.playToClient(State.TYPE, State.CODEC, (payload, context) -> context.enqueueWork(
                () -> Guard.run("Anti-Magic (client)", () -> state.accept(payload))));
        registrar.playToClient(Bargain.TYPE, Bargain.CODEC, (payload, context) -> context.enqueueWork(
                () -> Guard.run("Anti-Magic (client)", () -> bargain.accept(payload))));
        registrar.playToClient(Form.TYPE, Form.CODEC, (payload, context) -> context.enqueueWork(
                () -> Guard.run("Anti-Magic (client)", () -> form.accept(payload))));
        // Server requests act only when the sender is a ServerPlayer. Otherwise the payload is
        // ignored, and the player is passed to Guard.run along with the label.
        registrar.playToServer(Choice.TYPE, Choice.CODEC, (payload, context) -> context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player) {
                Guard.run("Anti-Magic", player, () -> AntiMagicPact.answer(player, payload.answer()));
            }
        }));
        // Payloads on this registrar are optional, so a connection can go ahead even if the other
        // side has not registered Ask or Progress.
        PayloadRegistrar optional = registrar.optional();
        optional.playToServer(Ask.TYPE, Ask.CODEC, (payload, context) -> context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player) {
                Guard.run("Anti-Magic", player, () -> AntiMagicProgress.ask(player));
            }
        }));
        optional.playToClient(Progress.TYPE, Progress.CODEC, (payload, context) -> context.enqueueWork(
                () -> Guard.run("Anti-Magic (client)", () -> progress.accept(payload))));
    }

    /**
     * Sends only to this one player's connection.
     */
    static void send(ServerPlayer player, CustomPacketPayload payload) {
        PacketDistributor.sendToPlayer(player, payload);
    }

    /** Sends to the player and everyone tracking them. */
    static void trackers(ServerPlayer player, CustomPacketPayload payload) {
        // Also sends to the player, so the player's own client gets the same payload as the
        // clients that track them.
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(player, payload);
    }
}
