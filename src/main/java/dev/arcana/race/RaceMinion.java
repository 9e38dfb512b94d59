/*
 * A conjured servant entity tied to one player. serve() stores the caster's UUID and the start
 * time in synced data, and sets a server-only end time. Each server tick, aiStep dissolves the
 * minion if the caster is offline, dead, in another level, beyond the leash or past that end time.
 * Once the emerge delay has passed, serving() unlocks the melee and follow goals, and choose()
 * retargets every 10 ticks. isAlliedTo backs both hurt and canAttack, so the caster, the caster's
 * other minions and the caster's allies can neither hurt it nor be attacked by it.
 */
package dev.arcana.race;

import dev.arcana.magic.arts.ArtsTargets;
import dev.arcana.util.Guard;

import java.util.Comparator;
import java.util.EnumSet;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * A conjured servant bound to its caster: it fights the caster's enemies,
 * never harms the caster, their other minions or their allies, and dissolves
 * when its life runs out or the caster is gone. Never saved.
 */
public final class RaceMinion extends PathfinderMob implements OwnableEntity {
    /**
     * Label handed to Guard.run around the server-side tick logic.
     */
    public static final String FEATURE = "Races (minions)";
    /**
     * Empty until serve runs. Before that, owner() is null, so the first server aiStep ends the
     * minion.
     */
    static final EntityDataAccessor<Optional<UUID>> OWNER =
            SynchedEntityData.defineId(RaceMinion.class, EntityDataSerializers.OPTIONAL_UUID);
    /**
     * Game time at which serve ran; serving() measures the emerge delay from it.
     */
    static final EntityDataAccessor<Long> BORN =
            SynchedEntityData.defineId(RaceMinion.class, EntityDataSerializers.LONG);
    /** {@code -1} while serving; else the game time the minion began to dissolve. */
    static final EntityDataAccessor<Long> ENDED =
            SynchedEntityData.defineId(RaceMinion.class, EntityDataSerializers.LONG);
    /** Ticks spent arriving before the minion serves. */
    public static final int EMERGE = 10;
    /** Ticks of dissolution before the entity is gone. */
    public static final int END = 24;

    /**
     * Leash radius in blocks from the caster. It is compared squared, so 32 becomes 1024.
     */
    static final double LEASH = 32.0;
    /**
     * Follow stops once the minion is within this many blocks (6.25 squared).
     */
    static final double FOLLOW_NEAR = 2.5;
    /**
     * Follow starts only beyond this distance (25 squared). The gap between the two radii keeps
     * the goal from flickering on and off.
     */
    static final double FOLLOW_FAR = 5.0;
    /**
     * Search radius around the caster for hostiles. A kept target may stray to 2*12*12 = 288
     * squared, about 17 blocks, from the caster.
     */
    static final double SIGHT = 12.0;
    /**
     * A 30% chance per landed rat bite to poison the target.
     */
    static final float RAT_POISON = 0.3f;

    /** Absolute end of life (game time); {@code MAX_VALUE} = until uncast/owner-dies. */
    private long until = Long.MAX_VALUE;

    /**
     * Both minion types share this constructor. A zero xpReward means killing one grants no
     * experience.
     */
    public RaceMinion(EntityType<? extends RaceMinion> type, Level level) {
        super(type, level);
        this.xpReward = 0;
    }

    public static AttributeSupplier.Builder sproutlingAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 8.0)
                .add(Attributes.MOVEMENT_SPEED, 0.28)
                .add(Attributes.ATTACK_DAMAGE, 2.0)
                .add(Attributes.FOLLOW_RANGE, 16.0);
    }

    /**
     * Rat stats: half the sproutling's health, faster, and slightly weaker hits.
     */
    public static AttributeSupplier.Builder ratAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 4.0)
                .add(Attributes.MOVEMENT_SPEED, 0.36)
                .add(Attributes.ATTACK_DAMAGE, 1.5)
                .add(Attributes.FOLLOW_RANGE, 16.0);
    }

    /**
     * Both registered types build this class, so behaviour splits on the entity type alone.
     */
    public boolean isRat() {
        return getType() == RaceMinionContent.RAT;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // ENDED starts at -1, which means serving. OWNER starts empty.
        builder.define(OWNER, Optional.empty()).define(BORN, 0L).define(ENDED, -1L);
    }

    /** Begin serving: bind to the caster and set the life, counted from NOW. */
    void serve(ServerPlayer owner, int ticks) {
        this.entityData.set(OWNER, Optional.of(owner.getUUID()));
        this.entityData.set(BORN, this.level().getGameTime());
        // The life includes the emerge delay. Serving at game time 1000 for 200 ticks gives until
        // = 1210, with fighting possible from 1010.
        this.until = this.level().getGameTime() + EMERGE + ticks;
    }

    public long born() { return this.entityData.get(BORN); }

    public long ended() { return this.entityData.get(ENDED); }

    /**
     * Any recorded end time, including 0, counts as dissolving.
     */
    public boolean ending() { return ended() >= 0; }

    @Nullable
    @Override
    public UUID getOwnerUUID() {
        return this.entityData.get(OWNER).orElse(null);
    }

    /** The caster, while they're online. */
    @Nullable ServerPlayer owner() {
        UUID id = getOwnerUUID();
        // Null on the client, or when the caster is not on this server's player list. aiStep
        // treats both as losing the caster.
        return id != null && this.level() instanceof ServerLevel server
                ? server.getServer().getPlayerList().getPlayer(id) : null;
    }

    @Override
    protected void registerGoals() {
        // Lower numbers win. Melee at priority 2 takes movement over Follow at 3, so the minion
        // chases a target before returning to the caster.
        this.goalSelector.addGoal(0, new FloatGoal(this));
        // Melee is gated by serving(), so an emerging or dissolving minion never swings.
        this.goalSelector.addGoal(2, new MeleeAttackGoal(this, 1.3, true) {
            @Override public boolean canUse() { return serving() && super.canUse(); }
            @Override public boolean canContinueToUse() {
                return serving() && super.canContinueToUse();
            }
        });
        this.goalSelector.addGoal(3, new Follow());
        this.goalSelector.addGoal(5, new RandomLookAroundGoal(this));
    }

    boolean serving() {
        // With BORN at 1000, this turns true at game time 1010 and false again once end() records
        // ENDED.
        return !ending() && this.level().getGameTime() - born() >= EMERGE;
    }

    /** Keep close to the caster while there is nothing to fight. */
    private final class Follow extends Goal {
        /**
         * The MOVE flag makes this goal compete for movement with the melee goal.
         */
        Follow() { setFlags(EnumSet.of(Flag.MOVE)); }

        @Override
        public boolean canUse() {
            ServerPlayer owner = owner();
            // Only starts without a target and with the caster beyond 5 blocks.
            return serving() && getTarget() == null
                    && owner != null && distanceToSqr(owner) > FOLLOW_FAR * FOLLOW_FAR;
        }

        @Override
        public boolean canContinueToUse() {
            ServerPlayer owner = owner();
            // Keeps running until the minion is within 2.5 blocks, or it gains a target.
            return serving() && getTarget() == null
                    && owner != null && distanceToSqr(owner) > FOLLOW_NEAR * FOLLOW_NEAR;
        }

        @Override
        public void tick() {
            ServerPlayer owner = owner();
            // Paths toward the caster every fifth tick, not every tick.
            if (owner == null || tickCount % 5 != 0) return;
            getNavigation().moveTo(owner, 1.25);
        }

        @Override
        public void stop() { getNavigation().stop(); }
    }

    @Override
    public void aiStep() {
        super.aiStep();
        // All ownership, lifetime and targeting logic runs server-side only.
        if (this.level().isClientSide) return;
        Guard.run(FEATURE, () -> {
            ServerPlayer owner = owner();
            long now = this.level().getGameTime();
            if (ending()) {
                // Dissolving: still, harmless, the rat's last shudder aside.
                getNavigation().stop();
                setTarget(null);
                // For its first 12 ticks of dissolving, a rat is pushed 0.06 per tick horizontally
                // away from the caster; multiply(1, 0, 1) drops the vertical part.
                if (isRat() && now - ended() < 12 && owner != null) {
                    Vec3 away = position().subtract(owner.position()).multiply(1, 0, 1);
                    // Skips the push when the rat stands almost on the caster, where normalizing a
                    // near-zero vector gives no usable direction.
                    if (away.lengthSqr() > 1.0E-4) {
                        setDeltaMovement(getDeltaMovement().add(away.normalize().scale(0.06)));
                    }
                }
                // Removed END = 24 ticks after dissolving began.
                if (now - ended() >= END) discard();
                return;
            }
            // Serves only a living caster in the same level, within the leash and its life.
            if (owner == null || !owner.isAlive() || owner.level() != this.level()
                    || distanceToSqr(owner) > LEASH * LEASH || now >= until) {
                // end() only marks the start time; the removal happens in the dissolving branch on
                // later ticks.
                end();
                return;
            }
            // During the 10 emerge ticks the minion picks no target.
            if (!serving()) return;
            // Retargets every 10 ticks, which spreads out the entity search in choose().
            if (tickCount % 10 == 0) choose(owner);
        });
    }

    /**
     * Choose this minion's prey: its current target while still valid, then
     * what the caster recently struck, then what last struck the caster, then
     * the nearest enemy around the caster. Never allies.
     */
    private void choose(ServerPlayer owner) {
        // Kept only while alive, still counted an enemy of the caster, and within about 17 blocks
        // of the caster.
        LivingEntity current = getTarget();
        if (current != null && current.isAlive()
                && ArtsTargets.enemy(owner, current)
                && current.distanceToSqr(owner) < 2 * SIGHT * SIGHT) return;

        // Whatever the caster struck within the last 100 ticks is a foe.
        LivingEntity next = null;
        LivingEntity struck = owner.getLastHurtMob();
        // The caster's last victim counts only if the caster hit it within the last 100 of the
        // caster's ticks.
        if (struck != null && struck.isAlive()
                && owner.tickCount - owner.getLastHurtMobTimestamp() < 100
                && ArtsTargets.enemy(owner, struck)) next = struck;

        LivingEntity hurtBy = owner.getLastHurtByMob();
        // Excludes this minion itself, in case it was the last thing to hurt the caster.
        if (next == null && hurtBy != null && hurtBy.isAlive() && hurtBy != this
                && ArtsTargets.enemy(owner, hurtBy)) next = hurtBy;

        if (next == null) {
            // The box around the caster extends 12 blocks on each side; the nearest hostile is
            // measured from the minion, not from the caster.
            AABB around = owner.getBoundingBox().inflate(SIGHT);
            var hostiles = this.level().getEntitiesOfClass(Mob.class, around,
                    m -> m instanceof Enemy && m.isAlive() && ArtsTargets.enemy(owner, m));
            next = hostiles.stream()
                    .min(Comparator.comparingDouble(this::distanceToSqr)).orElse(null);
        }
        // If no candidate is found this sets null, dropping the old target.
        setTarget(next);
    }

    /** Dissolve: stop serving, stay briefly, then fade away. */
    void end() {
        // Idempotent: the first recorded end time stands, so repeated calls do not restart the
        // 24-tick fade.
        if (ending()) return;
        this.entityData.set(ENDED, this.level().getGameTime());
        getNavigation().stop();
        setTarget(null);
    }

    @Override
    public boolean doHurtTarget(Entity target) {
        boolean hurt = super.doHurtTarget(target);
        if (hurt && isRat() && target instanceof LivingEntity living
                && this.random.nextFloat() < RAT_POISON) {
            // Applies 40 ticks of poison at amplifier 0, and only when the hit actually landed.
            living.addEffect(new MobEffectInstance(MobEffects.POISON, 40, 0), this);
        }
        return hurt;
    }

    /** Allied with the caster, the caster's other minions, and the caster's allies. */
    @Override
    public boolean isAlliedTo(Entity other) {
        UUID owner = getOwnerUUID();
        // An unbound minion falls back to default team rules.
        if (owner == null) return super.isAlliedTo(other);
        if (other.getUUID().equals(owner)) return true;
        if (other instanceof RaceMinion minion && owner.equals(minion.getOwnerUUID())) return true;
        ServerPlayer player = owner();
        // Evaluated as (player online and an ally) or the default rule, so offline casters' allies
        // are no longer recognized.
        return player != null && ArtsTargets.ally(player, other) || super.isAlliedTo(other);
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        Entity attacker = source.getEntity();
        // Damage from the caster, a sibling minion or an ally is refused before any other check.
        if (attacker != null && isAlliedTo(attacker)) return false; // by the caster's hand — or another of theirs
        // A dissolving minion cannot be hurt.
        if (ending()) return false;
        return super.hurt(source, amount);
    }

    @Override
    public boolean canAttack(LivingEntity target) {
        if (isAlliedTo(target)) return false;
        return super.canAttack(target);
    }

    @Override
    protected void tickDeath() {
        // deathTime rises each tick of death. The body is removed on the server after END ticks,
        // matching the dissolve length.
        if (++this.deathTime >= END && !this.level().isClientSide && !isRemoved()) {
            this.remove(Entity.RemovalReason.KILLED);
        }
    }

    /**
     * No minion survives a save: it is neither persisted, looted, rewarded with experience, nor
     * despawned by distance.
     */
    @Override
    public boolean shouldBeSaved() { return false; }

    @Override
    protected boolean shouldDropLoot() { return false; }

    @Override
    public boolean shouldDropExperience() { return false; }

    @Override
    public boolean removeWhenFarAway(double distance) { return false; }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Never persisted: a conjured minion does not survive a world reload.
    }
}
