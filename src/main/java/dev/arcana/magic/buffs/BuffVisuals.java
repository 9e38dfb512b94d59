/*
 * Sends a visual Burst for an applied buff and plays its sound. On the server, applied maps a buff
 * id to kind 0..5 and sends a Burst to players tracking the target and to the target itself. It
 * then plays that kind's sound at the caster at most once per caster per overworld tick, so a
 * multi-target cast does not stack sounds. On the client, payloads registered under version "1"
 * are passed on the main thread to whatever consumer clientReceiver installed. Per-caster sound
 * stamps are dropped on logout and cleared when the server stops.
 */
package dev.arcana.magic.buffs;

import dev.arcana.magic.server.MagicSounds;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

@EventBusSubscriber(modid = "arcana")
public final class BuffVisuals {
    private static final Map<UUID, SoundStamp> sounds = new HashMap<>();
    /**
     * Does nothing until clientReceiver replaces it.
     */
    private static Consumer<Burst> receiver = value -> {};

    private BuffVisuals() {}

    public static void clientReceiver(Consumer<Burst> value) {
        receiver = value;
    }

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        // enqueueWork moves handling off the network thread before the receiver runs.
        event.registrar("1").playToClient(Burst.TYPE, Burst.CODEC,
                (payload, context) -> context.enqueueWork(() -> receiver.accept(payload)));
    }

    public static void applied(ServerPlayer caster, LivingEntity target, String id, int tier) {
        int index = switch (id) {
            case BuffBalance.STRENGTH -> 0;
            case BuffBalance.DEFENSE -> 1;
            case BuffBalance.MAGICULE -> 2;
            case "arcana:water_walk" -> 3;
            case "arcana:water_breathing" -> 4;
            case "arcana:feather_fall" -> 5;
            default -> -1;
        };
        // Sends and plays nothing for an unknown id, a dead or removed target, or a target in a
        // different level from the caster.
        if (index < 0 || !target.isAlive() || target.isRemoved()
                || target.level() != caster.level()) return;
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(target,
                new Burst(target.level().dimension().location(), target.getUUID(), target.getId(),
                        index, Math.clamp(tier, 0, 2)));

        // Play each kind's sound at most once per caster and tick.
        long tick = caster.server.overworld().getGameTime();
        SoundStamp stamp = sounds.get(caster.getUUID());
        // A stamp from an earlier tick counts as nothing played. Each kind is one bit, so strength
        // then defense in the same tick leaves kinds as 0b011.
        int played = stamp == null || stamp.tick != tick ? 0 : stamp.kinds;
        // This kind has already sounded for this caster in this tick.
        if ((played & (1 << index)) != 0) return;
        sounds.put(caster.getUUID(), new SoundStamp(tick, played | (1 << index)));
        ServerLevel level = caster.serverLevel();
        switch (index) {
            case 0 -> {
                level.playSound(null, caster.blockPosition(), SoundEvents.ANVIL_LAND, SoundSource.PLAYERS,
                        0.16f, 1.7f);
                level.playSound(null, caster.blockPosition(), SoundEvents.ENCHANTMENT_TABLE_USE,
                        SoundSource.PLAYERS, 0.50f, 1.2f);
            }
            case 1 -> {
                level.playSound(null, caster.blockPosition(), SoundEvents.SHIELD_BLOCK,
                        SoundSource.PLAYERS, 0.30f, 1.25f);
                level.playSound(null, caster.blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME,
                        SoundSource.PLAYERS, 0.65f, 1.35f);
            }
            case 2 -> {
                level.playSound(null, caster.blockPosition(), SoundEvents.BEACON_POWER_SELECT,
                        SoundSource.PLAYERS, 0.40f, 1.4f);
                level.playSound(null, caster.blockPosition(), SoundEvents.AMETHYST_BLOCK_RESONATE,
                        SoundSource.PLAYERS, 0.55f, 0.9f);
            }
            // The three utility buffs use named sounds through MagicSounds instead of vanilla
            // pairs.
            case 3, 4, 5 -> MagicSounds.at(caster,
                    index == 5 ? "feather_fall_apply" : index == 3 ? "water_walk_apply" : "water_breathing_apply");
        }
    }

    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        sounds.remove(event.getEntity().getUUID());
    }

    @SubscribeEvent public static void stopped(ServerStoppedEvent event) {
        sounds.clear();
    }

    /**
     * Holds the overworld tick and a bitmask of the kinds already played in it.
     */
    private record SoundStamp(long tick, int kinds) {}

    public record Burst(ResourceLocation dimension, UUID target, int entityId, int kind, int tier)
            implements CustomPacketPayload {
        public static final Type<Burst> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("arcana",
                "blessing_burst"));
        /**
         * Kind and tier travel as single bytes and are read back unsigned as 0..255; the
         * constructor then rejects anything out of range.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Burst> CODEC = StreamCodec.of((buffer, value) -> {
            buffer.writeResourceLocation(value.dimension);
            buffer.writeUUID(value.target);
            buffer.writeVarInt(value.entityId);
            buffer.writeByte(value.kind);
            buffer.writeByte(value.tier);
        }, buffer -> new Burst(buffer.readResourceLocation(), buffer.readUUID(), buffer.readVarInt(),
                buffer.readUnsignedByte(), buffer.readUnsignedByte()));

        public Burst {
            // The check runs both when the server builds a payload and when the client decodes
            // one, so a malformed packet fails as soon as it is decoded.
            if (dimension == null || target == null || entityId < 0 || kind < 0 || kind > 5 || tier < 0 || tier > 2)
                throw new IllegalArgumentException("Invalid blessing visual payload");
        }

        @Override public Type<Burst> type() {
            return TYPE;
        }
    }
}
