/*
 * Registers Genesis's release handler with the ability manager during common setup, and re-sends
 * the dawns to a player on login and on every dimension change, both of which route through
 * arrived.
 */
package dev.arcana.magic.rebirth.genesis;

import dev.arcana.ability.server.AbilityManager;
import dev.arcana.util.Guard;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * Wires Genesis into the server.
 */
@EventBusSubscriber(modid = "arcana")
public final class GenesisContent {

    private GenesisContent() {
    }

    @SubscribeEvent
    public static void setup(FMLCommonSetupEvent event) {
        // enqueueWork defers the registration to the main thread after parallel mod setup, so the
        // ability manager's event table is not written concurrently.
        event.enqueueWork(() -> AbilityManager.INSTANCE.events().register(GenesisBalance.ABILITY, Genesis::release));
    }

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        arrived(event.getEntity());
    }

    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        arrived(event.getEntity());
    }

    /** Syncs the dawns to a player who joins or changes dimension. */
    private static void arrived(Player entity) {
        // Players that are not ServerPlayer instances are skipped, because the dawn sync needs a
        // ServerPlayer.
        if (entity instanceof ServerPlayer player) {
            Guard.always("Genesis (dawn)", player, () -> GenesisDawns.sync(player));
        }
    }
}
