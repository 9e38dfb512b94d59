// Stand-in for Minecraft's TargetGoal: the base of goals that pick a mob's target, dropping it when lost or out of range.
package net.minecraft.world.entity.ai.goal.target;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;

public abstract class TargetGoal extends Goal {
    protected final Mob mob;
    protected final boolean mustSee;
    private final boolean mustReach;
    private int unseenTicks;
    protected LivingEntity targetMob;
    protected int unseenMemoryTicks = 60;

    public TargetGoal(Mob mob, boolean mustSee) { this(mob, mustSee, false); }

    public TargetGoal(Mob mob, boolean mustSee, boolean mustReach) {
        this.mob = mob;
        this.mustSee = mustSee;
        this.mustReach = mustReach;
    }

    @Override
    public boolean canContinueToUse() {
        LivingEntity target = mob.getTarget();
        if (target == null) target = targetMob;
        // This stub does not drop invulnerable players here, unlike Minecraft.
        if (target == null || !mob.canAttack(target) || mob.isAlliedTo(target)) return false;
        double range = getFollowDistance();
        if (mob.distanceToSqr(target) > range * range) return false;
        if (mustSee) {
            if (mob.getSensing().hasLineOfSight(target)) unseenTicks = 0;
            else if (++unseenTicks > reducedTickDelay(unseenMemoryTicks)) return false;
        }
        mob.setTarget(target);
        return true;
    }

    protected double getFollowDistance() { return mob.getAttributeValue(Attributes.FOLLOW_RANGE); }

    @Override
    public void start() { unseenTicks = 0; }

    @Override
    public void stop() {
        mob.setTarget(null);
        targetMob = null;
    }

    protected boolean canAttack(LivingEntity target) {
        if (target == null || target == mob || !target.isAlive() || !mob.canAttack(target) || mob.isAlliedTo(target)) return false;
        if (target instanceof Player p && (p.isSpectator() || p.isCreative())) return false;
        if (!mob.isWithinRestriction(target.blockPosition())) return false;
        if (mustSee && !mob.getSensing().hasLineOfSight(target)) return false;
        // In this stub any path counts as reach, unlike Minecraft, which requires the path to end
        // near the target and caches the answer.
        return !mustReach || mob.getNavigation().createPath(target, 0) != null;
    }
}
