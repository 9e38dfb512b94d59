/*
 * Casting spawns a no-AI allay beside the caster and drives it as a repeating ArtsTasks task. On
 * each tick the allay flies toward the most wounded ally in sight or circles the caster; every
 * second the task charges mana, and half a second after each charge it heals. ACTIVE maps each
 * caster to the allay its running task owns. When the task ends, the allay is made invulnerable
 * and put on DEPARTURES, where the server tick lifts it for 18 ticks and then discards it. Tagged
 * allays that join a level while not in ACTIVE are sent off the same way, and players cannot
 * interact with any tagged allay.
 */
package dev.arcana.magic.arts.newspells;

import dev.arcana.ability.server.ManaPool;
import dev.arcana.magic.arts.ArtsCast;
import dev.arcana.magic.arts.ArtsStatus;
import dev.arcana.magic.arts.ArtsTargets;
import dev.arcana.magic.arts.ArtsTasks;
import dev.arcana.magic.arts.ArtsVisuals;
import dev.arcana.magic.server.SpellOutput;
import dev.arcana.text.Refusal;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.animal.allay.Allay;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "arcana")
public final class MendingFamiliar {
    public static final String SPELL = NewSpells.id("mending_familiar");
    public static final String TAG = "arcana_mending_familiar";
    private record Departure(Allay entity, UUID effect, long began) {}
    /**
     * These static collections outlive a world, so stopped clears both when the server stops.
     */
    private static final Map<UUID, Allay> ACTIVE = new HashMap<>();
    private static final List<Departure> DEPARTURES = new ArrayList<>();

    public static void release(ServerPlayer p, ArtsCast cast) {
        ArtsTasks.cancel(p.getUUID(), cast.spell);
        Allay familiar = EntityType.ALLAY.create(p.serverLevel());
        if (familiar == null) throw Refusal.of("arcana.mending_familiar.failed");
        // The offset (-look.z, look.x) turns the horizontal look a quarter turn, placing the allay
        // 1.4 blocks to the caster's right and 1.5 up; facing north (look 0, 0, -1), it lands 1.4
        // blocks east.
        Vec3 spawn = p.position().add(-p.getLookAngle().z * 1.4, 1.5, p.getLookAngle().x * 1.4);
        familiar.setPos(spawn); familiar.setNoAi(true); familiar.setNoGravity(true);
        familiar.setPersistenceRequired(); familiar.setCanPickUpLoot(false);
        familiar.getPersistentData().putBoolean(TAG, true);
        familiar.getPersistentData().putUUID("arcana_owner", p.getUUID());
        familiar.addTag("arcana_owner:" + p.getUUID());
        // This check runs before anything is registered, so a refusal here leaves no task, visual
        // or ACTIVE entry behind.
        if (!p.serverLevel().isLoaded(familiar.blockPosition())
                || !p.serverLevel().noCollision(familiar, familiar.getBoundingBox()))
            throw Refusal.of("arcana.mending_familiar.no_room");

        // Example: if scale gives 600 at tier 1, the duration is 900 ticks, which is 45 seconds at
        // 20 ticks per second.
        int duration = (int) cast.scale(600, 1200) + cast.tier * 300;
        var visual = NewSpells.visual(p, cast, 10, spawn, .5, duration + 20).target(familiar).live();
        // ACTIVE must hold the allay before addFreshEntity, because the join event fired while it
        // is added would otherwise send a tagged allay missing from ACTIVE straight off; if adding
        // fails, the entry and the visual are undone.
        ACTIVE.put(p.getUUID(), familiar);
        if (!p.serverLevel().addFreshEntity(familiar)) {
            ACTIVE.remove(p.getUUID());
            ArtsVisuals.finish(visual.id(), 8);
            throw Refusal.of("arcana.mending_familiar.failed");
        }
        ArtsTasks.start(p, cast.spell, duration, (task, caster, age) -> {
            // Returning false ends the task; it stops once the allay is dead or removed, or the
            // caster is in another level.
            if (!familiar.isAlive() || familiar.isRemoved() || familiar.level() != caster.level()) return false;
            // Mana is charged on ages 0, 20, 40 and so on, and a failed charge ends the task.
            if (age % 20 == 0) {
                var cost = (2 + cast.tier) * SpellOutput.factor(caster, cast.spell);
                if (!ManaPool.spend(caster, cost)) return false;
            }
            double range = cast.scale(10, 16) + cast.tier * 4;
            // Takes up to 24 allies in range, minus the allay itself, anyone at full health,
            // anyone blocked from healing and anyone out of the allay's sight, ordered by health
            // fraction so index 0 is the most wounded: 4/20 (0.2) comes before 10/20 (0.5).
            List<LivingEntity> wounded = ArtsTargets.allies(caster, caster.position(), range, true, 24).stream()
                    .filter(e -> e != familiar && e.getHealth() < e.getMaxHealth()
                            && !ArtsStatus.has(e, ArtsStatus.Kind.NO_HEAL) && familiar.hasLineOfSight(e))
                    .sorted(Comparator.comparingDouble(e -> e.getHealth() / e.getMaxHealth())).toList();
            Vec3 goal;
            if (!wounded.isEmpty()) {
                LivingEntity target = wounded.get(0);
                goal = target.position().add(0, target.getBbHeight() + .7, 0);
            } else {
                // With no one to heal, the allay orbits the caster at radius 2 and height 1.7,
                // bobbing by 0.35; the cast seed shifts the starting angle.
                double angle = age * .045 + cast.seed() * .001;
                goal = caster.position().add(Math.cos(angle) * 2, 1.7 + Math.sin(age * .071) * .35, Math.sin(angle) * 2);
            }
            Vec3 delta = goal.subtract(familiar.position());
            // Beyond 30 blocks (900 squared) the allay jumps to 2.3 above the caster, and if that
            // spot is blocked the task ends.
            if (delta.lengthSqr() > 900) {
                Vec3 returnAt = caster.position().add(0, 2.3, 0);
                if (!task.level.noCollision(familiar, familiar.getBoundingBox()
                        .move(returnAt.subtract(familiar.position())))) return false;
                familiar.setPos(returnAt);
            } else {
                // Each tick it moves 12% of the remaining distance, capped at 0.35: from 2 blocks
                // away that is 0.24, from 5 blocks it is 0.6, cut to 0.35.
                Vec3 motion = delta.scale(.12);
                if (motion.length() > .35) motion = motion.normalize().scale(.35);
                BlockHitResult wall = task.level.clip(new ClipContext(familiar.position(), familiar.position().add(motion),
                        ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, familiar));
                // If a collider block lies along the step, the allay rises 0.18 instead, so it
                // climbs over the obstacle.
                if (wall.getType() == HitResult.Type.BLOCK) motion = new Vec3(0, .18, 0);
                // Blending 35% toward the new motion each tick smooths out sharp changes of
                // direction.
                familiar.setDeltaMovement(familiar.getDeltaMovement().lerp(motion, .35));
                familiar.move(MoverType.SELF, familiar.getDeltaMovement());
                // atan2(-dx, dz) in degrees turns the allay's yaw to face its goal.
                familiar.setYRot((float) (Math.atan2(-delta.x, delta.z) * 180 / Math.PI));
            }
            // Healing runs ten ticks after each mana charge and uses the list built earlier this
            // tick, before the move.
            if (age % 20 == 10) {
                float budget = (float) cast.scale(2, 4) + cast.tier * 2;
                int recipients = 1 + cast.tier;
                for (LivingEntity e : wounded) {
                    // budget caps the total healed and recipients caps how many allies are healed;
                    // recipients is tested before it drops, so 1 + tier allies are healed.
                    // Example: tier 1 with budget 6 gives 4 to an ally missing 10 and 1 to one
                    // missing 1, and the remaining 1 goes unused because both slots are filled.
                    if (budget <= 0 || recipients-- <= 0) break;
                    float amount = Math.min(budget, Math.min(4, e.getMaxHealth() - e.getHealth()));
                    ArtsTargets.heal(caster, cast.spell, e, amount);
                    budget -= amount;
                    NewSpells.visual(caster, cast, 40, familiar.position(), .2, 18)
                            .vector(e.getBoundingBox().getCenter().subtract(familiar.position()))
                            .target(e).send();
                }
            }
            return true;
        }, (task, caster, reason) -> {
            // The two-argument remove drops the entry only if it still points at this allay, so a
            // newer familiar of the same caster stays registered.
            ACTIVE.remove(task.owner, familiar);
            ArtsVisuals.finish(visual.id(), 18);
            depart(familiar, cast);
        });
        ArtsTargets.sound(p, spawn, SoundEvents.ALLAY_AMBIENT_WITHOUT_ITEM, .7f, 1.3f);
    }

    private static void depart(Allay entity, ArtsCast cast) {
        // An allay that is already removed is skipped; invulnerability keeps it from dying while
        // it fades out.
        if (entity.isRemoved()) return;
        entity.setInvulnerable(true); entity.setNoAi(true); entity.setNoGravity(true);
        entity.setDeltaMovement(new Vec3(0, .08, 0));
        var visual = ArtsVisuals.make((ServerLevel) entity.level(), 1211).part(50).target(entity)
                .at(entity.position()).duration(18).radius(.5).send();
        // The start time comes from the allay's own level clock, the same clock the tick handler
        // compares against.
        DEPARTURES.add(new Departure(entity, visual.id(), entity.level().getGameTime()));
    }

    @SubscribeEvent public static void joined(EntityJoinLevelEvent event) {
        // Such an allay does not belong to a task running in this server session (for example, one
        // saved with its chunk), so it is sent off instead of lingering.
        if (event.getLevel() instanceof ServerLevel && event.getEntity() instanceof Allay entity
                && entity.getPersistentData().getBoolean(TAG) && !ACTIVE.containsValue(entity))
            depart(entity, null);
    }
    @SubscribeEvent public static void interact(PlayerInteractEvent.EntityInteract event) {
        if (event.getTarget().getPersistentData().getBoolean(TAG)) event.setCanceled(true);
    }
    @SubscribeEvent public static void interactSpecific(PlayerInteractEvent.EntityInteractSpecific event) {
        if (event.getTarget().getPersistentData().getBoolean(TAG)) event.setCanceled(true);
    }
    @SubscribeEvent public static void tick(ServerTickEvent.Post event) {
        DEPARTURES.removeIf(d -> {
            if (d.entity.isRemoved()) return true;
            // After 18 ticks the allay is discarded; until then it rises, at 0.08 on the first
            // tick and 0.06 on each tick after.
            if (d.entity.level().getGameTime() - d.began >= 18) { d.entity.discard(); return true; }
            // A no-AI mob does not apply its own motion, so the drift is moved here.
            d.entity.move(MoverType.SELF, d.entity.getDeltaMovement());
            d.entity.setDeltaMovement(new Vec3(0, .06, 0));
            return false;
        });
    }
    @SubscribeEvent public static void stopped(ServerStoppedEvent event) { ACTIVE.clear(); DEPARTURES.clear(); }
    private MendingFamiliar() {}
}
