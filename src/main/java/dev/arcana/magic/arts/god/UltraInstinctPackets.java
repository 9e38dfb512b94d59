/*
 * Carries three kinds of client-bound Ultra Instinct effect data, with their wire codecs and
 * client hooks. register binds each payload type to a handler that queues work onto the main
 * thread and hands the payload to the consumer stored in the matching static field when that work
 * runs. Those fields hold no-ops until clientReceivers installs real ones. Each record's compact
 * constructor checks its ranges, so bad values fail both when a payload is built and when one is
 * decoded.
 */
package dev.arcana.magic.arts.god;

import dev.arcana.util.Guard;

import java.util.Objects;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** Server-authored cosmetic events for Ultra Instinct. */
@EventBusSubscriber(modid = "arcana")
public final class UltraInstinctPackets {
    /**
     * Values for State.reason; its constructor rejects anything outside 0 to QUIET.
     */
    public static final int STEADY = 0, OPENED = 1, RELEASED = 2, FADED = 3, QUIET = 4;

    /**
     * No-op defaults, so a payload handled before clientReceivers runs is ignored rather than
     * failing.
     */
    private static Consumer<State> state = value -> { };
    private static Consumer<Dodge> dodge = value -> { };
    private static Consumer<Cue> cue = value -> { };

    private UltraInstinctPackets() { }

    /**
     * A null argument throws, but receivers assigned before it keep their new value.
     */
    public static void clientReceivers(Consumer<State> onState, Consumer<Dodge> onDodge, Consumer<Cue> onCue) {
        state = Objects.requireNonNull(onState);
        dodge = Objects.requireNonNull(onDodge);
        cue = Objects.requireNonNull(onCue);
    }

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        // Each handler reads the static field when its queued task runs, so receivers installed
        // after registration still apply.
        PayloadRegistrar r = event.registrar("3");
        r.playToClient(State.TYPE, State.CODEC, (payload, context) -> context.enqueueWork(
                () -> Guard.run("Ultra Instinct (effects)", () -> state.accept(payload))));
        r.playToClient(Dodge.TYPE, Dodge.CODEC, (payload, context) -> context.enqueueWork(
                () -> Guard.run("Ultra Instinct (effects)", () -> dodge.accept(payload))));
        r.playToClient(Cue.TYPE, Cue.CODEC, (payload, context) -> context.enqueueWork(
                () -> Guard.run("Ultra Instinct (effects)", () -> cue.accept(payload))));
    }

    public record State(int entity, UUID player, boolean active, int tier,
                        int charges, int max, int reason, boolean foresight) implements CustomPacketPayload {
        public static final Type<State> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("arcana", "ultra_instinct_state"));
        /**
         * Read order must mirror write order. tier, charges, max and reason go out as single bytes
         * and come back through readUnsignedByte; the constructor's limits keep them far below
         * 256, so nothing is truncated.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, State> CODEC = StreamCodec.of(
                (b, v) -> { b.writeVarInt(v.entity); b.writeUUID(v.player); b.writeBoolean(v.active);
                    b.writeByte(v.tier); b.writeByte(v.charges); b.writeByte(v.max);
                    b.writeByte(v.reason); b.writeBoolean(v.foresight); },
                b -> new State(b.readVarInt(), b.readUUID(), b.readBoolean(),
                        b.readUnsignedByte(), b.readUnsignedByte(), b.readUnsignedByte(), b.readUnsignedByte(), b.readBoolean()));
        /**
         * charges must lie between 0 and max, so max 0 allows only charges 0.
         */
        public State {
            if (entity < 0 || player == null || tier < 0 || tier > 2 || max < 0
                    || max > 32 || charges < 0 || charges > max || reason < 0 || reason > QUIET) {
                throw new IllegalArgumentException("Invalid Ultra Instinct state");
            }
        }
        @Override public Type<State> type() { return TYPE; }
    }

    public record Dodge(int entity, int style, int kind, Vec3 from, Vec3 offset,
                        Vec3 lean, Vec3 blow, int ticks, int seed, int tier,
                        boolean free, boolean still, boolean foresight,
                        int palette) implements CustomPacketPayload {
        public static final Type<Dodge> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("arcana", "ultra_instinct_dodge"));
        /**
         * Each vector is three doubles via write and read; palette uses a VarInt because it may
         * need up to 24 bits, which a single byte would cut.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Dodge> CODEC = StreamCodec.of(
                (b, v) -> { b.writeVarInt(v.entity); b.writeByte(v.style); b.writeByte(v.kind);
                    write(b, v.from); write(b, v.offset); write(b, v.lean); write(b, v.blow);
                    b.writeByte(v.ticks); b.writeInt(v.seed); b.writeByte(v.tier);
                    b.writeBoolean(v.free); b.writeBoolean(v.still); b.writeBoolean(v.foresight);
                    b.writeVarInt(v.palette); },
                b -> new Dodge(b.readVarInt(), b.readUnsignedByte(), b.readUnsignedByte(),
                        read(b), read(b), read(b), read(b), b.readUnsignedByte(), b.readInt(),
                        b.readUnsignedByte(), b.readBoolean(), b.readBoolean(), b.readBoolean(), b.readVarInt()));
        /**
         * Fills palette as 3 when foresight is set, otherwise tier; tier 2 without foresight gives
         * 2.
         */
        public Dodge(int entity, int style, int kind, Vec3 from, Vec3 offset,
                     Vec3 lean, Vec3 blow, int ticks, int seed, int tier,
                     boolean free, boolean still, boolean foresight) {
            this(entity, style, kind, from, offset, lean, blow, ticks, seed, tier,
                    free, still, foresight, foresight ? 3 : tier);
        }
        /**
         * offset may be at most 8 long (squared 64). lean and blow must be near unit length: (0.6,
         * 0, 0.8) passes, while (0.7, 0, 0.7) has squared length 0.98, off by 0.02, which is not
         * below the limit. A null vector fails finite before lengthSqr runs.
         */
        public Dodge {
            if (palette < 0 || palette > 0xFFFFFF || entity < 0 || style < 0 || style > 5 || kind < 0 || kind > 4
                    || ticks < 1 || ticks > 20 || tier < 0 || tier > 2
                    || !finite(from) || !finite(offset) || offset.lengthSqr() > 64
                    || !unit(lean) || !unit(blow)) {
                throw new IllegalArgumentException("Invalid Ultra Instinct dodge");
            }
        }
        @Override public Type<Dodge> type() { return TYPE; }
    }

    public record Cue(int entity, int kind, boolean foresight) implements CustomPacketPayload {
        public static final Type<Cue> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("arcana", "ultra_instinct_cue"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Cue> CODEC = StreamCodec.of(
                (b, v) -> { b.writeVarInt(v.entity); b.writeByte(v.kind); b.writeBoolean(v.foresight); },
                b -> new Cue(b.readVarInt(), b.readUnsignedByte(), b.readBoolean()));
        public Cue {
            // Only kinds 0 and 1 are accepted.
            if (entity < 0 || kind < 0 || kind > 1) throw new IllegalArgumentException("Invalid Ultra Instinct cue");
        }
        @Override public Type<Cue> type() { return TYPE; }
    }

    private static void write(RegistryFriendlyByteBuf b, Vec3 v) { b.writeDouble(v.x); b.writeDouble(v.y); b.writeDouble(v.z); }
    private static Vec3 read(RegistryFriendlyByteBuf b) { return new Vec3(b.readDouble(), b.readDouble(), b.readDouble()); }
    /**
     * A null vector counts as not finite; each axis must also stay below 3.0e7 in magnitude.
     */
    private static boolean finite(Vec3 v) {
        return v != null && Double.isFinite(v.x) && Double.isFinite(v.y) && Double.isFinite(v.z)
                && Math.abs(v.x) < 3.0e7 && Math.abs(v.y) < 3.0e7 && Math.abs(v.z) < 3.0e7;
    }
    private static boolean unit(Vec3 v) {
        // The tolerance applies to the squared length, so no square root is taken.
        return finite(v) && Math.abs(v.lengthSqr() - 1.0) < 0.02;
    }
}
