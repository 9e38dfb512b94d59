// Stand-in for Minecraft's FireworkRocketEntity: a rocket that climbs for its lifetime, then bursts.
package net.minecraft.world.entity.projectile;

import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class FireworkRocketEntity extends Projectile {
    private int life;
    private int lifetime = 30;

    public FireworkRocketEntity(EntityType<? extends FireworkRocketEntity> type, Level level) {
        super(type, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) { }

    @Override
    public void tick() {
        super.tick();
        Vec3 v = getDeltaMovement().multiply(1.15, 1.0, 1.15).add(0.0, 0.04, 0.0);
        setDeltaMovement(v);
        move(net.minecraft.world.entity.MoverType.SELF, v);
        updateRotation();
        // Only discards when life runs out; Minecraft's rocket bursts and may deal explosion
        // damage.
        if (++life > lifetime && !level().isClientSide) discard();
    }
}
