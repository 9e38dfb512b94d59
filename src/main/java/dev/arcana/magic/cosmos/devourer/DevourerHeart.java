package dev.arcana.magic.cosmos.devourer;

import dev.arcana.util.Guard;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

/**
 * The heart in a Devourer's chamber. It beats, faster as its worm weakens, and every wound it
 * takes lands on the worm at {@link RegolithDevourer#HEART_FACTOR} times. It cannot itself be
 * killed; when its worm dies, it dies with it.
 */
public final class DevourerHeart extends Mob {
    static final String FEATURE = "Regolith Devourer (heart)";
    /** Entity event that stamps a beat on the client. */
    public static final byte BEAT_EVENT = 76;
    private static final EntityDataAccessor<Boolean> DYING =
            SynchedEntityData.defineId(DevourerHeart.class, EntityDataSerializers.BOOLEAN);

    /** The chamber slot this heart beats in; -1 until the chamber sets it. */
    private int slot = -1;
    /** Game time of the latest beat, on both sides. */
    public long beatTime = Long.MIN_VALUE;
    /**
     * Not saved, so after a reload the first beat comes on the first tick that finds a living
     * worm.
     */
    private long nextBeat;

    public DevourerHeart(EntityType<? extends DevourerHeart> type, Level level) {
        super(type, level);
        setNoGravity(true);
        // Together with removeWhenFarAway, this keeps the heart from ever despawning.
        setPersistenceRequired();
    }

    public static AttributeSupplier.Builder attributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 1000.0D)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.0D);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder data) {
        super.defineSynchedData(data);
        data.define(DYING, false);
    }

    void slot(int slot) {
        this.slot = slot;
    }

    /** Whether the heart's worm is dying; the client holds the death pose. */
    public boolean dying() {
        return entityData.get(DYING);
    }

    /** The worm that owns this heart's chamber, when it is loaded. */
    @Nullable
    private RegolithDevourer worm() {
        // On the client, and before the chamber assigns a slot, there is no worm.
        if (slot < 0 || getServer() == null) return null;
        UUID id = DevourerStomach.data(getServer()).worm(slot);
        return id == null ? null : RegolithDevourer.LOADED.get(id);
    }

    @Override
    public void tick() {
        super.tick();
        if (!(level() instanceof ServerLevel level)) return;
        Guard.run(FEATURE, () -> {
            RegolithDevourer worm = worm();
            // Without a loaded worm the heart neither beats nor starts dying.
            if (worm == null) return;
            if (!worm.isAlive()) {
                // DYING is synced to clients and, once set, makes hurt refuse every hit.
                entityData.set(DYING, true);
                return;
            }
            long now = level.getGameTime();
            if (now < nextBeat) return;
            // 40 ticks between beats at full health, down to 12 near death.
            double share = Math.clamp(worm.getHealth() / worm.getMaxHealth(), 0.0F, 1.0F);
            // At full health beats come 40 ticks apart, at half health 26, and at zero 12.
            nextBeat = now + 12 + Math.round(28 * share);
            // The server keeps its own beatTime as well; clients set theirs from BEAT_EVENT.
            beatTime = now;
            level.broadcastEntityEvent(this, BEAT_EVENT);
            level.playSound(null, getX(), getY(), getZ(), SoundEvents.WARDEN_HEARTBEAT, SoundSource.HOSTILE,
                    3.0F, 0.5F + 0.3F * (float) (1 - share));
        });
    }

    @Override
    public void handleEntityEvent(byte id) {
        if (id == BEAT_EVENT) {
            beatTime = level().getGameTime();
        } else {
            super.handleEntityEvent(id);
        }
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (level().isClientSide || isInvulnerableTo(source) || dying()) return false;
        RegolithDevourer worm = worm();
        // When there is no worm, or the worm rejects the hit, the heart is left untouched.
        if (worm == null || !worm.hurtFromHeart(source, amount)) return false;
        // The heart flinches but keeps its own health; the wound is the worm's.
        super.hurt(source, Math.min(amount, 1.0F));
        // Refilling health means the flinch hits can never add up to the heart's own death.
        setHealth(getMaxHealth());
        return true;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public boolean removeWhenFarAway(double distance) {
        return false;
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("Slot", slot);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // A save without a slot leaves the heart unbound at -1.
        slot = tag.contains("Slot") ? tag.getInt("Slot") : -1;
    }
}
