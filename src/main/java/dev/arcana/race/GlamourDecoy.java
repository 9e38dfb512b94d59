package dev.arcana.race;

import dev.arcana.magic.arts.ArtsTargets;
import dev.arcana.util.Guard;

import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.AvoidEntityGoal;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * A glamour decoy — a harmless copy owned by its caster. It wanders, runs from hostile mobs,
 * never attacks, and is allied with its caster, the caster's allies and the caster's other decoys.
 *
 * <p>It ends (fades for {@link #END} ticks, then is discarded) when hit by anything not allied,
 * when its caster is gone, dead, in another level or more than 48 blocks away, or when its time
 * runs out. It is never saved, drops nothing and gives no experience.
 */
public final class GlamourDecoy extends PathfinderMob implements OwnableEntity {

    public static final String FEATURE = "Races (glamour)";

    /** Synced: who cast it (UUID, optional) and when it was born. */
    static final EntityDataAccessor<Optional<UUID>> OWNER =
            SynchedEntityData.defineId(GlamourDecoy.class, EntityDataSerializers.OPTIONAL_UUID);
    /**
     * BORN and ENDED are synced so clients can time fade-in and fade-out visuals.
     */
    static final EntityDataAccessor<Long> BORN =
            SynchedEntityData.defineId(GlamourDecoy.class, EntityDataSerializers.LONG);
    /** Game-time an ending glamour began its fade, or {@code -1} while intact. */
    static final EntityDataAccessor<Long> ENDED =
            SynchedEntityData.defineId(GlamourDecoy.class, EntityDataSerializers.LONG);
    /** Fade ticks: the entity is discarded this long after its fade begins. */
    public static final int END = 14;

    /** Game-time the decoy runs out. */
    private long until = Long.MAX_VALUE;

    public GlamourDecoy(EntityType<? extends GlamourDecoy> type, Level level) {
        super(type, level);
        // No experience for sweeping it away.
        this.xpReward = 0;
    }

    public static AttributeSupplier.Builder attributes() {
        // Frail on purpose.
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 2.0)
                .add(Attributes.MOVEMENT_SPEED, 0.3)
                .add(Attributes.FOLLOW_RANGE, 16.0);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(OWNER, Optional.empty())
                .define(BORN, 0L)
                .define(ENDED, -1L);
    }

    /** Binds the decoy to its caster for {@code durationTicks} and matches the caster's scale. */
    void serve(ServerPlayer owner, int durationTicks) {
        entityData.set(OWNER, Optional.of(owner.getUUID()));
        entityData.set(BORN, level().getGameTime());
        // until holds only on the server and isn't saved; the decoy is never saved anyway.
        this.until = level().getGameTime() + durationTicks;
        AttributeInstance scale = getAttribute(Attributes.SCALE);
        if (scale != null) {
            // Matches the caster's size so the copy looks like them; skipped if the type has no
            // SCALE attribute.
            scale.setBaseValue(owner.getScale());
        }
    }

    public long born() { return entityData.get(BORN); }

    public long ended() { return entityData.get(ENDED); }

    /** True once the fade has begun. */
    public boolean ending() { return entityData.get(ENDED) >= 0L; }

    @Override
    @Nullable
    public UUID getOwnerUUID() {
        return entityData.get(OWNER).orElse(null);
    }

    @Nullable
    ServerPlayer owner() {
        UUID caster = getOwnerUUID();
        // Null on the client or when the caster is offline; aiStep() treats either as a reason to
        // end.
        return caster != null && level() instanceof ServerLevel server
                ? server.getServer().getPlayerList().getPlayer(caster) : null;
    }

    @Override
    protected void registerGoals() {
        goalSelector.addGoal(0, new FloatGoal(this));
        // As a decoy it runs from living hostile mobs.
        goalSelector.addGoal(1, new AvoidEntityGoal<>(this, Mob.class, 6.0f, 1.15, 1.4,
                mob -> mob instanceof Enemy && mob.isAlive()));
        // Interval 12 makes the decoy wander far more often than the default, which makes it look
        // alive.
        goalSelector.addGoal(3, new WaterAvoidingRandomStrollGoal(this, 1.0, 1.0f) {{ setInterval(12); }});
        goalSelector.addGoal(5, new RandomLookAroundGoal(this));
    }

    @Override
    public void aiStep() {
        super.aiStep();
        if (level().isClientSide()) return;
        Guard.run(FEATURE, () -> {
            long now = level().getGameTime();
            if (!ending()) {
                // Ends when the caster is gone, dead, elsewhere or past 48 blocks, or time is up.
                ServerPlayer owner = owner();
                // Checked only before the fade; once ending, only the END-tick timer matters.
                boolean spent = owner == null || !owner.isAlive()
                        || owner.level() != level()
                        || distanceToSqr(owner) > 48 * 48
                        || now >= until;
                if (spent) {
                    end();
                }
            } else {
                // Fading: no walking, sliding slows to a stop.
                getNavigation().stop();
                // Damp horizontal motion by 40% per tick while keeping gravity, so a knocked decoy
                // stops sliding.
                setDeltaMovement(getDeltaMovement().multiply(0.6, 1.0, 0.6));
                // Discard END ticks after the fade began; ended() is the game time stored in
                // end().
                if (now - ended() >= END) {
                    discard();
                }
            }
        });
    }

    /** Break the illusion: the fade begins. */
    void end() {
        // end() runs at most once: the ENDED stamp never moves after the first call.
        if (ending()) return;
        entityData.set(ENDED, level().getGameTime());
        getNavigation().stop();
        // A soft end-rod puff.
        if (level() instanceof ServerLevel server) {
            Vec3 at = getBoundingBox().getCenter();
            server.sendParticles(ParticleTypes.END_ROD, at.x, at.y, at.z, 6,
                    getBbWidth() * 0.6, getBbHeight() * 0.4, getBbWidth() * 0.6, 0.03);
        }
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Any hit from a non-ally ends it at once; allies can't hurt it.
        Entity attacker = source.getEntity();
        // Returning false for allies and fading decoys means no damage, knockback or hurt sound.
        if (ending() || (attacker != null && isAlliedTo(attacker)) || isInvulnerableTo(source)) return false;
        // Only the server sets ENDED; clients receive it through synced data.
        if (level().isClientSide) return false; // the server owns the fade
        end();
        // The fade speaks instead of the corpse: a crystal break.
        level().playSound(null, getX(), getY(), getZ(), SoundEvents.AMETHYST_CLUSTER_BREAK,
                SoundSource.PLAYERS, 0.8f, 1.6f);
        // true reports the hit as landed, but no damage is applied, so health never drops and the
        // decoy never dies.
        return true;
    }

    @Override
    public boolean isAlliedTo(Entity other) {
        UUID caster = getOwnerUUID();
        if (caster == null) return super.isAlliedTo(other);
        // The caster always counts as an ally even when offline, since the UUID is compared
        // directly.
        if (other.getUUID().equals(caster)) return true;
        // Decoys of the same caster are allies.
        if (other instanceof GlamourDecoy decoy && caster.equals(decoy.getOwnerUUID())) return true;
        ServerPlayer owner = owner();
        // Allies through ArtsTargets need the caster online; when offline, only the caster and
        // their other decoys stay allied.
        if (owner != null && ArtsTargets.ally(owner, other)) return true;
        return super.isAlliedTo(other);
    }

    @Override
    public boolean canAttack(LivingEntity target) {
        return false; // a decoy does nothing
    }

    @Override
    public boolean shouldBeSaved() {
        // Decoys never persist across saves.
        return false;
    }

    @Override
    protected boolean shouldDropLoot() { return false; }

    @Override
    public boolean shouldDropExperience() { return false; }

    @Override
    public boolean removeWhenFarAway(double distance) {
        return false; // it expires or shatters on purpose
    }

    @Override
    public boolean isPushable() {
        return !ending(); // a fading decoy can't be pushed
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
    }

}
