/*
 * Server-side spell logic for the wraith, plus the delayed tears that rend leaves behind. rend
 * picks a direction toward the prey and finds a free end point. It then hurts enemies near the
 * slash segment and teleports the wraith, queuing a Tear in the static TEARS list with the set of
 * entities it already hit. shift teleports the wraith behind the prey, and bite drains a player's
 * mana before hurting. After each server tick, tick scans TEARS and bursts each tear once it is 22
 * game ticks old, or drops it if its wraith is gone. The list is cleared when the server stops.
 */
package dev.arcana.magic.spirit;

import dev.arcana.ability.server.ManaPool;
import dev.arcana.magic.arts.ArtsTargets;
import dev.arcana.magic.arts.ArtsVisuals;
import dev.arcana.magic.mobspells.MobSpellcasting;
import dev.arcana.magic.shield.ProtectionShields;
import dev.arcana.util.Guard;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * The wraith's three spells, and the tears they leave in the air.
 *
 * Rend cuts along the line the wraith dashes through and leaves a tear there,
 * which bursts a moment later.
 */
@EventBusSubscriber(modid = "arcana")
public final class WraithSpells {

    /** Half-width, in blocks, of the rend's slash. */
    static final double CUT = 1.1;
    /** Radius of the rend's burst. */
    static final double TEAR_RADIUS = 2.2;
    /** The farthest a rend reaches. */
    static final double REND_REACH = 16.0;
    /** How far past the prey a rend carries the wraith. */
    static final double PAST = 4.5;

    /**
     * Used by the rend slash, the tear burst, and the two bite outcomes, in that order.
     */
    static final float CUT_DAMAGE = 11f;
    static final float TEAR_DAMAGE = 9f;
    static final float DEEP_BITE = 7f;
    static final float LIGHT_BITE = 2.5f;

    /** The share of a player's maximum mana the bite drinks. */
    static final double DRINK = 0.12;
    /** The least mana a bite tries to drink. */
    static final double LEAST_DRINK = 150;

    private WraithSpells() {}

    // =========================================================================
    // Rend
    // =========================================================================

    /**
     * Dashes the wraith through the prey and past it, cutting everything along the
     * way and leaving a tear that bursts shortly after.
     */
    static void rend(HollowWraith wraith, LivingEntity prey) {
        ServerLevel level = (ServerLevel) wraith.level();
        Vec3 from = wraith.position();

        // Runs between bounding-box centers; if the two nearly coincide (squared length below
        // 1e-4), the wraith's look direction is used instead.
        Vec3 through = prey.getBoundingBox().getCenter().subtract(wraith.getBoundingBox().getCenter());
        Vec3 flat = through.lengthSqr() < 1.0e-4 ? wraith.getLookAngle() : through;
        // Stay close to the ground: the slope is limited relative to the horizontal distance.
        Vec3 dir = new Vec3(flat.x, Math.clamp(flat.y, -0.35 * flat.horizontalDistance(),
                0.35 * flat.horizontalDistance()), flat.z);
        // Clamping can leave a zero vector, for example flat = (0, 3, 0) has horizontal distance
        // 0, so y clamps to 0; the fallback is then +x.
        dir = dir.lengthSqr() < 1.0e-4 ? new Vec3(1, 0, 0) : dir.normalize();

        // Example: prey 6 blocks away gives min(16, 10.5) = 10.5; prey 14 away is capped at 16.
        double reach = Math.min(REND_REACH, through.length() + PAST);
        // Walk the far end back until the wraith fits there.
        Vec3 to = null;
        // Tries 11 spots, stepping back from the full reach by 0, 0.5, … 5 blocks, and takes the
        // first where the moved bounding box has no collision.
        for (double back = 0; back <= 5 && to == null; back += 0.5) {
            Vec3 at = from.add(dir.scale(reach - back));
            if (level.noCollision(wraith, wraith.getBoundingBox().move(at.subtract(from)))) to = at;
        }
        // Failing that, try above the far end.
        for (double up = 1; up <= 6 && to == null; up += 1) {
            // Then tries 1 to 6 blocks straight above the full-reach point.
            Vec3 at = from.add(dir.scale(reach)).add(0, up, 0);
            if (level.noCollision(wraith, wraith.getBoundingBox().move(at.subtract(from)))) to = at;
        }
        // If nothing fits, the full-reach point is used even though it collides.
        if (to == null) to = from.add(dir.scale(reach));

        // The slash runs at the wraith's middle height.
        double mid = wraith.getBbHeight() * 0.62;
        Vec3 start = from.add(0, mid, 0);
        Vec3 end = to.add(0, mid, 0);

        // Cut everything along the line first, remembering who was hit.
        Set<UUID> cut = new HashSet<>();
        // The box is padded by CUT + 1 only to gather candidates; the exact test is the segment
        // distance below. For example, an entity 0.6 wide is cut when its center lies within 1.4
        // of the segment.
        AABB slash = new AABB(start, end).inflate(CUT + 1.0);
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, slash,
                other -> other != wraith && other.isAlive() && MobSpellcasting.enemy(wraith, other))) {
            Vec3 center = e.getBoundingBox().getCenter();
            if (distance(center, start, end) > CUT + e.getBbWidth() / 2) continue;
            if (ProtectionShields.shelters(e, start, wraith)) continue;
            // Only entities whose hurt call returns true are recorded, so an entity the cut failed
            // to damage can still be hit by the tear.
            if (e.hurt(wraith.damageSources().mobAttack(wraith), CUT_DAMAGE)) cut.add(e.getUUID());
        }

        // Move the wraith to the far end.
        wraith.teleportTo(to.x, to.y, to.z);
        wraith.setDeltaMovement(dir.scale(0.25));

        // One seed drives both visuals; the second is offset by 7.
        int seed = wraith.getRandom().nextInt();
        // Part 0 is kept live so its id can be stored in the tear and finished later from tick;
        // part 1 is sent once and runs its own 20 ticks.
        ArtsVisuals.Effect tear = ArtsVisuals.make(level, 110)
                .part(0).owner(wraith).power(0, 0).at(start).vector(end.subtract(start))
                .radius(TEAR_RADIUS).duration(24).seed(seed)
                .points(List.of(end)).live();
        ArtsVisuals.make(level, 110)
                .part(1).owner(wraith).power(0, 0).at(start).vector(end.subtract(start))
                .radius(1.0).duration(20).seed(seed + 7).send();
        ArtsTargets.sound(level, end, SoundEvents.PLAYER_ATTACK_SWEEP, 1.6f, 0.5f);
        ArtsTargets.sound(level, end, SoundEvents.GHAST_SCREAM, 1.4f, 0.7f);
        ArtsTargets.sound(level, to, SoundEvents.ENDERMAN_TELEPORT, 1.4f, 0.5f);

        // At most 64 tears are pending; past that the rend still cuts but leaves no burst.
        if (TEARS.size() < 64) {
            TEARS.add(new Tear(wraith, level, start, end, tear.id(),
                    level.getGameTime(), cut));
        }
    }

    // =========================================================================
    // Shift
    // =========================================================================

    /**
     * Teleports the wraith behind the prey: up to 70 degrees off center, 7 to 11
     * blocks away, and a little above the prey's eye height.
     */
    static void shift(HollowWraith wraith, LivingEntity prey) {
        ServerLevel level = (ServerLevel) wraith.level();
        RandomSource random = wraith.getRandom();
        // Unit vector opposite the prey's yaw, ignoring pitch.
        Vec3 behind = Vec3.directionFromRotation(0, prey.getYRot()).scale(-1);

        Vec3 best = null;
        for (int attempt = 0; attempt < 10; attempt++) {
            // Rotates that vector about the vertical axis by a uniform angle in ±70 degrees.
            double turn = Math.toRadians((random.nextDouble() - 0.5) * 140);
            Vec3 way = new Vec3(behind.x * Math.cos(turn) - behind.z * Math.sin(turn),
                    0,
                    behind.x * Math.sin(turn) + behind.z * Math.cos(turn));
            // Distance is 7 to 11 blocks and lift is 1 to 3.2 blocks; the wraith's eye height is
            // subtracted so its eyes, not its feet, land at that lift above the prey's eyes.
            double d = 7 + random.nextDouble() * 4;
            double lift = 1 + random.nextDouble() * 2.2;

            Vec3 at = new Vec3(prey.getX() + way.x * d,
                    prey.getEyeY() + lift - wraith.getEyeHeight(),
                    prey.getZ() + way.z * d);
            // The first attempt is kept as a fallback, so best is never null at the teleport even
            // if all 10 attempts collide.
            if (best == null) best = at;
            if (level.noCollision(wraith, wraith.getBoundingBox().move(at.subtract(wraith.position())))) {
                best = at;
                break;
            }
        }

        wraith.teleportTo(best.x, best.y, best.z);
        wraith.setDeltaMovement(Vec3.ZERO);
        ArtsTargets.sound(level, best, SoundEvents.ENDERMAN_TELEPORT, 1.4f, 0.45f);
        ArtsTargets.sound(level, best, SoundEvents.SOUL_ESCAPE.value(), 2.0f, 0.6f);
    }

    // =========================================================================
    // Bite
    // =========================================================================

    static void bite(HollowWraith wraith, LivingEntity prey) {
        wraith.victim(prey);
        DamageSource source = wraith.damageSources().mobAttack(wraith);

        ServerLevel level = (ServerLevel) wraith.level();
        ArtsTargets.sound(level, prey.getEyePosition(),
                SoundEvents.EVOKER_FANGS_ATTACK, 1.6f, 0.6f);

        if (prey instanceof ServerPlayer player) {
            // Drain mana from the player.
            double has = ManaPool.refresh(player);
            // Example: maximum mana 2000 gives 240; maximum 1000 gives 120, raised to the 150
            // floor.
            double drink = Math.max(LEAST_DRINK, ManaPool.maximum(player) * DRINK);
            // Example: has 100 and drink 150 means taken is 100, mana is set to 0, and because 100
            // < 150 the deep bite (7) applies.
            double taken = Math.min(has, drink);
            ManaPool.set(player, Math.max(0, has - taken));
            ArtsTargets.sound(level, player.getEyePosition(),
                    SoundEvents.SOUL_ESCAPE.value(), 1.8f, 0.8f);
            // The bite hurts more when the player had less mana than it wanted to drink.
            player.hurt(source, taken < drink ? DEEP_BITE : LIGHT_BITE);
        } else {
            // Non-players have no mana, so they always take the deep bite.
            prey.hurt(source, DEEP_BITE);
        }
    }

    // =========================================================================
    // Tears
    // =========================================================================

    private record Tear(HollowWraith wraith, ServerLevel level, Vec3 start, Vec3 end,
                        UUID visual, long born, Set<UUID> cut) {}

    /**
     * Shared by rend, which appends, and tick, which removes; it holds tears from every level at
     * once.
     */
    private static final List<Tear> TEARS = new ArrayList<>();

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        // Skips the guarded loop entirely when nothing is pending.
        if (TEARS.isEmpty()) return;
        Guard.run("Hollow Wraith", () -> {
            // Iterates over a copy because entries are removed inside the loop.
            for (Tear tear : List.copyOf(TEARS)) {
                // Age is measured on the tear's own level clock, which is also the clock used to
                // stamp born.
                long age = tear.level.getGameTime() - tear.born;
                boolean alive = tear.wraith.isAlive() && !tear.wraith.isRemoved()
                        && tear.wraith.level() == tear.level;
                // A tear whose wraith died, was removed, or moved to another level is dropped
                // without bursting, and its visual fades over 10.
                if (!alive) {
                    TEARS.remove(tear);
                    ArtsVisuals.finish(tear.visual, 10);
                    continue;
                }
                // Bursts on the first tick with age at least 22, just before the 24-tick visual
                // ends.
                if (age < 22) continue;
                TEARS.remove(tear);
                burst(tear);
                ArtsVisuals.finish(tear.visual, 2);
            }
        });
    }

    private static void burst(Tear tear) {
        HollowWraith wraith = tear.wraith;
        // Padded box for candidates; the exact radius test follows.
        AABB box = new AABB(tear.start, tear.end).inflate(TEAR_RADIUS + 1.0);
        for (LivingEntity e : tear.level.getEntitiesOfClass(LivingEntity.class, box,
                other -> other != wraith && other.isAlive() && MobSpellcasting.enemy(wraith, other))) {
            Vec3 center = e.getBoundingBox().getCenter();
            // Entities already cut by this rend are skipped, so each rend damages an enemy at most
            // once.
            if (tear.cut.contains(e.getUUID())) continue;
            Vec3 near = nearest(center, tear.start, tear.end);
            // Hits within TEAR_RADIUS plus half the entity's width of the nearest point on the
            // segment.
            if (center.distanceTo(near) > TEAR_RADIUS + e.getBbWidth() / 2) continue;
            if (ProtectionShields.shelters(e, near, wraith)) continue;
            if (e.hurt(wraith.damageSources().mobAttack(wraith), TEAR_DAMAGE)) {
                Vec3 out = center.subtract(near);
                // The push is 0.5 horizontally away from the line plus 0.25 up; an entity sitting
                // on the line is only lifted.
                out = out.lengthSqr() < 1.0e-4 ? Vec3.ZERO : out.normalize().scale(0.5);
                e.setDeltaMovement(e.getDeltaMovement().add(out.x, 0.25, out.z));
                // Marks the entity so its changed velocity is sent to clients.
                e.hurtMarked = true;
            }
        }
        Vec3 mid = tear.start.add(tear.end).scale(0.5);
        ArtsTargets.sound(tear.level, mid, SoundEvents.GLASS_BREAK, 2.0f, 0.5f);
        ArtsTargets.sound(tear.level, mid, SoundEvents.ENDER_EYE_DEATH, 1.5f, 0.55f);
    }

    /** Closest point on a segment. */
    static Vec3 nearest(Vec3 point, Vec3 start, Vec3 end) {
        Vec3 ab = end.subtract(start);
        // Projects the point onto the segment and clamps to [0, 1]. A degenerate segment returns
        // start. Example: start (0,0,0), end (10,0,0), point (12,3,0) gives t = 1.2, clamped to 1,
        // which is end.
        double t = ab.lengthSqr() < 1.0e-8 ? 0
                : Math.clamp(point.subtract(start).dot(ab) / ab.lengthSqr(), 0, 1);
        return start.add(ab.scale(t));
    }

    static double distance(Vec3 point, Vec3 start, Vec3 end) {
        return point.distanceTo(nearest(point, start, end));
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        // Drops pending tears so they do not hold wraiths and levels from a stopped server.
        TEARS.clear();
    }

    /**
     * Number of tears still waiting to burst.
     */
    static int tears() {
        return TEARS.size();
    }
}
