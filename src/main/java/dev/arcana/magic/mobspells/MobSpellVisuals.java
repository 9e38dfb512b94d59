/*
 * Carries a mob's cast state from the server to clients near it. send builds a Cast payload
 * holding the dimension, the entity id and UUID, the cast id, the spell ordinal, a stop flag and
 * the start tick, and hands it to FireNet.near with a 96-block radius. register declares the
 * payload as play-to-client; on receipt it queues work on the main thread that passes the value to
 * the handler installed by client. Until client is called, received payloads go to a consumer that
 * does nothing.
 */
package dev.arcana.magic.mobspells;

import dev.arcana.magic.fire.FireNet;
import dev.arcana.util.Guard;

import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Sends a mob's cast state to players within 96 blocks so clients can draw its effects.
 */
@EventBusSubscriber(modid = "arcana")
public final class MobSpellVisuals {
    /**
     * Guard name used both when sending and when handling received payloads.
     */
    public static final String EFFECTS = "Mob spells (effects)";
    /**
     * Static and replaced wholesale by client; only one handler is kept.
     */
    private static Consumer<Cast> receiver = value -> {};

    private MobSpellVisuals() {}

    public static void client(Consumer<Cast> handler) {
        receiver = handler;
    }

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        // The string passed to registrar is the version these payloads are registered under.
        event.registrar("1").playToClient(Cast.TYPE, Cast.CODEC, (value, context) ->
                // Handled on the main thread.
                context.enqueueWork(() -> Guard.run(EFFECTS, () -> receiver.accept(value))));
    }

    public static void send(Mob mob, UUID cast, MobSpellcasting.Spell spell, boolean stop) {
        // The start tick defaults to now; MobSpellGoal.stop sends through this overload.
        send(mob, cast, spell, stop, mob.level().getGameTime());
    }

    /** Sends a cast update stamped with the tick the cast started. */
    public static void send(Mob mob, UUID cast, MobSpellcasting.Spell spell,
            boolean stop, long started) {
        Guard.run(EFFECTS, () -> {
            ServerLevel level = (ServerLevel) mob.level();
            FireNet.near(level, mob.position(), 96.0, null, new Cast(level.dimension().location(),
                    mob.getId(), mob.getUUID(), cast, spell.ordinal(), stop, started));
        });
    }

    public record Cast(ResourceLocation dimension, int entity, UUID caster, UUID cast,
            int spell, boolean stop, long tick) implements CustomPacketPayload {
        public static final Type<Cast> TYPE =
                new Type<>(ResourceLocation.parse("arcana:mob_spell"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Cast> CODEC = StreamCodec.of(
                (buffer, value) -> {
                    buffer.writeResourceLocation(value.dimension);
                    buffer.writeVarInt(value.entity);
                    buffer.writeUUID(value.caster);
                    buffer.writeUUID(value.cast);
                    // The ordinal is written as one byte and read back unsigned, so it round-trips
                    // for values from 0 to 255.
                    buffer.writeByte(value.spell);
                    buffer.writeBoolean(value.stop);
                    buffer.writeLong(value.tick);
                },
                buffer -> new Cast(buffer.readResourceLocation(), buffer.readVarInt(),
                        buffer.readUUID(), buffer.readUUID(), buffer.readUnsignedByte(),
                        buffer.readBoolean(), buffer.readLong()));

        /**
         * Checks run both when the server builds a Cast and when one is decoded, so a bad spell
         * index or a missing id throws.
         */
        public Cast {
            if (dimension == null || caster == null || cast == null
                    || spell < 0 || spell >= MobSpellcasting.Spell.values().length) {
                throw new IllegalArgumentException("Invalid mob cast");
            }
        }

        @Override
        public Type<Cast> type() {
            return TYPE;
        }
    }
}
