/*
 * Sends one client-bound snapshot of a player's sin state and hands it to a client-side consumer.
 * The register handler binds the State payload to the consumer last passed to receiver, through
 * enqueueWork, so the consumer runs on the client's main thread. Until receiver is called,
 * incoming states go to a no-op and are dropped. The codec writes the fields in a fixed order that
 * the decoder reads back in the same order. Because decoding builds the record through its compact
 * constructor, every received State passes the same range checks as a locally built one.
 */
package dev.arcana.magic.sins;

import dev.arcana.text.ArcanaText;

import java.util.function.Consumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

@EventBusSubscriber(modid = "arcana")
public final class SinPackets {
    private static Consumer<State> client = v -> {};

    /**
     * Replaces the consumer rather than adding one, so only the most recent caller receives
     * states.
     */
    public static void receiver(Consumer<State> value) { client = value; }

    @SubscribeEvent public static void register(RegisterPayloadHandlersEvent event) {
        event.registrar("2").playToClient(State.TYPE, State.CODEC, (v, c) -> c.enqueueWork(() -> client.accept(v)));
    }

    public record State(int sin, float power, int rageTicks, boolean deathDebt, Vec3 target, boolean sameDimension,
                        Component targetNameText) implements CustomPacketPayload {
        public static final Type<State> TYPE = new Type<>(ResourceLocation.parse("arcana:deadly_sin"));
        /**
         * sin is written as one byte and read back signed, so -1 round-trips unchanged, as do the
         * other allowed values while Sin has fewer than 128 constants.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, State> CODEC = StreamCodec.of(
                (b, v) -> { b.writeByte(v.sin); b.writeFloat(v.power); b.writeVarInt(v.rageTicks); b.writeBoolean(v.deathDebt);
                    b.writeDouble(v.target.x); b.writeDouble(v.target.y); b.writeDouble(v.target.z);
                    b.writeBoolean(v.sameDimension); ComponentSerialization.TRUSTED_STREAM_CODEC.encode(b, v.targetNameText); },
                b -> new State(b.readByte(), b.readFloat(), b.readVarInt(), b.readBoolean(),
                        new Vec3(b.readDouble(), b.readDouble(), b.readDouble()), b.readBoolean(),
                        ComponentSerialization.TRUSTED_STREAM_CODEC.decode(b)));

        /**
         * Decoding calls this constructor, so a malformed packet throws here and never reaches the
         * consumer. A sin of -1 is allowed and means no sin; the rageTicks limit of 400 equals
         * SinRules.RAGE_TICKS.
         */
        public State {
            if (targetNameText == null || sin < -1 || sin >= Sin.values().length
                    || !Float.isFinite(power) || power < 0 || power > 1 || rageTicks < 0 || rageTicks > 400
                    || !Double.isFinite(target.lengthSqr()) || Math.abs(target.x) > 30_000_001
                    || Math.abs(target.z) > 30_000_001 || Math.abs(target.y) > 30_000_001)
                throw new IllegalArgumentException("Invalid Sin state");
        }

        /**
         * A null name becomes an empty literal, so the null check on targetNameText passes.
         */
        public State(int sin, float power, int rageTicks, boolean deathDebt, Vec3 target,
                     boolean sameDimension, String targetName) {
            this(sin, power, rageTicks, deathDebt, target, sameDimension,
                    Component.literal(targetName == null ? "" : targetName));
        }

        public String targetName() { return ArcanaText.english(targetNameText); }
        @Override public Type<State> type() { return TYPE; }
    }
}
