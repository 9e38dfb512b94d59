/*
 * Keeps at most one shadow body per player in a static map, spawning it two blocks away while the
 * player's "shadow" eye is open and crumbling it once that eye closes or the map no longer points
 * to it. Player actions feed the shadow: mode switches reset its casting and target, command gives
 * it an aimed enemy, and mirror queues the player's spell name in a second map. think, given the
 * current time, lets meditate mode train meditation for the player, mirror mode replay the queued
 * spell, and command mode use the first attack spell that starts. cast charges the player's own
 * mana and records the shadow's cooldowns.
 */
package dev.arcana.magic.arts.unique;

import dev.arcana.ability.server.ManaPool;
import dev.arcana.magic.arts.ArtsTargets;
import dev.arcana.magic.combo.ComboContext;
import dev.arcana.magic.data.MagicCatalog;
import dev.arcana.magic.eyes.DemonEyeExpansion;
import dev.arcana.magic.eyes.EyeService;
import dev.arcana.magic.progression.SkillTraining;
import dev.arcana.magic.rebirth.PastLives;
import dev.arcana.magic.rebirth.RebirthData;
import dev.arcana.magic.server.MagicProfile;
import dev.arcana.magic.server.MagicServer;
import dev.arcana.magic.server.SpellEvolution;
import dev.arcana.magic.shield.ProtectionShields;
import dev.arcana.text.ArcanaText;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * A shadow body that rises beside the player while the shadow eye is open.
 * It mirrors the player's spells, attacks a commanded target, or meditates
 * on the player's behalf.
 */
public final class EyeShadow {
    /**
     * Values stored in the SHADOW_MODE entity data; mode only accepts 0 through MEDITATE.
     */
    public static final int MIRROR = 0;
    public static final int COMMAND = 1;
    public static final int MEDITATE = 2;

    /**
     * Keyed by player UUID; an entry may still point at a removed or crumbling body, which of
     * filters out.
     */
    private static final Map<UUID, PastSelf> SHADOWS = new HashMap<>();
    /**
     * One queued spell name per player, set by mirror and taken by think; a newer spell overwrites
     * one not yet cast.
     */
    private static final Map<UUID, String> PENDING = new HashMap<>();

    private EyeShadow() {}

    /**
     * Returns null for a missing, removed or crumbling body, so callers treat a dying shadow as
     * absent and unleash may replace it.
     */
    public static PastSelf of(ServerPlayer player) {
        PastSelf body = SHADOWS.get(player.getUUID());
        return body == null || body.isRemoved() || body.crumbling() ? null : body;
    }

    /**
     * Tries eight directions 45 degrees apart, starting at the player's yaw (i = 2 is yaw plus 90
     * degrees), two blocks out at the same height, moving the player's own hitbox there; the first
     * spot with no collision and no liquid wins, and null means all eight are blocked.
     */
    private static Vec3 beside(ServerPlayer player) {
        for (int i = 0; i < 8; i++) {
            double theta = Math.toRadians(player.getYRot()) + i * Math.PI / 4;
            Vec3 pos = player.position().add(Math.cos(theta) * 2.0, 0, Math.sin(theta) * 2.0);
            AABB box = player.getBoundingBox().move(pos.subtract(player.position()));
            if (player.serverLevel().noCollision(player, box) && !player.serverLevel().containsAnyLiquid(box)) {
                return pos;
            }
        }
        return null;
    }

    public static boolean canRise(ServerPlayer player) {
        return beside(player) != null;
    }

    public static void unleash(ServerPlayer player) {
        if (of(player) != null) {
            return;
        }
        Vec3 pos = beside(player);
        if (pos == null) {
            return;
        }
        RebirthData.PastLife body = new RebirthData.PastLife(1, 0, 0, "", 0xB89CEC,
                0x9070D9, List.of());
        var name = ArcanaText.tr("arcana.eye_shadow.name", player.getName())
                .withColor(0xB89CEC);
        // Math.max keeps the health argument at least 20, so a player with 10 max health still
        // gives 20.
        PastSelf shadow = PastSelf.rise(player, body, name, 0, 10, 0,
                Math.max(20f, player.getMaxHealth()), ManaPool.maximum(player), 72_000, pos);
        // Pushing expires to the largest long means any comparison with the current time never
        // reaches it.
        shadow.expires = Long.MAX_VALUE;
        shadow.getEntityData().set(PastSelf.SHADOW_MODE, MIRROR);
        // put replaces any stale entry left by a removed or crumbling body.
        SHADOWS.put(player.getUUID(), shadow);
    }

    public static void ensure(ServerPlayer player) {
        // Retries only on every 20th player tick, so a blocked spawn spot is not probed every
        // tick.
        if (EyeService.state(player).hasOpen("shadow") && of(player) == null
                && player.tickCount % 20 == 0) {
            unleash(player);
        }
    }

    public static void dismiss(ServerPlayer player) {
        forget(player.getUUID());
    }

    /**
     * Clears the queued spell as well, and crumbles the body only if it is not already removed.
     */
    public static void forget(UUID player) {
        PastSelf shadow = SHADOWS.remove(player);
        PENDING.remove(player);
        if (shadow != null && !shadow.isRemoved()) {
            shadow.crumble(PastSelf.Ending.DISMISSED);
        }
    }

    public static void clear() {
        // Iterates a copy of the keys because forget removes entries from SHADOWS.
        for (UUID player : List.copyOf(SHADOWS.keySet())) {
            forget(player);
        }
    }

    /** Debug snapshot of the player's shadow. */
    public static Map<String, Object> debug(ServerPlayer player) {
        PastSelf shadow = of(player);
        // Empty map when no live shadow; "queued" reads "" when nothing is pending.
        return shadow == null ? Map.of() : Map.of(
                "entity", shadow.getId(),
                "mode", shadow.shadowMode(),
                "casting", shadow.casting != null && !shadow.casting.done(),
                "queued", PENDING.getOrDefault(player.getUUID(), ""),
                "last", shadow.last);
    }

    public static void mode(ServerPlayer player, int mode, int entity) {
        PastSelf shadow = of(player);
        // The request must name this shadow's entity id, share the player's level, lie within 6
        // blocks (36 is 6 squared) and carry a mode from 0 to 2, or nothing changes.
        if (shadow == null || shadow.getId() != entity
                || shadow.level() != player.level()
                || shadow.distanceToSqr(player) > 36.0
                || mode < 0 || mode > MEDITATE) {
            return;
        }
        // Cancels running casts, target and queue so nothing started in the old mode finishes in
        // the new one.
        for (PastCasting.Cast cast : PastCasting.of(shadow)) {
            PastCasting.cancel(cast, "The shadow changed mode.");
        }
        shadow.casting = null;
        shadow.getNavigation().stop();
        shadow.setTarget(null);
        shadow.getEntityData().set(PastSelf.SHADOW_MODE, mode);
        PENDING.remove(player.getUUID());
        player.displayClientMessage(ArcanaText.tr(switch (mode) {
            case COMMAND -> "arcana.eye_shadow.mode.command";
            case MEDITATE -> "arcana.eye_shadow.mode.meditate";
            default -> "arcana.eye_shadow.mode.mirror";
        }), true);
    }

    public static void command(ServerPlayer player) {
        PastSelf shadow = of(player);
        if (shadow == null || shadow.shadowMode() != COMMAND) {
            return;
        }
        // The aimed entity, within 48 blocks, must be living, not the shadow itself, an enemy, in
        // the player's sight and not sheltered by a shield from the player's eye; otherwise the
        // current target stays.
        if (DemonEyeExpansion.aimed(player, 48.0) instanceof LivingEntity target
                && target != shadow && ArtsTargets.enemy(player, target)
                && player.hasLineOfSight(target)
                && !ProtectionShields.shelters(target, player.getEyePosition(), player)) {
            shadow.setTarget(target);
        }
    }

    public static void mirror(ServerPlayer player, String spell) {
        // Nothing is queued during an active combo, outside MIRROR mode, or for a spell
        // PastCasting cannot cast.
        if (ComboContext.active(player)) {
            return;
        }
        PastSelf shadow = of(player);
        if (shadow == null || shadow.shadowMode() != MIRROR
                || !PastCasting.castable(spell)) {
            return;
        }
        PENDING.put(player.getUUID(), spell);
    }

    /**
     * Order matters: ownership and eye checks first, then meditation, a running cast, target
     * upkeep, the mode's cast choice and finally movement.
     */
    static void think(PastSelf shadow, ServerPlayer player, long time) {
        // A shadow no longer registered for this player, because it was replaced or forgotten,
        // crumbles.
        if (of(player) != shadow) {
            shadow.crumble(PastSelf.Ending.DISMISSED);
            return;
        }
        if (!EyeService.state(player).hasOpen("shadow")) {
            shadow.crumble(PastSelf.Ending.DISMISSED);
            return;
        }
        if (shadow.shadowMode() == MEDITATE) {
            shadow.getNavigation().stop();
            shadow.setTarget(null);
            // Credits one meditation second per 20 shadow ticks, only on the ground, at least 100
            // ticks after a mob last hurt it, and while the player is not focusing.
            if (shadow.onGround() && shadow.tickCount % 20 == 0
                    && shadow.tickCount - shadow.getLastHurtByMobTimestamp() >= 100
                    && !SkillTraining.focusing(player)) {
                SkillTraining.meditateSecond(player, shadow.position());
            }
            return;
        }
        // While a cast runs the shadow stands still and keeps facing its aim point.
        if (shadow.casting != null && !shadow.casting.done()) {
            shadow.getNavigation().stop();
            shadow.getLookControl().setLookAt(shadow.casting.aimPoint.x,
                    shadow.casting.aimPoint.y, shadow.casting.aimPoint.z, 60, 60);
            return;
        }
        shadow.casting = null;
        LivingEntity target = shadow.getTarget();
        // A target that fails valid or leaves line of sight is dropped before any casting.
        if (target != null && (!shadow.valid(player, target) || !shadow.hasLineOfSight(target))) {
            shadow.setTarget(null);
            target = null;
        }
        if (shadow.shadowMode() == MIRROR) {
            String pending = PENDING.get(player.getUUID());
            // The queued spell waits while its ready time is ahead: with ready at 500 and time 480
            // it stays queued.
            if (pending != null && shadow.ready.getOrDefault(pending, 0L) <= time) {
                PENDING.remove(player.getUUID());
                Entity aimed = DemonEyeExpansion.aimed(player, 48.0);
                // Aims at the entity the player points at, else at a spot 24 blocks along the
                // player's gaze.
                Vec3 point = aimed != null ? aimed.position()
                        : player.getEyePosition().add(player.getLookAngle().scale(24.0));
                // The queue entry was removed first, so a failed cast is not retried.
                cast(shadow, player, pending, aimed, point, time);
            }
        } else if (target != null && time >= shadow.nextCast) {
            MagicProfile profile = MagicServer.INSTANCE.profile(player);
            for (String spell : profile.spells) {
                MagicCatalog.Spell def = MagicCatalog.INSTANCE.spell(spell);
                // Skips spells missing from the catalog, not castable, not of role "attack", or
                // still cooling down.
                if (def == null || !PastCasting.castable(spell)
                        || !"attack".equals(PastLives.role(def))
                        || shadow.ready.getOrDefault(spell, 0L) > time) {
                    continue;
                }
                Vec3 point = PastCasting.point(target, PastCasting.aimFor(spell));
                // Stops at the first spell whose cast begins; a refused one falls through to the
                // next.
                if (cast(shadow, player, spell, target, point, time)) {
                    break;
                }
            }
        }
        // A cast begun above takes over this tick, so movement is skipped.
        if (shadow.casting != null) {
            return;
        }
        if (target != null) {
            shadow.getLookControl().setLookAt(target, 40, 40);
            // Closes to within 10 blocks of a target (100 is 10 squared); with no target it
            // follows the player once farther than 4 blocks.
            if (shadow.distanceToSqr(target) > 100.0) {
                shadow.getNavigation().moveTo(target, 1.1);
            } else {
                shadow.getNavigation().stop();
            }
        } else if (shadow.distanceToSqr(player) > 16.0) {
            shadow.getNavigation().moveTo(player, 1.1);
        } else {
            shadow.getNavigation().stop();
        }
    }

    /**
     * Returns true only when a cast has begun; every false path leaves shadow.casting unchanged.
     */
    private static boolean cast(PastSelf shadow, ServerPlayer player,
                                String spell, Entity target, Vec3 point, long time) {
        MagicProfile owned = MagicServer.INSTANCE.profile(player);
        // The player must still own the spell at cast time.
        if (!owned.spells.contains(spell)) {
            return false;
        }
        int tier = SpellEvolution.tier(player, spell);
        int mastery = owned.mastery.getOrDefault(spell, 0);
        double price = ManaPool.cost(player, PastCasting.price(spell, tier));
        // Charges the player's personal mana up front; on failure nextCast waits 20 ticks.
        if (!ManaPool.spendPersonalQuoted(player, price)) {
            shadow.nextCast = time + 20;
            return false;
        }
        try {
            // The spending callback lets later quotes during the cast draw on the same player's
            // mana.
            shadow.casting = PastCasting.begin(player, spell, mastery, tier, shadow,
                    quote -> ManaPool.spendPersonalQuoted(player, quote), target, point,
                    PastCasting.aimFor(spell));
            int cast = shadow.casting.invocation.step().castTicks();
            shadow.last = spell;
            // With cast 30, cooldown 100 and time 1000: ready at 1130, nextCast 1050, CAST_UNTIL
            // 1034.
            shadow.ready.put(spell, time + cast + PastCasting.cooldown(spell));
            shadow.nextCast = time + cast + 20;
            shadow.getEntityData().set(PastSelf.CAST_UNTIL, time + cast + 4);
            shadow.getEntityData().set(PastSelf.CAST_TINT, TheOneIWas.tint(spell, shadow.soulColor()));
            TheOneIWas.chant(shadow, spell, tier, cast, point);
            MagicServer.INSTANCE.sync(player, false);
            return true;
        } catch (IllegalArgumentException | IllegalStateException refused) {
            ManaPool.restore(player, price);
            shadow.ready.put(spell, time + 40);
            return false;
        }
    }
}
