package dev.arcana.magic.cosmos;

import dev.arcana.magic.realms.SpaceEnvironment;
import dev.arcana.util.Guard;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * <b>Void Ray</b> - a flying hunter without gravity, steered by its own core
 * instead of goals.
 *
 * <h2>The motion is the whole game</h2>
 * It moves as a point in three-space: <b>cruise</b> (wandering around its home
 * point), <b>circle</b> (orbiting above its quarry), <b>swoop</b> (a dive at the
 * quarry's lead point) and <b>pull</b> (climbing clear before deciding again).
 * It always faces along its velocity.
 *
 * <p>A bite on a non-creative player in a vacuum dimension tears the player's air
 * away along the ray's motion.
 */
public final class VoidRay extends Monster {
    /** Feature key for the guarded AI step. */
    public static final String FEATURE = "Void Ray";

    /**
     * Synced so the client sees the flight mode; only mode(byte) resets per-mode state, showMode
     * only changes the synced value.
     */
    private static final EntityDataAccessor<Byte> MODE =
            SynchedEntityData.defineId(VoidRay.class, EntityDataSerializers.BYTE);

    /** Flight modes, synced to the client. */
    public static final byte CRUISE = 0;
    public static final byte CIRCLE = 1;
    public static final byte SWOOP = 2;
    /** Broke off after a swoop - climbing clear before choosing the next mode. */
    public static final byte PULL = 3;

    /** Entity event sent when a bite lands. */
    public static final byte BITE_EVENT = 71;

    /** How long the void tears a bitten player for. */
    public static final int TEAR_TICKS = 100;

    /**
     * Ticks the death animation lasts before tickDeath removes the entity.
     */
    public static final int DEATH_TICKS = 56;

    // --- core tuning ---
    static final double SIGHT = 40.0;
    static final double LOSE = 64.0;     // hysteresis band above SIGHT, so targets are not dropped and re-found
    static final double CRUISE_SPEED = 0.30;
    static final double CIRCLE_SPEED = 0.50;
    static final double SWOOP_SPEED = 1.00;   // ~20 blocks/sec
    static final double PULL_SPEED = 0.62;

    /**
     * Set lazily on the first server AI step from the current position, and saved so the cruise
     * area survives a reload.
     */
    private Vec3 home;
    /** Drift waypoint while cruising. */
    private Vec3 waypoint;
    /**
     * Ticks spent in the current mode; reset to 0 only when mode(byte) actually changes the mode.
     */
    private int modeTicks;
    /** Circle loitering is finite: after this many ticks it swoops. */
    private int circleFor;
    /**
     * Forces a new waypoint after 220 ticks, so an unreachable waypoint cannot hold the ray
     * forever.
     */
    private int waypointTicks;
    /** Orbit phase while circling. */
    private double orbit;
    /** Direction of the orbit; re-rolled every circle. */
    private double orbitTurn = 1.0;

    /** Client: game time of the last bite. */
    public long biteTime = Long.MIN_VALUE;

    /**
     * Client-side wing bank: the yaw rate, eased in/out, so the wings lean into a
     * turn rather than flickering with it. Not synced.
     */
    public float bank;
    public float bankO;

    public VoidRay(EntityType<? extends VoidRay> type, Level level) {
        super(type, level);
        this.setNoGravity(true);
        this.xpReward = 12;
        // No-op controls: steer() writes velocity and rotation directly, and a vanilla controller
        // would overwrite them every tick.
        this.moveControl = new MoveControl(this) {
            @Override
            public void tick() { }
        };
        this.lookControl = new LookControl(this) {
            @Override
            public void tick() { }
        };
    }

    public static AttributeSupplier.Builder attributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 36.0)
                .add(Attributes.ARMOR, 2.0)
                .add(Attributes.ATTACK_DAMAGE, 7.0)
                .add(Attributes.ATTACK_KNOCKBACK, 0.0)
                .add(Attributes.FOLLOW_RANGE, SIGHT)
                .add(Attributes.MOVEMENT_SPEED, CRUISE_SPEED)
                .add(Attributes.FLYING_SPEED, SWOOP_SPEED);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(MODE, CRUISE);
    }

    public byte mode() {
        return this.entityData.get(MODE);
    }

    /** Sets the synced mode without resetting any mode state. */
    public void showMode(byte mode) {
        if (mode() != mode) this.entityData.set(MODE, mode);
    }

    /**
     * Same-mode calls return early, so the circle timer, orbit direction and swoop sound are not
     * re-rolled each tick.
     */
    private void mode(byte mode) {
        if (mode() == mode) return;
        this.entityData.set(MODE, mode);
        this.modeTicks = 0;
        if (mode == CIRCLE) {
            // Loiter length lies in 50..109 ticks.
            this.circleFor = 50 + this.random.nextInt(60);
            this.orbitTurn = this.random.nextBoolean() ? 1.0 : -1.0;
            LivingEntity quarry = getTarget();
            // Start the orbit phase at the ray's current bearing from the quarry, so the first
            // orbit point is on its own side and it does not cut across.
            if (quarry != null) this.orbit = Math.atan2(getZ() - quarry.getZ(), getX() - quarry.getX());
        } else if (mode == SWOOP) {
            playSound(SoundEvents.PHANTOM_SWOOP, 2.2f, 0.6f + this.random.nextFloat() * 0.15f);
        }
    }

    // ==================================================================== core
    @Override
    protected void registerGoals() {
        // Empty by design: target selection and locomotion are both done in steer().
    }

    @Override
    public boolean causeFallDamage(float distance, float multiplier, DamageSource source) {
        return false;
    }

    @Override
    protected void checkFallDamage(double y, boolean onGround, BlockState state, BlockPos pos) {
    }

    @Override
    public AABB getBoundingBoxForCulling() {
        return getBoundingBox().inflate(1.6, 1.2, 1.6);
    }

    /** Moves by the current velocity with a little drag; input is ignored. */
    @Override
    public void travel(Vec3 input) {
        // Only the side that controls the entity moves it; the 0.97 drag is the only slowdown, so
        // speed decays about 3% per tick once steering stops.
        if (isControlledByLocalInstance()) {
            move(MoverType.SELF, getDeltaMovement());
            setDeltaMovement(getDeltaMovement().scale(0.97));
        }
        // Called on both sides so limb animation keeps running.
        calculateEntityAnimation(false);
    }

    // ==================================================================== tick
    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide) {
            this.bankO = this.bank;
            // Bank toward the scaled yaw rate; once dead, hold the current bank.
            float yawRate = isAlive() ? Mth.clamp(Mth.wrapDegrees(getYRot() - yRotO) * 7.0f,
                    -50.0f, 50.0f) : this.bank;
            this.bank += (yawRate - this.bank) * 0.18f;
        }
    }

    @Override
    public void handleEntityEvent(byte id) {
        if (id == BITE_EVENT) {
            this.biteTime = level().getGameTime();
        } else {
            super.handleEntityEvent(id);
        }
    }

    // =========================================================== targeting
    /** A valid target: alive, in this level, vulnerable, not a creative or spectator player. */
    private boolean prey(LivingEntity e) {
        return e != null && e.isAlive() && !e.isRemoved() && e.level() == level()
                && !e.isInvulnerable()
                && !(e instanceof Player p && (p.isCreative() || p.isSpectator()));
    }

    @Nullable
    private LivingEntity quarry() {
        LivingEntity t = getTarget();
        // Drops the target beyond LOSE (64) but only acquires within SIGHT (40); compared squared
        // to avoid a square root.
        if (t != null && (!prey(t) || distanceToSqr(t) > LOSE * LOSE)) {
            setTarget(null);
            t = null;
        }
        // Searches only every 10th tick to limit the nearest-player scan cost.
        if (t == null && this.tickCount % 10 == 0) {
            Player p = level().getNearestPlayer(getX(), getY(), getZ(), SIGHT,
                    e -> e instanceof LivingEntity le && prey(le) && hasLineOfSight(e));
            if (p != null) setTarget(p);
        }
        return getTarget();
    }

    // ====================================================================== AI
    @Override
    protected void customServerAiStep() {
        super.customServerAiStep();
        Guard.run(FEATURE, this::steer);
    }

    private void steer() {
        if (this.home == null) this.home = position();
        this.modeTicks++;

        LivingEntity quarry = quarry();
        // Losing the quarry always returns to cruise, even mid-swoop, since the other modes need a
        // target (pull tolerates null).
        if (quarry == null && mode() != CRUISE) mode(CRUISE);
        // A target found while cruising starts a circle; the other modes keep their own
        // transitions.
        if (quarry != null && mode() == CRUISE) mode(CIRCLE);

        switch (mode()) {
            case CIRCLE -> circle(quarry);
            case SWOOP -> swoop(quarry);
            case PULL -> pull(quarry);
            default -> cruise();
        }

        // Face where we are going - the nose IS the dive.
        Vec3 v = getDeltaMovement();
        // Below 0.01 squared speed the heading is too noisy to face along, so the last rotation is
        // kept.
        if (v.lengthSqr() > 1.0e-4) {
            // Minecraft yaw is measured from +Z, hence the -90 degree offset from atan2(z, x).
            float yaw = (float) (Mth.atan2(v.z, v.x) * (180f / (float) Math.PI)) - 90f;
            float pitch = (float) (-Mth.atan2(v.y, v.horizontalDistance()) * (180f / (float) Math.PI));
            setYRot(Mth.rotLerp(0.5f, getYRot(), yaw));
            // Pitch is clamped to ±60 degrees so a steep dive does not flip the model.
            setXRot(Mth.clamp(Mth.lerp(0.4f, getXRot(), pitch), -60f, 60f));
            this.yBodyRot = getYRot();
            this.yHeadRot = getYRot();
        }
    }

    // ------------------------------------------------------------- cruise
    private void cruise() {
        // Re-pick when reached within 3 blocks (9 squared), timed out, or blocked by a collision.
        if (this.waypoint == null || ++this.waypointTicks > 220
                || position().distanceToSqr(this.waypoint) < 9.0
                || this.horizontalCollision || this.verticalCollision) {
            double a = this.random.nextDouble() * Math.PI * 2;
            // Waypoint is 10..30 blocks out horizontally and ±7 vertically from home.
            double d = 10 + this.random.nextDouble() * 20;
            this.waypoint = this.home.add(Math.cos(a) * d,
                    (this.random.nextDouble() - 0.5) * 14,
                    Math.sin(a) * d);
            this.waypointTicks = 0;
        }
        Vec3 to = this.waypoint.subtract(position());
        // Gentle meander: the want-vector wanders perpendicular, so the arc curves.
        Vec3 side = new Vec3(-to.z, 0, to.x);
        // Skipped when the waypoint is straight above or below: the side vector is then zero and
        // cannot be normalized.
        if (side.lengthSqr() > 1.0e-6) {
            to = to.normalize().add(side.normalize().scale(0.25 * Math.sin(this.tickCount * 0.05)));
        }
        fly(to, CRUISE_SPEED, 0.06, 0.02);
    }

    // ------------------------------------------------------------- circle
    /** Orbit above the quarry for a while, then swoop. */
    private void circle(LivingEntity quarry) {
        double r = 11.0;
        // Angular step = linear speed / radius, so 0.5/11 ≈ 0.045 rad per tick, a full orbit in
        // about 138 ticks.
        this.orbit += this.orbitTurn * (CIRCLE_SPEED / r);
        Vec3 mark = quarry.position().add(0, 4.5, 0);
        // Aims 0.6 rad ahead of the current phase so the steering chases a point along the orbit
        // instead of the ray's own spot; the y term bobs ±1.5 blocks.
        Vec3 want = mark.add(Math.cos(this.orbit + this.orbitTurn * 0.6) * r,
                1.5 * Math.sin(this.orbit * 1.7),
                Math.sin(this.orbit + this.orbitTurn * 0.6) * r);
        fly(want.subtract(position()), CIRCLE_SPEED, 0.12, 0.03);

        // Strike when it has held the circle long enough and can see the quarry.
        if (this.modeTicks > this.circleFor && hasLineOfSight(quarry)) mode(SWOOP);
    }

    // -------------------------------------------------------------- swoop
    /** Dive at the quarry's lead point; bite on contact, otherwise pull out. */
    private void swoop(LivingEntity quarry) {
        Vec3 mark = quarry.getBoundingBox().getCenter();
        Vec3 moving = quarry.getDeltaMovement();
        double dist = mark.distanceTo(position());
        // Lead by the quarry's velocity for the estimated flight time, capped at 10 ticks; e.g. 15
        // blocks away at speed 1.0 leads 10 ticks, not 15.
        Vec3 lead = mark.add(moving.scale(Math.min(10.0, dist / SWOOP_SPEED)))
                .subtract(position());
        fly(lead, SWOOP_SPEED, 0.24, 0.07);

        // Bite when the muzzle reaches the quarry or the boxes touch.
        Vec3 muzzle = position().add(0, getBbHeight() * 0.5, 0)
                .add(getDeltaMovement().normalize().scale(0.9));
        // Either check bites: the muzzle probe covers a fast pass where boxes may not overlap on a
        // tick, the box test covers a slow touch.
        boolean bite = muzzle.distanceTo(mark) < 1.4 + quarry.getBbWidth() * 0.5
                || getBoundingBox().inflate(0.3).intersects(quarry.getBoundingBox());
        if (bite) {
            bite(quarry);
            mode(PULL);
            return;
        }
        // Missed: pull out once the mark is behind, or after a hard time limit
        // (never dive forever).
        Vec3 behindYou = mark.subtract(position());
        // Hard cap at 50 ticks; after 8 ticks, a mark behind the velocity with more than 3 blocks
        // gap counts as a miss.
        if (this.modeTicks > 50
                || this.modeTicks > 8 && behindYou.dot(getDeltaMovement()) < 0 && dist > 3.0) {
            mode(PULL);
        }
    }

    // --------------------------------------------------------------- pull
    /** Climb clear after a swoop, then decide again. */
    private void pull(@Nullable LivingEntity quarry) {
        Vec3 v = getDeltaMovement();
        // Falls back to the look direction when nearly stopped, since a zero velocity cannot be
        // normalized.
        Vec3 dir = v.lengthSqr() < 1.0e-4 ? getLookAngle() : v.normalize();
        fly(dir.add(0, 0.35, 0), PULL_SPEED, 0.05, 0.03);
        // Pull lasts a random 23..30 ticks; the bound is re-rolled every tick.
        if (this.modeTicks > 22 + this.random.nextInt(8)) mode(quarry == null ? CRUISE : CIRCLE);
    }

    /**
     * Steering: turn the current heading toward <code>want</code> by at most
     * <code>turnStep</code>, accelerate speed toward <code>speed</code> by at most
     * <code>accel</code> - so a dive is an arc, not a cut corner. The turn is
     * spherical, so it still works when heading and want are antiparallel.
     */
    private void fly(Vec3 want, double speed, double turnStep, double accel) {
        // A zero want cannot be normalized; steering is skipped and the velocity kept.
        if (want.lengthSqr() < 1.0e-8) return;
        Vec3 v = getDeltaMovement();
        Vec3 heading = v.lengthSqr() < 1.0e-6 ? getLookAngle() : v.normalize();
        heading = turn(heading, want.normalize(), turnStep);
        double current = v.length();
        // Speed changes by at most accel per tick, e.g. swoop from 0.5 reaches 1.0 in about 8
        // ticks at 0.07.
        current += Mth.clamp(speed - current, -accel, accel);
        setDeltaMovement(heading.scale(current));
    }

    /**
     * Rotate <code>from</code> (unit) toward <code>to</code> by at most
     * <code>maxRad</code> radians, along the great circle between them. At 180
     * degrees the axis is under-determined; any perpendicular works, so it falls
     * back to a fixed one.
     */
    static Vec3 turn(Vec3 from, Vec3 to, double maxRad) {
        double angle = Math.acos(Math.clamp(from.dot(to), -1.0, 1.0));
        // Within one step the heading snaps to the target, so it never overshoots.
        if (angle <= maxRad) return to;
        Vec3 axis = from.cross(to);
        if (axis.lengthSqr() < 1.0e-8) {
            // Crossing with a fixed axis that is not near-parallel to from guarantees a non-zero
            // perpendicular axis.
            axis = from.cross(Math.abs(from.y) > 0.9 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0));
        }
        axis = axis.normalize();
        // Rodrigues: rotate from by maxRad about axis.
        return from.scale(Math.cos(maxRad))
                .add(axis.cross(from).scale(Math.sin(maxRad)))
                .normalize();
    }

    // --------------------------------------------------------------- maw
    private void bite(LivingEntity quarry) {
        // A failed hit (blocked or cancelled) gives no bite effects or tear.
        if (!doHurtTarget(quarry)) return;
        level().broadcastEntityEvent(this, BITE_EVENT);
        playSound(SoundEvents.PHANTOM_BITE, 2.0f, 0.65f + this.random.nextFloat() * 0.1f);
        if (quarry instanceof ServerPlayer sp && SpaceEnvironment.vacuum(sp.level().dimension())
                && !sp.isCreative()) {
            VoidDiver.tear(sp, TEAR_TICKS);
            // The air is torn away along the ray's motion.
            CosmosEffects.airTorn(sp, getDeltaMovement());
        }
    }

    /** Retaliates against a valid attacker, starting to circle if it was cruising. */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        boolean hurt = super.hurt(source, amount);
        // e != this keeps the ray from targeting itself on self-inflicted damage.
        if (hurt && source.getEntity() instanceof LivingEntity e && prey(e) && e != this) {
            setTarget(e);
            if (mode() == CRUISE) mode(CIRCLE);
        }
        return hurt;
    }

    /** Slows to a stop while dying, then removes itself after DEATH_TICKS. */
    @Override
    protected void tickDeath() {
        this.deathTime++;
        setDeltaMovement(getDeltaMovement().scale(0.92));
        if (this.deathTime >= DEATH_TICKS && !level().isClientSide() && !isRemoved()) {
            // Event 60 is the vanilla death poof particles on clients.
            level().broadcastEntityEvent(this, (byte) 60);
            remove(Entity.RemovalReason.KILLED);
        }
    }

    @Override
    protected SoundEvent getAmbientSound() {
        return SoundEvents.PHANTOM_AMBIENT;
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return SoundEvents.PHANTOM_HURT;
    }

    @Override
    protected SoundEvent getDeathSound() {
        return SoundEvents.PHANTOM_DEATH;
    }

    public float getVoicePitch() {
        return 0.55f + this.random.nextFloat() * 0.15f;
    }

    @Override
    protected float getSoundVolume() {
        return 2.2f;
    }

    @Override
    public int getAmbientSoundInterval() {
        return 160;
    }

    // ============================================================= persistence
    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        if (this.home != null) {
            tag.putDouble("HomeX", this.home.x);
            tag.putDouble("HomeY", this.home.y);
            tag.putDouble("HomeZ", this.home.z);
        }
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.contains("HomeX")) {
            this.home = new Vec3(tag.getDouble("HomeX"), tag.getDouble("HomeY"), tag.getDouble("HomeZ"));
        }
    }
}
