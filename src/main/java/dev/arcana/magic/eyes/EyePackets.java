/*
 * Defines the Demon Eyes network payloads as records with hand-written stream codecs and registers
 * them with NeoForge when the payload registration event fires. Client-side code sends Request and
 * Step through send; on the server each one is queued onto the main thread and passed to
 * EyeService.request or EyePowers.step under Guard.run. Every server → client payload is decoded,
 * queued the same way, and handed to one shared receiver that clientReceiver installs. Decoders
 * read every list through a bounded helper, and record compact constructors re-check ranges, so
 * bad data throws IllegalArgumentException while decoding. Each writer and its reader must keep
 * the same field order.
 */
package dev.arcana.magic.eyes;

import dev.arcana.magic.scouter.ScouterPackets;
import dev.arcana.text.ArcanaText;
import dev.arcana.util.Guard;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.network.FriendlyByteBuf;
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

/**
 * Network payloads for the Demon Eyes.
 * Client → server: {@link Request} and {@link Step}. Server → client:
 * {@link Self} for the player's eye state, {@link Look} and the other
 * read-outs, which are handed to the client receiver.
 */
@EventBusSubscriber(modid = "arcana")
public final class EyePackets {

    /**
     * Only static members and nested records are used, so the private constructor prevents
     * instances.
     */
    private EyePackets() {}

    /**
     * Builds each payload's type id under the fixed "arcana" namespace; each payload needs its own
     * path because the registrar keys codecs and handlers by this id.
     */
    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("arcana", path);
    }

    /**
     * Writes a count and then nine fields per marker; readMarkers reads them back in exactly this
     * order, so adding or moving a field needs the same change in both. The name and holding texts
     * go through the component stream codec rather than as plain strings.
     */
    @SuppressWarnings("unchecked")
    private static void writeMarkers(RegistryFriendlyByteBuf b, List<Marker> markers) {
        b.writeVarInt(markers.size());
        for (Marker m : markers) {
            ComponentSerialization.TRUSTED_STREAM_CODEC.encode(b, m.nameText());
            b.writeUtf(m.dimension(), 96);
            b.writeDouble(m.x());
            b.writeDouble(m.y());
            b.writeDouble(m.z());
            b.writeByte(m.kind());
            b.writeFloat(m.health());
            b.writeFloat(m.maxHealth());
            ComponentSerialization.TRUSTED_STREAM_CODEC.encode(b, m.holdingText());
        }
    }

    /**
     * Reads at most Seer.MAX (128) markers, the bound that Seer and Oversight share, and throws on
     * the first marker whose coordinates or kind are out of range, which aborts decoding of the
     * whole payload.
     */
    @SuppressWarnings("unchecked")
    private static List<Marker> readMarkers(RegistryFriendlyByteBuf b) {
        return list(b, Seer.MAX, r -> {
            // Java evaluates constructor arguments left to right, so these inline reads consume
            // the buffer in the same order that writeMarkers wrote it.
            Marker marker = new Marker(
                    ComponentSerialization.TRUSTED_STREAM_CODEC.decode(r),
                    r.readUtf(96),
                    r.readDouble(), r.readDouble(), r.readDouble(),
                    r.readByte(), r.readFloat(), r.readFloat(),
                    ComponentSerialization.TRUSTED_STREAM_CODEC.decode(r));
            // A NaN or infinite coordinate makes the sum non-finite, so one test covers all three.
            // x and z must lie within ±30,000,000 and kind within PLAYER..CREATURE (0..2); for
            // example, x = 30,000,001 is rejected.
            if (!Double.isFinite(marker.x() + marker.y() + marker.z())
                    || Math.abs(marker.x()) > 30_000_000
                    || Math.abs(marker.z()) > 30_000_000
                    || marker.kind() < Marker.PLAYER
                    || marker.kind() > Marker.CREATURE) {
                throw new IllegalArgumentException("Invalid marker");
            }
            return marker;
        });
    }

    /**
     * Shared receiver for every server → client payload. It starts as a no-op, so payloads that
     * arrive before clientReceiver is called are decoded and then dropped.
     */
    private static Consumer<CustomPacketPayload> client = v -> {};

    /**
     * Sets the client-side receiver that server → client payloads are handed to.
     */
    public static void clientReceiver(Consumer<CustomPacketPayload> value) {
        // Rejecting null here means deliver never calls accept on a null receiver; a later call
        // replaces the earlier receiver rather than adding to it.
        client = Objects.requireNonNull(value);
    }

    /**
     * Sends a client → server payload such as Request or Step over the client's connection.
     */
    public static void send(CustomPacketPayload value) {
        PacketDistributor.sendToServer(value);
    }

    /**
     * Registers each payload type with its codec and handler. Every handler defers its body with
     * enqueueWork, so the body runs on the main game thread rather than on the network thread that
     * decoded the payload.
     */
    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        // The registrar is created with network version "2", which peers compare when they
        // negotiate these payloads.
        PayloadRegistrar registrar = event.registrar("2");

        // ── Client → server ──────────────────────────────────────────
        registrar.playToServer(Request.TYPE, Request.CODEC,
                (v, c) -> c.enqueueWork(() -> {
                    // Skips the call when the context has no ServerPlayer; otherwise
                    // EyeService.request runs under Guard.run with the "Demon Eyes" label and the
                    // player.
                    if (c.player() instanceof ServerPlayer p)
                        Guard.run("Demon Eyes", p, () -> EyeService.request(p, v));
                }));
        // Step payloads take the same path as Request but go to EyePowers.step.
        registrar.playToServer(Step.TYPE, Step.CODEC,
                (v, c) -> c.enqueueWork(() -> {
                    if (c.player() instanceof ServerPlayer p)
                        Guard.run("Demon Eyes", p, () -> EyePowers.step(p, v));
                }));

        // ── Server → client ──────────────────────────────────────────
        registrar.playToClient(Self.TYPE, Self.CODEC,
                (v, c) -> c.enqueueWork(() -> deliver(v)));
        // This handler, like the one for Self above and each one below, decodes with the payload's
        // codec and then, on the main thread, passes the payload to deliver, which forwards it to
        // the shared receiver.
        registrar.playToClient(Look.TYPE, Look.CODEC,
                (v, c) -> c.enqueueWork(() -> deliver(v)));
        registrar.playToClient(Identify.TYPE, Identify.CODEC,
                (v, c) -> c.enqueueWork(() -> deliver(v)));
        registrar.playToClient(Seer.TYPE, Seer.CODEC,
                (v, c) -> c.enqueueWork(() -> deliver(v)));
        registrar.playToClient(Traces.TYPE, Traces.CODEC,
                (v, c) -> c.enqueueWork(() -> deliver(v)));
        registrar.playToClient(Veil.TYPE, Veil.CODEC,
                (v, c) -> c.enqueueWork(() -> deliver(v)));
        registrar.playToClient(Readings.TYPE, Readings.CODEC,
                (v, c) -> c.enqueueWork(() -> deliver(v)));
        registrar.playToClient(Flash.TYPE, Flash.CODEC,
                (v, c) -> c.enqueueWork(() -> deliver(v)));
        registrar.playToClient(Ceremony.TYPE, Ceremony.CODEC,
                (v, c) -> c.enqueueWork(() -> deliver(v)));
        registrar.playToClient(Futures.TYPE, Futures.CODEC,
                (v, c) -> c.enqueueWork(() -> deliver(v)));
        registrar.playToClient(Gravity.TYPE, Gravity.CODEC,
                (v, c) -> c.enqueueWork(() -> deliver(v)));
        // Oversight alone is registered through optional(), so a peer that lacks this payload type
        // can still connect, while the other payloads stay required.
        registrar.optional().playToClient(Oversight.TYPE, Oversight.CODEC,
                (v, c) -> c.enqueueWork(() -> deliver(v)));
    }

    /**
     * Writes a count and then x, y and z as floats plus age as a VarInt for each point; the
     * reading overload below expects this exact layout.
     */
    private static void points(RegistryFriendlyByteBuf b, List<Point> points) {
        b.writeVarInt(points.size());
        for (Point p : points) {
            b.writeFloat(p.x()); b.writeFloat(p.y()); b.writeFloat(p.z());
            b.writeVarInt(p.age());
        }
    }

    /**
     * Reads up to limit points, then rejects the whole list if any coordinate sum is not finite or
     * any age is negative; the result is copied into an unmodifiable list.
     */
    private static List<Point> points(RegistryFriendlyByteBuf b, int limit) {
        List<Point> points = list(b, limit, r -> new Point(
                r.readFloat(), r.readFloat(), r.readFloat(), r.readVarInt()));
        for (Point p : points) {
            if (!Float.isFinite(p.x() + p.y() + p.z()) || p.age() < 0)
                throw new IllegalArgumentException("Invalid foreseen point");
        }
        return List.copyOf(points);
    }

    /**
     * Forwards a decoded payload to the shared receiver through Guard.run under the "Demon Eyes
     * (effects)" label.
     */
    private static void deliver(CustomPacketPayload value) {
        Guard.run("Demon Eyes (effects)", () -> client.accept(value));
    }

    /**
     * Each string is written with a 160-character cap. The reader accepts at most 64 entries, and
     * Self's constructor enforces the same 64 cap on its two string lists before they are written.
     */
    private static void strings(RegistryFriendlyByteBuf b, List<String> values) {
        b.writeVarInt(values.size());
        for (String s : values) b.writeUtf(s, 160);
    }

    private static List<String> strings(RegistryFriendlyByteBuf b) {
        return list(b, 64, r -> r.readUtf(160));
    }

    /**
     * Writes a count followed by each component through the component stream codec; texts(b) reads
     * back at most 64 of them, the same cap Identify applies to its lines.
     */
    @SuppressWarnings("unchecked")
    private static void texts(RegistryFriendlyByteBuf b, List<Component> values) {
        b.writeVarInt(values.size());
        for (Component c : values)
            ComponentSerialization.TRUSTED_STREAM_CODEC.encode(b, c);
    }

    @SuppressWarnings("unchecked")
    private static List<Component> texts(RegistryFriendlyByteBuf b) {
        return list(b, 64, ComponentSerialization.TRUSTED_STREAM_CODEC::decode);
    }

    /**
     * Bounded-list reader behind every decoder here. It returns a mutable ArrayList, and each
     * caller or record that stores the result copies it into an unmodifiable list.
     */
    private static <T> List<T> list(RegistryFriendlyByteBuf b, int limit,
                                    Function<RegistryFriendlyByteBuf, T> read) {
        int count = b.readVarInt();
        // The count is checked before ArrayList is sized by it, so an oversized count fails fast
        // instead of reserving a huge array. A count of 200 with limit 128 throws before any
        // element is read, and a count of 0 gives an empty list.
        if (count < 0 || count > limit)
            throw new IllegalArgumentException("Eye packet list exceeds its limit");
        ArrayList<T> result = new ArrayList<>(count);
        for (int i = 0; i < count; i++) result.add(read.apply(b));
        return result;
    }

    // ─── Inbound ───────────────────────────────────────────────────

    public record Request(int action, int side, String eye, int value, long data)
            implements CustomPacketPayload {
        /**
         * Action codes run from EQUIP (0) to CHANNEL_END (13). The compact constructor rejects
         * anything outside that span, so a new action must either stay at or below CHANNEL_END or
         * come with an updated range check.
         */
        public static final int EQUIP = 0, CLEAR = 1, LAYOUT = 2, OUTER = 3,
                                IDLE = 4, USE = 5, IDENTIFY = 6, GIVE = 7,
                                READ_BLOCK = 8, SPOT = 9, REALM_TARGET = 10,
                                SHADOW_MODE = 11, SHADOW_COMMAND = 12,
                                CHANNEL_END = 13;
        public static final Type<Request> TYPE = new Type<>(id("eye_request"));
        /**
         * action, side and value go as VarInts, eye with a 48-character cap and data as a fixed
         * eight-byte long. The decoder feeds the values straight into the constructor, so its
         * checks run on every received request.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Request> CODEC =
                StreamCodec.of(
                        (b, v) -> { b.writeVarInt(v.action); b.writeVarInt(v.side);
                                    b.writeUtf(v.eye, 48); b.writeVarInt(v.value);
                                    b.writeLong(v.data); },
                        b -> new Request(b.readVarInt(), b.readVarInt(),
                                b.readUtf(48), b.readVarInt(), b.readLong()));

        public Request {
            Objects.requireNonNull(eye);
            // side must be 0 or 1, and eye must be at most 48 characters, matching the codec's
            // cap. A null eye throws NullPointerException before this test runs.
            if (action < EQUIP || action > CHANNEL_END || side < 0 || side > 1
                    || eye.length() > 48) {
                throw new IllegalArgumentException("Invalid eye request");
            }
        }

        /**
         * Convenience form for requests that carry no extra data; data is sent as 0.
         */
        public Request(int action, int side, String eye, int value) {
            this(action, side, eye, value, 0L);
        }

        public Type<Request> type() { return TYPE; }
    }

    /** Client → server step; kind 0 is sight, 1 is trace. */
    public record Step(int kind, double x, double y, double z, int entity)
            implements CustomPacketPayload {
        public static final int SIGHT = 0, TRACE = 1;
        public static final Type<Step> TYPE = new Type<>(id("eye_step"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Step> CODEC =
                StreamCodec.of(
                        (b, v) -> { b.writeVarInt(v.kind); b.writeDouble(v.x);
                                    b.writeDouble(v.y); b.writeDouble(v.z);
                                    b.writeInt(v.entity); },
                        b -> new Step(b.readVarInt(), b.readDouble(), b.readDouble(),
                                b.readDouble(), b.readInt()));

        /**
         * Rejects kinds other than SIGHT and TRACE, any NaN or infinite coordinate, x or z beyond
         * ±30,000,000, and y beyond ±100,000. Because the codec decodes through this constructor,
         * a step with y = 150,000 fails during decoding and never reaches EyePowers.step.
         */
        public Step {
            if (kind < SIGHT || kind > TRACE || !Double.isFinite(x + y + z)
                    || Math.abs(x) > 30_000_000 || Math.abs(z) > 30_000_000
                    || Math.abs(y) > 100_000)
                throw new IllegalArgumentException("Invalid eye step");
        }

        public Type<Step> type() { return TYPE; }
    }

    // ─── Outbound ──────────────────────────────────────────────────

    /** Server → client: the player's eye state. */
    public record Self(List<String> known, String left, String right, int layout,
                       int spot, boolean outer, boolean idle, List<String> hidden,
                       int leftOpen, int leftTotal, int rightOpen, int rightTotal,
                       List<Integer> cooldowns, int steps, Component noticeText,
                       boolean error)
            implements CustomPacketPayload {
        public static final Type<Self> TYPE = new Type<>(id("eye_self"));
        /**
         * Writer and reader follow the same order: the known list, both eye names, layout, spot,
         * the two flags, the hidden list, the four open/total counts, cooldowns, steps, the notice
         * component, then error.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Self> CODEC =
                StreamCodec.of(
                        (b, v) -> { strings(b, v.known);
                                    b.writeUtf(v.left, 48); b.writeUtf(v.right, 48);
                                    b.writeVarInt(v.layout); b.writeVarInt(v.spot);
                                    b.writeBoolean(v.outer); b.writeBoolean(v.idle);
                                    strings(b, v.hidden);
                                    b.writeVarInt(v.leftOpen); b.writeVarInt(v.leftTotal);
                                    b.writeVarInt(v.rightOpen); b.writeVarInt(v.rightTotal);
                                    // Cooldowns get their own count prefix. The reader caps that
                                    // count at 64, and the constructor also requires it to equal
                                    // the size of known.
                                    b.writeVarInt(v.cooldowns.size());
                                    for (int c : v.cooldowns) b.writeVarInt(c);
                                    b.writeVarInt(v.steps);
                                    ComponentSerialization.TRUSTED_STREAM_CODEC.encode(
                                            b, v.noticeText);
                                    b.writeBoolean(v.error); },
                        b -> {
                            var known = strings(b);
                            String left = b.readUtf(48), right = b.readUtf(48);
                            int layout = b.readVarInt(), spot = b.readVarInt();
                            boolean outer = b.readBoolean(), idle = b.readBoolean();
                            var hidden = strings(b);
                            int lo = b.readVarInt(), lt = b.readVarInt();
                            int ro = b.readVarInt(), rt = b.readVarInt();
                            // Reading through list with FriendlyByteBuf::readVarInt boxes each
                            // cooldown into an Integer.
                            var cd = list(b, 64, FriendlyByteBuf::readVarInt);
                            int steps = b.readVarInt();
                            var notice = ComponentSerialization.TRUSTED_STREAM_CODEC.decode(b);
                            // error is read as the last argument; left-to-right argument
                            // evaluation keeps it as the final read, matching the writer.
                            return new Self(known, left, right, layout, spot, outer,
                                    idle, hidden, lo, lt, ro, rt, cd, steps, notice,
                                    b.readBoolean());
                        });

        /**
         * The lists are copied first, so the checks below and every accessor see an unmodifiable
         * snapshot.
         */
        public Self { known = List.copyOf(known); hidden = List.copyOf(hidden);
            cooldowns = List.copyOf(cooldowns);
            Objects.requireNonNull(noticeText);
            // cooldowns runs parallel to known, with entry i holding the cooldown for
            // known.get(i), so both lists must be the same length. layout must be a valid index
            // into EyeLayouts.ALL and spot must be 0..63; for example, spot 64 throws.
            if (known.size() > 64 || hidden.size() > 64
                    || cooldowns.size() != known.size() || layout < 0
                    || layout >= dev.arcana.magic.eyes.EyeLayouts.ALL.size()
                    || spot < 0 || spot > 63 || leftOpen < 0 || rightOpen < 0
                    || leftTotal < 0 || rightTotal < 0 || steps < 0)
                throw new IllegalArgumentException("Invalid eye state"); }

        public Self(List<String> known, String left, String right, int layout,
                    int spot, boolean outer, boolean idle, List<String> hidden,
                    int leftOpen, int leftTotal, int rightOpen, int rightTotal,
                    List<Integer> cooldowns, int steps, String notice, boolean error) {
            // Takes the notice as a plain String and keeps only its first 256 characters before
            // wrapping it in a literal component; a 300-character notice keeps characters 0..255.
            this(known, left, right, layout, spot, outer, idle, hidden, leftOpen,
                    leftTotal, rightOpen, rightTotal, cooldowns, steps,
                    Component.literal(notice.length() > 256
                            ? notice.substring(0, 256) : notice), error);
        }

        /** English text of the notice. */
        public String notice() { return ArcanaText.english(noticeText); }

        /**
         * Side 0 selects the left eye; any other value, not just 1, selects the right, and the
         * same rule holds for open and total.
         */
        public String eye(int side) { return side == 0 ? left : right; }
        public int open(int side) { return side == 0 ? leftOpen : rightOpen; }
        public int total(int side) { return side == 0 ? leftTotal : rightTotal; }
        /** Cooldown of the given eye; 0 when the eye isn't known. */
        public int cooldown(String eye) {
            // Finds the index of eye in known and returns the cooldown at that index in the
            // parallel list. A name listed twice resolves to its first entry.
            int i = known.indexOf(eye);
            return i < 0 ? 0 : cooldowns.get(i);
        }
        public Type<Self> type() { return TYPE; }
    }

    /** Server → client: a player's eye read-out. */
    public record Look(UUID player, int entityId, String left, String right,
                       int layout, int spot, boolean outer, boolean idle,
                       int leftOpen, int leftTotal, int rightOpen, int rightTotal,
                       int leftTarget, int rightTarget, boolean fresh)
            implements CustomPacketPayload {
        public static final Type<Look> TYPE = new Type<>(id("eye_look"));
        /**
         * The decoder reads all fifteen values inline as constructor arguments, relying on
         * left-to-right evaluation to match the writer's order. The two targets are fixed
         * four-byte ints, not VarInts.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Look> CODEC =
                StreamCodec.of(
                        (b, v) -> { b.writeUUID(v.player); b.writeVarInt(v.entityId);
                                    b.writeUtf(v.left, 48); b.writeUtf(v.right, 48);
                                    b.writeVarInt(v.layout); b.writeVarInt(v.spot);
                                    b.writeBoolean(v.outer); b.writeBoolean(v.idle);
                                    b.writeVarInt(v.leftOpen);
                                    b.writeVarInt(v.leftTotal);
                                    b.writeVarInt(v.rightOpen);
                                    b.writeVarInt(v.rightTotal);
                                    b.writeInt(v.leftTarget); b.writeInt(v.rightTarget);
                                    b.writeBoolean(v.fresh); },
                        b -> new Look(b.readUUID(), b.readVarInt(), b.readUtf(48),
                                b.readUtf(48), b.readVarInt(), b.readVarInt(),
                                b.readBoolean(), b.readBoolean(), b.readVarInt(),
                                b.readVarInt(), b.readVarInt(), b.readVarInt(),
                                b.readInt(), b.readInt(), b.readBoolean()));

        /**
         * The player id, entityId, layout, spot and the two open counts are checked; decoding a
         * look with a negative entityId or a spot above 63 throws.
         */
        public Look { Objects.requireNonNull(player);
            if (entityId < 0 || layout < 0
                    || layout >= dev.arcana.magic.eyes.EyeLayouts.ALL.size()
                    || spot < 0 || spot > 63 || leftOpen < 0 || rightOpen < 0)
                throw new IllegalArgumentException("Invalid eye look"); }

        /**
         * As in Self, side 0 is left and any other value is right, including for target.
         */
        public String eye(int side) { return side == 0 ? left : right; }
        public int open(int side) { return side == 0 ? leftOpen : rightOpen; }
        public int total(int side) { return side == 0 ? leftTotal : rightTotal; }
        /** Target entity id per eye. */
        public int target(int side) { return side == 0 ? leftTarget : rightTarget; }
        public Type<Look> type() { return TYPE; }
    }

    /**
     * Carries the title and lines as components; the String accessors below turn them back into
     * text through ArcanaText.english.
     */
    public record Identify(int entityId, long pos, Component titleText,
                           List<Component> lineTexts)
            implements CustomPacketPayload {
        public static final Type<Identify> TYPE =
                new Type<>(id("eye_identify"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Identify> CODEC =
                StreamCodec.of(
                        (b, v) -> { b.writeInt(v.entityId); b.writeLong(v.pos);
                                    ComponentSerialization.TRUSTED_STREAM_CODEC
                                            .encode(b, v.titleText);
                                    texts(b, v.lineTexts); },
                        b -> new Identify(b.readInt(), b.readLong(),
                                ComponentSerialization.TRUSTED_STREAM_CODEC.decode(b),
                                texts(b)));

        /**
         * lineTexts is copied before the 64-line cap is checked, the same cap that texts(b)
         * applies while decoding.
         */
        public Identify {
            Objects.requireNonNull(titleText);
            lineTexts = List.copyOf(lineTexts);
            if (lineTexts.size() > 64) throw new IllegalArgumentException(
                    "Too many identify lines");
        }

        /**
         * Wraps plain strings as literal components and keeps the lines in their order.
         */
        public Identify(int entityId, long pos, String title, List<String> lines) {
            this(entityId, pos, Component.literal(title),
                    lines.stream().<Component>map(Component::literal).toList());
        }

        /** English text of the title and lines. */
        public String title() { return ArcanaText.english(titleText); }
        public List<String> lines() {
            return lineTexts.stream().map(ArcanaText::english).toList();
        }
        public Type<Identify> type() { return TYPE; }
    }

    /**
     * A Marker is not a payload itself; Seer and Oversight carry lists of markers through
     * writeMarkers and readMarkers.
     */
    public record Marker(Component nameText, String dimension, double x, double y,
                         double z, int kind, float health, float maxHealth,
                         Component holdingText) {
        /**
         * readMarkers uses PLAYER and CREATURE as the lower and upper bounds of an accepted kind.
         */
        public static final int PLAYER = 0, VEILED = 1, CREATURE = 2;

        /**
         * Only null texts are rejected here; the coordinate and kind ranges are enforced by
         * readMarkers when a marker is decoded.
         */
        public Marker {
            Objects.requireNonNull(nameText);
            Objects.requireNonNull(holdingText);
        }

        /**
         * Wraps the name and the held-item text as literal components.
         */
        public Marker(String name, String dimension, double x, double y, double z,
                      int kind, float health, float maxHealth, String holding) {
            this(Component.literal(name), dimension, x, y, z, kind, health,
                    maxHealth, Component.literal(holding));
        }

        /** English text of the name and the held item. */
        public String name() { return ArcanaText.english(nameText); }
        public String holding() { return ArcanaText.english(holdingText); }
    }

    public record Seer(List<Marker> markers) implements CustomPacketPayload {
        /**
         * MAX bounds the marker list both in the constructor and while decoding; Oversight reuses
         * it.
         */
        public static final int MAX = 128;
        public static final Type<Seer> TYPE = new Type<>(id("eye_seer"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Seer> CODEC =
                StreamCodec.of((b, v) -> writeMarkers(b, v.markers),
                        b -> new Seer(readMarkers(b)));

        public Seer {
            markers = List.copyOf(markers);
            if (markers.size() > MAX)
                throw new IllegalArgumentException("Too many markers");
        }

        public Type<Seer> type() { return TYPE; }
    }

    /**
     * Same marker list as Seer, with an on flag written ahead of it.
     */
    public record Oversight(boolean on, List<Marker> markers)
            implements CustomPacketPayload {
        public static final Type<Oversight> TYPE =
                new Type<>(id("eye_oversight"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Oversight> CODEC =
                StreamCodec.of(
                        (b, v) -> { b.writeBoolean(v.on);
                                    writeMarkers(b, v.markers); },
                        b -> new Oversight(b.readBoolean(), readMarkers(b)));

        /**
         * Copies the list before checking it against Seer.MAX, so the stored list is unmodifiable.
         */
        public Oversight {
            markers = List.copyOf(markers);
            if (markers.size() > Seer.MAX)
                throw new IllegalArgumentException("Too many markers");
        }

        public Type<Oversight> type() { return TYPE; }
    }

    /**
     * This record checks nothing itself; the decoders that build Points require finite coordinates
     * and a non-negative age.
     */
    public record Point(float x, float y, float z, int age) {}

    /**
     * On decode, kind is read from a single byte and must fall in PLAYER..CREATURE (0..2), and lx,
     * ly and lz must be finite; the constructor itself only rejects a null name.
     */
    public record Trail(int kind, Component nameText, int entityId,
                        List<Point> steps, boolean live,
                        float lx, float ly, float lz) {
        public static final int PLAYER = 0, HOSTILE = 1, CREATURE = 2;

        public Trail {
            Objects.requireNonNull(nameText);
        }

        public Trail(int kind, String name, int entityId, List<Point> steps,
                     boolean live, float lx, float ly, float lz) {
            this(kind, Component.literal(name), entityId, steps, live, lx, ly, lz);
        }

        /** English text of the name. */
        public String name() { return ArcanaText.english(nameText); }
    }

    public record Traces(List<Trail> trails) implements CustomPacketPayload {
        /**
         * MAX caps the trails in one payload and STEPS caps the points in each trail, so one
         * Traces holds at most 64 × 128 = 8,192 points.
         */
        public static final int MAX = 64, STEPS = 128;
        public static final Type<Traces> TYPE = new Type<>(id("eye_traces"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Traces> CODEC =
                StreamCodec.of(
                        (b, v) -> {
                            // The trail writer writes each point inline instead of calling
                            // points(), but uses the same layout: three floats and a VarInt age.
                            b.writeVarInt(v.trails.size());
                            for (Trail t : v.trails) {
                                b.writeByte(t.kind());
                                ComponentSerialization.TRUSTED_STREAM_CODEC
                                        .encode(b, t.nameText());
                                b.writeInt(t.entityId());
                                b.writeVarInt(t.steps().size());
                                for (Point s : t.steps()) {
                                    b.writeFloat(s.x()); b.writeFloat(s.y());
                                    b.writeFloat(s.z()); b.writeVarInt(s.age()); }
                                b.writeBoolean(t.live());
                                b.writeFloat(t.lx()); b.writeFloat(t.ly());
                                b.writeFloat(t.lz());
                            }
                        },
                        b -> new Traces(list(b, MAX, r -> {
                            // The byte is read as signed, so a written kind above 127 comes back
                            // negative; for example, 200 reads as -56 and fails the kind check.
                            int kind = r.readByte();
                            Component name =
                                    ComponentSerialization.TRUSTED_STREAM_CODEC.decode(r);
                            int entity = r.readInt();
                            // Steps are read up to the STEPS limit and validated only after every
                            // remaining field of the trail has been read.
                            var steps = list(r, STEPS, s -> new Point(
                                    s.readFloat(), s.readFloat(), s.readFloat(),
                                    s.readVarInt()));
                            boolean live = r.readBoolean();
                            float lx = r.readFloat(), ly = r.readFloat(), lz = r.readFloat();
                            // A trail kind outside 0..2 or a non-finite last position throws,
                            // which aborts decoding of the whole Traces payload.
                            if (kind < Trail.PLAYER || kind > Trail.CREATURE
                                    || !Float.isFinite(lx + ly + lz))
                                throw new IllegalArgumentException("Invalid trail");
                            for (Point s : steps) {
                                if (!Float.isFinite(s.x() + s.y() + s.z()) || s.age() < 0)
                                    throw new IllegalArgumentException("Invalid step");
                            }
                            // Steps are copied into an unmodifiable list here because the Trail
                            // constructor does not copy them itself.
                            return new Trail(kind, name, entity, List.copyOf(steps),
                                    live, lx, ly, lz);
                        })));

        /**
         * The trail list is copied before the MAX check, so the stored list is unmodifiable.
         */
        public Traces { trails = List.copyOf(trails);
            if (trails.size() > MAX) throw new IllegalArgumentException("Too many trails"); }
        public Type<Traces> type() { return TYPE; }
    }

    /**
     * hidden holds at most MAX (256) ints, sent as a count followed by one VarInt each.
     */
    public record Veil(List<Integer> hidden) implements CustomPacketPayload {
        public static final int MAX = 256;
        public static final Type<Veil> TYPE = new Type<>(id("eye_veil"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Veil> CODEC =
                StreamCodec.of(
                        (b, v) -> { b.writeVarInt(v.hidden.size());
                                    for (int i : v.hidden) b.writeVarInt(i); },
                        b -> new Veil(list(b, MAX, FriendlyByteBuf::readVarInt)));

        public Veil { hidden = List.copyOf(hidden);
            if (hidden.size() > MAX) throw new IllegalArgumentException("Too many veiled"); }

        public Type<Veil> type() { return TYPE; }
    }

    /**
     * Reuses the codec of ScouterPackets.Scan through map, so a Readings payload's bytes are
     * exactly those of a Scan; only the payload type differs.
     */
    public record Readings(ScouterPackets.Scan scan)
            implements CustomPacketPayload {
        public static final Type<Readings> TYPE = new Type<>(id("eye_readings"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Readings> CODEC =
                ScouterPackets.Scan.CODEC
                        .map(Readings::new, Readings::scan);

        public Type<Readings> type() { return TYPE; }
    }

    public record Flash(int entityId, int kind, float amount, int other,
                        double x, double y, double z, String eye)
            implements CustomPacketPayload {
        /**
         * kind must lie between STRIKE (0) and BLESSING (5); the constructor rejects anything
         * else.
         */
        public static final int STRIKE = 0, DODGE = 1, CHARM = 2, GIVE = 3,
                                LEAP = 4, BLESSING = 5;
        public static final Type<Flash> TYPE = new Type<>(id("eye_flash"));
        /**
         * entityId and kind go as VarInts, other as a fixed int, the position as three doubles,
         * and eye with a 48-character cap.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Flash> CODEC =
                StreamCodec.of(
                        (b, v) -> { b.writeVarInt(v.entityId); b.writeVarInt(v.kind);
                                    b.writeFloat(v.amount); b.writeInt(v.other);
                                    b.writeDouble(v.x); b.writeDouble(v.y);
                                    b.writeDouble(v.z); b.writeUtf(v.eye, 48); },
                        b -> new Flash(b.readVarInt(), b.readVarInt(), b.readFloat(),
                                b.readInt(), b.readDouble(), b.readDouble(),
                                b.readDouble(), b.readUtf(48)));

        /**
         * A non-finite position or a kind outside 0..5 throws, which aborts decoding of the flash.
         */
        public Flash {
            if (kind < STRIKE || kind > BLESSING || !Double.isFinite(x + y + z))
                throw new IllegalArgumentException("Invalid eye flash");
        }

        public Type<Flash> type() { return TYPE; }
    }

    public record Ceremony(UUID id, long center, String eye, long start,
                           int duration, boolean ending)
            implements CustomPacketPayload {
        // Qualified: the record's own id() accessor hides the outer helper.
        public static final Type<Ceremony> TYPE = new Type<>(EyePackets.id("eye_ceremony"));
        /**
         * center is a fixed long while start goes as a VarLong; the decoder reads them back in the
         * same order, with duration and ending last.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Ceremony> CODEC =
                StreamCodec.of(
                        (b, v) -> { b.writeUUID(v.id); b.writeLong(v.center);
                                    b.writeUtf(v.eye, 48); b.writeVarLong(v.start);
                                    b.writeVarInt(v.duration);
                                    b.writeBoolean(v.ending); },
                        b -> new Ceremony(b.readUUID(), b.readLong(), b.readUtf(48),
                                b.readVarLong(), b.readVarInt(), b.readBoolean()));

        /**
         * duration must be between 0 and 1,200 inclusive; a negative or larger value throws while
         * decoding.
         */
        public Ceremony { Objects.requireNonNull(id);
            if (duration < 0 || duration > 1_200)
                throw new IllegalArgumentException("Invalid ceremony"); }

        public Type<Ceremony> type() { return TYPE; }
    }

    /**
     * route and acts are bounded by Futures.ROUTE and Futures.ACTS when decoded; this record
     * itself checks nothing.
     */
    public record Future(int entityId, List<Point> route, List<Act> acts) {}

    /**
     * Only the Futures decoder enforces the ranges: kind 0..5 (STRIKE..AIM), in at least -1, and
     * finite x, y, z and size.
     */
    public record Act(int kind, int in, int target, float x, float y, float z,
                      float size, List<Point> line) {
        public static final int STRIKE = 0, BLAST = 1, SHOT = 2, BEAM = 3,
                                FANGS = 4, AIM = 5;
    }

    public record Futures(List<Future> futures) implements CustomPacketPayload {
        /**
         * Decoding limits are 48 futures, 16 route points and 4 acts per future, and 48 line
         * points per act, so one payload holds at most 48 × (16 + 4 × 48) = 9,984 points.
         */
        public static final int MAX = 48, ROUTE = 16, ACTS = 4, LINE = 48,
                                STEP = 5;
        public static final Type<Futures> TYPE = new Type<>(id("eye_futures"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Futures> CODEC =
                StreamCodec.of(
                        (b, v) -> {
                            b.writeVarInt(v.futures.size());
                            for (Future f : v.futures) {
                                b.writeVarInt(f.entityId());
                                points(b, f.route());
                                b.writeVarInt(f.acts().size());
                                for (Act a : f.acts()) {
                                    // in is shifted up by one before it is written, so the allowed
                                    // -1 goes out as 0 instead of the five-byte VarInt form a
                                    // negative value needs. The reader subtracts one again: in =
                                    // -1 travels as 0, and in = 3 travels as 4.
                                    b.writeByte(a.kind()); b.writeVarInt(a.in() + 1);
                                    b.writeInt(a.target());
                                    b.writeFloat(a.x()); b.writeFloat(a.y());
                                    b.writeFloat(a.z()); b.writeFloat(a.size());
                                    points(b, a.line()); }
                            }
                        },
                        b -> new Futures(list(b, MAX, r -> {
                            // Each future is read as entity, then route, then acts, the same order
                            // the writer uses; route goes through points(), which validates and
                            // copies it.
                            int entity = r.readVarInt();
                            var route = points(r, ROUTE);
                            // Acts are read up to the ACTS limit, and each act's line is read up
                            // to the LINE limit.
                            var acts = list(r, ACTS, s -> {
                                // kind comes from a signed byte and in is the wire value minus
                                // one, so a wire value of 0 yields -1, the lowest value the check
                                // below accepts.
                                int k = s.readByte(), in = s.readVarInt() - 1,
                                        target = s.readInt();
                                float x = s.readFloat(), y = s.readFloat(),
                                        z = s.readFloat(), size = s.readFloat();
                                var line = points(s, LINE);
                                // Any act with an out-of-range kind, an in below -1 or a
                                // non-finite position or size throws, which aborts decoding of the
                                // whole Futures payload.
                                if (k < Act.STRIKE || k > Act.AIM || in < -1
                                        || !Float.isFinite(x + y + z + size))
                                    throw new IllegalArgumentException(
                                            "Invalid foreseen act");
                                return new Act(k, in, target, x, y, z, size, line);
                            });
                            // acts is copied here; route and each act's line were already copied
                            // by points().
                            return new Future(entity, route, List.copyOf(acts));
                        })));

        /**
         * The future list is copied before the MAX check, so the stored list is unmodifiable.
         */
        public Futures { futures = List.copyOf(futures);
            if (futures.size() > MAX) throw new IllegalArgumentException("Too many futures"); }
        public Type<Futures> type() { return TYPE; }
    }

    /**
     * strength travels as one byte and is read back as unsigned, so every value the constructor
     * accepts (0..2) makes the round trip unchanged.
     */
    public record Gravity(int strength) implements CustomPacketPayload {
        public static final Type<Gravity> TYPE = new Type<>(id("eye_gravity"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Gravity> CODEC =
                StreamCodec.of(
                        (b, v) -> b.writeByte(v.strength),
                        b -> new Gravity(b.readUnsignedByte()));

        /**
         * Strength must be 0, 1 or 2; for example, a received byte of 3 throws during decoding.
         */
        public Gravity {
            if (strength < 0 || strength > 2)
                throw new IllegalArgumentException("Invalid gravity strength");
        }

        public Type<Gravity> type() { return TYPE; }
    }
}
