/*
 * Implements two spells and the area blast they share. The orbit spell spawns a ring of ball
 * visuals around the caster. A task then launches one ball every few ticks as a homing shot at an
 * enemy or shield barrier, and a per-cast claim count limits each target to two shots in flight.
 * The donut spell fires a shot whose hit pins and tethers the target, then blasts it if the hold
 * runs its full time. Both spells deal damage through burst().
 */
package dev.arcana.magic.arts.newspells;

import dev.arcana.magic.arts.ArtsCast;
import dev.arcana.magic.arts.ArtsDamage;
import dev.arcana.magic.arts.ArtsShots;
import dev.arcana.magic.arts.ArtsStatus;
import dev.arcana.magic.arts.ArtsTargets;
import dev.arcana.magic.arts.ArtsTasks;
import dev.arcana.magic.arts.ArtsVisuals;
import dev.arcana.magic.deflectingaura.AuraActivations;
import dev.arcana.magic.shield.ShieldTargets;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Random;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public final class OrbitDonut {
    /**
     * Tier 2 or higher gives 7 balls, tier 1 gives 5, and anything lower gives 3.
     */
    public static int balls(int tier) {
        return tier >= 2 ? 7 : tier == 1 ? 5 : 3;
    }

    /**
     * Recomputes a ball's position relative to the caster on every call. The Random is reseeded
     * from the cast seed and the ball index, so the same four draws come out each time: phase,
     * orbit speed, radius and bob speed. No per-ball state is stored, and changing the draw order
     * would move every ball. Balls sit 1.5 to 1.85 blocks out horizontally and 0.85 to 1.55 blocks
     * up.
     */
    public static Vec3 offset(int seed, int index, double tick) {
        Random random = new Random(seed * 31L + index * 7919L);
        double phase = random.nextDouble() * Math.PI * 2;
        double speed = .065 + random.nextDouble() * .025;
        double radius = 1.5 + random.nextDouble() * .35;
        double angle = phase + tick * speed;
        return new Vec3(Math.cos(angle) * radius,
                1.2 + Math.sin(tick * (.075 + random.nextDouble() * .04)
                        + phase) * .35, Math.sin(angle) * radius);
    }

    public static void orbit(ServerPlayer player, ArtsCast cast) {
        ArtsTasks.cancel(player.getUUID(), cast.spell);
        int count = balls(cast.tier);
        int duration = (int) cast.scale(240, 480);
        // The map keeps insertion order, so the lowest remaining index fires first and balls leave
        // in the order 0, 1, 2 and so on.
        LinkedHashMap<Integer, UUID> balls = new LinkedHashMap<>();
        long started = player.level().getGameTime();
        for (int i = 0; i < count; i++) {
            // Each ball gets its own part code, and its visual lasts 20 ticks longer than the
            // task.
            ArtsVisuals.Effect ball = NewSpells.visual(player, cast, NewSpells.BODY + i,
                            player.position(), .33, duration + 20)
                    .target(player).born(started).live();
            balls.put(i, ball.id());
        }
        HashMap<UUID, Integer> planned = new HashMap<>();
        // These one-element arrays let the tick lambda record the caster's last position and tick.
        // The end callback reads them to finish each unfired ball where it was last drawn.
        Vec3[] last = { player.position() };
        int[] age = { 0 };
        ArtsTasks.start(player, cast.spell, duration, (task, caster, tick) -> {
            last[0] = caster.position();
            age[0] = tick;
            // Nothing fires before tick 12, and after that only on multiples of 7, so shots go out
            // on ticks 14, 21, 28 and so on.
            if (tick >= 12 && tick % 7 == 0 && !balls.isEmpty()) {
                double range = cast.scale(18, 28) + cast.tier * 4;
                LivingEntity target = ArtsTargets.aimed(caster, range);
                // The aimed entity is dropped if it is not an enemy, is out of sight, or already
                // has two claims.
                if (!NewSpellTargets.enemy(caster, target) || !caster.hasLineOfSight(target)
                        || planned.getOrDefault(target.getUUID(), 0) >= 2) target = null;
                ShieldTargets.Target wall = target == null ? ShieldTargets.aimed(caster, range) : null;
                if (wall != null && planned.getOrDefault(wallKey(wall), 0) >= 2) wall = null;
                // If nothing aimed qualifies, the next choice is the first listed enemy in range
                // with line of sight and fewer than two claims. After that comes the nearest
                // barrier, measured from eye height.
                if (target == null && wall == null) {
                    for (LivingEntity candidate : ArtsTargets.enemies(caster,
                            caster.position(), range, 32)) {
                        if (caster.hasLineOfSight(candidate)
                                && planned.getOrDefault(candidate.getUUID(), 0) < 2) {
                            target = candidate; break; }} }
                if (target == null && wall == null) {
                    wall = ShieldTargets.nearest(caster, caster.getEyePosition(), range);
                    if (wall != null && planned.getOrDefault(wallKey(wall), 0) >= 2) wall = null; }
                // When there is nothing to shoot, the tick keeps the task going and no ball is
                // spent.
                if (target == null && wall == null) return true;
                int index = balls.keySet().iterator().next();
                Vec3 start = caster.position().add(offset(cast.seed(), index, tick));
                ArtsVisuals.finish(balls.remove(index), start, 5);
                Vec3 aim = (target != null ? target.getBoundingBox().getCenter() : wall.point())
                        .subtract(start).normalize();
                UUID plannedId = target != null ? target.getUUID() : wallKey(wall);
                // Each launch adds a claim on its target. The end callback takes the claim back
                // and drops the key when the count reaches zero, so the map only ever holds live
                // claims.
                planned.merge(plannedId, 1, Integer::sum);
                float damage = (float) cast.scale(5, 9) + cast.tier * 2;
                ArtsShots.shot(caster, cast.spell, NewSpells.ORBIT, NewSpells.SHOT, start, aim.scale(.65))
                        .radius(.28).life(70).homing(target, .09).homingWall(wall, .09)
                        .threat(damage).power(cast.mastery, cast.tier)
                        .targets(NewSpellTargets::enemy)
                        .protectionShields()
                        .onHit((owner, shot, victim, point) -> OrbitDonut.burst(owner,
                                shot.spell, shot.style, shot.mastery, shot.tier, point,
                                2.5, damage, true))
                        .onEnd((owner, shot, point, ending) -> {
                            planned.computeIfPresent(plannedId, (id, value) ->
                                    value <= 1 ? null : value - 1);
                            // onHit covers only entity hits, so a shot that ends on terrain or a
                            // shield bursts here instead. Every other ending just releases its
                            // claim.
                            if (owner != null && (ending == ArtsShots.Ending.TERRAIN
                                    || ending == ArtsShots.Ending.SHIELD)) {
                                AuraActivations.during(shot.amplification(), () ->
                                        OrbitDonut.burst(owner,
                                        shot.spell, shot.style, shot.mastery,
                                        shot.tier, point, 2.5, damage, true));
                            }
                        })
                        .launch();
                return !balls.isEmpty();
            }
            return !balls.isEmpty();
        }, (task, caster, reason) -> balls.forEach((index, id) ->
                ArtsVisuals.finish(id, last[0].add(offset(cast.seed(), index, age[0])), 14)));
        ArtsTargets.sound(player, player.position(), SoundEvents.BLAZE_AMBIENT, .8f, 1.2f);
    }

    // Shield barriers share the claim map with entities through a synthetic UUID.
    private static UUID wallKey(ShieldTargets.Target target) {
        // The fixed high half plus the barrier core as the low half gives one stable key per
        // barrier core. Shots aimed at different points of the same barrier therefore count
        // against the same two-shot limit.
        return new UUID(799119652479765271L, target.barrier().core());
    }

    public static void donut(ServerPlayer player, ArtsCast cast) {
        // The shot spawns 0.7 blocks ahead of the eyes and travels at 0.9 along the look
        // direction. Only an entity hit starts the bind.
        Vec3 start = player.getEyePosition().add(player.getLookAngle().scale(.7));
        float damage = (float) cast.scale(12, 22) + cast.tier * 5;
        ArtsShots.shot(player, cast.spell, NewSpells.DONUT, NewSpells.SHOT, start,
                        player.getLookAngle().scale(.9))
                .radius(.5).life(55).threat(damage).power(cast.mastery, cast.tier)
                .targets(NewSpellTargets::enemy).protectionShields()
                .onHit((owner, shot, victim, point) -> OrbitDonut.bind(owner, shot,
                        victim, damage)).launch();
        ArtsTargets.sound(player, start, SoundEvents.ILLUSIONER_CAST_SPELL, 1, 1.3f);
    }

    private static void bind(ServerPlayer player, ArtsShots.Shot shot,
                             LivingEntity target, float damage) {
        if (ArtsStatus.has(target, ArtsStatus.Kind.IMMUNE)
                || ArtsStatus.has(target, ArtsStatus.Kind.SPELL_IMMUNE)) return;
        // The hold grows with mastery and tier but caps at 60 ticks. For example, mastery 5 and
        // tier 2 give 25 + 10 + 10 = 45, while mastery 15 and tier 3 would give 70 and are cut to
        // 60.
        int duration = Math.min(60, 25 + shot.mastery * 2 + shot.tier * 5);
        Vec3 center = target.position();
        boolean boss = ArtsTargets.boss(target);
        ArtsVisuals.Effect tether = ArtsVisuals.make(player.serverLevel(),
                        NewSpells.DONUT)
                .owner(player).target(target).part(NewSpells.BODY)
                .power(shot.mastery, shot.tier).at(center)
                .radius(target.getBbWidth() + .8).duration(duration + 5).live();
        // Bosses are never rooted, only slowed for the hold time. For everyone else, the root
        // lasts one tick longer than the task, so it is still in place on the task's final tick.
        ArtsStatus.Status root = boss ? null : ArtsStatus.apply(target,
                ArtsStatus.Kind.ROOT, shot.spell, player.getUUID(), duration + 1, 0);
        if (boss) {
            target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN,
                    duration, 0));
        }
        if (root != null && !root.refused) root.anchor = center;
        UUID targetId = target.getUUID();
        ArtsTasks.start(player, shot.spell, duration, (task, caster, age) -> {
            Entity current = task.level.getEntity(targetId);
            // The hold continues only while the target is alive and still an enemy. If a root was
            // applied, the target must also still carry this exact root instance, so a different
            // root from the same spell ends the hold.
            if (current instanceof LivingEntity living && living.isAlive()
                    && NewSpellTargets.enemy(caster, living)
                    && (root == null || root.refused
                    || ArtsStatus.get(living, ArtsStatus.Kind.ROOT,
                    shot.spell) == root)) {
                if ((root != null && !root.refused)) {
                    // Keeps the target within 0.02 blocks of the start point, since the square of
                    // 0.02 is 0.0004. Players are moved with teleportTo and other entities with
                    // setPos, and velocity and fall distance are cleared on every tick.
                    if (living.position().distanceToSqr(center) > .0004) {
                        if (living instanceof ServerPlayer moved) {
                            moved.teleportTo(center.x, center.y, center.z);
                        } else living.setPos(center);
                    }
                    living.setDeltaMovement(Vec3.ZERO);
                    living.fallDistance = 0;
                    living.hurtMarked = true;
                }
                return true;
            }
            return false;
        }, (task, caster, reason) -> {
            Entity current = task.level.getEntity(targetId);
            // Removes the root only if it is still the one this cast applied, so a newer root is
            // left in place.
            if (current instanceof LivingEntity living && root != null
                    && ArtsStatus.get(living, ArtsStatus.Kind.ROOT,
                    shot.spell) == root) {
                ArtsStatus.remove(living, ArtsStatus.Kind.ROOT, shot.spell);
            }
            ArtsVisuals.finish(tether.id(), 12);
            // The finishing blast needs the EXPIRED reason, a present caster and a target that is
            // still a living enemy. It uses radius 3 and no fire.
            if (reason == ArtsTasks.Reason.EXPIRED && caster != null
                    && current instanceof LivingEntity living
                    && living.isAlive() && NewSpellTargets.enemy(caster, living)) {
                AuraActivations.during(shot.amplification(),
                    () -> burst(caster, shot.spell, NewSpells.DONUT, shot.mastery,
                    shot.tier, living.getBoundingBox().getCenter(), 3, damage, false));
            }
        });
    }

    static void burst(ServerPlayer player, String spell, int style, int mastery,
                      int tier, Vec3 center, double radius, float damage, boolean fire) {
        ArtsVisuals.make(player.serverLevel(), style).owner(player)
                .part(NewSpells.IMPACT).at(center).radius(radius)
                .power(mastery, tier).duration(22).send();
        for (LivingEntity victim : NewSpellTargets.enemies(player, center, radius, 24)) {
            Vec3 targetCenter = victim.getBoundingBox().getCenter();
            BlockHitResult line = player.serverLevel().clip(new ClipContext(center,
                    targetCenter, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE,
                    player));
            // A victim counts as exposed only if the block ray from the centre stops within about
            // 0.45 blocks of the victim's centre, which is the 0.2 squared limit.
            if (line.getLocation().distanceToSqr(targetCenter) > .2) continue;
            // Damage falls off with distance but never drops below 30%. With radius 2.5 the
            // divisor is 3.5, so a victim 1.75 away takes half damage and one 2.45 or more away
            // takes 30%.
            float scaled = damage * (float) Math.max(.3, 1 - center.distanceTo(
                    targetCenter) / (radius * 1.4));
            if (NewSpellTargets.hit(player, spell, victim, center, scaled, fire
                    ? ArtsDamage.FLAME : ArtsDamage.STAR)) {
                if (fire) victim.igniteForSeconds(3);
                // Only a successful hit on a non-boss pushes the victim 0.25 outward from the
                // centre plus 0.15 upward.
                if (!ArtsTargets.boss(victim)) {
                    victim.setDeltaMovement(victim.getDeltaMovement().add(targetCenter
                            .subtract(center).normalize().scale(.25)).add(0, .15, 0));
                    victim.hurtMarked = true;
                }
            }
        }
        ArtsTargets.sound(player, center, SoundEvents.GENERIC_EXPLODE.value(),
                .7f, fire ? 1.3f : .85f);
    }

    private OrbitDonut() {}
}
