/*
 * Defines the scouter's network payloads and registers their handlers. Clients send an Action with
 * one of four kinds, and the server handles it on its main thread by passing the sender and kind
 * to ScouterService.action. State and Scan payloads travel to the client, where they go to the
 * consumers installed by clientReceivers, which do nothing until set. Scan payloads are encoded by
 * write and decoded by read, which must list fields in the same order. Each record's constructor
 * validates its values, so bad data fails while it is being decoded.
 */
package dev.arcana.magic.scouter;

import dev.arcana.util.Guard;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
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
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

@EventBusSubscriber(modid = "arcana")
public final class ScouterPackets {
    /**
     * The class has only static members, and no instances are made.
     */
    private ScouterPackets() {
    }

    /**
     * Writes a scan; {@link #read} rejects out-of-range counts, kinds and positions.
     */
    private static void write(final RegistryFriendlyByteBuf b, final Scan v) {
        // Field order here must mirror read exactly, since nothing on the wire marks where one
        // field ends. A new field must be added at the same position in both methods.
        b.writeVarLong(v.tick);
        b.writeVarInt(v.signals.size());
        for (final Signal s : v.signals) {
            b.writeByte(s.kind);
            b.writeUUID(s.uuid);
            b.writeVarInt(s.entityId);
            ComponentSerialization.TRUSTED_STREAM_CODEC.encode(b, s.nameText);
            // The string caps given to writeUtf (96, 32, 64) are the same ones read passes to
            // readUtf, so a string accepted here also decodes there.
            b.writeUtf(s.type, 96);
            b.writeDouble(s.x);
            b.writeDouble(s.y);
            b.writeDouble(s.z);
            b.writeVarInt(s.ep);
            b.writeInt(s.soulColor);
            b.writeFloat(s.health);
            b.writeFloat(s.maxHealth);
            b.writeVarInt(s.magicule);
            b.writeVarInt(s.maxMagicule);
            b.writeUtf(s.rank, 32);
            b.writeUtf(s.title, 64);
            b.writeUtf(s.soul, 32);
            b.writeVarInt(s.rebirths);
            b.writeVarInt(s.transcends);
            b.writeVarInt(s.flags);
            b.writeUtf(s.casting, 96);
            b.writeVarInt(s.slots.size());
            for (final Slot slot : s.slots) {
                // Index and slot flags go out as single bytes and come back through
                // readUnsignedByte, so only values 0 to 255 survive the round trip. The tier bits
                // of flags fit inside that byte.
                b.writeByte(slot.index);
                b.writeUtf(slot.spell, 96);
                b.writeByte(slot.flags);
            }
        }
    }

    private static Scan read(final RegistryFriendlyByteBuf b) {
        final long tick = b.readVarLong();
        final int count = b.readVarInt();
        // The count is checked before it sizes the ArrayList, so a corrupt count cannot force a
        // large allocation. A negative count from a malformed VarInt is rejected too.
        if (count < 0 || count > Scan.MAX) {
            throw new IllegalArgumentException("Too many scouter signals");
        }
        final ArrayList<Signal> signals = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            // readUnsignedByte yields 0 to 255, so the later kind check needs only an upper bound.
            final int kind = b.readUnsignedByte();
            final java.util.UUID uuid = b.readUUID();
            final int id = b.readVarInt();
            final Component nameText = ComponentSerialization.TRUSTED_STREAM_CODEC.decode(b);
            final String type = b.readUtf(96);
            final double x = b.readDouble();
            final double y = b.readDouble();
            final double z = b.readDouble();
            final int ep = b.readVarInt();
            final int soul = b.readInt();
            final float hp = b.readFloat();
            final float maxHp = b.readFloat();
            final int mag = b.readVarInt();
            final int maxMag = b.readVarInt();
            final String rank = b.readUtf(32);
            final String title = b.readUtf(64);
            final String soulName = b.readUtf(32);
            final int rebirths = b.readVarInt();
            final int transcends = b.readVarInt();
            final int signalFlags = b.readVarInt();
            final String casting = b.readUtf(96);
            final int slotCount = b.readVarInt();
            // Slots are capped at 12 per signal, so one scan carries at most 64 × 12 = 768 slots.
            if (slotCount < 0 || slotCount > 12) {
                throw new IllegalArgumentException("Too many scouter spell slots");
            }
            final ArrayList<Slot> slots = new ArrayList<>(slotCount);
            for (int j = 0; j < slotCount; j++) {
                slots.add(new Slot(b.readUnsignedByte(), b.readUtf(96), b.readUnsignedByte()));
            }
            // Validation runs only after the whole signal has been read. The sum x + y + z is
            // non-finite if any coordinate is NaN or infinite; for example, x = NaN makes the sum
            // NaN. Separately, x and z must lie within 30,000,000 of zero, and ep must not be
            // negative.
            if (kind > Signal.CREATURE || !Double.isFinite(x + y + z)
                || Math.abs(x) > 30_000_000 || Math.abs(z) > 30_000_000 || ep < 0) {
                throw new IllegalArgumentException("Invalid scouter signal");
            }
            // List.copyOf makes the slot list unmodifiable before it is stored in the record.
            signals.add(new Signal(kind, uuid, id, nameText, type, x, y, z, ep, soul, hp, maxHp,
                mag, maxMag, rank, title, soulName, rebirths, transcends, signalFlags, casting,
                List.copyOf(slots)));
        }
        // The Scan constructor copies the list again and rechecks its size against MAX.
        return new Scan(tick, signals);
    }

    /**
     * Client handlers read these fields when each packet is dispatched. Until they are replaced,
     * the defaults discard the payload.
     */
    private static Consumer<State> state = v -> {
    };
    private static Consumer<Scan> scan = v -> {
    };

    /**
     * Sets the client-side receivers; until then, incoming state and scan packets go to no-op defaults.
     */
    public static void clientReceivers(final Consumer<State> s, final Consumer<Scan> c) {
        // s is assigned before c is checked, so a null c throws after state has already been
        // replaced.
        state = Objects.requireNonNull(s);
        scan = Objects.requireNonNull(c);
    }

    /**
     * The class-level annotation lets the event bus find this static handler for
     * RegisterPayloadHandlersEvent.
     */
    @SubscribeEvent
    public static void register(final RegisterPayloadHandlersEvent event) {
        // All three payloads below are registered under version "2".
        final PayloadRegistrar registrar = event.registrar("2");
        // enqueueWork moves handling off the network thread onto the main thread. The instanceof
        // check skips the action when the context holds no server player.
        registrar.playToServer(Action.TYPE, Action.CODEC, (v, c) -> c.enqueueWork(() -> {
            if (c.player() instanceof ServerPlayer player) {
                Guard.run("Scouter", player, () -> ScouterService.action(player, v.kind()));
            }
        }));
        // Read the static fields on each packet so a later clientReceivers call takes effect.
        registrar.playToClient(State.TYPE, State.CODEC, (v, c) -> c.enqueueWork(() -> Guard.run("Scouter (display)", () -> state.accept(v))));
        registrar.playToClient(Scan.TYPE, Scan.CODEC, (v, c) -> c.enqueueWork(() -> Guard.run("Scouter (display)", () -> scan.accept(v))));
    }

    public record Action(int kind) implements CustomPacketPayload {
        public static final int TOGGLE = 0;

        public static final int SCAN = 1;
        public static final int OVERLOAD = 2;
        public static final int MAP = 3;
        public static final Type<Action> TYPE = new Type<>(ResourceLocation.parse("arcana:scouter_action"));
        /**
         * Decoding goes through the constructor, so a packet carrying kind 4 or -1 fails while
         * being read and never reaches ScouterService.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Action> CODEC = StreamCodec.of(
            (b, v) -> b.writeVarInt(v.kind),
            b -> new Action(b.readVarInt())
        );

        /**
         * TOGGLE to MAP are the contiguous values 0 to 3, and this range check relies on that
         * order. A new kind placed after MAP needs this bound widened.
         */
        public Action {
            if (kind < TOGGLE || kind > MAP) {
                throw new IllegalArgumentException("Invalid scouter action");
            }
        }

        @Override
        public Type<Action> type() {
            return TYPE;
        }
    }

    public record State(UUID player, int entityId, int state, int prior, boolean fresh, int remaining) implements CustomPacketPayload {
        public static final Type<State> TYPE = new Type<>(ResourceLocation.parse("arcana:scouter_state"));
        public static final StreamCodec<RegistryFriendlyByteBuf, State> CODEC = StreamCodec.of(
            (b, v) -> {
                b.writeUUID(v.player);
                b.writeVarInt(v.entityId);
                b.writeByte(v.state);
                b.writeByte(v.prior);
                b.writeBoolean(v.fresh);
                b.writeVarInt(v.remaining);
            },
            b -> new State(b.readUUID(), b.readVarInt(), b.readByte(), b.readByte(), b.readBoolean(), b.readVarInt())
        );

        /**
         * The checks run both on construction and on decode. player must be non-null, entityId
         * non-negative, state and prior in 0 to 2, and remaining in 0 to 200; for example,
         * remaining 201 throws.
         */
        public State {
            Objects.requireNonNull(player);
            if (entityId < 0
                || state < 0 || state > 2
                || prior < 0 || prior > 2
                || remaining < 0 || remaining > 200) {
                throw new IllegalArgumentException("Invalid scouter state");
            }
        }

        @Override
        public Type<State> type() {
            return TYPE;
        }
    }

    /**
     * One signal read through the Scouter — a player or a creature.
     *
     * @param kind       {@link #PLAYER} or {@link #CREATURE}.
     * @param entityId   entity id.
     * @param nameText   display name.
     * @param type       entity type id.
     * @param ep         fight power.
     * @param soulColor  packed soul colour.
     * @param health     current health.
     * @param maxHealth  max health.
     * @param magicule   current pool.
     * @param maxMagicule max pool.
     * @param rank       rank marker name.
     * @param title      title badge.
     * @param soul       soul name.
     * @param rebirths   rebirth count.
     * @param transcends transcendence count.
     * @param flags      bit-set of {@link #CASTING} / {@link #FLYING} / {@link #MEDITATING} / {@link #ALLY} / {@link #CREATIVE} / {@link #SURGING}.
     * @param casting    the spell id being charged.
     * @param slots      spell slots, at most 12 on the wire.
     */
    public record Signal(int kind, UUID uuid, int entityId, Component nameText, String type, double x, double y, double z, int ep,
                         int soulColor, float health, float maxHealth, int magicule, int maxMagicule,
                         String rank, String title, String soul, int rebirths, int transcends, int flags,
                         String casting,
                         List<Slot> slots) {
        /**
         * PLAYER and CREATURE are values for kind, while CASTING to SURGING are single bits within
         * flags. CREATURE and CASTING therefore share the value 1 without clashing.
         */
        public static final int PLAYER = 0;
        public static final int CREATURE = 1;
        public static final int CASTING = 1;
        public static final int FLYING = 2;
        public static final int MEDITATING = 4;
        public static final int ALLY = 8;
        public static final int CREATIVE = 16;
        public static final int SURGING = 32;

        public Signal {
            // A null component is replaced by an empty one, so name() never dereferences null.
            nameText = nameText == null ? Component.empty() : nameText;
        }

        public Signal(final int kind, final UUID uuid, final int entityId, final String name, final String type,
                      final double x, final double y, final double z, final int ep, final int soulColor,
                      final float health, final float maxHealth,
                      final int magicule, final int maxMagicule, final String rank, final String title,
                      final String soul, final int rebirths, final int transcends, final int flags,
                      final String casting, final List<Slot> slots) {
            // Wraps a plain string as a literal component, turning a null name into an empty
            // string first.
            this(kind, uuid, entityId, Component.literal(name == null ? "" : name), type, x, y, z,
                ep, soulColor, health, maxHealth, magicule, maxMagicule, rank, title, soul,
                rebirths, transcends, flags, casting, slots);
        }

        public String name() {
            // Flattens the component to plain text.
            return nameText.getString();
        }

        public boolean player() {
            return kind == PLAYER;
        }

        public boolean has(final int flag) {
            // Returns true when any bit of the mask is set in flags. For example, flags 5 gives
            // true for CASTING and MEDITATING and false for FLYING.
            return (flags & flag) != 0;
        }
    }

    /**
     * One spell slot of a scanned player.
     *
     * @param index slot index.
     * @param spell the spell id.
     * @param flags bit-set of {@link #SELECTED} and {@link #ACTIVE}, plus the tier in bits 2-3.
     */
    public record Slot(int index, String spell, int flags) {
        public static final int SELECTED = 1;
        public static final int ACTIVE = 2;

        public int tier() {
            // Shifts bits 2 and 3 down. For example, flags 9 (binary 1001) has SELECTED set,
            // ACTIVE clear and tier (9 >> 2) & 3 = 2.
            return (flags >> 2) & 3;
        }
    }

    /**
     * The signals a scan has collected, at most {@link #MAX}, stamped with {@code tick}.
     */
    public record Scan(long tick, List<Signal> signals) implements CustomPacketPayload {
        public static final int MAX = 64;
        public static final Type<Scan> TYPE = new Type<>(ResourceLocation.parse("arcana:scouter_scan"));
        /**
         * Encoding and decoding delegate to write and read at the top of the class.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Scan> CODEC = StreamCodec.of(ScouterPackets::write, ScouterPackets::read);

        public Scan {
            // The copy makes the list unmodifiable and rejects null elements before the size
            // check. Every Scan therefore holds at most 64 signals, so write never sends more than
            // read accepts.
            signals = List.copyOf(signals);
            if (signals.size() > MAX) {
                throw new IllegalArgumentException("Too many scouter signals");
            }
        }

        @Override
        public Type<Scan> type() {
            return TYPE;
        }
    }
}
