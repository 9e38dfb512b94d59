/*
 * Runs a passive spell whose only effect is to broadcast an on/off state carrying the player's
 * soul colour. The passive hooks send that state to the player and to everyone tracking them on
 * enable, every 20 ticks while the passive runs, and once more as inactive on disable. A player
 * who starts tracking someone with the passive gets the state straight away. Client-side, incoming
 * states go to whatever receiver was installed through client. The file also registers the spell's
 * tome item and three sounds, and adds the tome to a creative tab.
 */
package dev.arcana.magic.fountain;

import dev.arcana.magic.data.MagicCatalog;
import dev.arcana.magic.server.MagicContent;
import dev.arcana.magic.server.MagicServer;
import dev.arcana.magic.server.MagicSounds;
import dev.arcana.magic.server.PassiveHooks;
import dev.arcana.util.Guard;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

@EventBusSubscriber(modid = "arcana")
public final class Fountain {
    public static final String SPELL = "arcana:fountain";
    /**
     * No-op until a receiver is installed, so states that arrive earlier are dropped.
     */
    private static Consumer<State> client = state -> { };

    private Fountain() {}

    public static void client(Consumer<State> receiver) { client = receiver; }

    /**
     * The colour is masked to 24 bits, so it always passes State's range check even when higher
     * bits are set.
     */
    private static State state(ServerPlayer player, boolean active) {
        return new State(player.getUUID(), player.level().dimension().location(), active,
            MagicServer.INSTANCE.profile(player).soulColor & 0xffffff);
    }

    private static void publish(ServerPlayer player, boolean active) {
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(player, state(player, active));
    }

    public static final PassiveHooks HOOKS = new PassiveHooks() {
        @Override public void enable(ServerPlayer player, MagicCatalog.Spell spell) {
            publish(player, true);
            MagicSounds.at(player, "fountain_on");
        }

        @Override public boolean tick(ServerPlayer player) {
            // Rebroadcasts the active state every 20 ticks while the passive runs.
            if (player.tickCount % 20 == 0) publish(player, true);
            return true;
        }

        @Override public void disable(ServerPlayer player, boolean recoil, boolean quiet) {
            // The off state is sent in every case; quiet only mutes the sound.
            publish(player, false);
            if (!quiet) MagicSounds.at(player, "fountain_off");
        }
    };

    @SubscribeEvent public static void packets(RegisterPayloadHandlersEvent event) {
        // Uses protocol version "1". Each payload is handled on the main thread and run through
        // Guard.run under the label Fountain client.
        event.registrar("1").playToClient(State.TYPE, State.CODEC,
            (payload, context) -> context.enqueueWork(
                () -> Guard.run("Fountain client", () -> client.accept(payload))));
    }

    @SubscribeEvent public static void tracking(PlayerEvent.StartTracking event) {
        // Sent only when both entities are server players and the target has this passive enabled.
        if (event.getEntity() instanceof ServerPlayer viewer && event.getTarget() instanceof
            ServerPlayer target && MagicServer.INSTANCE.profile(target).passives.contains(SPELL))
            PacketDistributor.sendToPlayer(viewer, state(target, true));
    }

    @SubscribeEvent public static void register(RegisterEvent event) {
        event.register(Registries.ITEM, helper -> helper.register(MagicContent.id("tome_fountain"),
            new MagicContent.TomeItem(SPELL)));
        event.register(Registries.SOUND_EVENT, helper -> {
            for (String name : List.of("fountain_on", "fountain_off", "fountain_flow")) {
                ResourceLocation id = MagicContent.id(name);
                // Each sound uses its registry id as its event location, with variable range.
                helper.register(id, SoundEvent.createVariableRangeEvent(id));
            }
        });
    }

    @SubscribeEvent public static void creative(BuildCreativeModeTabContentsEvent event) {
        // Adds the tome only to the tab whose id is arcana:arcana.
        if (event.getTabKey().location().equals(MagicContent.id("arcana")))
            event.accept(BuiltInRegistries.ITEM.get(MagicContent.id("tome_fountain")));
    }

    /**
     * Reports whether the passive is on, alongside a fixed cosmetic flag of true.
     */
    public static Map<String, Object> debug(ServerPlayer player) {
        return Map.of("active", MagicServer.INSTANCE.profile(player).passives.contains(SPELL),
            "cosmetic", true);
    }

    /**
     * Network payload. The codec writes UUID, dimension, active flag and colour in that order and
     * reads them back in the same order.
     */
    public record State(UUID player, ResourceLocation dimension, boolean active, int color)
        implements CustomPacketPayload {
        public static final Type<State> TYPE =
            new Type<>(MagicContent.id("fountain_state"));
        public static final StreamCodec<RegistryFriendlyByteBuf, State> CODEC =
            StreamCodec.of((buf, state) -> {
                    buf.writeUUID(state.player); buf.writeResourceLocation(state.dimension);
                    buf.writeBoolean(state.active); buf.writeInt(state.color); },
                buf -> new State(buf.readUUID(), buf.readResourceLocation(),
                    buf.readBoolean(), buf.readInt()));
        /**
         * Rejects null ids and colours outside 0 to 0xffffff, both when the server builds a state
         * and when one is decoded.
         */
        public State {
            if (player == null || dimension == null || color < 0 || color > 0xffffff)
                throw new IllegalArgumentException("Invalid Fountain state");
        }
        @Override public Type<State> type() { return TYPE; }
    }
}
