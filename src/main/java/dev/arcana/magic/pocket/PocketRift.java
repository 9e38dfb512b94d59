/*
 * A rift entity with no physics and no collision. Its look and lifetime are held in synced entity
 * data: mode, age, life, scale, close scale and owner. Mode 0 is a permanent gate: it never
 * transports anyone, and once PocketRifts.openingActive fails it fades out over 12 ticks through
 * closeGraceful. Other modes tie life to PocketRifts.remainingTicks each tick and are discarded
 * when the realm's gate time runs out or PocketRifts.current fails. Once 14 ticks old, these other
 * modes pass every player standing in a thin slab across their face to PocketRifts.enter.
 * visualProgress turns age and life into an opening factor from 0 to 1.
 */
package dev.arcana.magic.pocket;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class PocketRift extends Entity {
    /**
     * Mode 0 is the permanent gate. Loaded values are clamped to 0..2.
     */
    private static final EntityDataAccessor<Integer> MODE =
        SynchedEntityData.defineId(PocketRift.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> AGE =
        SynchedEntityData.defineId(PocketRift.class, EntityDataSerializers.INT);
    /**
     * The age at which the rift is discarded; any negative value means it has no end.
     */
    private static final EntityDataAccessor<Integer> LIFE =
        SynchedEntityData.defineId(PocketRift.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float> SCALE =
        SynchedEntityData.defineId(PocketRift.class, EntityDataSerializers.FLOAT);
    /** Opening progress recorded when a permanent gate starts closing. */
    private static final EntityDataAccessor<Float> CLOSE_SCALE =
        SynchedEntityData.defineId(PocketRift.class, EntityDataSerializers.FLOAT);
    /**
     * A rift with no owner discards itself on its next server tick.
     */
    private static final EntityDataAccessor<Optional<UUID>> OWNER =
        SynchedEntityData.defineId(PocketRift.class, EntityDataSerializers.OPTIONAL_UUID);

    public PocketRift(EntityType<? extends PocketRift> type, Level level) {
        super(type, level);
        // With no physics and no gravity, the rift stays where it was placed.
        noPhysics = true;
        setNoGravity(true);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(MODE, 0);
        builder.define(AGE, 0);
        builder.define(LIFE, 36);
        builder.define(SCALE, 1f);
        builder.define(CLOSE_SCALE, 1f);
        builder.define(OWNER, Optional.empty());
    }

    void configure(UUID owner, int mode, int life) {
        entityData.set(OWNER, Optional.of(owner));
        entityData.set(MODE, mode);
        // Mode 0 ignores the life argument and stores -1, so a permanent gate ends only through
        // closeGraceful.
        entityData.set(LIFE, mode == 0 ? -1 : life);
    }

    void configureScale(float scale) {
        // Non-finite scales fall back to 1, and others are clamped to 0.1..2.
        entityData.set(SCALE, Float.isFinite(scale) ? Mth.clamp(scale, .1f, 2f) : 1f);
    }

    public UUID owner() { return entityData.get(OWNER).orElse(null); }
    public int visualMode() { return entityData.get(MODE); }
    public float visualScale() { return entityData.get(SCALE); }

    /** Starts a short fade-out of a permanent gate from its current opening progress. */
    void closeGraceful() {
        // Runs only for a permanent gate that is not already closing. Once LIFE turns
        // non-negative, further calls do nothing.
        if (visualMode() != 0 || entityData.get(LIFE) >= 0) return;
        // Starts the fade from however far the gate has opened. At AGE 6 this stores CLOSE_SCALE
        // 0.5 and LIFE 18; at AGE 30 it stores 1 and 42.
        entityData.set(CLOSE_SCALE,
            Mth.clamp(entityData.get(AGE) / 12f, 0f, 1f));
        entityData.set(LIFE, entityData.get(AGE) + 12);
    }

    public float visualProgress(float partial) {
        // partial is the fraction of a tick to add to the synced age.
        float age = entityData.get(AGE) + partial;
        int life = entityData.get(LIFE);
        if (visualMode() == 0 && life >= 0) {
            // A closing permanent gate shrinks from CLOSE_SCALE: with 0.5, LIFE 18 and age 12 the
            // result is 0.5 * 6 / 12 = 0.25.
            return entityData.get(CLOSE_SCALE)
                * Mth.clamp((life - age) / 12f, 0f, 1f);
        }
        // Otherwise the smaller of the 12-tick ramp up and the 12-tick ramp down before LIFE. With
        // life 36 at age 30 that is min(2.5, 0.5), giving 0.5. A negative life uses only the ramp
        // up.
        return Mth.clamp(Math.min(age / 12f, life < 0 ? 1f : (life - age) / 12f), 0f, 1f);
    }

    @Override
    public void tick() {
        super.tick();
        // Age, life and every discard are driven only on the server and reach clients through the
        // synced data.
        if (level() instanceof ServerLevel server) {
            int age = entityData.get(AGE) + 1;
            entityData.set(AGE, age);
            if (owner() == null) {
                discard();
                return;
            }
            if (visualMode() == 0 && !PocketRifts.openingActive(this)) closeGraceful();
            // Non-permanent portals follow the realm's remaining gate time.
            if (visualMode() != 0) {
                if (!PocketRifts.current(this)) {
                    discard();
                    return;
                }
                int remaining = PocketRifts.remainingTicks(this);
                // LIFE is reset each tick to age plus remaining, so added gate time pushes the end
                // back. At age 50 with 100 remaining, LIFE becomes 150.
                entityData.set(LIFE, age + remaining);
                if (remaining == 0) {
                    discard();
                    return;
                }
            }
            int life = entityData.get(LIFE);
            // Ends both a closing permanent gate and a rift whose LIFE has been reached.
            if (life >= 0 && age >= life) {
                discard();
                return;
            }
            // Permanent gates never transport anyone. Other rifts wait 14 ticks, just past their
            // 12-tick opening ramp.
            if (visualMode() == 0 || age < 14) return;
            // Horizontal unit vector of the rift's yaw (yaw 0 faces +z). side lies in the plane at
            // right angles to it.
            Vec3 direction = new Vec3(
                -Math.sin(Math.toRadians(getYRot())), 0d,
                Math.cos(Math.toRadians(getYRot())));
            Vec3 side = new Vec3(direction.z, 0d, -direction.x);
            // The slightly widened bounding box only gathers candidates; the dot-product checks
            // then keep players within 0.55 of the rift plane, 1.1 to either side and -0.2 to 2.8
            // vertically.
            for (ServerPlayer player : server.getEntitiesOfClass(
                    ServerPlayer.class, getBoundingBox().inflate(.2),
                    value -> value.isAlive() && !value.isSpectator())) {
                Vec3 related = player.position().subtract(position());
                if (Math.abs(related.dot(direction)) > .55
                    || Math.abs(related.dot(side)) > 1.1
                    || related.y < -.2 || related.y > 2.8) continue;
                PocketRifts.enter(this, player);
            }
        }
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        // Loading clamps mode to 0..2 and age to at least 0. life is kept as stored.
        entityData.set(MODE, Math.clamp(tag.getInt("mode"), 0, 2));
        entityData.set(AGE, Math.max(0, tag.getInt("age")));
        entityData.set(LIFE, tag.getInt("life"));
        configureScale(tag.contains("visualScale") ? tag.getFloat("visualScale") : 1f);
        float closeScale = tag.contains("closeScale") ? tag.getFloat("closeScale") : 1f;
        // Non-finite close scales fall back to 1, and others are clamped to 0..1.
        entityData.set(CLOSE_SCALE, Float.isFinite(closeScale)
            ? Mth.clamp(closeScale, 0f, 1f) : 1f);
        entityData.set(OWNER, tag.hasUUID("owner")
            ? Optional.of(tag.getUUID("owner")) : Optional.empty());
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putInt("mode", visualMode());
        tag.putInt("age", entityData.get(AGE));
        tag.putInt("life", entityData.get(LIFE));
        tag.putFloat("visualScale", visualScale());
        tag.putFloat("closeScale", entityData.get(CLOSE_SCALE));
        if (owner() != null) tag.putUUID("owner", owner());
    }

    /**
     * Not pickable, not collidable and not pushable, so players pass through the rift and cannot
     * target it.
     */
    @Override public boolean isPickable() { return false; }
    @Override public boolean canBeCollidedWith() { return false; }
    @Override public boolean isPushable() { return false; }
}
