/*
 * Defines the three network payloads of the eye exchange and registers their handlers. The server
 * sends clients a Challenge, which holds the key sequence, progress and two timers, and a Morph
 * notice. The client sends back Answer packets. Client-bound payloads run on the main thread and
 * go to whatever consumer was installed through receiver. Answers from a ServerPlayer go to
 * EyeChange.answer. The Challenge and Answer constructors check sizes and ranges, so a malformed
 * packet of either kind fails with IllegalArgumentException during decoding.
 */
package dev.arcana.magic.eyes;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

@EventBusSubscriber(modid = "arcana")
public final class NewEyePackets {
    /**
     * This is the client-side sink for challenges and morphs. It starts as a no-op, so packets
     * that arrive before receiver is called are discarded.
     */
    private static Consumer<CustomPacketPayload> client = packet -> {};

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("arcana", path);
    }

    public static void morph(Mob mob, boolean entering) {
        // The method acts only on a server level. It broadcasts to every player within 128 of the
        // mob's position, and passing null means no player is excluded.
        if (mob.level() instanceof ServerLevel level) {
            PacketDistributor.sendToPlayersNear(level, null, mob.getX(), mob.getY(), mob.getZ(), 128.0,
                    new Morph(mob.getId(), entering));
        }
    }

    public static void receiver(Consumer<CustomPacketPayload> receiver) {
        // Rejecting null here means the handler lambdas in register never dereference a null
        // consumer.
        client = Objects.requireNonNull(receiver);
    }

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar r = event.registrar("1");
        // enqueueWork moves handling onto the main thread, and the client field is read only when
        // that work runs, so the most recently installed receiver gets the packet.
        r.playToClient(Challenge.TYPE, Challenge.CODEC, (v, c) -> c.enqueueWork(() -> client.accept(v)));
        r.playToClient(Morph.TYPE, Morph.CODEC, (v, c) -> c.enqueueWork(() -> client.accept(v)));
        r.playToServer(Answer.TYPE, Answer.CODEC, (v, c) -> c.enqueueWork(() -> {
            // Answers whose context has no ServerPlayer are dropped without effect.
            if (c.player() instanceof ServerPlayer player) {
                EyeChange.answer(player, v);
            }
        }));
    }

    public record Challenge(
            UUID session,
            List<Integer> keys,
            int progress,
            int remaining,
            int escape,
            boolean impossible
    ) implements CustomPacketPayload {
        public static final Type<Challenge> TYPE = new Type<>(id("eye_change_challenge"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Challenge> CODEC = StreamCodec.of((b, v) -> {
            b.writeUUID(v.session);
            // The key count is written as a varint, then each key as one byte. Keys are limited to
            // 0..3, so they survive the unsigned read on the other side.
            b.writeVarInt(v.keys.size());
            for (int key : v.keys) b.writeByte(key);
            b.writeVarInt(v.progress);
            b.writeVarInt(v.remaining);
            b.writeVarInt(v.escape);
            b.writeBoolean(v.impossible);
        }, b -> {
            UUID session = b.readUUID();
            int count = b.readVarInt();
            // A bad length is rejected before any key bytes are read or the list grows.
            if (count < 0 || count > 12) throw new IllegalArgumentException("Invalid challenge");
            List<Integer> keys = new ArrayList<>();
            for (int i = 0; i < count; i++) keys.add((int) b.readUnsignedByte());
            // Java evaluates arguments left to right, which matches the write order of progress,
            // remaining, escape and impossible.
            return new Challenge(session, keys, b.readVarInt(), b.readVarInt(), b.readVarInt(), b.readBoolean());
        });

        public Challenge {
            // List.copyOf makes the keys immutable and throws on null elements. The checks allow
            // at most 12 keys, each 0..3, and progress from 0 to keys.size(). For example, with 5
            // keys, progress 5 passes and progress 6 throws. The remaining and escape timers must
            // stay within the tick limits in NewEyeRules.
            keys = List.copyOf(keys);
            if (keys.size() > 12 || keys.stream().anyMatch(k -> k < 0 || k > 3)
                    || progress < 0 || progress > keys.size()
                    || remaining < 0 || remaining > NewEyeRules.EXCHANGE_TICKS
                    || escape < 0 || escape > NewEyeRules.ESCAPE_TICKS) {
                throw new IllegalArgumentException("Invalid challenge");
            }
        }

        @Override
        public Type<Challenge> type() {
            return TYPE;
        }
    }

    public record Answer(UUID session, int step, int key) implements CustomPacketPayload {
        public static final Type<Answer> TYPE = new Type<>(id("eye_change_answer"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Answer> CODEC = StreamCodec.of(
                (b, v) -> {
                    b.writeUUID(v.session);
                    b.writeVarInt(v.step);
                    b.writeByte(v.key);
                },
                b -> new Answer(b.readUUID(), b.readVarInt(), b.readUnsignedByte()));

        public Answer {
            // The step limit of 12 matches the largest sequence length that sequenceLength can
            // return.
            if (step < 0 || step > 12 || key < 0 || key > 3)
                throw new IllegalArgumentException("Invalid eye answer");
        }

        @Override
        public Type<Answer> type() {
            return TYPE;
        }
    }

    /**
     * The entity is identified by its network id, not its UUID, and neither field is
     * range-checked.
     */
    public record Morph(int entity, boolean entering) implements CustomPacketPayload {
        public static final Type<Morph> TYPE = new Type<>(id("eye_beast_morph"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Morph> CODEC = StreamCodec.of(
                (b, v) -> {
                    b.writeVarInt(v.entity);
                    b.writeBoolean(v.entering);
                },
                b -> new Morph(b.readVarInt(), b.readBoolean()));

        @Override
        public Type<Morph> type() {
            return TYPE;
        }
    }
}
