package dev.arcana.magic.arts.shadowtraining;

import dev.arcana.magic.arts.ArtsVisuals;
import dev.arcana.util.Guard;

import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

/**
 * The trainee's body, left behind where she sat while the soul trains in the {@link ShadowRealm}.
 * It carries the trainee's name, cannot be pushed, knocked back, leashed or affected by potions,
 * drops no loot and never despawns on its own.
 *
 * <p>Blows it takes are not suffered by the body itself but forwarded to the trainee's session.
 * While the session holds, the body keeps a shroud visual alive; on {@link #wake} it plays a short
 * return burst and is discarded {@link #WAKE_TICKS} ticks later.</p>
 */
public final class MeditatingBody extends PathfinderMob {
    /**
     * Synced so clients can read which player the body belongs to; empty until sit() fills it, and
     * left empty after loading a save that has no "trainee" key.
     */
    private static final EntityDataAccessor<Optional<UUID>> TRAINEE =
            SynchedEntityData.defineId(MeditatingBody.class, EntityDataSerializers.OPTIONAL_UUID);
    /**
     * Game time the body sat down. It defaults to -1000 so an unset body reads as having sat long
     * ago rather than just now.
     */
    private static final EntityDataAccessor<Long> SAT =
            SynchedEntityData.defineId(MeditatingBody.class, EntityDataSerializers.LONG);
    /** Game time the body was woken, or {@code -1} while still meditating. */
    private static final EntityDataAccessor<Long> WOKEN =
            SynchedEntityData.defineId(MeditatingBody.class, EntityDataSerializers.LONG);

    /**
     * Not read in this class; kept public so other code can use it.
     */
    public static final int SETTLE = 14;
    /** Ticks between {@link #wake} and the body despawning. */
    public static final int WAKE_TICKS = 16;

    /** The steady shroud's id, kept so {@link #wake} can close it out. */
    @Nullable private UUID shroud;

    /**
     * Gives no experience, and persistence is required so the body stays put however far the
     * trainee's soul travels.
     */
    public MeditatingBody(EntityType<? extends MeditatingBody> type, Level level) {
        super(type, level);
        this.xpReward = 0;
        this.setPersistenceRequired();
    }

    public static AttributeSupplier.Builder attributes() {
        return createMobAttributes()
                .add(Attributes.MAX_HEALTH, 20.0)
                .add(Attributes.MOVEMENT_SPEED, 0.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // WOKEN starts at -1, the "still meditating" value that woken() tests for with >= 0.
        builder.define(TRAINEE, Optional.empty())
                .define(SAT, -1000L)
                .define(WOKEN, -1L);
    }

    @Nullable
    public UUID trainee() {
        return this.entityData.get(TRAINEE).orElse(null);
    }

    public long satAt() {
        return this.entityData.get(SAT);
    }

    public long wokenAt() {
        return this.entityData.get(WOKEN);
    }

    public boolean woken() {
        // Any non-negative game time counts as woken, including a wake at tick 0.
        return wokenAt() >= 0L;
    }

    /** Spawn a body in this player's pose, named after them; null if it could not be added. */
    @Nullable
    static MeditatingBody sit(ServerPlayer p) {
        ServerLevel level = p.serverLevel();
        MeditatingBody body = ShadowTrainingContent.BODY.create(level);
        if (body == null) return null;
        // The data is set before addFreshEntity, so the first sync to clients already carries the
        // trainee and the sit time.
        body.entityData.set(TRAINEE, Optional.of(p.getUUID()));
        body.entityData.set(SAT, level.getGameTime());
        body.setCustomName(Component.literal(p.getGameProfile().getName()));
        // Pitch is forced to 0 and the body and head both take the player's body yaw, so the
        // statue faces where the player's body faced, not where they looked.
        body.moveTo(p.getX(), p.getY(), p.getZ(), p.yBodyRot, 0.0F);
        body.yBodyRot = p.yBodyRot;
        body.yHeadRot = p.yBodyRot;
        // When the level refuses the entity, the caller gets null and no body is left in the
        // world.
        return level.addFreshEntity(body) ? body : null;
    }

    @Override
    public void tick() {
        super.tick();
        // Waking and the shroud are server state; clients only render the synced data.
        if (level().isClientSide) return;
        // The whole server step runs under the feature guard, so a failure inside it is handled by
        // Guard rather than breaking the entity tick.
        Guard.run(ShadowTraining.FEATURE, () -> {
            long now = level().getGameTime();
            if (woken()) {
                // Let the return burst play out, then despawn.
                if (now - wokenAt() >= WAKE_TICKS) discard();
                // Example: woken at 1000 with WAKE_TICKS 16 means the body is discarded on the
                // first tick at or after 1016.
                return;
            }
            // A body whose session no longer holds it wakes.
            if (!TrainingSessions.holds(this)) {
                // wake() sets WOKEN at once, so on the next tick the woken branch takes over and
                // this check is not reached again.
                wake();
                return;
            }
            // Held: keep the steady shroud alive, reopening it if it has gone.
            if (shroud == null || !ArtsVisuals.alive(shroud)) {
                // The 72000-tick duration is only a ceiling; the shroud is reopened whenever it is
                // gone and is closed by wake().
                shroud = ArtsVisuals.make((ServerLevel) level(), ShadowTraining.STYLE)
                        .part(ShadowTraining.BODY)
                        .owner(trainee())
                        .target(this)
                        .at(position())
                        .duration(72000)
                        .live()
                        .id();
            }
        });
    }

    /**
     * Wake the body: ONE return burst, then the body despawns. Idempotent — a woken body is left
     * alone. The held shroud (if any) is finished first so only the return reads. Server-side only.
     */
    void wake() {
        // The woken check makes repeated calls harmless, so both tick() and session code may call
        // it.
        if (woken() || level().isClientSide) return;
        // WOKEN is set before any visuals are made, so a re-entrant call during them returns
        // early.
        entityData.set(WOKEN, level().getGameTime());
        // The shroud fades over 20 ticks while the 40-tick return burst is sent, so only the
        // return is what reads.
        if (shroud != null) ArtsVisuals.finish(shroud, 20);
        ArtsVisuals.make((ServerLevel) level(), ShadowTraining.STYLE)
                .part(ShadowTraining.WAKE)
                .target(this)
                .at(position())
                .duration(40)
                .send();
    }

    // ---- a statue, not a fighter ---------------------------------------------------------

    @Override
    public boolean isPushable() {
        return false;
    }

    /**
     * Left empty so a crowd of mobs cannot shove the statue.
     */
    protected void doPush(Entity entity) {
    }

    @Override
    public void push(double x, double y, double z) {
    }

    @Override
    public void knockback(double strength, double x, double z) {
    }

    public boolean canBeLeashed() {
        return false;
    }

    protected boolean shouldDropLoot() {
        return false;
    }

    /**
     * Together with setPersistenceRequired, this keeps the body from despawning when no player is
     * near.
     */
    public boolean removeWhenFarAway(double distance) {
        return false;
    }

    protected boolean shouldDespawnInPeaceful() {
        return false;
    }

    @Override
    public boolean isAffectedByPotions() {
        return false;
    }

    /**
     * The body never takes damage itself: a blow to it is forwarded to the trainee's session.
     * Suffocation and cramming are ignored; kill and void damage are forwarded with no amount.
     */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Always returns false, so vanilla never applies a hurt animation, knockback or death to
        // the body.
        if (level().isClientSide || woken() || amount <= 0.0F) return false;
        // Wall crushes are the body's own business and are ignored.
        if (source.is(DamageTypes.IN_WALL) || source.is(DamageTypes.CRAMMING)) return false;
        // Kill and void damage still tell the session the body was struck, but with an amount of
        // 0.
        boolean field = !source.is(DamageTypes.GENERIC_KILL) && !source.is(DamageTypes.FELL_OUT_OF_WORLD);
        float forwarded = field ? amount : 0.0F;
        // amount is copied into a final local so the lambda can capture it.
        Guard.run(ShadowTraining.FEATURE, () -> TrainingSessions.bodyStruck(this, source, forwarded));
        return false;
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        UUID id = trainee();
        if (id != null) tag.putUUID("trainee", id);
        // WOKEN is not saved, so a body reloaded after waking starts out as meditating again.
        tag.putLong("sat", satAt());
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.hasUUID("trainee")) entityData.set(TRAINEE, Optional.of(tag.getUUID("trainee")));
        // A tag with no "sat" key reads as 0, not as the -1000 default.
        entityData.set(SAT, tag.getLong("sat"));
    }
}
