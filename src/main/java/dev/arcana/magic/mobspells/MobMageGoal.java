/*
 * Steers a spellcasting mob during a fight instead of letting it charge. canUse and
 * canContinueToUse keep the goal active only while the mob counts as a mage, is not mid-cast, and
 * its current target is an enemy within 40 blocks. Each tick it looks at the target, tries a dodge
 * on every second tick and walks to the spot CasterMovement picks.
 */
package dev.arcana.magic.mobspells;

import dev.arcana.util.Guard;

import java.util.EnumSet;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

/**
 * Movement goal for mob mages: looks at the target, dodges and walks to the
 * position chosen by {@link CasterMovement} instead of charging.
 */
public final class MobMageGoal extends Goal {

    private final PathfinderMob mob;
    private LivingEntity target;
    /** The waypoint we last sent the navigator to, for re-issue on change. */
    private net.minecraft.world.phys.Vec3 heading;
    private int ticks;

    public MobMageGoal(PathfinderMob mob) {
        this.mob = mob;
        setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    @Override
    public boolean canUse() {
        if (!Guard.enter("Mob spells") || !CasterMovement.mage(mob) || MobSpellcasting.casting(mob)) {
            return false;
        }
        LivingEntity aggro = mob.getTarget();
        // 1600 is 40 squared, so targets farther than 40 blocks never start the goal.
        if (!MobSpellcasting.enemy(mob, aggro) || mob.distanceToSqr(aggro) > 1600.0) {
            return false;
        }
        target = aggro;
        return true;
    }

    @Override
    public boolean canContinueToUse() {
        // A changed target ends the goal, so canUse can capture the new one on a later check.
        return CasterMovement.mage(mob) && !MobSpellcasting.casting(mob)
            && mob.getTarget() == target && MobSpellcasting.enemy(mob, target)
            && mob.distanceToSqr(target) <= 1600.0;
    }

    @Override
    public void start() {
        heading = null;
        ticks = 0;
    }

    @Override
    public void tick() {
        if (!Guard.run("Mob spells", () -> {
            mob.getLookControl().setLookAt(target, 30.0F, 30.0F);
            ticks++;
            // Dodge check every other tick.
            if (ticks % 2 == 0) {
                CasterMovement.dodge(mob);
            }
            net.minecraft.world.phys.Vec3 next = CasterMovement.destination(mob, target);
            // With no destination, navigation is stopped only if a waypoint had been sent, so it
            // is not stopped again on every tick.
            if (next == null) {
                if (heading != null) {
                    mob.getNavigation().stop();
                    heading = null;
                }
                return;
            }
            // The path is re-sent only when the waypoint moves or the navigator has finished, not
            // on every tick.
            if (heading == null || !heading.equals(next) || mob.getNavigation().isDone()) {
                heading = next;
                mob.getNavigation().moveTo(next.x, next.y, next.z, CasterMovement.speed(mob));
            }
        })) {
            // Clearing the stored target makes the target match in canContinueToUse fail while the
            // mob still has a target, so the goal ends.
            target = null;
        }
    }

    @Override
    public void stop() {
        mob.getNavigation().stop();
        target = null;
        heading = null;
    }
}
