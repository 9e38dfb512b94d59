/*
 * Makes a wither rideable by an owning player, keeping the owner's UUID in synched entity data as
 * the warden mount does and using the same WardenMount interface. Each riding and movement
 * override falls back to vanilla when there is no owner. For an owned wither, aiStep's own yaw
 * writes are dropped. At the tail of aiStep, the server updates the boss bar and turns an unridden
 * wither toward its target. When ridden, the rider's look pitch steers climbing and diving, and
 * travel replaces vanilla movement with a damped, gravity-free move.
 */
package dev.arcana.magic.mixin;

import dev.arcana.magic.server.WardenMount;
import dev.arcana.util.Guard;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Lets a wither have an owner who can ride it and fly it in the direction they look. */
@Mixin(WitherBoss.class)
public abstract class WitherMountMixin extends Monster implements WardenMount {
    /**
     * Registered against WitherBoss.class and given its empty default in arcana$mountData.
     */
    @Unique
    private static final EntityDataAccessor<Optional<UUID>> ARCANA_OWNER =
            SynchedEntityData.defineId(WitherBoss.class, EntityDataSerializers.OPTIONAL_UUID);

    @Shadow @Final private ServerBossEvent bossEvent;

    protected WitherMountMixin(EntityType<? extends Monster> type, Level level) {
        super(type, level);
    }

    @Inject(method = "defineSynchedData", at = @At("TAIL"))
    private void arcana$mountData(SynchedEntityData.Builder builder, CallbackInfo ci) {
        builder.define(ARCANA_OWNER, Optional.empty());
    }

    @Inject(method = "aiStep", at = @At("TAIL"))
    private void arcana$healthBar(CallbackInfo ci) {
        try {
            if (!Guard.enter("Summons (effects)")) return;
            // Only the server side of an owned wither goes on; clients and unowned withers keep
            // vanilla behavior.
            if (level().isClientSide || arcana$owner().isEmpty()) return;
            // Keeps the boss bar in step with health each tick, e.g. 150 of 300 health shows a
            // half-full bar.
            bossEvent.setProgress(getHealth() / getMaxHealth());
            // An unridden owned wither turns to face its target.
            LivingEntity target = getTarget();
            if (target != null && target.isAlive() && !isVehicle()) {
                // atan2 of the z and x offsets, in degrees minus 90, gives yaw in the convention
                // where 0 faces +Z; a target straight along +Z gives 90 − 90 = 0. approachDegrees
                // then turns at most 20° per tick.
                float aim = (float) (Mth.atan2(target.getZ() - getZ(), target.getX() - getX()) * Mth.RAD_TO_DEG) - 90f;
                setYRot(Mth.approachDegrees(getYRot(), aim, 20f));
            }
        } catch (Throwable t) {
            Guard.caught("Summons (effects)", t);
        }
    }

    // Vanilla's yaw updates in aiStep are skipped for an owned wither.
    @Redirect(method = "aiStep", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/boss/wither/WitherBoss;setYRot(F)V"))
    private void arcana$keepFacing(WitherBoss self, float yaw) {
        // An unowned wither passes the yaw through; for an owned one it is dropped so the yaw from
        // tickRidden or the tail hook is not overwritten.
        if (arcana$owner().isEmpty()) self.setYRot(yaw);
    }

    @Override
    protected float tickHeadTurn(float bodyTarget, float amount) {
        // An unridden owned wither turns its body toward its yaw.
        if (arcana$owner().isPresent() && !isVehicle()) {
            // The body follows the yaw by at most 30° per tick, and vanilla's head-turn logic is
            // skipped while this applies.
            yBodyRot = Mth.approachDegrees(yBodyRot, getYRot(), 30f);
            return amount;
        }
        return super.tickHeadTurn(bodyTarget, amount);
    }

    @Override
    public Optional<UUID> arcana$owner() {
        return entityData.get(ARCANA_OWNER);
    }

    @Override
    public void arcana$owner(UUID owner) {
        entityData.set(ARCANA_OWNER, Optional.of(owner));
    }

    @Override
    public LivingEntity getControllingPassenger() {
        Entity passenger = getFirstPassenger();
        // Only the owner as first passenger steers, and only while AI is enabled; otherwise the
        // default controller applies.
        if (!isNoAi() && passenger instanceof Player rider && arcana$owner().filter(rider.getUUID()::equals).isPresent()) return rider;
        return super.getControllingPassenger();
    }

    @Override
    protected boolean canAddPassenger(Entity passenger) {
        if (arcana$owner().isEmpty()) return super.canAddPassenger(passenger);
        // One rider at a time, only the owner, and only while the wither is alive with AI on.
        return isAlive() && !isNoAi() && getPassengers().isEmpty() && passenger instanceof Player && arcana$owner().get().equals(passenger.getUUID());
    }

    @Override
    protected Vec3 getRiddenInput(Player player, Vec3 movementInput) {
        if (arcana$owner().isEmpty()) return super.getRiddenInput(player, movementInput);
        // Look pitch steers vertically: pitch 30 (looking down) with zza 1 gives y = −0.5 and z ≈
        // 0.866, while a level gaze gives no climb; backing up reverses along the view, and
        // strafing is cut to 65%.
        double pitch = player.getXRot() * Math.PI / 180.0;
        return new Vec3(
            player.xxa * 0.65,
            -Math.sin(pitch) * player.zza,
            Math.cos(pitch) * player.zza
        );
    }

    @Override
    protected float getRiddenSpeed(Player player) {
        // A fixed 0.25, independent of the wither's attributes.
        return arcana$owner().isPresent() ? 0.25f : super.getRiddenSpeed(player);
    }

    @Override
    protected void tickRidden(Player player, Vec3 driveVector) {
        super.tickRidden(player, driveVector);
        if (arcana$owner().isPresent()) {
            // Pitch is kept at 0 so the wither stays level; the rider's pitch only shapes the
            // input.
            setRot(player.getYRot(), 0);
            yHeadRot = getYRot();
            yBodyRot = yHeadRot;
            yRotO = yHeadRot;
        }
    }

    @Override
    public void travel(Vec3 travelVector) {
        if (arcana$owner().isEmpty()) {
            super.travel(travelVector);
            return;
        }
        // Movement is computed only on the side that controls this entity: input becomes velocity
        // at getSpeed(), no gravity is added, and velocity is damped to 60% per tick, so after
        // input stops it decays 1 → 0.6 → 0.36.
        if (isControlledByLocalInstance()) {
            moveRelative(getSpeed(), travelVector);
            move(MoverType.SELF, getDeltaMovement());
            setDeltaMovement(getDeltaMovement().scale(0.6));
        }
        // Runs on both sides so limb animation updates even where movement is not computed; false
        // limits it to horizontal distance.
        calculateEntityAnimation(false);
    }

    @Override
    protected Vec3 getPassengerAttachmentPoint(Entity passenger, EntityDimensions dimensions, float scale) {
        // Seat is 3.15 × scale straight up and centered, so it needs no rotation with yaw.
        if (arcana$owner().isPresent()) return new Vec3(0, 3.15 * scale, 0);
        return super.getPassengerAttachmentPoint(passenger, dimensions, scale);
    }
}
