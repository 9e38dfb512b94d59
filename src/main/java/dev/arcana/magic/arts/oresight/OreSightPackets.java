/*
 * Defines the Ore Sight payloads passed between server and client and registers their handlers
 * with NeoForge. Five server-to-client records (Sweep, Found, End, Called, Menu) are decoded on
 * the network thread. Each is then handed to the game thread through enqueueWork, where a
 * Guard-wrapped call forwards it to a static Consumer that the client installs through
 * clientReceivers. The one client-to-server record, Request, reaches OreSight.request only when
 * the sender is a ServerPlayer. Decoders cap counts before allocating, and compact constructors
 * check ranges on both the sending and the receiving side.
 */
package dev.arcana.magic.arts.oresight;

import dev.arcana.text.ArcanaText;
import dev.arcana.util.Guard;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** All Ore Sight network traffic, in one place. A sweep arrives as a start (summary), ore
 *  batches, and an end, all tied together by the sweep serial. */
@EventBusSubscriber(modid = "arcana")
public final class OreSightPackets
{
    /** The widest batch a single {@link Found} frame carries. */
    public static final int MAX_BATCH = 4096;

    /** Client receivers; no-ops until the client installs its handlers. */
    private static Consumer<Sweep> sweep = v -> {};
    private static Consumer<Found> found = v -> {};
    private static Consumer<End> end = v -> {};
    private static Consumer<Called> called = v -> {};
    private static Consumer<Menu> menu = v -> {};

    private OreSightPackets() {}

    /** Installs the client-side handlers for the server-to-client packets. */
    public static void clientReceivers(Consumer<Sweep> onSweep, Consumer<Found> onFound,
                                       Consumer<End> onEnd, Consumer<Called> onCalled, Consumer<Menu> onMenu)
    {
        // The assignments run in order, so a null in a later argument throws after the earlier
        // receivers have already been replaced.
        sweep = Objects.requireNonNull(onSweep);
        found = Objects.requireNonNull(onFound);
        end = Objects.requireNonNull(onEnd);
        called = Objects.requireNonNull(onCalled);
        menu = Objects.requireNonNull(onMenu);
    }

    /**
     * NeoForge calls this during payload registration because the class carries the
     * EventBusSubscriber annotation for the arcana mod id.
     */
    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event)
    {
        // The string is the version attached to every payload registered through r, and NeoForge
        // compares it between peers when they connect.
        final PayloadRegistrar r = event.registrar("2");
        final String fx = "Ore Sight (effects)";
        // Each handler reads the static receiver field when the queued work runs, not at
        // registration. A receiver installed after registration therefore serves every packet that
        // arrives later.
        r.playToClient(Sweep.TYPE, Sweep.CODEC, (v, c) -> c.enqueueWork(() -> Guard.run(fx, () -> sweep.accept(v))));
        r.playToClient(Found.TYPE, Found.CODEC, (v, c) -> c.enqueueWork(() -> Guard.run(fx, () -> found.accept(v))));
        r.playToClient(End.TYPE, End.CODEC, (v, c) -> c.enqueueWork(() -> Guard.run(fx, () -> end.accept(v))));
        r.playToClient(Called.TYPE, Called.CODEC, (v, c) -> c.enqueueWork(() -> Guard.run(fx, () -> called.accept(v))));
        r.playToClient(Menu.TYPE, Menu.CODEC, (v, c) -> c.enqueueWork(() -> Guard.run(fx, () -> menu.accept(v))));
        r.playToServer(Request.TYPE, Request.CODEC, (v, c) -> c.enqueueWork(() ->
        {
            // The pattern match also fails when player() is null, so the request is dropped
            // instead of reaching OreSight.request.
            if (c.player() instanceof ServerPlayer p) Guard.run("Ore Sight", p, () -> OreSight.request(p, v));
        }));
    }

    /** Start of a sweep: the summary the client animates from — the ore kinds cycled and counted. */
    public record Sweep(int entity, int serial, Vec3 center, float radius, float speed, float keep,
                        int tier, int remaining, List<String> ids, List<Component> labelTexts,
                        List<Integer> colors) implements CustomPacketPayload
    {
        public static final Type<Sweep> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("arcana", "ore_sight_sweep"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Sweep> CODEC = StreamCodec.of(
                (b, v) ->
                {
                    // The decoder reads fields in exactly this order: entity, serial, the center
                    // as three doubles, three floats, tier, remaining, then a count followed by
                    // one id, label and color per kind.
                    b.writeVarInt(v.entity);
                    b.writeVarInt(v.serial);
                    b.writeDouble(v.center.x);
                    b.writeDouble(v.center.y);
                    b.writeDouble(v.center.z);
                    b.writeFloat(v.radius);
                    b.writeFloat(v.speed);
                    b.writeFloat(v.keep);
                    // writeByte keeps only the low 8 bits. Since the constructor limits tier to
                    // 0–2, readUnsignedByte restores the same value.
                    b.writeByte(v.tier);
                    b.writeVarInt(v.remaining);
                    b.writeVarInt(v.ids.size());
                    for (int i = 0; i < v.ids.size(); i++)
                    {
                        // An id longer than 128 characters makes writeUtf throw while encoding,
                        // which matches the decoder's readUtf(128).
                        b.writeUtf(v.ids.get(i), 128);
                        // The three lists are paired by index. The constructor guarantees equal
                        // sizes, so get(i) stays in range for labelTexts and colors.
                        ComponentSerialization.TRUSTED_STREAM_CODEC.encode(b, v.labelTexts.get(i));
                        b.writeInt(v.colors.get(i));
                    }
                },
                b ->
                {
                    final int entity = b.readVarInt();
                    final int serial = b.readVarInt();
                    final Vec3 center = new Vec3(b.readDouble(), b.readDouble(), b.readDouble());
                    final float radius = b.readFloat();
                    final float speed = b.readFloat();
                    final float keep = b.readFloat();
                    final int tier = b.readUnsignedByte();
                    final int remaining = b.readVarInt();
                    final int n = b.readVarInt();
                    // The count is checked before the lists are sized from it, so a negative or
                    // huge varint cannot drive the allocation. The cap of 64 equals the
                    // constructor's cap.
                    if (n < 0 || n > 64) throw new IllegalArgumentException("Too many ore kinds");
                    final ArrayList<String> ids = new ArrayList<>(n);
                    final ArrayList<Component> labels = new ArrayList<>(n);
                    final ArrayList<Integer> colors = new ArrayList<>(n);
                    for (int i = 0; i < n; i++)
                    {
                        ids.add(b.readUtf(128));
                        labels.add(ComponentSerialization.TRUSTED_STREAM_CODEC.decode(b));
                        colors.add(b.readInt());
                    }
                    // The compact constructor validates decoded values as well. For example, a
                    // received radius of 600 throws IllegalArgumentException during decoding.
                    return new Sweep(entity, serial, center, radius, speed, keep, tier, remaining, ids, labels, colors);
                });

        /**
         * A null center fails with a NullPointerException when its fields are read. As a worked
         * case, radius 512 passes, while 512.5 or NaN fails the negated range check.
         */
        public Sweep
        {
            // Written as negated ranges so NaN floats are rejected too.
            if (entity < 0 || !Double.isFinite(center.x) || !Double.isFinite(center.y)
                || !Double.isFinite(center.z) || !(radius > 0 && radius <= 512)
                || !(speed > 0 && speed <= 64) || !(keep >= 0 && keep <= 1024)
                || tier < 0 || tier > 2 || remaining < 0
                || ids.size() != labelTexts.size() || ids.size() != colors.size()
                || ids.size() > 64)
                throw new IllegalArgumentException("Invalid Ore Sight sweep");
            // List.copyOf returns unmodifiable lists and throws on null elements, so later changes
            // to the caller's lists do not reach the record.
            ids = List.copyOf(ids);
            labelTexts = List.copyOf(labelTexts);
            colors = List.copyOf(colors);
        }

        /**
         * Each call builds a new unmodifiable list by mapping every label Component through
         * ArcanaText.english, in the same order as ids.
         */
        public List<String> labels()
        {
            return labelTexts.stream().map(ArcanaText::english).toList();
        }

        @Override
        public Type<Sweep> type()
        {
            return TYPE;
        }
    }

    /** A batch of found ore for a sweep: packed positions and their kinds. */
    public record Found(int serial, long[] positions, byte[] kinds) implements CustomPacketPayload
    {
        public static final Type<Found> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("arcana", "ore_sight_found"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Found> CODEC = StreamCodec.of(
                (b, v) ->
                {
                    b.writeVarInt(v.serial);
                    // Each entry costs nine bytes: an eight-byte position followed by one kind
                    // byte. A full batch of 4096 is therefore 36,864 bytes plus the serial and
                    // count varints.
                    b.writeVarInt(v.positions.length);
                    for (int i = 0; i < v.positions.length; i++)
                    {
                        b.writeLong(v.positions[i]);
                        b.writeByte(v.kinds[i]);
                    }
                },
                b ->
                {
                    final int serial = b.readVarInt();
                    final int n = b.readVarInt();
                    // The check runs before the arrays are created, so the allocation can never
                    // exceed MAX_BATCH entries.
                    if (n < 0 || n > MAX_BATCH) throw new IllegalArgumentException("Too many ores in one batch");
                    final long[] positions = new long[n];
                    final byte[] kinds = new byte[n];
                    for (int i = 0; i < n; i++)
                    {
                        positions[i] = b.readLong();
                        kinds[i] = b.readByte();
                    }
                    return new Found(serial, positions, kinds);
                });

        /**
         * The arrays are stored as given. Equal lengths keep the encoder's kinds[i] in range,
         * while serial and the kind values are not checked.
         */
        public Found
        {
            if (positions.length != kinds.length || positions.length > MAX_BATCH)
                throw new IllegalArgumentException("Invalid Ore Sight batch");
        }

        @Override
        public Type<Found> type()
        {
            return TYPE;
        }
    }

    /** End of a sweep. */
    public record End(int serial) implements CustomPacketPayload
    {
        public static final Type<End> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("arcana", "ore_sight_end"));
        /**
         * The only field is serial, sent as a varint.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, End> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, End::serial,
                End::new);

        @Override
        public Type<End> type()
        {
            return TYPE;
        }
    }

    /** The picked ores summoned as flying blocks: their positions and block states, the flight
     *  time in ticks, and a color. */
    public record Called(int entity, long[] positions, int[] states, int flight, int color)
            implements CustomPacketPayload
    {
        public static final Type<Called> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("arcana", "ore_sight_called"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Called> CODEC = StreamCodec.of(
                (b, v) ->
                {
                    // Each entry is a long position followed by a varint block state, and flight
                    // and color come after all entries.
                    b.writeVarInt(v.entity);
                    b.writeVarInt(v.positions.length);
                    for (int i = 0; i < v.positions.length; i++)
                    {
                        b.writeLong(v.positions[i]);
                        b.writeVarInt(v.states[i]);
                    }
                    b.writeVarInt(v.flight);
                    b.writeInt(v.color);
                },
                b ->
                {
                    final int entity = b.readVarInt();
                    final int n = b.readVarInt();
                    // The cap of 64 matches the constructor's limit and is checked before the
                    // arrays are allocated.
                    if (n < 0 || n > 64) throw new IllegalArgumentException("Too many called ores");
                    final long[] positions = new long[n];
                    final int[] states = new int[n];
                    for (int i = 0; i < n; i++)
                    {
                        positions[i] = b.readLong();
                        states[i] = b.readVarInt();
                    }
                    // Java evaluates arguments left to right, so flight is read before color,
                    // mirroring the order the encoder wrote them after the loop.
                    return new Called(entity, positions, states, b.readVarInt(), b.readInt());
                });

        public Called
        {
            // flight must be between 1 and 100 ticks. color and the state values are not
            // range-checked.
            if (entity < 0 || positions.length != states.length || positions.length > 64
                || flight < 1 || flight > 100)
                throw new IllegalArgumentException("Invalid Ore Sight call");
        }

        @Override
        public Type<Called> type()
        {
            return TYPE;
        }
    }

    /** Server → client: open the ore search menu; its contents travel as one string. */
    public record Menu(String json) implements CustomPacketPayload
    {
        public static final Type<Menu> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("arcana", "ore_sight_menu"));
        /**
         * Both directions use the same 32767-character limit, so any string the encoder accepts
         * decodes again. A longer one throws while encoding.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Menu> CODEC = StreamCodec.of(
                (b, v) -> b.writeUtf(v.json, 32767),
                b -> new Menu(b.readUtf(32767)));

        @Override
        public Type<Menu> type()
        {
            return TYPE;
        }
    }

    /** Client → server: an action from the search menu, with its key. */
    public record Request(String action, String key) implements CustomPacketPayload
    {
        public static final Type<Request> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("arcana", "ore_sight_request"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Request> CODEC = StreamCodec.of(
                (b, v) ->
                {
                    // The limits of 16 for action and 128 for key are the same in the decoder. A
                    // longer string throws here rather than reaching the server.
                    b.writeUtf(v.action, 16);
                    b.writeUtf(v.key, 128);
                },
                b -> new Request(b.readUtf(16), b.readUtf(128)));

        @Override
        public Type<Request> type()
        {
            return TYPE;
        }
    }
}
