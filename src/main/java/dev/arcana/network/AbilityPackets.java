/*
 * Serialises the ability network messages into buffers and back: a client's ability request, a
 * snapshot of one ability instance's state, and one ray event with its two end points. Each record
 * pairs a type id in the "arcana" namespace with a stream codec. That codec writes the fields in a
 * fixed order and reads them back in the same order, with the same string caps. Any field added,
 * removed or reordered must change the writer and the reader together. The two private vector
 * helpers give the ray its three-double encoding for both points.
 */
package dev.arcana.network;

import dev.arcana.ability.api.AbilityDefinition;
import dev.arcana.ability.api.AbilityState;
import dev.arcana.animation.api.AnimationDefinition;
import dev.arcana.animation.api.RootMotionMode;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

/** Network payloads for ability requests, ability state and ray events. */
public final class AbilityPackets {
    /**
     * Encoded with writeEnum, which sends the constant's ordinal, so reordering these constants
     * changes what existing messages mean.
     */
    public enum RequestKind { CAST, CANCEL, SPEED, STATUS }

    private AbilityPackets() {}

    /**
     * Every field is written whatever the kind, so a cancel or status request still carries an
     * ability id, an instance and a speed.
     */
    public record Request(RequestKind kind, String ability, UUID instance, float speed)
            implements CustomPacketPayload {
        public static final Type<Request> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("arcana", "ability_request"));
        /**
         * The wire order is kind, ability id (at most 256 chars), instance and speed, and the
         * reader follows the same order. A string over its cap fails to encode instead of being
         * cut.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Request> CODEC = StreamCodec.of((b, value) -> {
            b.writeEnum(value.kind); b.writeUtf(value.ability, 256);
            b.writeUUID(value.instance); b.writeFloat(value.speed);
        }, b -> new Request(b.readEnum(RequestKind.class), b.readUtf(256), b.readUUID(), b.readFloat()));
        @Override public Type<Request> type() { return TYPE; }
    }

    /**
     * The nested animation and presentation values travel as flat strings and flags, and are
     * rebuilt into new objects on read.
     */
    public record State(UUID caster, int entityId, UUID instance, long revision, long serverTick,
                        float animationTick, float speed, AbilityState state, String ability,
                        AnimationDefinition animation, AbilityDefinition.Presentation visuals, RootMotionMode rootMotion,
                        float chargeTick, float releaseTick, float duration, int tier,
                        boolean opening) implements CustomPacketPayload {
        public static final Type<State> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("arcana", "ability_state"));
        public static final StreamCodec<RegistryFriendlyByteBuf, State> CODEC = StreamCodec.of(
                (buffer, value) -> value.write(buffer), State::read);
        @Override public Type<State> type() { return TYPE; }

        /**
         * Entity id and revision are varints, while the server tick is a fixed eight-byte long.
         * Only the marker string is capped at 128, and read mirrors that cap.
         */
        private void write(RegistryFriendlyByteBuf b) {
            b.writeUUID(caster); b.writeVarInt(entityId); b.writeUUID(instance);
            b.writeVarLong(revision); b.writeLong(serverTick); b.writeFloat(animationTick);
            b.writeFloat(speed); b.writeEnum(state); b.writeUtf(ability, 256);
            b.writeUtf(animation.id(), 256); b.writeUtf(animation.firstPersonAnimation(), 256);
            b.writeUtf(animation.thirdPersonAnimation(), 256); b.writeUtf(visuals.chargeEvent(), 256);
            b.writeUtf(visuals.charge(), 256); b.writeUtf(visuals.marker(), 128);
            b.writeUtf(visuals.beam(), 256); b.writeUtf(visuals.impact(), 256);
            b.writeUtf(visuals.releaseSound(), 256); b.writeBoolean(visuals.loopAnimation());
            b.writeUtf(visuals.opening(), 256); b.writeEnum(rootMotion);
            b.writeFloat(chargeTick); b.writeFloat(releaseTick); b.writeFloat(duration);
            b.writeVarInt(tier); b.writeBoolean(opening);
        }

        /**
         * Java evaluates arguments left to right, so the order of these constructor arguments is
         * the wire order. The animation is rebuilt from id, first-person and third-person names.
         * The presentation is rebuilt from chargeEvent, charge, marker, beam, impact,
         * releaseSound, loopAnimation and opening, which matches write.
         */
        private static State read(RegistryFriendlyByteBuf b) {
            return new State(b.readUUID(), b.readVarInt(), b.readUUID(), b.readVarLong(),
                    b.readLong(), b.readFloat(), b.readFloat(), b.readEnum(AbilityState.class),
                    b.readUtf(256), new AnimationDefinition(b.readUtf(256), b.readUtf(256), b.readUtf(256)),
                    new AbilityDefinition.Presentation(b.readUtf(256), b.readUtf(256), b.readUtf(128), b.readUtf(256),
                            b.readUtf(256), b.readUtf(256), b.readBoolean(), b.readUtf(256)),
                    b.readEnum(RootMotionMode.class), b.readFloat(), b.readFloat(), b.readFloat(),
                    b.readVarInt(), b.readBoolean());
        }
    }

    public record Ray(UUID caster, UUID instance, int eventIndex, Vec3 origin, Vec3 end,
                      boolean hit, String marker, String beam, String impact, String sound)
            implements CustomPacketPayload {
        public static final Type<Ray> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("arcana", "ability_ray"));
        /**
         * The order is caster, instance, event index, origin, end, hit flag and then four strings.
         * Each vector costs 24 bytes.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Ray> CODEC = StreamCodec.of(
                (b, value) -> {
                    b.writeUUID(value.caster); b.writeUUID(value.instance);
                    b.writeVarInt(value.eventIndex); vector(b, value.origin); vector(b, value.end);
                    b.writeBoolean(value.hit); b.writeUtf(value.marker, 128);
                    b.writeUtf(value.beam, 256); b.writeUtf(value.impact, 256);
                    b.writeUtf(value.sound, 256);
                },
                b -> new Ray(b.readUUID(), b.readUUID(), b.readVarInt(), vector(b), vector(b),
                        b.readBoolean(), b.readUtf(128), b.readUtf(256), b.readUtf(256), b.readUtf(256)));
        @Override public Type<Ray> type() { return TYPE; }
    }

    /**
     * Sends x, y and z as full doubles, with no rounding.
     */
    private static void vector(RegistryFriendlyByteBuf b, Vec3 value) {
        b.writeDouble(value.x); b.writeDouble(value.y); b.writeDouble(value.z);
    }

    private static Vec3 vector(RegistryFriendlyByteBuf b) {
        return new Vec3(b.readDouble(), b.readDouble(), b.readDouble());
    }
}
