// Stand-in for Minecraft's AbstractWindCharge: wind charges, bursting where they hit.
package net.minecraft.world.entity.projectile.windcharge;

import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.AbstractHurtingProjectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;

public abstract class AbstractWindCharge extends AbstractHurtingProjectile {
    protected AbstractWindCharge(EntityType<? extends AbstractWindCharge> type, Level level) {
        super(type, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) { }

    @Override
    protected boolean shouldBurn() { return false; }

    @Override
    protected void onHit(HitResult hit) {
        super.onHit(hit);
        // Unlike Minecraft, no wind burst happens here.
        if (!level().isClientSide) discard();
    }
}
