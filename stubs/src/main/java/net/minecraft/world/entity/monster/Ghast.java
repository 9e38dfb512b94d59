// Stand-in for Minecraft's Ghast: a flying monster that charges and shoots fireballs of a set explosion power at players it sees.
package net.minecraft.world.entity.monster;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.FlyingMob;
import net.minecraft.world.level.Level;

public class Ghast extends FlyingMob implements Enemy {
    private int explosionPower = 1;
    private boolean charging;

    public Ghast(EntityType<? extends Ghast> type, Level level) {
        super(type, level);
    }

    @Override
    protected void registerGoals() {
        // Only the shooting goal, unlike the game's ghast, which also floats at random and turns
        // to face its target, so here it neither wanders nor aims its body.
        goalSelector.addGoal(7, new GhastShootFireballGoal(this));
        targetSelector.addGoal(1, new net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal<>(this, net.minecraft.world.entity.player.Player.class, 10,
                true, false, target -> Math.abs(target.getY() - getY()) <= 4.0));
    }

    // While it sees its target within 64 blocks it charges; at 20 ticks it shoots and waits 40 ticks; charging shows above 10.
    static class GhastShootFireballGoal extends net.minecraft.world.entity.ai.goal.Goal {
        private final Ghast ghast;
        public int chargeTime;

        GhastShootFireballGoal(Ghast ghast) {
            this.ghast = ghast;
        }

        @Override
        public boolean canUse() { return ghast.getTarget() != null; }

        @Override
        public void start() { chargeTime = 0; }

        @Override
        public void stop() { ghast.setCharging(false); }

        @Override
        public boolean requiresUpdateEveryTick() { return true; }

        @Override
        public void tick() {
            net.minecraft.world.entity.LivingEntity target = ghast.getTarget();
            if (target == null) return;
            if (target.distanceToSqr(ghast) < 4096.0 && ghast.hasLineOfSight(target)) {
                chargeTime++;
                if (chargeTime == 20) {
                    net.minecraft.world.phys.Vec3 view = ghast.getViewVector(1.0f);
                    double dx = target.getX() - (ghast.getX() + view.x * 4.0);
                    double dy = target.getY(0.5) - (0.5 + ghast.getY(0.5));
                    double dz = target.getZ() - (ghast.getZ() + view.z * 4.0);
                    net.minecraft.world.entity.projectile.LargeFireball fireball = new net.minecraft.world.entity.projectile.LargeFireball(ghast.level(), ghast,
                            new net.minecraft.world.phys.Vec3(dx, dy, dz), ghast.getExplosionPower());
                    fireball.setPos(ghast.getX() + view.x * 4.0, ghast.getY(0.5) + 0.5, ghast.getZ() + view.z * 4.0);
                    ghast.level().addFreshEntity(fireball);
                    chargeTime = -40;
                }
            } else if (chargeTime > 0) {
                chargeTime--;
            }
            ghast.setCharging(chargeTime > 10);
        }
    }

    public boolean isCharging() { return charging; }

    /**
     * A plain field here; the game keeps charging as synced data so clients show the open mouth.
     */
    public void setCharging(boolean charging) { this.charging = charging; }

    public int getExplosionPower() { return explosionPower; }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putByte("ExplosionPower", (byte) explosionPower);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.contains("ExplosionPower", 99)) explosionPower = tag.getByte("ExplosionPower");
    }
}
