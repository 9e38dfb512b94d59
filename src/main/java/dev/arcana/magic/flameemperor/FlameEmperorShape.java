package dev.arcana.magic.flameemperor;

import static java.lang.Math.PI;
import static java.lang.Math.abs;
import static java.lang.Math.asin;
import static java.lang.Math.cos;
import static java.lang.Math.sin;
import static java.lang.Math.toRadians;

import java.util.ArrayList;
import java.util.List;
import java.util.OptionalDouble;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Pure placement math for the Flame Emperor sun, its satellites and the flame court, using
 * Minecraft value objects only.
 */
public final class FlameEmperorShape {

    private FlameEmperorShape() {}

    /** A horizontal heading (yaw degrees) as a unit vector, y = 0. */
    public static Vec3 flat(double yawDegrees) {
        double y = toRadians(yawDegrees);
        // Yaw 0 faces +z and yaw 90 faces -x, the standard Minecraft heading.
        return new Vec3(-sin(y), 0.0, cos(y));
    }

    /**
     * The sphere's centre at an eye point: raised by {@link FlameEmperorBalance#lift} along world
     * up and pushed {@link FlameEmperorBalance#FORWARD} along the horizontal heading, so the sun
     * never dips below the eye whatever the pitch.
     */
    public static Vec3 sunCenter(Vec3 eye, double yawDegrees, double diameter) {
        return eye.add(0.0, FlameEmperorBalance.lift(diameter), 0.0)
                .add(flat(yawDegrees).scale(FlameEmperorBalance.FORWARD));
    }

    /** The box around the sun's centre that must be clear of obstacles. */
    public static AABB headroomBox(Vec3 eye, double yawDegrees, double diameter) {
        Vec3 center = sunCenter(eye, yawDegrees, diameter);
        return new AABB(center, center)
                .inflate(FlameEmperorBalance.headroomHalf(diameter));
    }

    /**
     * The aim point, lifted off the hit surface along its normal and, when the ground height is
     * known, kept at least that lift above the ground.
     */
    public static Vec3 aimCentre(Vec3 target, Vec3 normal, double diameter, OptionalDouble groundY) {
        Vec3 centre = normal == null ? target
                : target.add(normal.scale(FlameEmperorBalance.aimLift(diameter)));
        if (groundY.isPresent()) {
            // The ground floor applies even with no normal, so the aim point never sits lower than
            // the lift above the ground.
            centre = new Vec3(centre.x, Math.max(centre.y,
                    groundY.getAsDouble() + FlameEmperorBalance.aimLift(diameter)), centre.z);
        }
        return centre;
    }

    /**
     * The launch heading from the spawn point toward the aim target. A missing, non-finite or
     * too-close target falls back to {@code look}.
     */
    public static Vec3 launch(Vec3 spawn, Vec3 eye, Vec3 look, Vec3 aimTarget) {
        if (aimTarget == null || !Double.isFinite(aimTarget.x + aimTarget.y + aimTarget.z)
                || aimTarget.distanceTo(eye) < 2.0 || aimTarget.distanceToSqr(spawn) < 4.0) {
            return look;
        }
        Vec3 direction = aimTarget.subtract(spawn).normalize();
        // Normalising a zero vector can give non-finite parts, so those fall back to look.
        return Double.isFinite(direction.x + direction.y + direction.z) ? direction : look;
    }

    /** Evenly spaced points on a horizontal ring around {@code at}. */
    public static List<Vec3> satellitePoints(Vec3 at, double ring, double phase, int satellites) {
        ArrayList<Vec3> out = new ArrayList<>();
        for (int i = 0; i < satellites; i++) {
            // Zero satellites gives an empty list, so the division by zero is never reached.
            double a = phase + 2.0 * PI * i / satellites;
            out.add(at.add(cos(a) * ring, 0.0, sin(a) * ring));
        }
        return out;
    }

    /**
     * One point on the court ring around {@code center}, in the plane perpendicular to {@code f},
     * turning once per court period; the seed's low bits offset the phase.
     */
    public static Vec3 courtPoint(Vec3 center, Vec3 f, double diameter,
            double ageTicks, int index, int slots, int seed) {
        // Fall back to the x axis when f is nearly vertical.
        Vec3 u = abs(f.y) > 0.999 ? new Vec3(1.0, 0.0, 0.0) : f.cross(new Vec3(0.0, 1.0, 0.0)).normalize();
        Vec3 w = f.cross(u);
        // Clamping slots to at least 1 avoids division by zero when no slots are given.
        double divisor = Math.max(1, slots);
        double psi = 2.0 * PI * ((double) index / divisor + ageTicks / FlameEmperorBalance.COURT_PERIOD)
                + ((seed & 0xffff) / 65536.0) * PI * 2.0;
        return center.add(u.scale(cos(psi) * FlameEmperorBalance.COURT_RING * diameter))
                .add(w.scale(sin(psi) * FlameEmperorBalance.COURT_RING * diameter));
    }

    /** An anchor point, its radius and its fade. */
    public record Anchor(Vec3 at, double radius, double fade) {}

    /**
     * Places the sun in first person, ahead of and above the look ray at a distance that grows
     * with its radius. The apparent size shrinks as the pitch nears 73°, and the anchor fades out
     * over the last 8° before it.
     */
    public static Anchor firstPersonAnchor(Vec3 eye, Vec3 look, double bodyTangent) {
        Vec3 right = abs(look.y) > 0.999 ? new Vec3(1.0, 0.0, 0.0)
                : look.cross(new Vec3(0.0, 1.0, 0.0)).normalize();
        Vec3 up = right.cross(look);
        double theta = asin(Math.clamp(look.y, -1.0, 1.0));
        double distance = 1.3 * bodyTangent + 1.0;
        double apparent = asin(Math.min(0.95, bodyTangent / distance));
        double apertureEdge = Math.toRadians(73.0) - theta;
        // When the sun would reach past the 73° edge, its apparent size is clamped and bodyTangent
        // is solved back from sin(apparent) = t / (1.3t + 1), which gives t = s / (1 - 1.3s).
        if (apparent > apertureEdge) {
            apparent = Math.max(0.0, apertureEdge);
            double sine = sin(apparent);
            bodyTangent = sine / (1.0 - 1.3 * sine);
            distance = 1.3 * bodyTangent + 1.0;
        }
        // The fade goes from 1 at 8° below the edge to 0 at the edge and stays 0 beyond it.
        double fade = Math.clamp(apertureEdge / Math.toRadians(8.0), 0.0, 1.0);
        // The sun sits 12° above the look ray plus its apparent half-angle, so its lower edge
        // stays clear of the crosshair.
        double latitude = Math.toRadians(12.0) + apparent;
        return new Anchor(eye.add(look.scale(cos(latitude) * distance)).add(up.scale(sin(latitude) * distance)),
                bodyTangent, fade);
    }
}
