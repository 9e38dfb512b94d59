package dev.arcana.magic.candy;

import dev.arcana.magic.data.MagicCatalog;
import dev.arcana.magic.server.SummonAction;
import dev.arcana.magic.server.SummonBehaviours;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;

/**
 * Summon behaviour for gummy bears: each bear a caster conjures gets the next
 * colour in order (red, orange, yellow, green, blue, purple, then around again).
 * With a target the bears close in, hop at it and bite; without one they
 * follow their owner.
 */
@EventBusSubscriber(modid = "arcana")
public final class GummyTroop implements SummonBehaviours.Behaviour {

    public static final ResourceLocation TYPE =
            ResourceLocation.fromNamespaceAndPath("arcana", "gummy_bear");

    /** Distance within which a bear hops at its target. */
    static final double REACH = 2.2;
    /** Ticks from the hop until the bite lands. */
    static final int STRIKE_AT = 7;
    /** Default ticks between attacks. */
    static final int ATTACK_TICKS = 26;

    private static final String STRIKE = "arcana_gummy_strike";
    private static final String VICTIM = "arcana_gummy_victim";

    /** How many bears each caster has conjured; picks the next colour. */
    private static final Map<UUID, Integer> NEXT = new ConcurrentHashMap<>();

    @SubscribeEvent
    public static void setup(FMLCommonSetupEvent event) {
        event.enqueueWork(() -> SummonBehaviours.register(TYPE, new GummyTroop()));
    }

    // ── placement: the next colour in the rainbow ──────────────────────

    @Override
    public void prepare(ServerPlayer owner, Mob mob, MagicCatalog.Spell spell) {
        if (mob instanceof GummyBear bear) {
            // merge returns the new count, so the first bear gets ordinal 0 (red), the seventh
            // gets 6, which setColour wraps back to red.
            int ordinal = NEXT.merge(owner.getUUID(), 1, Integer::sum) - 1;
            bear.setColour(ordinal);   // setColour wraps around
        }
    }

    // ── ai: close, hop, bite ───────────────────────────────────────────

    @Override
    public void ai(ServerPlayer owner, Mob mob, LivingEntity target, boolean ridden) {
        if (!(mob instanceof GummyBear bear) || !(mob.level() instanceof ServerLevel level)) return;
        long now = level.getGameTime();
        CompoundTag data = mob.getPersistentData();

        if (target != null) {
            mob.getLookControl().setLookAt(target, 30.0F, 30.0F);
            // Re-path toward the target every 8 ticks.
            if (mob.tickCount % 8 == 0) mob.getNavigation().moveTo(target, 1.5);
            // Hop at the target once in reach and the attack is ready.
            if (mob.onGround() && mob.distanceToSqr(target) < REACH * REACH
                    && mob.hasLineOfSight(target) && now >= data.getLong("arcana_next_attack")) {
                bear.act(GummyBear.HOP);
                // Only horizontal direction counts; a near-zero vector is not normalized, so a
                // bear right on top of its target hops straight up rather than dividing by zero.
                Vec3 toward = target.position().subtract(mob.position()).multiply(1, 0, 1);
                toward = toward.lengthSqr() < 1.0E-4 ? Vec3.ZERO : toward.normalize().scale(0.3);
                // 0.42 vertical is the hop; 0.3 horizontal carries the bear toward the target
                // during the STRIKE_AT (7) ticks before the bite.
                mob.setDeltaMovement(toward.x, 0.42, toward.z);
                mob.hasImpulse = true;
                data.putLong(STRIKE, now + STRIKE_AT);
                data.putInt(VICTIM, target.getId());
                // Stored attack interval, or the default when none is set.
                int interval = data.getInt("arcana_attack_ticks");
                // A stored interval of 0 or missing falls back to ATTACK_TICKS (26).
                data.putLong("arcana_next_attack", now + (interval > 0 ? interval : ATTACK_TICKS));
                bear.squeak(SoundEvents.SLIME_JUMP_SMALL, 0.6F, 1.6F);
            }
        } else {
            // No target: follow the owner.
            if (mob.distanceToSqr(owner) > 3.0 * 3.0) {
                if (mob.tickCount % 10 == 0) mob.getNavigation().moveTo(owner, 1.2);
                // Too far behind: teleport next to the owner if there is room.
                if (mob.distanceToSqr(owner) > 32.0 * 32.0) {
                    Vec3 spot = owner.position().add(
                            (mob.getRandom().nextDouble() - 0.5) * 3.0, 0,
                            (mob.getRandom().nextDouble() - 0.5) * 3.0);
                    // The box is moved to the spot first so the bear only teleports where it would
                    // not collide.
                    if (level.noCollision(mob, mob.getBoundingBox().move(spot.subtract(mob.position())))) {
                        mob.teleportTo(spot.x, spot.y, spot.z);
                    }
                }
            } else {
                mob.getNavigation().stop();   // close enough: stay put
            }
        }

        // Land the pending bite from wherever the hop carried us.
        if (data.contains(STRIKE) && now >= data.getLong(STRIKE)) {
            Entity victim = level.getEntity(data.getInt(VICTIM));
            // The pending bite is removed before the checks, so a bite that misses or is blocked
            // is dropped, never retried.
            data.remove(STRIKE);
            data.remove(VICTIM);
            // Reach is widened by one block, to 3.2, because the hop may carry the bear past or
            // away from the victim.
            if (victim instanceof LivingEntity living && living.isAlive()
                    && mob.distanceToSqr(living) < (REACH + 1.0) * (REACH + 1.0)
                    && !SummonAction.friendly(owner, living)
                    && living.hurt(mob.damageSources().mobAttack(mob), (float) data.getDouble("arcana_damage"))) {
                Vec3 push = living.position().subtract(mob.position()).multiply(1, 0, 1);
                // Knockback takes the reverse of the push direction, which sends the victim away
                // from the bear.
                if (push.lengthSqr() > 1.0E-4) living.knockback(0.25, -push.x, -push.z);
                bear.squeak(SoundEvents.SLIME_SQUISH_SMALL, 0.7F, 1.3F);
            }
        }

        // Tick navigation and controls by hand.
        mob.getNavigation().tick();
        mob.getMoveControl().tick();
        mob.getLookControl().tick();
        mob.getJumpControl().tick();
    }
}
