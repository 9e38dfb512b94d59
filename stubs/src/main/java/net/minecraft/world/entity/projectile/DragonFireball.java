// Stand-in for Minecraft's DragonFireball: the ender dragon's fireball, gone where it hits.
package net.minecraft.world.entity.projectile;

import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;

public class DragonFireball extends AbstractHurtingProjectile {
    public DragonFireball(EntityType<? extends DragonFireball> type, Level level) {
        super(type, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) { }

    @Override
    protected boolean shouldBurn() { return false; }

    @Override
    protected void onHit(HitResult hit) {
        super.onHit(hit);
        // Unlike Minecraft's, leaves no lingering dragon's breath cloud where it hits.
        if (!level().isClientSide) discard();
    }
}
