// Stand-in for Minecraft's Witch: a raider that drinks potions and throws them at its target.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrownPotion;
import net.minecraft.world.entity.raid.Raider;
import net.minecraft.world.level.Level;

public class Witch extends Raider implements RangedAttackMob {
    private boolean drinking;
    private int usingTime;

    public Witch(EntityType<? extends Witch> type, Level level) {
        super(type, level);
    }

    public boolean isDrinkingPotion() { return drinking; }

    // A hurt witch drinks a healing potion for 32 ticks, then heals.
    @Override
    public void aiStep() {
        if (!level().isClientSide && isAlive()) {
            if (drinking) {
                if (--usingTime <= 0) {
                    drinking = false;
                    heal(4.0f);
                }
            } else if (getHealth() < getMaxHealth() && random.nextFloat() < 0.05f) {
                drinking = true;
                usingTime = 32;
            }
        }
        super.aiStep();
    }

    @Override
    public void performRangedAttack(LivingEntity target, float power) {
        if (drinking) return;
        // The potion gets no contents here, while Minecraft's Witch picks harming, poison,
        // slowness or weakness by target, or healing for a hurt raider.
        ThrownPotion potion = new ThrownPotion(EntityType.POTION, level());
        potion.setOwner(this);
        potion.setPos(getX(), getEyeY() - 0.1, getZ());
        double dx = target.getX() - getX(), dz = target.getZ() - getZ();
        double dy = target.getEyeY() - 1.1 - getY();
        potion.shoot(dx, dy + Math.sqrt(dx * dx + dz * dz) * 0.2, dz, 0.75f, 8.0f);
        level().addFreshEntity(potion);
    }
}
