// Stand-in for Minecraft's WaterAvoidingRandomStrollGoal: a mob idly walks to random nearby spots on land.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.util.LandRandomPos;
import net.minecraft.world.phys.Vec3;

public class WaterAvoidingRandomStrollGoal extends Goal {
    protected final PathfinderMob mob;
    protected final double speedModifier;
    protected double wantedX;
    protected double wantedY;
    protected double wantedZ;
    protected int interval = 120;

    public WaterAvoidingRandomStrollGoal(PathfinderMob mob, double speedModifier) { this(mob, speedModifier, 0.001f); }

    /**
     * This stub ignores probability and always picks a land spot, unlike Minecraft, which uses it
     * to choose between a land spot and any spot.
     */
    public WaterAvoidingRandomStrollGoal(PathfinderMob mob, double speedModifier, float probability) {
        this.mob = mob;
        this.speedModifier = speedModifier;
        setFlags(EnumSet.of(Flag.MOVE));
    }

    @Override
    public boolean canUse() {
        if (mob.isVehicle() || mob.getRandom().nextInt(reducedTickDelay(interval)) != 0) return false;
        Vec3 pos = getPosition();
        if (pos == null) return false;
        wantedX = pos.x;
        wantedY = pos.y;
        wantedZ = pos.z;
        return true;
    }

    protected Vec3 getPosition() {
        if (mob.isInWater()) {
            Vec3 land = LandRandomPos.getPos(mob, 15, 7);
            return land == null ? LandRandomPos.getPos(mob, 10, 7) : land;
        }
        return LandRandomPos.getPos(mob, 10, 7);
    }

    @Override
    public boolean canContinueToUse() { return !mob.getNavigation().isDone() && !mob.isVehicle(); }

    @Override
    public void start() { mob.getNavigation().moveTo(wantedX, wantedY, wantedZ, speedModifier); }

    @Override
    public void stop() {
        mob.getNavigation().stop();
    }

    public void setInterval(int interval) { this.interval = interval; }
}
