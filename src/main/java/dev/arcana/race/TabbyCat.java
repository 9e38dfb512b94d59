package dev.arcana.race;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

/** The tabby cat's roll: a purr heard nearby and a roll animation shown to the player and their observers. */
@EventBusSubscriber(modid = "arcana")
public final class TabbyCat {
    private TabbyCat() {
    }

    /** Length of the roll animation in ticks. */
    public static final int ROLL_TICKS = 26;

    /** Minimum ticks between two rolls of the same player. */
    public static final int COOLDOWN = 36;

    private static final Map<UUID, Integer> rolled = new HashMap<>();

    /** A rolling player's entity id, sent to the player and everyone tracking them. */
    public record Roll(int entity) implements CustomPacketPayload {
        /**
         * Client and server must register this same id for the payload to be matched.
         */
        public static final Type<Roll> TYPE =
                new Type<>(ResourceLocation.fromNamespaceAndPath("arcana", "tabby_roll"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Roll> CODEC =
                StreamCodec.of((b, v) -> b.writeVarInt(v.entity),
                        b -> new Roll(b.readVarInt()));

        public Roll {
            // Entity ids are never negative, so a negative value is rejected while decoding as
            // well as on construction.
            if (entity < 0) {
                throw new IllegalArgumentException("Invalid tabby roll");
            }
        }

        @Override
        public Type<Roll> type() {
            return TYPE;
        }
    }

    /** The client's handler for received rolls; invoked on the client's main thread. */
    private static Consumer<Roll> receiver = r -> {
    };

    public static void receiver(Consumer<Roll> assign) {
        // A null handler is refused here so the packet handler never has to check for one.
        receiver = Objects.requireNonNull(assign);
    }

    /**
     * Sleeping or riding players cannot roll; a refused attempt does not touch the cooldown.
     */
    static void roll(ServerPlayer player) {
        if (player.isSleeping() || player.isPassenger()) {
            return;
        }
        int now = player.server.getTickCount();
        Integer last = rolled.get(player.getUUID());
        // The cooldown of 36 ticks is longer than the 26-tick animation, so a new roll never
        // starts while the last one is still playing.
        if (last != null && now - last < COOLDOWN) {
            return;
        }
        rolled.put(player.getUUID(), now);
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(player, new Roll(player.getId()));

        // Played for everyone nearby.
        RandomSource roll = player.getRandom();
        player.serverLevel().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.CAT_PURR, SoundSource.PLAYERS, 1.2F, 0.95F + roll.nextFloat() * 0.15F);
    }

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        event.registrar("1")
                .playToClient(Roll.TYPE, Roll.CODEC,
                        (value, context) -> context.enqueueWork(
                                () -> receiver.accept(value)));
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        rolled.remove(event.getEntity().getUUID());
    }

    /** Cooldowns key on a new world's tick clock; carrying them across a restart would silence someone for real time. */
    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        rolled.clear();
    }
}
