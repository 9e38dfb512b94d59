package dev.arcana.magic.spirit;

import dev.arcana.util.Guard;

import java.util.function.Consumer;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.FlyingMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * The Hollow Wraith — a flying boss of the spirit realm.
 *
 * <p>The body is a thin shell. What the thing <em>does</em> is decided by {@link WraithMind} on
 * the server, which writes the current action and the tick it began into synced data slots, so
 * every client plays out the same action on the same beat.</p>
 */
public class HollowWraith extends FlyingMob implements Enemy {
    /** Feature name used when guarding its server-side work. */
    public static final String FEATURE = "Hollow Wraith";
    /** Feature name used when guarding its client-side effects. */
    public static final String EFFECTS = FEATURE + " (effects)";

    /** Maximum health. */
    public static final float HEALTH = 120.0F;

    // ----- actions: synced codes the client plays -------------------------------------------

    /** Hanging still, drifting. */
    public static final int IDLE = 0;
    /** Shrieking. */
    public static final int SHRIEK = 1;
    /** Gathering a cero. */
    public static final int CERO = 2;
    /** Calling a storm. */
    public static final int STORM = 3;
    /** Vanishing. */
    public static final int VANISH = 4;
    /** Rising back out of nothing. */
    public static final int EMERGE = 5;
    /** Biting. */
    public static final int BITE = 6;

    /** Ticks the shriek takes. */
    public static final int SHRIEK_TICKS = 16;
    /** Ticks the vanish takes before a leaving wraith is discarded. */
    public static final int VANISH_TICKS = 12;
    /** Ticks the emerge takes. */
    public static final int EMERGE_TICKS = 14;
    /** Ticks the bite takes. */
    public static final int BITE_TICKS = 9;

    /** Ticks death takes before the husk is cleared. */
    public static final int DEATH_TICKS = 38;

    /**
     * The action code, its start tick and the victim id are synced so every client plays the same
     * action on the same beat; the client works out the age of an action from the start tick and
     * its own game time.
     */
    private static final EntityDataAccessor<Integer> ACTION =
            SynchedEntityData.defineId(HollowWraith.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Long> ACTION_START =
            SynchedEntityData.defineId(HollowWraith.class, EntityDataSerializers.LONG);
    private static final EntityDataAccessor<Integer> VICTIM =
            SynchedEntityData.defineId(HollowWraith.class, EntityDataSerializers.INT);

    /** Client-side effects for one wraith, installed by the client. */
    public static Consumer<HollowWraith> clientTick = w -> {};

    /** Client-side look state. */
    public Object look;

    /** The point it keeps to; kept a few blocks above the ground. */
    Vec3 home;
    /** Set once it starts to vanish: it ignores ordinary damage and is discarded when the vanish ends. */
    boolean leaving;
    /** Set on spawn so the emerge plays on its first server step. */
    boolean arriving;

    /**
     * @param type  the entity type this body belongs to.
     * @param level the owning level.
     */
    public HollowWraith(EntityType<? extends HollowWraith> type, Level level) {
        super(type, level);
        this.moveControl = new Drift(this);
        this.setNoGravity(true);
        this.xpReward = 30;
    }

    /** @return its attribute set. */
    public static AttributeSupplier attributes() {
        return FlyingMob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, HEALTH)
                .add(Attributes.ARMOR, 6.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.6)
                .add(Attributes.FLYING_SPEED, 0.6)
                .add(Attributes.MOVEMENT_SPEED, 0.3)
                .add(Attributes.FOLLOW_RANGE, 48.0)
                .add(Attributes.ATTACK_DAMAGE, 4.0)
                .build();
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // The start tick defaults far in the past, so a fresh body's action age is already large
        // and no timed action looks half-played. The victim defaults to -1, meaning none.
        builder.define(ACTION, IDLE).define(ACTION_START, -1000L).define(VICTIM, -1);
    }

    /**
     * The mind drives its behaviour; it targets players that {@code MobSpellcasting} treats as
     * its enemies.
     */
    @Override
    protected void registerGoals() {
        this.goalSelector.addGoal(1, new WraithMind(this));
        this.targetSelector.addGoal(2, new net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal<>(
                this, net.minecraft.world.entity.player.Player.class, 10, false, false,
                player -> dev.arcana.magic.mobspells.MobSpellcasting.enemy(this, player)));
    }

    /** @return the current action code. */
    public int action() {
        return this.entityData.get(ACTION);
    }

    /** @return the level tick the current action began. */
    public long actionStart() {
        return this.entityData.get(ACTION_START);
    }

    /** @return how long into the current action this is, in (fractional) ticks. */
    public double actionAge(float partialTick) {
        // A fraction of a tick, added to the level time, lets the client animate smoothly between
        // ticks. For example, at game time 1010 with a start of 1000 and a partial tick of 0.5,
        // the age is 10.5.
        return (double) this.level().getGameTime() + partialTick - this.actionStart();
    }

    /** @return the synced id of its current victim, or -1. */
    public int victim() {
        return this.entityData.get(VICTIM);
    }

    /**
     * Shows an action to every player's client.
     *
     * @param action the action code.
     */
    void act(int action) {
        // The code is written before the start tick, and both are set together, so a restarted
        // action of the same code still resets its age.
        this.entityData.set(ACTION, action);
        this.entityData.set(ACTION_START, this.level().getGameTime());
    }

    /**
     * Shows an action that began at the given tick.
     *
     * @param action     the action code.
     * @param gameTime   when it started (now, usually).
     */
    public void showAction(int action, long gameTime) {
        this.entityData.set(ACTION, action);
        this.entityData.set(ACTION_START, gameTime);
    }

    /** @param e its current victim, or null for none. */
    void victim(net.minecraft.world.entity.Entity e) {
        // Entity ids are non-negative, so -1 is free to stand for no victim.
        this.entityData.set(VICTIM, e == null ? -1 : e.getId());
    }

    @Override
    public void tick() {
        // Physics is off only for the duration of the base tick, so it passes through blocks while
        // moving, and is turned back on afterwards.
        this.noPhysics = true;
        super.tick();
        this.noPhysics = false;
        // Set again on every tick so that nothing clears the no-gravity flag for more than one
        // tick.
        this.setNoGravity(true);
        if (this.level().isClientSide()) {
            // Client effects run through the guard, so an error in them is contained under the
            // effects feature name rather than breaking the tick.
            Guard.run(EFFECTS, () -> clientTick.accept(this));
        }
    }

    /**
     * Holds the hover and aims the head: at a target while it has one, along its own drift while
     * it does not.
     */
    @Override
    protected void customServerAiStep() {
        super.customServerAiStep();
        if (!(this.level() instanceof ServerLevel serverLevel)) return;
        Guard.run(FEATURE, () -> {
            // A body loaded with no saved home, or created without spawn setup, adopts its current
            // position the first time it steps.
            if (this.home == null) this.home = this.position();
            if (this.arriving) {
                // Chosen on the first server step so it rises once, together.
                this.arriving = false;
                // This runs once only: arriving is cleared before the action is shown.
                this.act(EMERGE);
                HollowWraiths.sound(this, net.minecraft.sounds.SoundEvents.SOUL_ESCAPE.value(), 2.5F, 0.5F);
                HollowWraiths.sound(this, net.minecraft.sounds.SoundEvents.ENDERMAN_TELEPORT, 1.6F, 0.45F);
            }
            if (this.leaving) {
                // Slow down and vanish once the phase has had its time on the screen.
                if (this.action() != VANISH) this.act(VANISH);
                this.setDeltaMovement(this.getDeltaMovement().scale(0.6));
                // The age is measured from when the vanish began, so the body is discarded after
                // VANISH_TICKS ticks. The early return keeps a leaving wraith from turning toward
                // targets or moving its home.
                if (this.actionAge(0.0F) >= VANISH_TICKS) this.discard();
                return;
            }
            net.minecraft.world.entity.LivingEntity target = this.getTarget();
            if (target != null && target.isAlive()) {
                this.getLookControl().setLookAt(target, 40.0F, 40.0F);
                // The body follows the face.
                this.setYRot(this.getYHeadRot());
                this.yBodyRot = this.getYHeadRot();
            } else {
                // Drifting, it turns with where it is going.
                net.minecraft.world.phys.Vec3 v = this.getDeltaMovement();
                // A speed-squared threshold of 1.0E-4, about 0.01 blocks per tick, means it does
                // not spin toward the noise of an almost still body.
                if (v.horizontalDistanceSqr() > 1.0E-4) {
                    // This converts the travel direction to yaw. Minus 90 maps atan2's
                    // east-at-zero onto the game's south-at-zero yaw: moving toward +z gives 90 -
                    // 90 = 0.
                    float yaw = (float) (Math.atan2(v.z, v.x) * 180.0 / Math.PI) - 90.0F;
                    // The turn is capped at 6 degrees per step, so turning round takes about 30
                    // steps.
                    this.setYRot(net.minecraft.util.Mth.approachDegrees(this.getYRot(), yaw, 6.0F));
                    this.yBodyRot = this.getYRot();
                    this.yHeadRot = this.getYRot();
                }
            }
            // Keep home at least a few blocks above the ground beneath it.
            if (this.tickCount % 20 == 0 && this.home != null) {
                int ground = serverLevel.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING,
                        (int) Math.floor(this.home.x), (int) Math.floor(this.home.z));
                if (this.home.y < ground + 2.5) this.home = new Vec3(this.home.x, ground + 3.5, this.home.z);
            }
        });
    }

    /**
     * Marks it as arriving, so {@link #EMERGE} plays on its first server step, and sets its home
     * to where it spawned.
     */
    @Override
    public net.minecraft.world.entity.SpawnGroupData finalizeSpawn(net.minecraft.world.level.ServerLevelAccessor level,
                                                                   net.minecraft.world.DifficultyInstance difficulty,
                                                                   net.minecraft.world.entity.MobSpawnType reason,
                                                                   net.minecraft.world.entity.SpawnGroupData data) {
        // Only spawn setup sets arriving, so a wraith loaded from a save does not play the emerge
        // again.
        this.arriving = true;
        this.home = this.position();
        return super.finalizeSpawn(level, difficulty, reason, data);
    }

    /**
     * Goes away: vanished, not removed, so the animation gets to play. Idempotent.
     */
    void leave() {
        // This is a no-op once it is leaving or dead, so repeated calls do not restart the vanish
        // or replay the sound.
        if (this.leaving || !this.isAlive()) return;
        this.leaving = true;
        // The target is dropped so the vanish is not interrupted by turning toward an enemy; the
        // server step also skips aiming while it is leaving.
        this.setTarget(null);
        this.act(VANISH);
        HollowWraiths.sound(this, net.minecraft.sounds.SoundEvents.ENDERMAN_TELEPORT, 1.4F, 0.4F);
    }

    /**
     * On peaceful it vanishes. Otherwise it is discarded far from every player, and may vanish
     * when it has been idle at a distance.
     */
    @Override
    public void checkDespawn() {
        if (this.level().getDifficulty() == net.minecraft.world.Difficulty.PEACEFUL && this.shouldDespawnInPeaceful()) {
            this.leave();
            return;
        }
        // A persistent wraith never despawns, and its idle time is kept at zero.
        if (this.isPersistenceRequired() || this.requiresCustomPersistence()) {
            this.noActionTime = 0;
            return;
        }
        net.minecraft.world.entity.player.Player player = this.level().getNearestPlayer(this, -1.0);
        // With no player in the level at all, it neither despawns nor resets its idle time.
        if (player == null) return;
        double d = player.distanceToSqr(this);
        // The distances are compared squared: beyond 128 blocks it is discarded at once with no
        // vanish.
        if (d > 128.0 * 128.0) {
            this.discard();
        } else if (d > 40.0 * 40.0 && this.noActionTime > 600 && this.random.nextInt(600) == 0) {
            this.leave();
        } else if (d < 40.0 * 40.0) {
            this.noActionTime = 0;
        }
    }

    /** @return whether it goes on peaceful. */
    protected boolean shouldDespawnInPeaceful() {
        return true;
    }

    /** @return its own kind is not an enemy of it. */
    @Override
    public boolean isAlliedTo(net.minecraft.world.entity.Entity other) {
        return other instanceof HollowWraith || super.isAlliedTo(other);
    }

    /**
     * While vanishing it ignores damage that does not bypass invulnerability. A hit from a living
     * enemy turns it on the attacker when it has no live target or the attacker is closer.
     */
    @Override
    public boolean hurt(net.minecraft.world.damagesource.DamageSource source, float amount) {
        // Leaving it lets only damage that bypasses invulnerability through, so a command kill
        // still works while it vanishes.
        if (this.leaving && !source.is(net.minecraft.tags.DamageTypeTags.BYPASSES_INVULNERABILITY)) return false;
        boolean hurt = super.hurt(source, amount);
        // It retargets only on damage that landed, from a living enemy that is not another wraith.
        // It switches when it has no live target, or when the attacker is closer than the current
        // target.
        if (hurt && source.getEntity() instanceof net.minecraft.world.entity.LivingEntity attacker
                && attacker != this && attacker.isAlive() && !(attacker instanceof HollowWraith)
                && dev.arcana.magic.mobspells.MobSpellcasting.enemy(this, attacker)
                && (this.getTarget() == null || !this.getTarget().isAlive()
                        || this.distanceToSqr(attacker) < this.distanceToSqr(this.getTarget()))) {
            this.setTarget(attacker);
        }
        return hurt;
    }

    /**
     * On the server: back to idle, the mind lets go, and the death cry sounds.
     */
    @Override
    public void die(net.minecraft.world.damagesource.DamageSource source) {
        // The base death runs first; the rest is server-only, so the synced action and the release
        // are written once.
        super.die(source);
        if (!(this.level() instanceof ServerLevel)) return;
        Guard.run(FEATURE, () -> {
            // The action goes back to idle so clients stop playing whatever attack was underway
            // when it died.
            this.act(IDLE);
            WraithMind.release(this);
            HollowWraiths.sound(this, net.minecraft.sounds.SoundEvents.GHAST_DEATH, 2.2F, 0.55F);
        });
    }

    /** The death collapse: it slows and sinks, and the husk is cleared after {@link #DEATH_TICKS}. */
    @Override
    protected void tickDeath() {
        this.deathTime++;
        // Each tick scales its speed by 0.7 and adds a small sink. With the speed near zero it
        // settles at about 0.006 / 0.3, or 0.02 blocks per tick downward.
        this.setDeltaMovement(this.getDeltaMovement().scale(0.7).add(0.0, -0.006, 0.0));
        // The second cry is on tick 26 of the 38-tick collapse, and plays on the server only.
        if (this.deathTime == 26 && this.level() instanceof ServerLevel) {
            HollowWraiths.sound(this, net.minecraft.sounds.SoundEvents.SOUL_ESCAPE.value(), 2.0F, 0.6F);
        }
        // Removal happens on the server only, and once only. Replacing the base death tick means
        // this is the only place where the husk is cleared.
        if (this.deathTime >= DEATH_TICKS && !this.level().isClientSide && !this.isRemoved()) {
            this.remove(net.minecraft.world.entity.Entity.RemovalReason.KILLED);
        }
    }

    /** Saves the home point, if it has one. */
    @Override
    public void addAdditionalSaveData(net.minecraft.nbt.CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        if (this.home != null) {
            tag.putDouble("ArcanaHomeX", this.home.x);
            tag.putDouble("ArcanaHomeY", this.home.y);
            tag.putDouble("ArcanaHomeZ", this.home.z);
        }
    }

    /** Reads the home point, if one was saved. */
    @Override
    public void readAdditionalSaveData(net.minecraft.nbt.CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // Only Y is checked; the three keys are always written together.
        if (tag.contains("ArcanaHomeY")) {
            this.home = new Vec3(tag.getDouble("ArcanaHomeX"), tag.getDouble("ArcanaHomeY"), tag.getDouble("ArcanaHomeZ"));
        }
    }

    /** A wraith has no feet. */
    @Override
    public boolean causeFallDamage(float distance, float multiplier, net.minecraft.world.damagesource.DamageSource source) {
        return false;
    }

    /** It does not drown or suffocate in walls. */
    @Override
    public boolean isInvulnerableTo(net.minecraft.world.damagesource.DamageSource source) {
        return source.is(net.minecraft.world.damagesource.DamageTypes.DROWN)
                || source.is(net.minecraft.world.damagesource.DamageTypes.IN_WALL) || super.isInvulnerableTo(source);
    }

    /** No. */
    @Override
    public boolean isPushable() {
        return false;
    }

    /** Pushes nothing either. */
    @Override
    protected void pushEntities() {
    }

    /** @return not leashable. */
    @Override
    public boolean canBeLeashed() {
        return false;
    }

    /** @return not able to ride anything. */
    @Override
    protected boolean canRide(net.minecraft.world.entity.Entity vehicle) {
        return false;
    }

    /** Water does not hurt it. */
    @Override
    public boolean isSensitiveToWater() {
        return false;
    }

    /** Kept wide: the visuals reach further than the body does. */
    @Override
    public net.minecraft.world.phys.AABB getBoundingBoxForCulling() {
        // The culling box is widened by 2.5 sideways and 2 vertically, so the effects around the
        // body are not culled while it is off screen.
        return this.getBoundingBox().inflate(2.5, 2.0, 2.5);
    }

    /** A floating thing should turn to track you, not spin all the way round. */
    @Override
    public int getMaxHeadYRot() {
        return 60;
    }

    /** The same limit up and down. */
    @Override
    public int getMaxHeadXRot() {
        return 60;
    }

    @Override
    protected SoundEvent getAmbientSound() {
        return SoundEvents.GHAST_AMBIENT;
    }

    @Override
    protected SoundEvent getHurtSound(net.minecraft.world.damagesource.DamageSource source) {
        return SoundEvents.GHAST_HURT;
    }

    /** The collapse is its whole death scene; there is no second voice on top of it. */
    @Override
    protected SoundEvent getDeathSound() {
        return null;
    }

    /** Lower than a ghast. */
    @Override
    public float getVoicePitch() {
        return 0.5F + this.random.nextFloat() * 0.12F;
    }

    @Override
    protected float getSoundVolume() {
        return 1.6F;
    }

    /** Less talkative than a ghast. */
    @Override
    public int getAmbientSoundInterval() {
        return 140;
    }

    /** @return hostile. */
    @Override
    public SoundSource getSoundSource() {
        return SoundSource.HOSTILE;
    }

    /**
     * Drifts: it eases toward the wanted point and settles near it.
     */
    static final class Drift extends MoveControl {
        Drift(HollowWraith wraith) {
            super(wraith);
        }

        @Override
        public void tick() {
            net.minecraft.world.phys.Vec3 v = this.mob.getDeltaMovement();
            // Any operation other than a move toward a point, waiting included, loses 12% of the
            // speed per tick.
            if (this.operation != MoveControl.Operation.MOVE_TO) {
                // No destination: slow to a stop.
                this.mob.setDeltaMovement(v.scale(0.88));
                return;
            }
            net.minecraft.world.phys.Vec3 to = new Vec3(this.wantedX - this.mob.getX(),
                    this.wantedY - this.mob.getY(), this.wantedZ - this.mob.getZ());
            double d = to.length();
            // Within a quarter block it stops seeking and damps hard, which avoids jittering
            // around the target point.
            if (d < 0.25) {
                this.operation = MoveControl.Operation.WAIT;
                this.mob.setDeltaMovement(v.scale(0.6));
                return;
            }
            // The cap is half the flying speed times the speed modifier. At a modifier of 1, that
            // is 0.6 * 0.5 = 0.3 blocks per tick.
            double top = this.speedModifier * this.mob.getAttributeValue(Attributes.FLYING_SPEED) * 0.5;
            // The wanted speed is 22% of the remaining distance, capped at the top speed. At 10
            // blocks that gives min(0.3, 2.2) = 0.3; at 1 block it gives 0.22, so it eases in near
            // the point.
            Vec3 want = to.scale(Math.min(top, d * 0.22) / d);
            // Blended in rather than set: a curve drawn from where it is, which is what makes
            // the drift read as drifting.
            this.mob.setDeltaMovement(v.add(want.subtract(v).scale(0.14)));
        }
    }
}
