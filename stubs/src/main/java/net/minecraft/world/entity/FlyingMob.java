// Stand-in for Minecraft's FlyingMob: a mob that flies, taking no fall damage and moving freely in the air.
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public abstract class FlyingMob extends Mob {
    protected FlyingMob(EntityType<? extends FlyingMob> type, Level level) {
        super(type, level);
    }

    @Override
    public boolean causeFallDamage(float distance, float multiplier, DamageSource source) { return false; }

    @Override
    protected void checkFallDamage(double dy, boolean onGround, BlockState state, BlockPos pos) { }

    @Override
    public void travel(Vec3 input) {
        if (!isControlledByLocalInstance()) return;
        // On the ground Minecraft uses the block's friction and a stronger push; here they are
        // always 0.91 and 0.02.
        float friction = isInWater() ? 0.8f : isInLava() ? 0.5f : 0.91f;
        moveRelative(0.02f, input);
        move(MoverType.SELF, getDeltaMovement());
        setDeltaMovement(getDeltaMovement().scale(friction));
        calculateEntityAnimation(false);
    }

    @Override
    public boolean onClimbable() { return false; }
}
