/*
 * Declares the custom payloads that pass between server and client for the prison feature. Each
 * payload has a stream codec and a compact constructor that rejects out-of-range fields, so a
 * malformed packet fails while decoding and never reaches game logic. Client-bound payloads go to
 * static consumers that start as no-ops until receivers, wards and caves replace them.
 * Server-bound payloads go to PrisonWard or PrisonCapture for the sending player. Every handler
 * defers its work through enqueueWork, so consumers and server calls run on the game thread rather
 * than the network thread.
 */
package dev.arcana.magic.prison;

import dev.arcana.util.Guard;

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
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

@EventBusSubscriber(modid = "arcana")
public final class PrisonPackets {
    public static final UUID NONE = new UUID(0L, 0L);
    /**
     * These consumers are replaced by receivers, wards and caves. Because the defaults do nothing,
     * a packet that arrives before a real consumer is installed is dropped silently instead of
     * throwing.
     */
    private static Consumer<Roster> rosterReceiver = value -> {};
    private static Consumer<Challenge> challengeReceiver = value -> {};
    private static Consumer<Visual> visualReceiver = value -> {};
    private static Consumer<WardEvent> wardReceiver = value -> {};
    private static Consumer<Cave> caveReceiver = value -> {};

    private PrisonPackets() {}

    /**
     * One prisoner row. The compact constructor rejects a null id or name, a negative ep, and a
     * type id that is longer than 128 characters or does not parse as a resource location. The 128
     * limit matches the length the roster codec uses when it writes and reads the type id.
     */
    public record Captive(UUID id, String typeId, Component nameText, long ep, boolean player, boolean online) {
        public Captive {
            if (id == null || typeId == null || typeId.length() > 128 || ResourceLocation.tryParse(typeId) == null
                    || nameText == null || ep < 0L) throw new IllegalArgumentException("Invalid prisoner");
        }

        /**
         * Convenience form that takes plain text. A null name, or one over 128 characters, becomes
         * a null component, so the canonical constructor rejects it instead of accepting it.
         */
        public Captive(UUID id, String typeId, String name, long ep, boolean player, boolean online) {
            this(id, typeId, name == null || name.length() > 128 ? null : Component.literal(name), ep, player, online);
        }

        public String name() { return nameText.getString(); }
    }

    public record Roster(UUID session, boolean open, int page, int total,
                         List<Captive> entries) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Roster> TYPE =
                new CustomPacketPayload.Type<>(ResourceLocation.parse("arcana:prison_roster"));
        /**
         * Writes the header fields, then the entry count, then each captive field by field. The
         * reader below must consume the fields in exactly this order, or every later value shifts.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Roster> CODEC = StreamCodec.of((b, v) -> {
            b.writeUUID(v.session); b.writeBoolean(v.open); b.writeVarInt(v.page); b.writeVarInt(v.total);
            b.writeVarInt(v.entries.size());
            for (var e : v.entries) {
                b.writeUUID(e.id); b.writeUtf(e.typeId, 128);
                ComponentSerialization.TRUSTED_STREAM_CODEC.encode(b, e.nameText);
                b.writeVarLong(e.ep); b.writeBoolean(e.player); b.writeBoolean(e.online);
            }
        }, b -> {
            var id = b.readUUID(); var open = b.readBoolean(); var page = b.readVarInt(); var total = b.readVarInt();
            // size caps the count at 8 before any entry is read, so a forged large count fails at
            // once instead of driving the loop. The cap equals the constructor's own limit of 8
            // entries.
            var n = size(b, 8); var entries = new ArrayList<Captive>();
            for (int i = 0; i < n; i++) {
                entries.add(new Captive(b.readUUID(), b.readUtf(128), ComponentSerialization.TRUSTED_STREAM_CODEC.decode(b),
                        b.readVarLong(), b.readBoolean(), b.readBoolean()));
            }
            return new Roster(id, open, page, total, entries);
        });

        public Roster {
            // Copying first stores an immutable list that is detached from the caller's list.
            // List.copyOf also throws on a null list or a null element, which the size check after
            // it relies on.
            entries = List.copyOf(entries);
            if (session == null || page < 0 || total < 0 || entries.size() > 8)
                throw new IllegalArgumentException("Invalid prison roster");
        }

        @Override
        public CustomPacketPayload.Type<Roster> type() { return TYPE; }
    }

    public record Request(String action, UUID session, int page,
                          UUID target) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Request> TYPE =
                new CustomPacketPayload.Type<>(ResourceLocation.parse("arcana:prison_request"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Request> CODEC = StreamCodec.of((b, v) -> {
            b.writeUtf(v.action, 16); b.writeUUID(v.session); b.writeVarInt(v.page); b.writeUUID(v.target);
        }, b -> new Request(b.readUtf(16), b.readUUID(), b.readVarInt(), b.readUUID()));

        public Request {
            // Only the actions page, release and close are accepted, and all three fit within the
            // 16-character limit the codec uses. page must lie in 0..1,000,000, and target must be
            // non-null for every action.
            if (!Set.of("page", "release", "close").contains(action) || session == null || target == null
                    || page < 0 || page > 1_000_000) throw new IllegalArgumentException("Invalid prison request");
        }

        @Override
        public CustomPacketPayload.Type<Request> type() { return TYPE; }
    }

    public record Challenge(UUID session, UUID nonce, String casterName, int direction, int progress, int required,
                            int opensIn, int window, int remaining, int state) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Challenge> TYPE =
                new CustomPacketPayload.Type<>(ResourceLocation.parse("arcana:prison_challenge"));
        /**
         * direction, progress, required and state are sent as single bytes and read back with
         * readUnsignedByte, so they decode to 0..255. The constructor's narrower ranges are what
         * reject bad values: direction 0..3, progress and required 0..8, state 0..4. The three
         * timers travel as var ints.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Challenge> CODEC = StreamCodec.of((b, v) -> {
            b.writeUUID(v.session); b.writeUUID(v.nonce); b.writeUtf(v.casterName, 64);
            b.writeByte(v.direction); b.writeByte(v.progress); b.writeByte(v.required);
            b.writeVarInt(v.opensIn); b.writeVarInt(v.window); b.writeVarInt(v.remaining); b.writeByte(v.state);
        }, b -> new Challenge(b.readUUID(), b.readUUID(), b.readUtf(64), b.readUnsignedByte(),
                b.readUnsignedByte(), b.readUnsignedByte(), b.readVarInt(), b.readVarInt(), b.readVarInt(), b.readUnsignedByte()));

        public Challenge {
            if (session == null || nonce == null || casterName == null || casterName.length() > 64 || direction < 0
                    || direction > 3 || progress < 0 || progress > 8 || required < 0 || required > 8 || opensIn < 0
                    || opensIn > 240 || window < 0 || window > 80
                    || remaining < 0 || remaining > 1200 || state < 0 || state > 4)
                throw new IllegalArgumentException("Invalid prison challenge");
        }

        @Override
        public CustomPacketPayload.Type<Challenge> type() { return TYPE; }
    }

    /**
     * Server-bound input carrying a session, a nonce and a direction in 0..3. It is passed to
     * PrisonCapture.qte for the sending player.
     */
    public record Qte(UUID session, UUID nonce, int direction) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Qte> TYPE =
                new CustomPacketPayload.Type<>(ResourceLocation.parse("arcana:prison_qte"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Qte> CODEC = StreamCodec.of((b, v) -> {
            b.writeUUID(v.session); b.writeUUID(v.nonce); b.writeByte(v.direction);
        }, b -> new Qte(b.readUUID(), b.readUUID(), b.readUnsignedByte()));

        public Qte {
            if (session == null || nonce == null || direction < 0 || direction > 3)
                throw new IllegalArgumentException("Invalid prison input");
        }

        @Override
        public CustomPacketPayload.Type<Qte> type() { return TYPE; }
    }

    public record Visual(UUID id, ResourceLocation dimension, UUID caster, UUID target, Vec3 origin, Vec3 center,
                         float radius, int tier, int elapsed, int duration, int phase,
                         int color) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Visual> TYPE =
                new CustomPacketPayload.Type<>(ResourceLocation.parse("arcana:prison_visual"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Visual> CODEC = StreamCodec.of((b, v) -> {
            b.writeUUID(v.id); b.writeResourceLocation(v.dimension); b.writeUUID(v.caster); b.writeUUID(v.target);
            // Each vector is written as three doubles by the helper below, so origin and center
            // each take 24 bytes, in that order.
            vector(b, v.origin); vector(b, v.center); b.writeFloat(v.radius); b.writeByte(v.tier); b.writeVarInt(v.elapsed);
            b.writeVarInt(v.duration); b.writeByte(v.phase); b.writeInt(v.color);
        }, b -> new Visual(b.readUUID(), b.readResourceLocation(), b.readUUID(), b.readUUID(), vector(b), vector(b),
                b.readFloat(), b.readUnsignedByte(), b.readVarInt(), b.readVarInt(), b.readUnsignedByte(), b.readInt()));

        /**
         * radius must be finite and within 0.1..32, tier within 0..2 and phase within 0..4.
         * duration must lie in 1..1200, and elapsed may not exceed it: elapsed 50 with duration 40
         * is rejected.
         */
        public Visual {
            if (id == null || dimension == null || caster == null || target == null || !valid(origin) || !valid(center) ||
                    !Float.isFinite(radius) || radius < 0.1 || radius > 32.0F || tier < 0 || tier > 2 ||
                    elapsed < 0 || duration < 1 || duration > 1200 || elapsed > duration || phase < 0 || phase > 4)
                throw new IllegalArgumentException("Invalid prison visual");
        }

        @Override
        public CustomPacketPayload.Type<Visual> type() { return TYPE; }
    }

    public record WardEvent(Vec3 at, int kind, float strength) implements CustomPacketPayload {
        public static final int RIPPLE = 0;
        public static final int SHATTER = 1;
        public static final int CORE_HIT = 2;
        public static final int CORE_BREAK = 3;
        public static final CustomPacketPayload.Type<WardEvent> TYPE =
                new CustomPacketPayload.Type<>(ResourceLocation.parse("arcana:prison_ward_event"));
        public static final StreamCodec<RegistryFriendlyByteBuf, WardEvent> CODEC = StreamCodec.of((b, v) -> {
            vector(b, v.at); b.writeByte(v.kind); b.writeFloat(v.strength);
        }, b -> new WardEvent(vector(b), b.readUnsignedByte(), b.readFloat()));

        /**
         * kind must be one of the four constants above, 0..3. Because the codec reads it as an
         * unsigned byte, a decoded value can only fail by being above 3. strength must be finite
         * and within 0..8.
         */
        public WardEvent {
            if (!valid(at) || kind < 0 || kind > 3 || !Float.isFinite(strength) || strength < 0
                    || strength > 8F) throw new IllegalArgumentException("Invalid prison ward event");
        }

        @Override
        public CustomPacketPayload.Type<WardEvent> type() { return TYPE; }
    }

    public record WardHit() implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<WardHit> TYPE =
                new CustomPacketPayload.Type<>(ResourceLocation.parse("arcana:prison_ward_hit"));
        /**
         * The payload carries no fields, so the unit codec writes nothing and every decode yields
         * this one shared instance.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, WardHit> CODEC = StreamCodec.unit(new WardHit());

        @Override
        public CustomPacketPayload.Type<WardHit> type() { return TYPE; }
    }

    public record Cave(ResourceLocation dimension, Vec3 lift, double top, Vec3 core, int color, int state, long wall,
                       int layers, int standing, float layer,
                       float health) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Cave> TYPE =
                new CustomPacketPayload.Type<>(ResourceLocation.parse("arcana:prison_cave"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Cave> CODEC = StreamCodec.of((b, v) -> {
            b.writeResourceLocation(v.dimension); vector(b, v.lift); b.writeDouble(v.top); vector(b, v.core);
            b.writeInt(v.color); b.writeByte(v.state); b.writeLong(v.wall); b.writeByte(v.layers); b.writeByte(v.standing);
            b.writeFloat(v.layer); b.writeFloat(v.health);
        }, b -> new Cave(b.readResourceLocation(), vector(b), b.readDouble(), vector(b), b.readInt(),
                b.readUnsignedByte(), b.readLong(), b.readUnsignedByte(), b.readUnsignedByte(), b.readFloat(), b.readFloat()));

        public Cave {
            // top is measured from lift.y and must lie 0..256 above it, so lift.y 64 allows top
            // from 64 to 320. standing may not exceed layers, which must be 1..6. The layer and
            // health checks are written as negated comparisons so that NaN, which fails every
            // comparison, is rejected too.
            if (dimension == null || !valid(lift) || !valid(core) || !Double.isFinite(top) || top < lift.y ||
                    top - lift.y > 256.0 || state < 0 || state > 2 || layers < 1 ||
                    layers > 6 || standing < 0 || standing > layers || !(layer >= 0.0F) || !(layer <= 1.0F) ||
                    !(health >= 0.0F) || !(health <= 1.0F)) throw new IllegalArgumentException("Invalid prison cave");
        }

        @Override
        public CustomPacketPayload.Type<Cave> type() { return TYPE; }
    }

    /**
     * Installs the client consumers for roster, challenge and visual packets. Any of these packets
     * that arrives earlier goes to the no-op defaults and is dropped.
     */
    public static void receivers(Consumer<Roster> roster, Consumer<Challenge> challenge, Consumer<Visual> visual) {
        rosterReceiver = roster; challengeReceiver = challenge; visualReceiver = visual;
    }

    public static void wards(Consumer<WardEvent> receiver) { wardReceiver = receiver; }
    public static void caves(Consumer<Cave> receiver) { caveReceiver = receiver; }

    /**
     * Accepts a vector only if its squared length is finite and under 3.0e15. This keeps its
     * length below about 5.5e7 blocks. A NaN coordinate makes lengthSqr NaN, and NaN fails
     * isFinite.
     */
    private static boolean valid(Vec3 v) { return v != null && Double.isFinite(v.lengthSqr()) && v.lengthSqr() < 3.0e15D; }

    /**
     * Writes x, y, z as raw doubles. The reader below reads them back in the same order without
     * any range check; callers apply valid afterwards.
     */
    private static void vector(RegistryFriendlyByteBuf b, Vec3 v) {
        b.writeDouble(v.x); b.writeDouble(v.y); b.writeDouble(v.z);
    }

    private static Vec3 vector(RegistryFriendlyByteBuf b) {
        return new Vec3(b.readDouble(), b.readDouble(), b.readDouble());
    }

    /**
     * Reads a var-int count and rejects a negative value or anything above maximum, before the
     * caller allocates a list or loops over entries.
     */
    private static int size(RegistryFriendlyByteBuf b, int maximum) {
        var n = b.readVarInt();
        if (n < 0 || n > maximum) throw new IllegalArgumentException("Prison packet too large");
        return n;
    }

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        // All payloads are registered under version "2". NeoForge compares this string between
        // client and server when a connection is made.
        PayloadRegistrar r = event.registrar("2");
        r.playToClient(Roster.TYPE, Roster.CODEC, (v, c) -> c.enqueueWork(() -> rosterReceiver.accept(v)));
        r.playToClient(Challenge.TYPE, Challenge.CODEC, (v, c) -> c.enqueueWork(() -> challengeReceiver.accept(v)));
        r.playToClient(Visual.TYPE, Visual.CODEC, (v, c) -> c.enqueueWork(() -> visualReceiver.accept(v)));
        r.playToClient(Cave.TYPE, Cave.CODEC, (v, c) -> c.enqueueWork(() -> caveReceiver.accept(v)));
        r.playToClient(WardEvent.TYPE, WardEvent.CODEC, (v, c) -> c.enqueueWork(() -> wardReceiver.accept(v)));
        // The ward hit carries no data. The handler acts only when the context player is a
        // ServerPlayer, and routes PrisonWard.swing through Guard.always under the label "Prison
        // ward".
        r.playToServer(WardHit.TYPE, WardHit.CODEC, (WardHit v, IPayloadContext c) -> c.enqueueWork(() -> {
            var player = c.player();
            if (player instanceof ServerPlayer serverPlayer)
                Guard.always("Prison ward", () -> PrisonWard.swing(serverPlayer));
        }));
        // Requests and QTE inputs go to PrisonCapture on the game thread, only for a ServerPlayer
        // sender.
        r.playToServer(Request.TYPE, Request.CODEC, (v, c) -> c.enqueueWork(() -> {
            var player = c.player();
            if (player instanceof ServerPlayer serverPlayer) PrisonCapture.request(serverPlayer, v);
        }));
        r.playToServer(Qte.TYPE, Qte.CODEC, (v, c) -> c.enqueueWork(() -> {
            var player = c.player();
            if (player instanceof ServerPlayer serverPlayer) PrisonCapture.qte(serverPlayer, v);
        }));
    }
}
