// Stand-in for Minecraft's RangedCrossbowAttackGoal: a crossbow-wielding monster closes to range and shoots its target on a cooldown.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.RangedAttackMob;

public class RangedCrossbowAttackGoal<T extends Monster & RangedAttackMob> extends Goal {
    private final T mob;
    private final double speedModifier;
    private final int attackIntervalMin;
    private final float attackRadiusSqr;
    private int attackDelay = -1;
    private int seeTime;

    public RangedCrossbowAttackGoal(T mob, double speedModifier, int attackIntervalMin, float attackRadius) {
        this.mob = mob;
        this.speedModifier = speedModifier;
        this.attackIntervalMin = attackIntervalMin;
        this.attackRadiusSqr = attackRadius * attackRadius;
        setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    /**
     * In this stub the goal runs whenever the target is alive, unlike Minecraft, which also
     * requires the mob to be holding a crossbow.
     */
    @Override
    public boolean canUse() { return mob.getTarget() != null && mob.getTarget().isAlive(); }

    @Override
    public void start() { mob.setAggressive(true); }

    @Override
    public void stop() {
        mob.setAggressive(false);
        seeTime = 0;
        attackDelay = -1;
        mob.stopUsingItem();
    }

    @Override
    public boolean requiresUpdateEveryTick() { return true; }

    @Override
    public void tick() {
        LivingEntity target = mob.getTarget();
        if (target == null) return;
        double d = mob.distanceToSqr(target.getX(), target.getY(), target.getZ());
        boolean sees = mob.getSensing().hasLineOfSight(target);
        seeTime = sees ? seeTime + 1 : 0;
        if (d <= attackRadiusSqr && seeTime >= 20) mob.getNavigation().stop();
        else mob.getNavigation().moveTo(target, speedModifier);
        mob.getLookControl().setLookAt(target, 30.0f, 30.0f);
        if (attackDelay > 0) {
            attackDelay--;
        } else if (sees && d <= attackRadiusSqr) {
            // Fires with no loading step, unlike Minecraft, where the mob first charges the
            // crossbow.
            mob.performRangedAttack(target, 1.0f);
            attackDelay = attackIntervalMin;
        }
    }
}
