// Stand-in for Minecraft's ThrownPotion: the thrown potion, gone when it hits.
package net.minecraft.world.entity.projectile;

import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;

public class ThrownPotion extends ThrowableProjectile {
    public ThrownPotion(EntityType<? extends ThrownPotion> type, Level level) {
        super(type, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) { }

    @Override
    protected void onHit(HitResult hit) {
        super.onHit(hit);
        // Splashes nothing; Minecraft's potion applies its effects to nearby entities.
        if (!level().isClientSide) discard();
    }
}
