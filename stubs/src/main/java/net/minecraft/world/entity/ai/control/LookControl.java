// Stand-in for Minecraft's LookControl: turns a mob's head and pitch toward a point it wants to look at.
package net.minecraft.world.entity.ai.control;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

public class LookControl {
    protected final Mob mob;
    protected float yMaxRotSpeed;
    protected float xMaxRotAngle;
    protected int lookAtCooldown;
    protected double wantedX;
    protected double wantedY;
    protected double wantedZ;

    public LookControl(Mob mob) {
        this.mob = mob;
    }

    public void setLookAt(Entity e, float yMax, float xMax) { setLookAt(e.getX(), eyeY(e), e.getZ(), yMax, xMax); }

    public void setLookAt(double x, double y, double z) { setLookAt(x, y, z, mob.getHeadRotSpeed(), mob.getMaxHeadXRot()); }

    public void setLookAt(double x, double y, double z, float yMax, float xMax) {
        wantedX = x;
        wantedY = y;
        wantedZ = z;
        yMaxRotSpeed = yMax;
        xMaxRotAngle = xMax;
        lookAtCooldown = 2;
    }

    private static double eyeY(Entity e) {
        return e instanceof LivingEntity ? e.getEyeY() : (e.getBoundingBox().minY + e.getBoundingBox().maxY) / 2.0;
    }

    /**
     * Unlike Minecraft's LookControl, this tick neither resets the pitch to zero first nor clamps
     * the head's yaw to the body while the mob is navigating.
     */
    public void tick() {
        if (lookAtCooldown > 0) {
            lookAtCooldown--;
            double dx = wantedX - mob.getX(), dy = wantedY - mob.getEyeY(), dz = wantedZ - mob.getZ();
            double h = Math.sqrt(dx * dx + dz * dz);
            if (Math.abs(dy) > 1.0E-5 || Math.abs(h) > 1.0E-5) {
                float yaw = (float) (Mth.atan2(dz, dx) * 180.0 / Math.PI) - 90.0f;
                float pitch = (float) (-(Mth.atan2(dy, h) * 180.0 / Math.PI));
                mob.yHeadRot = rotateTowards(mob.yHeadRot, yaw, yMaxRotSpeed);
                mob.setXRot(rotateTowards(mob.getXRot(), pitch, xMaxRotAngle));
            }
        } else {
            mob.yHeadRot = rotateTowards(mob.yHeadRot, mob.yBodyRot, 10.0f);
        }
    }

    protected float rotateTowards(float from, float to, float max) {
        float d = Mth.wrapDegrees(to - from);
        return from + Mth.clamp(d, -max, max);
    }
}
