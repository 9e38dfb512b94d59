/*
 * Mirrors the rank value the server sends for each player and sorts player-list entries by it.
 * TabRank packets arrive through receive, where a negative rank deletes the entry. rank reads back
 * 0 for anyone unknown, and logout empties the map so no ranks carry into the next connection.
 * ORDER puts higher ranks first, because reversed applies only to the rank key, then sorts by name
 * ignoring case, then by UUID.
 */
package dev.arcana.magic.titles.client;

import dev.arcana.magic.network.MagicPackets;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.multiplayer.PlayerInfo;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;

/**
 * Subscribed on the client side only, so logout is registered without any manual bus call.
 */
@EventBusSubscriber(modid = "arcana", value = Dist.CLIENT)
public final class TitlesClient {
    private static final Map<UUID, Integer> RANKS = new HashMap<>();
    /** Server-mirrored ladder plus the ordinary player-list name and UUID tie-breakers. */
    public static final Comparator<PlayerInfo> ORDER = Comparator
            .comparingInt((PlayerInfo i) -> rank(i.getProfile().getId()))
            .reversed()
            .thenComparing(i -> i.getProfile().getName(), String.CASE_INSENSITIVE_ORDER)
            .thenComparing(i -> i.getProfile().getId());

    private TitlesClient() {}

    public static int rank(UUID player) {
        return RANKS.getOrDefault(player, 0);
    }

    public static void receive(MagicPackets.TabRank packet) {
        if (packet.rank() < 0) {
            RANKS.remove(packet.player());
        } else {
            RANKS.put(packet.player(), packet.rank());
        }
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        RANKS.clear();
    }
}
