package dev.arcana.magic.cosmos;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

/**
 * Tracks per-player "torn" windows, each ending at an overworld game time, and whether the player
 * wears the {@link CosmosContent#HELM}.
 *
 * <p>The deadlines are kept in memory only; they are cleared on logout, respawn and server stop.</p>
 */
@EventBusSubscriber(modid = "arcana")
public final class VoidDiver {

    private static final Map<UUID, Long> TORN = new HashMap<>();

    private VoidDiver() {}

    /** True when the player wears the helm in the head slot. */
    public static boolean helmed(ServerPlayer player) {
        return player.getItemBySlot(EquipmentSlot.HEAD).is(CosmosContent.HELM);
    }

    /** Shared reference for every clock: the overworld holds the day. */
    private static long now(ServerPlayer player) {
        // Deadlines use overworld time so a window keeps the same length when the player changes
        // dimension, since each level keeps its own game time.
        return player.server.overworld().getGameTime();
    }

    /** True while the window is open. */
    public static boolean torn(ServerPlayer player) {
        Long until = TORN.get(player.getUUID());
        if (until == null) {
            return false;
        }
        // The deadline itself is excluded, and an expired entry is removed lazily on the first
        // check after it passes.
        if (now(player) < until) {
            return true;
        }
        TORN.remove(player.getUUID());
        return false;
    }

    /** Ticks left, for whoever needs to say so. */
    public static int tornTicks(ServerPlayer player) {
        // torn() is called before reading the map because it may remove an expired entry, which
        // would make get return null.
        return torn(player) ? (int) (TORN.get(player.getUUID()) - now(player)) : 0;
    }

    /**
     * Opens (or extends) the window. An existing window keeps the later of the two deadlines.
     */
    public static void tear(ServerPlayer player, int ticks) {
        long until = now(player) + ticks;
        // A shorter tear never cuts an open window short. A 100-tick window with 80 ticks left,
        // torn again for 40, keeps its 80.
        TORN.merge(player.getUUID(), until, Math::max);
        player.displayClientMessage(Component.translatable("arcana.void_ray.torn",
                Math.round(ticks / 20f)), true);
    }

    // -------------------------------------------------------------- lifecycle

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Windows do not survive a logout, so a player who reconnects starts clear.
        TORN.remove(event.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void died(PlayerEvent.PlayerRespawnEvent event) {
        // The clock does not follow a respawn.
        TORN.remove(event.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        TORN.clear();
    }
}
