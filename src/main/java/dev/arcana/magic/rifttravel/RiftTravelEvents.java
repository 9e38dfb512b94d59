/*
 * Connects Rift Travel to server and player events. It registers the tear ability handler,
 * advances plans, passages and gates each server tick, and lets passages cancel incoming damage.
 * On death, dimension change, logout and server stop it ends or settles the player's passage,
 * closes the gates they own and forgets their RiftTravel state. Each teardown step runs through
 * always, so a failing step is reported and the next still runs. Clone copies the persisted
 * compound to the new player entity so marks and settings carry over.
 */
package dev.arcana.magic.rifttravel;

import dev.arcana.ability.server.AbilityManager;
import dev.arcana.util.Guard;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.event.entity.EntityTeleportEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** Binds standing plans and passages to sessions, abilities and containment. */
@EventBusSubscriber(modid = "arcana")
public final class RiftTravelEvents {

    private RiftTravelEvents() {
    }

    @SubscribeEvent
    public static void setup(FMLCommonSetupEvent event) {
        // enqueueWork defers the registration to the main thread after parallel setup.
        event.enqueueWork(() -> AbilityManager.INSTANCE.events()
                .register("arcana:rift_travel_tear", RiftTravel::tear));
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        // The overworld game time serves as the single clock passed to every tick handler,
        // whatever dimension a player is in.
        long now = server.overworld().getGameTime();
        RiftTravel.tickPlans(server, now);
        RiftPassages.tick(server, now);
        RiftGates.tick(server, now);
        RiftPassages.recoverPending(server, now);
    }

    /**
     * HIGHEST priority lets passage immunity cancel the damage before lower-priority listeners act
     * on it.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void hurt(LivingIncomingDamageEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Either the immunity check or the recent-record check can cancel the incoming damage.
        Guard.rule("Rift Travel (rules)", () -> {
            if (RiftPassages.immune(player, event.getSource())) event.setCanceled(true);
        }, () -> {
            if (RiftPassages.recentRecord(player, event.getSource())) event.setCanceled(true);
        });
    }

    @SubscribeEvent
    public static void damaged(LivingDamageEvent.Post event) {
        // The negated comparison also skips a NaN damage amount, not just zero.
        if (!(event.getEntity() instanceof ServerPlayer player) || !(event.getNewDamage() > 0.0F)) return;
        Guard.run("Rift Travel", player, () -> RiftTravel.damaged(player));
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void died(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // The passage ends as DIED before the owner's gates close and their RiftTravel state is
        // forgotten.
        always(player, () -> RiftPassages.end(player, RiftPassages.Ending.DIED));
        always(player, () -> RiftGates.closeOwnedBy(player.getUUID()));
        always(player, () -> RiftTravel.forget(player));
    }

    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        always(player, () -> RiftPassages.end(player, RiftPassages.Ending.MOVED));
        always(player, () -> RiftGates.closeOwnedBy(player.getUUID()));
        always(player, () -> RiftTravel.forget(player));
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void teleported(EntityTeleportEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // The passage's own transit may teleport; any other teleport ends an
        // active passage.
        if (!RiftPassages.transiting(player.getUUID()) && RiftPassages.active(player)) {
            always(player, () -> RiftPassages.end(player, RiftPassages.Ending.MOVED));
        }
    }

    @SubscribeEvent
    public static void tracking(PlayerEvent.StartTracking event) {
        if (event.getEntity() instanceof ServerPlayer viewer) {
            Guard.always("Rift Travel (passage)", viewer,
                    () -> RiftPassages.tracking(viewer, event.getTarget()));
        }
    }

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            always(player, () -> RiftPassages.login(player));
        }
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Logout settles the passage instead of ending it; the same settle runs for each online
        // player when the server stops.
        always(player, () -> RiftPassages.settle(player));
        always(player, () -> RiftGates.closeOwnedBy(player.getUUID()));
        always(player, () -> RiftTravel.forget(player));
    }

    @SubscribeEvent
    public static void stopping(ServerStoppingEvent event) {
        for (ServerPlayer player : event.getServer().getPlayerList().getPlayers()) {
            always(player, () -> RiftPassages.settle(player));
            always(player, () -> RiftGates.closeOwnedBy(player.getUUID()));
            always(player, () -> RiftTravel.forget(player));
        }
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        // These steps clear static state rather than one player's, so no player is given for
        // reporting.
        always(null, RiftTravel::clear);
        always(null, RiftPassages::clear);
        always(null, RiftGates::clear);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void cloned(PlayerEvent.Clone event) {
        // Both the old and the new entity must be server players, otherwise nothing is copied.
        if (!(event.getOriginal() instanceof ServerPlayer old)
                || !(event.getEntity() instanceof ServerPlayer player)) return;
        always(player, () -> {
            CompoundTag saved = old.getPersistentData();
            // The compound is copied so the new entity does not share one tag with the discarded
            // one.
            if (saved.contains("arcana_rift_travel")) {
                player.getPersistentData().put("arcana_rift_travel",
                        saved.getCompound("arcana_rift_travel").copy());
            }
        });
    }

    private static void always(ServerPlayer player, Runnable step) {
        try {
            step.run();
        } catch (Throwable failure) {
            try {
                Guard.recovered("Rift Travel (passage)", failure, player);
            } catch (Throwable ignored) {
                // A failed report must not stop the remaining steps.
            }
        }
    }
}
