package dev.arcana.magic.mobspells;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.util.LandRandomPos;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.MaceItem;
import net.minecraft.world.item.ProjectileWeaponItem;
import net.minecraft.world.item.TieredItem;
import net.minecraft.world.item.TridentItem;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Where spellcasters stand while they fight: they back away when pressed, close in when out of range or
 * sight, and otherwise strafe or stand behind their allies. They also sidestep incoming projectiles
 * ({@link #dodge}).
 *
 * <p>Only mobs this class understands are positioned at all: no weapon in hand, an active AI, and a known
 * caster record ({@link #mage}).</p>
 */
@EventBusSubscriber(modid = "arcana")
public final class CasterMovement {
    /** Back off below this distance. */
    public static final double NEAR = 8.0;
    /** Step in beyond this distance. */
    public static final double FAR = 16.0;
    /** The distance casters try to hold. */
    public static final double BAND = (NEAR + FAR) / 2;

    /**
     * Each mode has its own speed in speed() and its own way of choosing a spot in destination().
     */
    private enum Mode {RETREAT, CLOSE, STRAFE, SUPPORT}
    /**
     * A chosen stance: where to go, until which game tick, which side to strafe to, and how.
     */
    private record Plan(Vec3 destination, long until, int side, Mode mode) {
    }

    /**
     * Keyed by mob UUID and held only in memory; the server tick trims old entries and server stop
     * clears both maps.
     */
    private static final Map<UUID, Plan> PLANS = new HashMap<>();
    /** Game tick before which a mob will not try to dodge again. */
    private static final Map<UUID, Long> DODGES = new HashMap<>();

    private CasterMovement() {
    }

    /** Items that mark a mob as a weapon fighter rather than a caster. */
    public static boolean weapon(ItemStack stack) {
        Item item = stack.getItem();
        // An empty stack never counts as a weapon, whatever item it reports.
        return !stack.isEmpty() && (item instanceof TieredItem || item instanceof ProjectileWeaponItem
                || item instanceof TridentItem || item instanceof MaceItem);
    }

    /** @return whether positioning (and the dodging that rides with it) is ours to drive this mob. */
    public static boolean mage(Mob mob) {
        return mob instanceof PathfinderMob && mob.isAlive() && !mob.isNoAi() && !weapon(mob.getMainHandItem())
                && MobCasters.caster(mob) != null;
    }

    /** Whether the mob's kit contains anything *other* than casting at the foe. */
    private static boolean supports(Mob mob) {
        MobCasters.Caster caster = MobCasters.caster(mob);
        if (caster == null) return false;
        for (MobSpellcasting.Spell kit : caster.kit()) {
            // Any spell not aimed at the enemy, such as buffs or heals, makes the mob a support
            // caster.
            if (kit.aim != MobSpellcasting.Aim.ENEMY) return true;
        }
        return false;
    }

    /**
     * The movement multiplier a stance implies: faster when retreating, slower when strafing.
     */
    public static float speed(Mob mob) {
        Plan plan = PLANS.get(mob.getUUID());
        // A mob with no stance moves at normal speed.
        if (plan == null) return 1.0F;
        return switch (plan.mode) {
            case RETREAT -> 1.25F;
            case STRAFE -> 0.9F;
            case CLOSE, SUPPORT -> 1.0F;
        };
    }

    /**
     * Where the mob wants to stand, with hysteresis: a stance survives for 20–40 ticks unless the mob is
     * pressed or has arrived, so the pathfinder is not handed a fresh goal every tick.
     *
     * @return the spot to walk to, or {@code null} when no reachable spot was found.
     */
    public static Vec3 destination(PathfinderMob mob, LivingEntity target) {
        long now = mob.level().getGameTime();
        double distance = mob.distanceTo(target);
        Plan planned = PLANS.get(mob.getUUID());
        // Being close only counts as pressed if the mob is not already retreating, so a retreat is
        // not re-planned every tick.
        boolean pressed = distance < NEAR && (planned == null || planned.mode != Mode.RETREAT);
        // Arrived: the stance is met, so a new one is chosen.
        boolean arrived = planned != null && planned.destination != null && mob.position().distanceToSqr(planned.destination) < 1.2;
        // A plan with a null destination is also kept until it expires, so a failed search is not
        // retried every tick.
        if (planned != null && now < planned.until && !pressed && !arrived) return planned.destination;
        int side = planned == null ? (mob.getRandom().nextBoolean() ? 1 : -1)
                : (mob.getRandom().nextFloat() < 0.35F ? -planned.side : planned.side);
        Vec3 away = mob.position().subtract(target.position()).multiply(1, 0, 1);
        // When mob and target stand at the same spot, any fixed direction is used to avoid
        // normalizing a zero vector.
        away = away.lengthSqr() < 1.0E-4 ? new Vec3(1, 0, 0) : away.normalize();
        Mode mode;
        Vec3 destination;
        if (distance < NEAR) {
            mode = Mode.RETREAT;
            destination = LandRandomPos.getPosAway(mob, 10, 5, target.position());
        } else if (distance > FAR || !mob.hasLineOfSight(target)) {
            mode = Mode.CLOSE;
            // Walk in until the band, bounded by how far there actually is to walk.
            Vec3 goal = target.position().add(away.scale(distance > FAR ? BAND : Math.max(NEAR, distance - BAND / 3)));
            destination = LandRandomPos.getPosTowards(mob, 8, 4, goal);
            // If no random land spot is found toward the goal, the goal itself is walked to.
            if (destination == null) destination = goal;
        } else if (supports(mob) && allies(mob, target) instanceof Vec3 foes) {
            // Support stands behind the allies' centre, away from the target, offset to one side.
            mode = Mode.SUPPORT;
            Vec3 toFoe = foes.subtract(target.position()).multiply(1, 0, 1);
            toFoe = toFoe.lengthSqr() < 1.0E-4 ? away : toFoe.normalize();
            Vec3 wanted = foes.add(toFoe.scale(3)).add(new Vec3(-toFoe.z, 0, toFoe.x)
                    .scale(side * 1.5));
            // A support spot closer than NEAR to the target is replaced by a spot BAND away on the
            // allies' side.
            if (wanted.distanceTo(target.position()) < NEAR) wanted = target.position().add(toFoe.scale(BAND));
            destination = LandRandomPos.getPosTowards(mob, 6, 3, wanted);
        } else {
            mode = Mode.STRAFE;
            Vec3 wanted = mob.position().add(new Vec3(-away.z, 0, away.x)
                    .scale(side * 4)).add(away.scale(BAND - distance));
            destination = LandRandomPos.getPosTowards(mob, 5, 3, wanted);
            if (destination == null) {
                // Wall on this side: try the other.
                side = -side;
                destination = LandRandomPos.getPosTowards(mob, 5, 3, mob.position().add(new Vec3(-away.z, 0, away.x)
                        .scale(side * 4)));
            }
        }
        // The stance lasts 20 to 40 ticks from now, inclusive.
        PLANS.put(mob.getUUID(), new Plan(destination, now + 20 + mob.getRandom().nextInt(21), side, mode));
        return destination;
    }

    /** Centre of up to eight nearby living allies that have a target, or {@code null} if there are none. */
    private static Vec3 allies(Mob mob, LivingEntity target) {
        ArrayList<Vec3> near = new ArrayList<>();
        for (Mob other : mob.level().getEntitiesOfClass(Mob.class, mob.getBoundingBox().inflate(14), other ->
                other != mob && other.isAlive() && other.getTarget() != null
                        && MobSpellcasting.friendly(mob, other) && !(other instanceof Animal))) {
            // Only the first eight matches count toward the centre; the rest are skipped.
            if (near.size() < 8) near.add(other.position());
        }
        if (near.isEmpty()) return null;
        Vec3 sum = Vec3.ZERO;
        for (Vec3 v : near) sum = sum.add(v);
        return sum.scale(1.0 / near.size());
    }

    /**
     * Sidesteps a projectile on course to pass close to the mob. A quarter of the time the mob does not
     * react and waits a short while before trying again; a successful dodge has a longer cooldown.
     *
     * @return whether it stepped.
     */
    public static boolean dodge(Mob mob) {
        if (!(mob.level() instanceof ServerLevel level) || !mob.onGround()) return false;
        long now = level.getGameTime();
        // A mob never seen before has no cooldown.
        if (DODGES.getOrDefault(mob.getUUID(), Long.MIN_VALUE) > now) return false;
        Vec3 center = mob.getBoundingBox().getCenter();
        for (Projectile shot : level.getEntitiesOfClass(Projectile.class, mob.getBoundingBox().inflate(9), Entity::isAlive)) {
            Entity owner = shot.getOwner();
            if (owner == mob || (owner instanceof LivingEntity foe && MobSpellcasting.friendly(mob, foe))) continue;
            Vec3 velocity = shot.getDeltaMovement();
            double speed = velocity.lengthSqr();
            // Squared speed 0.09 is 0.3 blocks per tick.
            if (speed < 0.09) continue; // too slow to matter
            // Ticks until the shot is nearest the mob's centre, if it keeps its velocity; it lies
            // along the path from now.
            double along = center.subtract(shot.position()).dot(velocity) / speed;
            if (along < 0 || along > 12) continue; // moving away, or too far off
            Vec3 closest = shot.position().add(velocity.scale(along));
            // The shot must pass within 1.4 blocks of the centre to count as a threat.
            if (closest.distanceTo(center) > 1.4) continue;
            // A failed reaction roll still sets an 8-tick cooldown, so the check does not repeat
            // every tick against the same shot.
            if (mob.getRandom().nextFloat() > 0.75F) {
                DODGES.put(mob.getUUID(), now + 8);
                return false;
            }
            // Step across the projectile's path, away from its closest approach; the other side if blocked.
            Vec3 across = new Vec3(-velocity.z, 0, velocity.x);
            // A shot falling straight down has no horizontal direction; any fixed sideways step is
            // used.
            if (across.lengthSqr() < 1.0E-6) across = new Vec3(1, 0, 0);
            across = across.normalize();
            if (across.dot(center.subtract(closest)) < 0) across = across.scale(-1);
            // The assignment inside the second call flips the step direction, so the movement
            // below uses whichever side had room.
            if (!room(mob, across) && !room(mob, across = across.scale(-1))) return false;
            mob.setDeltaMovement(mob.getDeltaMovement().add(across.scale(0.55)).add(0, 0.3, 0));
            // Flags the velocity change so it is sent to clients.
            mob.hurtMarked = true;
            // After a successful dodge the next try waits 30 to 50 ticks.
            DODGES.put(mob.getUUID(), now + 30 + mob.getRandom().nextInt(21));
            return true;
        }
        return false;
    }

    /** A nudge is only worth making if the spot is not a wall or a drop. */
    private static boolean room(Mob mob, Vec3 side) {
        // Checks the spot the mob would land at 1.3 blocks along the step.
        AABB moved = mob.getBoundingBox().move(side.scale(1.3));
        if (!mob.level().noCollision(mob, moved)) return false;
        // Require ground below the landing spot, or one block further down.
        BlockPos below = BlockPos.containing(moved.getCenter().x, moved.minY - 0.5, moved.getCenter().z);
        return !mob.level().getBlockState(below).getCollisionShape(mob.level(), below).isEmpty()
                || !mob.level().getBlockState(below.below()).getCollisionShape(mob.level(), below.below()).isEmpty();
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        // Trims only every 200 server ticks.
        if (event.getServer().getTickCount() % 200 != 0) return;
        long now = event.getServer().overworld().getGameTime();
        // Entries expired for more than 400 ticks are dropped; the overworld game time stands in
        // as the clock for every level.
        PLANS.values().removeIf(plan -> plan.until < now - 400);
        DODGES.values().removeIf(until -> until < now - 400);
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        // Prevents plans and cooldowns keyed to old game times from leaking into the next server.
        PLANS.clear();
        DODGES.clear();
    }
}
