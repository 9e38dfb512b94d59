package dev.arcana.magic.network;

import dev.arcana.magic.data.MagicCatalog;
import dev.arcana.text.ArcanaText;

import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Network payloads of the magic system. */
public final class MagicPackets {
    /** Client → server intent carried by a {@link Request}. */
    public enum Action {
        /**
         * Constants are sent by ordinal; add new ones only at the end, and keep both sides on the
         * same list.
         */
        SYNC,           // ask for the catalog + your progression
        ASSIGN,         // put spell `id` into hotbar `slot`
        CLEAR_SLOT,     // empty hotbar `slot`
        SELECT_SLOT,    // make hotbar `slot` the active one
        CAST_BEGIN,     // start a cast
        CAST_HOLD,      // keep a held cast going
        CAST_END,       // release a held cast
        CANCEL,         // drop an in-flight cast
        READ,           // open magic book `id`
        STOP_READING,   // stop reading the open book
        RESEARCH,       // research in magic book `id`
        SKILL_TOGGLE,   // turn skill `id` on or off
        PASSIVE_OFF,    // switch passive `id` off
        INCANTATION,    // set incantation `text`
        AURA_TOGGLE,    // switch aura `id` on or off
        DISMISS_SUMMON, // dismiss the player's summon
        SONIC_BOOM,     // fire the sonic boom
        ASCEND,         // ascend
        SNIFF,          // sniff
        SKILL_UPGRADE,  // upgrade a skill
        VARIANT,        // switch variant
        ARROW_TOGGLE,   // toggle arrow spell `id`
        FOCUS,          // pick focus `id`
        AWAKEN,         // awaken
        MASTERY_BOOK,   // use a mastery book
        SALVAGE_BOOK,   // salvage book `id`
        ARCANE_TOUCH,   // arcane touch
        RELEASE_INCANTATION, // release incantation `id`
        SEEK_SPRING,    // seek a spring
        BUFF_TOGGLE,    // turn buff `id` on or off
        RANK_UP,        // rank up
        TITLE,          // select title `id`
        FORM,           // shift into form `id`
        STAT,           // spend a stat point on stat `id`
        GIVE_INSIGHT,   // give insight to `id`
        FAVORITE,       // star or unstar spell `id`
        TALK_SEND,      // say `text`
        TALK_CLOSE,     // end the talk
        EP_OUTPUT,      // set the output element `id`
        SPELL_OUTPUT,   // set the output element of spell `id` to `text`
        AURA_ACTIVATION, // activate aura `id`
        SKILL_USE       // use skill `id`
    }

    /** Generic client → server magic request. */
    public record Request(Action action, String id, int slot, String text) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Request> TYPE = new CustomPacketPayload.Type<>(MagicPackets.id("magic_request"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Request> CODEC = StreamCodec.of(
                (b, v) -> {
                    // Field order here must match the read order in the decoder below; both sides
                    // read positionally with no tags.
                    b.writeEnum(v.action);
                    // writeUtf fails on a null string, so id and text must be non-null even for
                    // actions that ignore them; callers pass an empty string instead.
                    b.writeUtf(v.id, 256);
                    b.writeVarInt(v.slot);
                    // The same limits, 256 for id and 160 for text, are used on read, so a longer
                    // string fails the encode on the sender rather than the decode on the
                    // receiver.
                    b.writeUtf(v.text, 160);
                },
                b -> new Request(b.readEnum(Action.class), b.readUtf(256), b.readVarInt(), b.readUtf(160))
        );

        @Override
        public CustomPacketPayload.Type<Request> type() {
            return TYPE;
        }
    }

    /** Server → client progression snapshot, as JSON. */
    public record Snapshot(String json) implements CustomPacketPayload {
        /** Body marker of a partial snapshot. */
        public static final String PARTIAL = "~partial";
        /** Body marker of a removed snapshot. */
        public static final String REMOVED = "~removed";
        /** Length limit of the JSON on the wire, used by both encoder and decoder. */
        public static final int MAX_CHARS = 524288;
        public static final CustomPacketPayload.Type<Snapshot> TYPE = new CustomPacketPayload.Type<>(id("magic_snapshot"));
        /**
         * The same MAX_CHARS bounds writing and reading, so a snapshot the server can encode is
         * one the client accepts.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Snapshot> CODEC = StreamCodec.of(
                (b, v) -> b.writeUtf(v.json, MAX_CHARS),
                b -> new Snapshot(b.readUtf(MAX_CHARS))
        );

        @Override
        public CustomPacketPayload.Type<Snapshot> type() {
            return TYPE;
        }
    }

    /** Tab-list rank of one player: -1 or an index into {@code MagicCatalog.Rank}. */
    public record TabRank(UUID player, int rank) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<TabRank> TYPE = new CustomPacketPayload.Type<>(id("tab_rank"));
        public static final StreamCodec<RegistryFriendlyByteBuf, TabRank> CODEC = StreamCodec.of(
                (b, v) -> { b.writeUUID(v.player); b.writeVarInt(v.rank); },
                b -> new TabRank(b.readUUID(), b.readVarInt())
        );
        /**
         * The check also runs when decoding, so a received rank outside -1..Rank.values().length-1
         * fails the packet instead of reaching the tab list. With 5 ranks, valid values are -1 to
         * 4.
         */
        public TabRank { Objects.requireNonNull(player); if (rank < -1 || rank >= MagicCatalog.Rank.values().length) throw new IllegalArgumentException("Invalid tab rank"); }

        @Override
        public CustomPacketPayload.Type<TabRank> type() {
            return TYPE;
        }
    }

    /** The magic catalog, as JSON. */
    public record Catalog(String json) implements CustomPacketPayload {
        /**
         * Kept equal to Snapshot.MAX_CHARS but declared separately, so changing one does not
         * change the other.
         */
        public static final int MAX_CHARS = 524288;
        public static final CustomPacketPayload.Type<Catalog> TYPE = new CustomPacketPayload.Type<>(id("magic_catalog"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Catalog> CODEC = StreamCodec.of(
                (b, v) -> b.writeUtf(v.json, MAX_CHARS),
                b -> new Catalog(b.readUtf(MAX_CHARS))
        );

        @Override
        public CustomPacketPayload.Type<Catalog> type() {
            return TYPE;
        }
    }

    /** Server → client notice of a given kind. */
    public record Notice(String kind, Component message) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Notice> TYPE = new CustomPacketPayload.Type<>(id("magic_notice"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Notice> CODEC = StreamCodec.composite(
                ByteBufCodecs.stringUtf8(32), Notice::kind,
                ComponentSerialization.TRUSTED_STREAM_CODEC, Notice::message,
                Notice::new
        );

        /**
         * A null message would fail in the component codec when encoding, so it is replaced with
         * an empty component here.
         */
        public Notice {
            if (message == null) {
                message = Component.empty();
            }
        }

        /** Plain strings stay literal text instead of being taken for translation keys. */
        public Notice(String kind, String text) {
            // A null text becomes an empty literal rather than a null component.
            this(kind, Component.literal(text == null ? "" : text));
        }

        /** English text of the message. */
        public String text() {
            return ArcanaText.english(message);
        }

        @Override
        public CustomPacketPayload.Type<Notice> type() {
            return TYPE;
        }
    }

    /** Server → clients: one player's live magic presence. */
    public record Presence(
            UUID player, int entityId, int ep, boolean ward, int circles, float charge,
            boolean visibleCast, boolean ritual, double anchorX, double anchorY, double anchorZ, int duration,
            int soulColor, float circleRadius, boolean flying, boolean boosting, boolean lit, boolean meditating,
            boolean shadowFlight
    ) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Presence> TYPE = new CustomPacketPayload.Type<>(id("magic_presence"));
        /**
         * The read order in the decoder must stay field-for-field identical to this write order;
         * adding a field means adding it in the same position on both sides.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Presence> CODEC = StreamCodec.of(
                (b, v) -> {
                    b.writeUUID(v.player());
                    b.writeVarInt(v.entityId());
                    b.writeVarInt(v.ep());
                    b.writeBoolean(v.ward());
                    b.writeVarInt(v.circles());
                    b.writeFloat(v.charge());
                    b.writeBoolean(v.visibleCast());
                    b.writeBoolean(v.ritual());
                    b.writeDouble(v.anchorX());
                    b.writeDouble(v.anchorY());
                    b.writeDouble(v.anchorZ());
                    b.writeVarInt(v.duration());
                    // soulColor uses a fixed 4-byte int rather than a VarInt, since packed colors
                    // usually have high bits set and would take 5 bytes as a VarInt.
                    b.writeInt(v.soulColor());
                    b.writeFloat(v.circleRadius());
                    b.writeBoolean(v.flying());
                    b.writeBoolean(v.boosting());
                    b.writeBoolean(v.lit());
                    b.writeBoolean(v.meditating());
                    b.writeBoolean(v.shadowFlight());
                },
                b -> new Presence(
                        b.readUUID(), b.readVarInt(), b.readVarInt(), b.readBoolean(), b.readVarInt(), b.readFloat(), b.readBoolean(), b.readBoolean(),
                        b.readDouble(), b.readDouble(), b.readDouble(), b.readVarInt(), b.readInt(), b.readFloat(),
                        b.readBoolean(), b.readBoolean(), b.readBoolean(), b.readBoolean(), b.readBoolean()
                )
        );

        @Override
        public CustomPacketPayload.Type<Presence> type() {
            return TYPE;
        }
    }

    /** Server → clients: a familiar's farewell effect. */
    public record Farewell(UUID entity, UUID owner, double x, double y, double z, float radius, int color, float progress, int duration, boolean gesture) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Farewell> TYPE = new CustomPacketPayload.Type<>(id("familiar_farewell"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Farewell> CODEC = StreamCodec.of(
                (b, v) -> { b.writeUUID(v.entity()); b.writeUUID(v.owner()); b.writeDouble(v.x()); b.writeDouble(v.y()); b.writeDouble(v.z()); b.writeFloat(v.radius()); b.writeInt(v.color()); b.writeFloat(v.progress()); b.writeVarInt(v.duration()); b.writeBoolean(v.gesture()); },
                b -> new Farewell(b.readUUID(), b.readUUID(), b.readDouble(), b.readDouble(), b.readDouble(), b.readFloat(), b.readInt(), b.readFloat(), b.readVarInt(), b.readBoolean())
        );

        @Override
        public CustomPacketPayload.Type<Farewell> type() {
            return TYPE;
        }
    }

    /** Server → clients: a familiar's arrival effect. */
    public record Arrival(UUID entity, double x, double y, double z, float radius, int color, float age, int duration) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Arrival> TYPE = new CustomPacketPayload.Type<>(id("familiar_arrival"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Arrival> CODEC = StreamCodec.of(
                (b, v) -> { b.writeUUID(v.entity()); b.writeDouble(v.x()); b.writeDouble(v.y()); b.writeDouble(v.z()); b.writeFloat(v.radius()); b.writeInt(v.color()); b.writeFloat(v.age()); b.writeVarInt(v.duration()); },
                b -> new Arrival(b.readUUID(), b.readDouble(), b.readDouble(), b.readDouble(), b.readFloat(), b.readInt(), b.readFloat(), b.readVarInt())
        );

        @Override
        public CustomPacketPayload.Type<Arrival> type() {
            return TYPE;
        }
    }

    /** Server → clients: a player's pulse was switched on or off, with its spell. */
    public record Pulse(UUID player, boolean enabled, String spell) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Pulse> TYPE = new CustomPacketPayload.Type<>(id("magic_pulse"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Pulse> CODEC = StreamCodec.of(
                (b, v) -> { b.writeUUID(v.player()); b.writeBoolean(v.enabled()); b.writeUtf(v.spell(), 256); },
                b -> new Pulse(b.readUUID(), b.readBoolean(), b.readUtf(256))
        );

        @Override
        public CustomPacketPayload.Type<Pulse> type() {
            return TYPE;
        }
    }

    /** Client → server: the player's flight controls. */
    public record FlightInput(boolean boosting, boolean kicked) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<FlightInput> TYPE = new CustomPacketPayload.Type<>(id("flight_input"));
        public static final StreamCodec<RegistryFriendlyByteBuf, FlightInput> CODEC = StreamCodec.of(
                (b, v) -> { b.writeBoolean(v.boosting()); b.writeBoolean(v.kicked()); },
                b -> new FlightInput(b.readBoolean(), b.readBoolean())
        );

        @Override
        public CustomPacketPayload.Type<FlightInput> type() {
            return TYPE;
        }
    }

    /** Server → clients: one flight burst at {@code (x,y,z)}, of kind
     *  {@link #TAKEOFF}, {@link #BOOST} or {@link #LAND}. */
    public record FlightBurst(UUID player, int kind, double x, double y, double z, float dx, float dy, float dz, int color, boolean shadow) implements CustomPacketPayload {
        /**
         * kind is sent as a VarInt and is not checked on decode, so receivers must handle values
         * outside these three.
         */
        public static final int TAKEOFF = 0, BOOST = 1, LAND = 2;
        public static final CustomPacketPayload.Type<FlightBurst> TYPE = new CustomPacketPayload.Type<>(id("flight_burst"));
        public static final StreamCodec<RegistryFriendlyByteBuf, FlightBurst> CODEC = StreamCodec.of(
                (b, v) -> { b.writeUUID(v.player()); b.writeVarInt(v.kind()); b.writeDouble(v.x()); b.writeDouble(v.y()); b.writeDouble(v.z()); b.writeFloat(v.dx()); b.writeFloat(v.dy()); b.writeFloat(v.dz()); b.writeInt(v.color()); b.writeBoolean(v.shadow()); },
                b -> new FlightBurst(b.readUUID(), b.readVarInt(), b.readDouble(), b.readDouble(), b.readDouble(), b.readFloat(), b.readFloat(), b.readFloat(), b.readInt(), b.readBoolean())
        );

        @Override
        public CustomPacketPayload.Type<FlightBurst> type() {
            return TYPE;
        }
    }

    /** Server → clients: a scent sweep around a player and the traces it found. */
    public record Scent(UUID player, double x, double y, double z, int color, int duration, List<Scent.Trace> found) implements CustomPacketPayload {
        public static final int MAX = 256; // the decoder enforces it too

        /** One found entity. */
        public record Trace(int entity, double x, double y, double z, float width, float height, int kind, int color) { }

        public static final CustomPacketPayload.Type<Scent> TYPE = new CustomPacketPayload.Type<>(id("scent"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Scent> CODEC = StreamCodec.of(
                (b, v) -> {
                    b.writeUUID(v.player());
                    b.writeDouble(v.x());
                    b.writeDouble(v.y());
                    b.writeDouble(v.z());
                    b.writeInt(v.color());
                    b.writeVarInt(v.duration());
                    // Traces past MAX are silently dropped rather than failing the encode, so the
                    // list may arrive shorter than it was built; the decoder rejects any count
                    // above MAX.
                    int n = Math.min(MAX, v.found().size());
                    b.writeVarInt(n);
                    for (int i = 0; i < n; i++) {
                        Trace t = v.found().get(i);
                        b.writeVarInt(t.entity());
                        b.writeDouble(t.x());
                        b.writeDouble(t.y());
                        b.writeDouble(t.z());
                        b.writeFloat(t.width());
                        b.writeFloat(t.height());
                        // Only the low 8 bits of kind go on the wire and readByte sign-extends
                        // them, so kind must stay within -128..127 to survive the round trip; 200
                        // would come back as -56.
                        b.writeByte(t.kind());
                        b.writeInt(t.color());
                    }
                },
                b -> {
                    UUID player = b.readUUID();
                    double x = b.readDouble();
                    double y = b.readDouble();
                    double z = b.readDouble();
                    int color = b.readInt();
                    int duration = b.readVarInt();
                    // validate the count before allocating
                    int n = b.readVarInt();
                    if (n < 0 || n > MAX) {
                        throw new DecoderException("Too many scents: " + n);
                    }
                    var found = new ArrayList<Trace>(n);
                    for (int i = 0; i < n; i++) {
                        found.add(new Trace(b.readVarInt(), b.readDouble(), b.readDouble(), b.readDouble(), b.readFloat(), b.readFloat(), b.readByte(), b.readInt()));
                    }
                    // List.copyOf makes the decoded list unmodifiable and rejects null elements.
                    return new Scent(player, x, y, z, color, duration, List.copyOf(found));
                }
        );

        @Override
        public CustomPacketPayload.Type<Scent> type() {
            return TYPE;
        }
    }

    /** Server → clients: a water bubble in phase {@link #LIVE}, {@link #COLLAPSING} or {@link #GONE}. */
    public record Bubble(int id, UUID owner, double x, double y, double z, float radius, int phase, int age, int mode, int color, int tier) implements CustomPacketPayload {
        /**
         * phase is not validated on decode, so a value other than these three can arrive.
         */
        public static final int LIVE = 0, COLLAPSING = 1, GONE = 2;
        public static final CustomPacketPayload.Type<Bubble> TYPE = new CustomPacketPayload.Type<>(MagicPackets.id("water_bubble"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Bubble> CODEC = StreamCodec.of(
                (b, v) -> { b.writeVarInt(v.id()); b.writeUUID(v.owner()); b.writeDouble(v.x()); b.writeDouble(v.y()); b.writeDouble(v.z()); b.writeFloat(v.radius()); b.writeVarInt(v.phase()); b.writeVarInt(v.age()); b.writeVarInt(v.mode()); b.writeInt(v.color()); b.writeVarInt(v.tier()); },
                b -> new Bubble(b.readVarInt(), b.readUUID(), b.readDouble(), b.readDouble(), b.readDouble(), b.readFloat(), b.readVarInt(), b.readVarInt(), b.readVarInt(), b.readInt(), b.readVarInt())
        );

        @Override
        public CustomPacketPayload.Type<Bubble> type() {
            return TYPE;
        }
    }

    /** Server → clients: a player's smelter state and progress at {@code (x,y,z)}. */
    public record Smelt(UUID player, boolean active, boolean held, int done, int total, boolean remote, int x, int y, int z) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Smelt> TYPE = new CustomPacketPayload.Type<>(id("flame_smelter"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Smelt> CODEC = StreamCodec.of(
                (b, v) -> { b.writeUUID(v.player()); b.writeBoolean(v.active()); b.writeBoolean(v.held()); b.writeVarInt(v.done()); b.writeVarInt(v.total()); b.writeBoolean(v.remote()); b.writeInt(v.x()); b.writeInt(v.y()); b.writeInt(v.z()); },
                b -> new Smelt(b.readUUID(), b.readBoolean(), b.readBoolean(), b.readVarInt(), b.readVarInt(), b.readBoolean(), b.readInt(), b.readInt(), b.readInt())
        );

        @Override
        public CustomPacketPayload.Type<Smelt> type() {
            return TYPE;
        }
    }

    /**
     * Every payload id shares the arcana namespace; two payloads given the same name here would
     * collide when registered.
     */
    private static ResourceLocation id(String name) {
        return ResourceLocation.fromNamespaceAndPath("arcana", name);
    }
}
