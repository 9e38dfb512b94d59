// Stand-in for Minecraft's ThrownEnderpearl: the thrown ender pearl, which brings its thrower to where it lands.
package net.minecraft.world.entity.projectile;

import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;

public class ThrownEnderpearl extends ThrowableProjectile {
    public ThrownEnderpearl(EntityType<? extends ThrownEnderpearl> type, Level level) {
        super(type, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) { }

    @Override
    protected void onHit(HitResult hit) {
        super.onHit(hit);
        if (!level().isClientSide) {
            if (getOwner() != null) {
                getOwner().teleportTo(getX(), getY(), getZ());
                getOwner().resetFallDistance();
            }
            discard();
        }
    }
}
