/*
 * Defines the custom payloads for a protection shield feature and registers how each is encoded
 * and handled. Client code calls the static send helpers (request, access, edit, roster), which
 * build a validated record and send it to the server. On the server, register routes each payload
 * to ShieldService, ShieldLayers or ShieldRoster. Payloads sent to the client are handed to
 * consumer fields that start as no-ops until client code installs real handlers through
 * clientReceivers, layerReceiver and rosterReceiver. Each payload record checks its fields in its
 * constructor, and each codec's decoder rebuilds the record through that constructor, so received
 * data goes through the same checks as sent data.
 */
package dev.arcana.magic.shield;

import dev.arcana.util.Guard;

import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

// Protection Shield network payloads.
@EventBusSubscriber(modid = "arcana")
public final class ShieldPackets {
    private ShieldPackets() {
    }

    /**
     * Each receiver starts as a do-nothing lambda, so a client payload that arrives before its
     * handler is installed is accepted and dropped rather than failing on a null field.
     */
    private static Consumer<Domes> domes = p -> {
    };
    private static Consumer<Ripple> ripples = p -> {
    };
    private static Consumer<Open> opens = p -> {
    };

    // Client side: installs the receivers for domes, ripples and screen openings.
    public static void clientReceivers(Consumer<Domes> onDomes, Consumer<Ripple> onRipple, Consumer<Open> onOpen) {
        // Replaces all three receivers at once. The client handlers in register read these fields
        // only when a packet is processed, so a later call takes effect for every packet after it.
        domes = onDomes;
        ripples = onRipple;
        opens = onOpen;
    }

    // Sends a core action to the server.
    public static void request(long core, byte action, int arg) {
        // The Request constructor runs before sending, so a bad action/amount pair throws
        // IllegalArgumentException here on the caller's side and nothing is sent. For example,
        // FEED with amount 20 throws, while FEED with 50 is sent.
        PacketDistributor.sendToServer(new Request(core, action, arg));
    }

    public static void access(long core, boolean grant, String name) {
        // With grant true, the name must match the 1–16 letters, digits and underscores pattern
        // checked in AccessRequest, or this call throws. With grant false, any non-blank name of
        // up to 36 characters is allowed.
        PacketDistributor.sendToServer(new AccessRequest(core, grant, name));
    }

    /**
     * Uses the same no-op default as the other client receivers. Roster payloads are dropped until
     * rosterReceiver installs a handler.
     */
    private static Consumer<Roster> rosters = p -> {
    };

    public static void rosterReceiver(Consumer<Roster> onRoster) {
        rosters = onRoster;
    }

    public static void edit(long core, byte action, int layer, int arg, String word) {
        // A null word becomes the empty string because the Edit constructor rejects null text.
        // Text longer than 64 characters still throws before sending.
        PacketDistributor.sendToServer(new Edit(core, action, layer, arg, word == null ? "" : word));
    }

    private static Consumer<Layers> layers = p -> {
    };

    public static void layerReceiver(Consumer<Layers> onLayers) {
        layers = onLayers;
    }

    // Asks the server to list kept shields or to take one down.
    public static void roster(byte action, net.minecraft.resources.ResourceLocation dim, long pos) {
        // RosterRequest rejects a null dimension and any action other than LIST or TAKE_DOWN, so a
        // bad call throws here and sends nothing.
        PacketDistributor.sendToServer(new RosterRequest(action, dim, pos));
    }

    // Payload protocol version.
    private static final String V = "4";

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        // The registrar is tied to the version string V. Change V whenever any codec's byte layout
        // below changes, because both sides must agree on it.
        PayloadRegistrar reg = event.registrar(V);
        // Every server-bound handler follows the same pattern. It defers the work to the main game
        // thread with enqueueWork, keeps going only if the sender is a ServerPlayer, and runs the
        // service call inside a Guard wrapper labelled for this feature.
        reg.playToServer(Request.TYPE, Request.CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> {
                    // The pattern match both filters and casts. If the context's player is not a
                    // ServerPlayer, the payload is ignored.
                    if (ctx.player() instanceof ServerPlayer sp)
                        Guard.run("Protection Shield (core)", sp, () -> ShieldService.request(sp, p));
                }));
        reg.playToServer(AccessRequest.TYPE, AccessRequest.CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> {
                    if (ctx.player() instanceof ServerPlayer sp)
                        Guard.always("Protection Shield", sp, () -> ShieldService.access(sp, p));
                }));
        reg.playToServer(Edit.TYPE, Edit.CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> {
                    if (ctx.player() instanceof ServerPlayer sp)
                        Guard.run("Protection Shield (layers)", sp, () -> ShieldLayers.edit(sp, p));
                }));
        reg.playToServer(RosterRequest.TYPE, RosterRequest.CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> {
                    if (ctx.player() instanceof ServerPlayer sp)
                        Guard.run("Protection Shield (list)", sp, () -> ShieldRoster.request(sp, p));
                }));
        // The client-bound handlers read the static consumer field inside the lambda, not at
        // registration time. This is why installing receivers after registration still works.
        reg.playToClient(Domes.TYPE, Domes.CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> Guard.always("Protection Shield (effects)", () -> domes.accept(p))));
        reg.playToClient(Layers.TYPE, Layers.CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> Guard.always("Protection Shield (layers) (effects)", () -> layers.accept(p))));
        reg.playToClient(Roster.TYPE, Roster.CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> Guard.run("Protection Shield (list) (screen)", () -> rosters.accept(p))));
        reg.playToClient(Ripple.TYPE, Ripple.CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> Guard.run("Protection Shield (effects)", () -> ripples.accept(p))));
        reg.playToClient(Open.TYPE, Open.CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> Guard.run("Protection Shield (screen)", () -> opens.accept(p))));
    }

    /**
     * Shared limit for both dome payloads (Domes and Layers). It is enforced in their constructors
     * and again in their decoders before a list is allocated.
     */
    public static final int MAX_DOMES = 512;

    public static final byte FEED = 0;        // amount = 10/50/250 or -1
    /**
     * The action codes run from FEED to RITE without gaps. Request checks an action by range using
     * FEED and RITE as the bounds, so a new code must extend that range to be accepted.
     */
    public static final byte OFFER = 1;
    public static final byte DISMANTLE = 2;
    public static final byte TOGGLE = 3;
    public static final byte REINFORCE = 4;   // amount in 0..4
    public static final byte RITE = 5;        // amount in 5..7

    // Marks an entry with no rite in progress.
    public static final long NO_RITE = Long.MIN_VALUE;

    // Client-side view of one dome.
    public record Entry(
            long core,
            byte size,
            boolean lit,
            byte reason,
            float integrity,
            float fuel,
            float from,
            long changedAt,
            boolean allied,
            long[] pylons,
            long[] anchors,
            long riteStart        // or NO_RITE
    ) {
        /**
         * Rejects an out-of-range size (1–5 allowed) or reason (0–3), non-finite floats, a `from`
         * outside 0–1000, or missing or oversized arrays (up to 16 pylons and 8 anchors). Only
         * integrity and fuel may be out of range; they are clamped below instead of rejected.
         */
        public Entry {
            if (size < 1 || size > 5 || reason < 0
                    || reason > 3 || !Float.isFinite(integrity)
                    || !Float.isFinite(fuel) || !Float.isFinite(from)
                    || from < 0 || from > 1000.0F
                    || pylons == null || pylons.length > 16
                    || anchors == null || anchors.length > 8)
                throw new IllegalArgumentException("Invalid dome");
            // The clamps change the stored values. For example, integrity 1.3 is kept as 1.0 and
            // fuel -0.2 as 0.0, while NaN never reaches this point because the check above throws
            // first.
            integrity = Math.clamp(integrity, 0f, 1f);
            fuel = Math.clamp(fuel, 0f, 1f);
        }

        // No anchors, no rite.
        public Entry(long core, byte size, boolean lit, byte reason, float integrity, float fuel,
                     float from, long changedAt, boolean allied, long[] pylons) {
            // Delegates to the canonical constructor with an empty anchor array and NO_RITE, so
            // the shorter form still goes through every check above.
            this(core, size, lit, reason, integrity, fuel, from, changedAt, allied, pylons, new long[0], NO_RITE);
        }

        public double radius() {
            // The radius is derived from the size byte each time rather than stored, so it always
            // follows ShieldBalance.
            return ShieldBalance.radius(size);
        }
    }

    public record Domes(ResourceLocation dimension, List<Entry> entries) implements CustomPacketPayload {
        public static final Type<Domes> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("arcana", "shield_domes"));
        /**
         * The per-entry field order here must match the read order in the decoder exactly. The
         * pylon and anchor arrays are each written as a varint length followed by that many longs.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Domes> CODEC = StreamCodec.of((buf, p) -> {
            buf.writeResourceLocation(p.dimension);
            buf.writeVarInt(p.entries.size());
            for (Entry e : p.entries) {
                buf.writeLong(e.core);
                buf.writeByte(e.size);
                buf.writeBoolean(e.lit);
                buf.writeByte(e.reason);
                buf.writeFloat(e.integrity);
                buf.writeFloat(e.fuel);
                buf.writeFloat(e.from);
                buf.writeLong(e.changedAt);
                buf.writeBoolean(e.allied);
                buf.writeVarInt(e.pylons.length);
                for (long n : e.pylons) buf.writeLong(n);
                buf.writeVarInt(e.anchors.length);
                for (long n : e.anchors) buf.writeLong(n);
                buf.writeLong(e.riteStart);
            }
        }, buf -> {
            ResourceLocation dim = buf.readResourceLocation();
            int n = buf.readVarInt();
            // The dome count is checked before the list is sized. This keeps a bad varint from
            // causing a large allocation, and a negative value is caught here too.
            if (n < 0 || n > MAX_DOMES) throw new DecoderException("Too many domes: " + n);
            List<Entry> list = new ArrayList<>(n);
            for (int i = 0; i < n; i++) {
                long core = buf.readLong();
                byte size = buf.readByte();
                boolean lit = buf.readBoolean();
                byte reason = buf.readByte();
                float integrity = buf.readFloat();
                float fuel = buf.readFloat();
                float from = buf.readFloat();
                long changedAt = buf.readLong();
                boolean allied = buf.readBoolean();
                int m = buf.readVarInt();
                // These bounds match the Entry constructor's limits of 16 pylons and 8 anchors.
                // Checking before `new long[m]` means an out-of-range count fails as a
                // DecoderException before any array is allocated.
                if (m < 0 || m > 16)
                    throw new DecoderException("Too many support beams: " + m);
                long[] pylons = new long[m];
                for (int j = 0; j < m; j++) pylons[j] = buf.readLong();
                int a = buf.readVarInt();
                if (a < 0 || a > 8)
                    throw new DecoderException("Too many Aegis Anchors: " + a);
                long[] anchors = new long[a];
                for (int j = 0; j < a; j++) anchors[j] = buf.readLong();
                long riteStart = buf.readLong();
                // The Entry constructor re-checks size, reason and the float fields. A bad value
                // there throws IllegalArgumentException instead of DecoderException, and also
                // clamps integrity and fuel.
                list.add(new Entry(core, size, lit, reason, integrity, fuel, from, changedAt, allied, pylons, anchors, riteStart));
            }
            // List.copyOf gives the payload an unmodifiable list, so receivers cannot change the
            // decoded entries.
            return new Domes(dim, List.copyOf(list));
        });

        public Domes {
            if (entries.size() > MAX_DOMES) throw new IllegalArgumentException("Too many domes");
        }

        @Override
        public Type<Domes> type() {
            return TYPE;
        }
    }

    public record Request(long core, byte action, int amount) implements CustomPacketPayload {
        public static final Type<Request> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("arcana", "shield_request"));
        /**
         * The decoder evaluates its arguments left to right, which matches the write order (core,
         * action, amount). Building the record through the constructor means the server-side
         * decode applies the same action and amount checks as sending.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Request> CODEC = StreamCodec.of((b, p) -> {
            b.writeLong(p.core);
            b.writeByte(p.action);
            b.writeVarInt(p.amount);
        }, b -> new Request(b.readLong(), b.readByte(), b.readVarInt()));

        public Request {
            // FEED allows only 10, 50, 250 or -1 as its amount. OFFER, DISMANTLE and TOGGLE carry
            // an amount that is not checked at all.
            if (action < FEED || action > RITE)
                throw new IllegalArgumentException("Invalid shield request");
            if (action == FEED && amount != 10 && amount != 50 && amount != 250 && amount != -1)
                throw new IllegalArgumentException("Invalid shield request");
            // Written as half-open ranges: REINFORCE accepts 0–4 and RITE accepts 5–7. For
            // example, RITE with amount 8 fails because 8 >= 8.
            if (action == REINFORCE && (amount < 0 || amount >= 5))
                throw new IllegalArgumentException("Invalid shield request");
            if (action == RITE && (amount < 5 || amount >= 8))
                throw new IllegalArgumentException("Invalid shield request");
        }

        @Override
        public Type<Request> type() {
            return TYPE;
        }
    }

    // Grants or revokes a player's access to a shield.
    public record AccessRequest(long core, boolean add, String player) implements CustomPacketPayload {
        public static final Type<AccessRequest> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("arcana", "shield_access"));
        public static final StreamCodec<RegistryFriendlyByteBuf, AccessRequest> CODEC = StreamCodec.of((b, p) -> {
            b.writeLong(p.core);
            b.writeBoolean(p.add);
            // The 36-character cap on writing and reading matches the length check in the
            // constructor.
            b.writeUtf(p.player, 36);
        }, b -> new AccessRequest(b.readLong(), b.readBoolean(), b.readUtf(36)));

        public AccessRequest {
            // Adding a player needs a strict 1–16 character name, but removing one only needs a
            // non-blank string of up to 36 characters. For example, "Steve_01" is accepted either
            // way, while "a-b" is accepted only for removal.
            if (player == null || player.isBlank() || player.length() > 36)
                throw new IllegalArgumentException("Invalid shield access request");
            if (add && !player.matches("[A-Za-z0-9_]{1,16}"))
                throw new IllegalArgumentException("Invalid shield access request");
        }

        @Override
        public Type<AccessRequest> type() {
            return TYPE;
        }
    }

    // One wall as the layer menu shows it.
    public record WallView(int id, boolean lit, byte reason, float integrity,
                           float from, long changedAt) {
        public WallView {
            // The wall id must be 0–3, the same range as the maximum of four stacked layers.
            // Integrity is clamped rather than rejected, so 1.5 is stored as 1.0.
            if (id < 0 || id >= 4 || reason < 0
                    || reason > 3 || !Float.isFinite(integrity)
                    || !Float.isFinite(from) || from < 0 || from > 1000.0F)
                throw new IllegalArgumentException("Invalid layer wall");
            integrity = Math.clamp(integrity, 0f, 1f);
        }
    }

    // One dome's stacked layers; `walls` has one entry per stacked layer.
    public record LayerEntry(long core, List<ShieldLayer> layers, List<WallView> walls, int foundation) {
        public LayerEntry {
            // The walls list must be exactly as long as the layers list, because index j in one
            // pairs with index j in the other. The codec writes them interleaved by index and
            // depends on this. The foundation must be 0–4.
            if (layers == null || walls == null || layers.size() > 4
                    || walls.size() != layers.size()
                    || foundation < 0 || foundation > 4)
                throw new IllegalArgumentException("Invalid shield layers");
            // The lists are stored as unmodifiable copies, so a caller changing its own list
            // afterwards does not affect the entry.
            layers = List.copyOf(layers);
            walls = List.copyOf(walls);
        }

        // Key of the wall shown in the given menu row.
        public long key(int layer) {
            // The argument is a menu row, not a wall id. The row is mapped to that row's wall id
            // before the key is built, and a row outside 0 to walls.size()-1 throws
            // IndexOutOfBoundsException.
            return ShieldLayers.key(core, walls.get(layer).id());
        }
    }

    public record Layers(ResourceLocation dimension, List<LayerEntry> entries) implements CustomPacketPayload {
        public static final Type<Layers> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("arcana", "shield_layers"));

        /**
         * Applies the same dome cap as Domes. A null entries list fails here with
         * NullPointerException.
         */
        public Layers {
            if (entries.size() > MAX_DOMES) throw new IllegalArgumentException("Too many layered domes");
        }

        /**
         * For each dome, the codec writes core, foundation and the layer count, then one block per
         * layer. Each block holds the layer's kind ordinal, percent, option (up to 64 characters)
         * and tier, followed by that layer's wall fields.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Layers> CODEC = StreamCodec.of((buf, p) -> {
            buf.writeResourceLocation(p.dimension);
            buf.writeVarInt(p.entries.size());
            for (LayerEntry e : p.entries) {
                buf.writeLong(e.core);
                // Foundation and the layer count are written as single bytes. This works because
                // both are at most 4.
                buf.writeByte(e.foundation);
                buf.writeByte(e.layers.size());
                for (int j = 0; j < e.layers.size(); j++) {
                    ShieldLayer layer = e.layers.get(j);
                    buf.writeByte(layer.kind().ordinal());
                    buf.writeVarInt(layer.percent());
                    buf.writeUtf(layer.option(), 64);
                    buf.writeByte(layer.tier());
                    WallView w = e.walls.get(j);
                    buf.writeByte(w.id);
                    buf.writeBoolean(w.lit);
                    buf.writeByte(w.reason);
                    buf.writeFloat(w.integrity);
                    buf.writeFloat(w.from);
                    buf.writeLong(w.changedAt);
                }
            }
        }, buf -> {
            ResourceLocation dim = buf.readResourceLocation();
            int n = buf.readVarInt();
            if (n < 0 || n > MAX_DOMES) throw new DecoderException("Too many layered domes: " + n);
            var entries = new java.util.ArrayList<LayerEntry>(n);
            for (int i = 0; i < n; i++) {
                long core = buf.readLong();
                // readByte is signed, so a byte that does not fit in 0–4 reaches LayerEntry, which
                // rejects it with IllegalArgumentException.
                int foundation = buf.readByte();
                int stacked = buf.readByte();
                if (stacked < 0 || stacked > 4)
                    throw new DecoderException("Too many layers: " + stacked);
                var lays = new java.util.ArrayList<ShieldLayer>(stacked);
                var walls = new java.util.ArrayList<WallView>(stacked);
                for (int j = 0; j < stacked; j++) {
                    var kind = LayerKind.of(buf.readByte());
                    int percent = buf.readVarInt();
                    String option = buf.readUtf(64);
                    int tier = buf.readByte();
                    // The kind is checked only after the layer's percent, option and tier have
                    // been read. An unrecognised kind byte aborts decoding of the whole payload.
                    if (kind == null) throw new DecoderException("Unknown layer kind");
                    lays.add(new ShieldLayer(kind, percent, option, tier));
                    // The arguments are read left to right and match the write order of id, lit,
                    // reason, integrity, from and changedAt. WallView then re-checks the id, the
                    // reason and the floats.
                    walls.add(new WallView(buf.readByte(), buf.readBoolean(), buf.readByte(),
                            buf.readFloat(), buf.readFloat(), buf.readLong()));
                }
                entries.add(new LayerEntry(core, List.copyOf(lays), List.copyOf(walls), foundation));
            }
            return new Layers(dim, List.copyOf(entries));
        });

        @Override
        public Type<Layers> type() {
            return TYPE;
        }
    }

    /**
     * Action codes for RosterRequest. Its constructor accepts only this range, LIST to TAKE_DOWN.
     */
    public static final byte LIST = 0;       // list kept shields
    public static final byte TAKE_DOWN = 1;  // take a kept shield down

    public record Kept(
            ResourceLocation dimension,
            long core,
            byte size,
            byte reason,
            boolean lit,
            float fuel,
            float integrity,
            int guests,
            int beams,
            String name
    ) {
        /**
         * Caps guests at 64, beams at 16 and the name at 32 characters (the same cap the codec
         * uses). Fuel and integrity must be finite and are then clamped into 0–1.
         */
        public Kept {
            if (dimension == null || size < 1 || size > 5
                    || reason < 0 || reason > 3
                    || !Float.isFinite(fuel) || !Float.isFinite(integrity)
                    || guests < 0 || guests > 64
                    || beams < 0 || beams > 16 || name == null
                    || name.length() > 32)
                throw new IllegalArgumentException("Invalid kept shield");
            fuel = Math.clamp(fuel, 0f, 1f);
            integrity = Math.clamp(integrity, 0f, 1f);
        }
    }

    public static final int MAX_KEPT = 32;

    public record Roster(List<Kept> kept, int limit, boolean open) implements CustomPacketPayload {
        public static final Type<Roster> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("arcana", "shield_roster"));

        public Roster {
            // The limit is bounded the same way as the list size, 0 to MAX_KEPT. A roster whose
            // list is longer than its limit is still accepted.
            if (kept.size() > MAX_KEPT || limit < 0 || limit > MAX_KEPT)
                throw new IllegalArgumentException("Invalid shield roster");
        }

        /**
         * The list is written first, then limit and open. The decoder reads those two trailing
         * fields only after the whole list, so this order must stay fixed.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Roster> CODEC = StreamCodec.of((buf, p) -> {
            buf.writeVarInt(p.kept.size());
            for (Kept k : p.kept) {
                buf.writeResourceLocation(k.dimension);
                buf.writeLong(k.core);
                buf.writeByte(k.size);
                buf.writeByte(k.reason);
                buf.writeBoolean(k.lit);
                buf.writeFloat(k.fuel);
                buf.writeFloat(k.integrity);
                buf.writeVarInt(k.guests);
                buf.writeVarInt(k.beams);
                buf.writeUtf(k.name, 32);
            }
            buf.writeVarInt(p.limit);
            buf.writeBoolean(p.open);
        }, buf -> {
            int n = buf.readVarInt();
            if (n < 0 || n > MAX_KEPT) throw new DecoderException("Too many kept shields: " + n);
            var list = new java.util.ArrayList<Kept>(n);
            for (int i = 0; i < n; i++)
                list.add(new Kept(buf.readResourceLocation(), buf.readLong(), buf.readByte(),
                        buf.readByte(), buf.readBoolean(), buf.readFloat(), buf.readFloat(),
                        buf.readVarInt(), buf.readVarInt(), buf.readUtf(32)));
            // Java evaluates constructor arguments left to right. The list is already fully read,
            // so limit and then open are taken from the buffer in the order they were written.
            return new Roster(List.copyOf(list), buf.readVarInt(), buf.readBoolean());
        });

        @Override
        public Type<Roster> type() {
            return TYPE;
        }
    }

    public record RosterRequest(byte action, ResourceLocation dimension, long core) implements CustomPacketPayload {
        public static final Type<RosterRequest> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("arcana", "shield_roster_request"));
        public static final StreamCodec<RegistryFriendlyByteBuf, RosterRequest> CODEC = StreamCodec.of((b, p) -> {
            b.writeByte(p.action);
            b.writeResourceLocation(p.dimension);
            b.writeLong(p.core);
        }, b -> new RosterRequest(b.readByte(), b.readResourceLocation(), b.readLong()));

        public RosterRequest {
            // A null dimension is rejected here, so the writer never has to handle one.
            if (action < LIST || action > TAKE_DOWN || dimension == null)
                throw new IllegalArgumentException("Invalid shield roster request");
        }

        @Override
        public Type<RosterRequest> type() {
            return TYPE;
        }
    }

    // Layer edit actions.
    public static final byte NAME = 0;
    public static final byte BUY = 1;
    public static final byte REMOVE = 2;
    public static final byte RADIUS = 3;
    public static final byte MOVE = 4;
    public static final byte OPTION = 5;
    /**
     * Edit actions are checked as a range from NAME to UPGRADE, so a new code has to extend that
     * range.
     */
    public static final byte UPGRADE = 6;

    public record Edit(long core, byte action, int slot, int value, String text) implements CustomPacketPayload {
        public static final Type<Edit> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("arcana", "shield_edit"));

        public Edit {
            // The slot may be -1 or 0–3, and value is not checked here. Text must be non-null and
            // at most 64 characters, which matches the codec's string limit.
            if (action < NAME || action > UPGRADE || slot < -1 || slot >= 4
                    || text == null || text.length() > 64)
                throw new IllegalArgumentException("Invalid shield edit");
        }
        /**
         * The slot is written as a varint, so -1 round-trips correctly, although it takes five
         * bytes on the wire.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Edit> CODEC = StreamCodec.of((buf, p) -> {
            buf.writeLong(p.core);
            buf.writeByte(p.action);
            buf.writeVarInt(p.slot);
            buf.writeVarInt(p.value);
            buf.writeUtf(p.text, 64);
        }, buf -> new Edit(buf.readLong(), buf.readByte(), buf.readVarInt(),
                buf.readVarInt(), buf.readUtf(64)));

        @Override
        public Type<Edit> type() {
            return TYPE;
        }
    }

    public record Ripple(long core, float x, float y, float z, float strength, byte kind) implements CustomPacketPayload {
        public static final Type<Ripple> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("arcana", "shield_ripple"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Ripple> CODEC = StreamCodec.of((b, p) -> {
            b.writeLong(p.core);
            b.writeFloat(p.x);
            b.writeFloat(p.y);
            b.writeFloat(p.z);
            b.writeFloat(p.strength);
            b.writeByte(p.kind);
        }, b -> new Ripple(b.readLong(), b.readFloat(), b.readFloat(), b.readFloat(), b.readFloat(), b.readByte()));

        /**
         * The kind must be 0–4 and all floats must be finite. Strength is then clamped into 0–2;
         * for example, 3.5 is stored as 2.0 and -1 as 0.0.
         */
        public Ripple {
            if (!Float.isFinite(x) || !Float.isFinite(y) || !Float.isFinite(z)
                    || !Float.isFinite(strength) || kind < 0 || kind > 4)
                throw new IllegalArgumentException("Invalid ripple");
            strength = Math.clamp(strength, 0f, 2f);
        }

        @Override
        public Type<Ripple> type() {
            return TYPE;
        }
    }

    // Tells the client to open the shield screen.
    public record Open(long core, boolean ally, boolean owner) implements CustomPacketPayload {
        public static final Type<Open> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("arcana", "shield_open"));
        /**
         * Open has no constructor checks, so any core and flag values are encoded and decoded as
         * they are.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Open> CODEC = StreamCodec.of((b, p) -> {
            b.writeLong(p.core);
            b.writeBoolean(p.ally);
            b.writeBoolean(p.owner);
        }, b -> new Open(b.readLong(), b.readBoolean(), b.readBoolean()));

        @Override
        public Type<Open> type() {
            return TYPE;
        }
    }
}
