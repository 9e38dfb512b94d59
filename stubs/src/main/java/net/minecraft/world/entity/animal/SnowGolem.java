// Stand-in for Minecraft's SnowGolem: a golem that throws snowballs at its target.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.entity.projectile.Snowball;
import net.minecraft.world.level.Level;

public class SnowGolem extends PathfinderMob implements RangedAttackMob {
    public SnowGolem(EntityType<? extends SnowGolem> type, Level level) {
        super(type, level);
    }

    @Override
    public void performRangedAttack(LivingEntity target, float power) {
        Snowball snowball = new Snowball(EntityType.SNOWBALL, level());
        snowball.setOwner(this);
        snowball.setPos(getX(), getEyeY() - 0.1, getZ());
        double dx = target.getX() - getX(), dz = target.getZ() - getZ();
        double dy = target.getEyeY() - 1.1 - snowball.getY();
        snowball.shoot(dx, dy + Math.sqrt(dx * dx + dz * dz) * 0.2, dz, 1.6f, 12.0f);
        // No throw sound plays here; the game's snow golem plays one before adding the snowball.
        level().addFreshEntity(snowball);
    }
}
