// Stand-in for Minecraft's Blaze: the blaze, a fire-proof flying monster that strikes close targets and fires volleys of small fireballs at far ones.
package net.minecraft.world.entity.monster;

import java.util.EnumSet;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.SmallFireball;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class Blaze extends Monster {
    public Blaze(EntityType<? extends Blaze> type, Level level) {
        super(type, level);
    }

    @Override
    protected void registerGoals() {
        // The game's blaze also has strolling and looking goals; here it only attacks.
        goalSelector.addGoal(4, new BlazeAttackGoal(this));
        targetSelector.addGoal(1, new HurtByTargetGoal(this));
        targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    // Close up it strikes every second; at range it charges (3 s), then fires three volleys 6 ticks apart, then rests 5 s.
    static class BlazeAttackGoal extends Goal {
        private final Blaze blaze;
        private int attackStep;
        private int attackTime;
        private int lastSeen;

        BlazeAttackGoal(Blaze blaze) {
            this.blaze = blaze;
            setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            LivingEntity target = blaze.getTarget();
            return target != null && target.isAlive() && blaze.canAttack(target);
        }

        @Override
        public void start() { attackStep = 0; }

        @Override
        public void stop() { lastSeen = 0; }

        @Override
        public boolean requiresUpdateEveryTick() { return true; }

        @Override
        public void tick() {
            attackTime--;
            LivingEntity target = blaze.getTarget();
            if (target == null) return;
            boolean seen = blaze.getSensing().hasLineOfSight(target);
            lastSeen = seen ? 0 : lastSeen + 1;
            double distSqr = blaze.distanceToSqr(target);
            double follow = blaze.getAttributeValue(Attributes.FOLLOW_RANGE);
            if (distSqr < 4.0) {
                if (!seen) return;
                if (attackTime <= 0) {
                    attackTime = 20;
                    blaze.doHurtTarget(target);
                }
                blaze.getMoveControl().setWantedPosition(target.getX(), target.getY(), target.getZ(), 1.0);
            } else if (distSqr < follow * follow && seen) {
                double dx = target.getX() - blaze.getX(), dy = target.getY(0.5) - blaze.getY(0.5), dz = target.getZ() - blaze.getZ();
                if (attackTime <= 0) {
                    attackStep++;
                    if (attackStep == 1) {
                        // The game's blaze sets a synced charged flag here, clearing it after the
                        // volleys and on stop, so it glows while charging; this stub keeps no such
                        // flag.
                        attackTime = 60;
                    } else if (attackStep <= 4) {
                        attackTime = 6;
                    } else {
                        attackTime = 100;
                        attackStep = 0;
                    }
                    if (attackStep > 1) {
                        double spread = Math.sqrt(Math.sqrt(distSqr)) * 0.5;
                        Vec3 heading = new Vec3(blaze.getRandom().triangle(dx, 2.297 * spread), dy, blaze.getRandom().triangle(dz, 2.297 * spread));
                        SmallFireball fireball = new SmallFireball(blaze.level(), blaze, heading);
                        fireball.setPos(fireball.getX(), blaze.getY(0.5) + 0.5, fireball.getZ());
                        blaze.level().addFreshEntity(fireball);
                    }
                }
                blaze.getLookControl().setLookAt(target, 10.0f, 10.0f);
            } else if (lastSeen < 5) {
                blaze.getMoveControl().setWantedPosition(target.getX(), target.getY(), target.getZ(), 1.0);
            }
        }
    }
}
