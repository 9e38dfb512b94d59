// Stand-in for Minecraft's ThrownEgg: the thrown egg, gone when it hits.
package net.minecraft.world.entity.projectile;

import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;

public class ThrownEgg extends ThrowableProjectile {
    public ThrownEgg(EntityType<? extends ThrownEgg> type, Level level) {
        super(type, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) { }

    @Override
    protected void onHit(HitResult hit) {
        super.onHit(hit);
        // Never hatches chickens here, unlike Minecraft's egg, which sometimes does.
        if (!level().isClientSide) discard();
    }
}
