/*
 * Connects the magic systems to server-side NeoForge events. Each static handler forwards its
 * event to classes such as MagicServer, WildShape, SummonAction, WaterBubble and ArcanaTornado,
 * and wraps the work in a labelled Guard call. Guard gets the running server when the server is
 * about to start and loses it once the server has stopped. Summoned mobs are recognised by an
 * arcana_owner UUID in their persistent data, which drives the despawn, damage, drop and
 * experience rules. When a player is cloned without dying, magic state is copied across, and
 * stopping the server tears down tornadoes, player sessions, water bubbles and MagicServer state
 * in that order.
 */
package dev.arcana.magic.server;

import dev.arcana.magic.blockmimic.BlockMimic;
import dev.arcana.magic.data.MagicCatalog;
import dev.arcana.magic.data.MobExistence;
import dev.arcana.magic.eyes.NewEyePowers;
import dev.arcana.util.Guard;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.AddReloadListenerEvent;
import net.neoforged.neoforge.event.OnDatapackSyncEvent;
import net.neoforged.neoforge.event.ServerChatEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityMountEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingExperienceDropEvent;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.MobDespawnEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.ChunkDataEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/** Platform-side magic bindings: lifecycle, persistence, combat and chat. */
@EventBusSubscriber(modid = "arcana")
public final class MagicBootstrap {

    @SubscribeEvent
    public static void chat(ServerChatEvent event) {
        // The player and the raw text are read now because the spell work is queued onto the
        // server thread and runs after this event has returned.
        ServerPlayer player = event.getPlayer();
        String words = event.getRawText();
        // With no server there is nowhere to queue the work, so the message gets no spell handling
        // at all.
        if (player.getServer() == null) return;
        player.getServer().execute(() -> Guard.run("Spoken spells", player, () -> {
            // The player may have left between queueing and running, and a departed player is
            // skipped.
            if (!player.hasDisconnected()) MagicServer.INSTANCE.chat(player, words);
        }));
    }

    @SubscribeEvent
    public static void reload(AddReloadListenerEvent event) {
        // Both singletons join the datapack reload pipeline, so they are rebuilt whenever data
        // packs reload.
        event.addListener(MagicCatalog.INSTANCE);
        event.addListener(MobExistence.INSTANCE);
    }

    @SubscribeEvent
    public static void syncData(OnDatapackSyncEvent event) {
        Guard.always("Magic (data sync)", () -> {
            // A null player means the sync goes to every player after a reload, so the mob data is
            // refreshed against the server first.
            if (event.getPlayer() == null) MobExistence.INSTANCE.refresh(event.getPlayerList().getServer());
            // A single player being synced (for example on join) gets a full sync, while a reload
            // instead calls reload for each online player.
            if (event.getPlayer() != null) MagicServer.INSTANCE.sync(event.getPlayer(), true);
            else for (ServerPlayer player : event.getPlayerList().getPlayers())
                MagicServer.INSTANCE.reload(player);
        });
    }

    @SubscribeEvent
    public static void tickEnd(ServerTickEvent.Post event) {
        // Tornado watching runs after the tick, while the Pre handler below runs magic and
        // water-bubble logic before it.
        Guard.always("Tornado", () -> ArcanaTornado.watch(event.getServer()));
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Pre event) {
        Guard.always("Magic", () -> MagicServer.INSTANCE.tick(event.getServer()));
        Guard.always("Water Bubble (world)", () -> WaterBubble.tick(event.getServer()));
    }

    @SubscribeEvent
    public static void started(ServerStartedEvent event) {
        Guard.always("Water Bubble (restoring)", () -> WaterBubble.recover(event.getServer()));
    }

    @SubscribeEvent
    public static void starting(ServerAboutToStartEvent event) {
        // Guard state is reset before the new server is stored, so nothing carries over from an
        // earlier server run in the same process.
        Guard.reset();
        Guard.server(event.getServer());
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        Guard.server(null);
    }

    @SubscribeEvent
    public static void chunkSaved(ChunkDataEvent.Save event) {
        Guard.always("Water Bubble (saving)", () -> WaterBubble.chunkSaved(event));
    }

    @SubscribeEvent
    public static void fall(LivingFallEvent event) {
        if (event.getEntity() instanceof ServerPlayer p)
            Guard.rule("Wind Flight (landing)", () -> {
                // The first block cancels the fall only when WindFlight spares it, and the second
                // block handed to Guard.rule cancels the fall without asking WindFlight.
                if (WindFlight.sparedFall(p)) event.setCanceled(true);
            }, () -> event.setCanceled(true));
    }

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        Guard.always("Magic (joining)", () -> {
            if (event.getEntity() instanceof ServerPlayer p) MagicServer.INSTANCE.login(p);
        });
    }
    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        Guard.always("Magic (leaving)", () -> {
            if (event.getEntity() instanceof ServerPlayer p) MagicServer.INSTANCE.leave(p);
        });
    }

    @SubscribeEvent
    public static void clone(PlayerEvent.Clone event) {
        Guard.always("Magic (respawning)", () -> {
            if (event.getOriginal() instanceof ServerPlayer old
                    && event.getEntity() instanceof ServerPlayer p) {
                // A clone that is not a death (such as leaving the End) keeps the same session, so
                // the magic state is copied field by field and the death path below is skipped.
                if (!event.isWasDeath()) {
                    // The profile is saved onto the old player before the keys are copied, so the
                    // loop sees its current values.
                    MagicServer.INSTANCE.profile(old).save(old);
                    // Only keys starting with arcana_ or arcana: are copied, and each tag is
                    // copied so the two player objects never share one tag.
                    for (String key : old.getPersistentData().getAllKeys())
                        if (key.startsWith("arcana_") || key.startsWith("arcana:"))
                            p.getPersistentData().put(key, old.getPersistentData().get(key).copy());
                    p.getAttributes().assignAllValues(old.getAttributes());
                    p.setHealth(old.getHealth());
                    p.setAbsorptionAmount(old.getAbsorptionAmount());
                    p.setAirSupply(old.getAirSupply());
                    p.getAbilities().mayfly = old.getAbilities().mayfly;
                    p.getAbilities().flying = old.getAbilities().flying;
                    p.getAbilities().setFlyingSpeed(old.getAbilities().getFlyingSpeed());
                    ((Shapeshifter) p).arcana$form(((Shapeshifter) old).arcana$form());
                    ((Shapeshifter) p).arcana$charge(((Shapeshifter) old).arcana$charge());
                    ((Shapeshifter) p).arcana$disguise(((Shapeshifter) old).arcana$disguise().copy());
                    ((BlockMimic) p).arcana$mimic(((BlockMimic) old).arcana$mimic());
                    // Returning here means leave is never called for a non-death clone.
                    return;
                }
                // The finally block carries arcana_progression over even if the Wild Shape or
                // leave calls throw; getCompound yields an empty compound when the key is absent.
                try {
                    // Wild Shape sees the old player before MagicServer.leave tears its session
                    // down.
                    Guard.always("Wild Shape", p, () ->
                            WildShape.cloned(old, p, event.isWasDeath()));
                    Guard.always("Magic (leaving)", p, () -> MagicServer.INSTANCE.leave(old));
                } finally {
                    p.getPersistentData().put("arcana_progression",
                            old.getPersistentData().getCompound("arcana_progression").copy());
                }
            }
        });
    }

    @SubscribeEvent
    public static void respawn(PlayerEvent.PlayerRespawnEvent event) {
        Guard.always("Magic (respawning)", () -> {
            if (event.getEntity() instanceof ServerPlayer p) {
                // After the End credits the player is treated as moving from the End to its
                // current dimension, not as an ordinary respawn.
                if (event.isEndConquered())
                    MagicServer.INSTANCE.changedDimension(p,
                            Level.END, p.level().dimension());
                else {
                    MagicServer.INSTANCE.sync(p, true);
                    MagicServer.INSTANCE.presence(p);
                }
            }
        });
    }

    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        Guard.always("Magic (changing dimension)", () -> {
            if (event.getEntity() instanceof ServerPlayer p)
                MagicServer.INSTANCE.changedDimension(p, event.getFrom(), event.getTo());
        });
    }

    @SubscribeEvent
    public static void despawn(MobDespawnEvent event) {
        Guard.rule("Summons (rules)", () -> {
            // Owned summons are never despawned, so they persist until SummonAction itself removes
            // them.
            if (SummonAction.owned(event.getEntity()))
                event.setResult(MobDespawnEvent.Result.DENY);
        }, () -> {});
    }

    @SubscribeEvent
    public static void damage(LivingDamageEvent.Post event) {
        Guard.always("Magic (damage)", () -> {
            // Wild Shape is told about every hit, including ones reduced to zero, before the early
            // return below.
            if (event.getEntity() instanceof ServerPlayer p) WildShape.hurt(p, event.getSource());
            // Fully absorbed or blocked damage stops here, so no mastery, owner-hit or damaged
            // handling follows.
            if (event.getNewDamage() <= 0) return;
            // Drowning damage is excluded from the player's damaged notification.
            if (event.getEntity() instanceof ServerPlayer p
                    && !event.getSource().is(DamageTypes.DROWN))
                MagicServer.INSTANCE.damaged(p);
            if (event.getSource().getEntity() instanceof ServerPlayer owner)
                SummonAction.ownerHit(owner, event.getEntity());
            // A summon landing a hit credits combat mastery for the spell stored on the mob to its
            // owner, but only if the owner is online, still has the mob registered, and the victim
            // is not friendly.
            if (event.getSource().getEntity() instanceof Mob mob
                    && SummonAction.owned(mob)
                    && mob.level() instanceof ServerLevel level) {
                ServerPlayer owner = level.getServer().getPlayerList().getPlayer(
                        mob.getPersistentData().getUUID("arcana_owner"));
                if (owner != null && SummonAction.registered(owner, mob)
                        && !SummonAction.friendly(owner, event.getEntity()))
                    SpellMastery.combat(owner,
                            mob.getPersistentData().getString("arcana_spell"));
            }
        });
    }

    @SubscribeEvent
    public static void protect(LivingIncomingDamageEvent event) {
        Guard.rule("Summons (rules)", () -> {
            if (event.getSource().getEntity() instanceof Mob mob
                    && SummonAction.owned(mob)
                    && mob.level() instanceof ServerLevel level) {
                // A hypnotized mob's attack is left alone even against the owner's friends,
                // because this return comes before the friendly check.
                if (NewEyePowers.hypnotizedMob(mob, event.getEntity())) return;
                ServerPlayer owner = level.getServer().getPlayerList().getPlayer(
                        mob.getPersistentData().getUUID("arcana_owner"));
                if (owner != null && SummonAction.friendly(owner, event.getEntity()))
                    event.setCanceled(true);
            }
        }, () -> {
            // The second block treats any mob carrying an arcana_owner UUID as a summon and
            // cancels all of its damage, with no owner lookup.
            if (event.getSource().getEntity() instanceof Mob mob
                    && mob.getPersistentData().hasUUID("arcana_owner"))
                event.setCanceled(true);
        });
    }

    @SubscribeEvent
    public static void tracking(PlayerEvent.StartTracking event) {
        Guard.run("Summons (effects)", () -> {
            // A player who starts tracking a mob still flagged arcana_emerging gets the arrival
            // packet, so late viewers also see the summon effect.
            if (event.getEntity() instanceof ServerPlayer player
                    && event.getTarget() instanceof Mob arriving
                    && arriving.getPersistentData().getBoolean("arcana_emerging"))
                PacketDistributor.sendToPlayer(player,
                        SummonAction.arrival(arriving));
            // Likewise, a mob already departing sends its farewell packet to new trackers, with
            // false as the flag.
            if (event.getEntity() instanceof ServerPlayer p
                    && event.getTarget() instanceof Mob mob && SummonAction.departing(mob))
                PacketDistributor.sendToPlayer(p, SummonAction.farewell(mob, false));
        });
    }

    @SubscribeEvent
    public static void entityTick(EntityTickEvent.Post event) {
        Guard.run("Summons (ticking)", () -> {
            if (event.getEntity() instanceof Mob mob) SummonAction.tick(mob);
        });
    }

    @SubscribeEvent
    public static void mount(PlayerInteractEvent.EntityInteract event) {
        Guard.run("Warden riding", () -> WardenRiding.interact(event));
    }

    @SubscribeEvent
    public static void joined(EntityJoinLevelEvent event) {
        // Mob stamping and mount ownership are server-only, so client-side joins are ignored.
        if (event.getLevel().isClientSide) return;
        if (event.getEntity() instanceof Mob mob)
            Guard.run("Mob souls", () -> MobExistence.INSTANCE.stamp(mob));
        // A WardenMount summon gets its owner UUID from persistent data each time it joins a
        // level, including after chunk reloads.
        if (event.getEntity() instanceof WardenMount mount)
            Guard.rule("Summons (rules)", () -> {
                if (SummonAction.owned(event.getEntity()))
                    mount.arcana$owner(
                            event.getEntity().getPersistentData().getUUID("arcana_owner"));
            }, () -> {});
    }

    @SubscribeEvent
    public static void death(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer p)
            Guard.run("Wild Shape", p, () -> WildShape.died(p, event));
        // Every dying mob is passed to SummonAction.removed, whether or not it is owned, and
        // ownership is left to that method.
        if (event.getEntity() instanceof Mob mob) {
            Guard.always("Summons", () -> SummonAction.removed(mob));
        }
    }

    @SubscribeEvent
    public static void dogUsesItem(PlayerInteractEvent.RightClickItem event) {
        Guard.run("Wild Shape", () -> WildShape.useItem(event));
    }

    @SubscribeEvent
    public static void dogUsesBlock(PlayerInteractEvent.RightClickBlock event) {
        Guard.run("Wild Shape", () -> WildShape.useBlock(event));
    }

    @SubscribeEvent
    public static void dogUsesEntity(PlayerInteractEvent.EntityInteract event) {
        Guard.run("Wild Shape", () -> {
            // A refused entity interaction is both cancelled and marked FAIL, so the interaction
            // counts as handled and failed.
            if (WildShape.refusesEntity(event.getEntity(), event.getItemStack())) {
                event.setCanceled(true);
                event.setCancellationResult(InteractionResult.FAIL);
            }
        });
    }

    @SubscribeEvent
    public static void dogUsesEntityPart(PlayerInteractEvent.EntityInteractSpecific event) {
        Guard.run("Wild Shape", () -> {
            // The same check is repeated here because this part-specific interaction is a separate
            // event from the plain entity interaction above.
            if (WildShape.refusesEntity(event.getEntity(), event.getItemStack())) {
                event.setCanceled(true);
                event.setCancellationResult(InteractionResult.FAIL);
            }
        });
    }

    @SubscribeEvent
    public static void dogDigs(PlayerEvent.BreakSpeed event) {
        Guard.run("Wild Shape", () -> WildShape.dig(event));
    }

    @SubscribeEvent
    public static void dogBites(AttackEntityEvent event) {
        Guard.run("Wild Shape", () -> WildShape.attack(event));
    }

    @SubscribeEvent
    public static void dogRides(EntityMountEvent event) {
        Guard.run("Wild Shape", () -> WildShape.mount(event));
    }

    @SubscribeEvent
    public static void drops(LivingDropsEvent event) {
        Guard.rule("Summons (rules)", () -> {
            // Owned summons drop no items, and the second block applies the same rule to any
            // entity with an arcana_owner UUID.
            if (SummonAction.owned(event.getEntity())) event.getDrops().clear();
        }, () -> {
            if (event.getEntity().getPersistentData().hasUUID("arcana_owner"))
                event.getDrops().clear();
        });
    }

    @SubscribeEvent
    public static void experience(LivingExperienceDropEvent event) {
        Guard.rule("Summons (rules)", () -> {
            // Owned summons drop no experience, with the same tag-only rule in the second block.
            if (SummonAction.owned(event.getEntity())) event.setDroppedExperience(0);
        }, () -> {
            if (event.getEntity().getPersistentData().hasUUID("arcana_owner"))
                event.setDroppedExperience(0);
        });
    }

    @SubscribeEvent
    public static void stop(ServerStoppingEvent event) {
        Guard.always("Tornado", () -> ArcanaTornado.stopAll(event.getServer()));
        // A snapshot of the player list is iterated, so the loop does not walk the live list while
        // each leave call runs.
        for (ServerPlayer player : List.copyOf(event.getServer().getPlayerList().getPlayers()))
            Guard.always("Magic (leaving)", player, () -> MagicServer.INSTANCE.leave(player));
        Guard.always("Water Bubble (restoring)", () -> WaterBubble.stop(event.getServer()));
        // MagicServer state is cleared last, after every online player has gone through leave.
        Guard.always("Magic", MagicServer.INSTANCE::clear);
    }
}
