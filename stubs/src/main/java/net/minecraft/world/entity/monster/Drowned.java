// Stand-in for Minecraft's Drowned: an underwater zombie that throws tridents.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrownTrident;
import net.minecraft.world.level.Level;

public class Drowned extends Zombie implements RangedAttackMob {
    public Drowned(EntityType<? extends Drowned> type, Level level) {
        super(type, level);
    }

    @Override
    public boolean canBreatheUnderwater() { return true; }

    @Override
    public void performRangedAttack(LivingEntity target, float power) {
        // Built from its type with no trident item, unlike the game's drowned, which passes a
        // trident stack.
        ThrownTrident trident = new ThrownTrident(EntityType.TRIDENT, level());
        trident.setOwner(this);
        trident.setPos(getX(), getEyeY() - 0.1, getZ());
        double dx = target.getX() - getX(), dz = target.getZ() - getZ();
        double dy = target.getY(0.3333333333333333) - trident.getY();
        double h = Math.sqrt(dx * dx + dz * dz);
        trident.shoot(dx, dy + h * 0.2, dz, 1.6f, 14 - level().getDifficulty().getId() * 4);
        level().addFreshEntity(trident);
    }
}
