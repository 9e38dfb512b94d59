package dev.arcana.magic.spirit.client;

import dev.arcana.magic.spirit.HollowWraith;

import java.util.ArrayDeque;

import net.minecraft.world.phys.Vec3;

/**
 * The wraith's state as the client sees it, kept on {@code HollowWraith.look}: where its face was last drawn and
 * how it has been moving. {@link WraithRenderer} fills in the face positions as the model is drawn.
 */
final class WraithLook {
    /** World positions of the eyes, mouth, jaw and beak as last drawn; null until the model has been drawn. */
    Vec3 eyeLeft;
    Vec3 eyeRight;
    Vec3 mouth;
    Vec3 jaw;
    Vec3 beak;
    /** Game time (with partial tick) the head was last drawn; negative if never. */
    double seenAt = -1;
    /**
     * Each trail entry is {x, y, z, time}, newest first; remember keeps at most 48 entries and
     * none older than 8 ticks.
     */
    final ArrayDeque<double[]> trailLeft = new ArrayDeque<>();
    final ArrayDeque<double[]> trailRight = new ArrayDeque<>();

    /** {centre, right, up} per tick, newest first. */
    final ArrayDeque<Vec3[]> path = new ArrayDeque<>();

    /**
     * TRAIL is not read by any code shown here.
     */
    static final int TRAIL = 16;
    /**
     * Longest path kept: one entry is added per tick, so 22 entries cover the last 22 ticks.
     */
    static final int PATH = 22;

    long restarted = Long.MIN_VALUE;
    int lastHurt;
    boolean moving;
    double speed;
    Vec3 leftAt;
    Vec3 cameAt;
    /**
     * Long.MIN_VALUE means the event has not been seen yet.
     */
    long leftTick = Long.MIN_VALUE;
    long cameTick = Long.MIN_VALUE;
    /**
     * Starts at -1 so the first tick always reads as an action change.
     */
    int action = -1;
    long actionStart = Long.MIN_VALUE;
    /** Set when the wraith is a wild-shaped player's body (see {@link WraithShape}). */
    boolean standIn;

    /**
     * Creates the look on first use and stores it on the wraith, so later calls return the same
     * instance.
     */
    static WraithLook of(HollowWraith self) {
        if (self.look instanceof WraithLook look) return look;
        WraithLook look = new WraithLook();
        self.look = look;
        return look;
    }

    /** Midway between the eyes' midpoint and the mouth. Falls back to just below the eye position before the
     *  model has been drawn. */
    Vec3 centre(HollowWraith self) {
        // Any one of the face positions missing sends the whole method to the fallback.
        if (eyeLeft == null || eyeRight == null || mouth == null) return self.getEyePosition().add(0, -0.2, 0);
        return eyeLeft.add(eyeRight).scale(0.5).add(mouth).scale(0.5);
    }

    /** The face frame {@code {right, up}}: {@code right} runs eye to eye, the second axis runs from the mouth to
     *  the eyes' midpoint, made perpendicular to {@code right}. Falls back to the body yaw before the model has
     *  been drawn. */
    Vec3[] frame(HollowWraith self) {
        if (eyeLeft == null || eyeRight == null || mouth == null) {
            double yaw = Math.toRadians(self.yBodyRot);
            return new Vec3[] { new Vec3(-Math.cos(yaw), 0, -Math.sin(yaw)), new Vec3(0, 1, 0) };
        }
        Vec3 right = eyeRight.subtract(eyeLeft);
        // Guards against eyes drawn at the same point, which would make normalize divide by zero.
        right = right.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : right.normalize();
        Vec3 down = eyeLeft.add(eyeRight).scale(0.5).subtract(mouth);
        // Removes the component along right (Gram-Schmidt), so the two axes stay perpendicular
        // even when the head rolls.
        down = down.subtract(right.scale(down.dot(right)));
        down = down.lengthSqr() < 1.0e-6 ? new Vec3(0, 1, 0) : down.normalize();
        return new Vec3[] { right, down };
    }

    /** Updates the smoothed speed and moving state, records the path, and notes where the wraith leaves and
     *  arrives when its action changes. */
    void tick(HollowWraith self) {
        double dx = self.getX() - self.xo;
        double dy = self.getY() - self.yo;
        double dz = self.getZ() - self.zo;
        double horizontal = Math.hypot(dx, dz);
        // Vertical motion counts half. For example, dx=0.3, dz=0.4, dy=0.2 gives 0.5 + 0.1 = 0.6.
        double sample = horizontal + Math.abs(dy) * 0.5;
        // Jumps of 3 blocks or more are ignored.
        if (sample < 3.0) {
            // Exponential smoothing: each tick keeps 80% of the old speed and takes 20% of the new
            // sample.
            speed = speed * 0.8 + sample * 0.2;
            // Hysteresis: motion starts above 0.14 and stops below 0.06, so a speed near a single
            // threshold cannot make the state flicker.
            if (moving ? speed < 0.06 : speed > 0.14) {
                moving = !moving;
            }
        }
        Vec3[] frame = frame(self);
        path.addFirst(new Vec3[] { centre(self), frame[0], frame[1] });
        while (path.size() > PATH) path.removeLast();
        long now = self.level().getGameTime();
        // A new start time with the same action id still counts as a change, so a repeated action
        // is recorded again.
        if (self.action() != action || self.actionStart() != actionStart) {
            action = self.action();
            actionStart = self.actionStart();
            // Waning: remember where it left from.
            if (action == 4) {
                leftAt = centre(self);
                leftTick = now;
            }
            // Summoned: remember where it arrives; earlier trails do not carry over.
            if (action == 5) {
                // Uses the lerp target instead of the current position, which may still be the
                // spot before the move; eye height less 0.2 matches the fallback in centre.
                cameAt = new Vec3(self.lerpTargetX(), self.lerpTargetY() + self.getEyeHeight() - 0.2, self.lerpTargetZ());
                cameTick = now;
                trailLeft.clear();
                trailRight.clear();
                path.clear();
            }
        }
    }

    /** Adds a point to a trail if it has moved, then drops the oldest points beyond 48 or older than 8 ticks. */
    static void remember(ArrayDeque<double[]> trail, Vec3 at, double now) {
        double[] newest = trail.peekFirst();
        // Manhattan distance; moves of 0.02 or less add no point.
        if (newest == null || Math.abs(newest[0] - at.x) + Math.abs(newest[1] - at.y) + Math.abs(newest[2] - at.z) > 0.02) {
            trail.addFirst(new double[] { at.x, at.y, at.z, now });
        }
        while (trail.size() > 48 || !trail.isEmpty() && now - trail.peekLast()[3] > 8.0) trail.removeLast();
    }

}
