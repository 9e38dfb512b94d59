/*
 * Defines the rift travel network payloads and registers their handlers. The server sends clients
 * a Menu (menu state with mark rows and pocket invasions) and a Passage (one phase of a player's
 * transit). The client sends back a Request. Each record's compact constructor validates its
 * fields, so decoding malformed bytes throws instead of producing bad values. Each codec writes
 * and reads the same fields in one fixed order. Client-bound payloads go on the main thread to
 * replaceable static receivers. A server-bound request runs through Guard with the sending
 * ServerPlayer before it reaches RiftTravel.request.
 */
package dev.arcana.magic.rifttravel;

import dev.arcana.text.ArcanaText;
import dev.arcana.util.Guard;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

@EventBusSubscriber(modid = "arcana")
public final class RiftTravelPackets {
    /**
     * Passage phase values. The Passage constructor accepts only CRAWL_IN through ABORTED (0 to
     * 4), which is why a phase fits in the single byte the codec writes.
     */
    public static final int CRAWL_IN = 0, TRANSIT = 1, CRAWL_OUT = 2, DONE = 3, ABORTED = 4;

    /**
     * Request.action must be one of these. Each fits the 16-character limit the Request codec
     * uses.
     */
    public static final Set<String> ACTIONS = Set.of(
        "refresh", "close", "save", "import", "rename", "clear", "travel", "follow", "invade");
    /**
     * Menu.follow must be one of these values. It is written with a 16-character limit.
     */
    public static final Set<String> FOLLOW = Set.of("anyone", "allies", "none");

    /**
     * Bound on each Passage coordinate, applied together with the finiteness check.
     */
    private static final double LIMIT = 32_000_000.0;
    /**
     * Caps the invasion list both in the Menu constructor and when reading the count off the wire.
     */
    public static final int MAX_INVASIONS = 8;

    /**
     * Shared static receivers start as no-ops, so client-bound packets that arrive before anything
     * registers are dropped rather than failing.
     */
    private static Consumer<Menu> menuReceiver = value -> { }; private static Consumer<Passage> passageReceiver = value -> { };

    private RiftTravelPackets() { }

    /**
     * Null-safe: null, NaN or infinite components fail, and so does (0, 64, 32000001) because
     * 32000001 exceeds LIMIT.
     */
    private static boolean finite(Vec3 value) {
        return value != null && Double.isFinite(value.x) && Double.isFinite(value.y) && Double.isFinite(value.z)
            && Math.abs(value.x) <= LIMIT && Math.abs(value.y) <= LIMIT && Math.abs(value.z) <= LIMIT;
    }

    // Only plain literal text is length-checked; translatable and other contents pass.
    private static boolean longer(Component text, int limit) {
        return text.getContents() instanceof PlainTextContents plain && plain.text().length() > limit;
    }

    /**
     * Reads a list length and rejects it before any list is allocated. A count of 25 against a
     * maximum of 24 throws instead of sizing an ArrayList from untrusted input.
     */
    private static int size(RegistryFriendlyByteBuf b, int maximum) {
        int n = b.readVarInt();
        if (n < 0 || n > maximum) throw new IllegalArgumentException("Rift travel packet too large");
        return n;
    }

    /**
     * Passing null restores the no-op receiver instead of storing null.
     */
    public static void menuReceiver(Consumer<Menu> receiver) {
        menuReceiver = receiver == null ? value -> { } : receiver;
    }

    /**
     * Same null handling as menuReceiver.
     */
    public static void passageReceiver(Consumer<Passage> receiver) {
        passageReceiver = receiver == null ? value -> { } : receiver;
    }

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        // Both sides register under version "2".
        PayloadRegistrar r = event.registrar("2");
        // enqueueWork defers the receiver call to the main thread instead of the network thread.
        r.playToClient(Menu.TYPE, Menu.CODEC, (Menu v, IPayloadContext c) ->
            c.enqueueWork(() -> menuReceiver.accept(v)));
        r.playToClient(Passage.TYPE, Passage.CODEC, (Passage v, IPayloadContext c) ->
            c.enqueueWork(() -> passageReceiver.accept(v)));
        r.playToServer(Request.TYPE, Request.CODEC, (Request v, IPayloadContext c) ->
            c.enqueueWork(() -> {
                // Only a ServerPlayer proceeds. Guard.run gets a label, the player and the call
                // into RiftTravel.request.
                Player player = c.player();
                if (player instanceof ServerPlayer p)
                    Guard.run("Rift Travel (menu)", p, () -> RiftTravel.request(p, v));
            }));
    }

    /**
     * One mark row of the menu. distance and cost accept -1 as their lowest value, which is why
     * the codec writes them as fixed ints.
     */
    public record Row(int index, Component nameText, boolean custom, String dimension, int x, int y, int z,
        boolean surface, boolean here, boolean sealed, int distance, int cost) {
        /**
         * Wraps a plain name in a literal component. A null name stays null and is rejected by the
         * compact constructor.
         */
        public Row(int index, String name, boolean custom, String dimension, int x, int y, int z, boolean surface,
            boolean here, boolean sealed, int distance, int cost) {
            this(index, name == null ? null : Component.literal(name),
                custom, dimension, x, y, z, surface, here, sealed, distance, cost);
        }

        public Row {
            // index must lie in 0 to 23, and a literal name may have at most 24 characters.
            if (index < 0 || index >= 24 || nameText == null || RiftTravelPackets.longer(nameText, 24)
                || dimension == null || dimension.length() > 128
                || distance < -1 || cost < -1)
                throw new IllegalArgumentException("Invalid rift mark row");
        }

        /**
         * Derives the plain string from the component through ArcanaText.english.
         */
        public String name() { return ArcanaText.english(nameText); }
    }

    public record Invasion(UUID owner, String name, int distance, int cost) {
        public Invasion {
            // The name must be 1 to 32 characters, matching the writeUtf limit of 32. distance and
            // cost are non-negative because they go out as VarInts.
            if (owner == null || name == null || name.isEmpty() || name.length() > 32 || distance < 0 || cost < 0)
                throw new IllegalArgumentException("Invalid pocket invasion row");
        }
    }

    public record Menu(UUID session, boolean open, int capacity, int tier, int mastery, boolean naming,
        boolean lingers, String follow, String dimension, int minY, int maxY, boolean ceiling,
        int logicalTop, int magicule, int cooldown, Component statusText, List<Row> rows,
        List<Invasion> invasions)
        implements CustomPacketPayload {
        public static final Type<Menu> TYPE = new Type<>(ResourceLocation.parse("arcana:rift_travel_menu"));
        /**
         * Writer and reader must list fields in exactly the same order. Adding a field means
         * changing both and the constructors.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Menu> CODEC = StreamCodec.of(
            (RegistryFriendlyByteBuf b, Menu v) -> {
                b.writeUUID(v.session); b.writeBoolean(v.open); b.writeVarInt(v.capacity);
                b.writeVarInt(v.tier); b.writeVarInt(v.mastery); b.writeBoolean(v.naming); b.writeBoolean(v.lingers);
                b.writeUtf(v.follow, 16); b.writeUtf(v.dimension, 128); b.writeInt(v.minY); b.writeInt(v.maxY);
                b.writeBoolean(v.ceiling); b.writeInt(v.logicalTop);
                b.writeVarInt(v.magicule); b.writeVarInt(v.cooldown);
                // Components use TRUSTED_STREAM_CODEC for the status here and for each row name
                // below.
                ComponentSerialization.TRUSTED_STREAM_CODEC.encode(b, v.statusText);
                b.writeVarInt(v.rows.size());
                for (Row r : v.rows) {
                    b.writeVarInt(r.index); ComponentSerialization.TRUSTED_STREAM_CODEC.encode(b, r.nameText); b.writeBoolean(r.custom);
                    b.writeUtf(r.dimension, 128); b.writeInt(r.x); b.writeInt(r.y); b.writeInt(r.z);
                    b.writeBoolean(r.surface); b.writeBoolean(r.here); b.writeBoolean(r.sealed);
                    // Fixed-width ints rather than VarInts, since these two may be -1.
                    b.writeInt(r.distance); b.writeInt(r.cost);
                }
                b.writeVarInt(v.invasions.size());
                for (Invasion i : v.invasions) {
                    b.writeUUID(i.owner); b.writeUtf(i.name, 32);
                    b.writeVarInt(i.distance); b.writeVarInt(i.cost);
                }
            },
            (RegistryFriendlyByteBuf b) -> {
                UUID session = b.readUUID(); boolean open = b.readBoolean(); int capacity = b.readVarInt();
                int tier = b.readVarInt(); int mastery = b.readVarInt(); boolean naming = b.readBoolean();
                boolean lingers = b.readBoolean(); String follow = b.readUtf(16); String dimension = b.readUtf(128);
                int minY = b.readInt(), maxY = b.readInt(); boolean ceiling = b.readBoolean(); int logicalTop = b.readInt();
                int magicule = b.readVarInt(), cooldown = b.readVarInt();
                // Caps the row count at 24 before allocation. Each Row constructor then validates
                // its own fields.
                Component status = ComponentSerialization.TRUSTED_STREAM_CODEC.decode(b); int size = size(b, 24);
                List<Row> rows = new ArrayList<>(size);
                // Java evaluates arguments left to right, so these reads consume the buffer in the
                // order the writer produced.
                for (int i = 0; i < size; i++)
                    rows.add(new Row(b.readVarInt(), ComponentSerialization.TRUSTED_STREAM_CODEC.decode(b), b.readBoolean(), b.readUtf(128),
                        b.readInt(), b.readInt(), b.readInt(), b.readBoolean(), b.readBoolean(), b.readBoolean(),
                        b.readInt(), b.readInt()));
                // Invasion count is bounded by MAX_INVASIONS before the list is created.
                int count = size(b, MAX_INVASIONS);
                List<Invasion> invasions = new ArrayList<>(count);
                for (int i = 0; i < count; i++)
                    invasions.add(new Invasion(b.readUUID(), b.readUtf(32), b.readVarInt(), b.readVarInt()));
                return new Menu(session, open, capacity, tier, mastery, naming, lingers, follow, dimension,
                    minY, maxY, ceiling, logicalTop, magicule, cooldown, status, rows, invasions);
            });

        /**
         * Convenience form without invasions, which become an empty list.
         */
        public Menu(UUID session, boolean open, int capacity, int tier, int mastery, boolean naming, boolean lingers,
            String follow, String dimension, int minY, int maxY, boolean ceiling, int logicalTop, int magicule,
            int cooldown, String status, List<Row> rows) {
            this(session, open, capacity, tier, mastery, naming, lingers, follow, dimension,
                minY, maxY, ceiling, logicalTop, magicule, cooldown, status, rows, List.of());
        }

        /**
         * A string status becomes a literal component. A null status stays null and is rejected by
         * the checks.
         */
        public Menu(UUID session, boolean open, int capacity, int tier, int mastery, boolean naming, boolean lingers,
            String follow, String dimension, int minY, int maxY, boolean ceiling, int logicalTop, int magicule,
            int cooldown, String status, List<Row> rows, List<Invasion> invasions) {
            this(session, open, capacity, tier, mastery, naming, lingers, follow, dimension,
                minY, maxY, ceiling, logicalTop, magicule, cooldown,
                status == null ? null : Component.literal(status), rows, invasions);
        }

        public Menu {
            // List.copyOf gives unmodifiable copies and throws on a null list or element. The
            // checks below then run on these copies.
            rows = List.copyOf(rows); invasions = List.copyOf(invasions);
            if (invasions.size() > MAX_INVASIONS)
                throw new IllegalArgumentException("Invalid rift travel menu");
            // tier must be 0 or 1 and mastery 0 to 10. minY must be strictly below maxY, so -64
            // and 320 pass while equal bounds throw.
            if (session == null || capacity < 0 || capacity > 24
                || tier < 0 || tier > 1 || mastery < 0 || mastery > 10
                || follow == null || !FOLLOW.contains(follow)
                || dimension == null || dimension.length() > 128
                || statusText == null || RiftTravelPackets.longer(statusText, 96)
                || magicule < 0 || cooldown < 0 || minY >= maxY || rows.size() > 24)
                throw new IllegalArgumentException("Invalid rift travel menu");
            // Row indexes must be unique. Two rows with index 3 throw here even though each row
            // was valid alone.
            Set<Integer> seen = new HashSet<>();
            for (Row row : rows) if (!seen.add(row.index()))
                throw new IllegalArgumentException("Duplicate rift mark row");
        }

        /**
         * Plain string form of statusText, via ArcanaText.english.
         */
        public String status() { return ArcanaText.english(statusText); }
        @Override public Type<Menu> type() { return TYPE; }
    }

    public record Request(UUID session, String action, int slot, String text)
        implements CustomPacketPayload {
        public static final Type<Request> TYPE = new Type<>(ResourceLocation.parse("arcana:rift_travel_request"));
        // The slot is shifted by one on the wire so that -1 fits in an unsigned VarInt.
        public static final StreamCodec<RegistryFriendlyByteBuf, Request> CODEC = StreamCodec.of(
            (RegistryFriendlyByteBuf b, Request v) -> {
                // Slot -1 goes out as 0 and slot 23 as 24, and the reader subtracts one to restore
                // it.
                b.writeUUID(v.session); b.writeUtf(v.action, 16); b.writeVarInt(v.slot + 1); b.writeUtf(v.text, 128);
            },
            (RegistryFriendlyByteBuf b) -> new Request(b.readUUID(), b.readUtf(16), b.readVarInt() - 1, b.readUtf(128)));

        public Request {
            // slot ranges from -1 to 23, and text may hold up to 128 characters, matching its wire
            // limit.
            if (session == null || action == null || !ACTIONS.contains(action)
                || slot < -1 || slot >= 24 || text == null || text.length() > 128)
                throw new IllegalArgumentException("Invalid rift travel request");
        }
        @Override public Type<Request> type() { return TYPE; }
    }

    /**
     * One transit phase for a player: the entity id, dimension, start value, path endpoints, yaw,
     * gate and seed.
     */
    public record Passage(UUID player, int entity, ResourceLocation dimension, int phase, long start, Vec3 from,
        Vec3 to, float yaw, int gate, int seed)
        implements CustomPacketPayload {
        public static final Type<Passage> TYPE = new Type<>(ResourceLocation.parse("arcana:rift_travel_passage"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Passage> CODEC = StreamCodec.of(
            (RegistryFriendlyByteBuf b, Passage v) -> {
                // phase is a single byte that the reader takes back unsigned as 0 to 255. The
                // constructor then rejects anything above ABORTED.
                b.writeUUID(v.player); b.writeVarInt(v.entity); b.writeResourceLocation(v.dimension); b.writeByte(v.phase);
                // start is a VarLong and must be non-negative.
                b.writeVarLong(v.start); b.writeDouble(v.from.x); b.writeDouble(v.from.y); b.writeDouble(v.from.z);
                b.writeDouble(v.to.x); b.writeDouble(v.to.y); b.writeDouble(v.to.z); b.writeFloat(v.yaw);
                // gate is shifted by one like Request.slot, so -1 travels as 0.
                b.writeVarInt(v.gate + 1); b.writeInt(v.seed);
            },
            (RegistryFriendlyByteBuf b) -> new Passage(b.readUUID(), b.readVarInt(), b.readResourceLocation(),
                b.readUnsignedByte(), b.readVarLong(), new Vec3(b.readDouble(), b.readDouble(), b.readDouble()),
                new Vec3(b.readDouble(), b.readDouble(), b.readDouble()), b.readFloat(), b.readVarInt() - 1, b.readInt()));

        public Passage {
            // entity and seed are not range-checked. Both endpoints must pass finite, and yaw must
            // be a finite float.
            if (player == null || dimension == null || phase < CRAWL_IN || phase > ABORTED
                || start < 0L || !RiftTravelPackets.finite(from) || !RiftTravelPackets.finite(to)
                || !Float.isFinite(yaw) || gate < -1)
                throw new IllegalArgumentException("Invalid rift passage");
        }

        @Override public Type<Passage> type() { return TYPE; }
    }
}
