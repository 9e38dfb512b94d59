package dev.arcana.magic.ancient;

import dev.arcana.ability.server.ManaPool;
import dev.arcana.util.Guard;

import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ambient.AmbientCreature;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * The Echo Moth: a small flying creature that drifts around its home, is drawn to a nearby player who has mana,
 * marks them on contact and then darts away. It also flees from anything that hurts it.
 */
public class EchoMoth extends AmbientCreature {
    public static final String FEATURE = "Echo Moth";
    public static final String EFFECTS = "Echo Moth (effects)";
    public static final int DEATH_CLIP = 20;
    public static final int FADE = 10;

    /** Distance within which a player draws the moth in. */
    static final double DRAWN = 10.0;
    /** Farthest from home a player may be to draw the moth, and a flight may carry it. */
    static final double LEASH = 14.0;

    /** Wander box around home, horizontally. */
    static final double WANDER = 4.5;
    /** Steering speeds (blocks per tick): drifting, drawn to a player, fleeing. */
    static final double CRUISE = 0.06, CHASE = 0.1, FLIGHT = 0.16;
    /** Ticks before the moth can mark again. */
    static final int MARK_AGAIN = 160;

    /** Client-only per-tick effects; a no-op unless replaced on the client. */
    public static Consumer<EchoMoth> clientTick = moth -> {};
    public Object look;

    Vec3 home;
    /** Current behaviour ("drift"/"drawn"/"flee"), for debugging; never decides anything. */
    String doing = "";

    private Vec3 aim;
    private long nextAim, nextLook, fleeUntil, markAgainAt;
    private net.minecraft.world.phys.Vec3 fleeFrom;
    private ServerPlayer drawnTo;

    public EchoMoth(EntityType<? extends EchoMoth> type, Level level) {
        super(type, level);
        setNoGravity(true);
    }

    public static AttributeSupplier attributes() {
        return createMobAttributes().add(Attributes.MAX_HEALTH, 2.0)
            .add(Attributes.MOVEMENT_SPEED, 0.3).add(Attributes.FOLLOW_RANGE, 16.0).build();
    }

    @Override
    public void tick() {
        super.tick();
        setNoGravity(true);
        if (level().isClientSide) {
            Guard.run(EFFECTS, () -> clientTick.accept(this));
        }
    }

    @Override
    protected void customServerAiStep() {
        super.customServerAiStep();
        if (level() instanceof ServerLevel sl) {
            Guard.run(FEATURE, () -> fly(sl));
        }
    }

    /** This moth's own fixed quirks: [0,1) from its id, so no two moths flutter in sync. */
    private double seed(int k) {
        // The id and slot are mixed by two large multipliers; floorMod keeps the result in 0..999
        // even for a negative product, so the quirk lies in [0,1).
        return Math.floorMod(getId() * 7919 + k * 104729, 1000) / 1000.0;
    }

    /** The brain: wander a box around home (free-flight, no pathfinder), get drawn in by a player with mana and mark them, flee whatever hurts it. */
    private void fly(ServerLevel level) {
        long now = level.getGameTime();
        if (home == null) {
            home = position();
        }
        // Look for a player to be drawn to every half second.
        if (now >= nextLook) {
            nextLook = now + 10;
            // While fleeing the moth never picks a target, so a mark or a hit is not undone by the
            // next look.
            drawnTo = fleeUntil > now ? null : drawnTo(level);
        }
        // A flight that has carried the moth beyond the leash ends at once, so fleeing cannot drag
        // it away from home for good.
        if (fleeUntil > now && position().distanceTo(home) > LEASH) {
            fleeUntil = now;
        }

        // Where we're heading this flight, and how fast.
        Vec3 goal;
        double cruise;
        if (fleeUntil > now && fleeFrom != null) {
            Vec3 away = position().subtract(fleeFrom);
            // If the threat sits on the moth itself the direction is undefined, so it falls back
            // to +x rather than normalizing a near-zero vector.
            away = away.lengthSqr() < 1.0E-4 ? new Vec3(1, 0, 0) : away.normalize();
            // The goal is 3 blocks away and slightly up; it moves with the moth each tick, so the
            // flight keeps pushing outward until fleeUntil passes.
            goal = position().add(away.scale(3.0)).add(0, 0.6, 0);
            cruise = FLIGHT;
            doing = "flee";
        } else if (drawnTo != null) {
            // Hover beside the player at this moth's own angle and height.
            double s = seed(1) * Math.PI * 2;
            goal = drawnTo.position()
                .add(Math.cos(s) * 0.35, drawnTo.getBbHeight() * (0.45 + 0.30 * seed(2)), Math.sin(s) * 0.35);
            cruise = CHASE;
            doing = "drawn";
            // Mark the player on contact, then dart away from them.
            if (now >= markAgainAt && getBoundingBox().inflate(0.15).intersects(drawnTo.getBoundingBox())) {
                AncientCity.mark(drawnTo, this);
                markAgainAt = now + MARK_AGAIN;
                // The dart lasts 40 to 69 ticks, well under MARK_AGAIN, so the moth may be drawn
                // back before it can mark again.
                fleeUntil = now + 40 + random.nextInt(30);
                fleeFrom = drawnTo.position().add(0, drawnTo.getBbHeight() * 0.5, 0);
                drawnTo = null;
            }
        } else {
            // A new wander point is picked when the timer runs out, the point is reached (within
            // about 0.77 blocks) or the moth bumps into something.
            if (aim == null || now >= nextAim || distanceToSqr(aim) < 0.6
                    || horizontalCollision || verticalCollision) {
                aim = home.add(
                    (random.nextDouble() - 0.5) * 2 * WANDER,
                    (random.nextDouble() - 0.4) * 2.4,
                    (random.nextDouble() - 0.5) * 2 * WANDER);
                BlockPos ab = BlockPos.containing(aim);
                // A point inside a solid block is swapped for home, which the moth left from and
                // so can be reached.
                if (!level.getBlockState(ab).getCollisionShape(level, ab).isEmpty()) {
                    aim = home;
                }
                nextAim = now + 30 + random.nextInt(60);
            }
            goal = aim;
            cruise = CRUISE;
            doing = "drift";
        }

        // Steer: blend velocity toward the goal (moths carry inertia), plus a flutter that
        // sways with a per-moth rhythm instead of jittering.
        Vec3 to = goal.subtract(position());
        double dist = to.length();
        Vec3 desired = dist < 1.0E-4 ? Vec3.ZERO
            : to.scale(cruise * Math.min(1, dist / 1.5) / dist);
        Vec3 v = getDeltaMovement();
        // Only 12% of the gap to the wanted velocity is closed each tick, which gives the inertia;
        // a full step would snap direction.
        v = v.add(desired.subtract(v).scale(0.12));
        // Each moth's phase offset of up to 100 ticks and its own phases keep the flutter of
        // neighbouring moths out of step.
        double t = now + seed(3) * 100;
        v = v.add(
            Math.sin(t * 0.37 + seed(4) * 6) * 0.004,
            Math.sin(t * 0.61 + seed(5) * 6) * 0.011,
            Math.cos(t * 0.43 + seed(6) * 6) * 0.004);
        setDeltaMovement(v);
        // Below this speed atan2 is unstable, so the heading is kept rather than spun by noise.
        if (v.horizontalDistanceSqr() > 1.0E-5) {
            float yaw = (float)(Mth.atan2(v.z, v.x) * Mth.RAD_TO_DEG) - 90.0f;
            setYRot(Mth.rotLerp(0.25f, getYRot(), yaw));
            yBodyRot = getYRot();
            yHeadRot = getYRot();
        }
    }

    /** The nearest living survival player within reach, inside the leash, who has mana. */
    private ServerPlayer drawnTo(ServerLevel level) {
        ServerPlayer best = null;
        double bd = DRAWN * DRAWN;
        for (ServerPlayer p : level.players()) {
            if (!p.isAlive() || p.isSpectator() || p.isCreative()) {
                continue;
            }
            double d = p.distanceToSqr(this);
            // Both checks are needed: the player must be within DRAWN of the moth and within LEASH
            // of home, so a moth never follows someone off its territory.
            if (d >= bd || p.position().distanceTo(home) > LEASH) {
                continue;
            }
            // Only players whose refreshed mana is positive count; the pool is refreshed here, not
            // just read.
            if (ManaPool.refresh(p) <= 0) {
                continue;
            }
            best = p;
            bd = d;
        }
        return best;
    }

    /** Startled: flee from whatever hurt us. */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        boolean hit = super.hurt(source, amount);
        // Only a hit that landed and has an entity behind it startles the moth; damage from no
        // source, such as the world, does not make it flee.
        if (hit && !level().isClientSide && source.getEntity() != null) {
            fleeUntil = level().getGameTime() + 50;
            fleeFrom = source.getEntity().position();
            drawnTo = null;
        }
        return hit;
    }

    @Override
    protected void tickDeath() {
        // Remove after 30 ticks of dying.
        deathTime++;
        // The moth is removed only on the server and only once; the client only counts deathTime
        // for its fade.
        if (deathTime >= 30 && !level().isClientSide && !isRemoved()) {
            remove(RemovalReason.KILLED);
        }
    }

    @Override
    public boolean removeWhenFarAway(double distSqr) {
        // 96 blocks squared, so the moth despawns only beyond 96 blocks from the nearest player.
        return distSqr > 96.0 * 96.0;
    }

    // Silent in flight, and it dampens vibrations.
    @Override protected MovementEmission getMovementEmission() { return MovementEmission.NONE; }
    @Override public boolean dampensVibrations() { return true; }
    /** Allied with the ancient city's kin. */
    @Override
    public boolean isAlliedTo(Entity other) {
        return AncientCity.kin(other) || super.isAlliedTo(other);
    }

    // Nothing pushes the moth, and it pushes nothing.
    @Override public boolean isPushable() { return false; }
    @Override protected void doPush(Entity e) { }
    @Override protected void pushEntities() { }
    @Override public boolean isIgnoringBlockTriggers() { return true; }
    // It flies: no fall damage, ever, however the update runs.
    @Override protected void checkFallDamage(double y, boolean g, BlockState s, BlockPos p) { }
    @Override public boolean causeFallDamage(float d, float m, DamageSource source) { return false; }

    @Override
    protected int getBaseExperienceReward() {
        return 1 + random.nextInt(3);
    }

    // An occasional sculk click.
    @Override
    protected SoundEvent getAmbientSound() {
        return random.nextInt(3) == 0 ? SoundEvents.SCULK_CLICKING : null;
    }
    @Override protected SoundEvent getHurtSound(DamageSource source) { return SoundEvents.BAT_HURT; }
    @Override protected SoundEvent getDeathSound() { return SoundEvents.BAT_DEATH; }
    @Override protected float getSoundVolume() { return 0.35f; }
    @Override public float getVoicePitch() { return 1.6f + random.nextFloat() * 0.3f; }
    @Override public int getAmbientSoundInterval() { return 200; }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // With no home yet nothing is written; on load home stays null and is taken from the
        // position on the next server step.
        if (home != null) {
            tag.putDouble("ArcanaHomeX", home.x);
            tag.putDouble("ArcanaHomeY", home.y);
            tag.putDouble("ArcanaHomeZ", home.z);
        }
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.contains("ArcanaHomeX")) {
            home = new Vec3(tag.getDouble("ArcanaHomeX"), tag.getDouble("ArcanaHomeY"), tag.getDouble("ArcanaHomeZ"));
        }
    }
}
