// Stand-in for Minecraft's ThrowableProjectile: a thrown projectile that flies with drag and gravity and hits what it meets.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public abstract class ThrowableProjectile extends Projectile {
    protected ThrowableProjectile(EntityType<? extends ThrowableProjectile> type, Level level) {
        super(type, level);
    }

    @Override
    public void tick() {
        super.tick();
        HitResult hit = ProjectileUtil.getHitResultOnMoveVector(this, this::canHitEntity);
        if (hit.getType() != HitResult.Type.MISS) onHit(hit);
        if (isRemoved()) return;
        Vec3 v = getDeltaMovement();
        setPos(getX() + v.x, getY() + v.y, getZ() + v.z);
        updateRotation();
        // No bubble particles here; Minecraft's throwable spawns four each tick it is in water.
        float drag = isInWater() ? 0.8f : 0.99f;
        setDeltaMovement(v.scale(drag));
        applyGravity();
    }

    @Override
    protected double getDefaultGravity() { return 0.03; }
}
