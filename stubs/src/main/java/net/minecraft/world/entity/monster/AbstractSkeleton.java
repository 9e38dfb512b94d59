// Stand-in for Minecraft's AbstractSkeleton: skeletons, shooting arrows at their target.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.RangedBowAttackGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

public abstract class AbstractSkeleton extends Monster implements RangedAttackMob {
    protected AbstractSkeleton(EntityType<? extends AbstractSkeleton> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() { return Monster.createMonsterAttributes().add(Attributes.MOVEMENT_SPEED, 0.25); }

    @Override
    protected void registerGoals() {
        // Only these two goals, unlike the game's skeleton, which also flees the sun and wolves
        // and picks bow or melee goals by its held weapon.
        goalSelector.addGoal(4, new RangedBowAttackGoal<>(this, 1.0, 20, 15.0f));
        targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    // Shoots an arrow at the target, aimed a little above it to make up for the drop.
    @Override
    public void performRangedAttack(LivingEntity target, float power) {
        Arrow arrow = new Arrow(level(), this, new ItemStack(Items.ARROW), getMainHandItem());
        double dx = target.getX() - getX(), dz = target.getZ() - getZ();
        double dy = target.getY(0.3333333333333333) - arrow.getY();
        double h = Math.sqrt(dx * dx + dz * dz);
        arrow.shoot(dx, dy + h * 0.2, dz, 1.6f, 14 - level().getDifficulty().getId() * 4);
        level().addFreshEntity(arrow);
    }

    // Burns in the sun unless its head is covered.
    @Override
    public void aiStep() {
        if (isAlive() && isSunBurnTick() && getItemBySlot(net.minecraft.world.entity.EquipmentSlot.HEAD).isEmpty()) igniteForSeconds(8.0f);
        super.aiStep();
    }
}
