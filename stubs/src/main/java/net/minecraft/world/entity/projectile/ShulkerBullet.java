// Stand-in for Minecraft's ShulkerBullet: the shulker's bullet, homing on its target (kept by UUID) and hurting what it hits; without one it drops.
package net.minecraft.world.entity.projectile;

import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class ShulkerBullet extends Projectile {
    private Entity finalTarget;
    private java.util.UUID targetId;
    public ShulkerBullet(EntityType<? extends ShulkerBullet> type, Level level) {
        super(type, level);
        noPhysics = true;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) { }

    @Override
    public void tick() {
        super.tick();
        if (!level().isClientSide) {
            if (finalTarget == null && targetId != null) {
                finalTarget = ((net.minecraft.server.level.ServerLevel) level()).getEntity(targetId);
                if (finalTarget == null) targetId = null;
            }
            Vec3 v = getDeltaMovement();
            // Steers straight at the target here; Minecraft's bullet moves along block axes,
            // choosing a new direction as it goes.
            if (finalTarget != null && finalTarget.isAlive() && !(finalTarget instanceof net.minecraft.world.entity.player.Player p && p.isSpectator())) {
                // Steers a fifth of the way each tick toward a heading of 0.15 blocks a tick at the target's middle.
                Vec3 want = new Vec3(finalTarget.getX(), finalTarget.getY(0.5), finalTarget.getZ()).subtract(position()).normalize().scale(0.15);
                setDeltaMovement(v.add(want.subtract(v).scale(0.2)));
            } else {
                finalTarget = null;
                setDeltaMovement(v.add(0.0, -0.04, 0.0));
            }
        }
        HitResult hit = ProjectileUtil.getHitResultOnMoveVector(this, this::canHitEntity);
        if (hit.getType() != HitResult.Type.MISS) onHit(hit);
        if (isRemoved()) return;
        Vec3 v = getDeltaMovement();
        setPos(getX() + v.x, getY() + v.y, getZ() + v.z);
    }

    @Override
    protected void addAdditionalSaveData(net.minecraft.nbt.CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        if (finalTarget != null) tag.putUUID("Target", finalTarget.getUUID());
        else if (targetId != null) tag.putUUID("Target", targetId);
    }

    @Override
    protected void readAdditionalSaveData(net.minecraft.nbt.CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.hasUUID("Target")) targetId = tag.getUUID("Target");
    }

    @Override
    protected void onHitEntity(EntityHitResult hit) {
        super.onHitEntity(hit);
        Entity owner = getOwner();
        // No Levitation follows a hit here, unlike Minecraft's bullet, which gives a hurt living
        // target Levitation for 200 ticks.
        hit.getEntity().hurt(damageSources().mobProjectile(this, owner instanceof LivingEntity living ? living : null), 4.0f);
    }

    @Override
    protected void onHit(HitResult hit) {
        super.onHit(hit);
        if (!level().isClientSide) discard();
    }
}
