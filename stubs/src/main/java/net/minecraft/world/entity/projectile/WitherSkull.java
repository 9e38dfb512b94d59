// Stand-in for Minecraft's WitherSkull: the wither's skull, withering what it hits and bursting on impact.
package net.minecraft.world.entity.projectile;

import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;

public class WitherSkull extends AbstractHurtingProjectile {
    /**
     * No setter here, unlike Minecraft's synced setDangerous, so it stays false.
     */
    private boolean dangerous;

    public WitherSkull(EntityType<? extends WitherSkull> type, Level level) {
        super(type, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) { }

    @Override
    protected float getInertia() { return isDangerous() ? 0.73f : super.getInertia(); }

    @Override
    protected boolean shouldBurn() { return false; }

    public boolean isDangerous() { return dangerous; }

    @Override
    protected void onHitEntity(EntityHitResult hit) {
        super.onHitEntity(hit);
        if (level().isClientSide) return;
        Entity target = hit.getEntity();
        Entity owner = getOwner();
        boolean hurt;
        if (owner instanceof LivingEntity living) {
            hurt = target.hurt(damageSources().witherSkull(this, living), 8.0f);
            if (hurt && !target.isAlive()) living.heal(5.0f);
        } else {
            hurt = target.hurt(damageSources().magic(), 5.0f);
        }
        // Wither lasts a fixed 200 ticks; Minecraft's scales it by difficulty, 800 ticks on hard.
        if (hurt && target instanceof LivingEntity victim) victim.addEffect(new MobEffectInstance(MobEffects.WITHER, 200, 1), getEffectSource());
    }

    @Override
    protected void onHit(HitResult hit) {
        super.onHit(hit);
        if (!level().isClientSide) {
            level().explode(this, getX(), getY(), getZ(), 1.0f, false, Level.ExplosionInteraction.MOB);
            discard();
        }
    }
}
