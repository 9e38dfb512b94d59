// Stand-in for Minecraft's MoveControl: turns a mob toward its wanted position and sets its walking speed, or strafes.
package net.minecraft.world.entity.ai.control;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;

public class MoveControl {
    protected final Mob mob;
    protected double wantedX;
    protected double wantedY;
    protected double wantedZ;
    protected double speedModifier;
    protected float strafeForwards;
    protected float strafeRight;
    protected Operation operation = Operation.WAIT;

    public MoveControl(Mob mob) {
        this.mob = mob;
    }

    public boolean hasWanted() { return operation == Operation.MOVE_TO; }

    public double getSpeedModifier() { return speedModifier; }

    public void setWantedPosition(double x, double y, double z, double speed) {
        wantedX = x;
        wantedY = y;
        wantedZ = z;
        speedModifier = speed;
        if (operation != Operation.JUMPING) operation = Operation.MOVE_TO;
    }

    public void strafe(float forwards, float right) {
        operation = Operation.STRAFE;
        strafeForwards = forwards;
        strafeRight = right;
        speedModifier = 0.25;
    }

    public void tick() {
        float speed = (float) (speedModifier * mob.getAttributeValue(Attributes.MOVEMENT_SPEED));
        // Minecraft scales the strafe by speed and steps straight ahead when the strafe spot isn't
        // walkable; this stub applies the inputs unchanged.
        if (operation == Operation.STRAFE) {
            mob.setSpeed(speed);
            mob.setZza(strafeForwards);
            mob.setXxa(strafeRight);
            operation = Operation.WAIT;
        } else if (operation == Operation.MOVE_TO) {
            operation = Operation.WAIT;
            double dx = wantedX - mob.getX(), dz = wantedZ - mob.getZ(), dy = wantedY - mob.getY();
            if (dx * dx + dy * dy + dz * dz < 2.5E-7) {
                mob.setZza(0.0f);
                return;
            }
            float yaw = (float) (Mth.atan2(dz, dx) * 180.0 / Math.PI) - 90.0f;
            mob.setYRot(rotlerp(mob.getYRot(), yaw, 90.0f));
            mob.setSpeed(speed);
            // Minecraft also jumps when the mob stands below the top of a block's collision shape,
            // doors and fences excepted; this stub checks only the height to the target.
            if (dy > mob.maxUpStep() && dx * dx + dz * dz < Math.max(1.0f, mob.getBbWidth())) {
                mob.getJumpControl().jump();
                operation = Operation.JUMPING;
            }
        } else if (operation == Operation.JUMPING) {
            mob.setSpeed(speed);
            if (mob.onGround()) operation = Operation.WAIT;
        } else {
            mob.setZza(0.0f);
        }
    }

    protected float rotlerp(float from, float to, float max) {
        float d = Mth.wrapDegrees(to - from);
        if (d > max) d = max;
        if (d < -max) d = -max;
        float r = from + d;
        if (r < 0.0f) r += 360.0f;
        else if (r > 360.0f) r -= 360.0f;
        return r;
    }

    public double getWantedX() { return wantedX; }

    public double getWantedY() { return wantedY; }

    public double getWantedZ() { return wantedZ; }

    public enum Operation {
        WAIT, MOVE_TO, STRAFE, JUMPING
    }
}
