package dev.arcana.magic.arts.whistle;

import net.minecraft.world.phys.Vec3;

/**
 * Flight paths for whistled things: points and tangents along a cubic Bezier,
 * an arc-length estimate, and resting spots beside the body.
 */
public final class WhistleFlight {
    /**
     * Approximate arc length of the cubic: the average of its control-polygon
     * length and its chord.
     */
    public static double arc(Vec3 from, Vec3 lift, Vec3 end, Vec3 swoop) {
        // The second control point is end offset by swoop, the same as in at and tangent.
        var c2 = end.add(swoop);
        // The true length lies between the chord and the control-polygon length, so their mean is
        // a cheap estimate, e.g. a straight line with evenly spaced controls gives exactly its
        // length.
        return (from.distanceTo(lift) + lift.distanceTo(c2) + c2.distanceTo(end) + from.distanceTo(end)) / 2.0;
    }

    public static final int TARGET = 0;
    public static final int REST = 1;
    public static final int PROWL = 2;

    private WhistleFlight() {}

    /**
     * The point at {@code t} (clamped to [0,1]) along a cubic Bezier from
     * {@code from} to {@code end}, with {@code lift} as the first control point
     * and {@code end} offset by {@code swoop} as the second.
     */
    public static Vec3 at(Vec3 from, Vec3 lift, Vec3 end, Vec3 swoop, double t) {
        t = Math.clamp(t, 0.0, 1.0);
        var u = 1.0 - t;
        // These are the cubic Bernstein weights; they sum to 1 for any t, e.g. t=0.5 gives 0.125,
        // 0.375, 0.375, 0.125.
        var a = u * u * u;
        var b = 3.0 * u * u * t;
        var c = 3.0 * u * t * t;
        var d = t * t * t;
        var c2 = end.add(swoop);
        return new Vec3(
                a * from.x + b * lift.x + c * c2.x + d * end.x,
                a * from.y + b * lift.y + c * c2.y + d * end.y,
                a * from.z + b * lift.z + c * c2.z + d * end.z);
    }

    /**
     * A resting spot beside the body at {@code eye}, facing {@code bodyYaw}:
     * index 0 at the right shoulder, any other index at the left, slightly
     * behind and below the eye.
     */
    public static Vec3 rest(Vec3 eye, float bodyYaw, int index) {
        var yaw = Math.toRadians(bodyYaw);
        // Yaw 0 faces +Z and increasing yaw turns towards -X, which is the heading this forms.
        var fore = new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
        // the body's right, perpendicular to its heading: fore × up
        var right = fore.cross(new Vec3(0, 1, 0));
        // Only index 0 is on the right; every other index, including negatives, goes to the left.
        var side = index == 0 ? 1.0 : -1.0;
        // For example yaw 0 gives fore (0,0,1) and right (-1,0,0), so index 0 rests 0.72 left in
        // world X, 0.3 behind and 0.12 below the eye.
        return eye.add(right.scale(0.72 * side)).add(fore.scale(-0.3)).add(0, -0.12, 0);
    }

    /**
     * The derivative of the same curve at {@code t}, i.e. the direction of travel.
     */
    public static Vec3 tangent(Vec3 from, Vec3 lift, Vec3 end, Vec3 swoop, double t) {
        t = Math.clamp(t, 0.0, 1.0);
        var u = 1.0 - t;
        var c2 = end.add(swoop);
        // Not normalised; its length is the speed along t, and it is zero at t=0 if lift equals
        // from.
        return lift.subtract(from)
                .scale(3.0 * u * u)
                .add(c2.subtract(lift).scale(6.0 * u * t))
                .add(end.subtract(c2).scale(3.0 * t * t));
    }
}
