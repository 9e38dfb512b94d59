/*
 * Runs Lucifer's morning-star attack as an AI goal: it starts only against a valid, airborne enemy
 * in sight and off cooldown, chants, then fires shards at a fixed stagger until the planned count
 * is out. Each shard is launched through a player proxy and driven by three callbacks. `steer`
 * re-aims it every step, `strike` applies damage and knockdown on contact, and `ended` shows a
 * burnout visual for some endings. The goal fields (`ready`, `target`, `elapsed`, `shards`,
 * `released`, `chant`) are set in `canUse` and `start`, advanced in `tick`, and reset in `stop`.
 */
package dev.arcana.magic.lucifer;

import dev.arcana.magic.arts.ArtsDamage;
import dev.arcana.magic.arts.ArtsShots;
import dev.arcana.magic.arts.ArtsTargets;
import dev.arcana.magic.arts.ArtsVisuals;
import dev.arcana.magic.mobspells.MobSpellcasting;
import dev.arcana.magic.server.MagicSounds;
import dev.arcana.util.Guard;

import java.util.EnumSet;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

/**
 * Lucifer's morning star: against an airborne target he chants, then releases a staggered volley of
 * homing shards from alternating palms. Shards that hit an airborne, non-boss target knock it down.
 */
final class LuciferMorningStar extends Goal {

    static final String SPELL = "arcana:lucifer_morning_star";
    public static final int STYLE = 666;

    /** Visual part of the flying shard. */
    public static final int SHARD = 0;
    /** Appears on impact. */
    public static final int STRIKE = 1;
    /** Shown when a shard burns out without hitting. */
    public static final int BURNOUT = 2;
    /** Ticks of chanting before the first shard. */
    public static final int CHANT = 26;

    /** Ticks between consecutive shards. */
    static final int STAGGER = 3;
    /**
     * Shard count used when neither fierce condition in `start` holds.
     */
    static final int SHARDS = 5;
    /** Shard count in phase 2 or below half health. */
    static final int FIERCE_SHARDS = 7;

    /**
     * Shot lifetime handed to `life()`; `steer` can cut it to 12 once the quarry is lost.
     */
    static final int LIFE = 70;
    static final double RANGE = 64.0D;
    static final double LAUNCH_SPEED = 1.4D;
    static final double TOP_SPEED = 2.6D;
    static final float DAMAGE = 3.0F;

    public static final int STRIKE_SHOWN = 18;
    public static final int BURNOUT_SHOWN = 16;

    private final Lucifer lucifer;
    /**
     * Game tick before which `canUse` refuses to start again; set in `stop`.
     */
    private long ready;
    private LivingEntity target;
    private int elapsed;

    /** How many shards will be launched total. */
    private int shards;
    /**
     * Shards launched so far; the goal continues only while this is below `shards`.
     */
    private int released;
    /**
     * Ticks of chanting before the first shard for the current cast, either 20 or `CHANT`.
     */
    private int chant;

    LuciferMorningStar(Lucifer lucifer) {
        this.lucifer = lucifer;
        setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    private long now() {
        return lucifer.level().getGameTime();
    }

    private boolean valid(LivingEntity enemy) {
        // 72 blocks, squared
        return enemy != null
                && MobSpellcasting.enemy(lucifer, enemy)
                && lucifer.distanceToSqr(enemy) <= 5184.0D;
    }

    @Override
    public boolean canUse() {
        // The cooldown check against `ready` comes last here, so a busy, staggering or
        // already-casting Lucifer never starts.
        if (!Guard.enter("Lucifer") || lucifer.busy() || lucifer.staggering()
                || lucifer.castingSpell() >= 0 || now() < ready) return false;
        LivingEntity enemy = lucifer.getTarget();
        if (!valid(enemy)) return false;
        // The enemy must be within 64 blocks to start, but `valid` lets the cast continue out to
        // 72.
        if (lucifer.distanceToSqr(enemy) > RANGE * RANGE) return false;
        if (!LuciferFlight.airborne(enemy)) return false;
        if (!lucifer.hasLineOfSight(enemy)) return false;
        target = enemy;
        return true;
    }

    @Override
    public void start() {
        elapsed = 0;
        released = 0;
        // Fierce mode raises the count to 7 shards and shortens the chant from 26 to 20 ticks.
        boolean fierce = lucifer.phase() == 2 || lucifer.getHealth() < lucifer.getMaxHealth() * 0.5F;
        shards = fierce ? FIERCE_SHARDS : SHARDS;
        chant = fierce ? 20 : CHANT;
        Guard.run("Lucifer", () -> {
            lucifer.casting(90);
            // Sets the wanted position to his own position at speed 0, so he holds still while
            // chanting.
            lucifer.getMoveControl().setWantedPosition(
                    lucifer.getX(), lucifer.getY(), lucifer.getZ(), 0.0D);
            Vec3 at = lucifer.getEyePosition();
            lucifer.level().playSound(null, at.x, at.y, at.z, SoundEvents.BEACON_POWER_SELECT,
                    SoundSource.HOSTILE, 3.0F, 1.5F);
            lucifer.level().playSound(null, at.x, at.y, at.z, SoundEvents.AMETHYST_BLOCK_RESONATE,
                    SoundSource.HOSTILE, 3.0F, 0.6F);
            LuciferSounds.chant(lucifer);
        });
    }

    @Override
    public boolean canContinueToUse() {
        return released < shards && !lucifer.busy() && !lucifer.staggering() && valid(target);
    }

    @Override
    public void tick() {
        if (!(lucifer.level() instanceof ServerLevel level) || target == null) return;
        Vec3 look = target.getEyePosition();
        lucifer.getLookControl().setLookAt(look.x, look.y, look.z, 40.0F, 40.0F);

        elapsed++;
        // Shard i fires once `elapsed` reaches chant + i·3. For a normal cast, that is ticks 26,
        // 29, 32, 35 and 38. The loop also releases any shards that are overdue.
        while (released < shards && elapsed >= chant + released * STAGGER) {
            int shard = released++;
            // If a launch fails, `released` is set to `shards` so `canContinueToUse` ends the goal
            // on its next check.
            if (!Guard.run("Lucifer", () -> launch(level, shard))) {
                released = shards;
                return;
            }
            if (shard == 0) lucifer.releasedNow();
        }
    }

    @Override
    public void stop() {
        Guard.always("Lucifer", () -> {
            // Ends the cast only if spell 90 is still the one casting, so a spell started by
            // something else is left alone.
            if (lucifer.castingSpell() == 90) lucifer.castEnded();
        });
        RandomSource random = lucifer.getRandom();
        // The cooldown is 30 ticks if no shard was fired. Otherwise it is 70–99 ticks in phase 2
        // and 90–129 ticks in other phases.
        ready = now() + (released == 0 ? 30 : lucifer.phase() == 2 ? 70 + random.nextInt(30) : 90 + random.nextInt(40));
        target = null;
    }

    private Vec3 palm(boolean right) {
        double size = lucifer.getScale();
        // Converts the body yaw from degrees to radians. The forward vector (−sin, 0, cos) then
        // matches the entity's facing.
        float yaw = lucifer.yBodyRot * (float) (Math.PI / 180.0);
        Vec3 forward = new Vec3(-Mth.sin(yaw), 0.0D, Mth.cos(yaw));
        Vec3 rightward = new Vec3(-forward.z, 0.0D, forward.x);
        // The palm sits 4.1 up, 1.1 forward and 1.45 to the side, each scaled by the entity's
        // size.
        return lucifer.position().add(0.0D, 4.1D * size, 0.0D)
                .add(forward.scale(1.1D * size))
                .add(rightward.scale((right ? 1 : -1) * 1.45D * size));
    }

    private void launch(ServerLevel level, int index) {
        ServerPlayer proxy = LuciferPhaseTwo.proxy(lucifer, level);
        RandomSource random = lucifer.getRandom();
        // Even-numbered shards leave the right palm and odd-numbered shards the left, so the
        // volley alternates.
        boolean right = index % 2 == 0;
        Vec3 from = palm(right);

        Vec3 toward = target.getBoundingBox().getCenter().subtract(from);
        toward = toward.lengthSqr() < 1.0E-6D ? lucifer.getLookAngle() : toward.normalize();
        Vec3 side = new Vec3(-toward.z, 0.0D, toward.x);
        side = side.lengthSqr() < 1.0E-6D ? new Vec3(1.0D, 0.0D, 0.0D) : side.normalize();
        // The launch direction is not aimed straight at the target. It blends 0.75 toward the
        // target, 0.5–1.05 out to the palm's side, 0.2–0.75 upward and up to ±0.15 of jitter per
        // axis, so shards fan out before `steer` bends them in.
        Vec3 out = toward.scale(0.75D)
                .add(side.scale((right ? 1 : -1) * (0.5D + random.nextDouble() * 0.55D)))
                .add(0.0D, 0.2D + random.nextDouble() * 0.55D, 0.0D)
                .add((random.nextDouble() - 0.5D) * 0.3D, (random.nextDouble() - 0.5D) * 0.3D, (random.nextDouble() - 0.5D) * 0.3D)
                .normalize();

        // Phase 2 triples the damage, from 3 to 9.
        float damage = DAMAGE * (lucifer.phase() == 2 ? 3.0F : 1.0F);
        ArtsShots.shot(proxy, SPELL, STYLE, SHARD, from, out.scale(LAUNCH_SPEED))
                .radius(0.3D).life(LIFE).threat(9.0F)
                .power(10, lucifer.phase() == 2 ? 2 : 1)
                .fade(8)
                .protectionShields()
                .put("quarry", target.getUUID())
                .put("sender", lucifer.getUUID())
                .put("grip", 0.85D + random.nextDouble() * 0.3D)
                .onStep(LuciferMorningStar::steer)
                .onHit((owner, shot, struck, at) -> strike(owner, shot, struck, at, damage))
                .onEnd(LuciferMorningStar::ended)
                .launch();

        MagicSounds.at(level, from, "homing_launch", 1.6F, 0.7F + random.nextFloat() * 0.15F);
        level.playSound(null, from.x, from.y, from.z, SoundEvents.AMETHYST_BLOCK_CHIME,
                SoundSource.HOSTILE, 2.2F, 0.55F + random.nextFloat() * 0.2F);
    }

    /**
     * Homes a shard on its quarry (or back on the sender once reflected), accelerating from launch to top
     * speed and leading the target's motion. A shard that loses its quarry burns out soon after.
     */
    private static void steer(ServerPlayer owner, ArtsShots.Shot s) {
        // Speed ramps linearly over the first 10 ticks of age. At age 5, for example, it is 1.4 +
        // 1.2·0.5 = 2.0.
        double pace = LAUNCH_SPEED + (TOP_SPEED - LAUNCH_SPEED) * Math.min(1.0D, s.age / 10.0D);
        UUID hunted = s.reflections > 0 ? (UUID) s.get("sender") : (UUID) s.get("quarry");
        LivingEntity quarry = hunted != null && s.level.getEntity(hunted) instanceof LivingEntity living
                && living.isAlive() && !living.isRemoved() ? living : null;
        if (quarry != null && !ArtsTargets.enemy(owner, quarry)) quarry = null;

        // `put` returns null only the first time `lost` is stored, so the lifetime is clamped to
        // 12 just once.
        if (quarry == null && s.age > 3 && s.data.put("lost", Boolean.TRUE) == null) s.life = Math.min(s.life, 12);

        Vec3 heading = s.vel.lengthSqr() < 1.0E-6D ? new Vec3(0.0D, 1.0D, 0.0D) : s.vel.normalize();
        double speed = pace;

        // For the first 3 ticks the shard keeps its launch heading, which preserves the fan-out.
        if (quarry != null && s.age > 3) {
            Vec3 centre = quarry.getBoundingBox().getCenter();
            Vec3 moving = new Vec3(quarry.getX() - quarry.xo, quarry.getY() - quarry.yo, quarry.getZ() - quarry.zo);
            double distance = centre.distanceTo(s.pos);
            // Leads the target by its last-tick displacement times the estimated ticks to arrive,
            // distance / pace, capped at 18 ticks.
            Vec3 ahead = centre.add(moving.scale(Math.min(18.0D, distance / pace))).subtract(s.pos);
            if (ahead.lengthSqr() > 1.0E-6D) {
                Vec3 want = ahead.normalize();
                double lined = heading.dot(want);
                // Within 7 blocks the shard may turn 0.8 rad per step. Farther out, the limit
                // grows from 0.155·grip at age 4 and stops at 0.5·grip from age 14.
                double reach = distance < 7.0D ? 0.80D : Math.min(0.50D, 0.12D + 0.035D * (s.age - 3)) * (Double) s.get("grip");
                heading = turn(heading, want, reach);
                // Speed scales with alignment: full pace when heading straight at the aim point,
                // falling to half pace when perpendicular or facing away.
                speed = pace * (0.5D + 0.5D * Math.max(0.0D, lined));
            }
        }

        Vec3 next = heading.scale(speed);
        // Velocity is replaced, and `changed()` called, only when the new velocity differs by more
        // than 0.01.
        if (next.distanceToSqr(s.vel) > 1.0E-4D) {
            s.vel = next;
            s.changed();
        }
    }

    /** Rotates heading toward want by at most reach radians. */
    static Vec3 turn(Vec3 heading, Vec3 want, double reach) {
        // The dot product is clamped to [−1, 1] so rounding cannot push `acos` out of its domain
        // and return NaN.
        double angle = Math.acos(Math.clamp(heading.dot(want), -1.0D, 1.0D));
        if (angle <= reach) return want;
        Vec3 axis = heading.cross(want);
        // When heading and want are parallel or opposite, the cross product vanishes. A fixed x or
        // y axis, chosen away from the heading, then gives a usable rotation axis.
        if (axis.lengthSqr() < 1.0E-8D) axis = heading.cross(Math.abs(heading.y) > 0.9D
                ? new Vec3(1.0D, 0.0D, 0.0D) : new Vec3(0.0D, 1.0D, 0.0D));
        axis = axis.normalize();
        // axis × heading is the unit vector perpendicular to heading, pointing toward want. Mixing
        // cos(reach) and sin(reach) rotates heading by exactly `reach`.
        return heading.scale(Math.cos(reach)).add(axis.cross(heading).scale(Math.sin(reach))).normalize();
    }

    private static void strike(ServerPlayer owner, ArtsShots.Shot shot, LivingEntity struck, Vec3 at, float damage) {
        // Visuals, sounds and knockdown follow only when `ArtsTargets.hit` returns true.
        if (!ArtsTargets.hit(owner, SPELL, struck, at, damage, ArtsDamage.STAR)) return;

        ServerLevel level = owner.serverLevel();
        ArtsVisuals.make(level, STYLE).part(STRIKE).owner(owner).target(struck)
                .power(shot.mastery, shot.tier).at(at).vector(shot.vel)
                .duration(STRIKE_SHOWN).seed(level.random.nextInt()).send();
        MagicSounds.at(level, at, "homing_hit", 1.4F, 0.7F + level.random.nextFloat() * 0.2F);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.FIREWORK_ROCKET_BLAST,
                SoundSource.HOSTILE, 1.4F, 0.8F + level.random.nextFloat() * 0.2F);

        // Bosses and grounded entities are not knocked down.
        if (struck.isAlive() && !ArtsTargets.boss(struck) && LuciferFlight.airborne(struck)) knockDown(struck);
    }

    /** Ends elytra and creative-style flight and sends the entity downward. */
    private static void knockDown(LivingEntity e) {
        if (e instanceof ServerPlayer player) {
            if (player.isFallFlying()) player.stopFallFlying();
            // Creative and spectator players keep their ability flight, and only survival-type
            // flight is switched off.
            if (player.getAbilities().flying && !player.isCreative() && !player.isSpectator()) {
                player.getAbilities().flying = false;
                player.onUpdateAbilities();
            }
        }
        Vec3 motion = e.getDeltaMovement();
        // Horizontal motion keeps 40%. Vertical motion drops 0.9 below the lesser of its current
        // value and zero, so upward 0.5 becomes −0.9 and falling −0.3 becomes −1.2.
        e.setDeltaMovement(motion.x * 0.4D, Math.min(motion.y, 0.0D) - 0.9D, motion.z * 0.4D);
        // Setting `hurtMarked` makes the server send the changed motion to the client.
        e.hurtMarked = true;
    }

    private static void ended(@Nullable ServerPlayer owner, ArtsShots.Shot shot, Vec3 at, ArtsShots.Ending ending) {
        // The burnout visual appears only when the shard hits terrain, expires or its owner is
        // gone. Every other ending returns without a visual.
        if (ending != ArtsShots.Ending.TERRAIN && ending != ArtsShots.Ending.EXPIRED
                && ending != ArtsShots.Ending.OWNER_GONE) return;
        ArtsVisuals.make(shot.level, STYLE).part(BURNOUT).power(shot.mastery, shot.tier)
                .at(at).vector(shot.vel).duration(BURNOUT_SHOWN).seed(shot.level.random.nextInt()).send();
    }
}
