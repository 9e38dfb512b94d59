// Stand-in for Minecraft's HurtByTargetGoal: a mob targets whoever last hurt it, and may call others of its kind to join.
package net.minecraft.world.entity.ai.goal.target;

import java.util.EnumSet;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.phys.AABB;

public class HurtByTargetGoal extends TargetGoal {
    private boolean alertSameType;
    private int timestamp;
    private final Class<?>[] toIgnoreDamage;
    private Class<?>[] toIgnoreAlert;

    public HurtByTargetGoal(PathfinderMob mob, Class<?>... toIgnoreDamage) {
        super(mob, true);
        this.toIgnoreDamage = toIgnoreDamage;
        setFlags(EnumSet.of(Flag.TARGET));
    }

    @Override
    public boolean canUse() {
        int stamp = mob.getLastHurtByMobTimestamp();
        LivingEntity attacker = mob.getLastHurtByMob();
        // This stub skips the universal-anger game rule check that Minecraft makes for player
        // attackers.
        if (stamp == timestamp || attacker == null) return false;
        for (Class<?> c : toIgnoreDamage) if (c.isAssignableFrom(attacker.getClass())) return false;
        return canAttack(attacker);
    }

    public HurtByTargetGoal setAlertOthers(Class<?>... toIgnoreAlert) {
        this.alertSameType = true;
        this.toIgnoreAlert = toIgnoreAlert;
        return this;
    }

    @Override
    public void start() {
        mob.setTarget(mob.getLastHurtByMob());
        targetMob = mob.getTarget();
        timestamp = mob.getLastHurtByMobTimestamp();
        unseenMemoryTicks = 300;
        if (alertSameType) alertOthers();
        super.start();
    }

    protected void alertOthers() {
        double range = getFollowDistance();
        AABB box = new AABB(mob.getX(), mob.getY(), mob.getZ(), mob.getX() + 1, mob.getY() + 1, mob.getZ() + 1).inflate(range, 10.0, range);
        for (Mob other : mob.level().getEntitiesOfClass(mob.getClass(), box, e -> true)) {
            // This stub has no check that tamed mobs share an owner, unlike Minecraft, which
            // alerts only those with the same owner.
            if (other == mob || other.getTarget() != null || other.isAlliedTo(mob.getLastHurtByMob())) continue;
            boolean ignored = false;
            if (toIgnoreAlert != null) for (Class<?> c : toIgnoreAlert) if (other.getClass() == c) ignored = true;
            if (!ignored) other.setTarget(mob.getLastHurtByMob());
        }
    }
}
