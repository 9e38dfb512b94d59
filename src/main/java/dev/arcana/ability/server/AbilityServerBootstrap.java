/*
 * Connects the ability system to server lifecycle and player events. On reload it prepares the
 * manager and registers the catalog. Each server tick, stop, logout, respawn, tracking start and
 * positive-damage event is passed on to the shared AbilityManager inside a Guard wrapper.
 */
package dev.arcana.ability.server;

import dev.arcana.ability.data.AbilityCatalog;
import dev.arcana.text.ArcanaText;
import dev.arcana.util.Guard;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.AddReloadListenerEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "arcana")
public final class AbilityServerBootstrap {
    @SubscribeEvent
    public static void reload(AddReloadListenerEvent event) {
        // Set up the manager's event routes before the catalog listener is registered.
        AbilityManager.INSTANCE.events();
        // Registered at each data reload, after the manager's events() call above.
        event.addListener(AbilityCatalog.INSTANCE);
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        // Runs once per server tick, after the tick's main work, because it listens to the Post
        // phase.
        Guard.always("Abilities", () -> AbilityManager.INSTANCE.tick(event.getServer()));
    }

    @SubscribeEvent
    public static void stop(ServerStoppingEvent event) {
        Guard.always("Abilities", () -> AbilityManager.INSTANCE.clear("Server stopping"));
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        Guard.always("Abilities", () -> {
            if (event.getEntity() instanceof ServerPlayer player) AbilityManager.INSTANCE.logout(player);
        });
    }

    @SubscribeEvent
    public static void clone(PlayerEvent.Clone event) {
        Guard.always("Abilities", () -> {
            if (event.getEntity() instanceof ServerPlayer player) {
                // Copies the "arcana_resources" compound from the old player entity to the new
                // one, for example on respawn. A missing compound is read as an empty one.
                player.getPersistentData().put("arcana_resources",
                        event.getOriginal().getPersistentData().getCompound("arcana_resources").copy());
                if (event.getOriginal() instanceof ServerPlayer original) {
                    // Any cast still tied to the old entity is cancelled with a respawn message.
                    AbilityManager.INSTANCE.cancel(original, ArcanaText.tr("arcana.ability.cancelled.respawned"));
                }
            }
        });
    }

    @SubscribeEvent
    public static void track(PlayerEvent.StartTracking event) {
        Guard.run("Abilities (tracking)", () -> {
            if (event.getEntity() instanceof ServerPlayer observer) {
                // Tells the manager that this observer can now see the target, passing only the
                // target's UUID.
                AbilityManager.INSTANCE.tracking(observer, event.getTarget().getUUID());
            }
        });
    }

    @SubscribeEvent
    public static void damage(LivingDamageEvent.Post event) {
        Guard.run("Abilities (interrupts)", () -> {
            // Only damage that is still above zero after modifiers, taken by a server player,
            // counts as an interrupt.
            if (event.getNewDamage() > 0f
                    && event.getEntity() instanceof ServerPlayer player) {
                AbilityManager.INSTANCE.damaged(player);
            }
        });
    }
}
