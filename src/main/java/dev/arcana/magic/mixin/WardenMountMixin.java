/*
 * Makes a warden rideable and steerable by one owning player, whose UUID is kept in synched entity
 * data that starts empty. Each riding and movement override checks that owner value first and
 * falls back to the warden's normal behavior when it is empty, so unowned wardens are unchanged.
 * Once the owner is set through the WardenMount setter, only that player can mount. While that
 * player sits as first passenger and AI is on, they are the controlling passenger, and the ridden
 * input, speed, rotation and seat overrides apply.
 */
package dev.arcana.magic.mixin;

import dev.arcana.magic.server.WardenMount;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Lets a warden have an owner who can ride and steer it. */
@Mixin(Warden.class)
public abstract class WardenMountMixin extends Monster implements WardenMount {
    /**
     * Registered against Warden.class, and it only works once arcana$mountData has defined it with
     * its empty default.
     */
    @Unique
    private static final EntityDataAccessor<Optional<UUID>> ARCANA_OWNER =
            SynchedEntityData.defineId(Warden.class, EntityDataSerializers.OPTIONAL_UUID);

    protected WardenMountMixin(EntityType<? extends Monster> type, Level level) {
        super(type, level);
    }

    @Inject(method = "defineSynchedData", at = @At("TAIL"))
    private void arcana$mountData(SynchedEntityData.Builder builder, CallbackInfo ci) {
        builder.define(ARCANA_OWNER, Optional.empty());
    }

    /**
     * Returning super.getTarget() skips Warden's own override of getTarget and reads the plain mob
     * target through Monster.
     */
    @Inject(method = "getTarget", at = @At("HEAD"), cancellable = true)
    private void arcana$guardianTarget(CallbackInfoReturnable<LivingEntity> cir) {
        // An owned warden uses the plain mob target instead of its anger-based one.
        if (arcana$owner().isPresent()) cir.setReturnValue(super.getTarget());
    }

    /**
     * Runs at TAIL, after the warden's own handling of the event, so the fast-forward applies to
     * the state that handling left.
     */
    @Inject(method = "handleEntityEvent", at = @At("TAIL"))
    private void arcana$sonicWindup(byte id, CallbackInfo ci) {
        // An owned warden skips most of the sonic-boom windup animation.
        if (id == 62 && arcana$owner().isPresent()) {
            ((Warden) (Object) this).sonicBoomAnimationState.fastForward(24, 1f);
        }
    }

    /**
     * An empty result means unowned, and every override below then defers to vanilla.
     */
    @Override
    public Optional<UUID> arcana$owner() {
        return entityData.get(ARCANA_OWNER);
    }

    /**
     * Replaces any earlier owner; nothing in this class sets the value back to empty.
     */
    @Override
    public void arcana$owner(UUID owner) {
        entityData.set(ARCANA_OWNER, Optional.of(owner));
    }

    @Override
    public LivingEntity getControllingPassenger() {
        Entity passenger = getFirstPassenger();
        // A player steers only if they are the first passenger, their UUID equals the owner and AI
        // is enabled; a non-owner rider or a no-AI warden falls back to the default controller.
        if (!isNoAi() && passenger instanceof Player rider && arcana$owner().filter(rider.getUUID()::equals).isPresent()) return rider;
        return super.getControllingPassenger();
    }

    @Override
    protected boolean canAddPassenger(Entity passenger) {
        if (arcana$owner().isEmpty()) return super.canAddPassenger(passenger);
        // An owned warden takes one rider at a time and only the owner, and only while it is alive
        // with AI on; other entities, including mobs, are refused.
        return isAlive() && !isNoAi() && getPassengers().isEmpty() && passenger instanceof Player && arcana$owner().get().equals(passenger.getUUID());
    }

    @Override
    protected Vec3 getRiddenInput(Player player, Vec3 movementInput) {
        if (arcana$owner().isEmpty()) return super.getRiddenInput(player, movementInput);
        // No vertical input; strafe is cut to 65% and backing up to 40%. Example: xxa 1, zza -1
        // gives (0.65, 0, -0.4), while zza 1 keeps full forward speed.
        return new Vec3(player.xxa * 0.65, 0, player.zza * (player.zza <= 0f ? 0.4 : 1));
    }

    @Override
    protected float getRiddenSpeed(Player player) {
        // Uses the warden's own movement-speed attribute at 90%, e.g. 0.3 becomes 0.27, so speed
        // changes to that attribute carry over to riding.
        return arcana$owner().isPresent() ? (float) getAttributeValue(Attributes.MOVEMENT_SPEED) * 0.9f : super.getRiddenSpeed(player);
    }

    @Override
    protected void tickRidden(Player player, Vec3 driveVector) {
        // Vanilla's ridden tick runs first; the rotation below then overrides whatever it set.
        super.tickRidden(player, driveVector);
        if (arcana$owner().isPresent()) {
            // The warden faces the rider's yaw at half their pitch (a 40° look down becomes 20°);
            // setting head, body and previous yaw to the same value keeps the model from lagging
            // behind the turn.
            setRot(player.getYRot(), player.getXRot() * 0.5f);
            yHeadRot = getYRot();
            yBodyRot = yHeadRot;
            yRotO = yHeadRot;
        }
    }

    @Override
    protected Vec3 getPassengerAttachmentPoint(Entity passenger, EntityDimensions dimensions, float scale) {
        // Seat sits 2.32 up and 0.18 back, both times scale, rotated by the negative yaw in
        // radians (degrees × π/180) so the offset turns with the warden.
        if (arcana$owner().isPresent()) return new Vec3(0, 2.32 * scale, -0.18 * scale).yRot(-getYRot() * 3.1415927F / 180.0F);
        return super.getPassengerAttachmentPoint(passenger, dimensions, scale);
    }
}
