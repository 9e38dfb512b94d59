/*
 * A physics-free, non-collidable entity that shows a timed gate of one of five kinds. On the
 * server it hands players who step through its plane to RealmTravel.useGate. Its kind, age,
 * lifetime and owner are synced to clients, which use age and lifetime to animate an 18-tick
 * opening and a 22-tick closing fade. The server advances age each tick, discards the entity once
 * age reaches its lifetime, and saves this state so a reloaded gate resumes where it left off.
 */
package dev.arcana.magic.realms;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class RealmGate extends Entity {
    public static final int HEAVEN = 0;
    public static final int CANDY = 1;
    public static final int RETURN = 2;
    public static final int SPIRIT = 3;
    public static final int CELESTIAL = 4;
    private static final EntityDataAccessor<Integer> KIND = SynchedEntityData.defineId(
            RealmGate.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> AGE = SynchedEntityData.defineId(
            RealmGate.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> LIFE = SynchedEntityData.defineId(
            RealmGate.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Optional<UUID>> OWNER = SynchedEntityData.defineId(
            RealmGate.class, EntityDataSerializers.OPTIONAL_UUID);
    /**
     * Server-side game-time deadline used only by celestial gates; it is not synced and is saved
     * only for that kind.
     */
    private long expiresAt;

    public RealmGate(final EntityType<? extends RealmGate> type, final Level level) {
        super(type, level);
        this.noPhysics = true;
        this.setNoGravity(true);
    }

    @Override
    protected void defineSynchedData(final SynchedEntityData.Builder builder) {
        builder.define(KIND, HEAVEN);
        builder.define(AGE, 0);
        builder.define(LIFE, 600);
        builder.define(OWNER, Optional.empty());
    }

    /**
     * Kind is clamped to 0–4 and lifetime to at least 32 ticks, and expiresAt counts from the
     * current game time. Example: lifeTicks 10 becomes 32.
     */
    public void configure(final int kind, final UUID owner, final int lifeTicks) {
        this.entityData.set(KIND, Math.clamp(kind, HEAVEN, CELESTIAL));
        this.entityData.set(OWNER, Optional.ofNullable(owner));
        this.entityData.set(LIFE, Math.max(32, lifeTicks));
        this.expiresAt = this.level().getGameTime() + Math.max(32, lifeTicks);
    }

    public int kind() {
        return this.entityData.get(KIND);
    }

    public boolean heavenly() {
        return this.kind() == HEAVEN || this.kind() == CELESTIAL;
    }

    public UUID owner() {
        return this.entityData.get(OWNER).orElse(null);
    }

    public float age(final float partialTick) {
        return this.entityData.get(AGE) + partialTick;
    }

    /**
     * Example with a lifetime of 600: age 9 gives 0.5 while opening, age 589 gives (600 - 589) /
     * 22 = 0.5 while closing, and ages in between give 1.
     */
    public float envelope(final float partialTick) {
        final float age = this.age(partialTick);
        final float opening = Math.min(age / 18.0F, 1.0F);
        final float closing = Math.min(
                (this.entityData.get(LIFE) - age) / 22.0F, 1.0F);
        return Math.clamp(Math.min(opening, closing), 0.0F, 1.0F);
    }

    /**
     * Active only between the end of the opening ramp and the start of the closing fade. With a
     * lifetime of 40 ticks or less, there is no active window.
     */
    public boolean active() {
        return this.entityData.get(AGE) >= 18
                && this.entityData.get(AGE) < this.entityData.get(LIFE) - 22;
    }

    public boolean closing() {
        return this.entityData.get(AGE) >= this.entityData.get(LIFE) - 22;
    }

    /**
     * Shortens the lifetime so it ends 22 ticks from now, which starts the closing fade. A gate
     * that would already end sooner keeps its earlier end.
     */
    public void close() {
        this.entityData.set(LIFE, Math.min(this.entityData.get(LIFE),
                this.entityData.get(AGE) + 22));
    }

    @Override
    public void tick() {
        super.tick();
        if (!(this.level() instanceof ServerLevel level)) {
            return;
        }
        // HEAVEN gates enter their closing fade on any server tick, so they only fade out and
        // never become active.
        if (this.kind() == HEAVEN && !this.closing()) {
            this.close();
        }
        // Celestial gates follow world time rather than age, so their fade ends at expiresAt even
        // across a save and reload.
        if (this.kind() == CELESTIAL
                && level.getGameTime() >= this.expiresAt - 22L
                && !this.closing()) {
            this.close();
        }
        final int age = this.entityData.get(AGE) + 1;
        this.entityData.set(AGE, age);
        // Because of this check, close() leads to the entity being discarded 22 ticks later.
        if (age >= this.entityData.get(LIFE)) {
            this.discard();
            return;
        }
        // Return and spirit gates never send players through from here.
        if (!this.active() || this.kind() == RETURN || this.kind() == SPIRIT) {
            return;
        }
        // Only players standing within the gate's plane slab are sent through.
        final double yaw = Math.toRadians(this.getYRot());
        // Yaw 0 gives normal (0, 0, 1) and side (1, 0, 0): the gate's plane spans X and faces
        // along Z.
        final var normal = new Vec3(-Math.sin(yaw), 0.0D, Math.cos(yaw));
        final var side = new Vec3(normal.z, 0.0D, -normal.x);
        for (final var player : level.getEntitiesOfClass(
                ServerPlayer.class,
                this.getBoundingBox().inflate(0.25D),
                candidate -> candidate.isAlive() && !candidate.isSpectator())) {
            final var relative = player.position().subtract(this.position());
            // A player is sent through within 0.6 of the plane, 1.12 to either side, and from
            // -0.25 to 3.30 above the gate's position. Example at yaw 0: an offset of (1.0, 1.0,
            // 0.3) passes.
            if (Math.abs(relative.dot(normal)) <= 0.6D
                    && Math.abs(relative.dot(side)) <= 1.12D
                    && relative.y >= -0.25D
                    && relative.y <= 3.30D) {
                RealmTravel.useGate(this, player);
            }
        }
    }

    @Override
    protected void readAdditionalSaveData(final CompoundTag tag) {
        // configure runs first and sets expiresAt from the current time, and a saved value then
        // replaces it. Missing keys read as 0, which gives the HEAVEN kind and the 32-tick minimum
        // lifetime.
        this.configure(
                tag.getInt("kind"),
                tag.hasUUID("owner") ? tag.getUUID("owner") : null,
                tag.getInt("life"));
        this.entityData.set(AGE, Math.max(0, tag.getInt("age")));
        if (tag.contains("expiresAt")) {
            this.expiresAt = tag.getLong("expiresAt");
        }
        // Applies the same closing rules as tick at once, so a reloaded gate that should be
        // closing starts its fade immediately.
        if (this.kind() == HEAVEN) {
            this.close();
        }
        if (this.kind() == CELESTIAL && this.level().getGameTime() >= this.expiresAt - 22L) {
            this.close();
        }
    }

    @Override
    protected void addAdditionalSaveData(final CompoundTag tag) {
        tag.putInt("kind", this.kind());
        tag.putInt("age", this.entityData.get(AGE));
        tag.putInt("life", this.entityData.get(LIFE));
        if (this.kind() == CELESTIAL) {
            tag.putLong("expiresAt", this.expiresAt);
        }
        if (this.owner() != null) {
            tag.putUUID("owner", this.owner());
        }
    }

    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    public boolean canBeCollidedWith() {
        return false;
    }

    @Override
    public boolean isPushable() {
        return false;
    }
}
