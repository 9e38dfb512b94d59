// Stand-in for Minecraft's AbstractHurtingProjectile: a powered projectile that speeds up along its heading each tick.
package net.minecraft.world.entity.projectile;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public abstract class AbstractHurtingProjectile extends Projectile {
    public double accelerationPower = 0.1;

    protected AbstractHurtingProjectile(EntityType<? extends AbstractHurtingProjectile> type, Level level) {
        super(type, level);
    }

    protected boolean shouldBurn() { return true; }

    protected float getInertia() { return 0.95f; }

    protected float getLiquidInertia() { return 0.8f; }

    protected ParticleOptions getTrailParticle() { return ParticleTypes.SMOKE; }

    @Override
    public void tick() {
        // Unlike Minecraft's tick, this never discards the projectile when its owner is removed or
        // its chunk is unloaded.
        super.tick();
        HitResult hit = ProjectileUtil.getHitResultOnMoveVector(this, this::canHitEntity);
        if (hit.getType() != HitResult.Type.MISS) onHit(hit);
        if (isRemoved()) return;
        if (shouldBurn()) igniteForSeconds(1.0f);
        Vec3 v = getDeltaMovement();
        setPos(getX() + v.x, getY() + v.y, getZ() + v.z);
        updateRotation();
        float inertia = isInWater() ? getLiquidInertia() : getInertia();
        // Spawns no trail particle, unlike Minecraft's tick, which adds getTrailParticle() behind
        // it each tick.
        setDeltaMovement(v.add(v.normalize().scale(accelerationPower)).scale(inertia));
    }

    @Override
    public boolean isOnFire() { return shouldBurn() && super.isOnFire(); }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putDouble("acceleration_power", accelerationPower);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.contains("acceleration_power", 6)) accelerationPower = tag.getDouble("acceleration_power");
    }
}
