// Stand-in for Minecraft's WitherBoss: the three-headed wither, each side head keeping its own target, invulnerable while it forms.
package net.minecraft.world.entity.boss.wither;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.entity.projectile.WitherSkull;
import net.minecraft.world.level.Level;

public class WitherBoss extends Monster implements RangedAttackMob {
    private final int[] alternativeTargets = new int[3];
    private int invulnerableTicks;

    public WitherBoss(EntityType<? extends WitherBoss> type, Level level) {
        super(type, level);
    }

    public static boolean canDestroy(net.minecraft.world.level.block.state.BlockState state) {
        return !state.isAir() && !state.is(net.minecraft.tags.BlockTags.WITHER_IMMUNE);
    }

    public int getAlternativeTarget(int head) { return alternativeTargets[head]; }

    public void setAlternativeTarget(int head, int entityId) { alternativeTargets[head] = entityId; }

    public int getInvulnerableTicks() { return invulnerableTicks; }

    @Override
    protected void customServerAiStep() {
        if (invulnerableTicks > 0) invulnerableTicks--;
        LivingEntity target = getTarget();
        alternativeTargets[0] = target == null ? 0 : target.getId();
    }

    @Override
    public void performRangedAttack(LivingEntity target, float power) {
        WitherSkull skull = new WitherSkull(EntityType.WITHER_SKULL, level());
        skull.setOwner(this);
        skull.setPos(getX(), getY() + 3.0, getZ());
        skull.setDeltaMovement(target.getX() - getX(), target.getY(0.5) - skull.getY(), target.getZ() - getZ());
        skull.setDeltaMovement(skull.getDeltaMovement().normalize().scale(skull.accelerationPower));
        level().addFreshEntity(skull);
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("Invul", invulnerableTicks);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        invulnerableTicks = tag.getInt("Invul");
    }
}
