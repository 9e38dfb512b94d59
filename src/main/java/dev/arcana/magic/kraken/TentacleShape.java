package dev.arcana.magic.kraken;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * The tentacle's pose as a pure function of (state, tick, seed), and the joint chain derived from
 * it. Each joint bends the spine a little further forward from the root, with a small sideways
 * sway per segment.
 */
public final class TentacleShape {
    public static final int JOINTS = 10;
    public static final double SEGMENT = 2.8;   // length of one segment between joints
    public static final double DEPTH = 40;
    public static final double TIP = 1.6;

    // tentacle states
    public static final int RISE = 0;
    public static final int IDLE = 1;
    public static final int SLAM = 2;
    public static final int GRAB = 3;
    public static final int HOLD = 4;
    public static final int DRAG = 5;
    public static final int RETRACT = 6;

    // durations, ticks
    public static final int RISE_TICKS = 28;
    public static final int SLAM_TICKS = 30;
    public static final int SLAM_HIT = 19;       // the strike's instant
    public static final int GRAB_TICKS = 24;
    public static final int GRAB_CLOSE = 14;
    public static final int DRAG_TICKS = 26;
    public static final int RETRACT_TICKS = 24;
    public static final double GRAB_AT = 12;
    public static final double SURGE = 5;
    public static final int LIFT_TICKS = 12;     // ease from the closed grip into the hold sway

    static final double TO_RAD = Math.PI / 180;
    static final double SHUT_LEAN = 34 * TO_RAD; // forward lean of the closed grip

    public static final class Pose {
        public final double[] pitch = new double[JOINTS];   // radians, accumulated down the spine
        public final double[] side = new double[JOINTS];    // radians, sideways sway per segment
        public double lean;                                 // forward lean of the whole column (rad)
        public double rise;                                 // up/down travel of the root (m)
    }

    private TentacleShape() {}

    private static double hash(long seed, int k) {
        // SplitMix64-style mixing of seed and index; the top 53 bits over 2^53 give a value in [0,
        // 1), so callers scale it by 6.3 to get a phase just over one full turn.
        long z = seed + k * 0x9E3779B97F4A7C15L;
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        return ((z ^ (z >>> 31)) >>> 11) / (double) (1L << 53);
    }

    private static double ease(double t) {
        // Clamped first, so times past either end hold at 0 or 1 instead of overshooting the
        // cubic.
        t = Mth.clamp(t, 0, 1);
        return t * t * (3 - 2 * t);
    }

    /** Keyframes along time as (time, value) pairs, smoothstep-eased between keys. */
    private static double keys(double t, double... tv) {
        // Flat list: even slots are times in ascending order, odd slots the values; before the
        // first key the first value holds, after the last key the last value holds.
        if (t <= tv[0]) return tv[1];
        for (int i = 2; i < tv.length; i += 2) {
            // Equal neighbouring times would divide by zero here, so key times must strictly
            // increase.
            if (t <= tv[i]) return Mth.lerp(ease((t - tv[i - 2]) / (tv[i] - tv[i - 2])), tv[i - 1], tv[i + 1]);
        }
        return tv[tv.length - 1];
    }

    // Idle sway travelling root → tip: a noodle whipping at the end, not a wand wagging.
    private static void idle(Pose pose, double time, long seed) {
        // One sway cycle every 80 ticks.
        double w = Math.PI / 40;
        for (int k = 0; k < JOINTS; k++) {
            double a = 3.0 + 0.9 * k;
            double b = 2.5 + 0.8 * k;
            // The phase lag of 0.56 per joint makes the wave travel tipward; joints past 5 get an
            // extra 2.5 degrees each, so the end curls more.
            pose.pitch[k] = (a * Math.sin(w * time - 0.56 * k + hash(seed, k) * 6.3) + (k > 5 ? (k - 5) * 2.5 : 0)) * TO_RAD;
            pose.side[k] = b * Math.sin(w * 0.9 * time - 0.5 * k + hash(seed, k + 40) * 6.3) * TO_RAD;
        }
        pose.lean = 4 * Math.sin(w * 0.5 * time + hash(seed, 99) * 6.3) * TO_RAD;
        pose.rise = 0;
    }

    public static Pose pose(int state, double time, long seed) {
        Pose pose = new Pose();
        // Every state starts from the idle sway, so states that blend from pose.pitch or pose.lean
        // at time 0 start where the sway was and return to it at their last key.
        idle(pose, time, seed);

        switch (state) {
            case RISE -> {
                // Surfacing: up from below, a small overshoot, then settle.
                double t = time / RISE_TICKS;
                // Key times here are fractions of RISE_TICKS: the root starts 34 m down,
                // overshoots to +2 at 55 %, dips to -0.5 at 80 %, and rests at 0.
                pose.rise = keys(t, 0, -34, 0.55, 2, 0.8, -0.5, 1.0, 0);  // rise from depth, overshoot, settle
                double unfurl = keys(t, 0, 36, 0.45, 18, 0.7, -6, 1.0, 0); // coiled deep, unfurling on the way up
                // Joints 0 and 1 are left alone, so the base stays upright while the rest unfurls.
                for (int k = 2; k < JOINTS; k++) pose.pitch[k] += unfurl * TO_RAD;
            }
            case SLAM -> {
                // Wind back, then strike down at SLAM_HIT and return to the sway.
                pose.lean = keys(time, 0, pose.lean, 11, -12 * TO_RAD, 15, -14 * TO_RAD, 19, 55 * TO_RAD,
                        23, 52 * TO_RAD, 30, pose.lean);
                for (int k = 0; k < JOINTS; k++) {
                    double back = -(9.0 + 0.6 * k) * TO_RAD;
                    double down = (6.0 + 0.9 * k) * TO_RAD;
                    pose.pitch[k] = keys(time, 0, pose.pitch[k], 11, back, 15, back * 1.1,
                            19, down, 23, down * 0.8, 30, pose.pitch[k]);
                }
            }
            case GRAB -> {
                // Reach forward open, then close into the grip.
                pose.lean = keys(time, 0, pose.lean, 8, 30 * TO_RAD, 14, SHUT_LEAN, 24, SHUT_LEAN);
                for (int k = 0; k < JOINTS; k++) {
                    // Joints 0 to 5 reach slightly forward; 6 to 9 bend back to open the hook.
                    double open = (k < 6 ? 4 : -10) * TO_RAD;
                    pose.pitch[k] = keys(time, 0, pose.pitch[k], 8, open, 14, shut(k), 24, shut(k));
                }
            }
            case HOLD -> {
                // Ease from the closed grip into a slow swaying hold.
                double w = 15 * TO_RAD;
                // Starts at shut(k) and SHUT_LEAN, matching GRAB's last key, so the hand-off has
                // no jump; fully swaying after LIFT_TICKS.
                double lift = ease(time / LIFT_TICKS);
                pose.lean = Mth.lerp(lift, SHUT_LEAN, (14 + 7 * Math.sin(w * time)) * TO_RAD);
                for (int k = 0; k < JOINTS; k++) {
                    pose.pitch[k] = Mth.lerp(lift, shut(k),
                            (k < 6 ? 3 + 2 * Math.sin(w * time - k) : 46 + 3 * Math.sin(2 * w * time + k)) * TO_RAD);
                }
            }
            case DRAG -> {
                // Fixed curled pose while the whole tentacle sinks.
                pose.rise = keys(time, 0, 0, 4, 1.5, DRAG_TICKS, -32);
                pose.lean = 18 * TO_RAD;
                for (int k = 0; k < JOINTS; k++) {
                    pose.pitch[k] = (k < 6 ? 5 : 48) * TO_RAD;
                }
            }
            case RETRACT -> {
                // Coil straight back down.
                pose.rise = keys(time, 0, 0, 5, 1.5, RETRACT_TICKS, -36);
                // The added curl grows linearly in effect from 0 to 30 degrees per joint over
                // RETRACT_TICKS, on top of the sway.
                for (int k = 2; k < JOINTS; k++) pose.pitch[k] += keys(time, 0, 0, RETRACT_TICKS, 30) * TO_RAD;
            }
            default -> { /* IDLE: sway only */ }
        }
        return pose;
    }

    /** Closed-grip pitch of joint k, in radians. */
    static double shut(int k) {
        // Joints 0 to 6 go from -1 to 29 degrees, and the hook joints are at 46; for example,
        // shut(3) is 14 degrees.
        return (k < 7 ? -1 + 5 * k : 46) * TO_RAD;
    }

    /** Horizontal facing, yaw deg, flattened. */
    public static Vec3 facing(float yaw) {
        double r = Math.toRadians(yaw);
        // Yaw 0 faces +Z and yaw 90 faces -X, following the game's entity yaw convention.
        return new Vec3(-Math.sin(r), 0, Math.cos(r));
    }

    /**
     * World-space joints for {@code root} facing {@code yaw} (degrees): root first, tip last (the
     * tip is repeated in the final entry). Pitches accumulate down the spine; the last segment is
     * longer than the others.
     */
    public static Vec3[] joints(Vec3 root, float yaw, Pose pose) {
        Vec3 front = facing(yaw);
        // Horizontal perpendicular to front, used for the sideways sway.
        Vec3 side = new Vec3(front.z, 0, -front.x);
        // Holds JOINTS + 2 entries: the root, one per segment end, and the tip repeated, so
        // callers can index up to JOINTS + 1.
        Vec3[] out = new Vec3[JOINTS + 2];
        Vec3 at = root.add(0, pose.rise, 0);
        out[0] = at;
        double alpha = pose.lean;
        for (int k = 0; k < JOINTS; k++) {
            // Pitch is relative to the previous segment; the sum measured from vertical sets each
            // direction, so 0 points straight up.
            alpha += pose.pitch[k];
            Vec3 dir = new Vec3(0, Math.cos(alpha), 0).add(front.scale(Math.sin(alpha)))
                    .add(side.scale(Math.sin(pose.side[k]))).normalize();
            // The last segment is 4.4 long instead of SEGMENT, which gives a reach of 9 × 2.8 +
            // 4.4 = 29.6 when straight.
            at = at.add(dir.scale(k == JOINTS - 1 ? 4.4 : SEGMENT));
            out[k + 1] = at;
        }
        out[out.length - 1] = at;
        return out;
    }

    /** Half-width of the tentacle at spine index k: thickest at the root, tapering toward the tip. */
    public static double width(int k) {
        double y = Math.min(56, k * 5.6);
        // y goes from 0 to 56; the half-width tapers from 4.9 at k = 0 to 0.95 at k ≥ 10.
        return (9.8 - 7.9 * Math.pow(y / 56, 1.15)) * 0.5;
    }

}
