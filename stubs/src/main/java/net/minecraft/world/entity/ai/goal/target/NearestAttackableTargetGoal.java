// Stand-in for Minecraft's NearestAttackableTargetGoal: now and then a mob targets the nearest attackable entity of a kind.
package net.minecraft.world.entity.ai.goal.target;

import java.util.EnumSet;
import java.util.function.Predicate;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.AABB;

public class NearestAttackableTargetGoal<T extends LivingEntity> extends TargetGoal {
    protected final Class<T> targetType;
    protected final int randomInterval;
    protected LivingEntity target;
    private final Predicate<LivingEntity> selector;

    public NearestAttackableTargetGoal(Mob mob, Class<T> type, boolean mustSee) { this(mob, type, 10, mustSee, false, null); }

    public NearestAttackableTargetGoal(Mob mob, Class<T> type, boolean mustSee, Predicate<LivingEntity> selector) {
        this(mob, type, 10, mustSee, false, selector);
    }

    public NearestAttackableTargetGoal(Mob mob, Class<T> type, int randomInterval, boolean mustSee, boolean mustReach, Predicate<LivingEntity> selector) {
        super(mob, mustSee, mustReach);
        this.targetType = type;
        this.randomInterval = reducedTickDelay(randomInterval);
        this.selector = selector;
        setFlags(EnumSet.of(Flag.TARGET));
    }

    @Override
    public boolean canUse() {
        if (randomInterval > 0 && mob.getRandom().nextInt(randomInterval) != 0) return false;
        findTarget();
        return target != null;
    }

    protected AABB getTargetSearchArea(double range) { return mob.getBoundingBox().inflate(range, 4.0, range); }

    protected void findTarget() {
        target = null;
        double best = Double.MAX_VALUE;
        // This stub limits candidates by the box alone, unlike Minecraft, which also drops those
        // beyond follow range by distance, a range it shortens for invisible targets.
        for (T e : mob.level().getEntitiesOfClass(targetType, getTargetSearchArea(getFollowDistance()), e -> true)) {
            if ((selector != null && !selector.test(e)) || !canAttack(e)) continue;
            double d = mob.distanceToSqr(e);
            if (d < best) {
                best = d;
                target = e;
            }
        }
    }

    @Override
    public void start() {
        mob.setTarget(target);
        super.start();
    }
}
