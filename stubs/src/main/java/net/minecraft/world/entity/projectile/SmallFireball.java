// Stand-in for Minecraft's SmallFireball: the blaze's fireball, setting what it hits alight.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;

/**
 * Unlike Minecraft's small fireball, this one sets no block it hits alight.
 */
public class SmallFireball extends Fireball {
    public SmallFireball(EntityType<? extends SmallFireball> type, Level level) {
        super(type, level);
    }

    // Shot by a mob: from its position, heading along the direction at the starting push.
    public SmallFireball(Level level, net.minecraft.world.entity.LivingEntity owner, net.minecraft.world.phys.Vec3 direction) {
        this(EntityType.SMALL_FIREBALL, level);
        setOwner(owner);
        setPos(owner.getX(), owner.getY(), owner.getZ());
        setDeltaMovement(direction.normalize().scale(accelerationPower));
    }

    @Override
    protected void onHitEntity(EntityHitResult hit) {
        super.onHitEntity(hit);
        if (level().isClientSide) return;
        Entity target = hit.getEntity();
        int fire = target.getRemainingFireTicks();
        target.igniteForSeconds(5.0f);
        if (!target.hurt(damageSources().fireball(this, getOwner()), 5.0f)) target.setRemainingFireTicks(fire);
    }

    @Override
    protected void onHit(HitResult hit) {
        super.onHit(hit);
        if (!level().isClientSide) discard();
    }
}
