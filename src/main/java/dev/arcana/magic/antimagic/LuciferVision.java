package dev.arcana.magic.antimagic;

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
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/**
 * Lucifer's apparition. It belongs to exactly one sorcerer, turns to face them, and asks the pact
 * question when that sorcerer interacts with it. Owner, rise and fade times live in synched data
 * so the client can play the rise and sink. It is never saved.
 */
public final class LuciferVision extends Entity {
    /**
     * Empty until speakTo binds a sorcerer; an unbound vision never turns, and it ends on its
     * first server tick.
     */
    static final EntityDataAccessor<Optional<UUID>> OWNER = SynchedEntityData.defineId(LuciferVision.class,
        EntityDataSerializers.OPTIONAL_UUID);
    /**
     * Game time the rise started; the client plays particles while fewer than RISE ticks have
     * passed since it.
     */
    static final EntityDataAccessor<Long> BORN = SynchedEntityData.defineId(LuciferVision.class,
        EntityDataSerializers.LONG);
    /** Game time at which the fade-out began, or {@code -1} while present. */
    static final EntityDataAccessor<Long> ENDED = SynchedEntityData.defineId(LuciferVision.class,
        EntityDataSerializers.LONG);

    /** Ticks the rise takes. */
    public static final int RISE = 40;
    /** Fade-out length in ticks. */
    public static final int SINK = 36;

    /**
     * No physics and no gravity, so the vision stays where it was placed and nothing shoves it.
     */
    public LuciferVision(EntityType<? extends LuciferVision> type, Level level) {
        super(type, level);
        this.noPhysics = true;
        this.setNoGravity(true);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(OWNER, Optional.empty())
            .define(BORN, 0L)
            .define(ENDED, -1L);
    }

    /** Binds the vision to its sorcerer and starts the rise from now. */
    void speakTo(ServerPlayer owner) {
        entityData.set(OWNER, Optional.of(owner.getUUID()));
        entityData.set(BORN, level().getGameTime());
    }

    /** The owning sorcerer, or {@code null} when the vision is unbound. */
    @Nullable
    public UUID owner() {
        return entityData.get(OWNER).orElse(null);
    }

    /** Game time of the rise. */
    public long born() {
        return entityData.get(BORN);
    }

    /** Game time the fade-out began, or {@code -1} while still present. */
    public long ended() {
        return entityData.get(ENDED);
    }

    /**
     * True from the tick end() runs until the entity is discarded SINK ticks later.
     */
    public boolean ending() {
        return ended() >= 0L;
    }

    /** Begins the fade-out (idempotent). */
    void end() {
        // Only the first call stamps the time, so later calls cannot push the removal back.
        if (!ending()) entityData.set(ENDED, level().getGameTime());
    }

    @Override
    public void tick() {
        super.tick();
        // It watches its sorcerer.
        UUID id = owner();
        Player owner = (id == null ? null : level().getPlayerByUUID(id));
        if (owner != null) {
            double dx = owner.getX() - getX();
            double dz = owner.getZ() - getZ();
            // atan2 gives the angle from +X in radians; times 180/pi and minus 90 turns it into
            // yaw, where 0 faces +Z.
            setYRot((float) (Mth.atan2(dz, dx) * 57.2957763671875D) - 90.0F);
            // Setting the previous yaw too keeps the client from interpolating a spin toward the
            // new facing.
            yRotO = getYRot();
        }

        long now = level().getGameTime();
        // Clients only play effects and stop here; ending and removal are decided on the server
        // alone.
        if (!(level() instanceof ServerLevel)) {
            // Lava and smoke at the floor while it rises or sinks.
            if ((now - born() < RISE || ending()) && random.nextInt(2) == 0) {
                double dx = (random.nextDouble() - 0.5D) * 2.2D;
                double dz = (random.nextDouble() - 0.5D) * 2.2D;
                level().addParticle(ParticleTypes.LAVA, getX() + dx, getY() + 0.1D,
                    getZ() + dz, 0.0D, 0.0D, 0.0D);
                level().addParticle(ParticleTypes.LARGE_SMOKE, getX() + dx * 0.6D,
                    getY() + 0.30D, getZ() + dz * 0.6D, 0.0D,
                    0.05D + random.nextDouble() * 0.06D, 0.0D);
            }
            return;
        }

        // Ends once the owner is gone, dead, more than 48 blocks away (squared compare, 2304), or
        // 1800 ticks have passed since the rise.
        if (!ending() && (owner == null || !owner.isAlive()
            || owner.distanceToSqr(this) > 48.0D * 48.0D || now - born() > 1800L)) {
            end();
            // A present owner hears the question went unanswered; otherwise the pact is told to
            // drop this vision under the stored owner id.
            if (owner instanceof ServerPlayer player) {
                AntiMagicPact.unanswered(player);
            } else if (id != null) {
                AntiMagicPact.forget(id, getUUID());
            }
        }

        // Removed only once the sink has played out.
        if (ending() && now - ended() >= SINK) discard();
    }

    /**
     * Any other player, or a vision already fading, gets the default result and no question.
     */
    @Override
    public InteractionResult interact(Player player, InteractionHand hand) {
        // Only the owner can be asked, and only while the vision is present.
        if (player instanceof ServerPlayer server && !ending()
            && server.getUUID().equals(owner())) {
            AntiMagicPact.ask(server, this);
            return InteractionResult.CONSUME;
        }
        return InteractionResult.sidedSuccess(level().isClientSide);
    }

    @Override
    public boolean isPickable() {
        // A fading vision can no longer be targeted, so it cannot be asked again.
        return !ending();
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public boolean skipAttackInteraction(Entity attacker) {
        // Returning true ignores attacks, and hurt also refuses all damage, so the vision cannot
        // be hit away.
        return true;
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        return false;
    }

    /**
     * Never written to disk, so the empty save hooks below have nothing to restore.
     */
    @Override
    public boolean shouldBeSaved() {
        return false;
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }
}
