package dev.arcana.magic.server;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Per-tick steering physics of wing flight, server-side.
 */
public final class WindFlightMotion {
    /** Absolute speed cap per tick, scaled by the multiplier. */
    public static final double HARD_LIMIT = 6.0;

    /** Cruise speed and acceleration per tick, before power and multiplier. */
    private static final double CRUISE = 0.42;
    /**
     * Base acceleration per tick while not boosting.
     */
    private static final double ACCEL = 0.03;

    /** Boost speed factor over cruise (MAX_BOOST from tier 2) and boost acceleration. */
    private static final double BOOST = 2.2;
    private static final double MAX_BOOST = 2.5;
    private static final double BOOST_ACCEL = 0.075;

    /** Vertical impulse per unit of rise. */
    private static final double LIFT = 0.055;
    /** Vertical damping while no rise is held. */
    private static final double HOVER = 0.12;

    /** Base drag per tick. */
    private static final double DRAG = 0.012;

    /** Steering authority. */
    private static final double STEER = 0.35;

    private WindFlightMotion() {
    }

    /** The upward impulse of a takeoff, stronger from the ground. */
    public static double takeoff(boolean grounded, double multiplier) {
        // e.g. from the ground at multiplier 1 the impulse is 0.95, in the air 0.35.
        return (grounded ? 0.95 : 0.35) * multiplier;
    }

    /** The impulse of one kick, scaled by power and multiplier. */
    public static double kick(double power, double multiplier) {
        return 0.35 * power * multiplier;
    }

    /**
     * One tick of flight: the next velocity from the current one, the look
     * vector, the input (x = strafe, z = forward), the yaw in degrees, the
     * vertical input, whether boosting, the power, the formation tier and the
     * speed multiplier.
     */
    public static Vec3 step(Vec3 v, Vec3 aim, Vec3 wishdir, float yaw, double vertical,
                            boolean boost, double power, int tier, double multiplier) {
        double cap = CRUISE * power * multiplier;
        // e.g. power 1 and multiplier 1: cruise 0.42, boost 0.924, and 1.05 from tier 2.
        double limit = boost ? cap * (tier >= 2 ? MAX_BOOST : BOOST) : cap;
        double accel = (boost ? BOOST_ACCEL : ACCEL) * power * multiplier;

        // Degrees to radians.
        float rad = yaw * 0.017453292F;
        Vec3 horizontal = new Vec3(Mth.cos(rad), 0, Mth.sin(rad));
        // Forward input follows the full look, pitch included; strafe uses the yaw-derived
        // horizontal vector.
        Vec3 wish = aim.scale(wishdir.z).add(horizontal.scale(wishdir.x));
        double lift = vertical;

        if (boost) {
            // Boosting drives straight along the look, ignores lift and turns 35%
            // of the current speed toward the look.
            v = v.scale(0.65).add(aim.scale(v.length() * 0.35));
            wish = aim;
            lift = 0;
        }
        // Combined inputs larger than unit length are normalised, so diagonals are no faster;
        // smaller inputs keep partial thrust.
        if (wish.lengthSqr() > 1.0) {
            wish = wish.normalize();
        }

        v = v.add(wish.scale(accel))
                .add(0, lift * LIFT * Math.sqrt(power) * multiplier, 0);
        if (vertical == 0 && !boost) {
            // No rise held: damp the vertical speed toward a hover.
            v = new Vec3(v.x, v.y * 0.88, v.z);
        }

        // Drag grows with speed whenever acceleration outpaces the base drag at the limit.
        double growing = Math.max(0, (accel - DRAG * limit) / (limit * limit));
        // Clamped at 0 so very high speed cannot flip the direction.
        v = v.scale(Math.max(0, 0.988 - growing * v.length()));

        double hard = HARD_LIMIT * multiplier;
        // Hard cap applied after drag, whatever the power.
        return v.length() > hard ? v.normalize().scale(hard) : v;
    }
}
