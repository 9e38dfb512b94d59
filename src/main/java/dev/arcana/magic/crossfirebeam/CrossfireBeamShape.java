package dev.arcana.magic.crossfirebeam;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.Vec3;

/**
 * Muzzle layout around the eye: two sites at tier 0, a four-site crown at higher tiers.
 */
public final class CrossfireBeamShape {
    /** Launch-site offset from the eye: sideways, forward and up. */
    public record Site(double side, double forward, double lift) {}

    /**
     * Tier 0 muzzles sit level and symmetric at 2.8 sideways and forward, 0.6 up.
     */
    public static final List<Site> TWIN = List.of(
            new Site(-2.8, 2.8, 0.6), new Site(2.8, 2.8, 0.6));
    /** Four emitters: two low at the sides, two high. */
    public static final List<Site> CROWN = List.of(
            new Site(-2.0, 3.0, -0.4), new Site(2.0, 3.0, -0.4),
            new Site(-3.4, 3.4, 2.0), new Site(3.4, 3.4, 2.0));

    private CrossfireBeamShape() {}

    public static List<Site> sites(int tier) {
        return CrossfireBeamBalance.tier(tier) == 0 ? TWIN : CROWN;
    }

    public static Vec3 forward(double yaw) {
        double rad = Math.toRadians(yaw);
        // Yaw 0 gives forward +Z; yaw 90 gives forward -X.
        return new Vec3(-Math.sin(rad), 0.0, Math.cos(rad));
    }

    public static Vec3 right(double yaw) {
        double rad = Math.toRadians(yaw);
        // Yaw 0 gives right -X, a quarter turn from forward.
        return new Vec3(-Math.cos(rad), 0.0, -Math.sin(rad));
    }

    private static void finite(Vec3 v) {
        if (v == null || !Double.isFinite(v.x) || !Double.isFinite(v.y) || !Double.isFinite(v.z)) {
            throw new IllegalArgumentException("Non-finite crossfire geometry");
        }
    }

    /** Forward compression for the given horizontal forward distance, clamped to [K_MIN, 1]. */
    public static double compression(int tier, double forwardDist) {
        // The largest site forward offset sets the threshold; orElse only guards an empty layout.
        double max = sites(tier).stream().mapToDouble(Site::forward).max().orElse(1.0);
        double threshold = max * CrossfireBeamBalance.spread(tier);
        // Example at tier 0: threshold 2.8, so a focus 4.0 ahead gives 0.45 * 4 / 2.8 = 0.643;
        // behind the eye clamps to 0.2.
        return Math.clamp(0.45 * Math.max(0.0, forwardDist) / threshold, CrossfireBeamBalance.K_MIN, 1.0);
    }

    /** Lateral scale for an eye-to-focus distance, clamped to [LATERAL_MIN, 1]. */
    public static double lateral(double cameraToFocusDistance) {
        // Example: a focus 1.5 away halves the side offsets; at 3.0 or more they stay full.
        return Math.clamp(
                cameraToFocusDistance / CrossfireBeamBalance.LATERAL_FULL,
                CrossfireBeamBalance.LATERAL_MIN,
                1.0);
    }

    /** Muzzle positions in world space for the given eye, yaw, look direction and focus. Finite-checked. */
    public static List<Vec3> muzzles(Vec3 eye, double yaw, Vec3 eyeForward, int tier, Vec3 focus) {
        finite(eye);
        finite(eyeForward);
        finite(focus);
        if (!Double.isFinite(yaw)) {
            throw new IllegalArgumentException("Non-finite yaw");
        }
        Vec3 fwd = forward(yaw);
        Vec3 right = right(yaw);
        Vec3 up = new Vec3(0.0, 1.0, 0.0);
        double dist = focus.distanceTo(eye);
        double spread = CrossfireBeamBalance.spread(tier);
        double forwardDist = focus.subtract(eye).dot(fwd);
        // Compression uses only the horizontal forward distance, while lateral and clearance use
        // the full eye-to-focus distance.
        double k = compression(tier, forwardDist);
        double lateral = lateral(dist);
        // A focus within 0.5 of the eye gives clearance 0, so muzzles are pulled back to the eye's
        // plane or behind it.
        double clearance = Math.max(0.0, dist - CrossfireBeamBalance.CROSS_MARGIN);
        ArrayList<Vec3> out = new ArrayList<>();
        for (Site s : sites(tier)) {
            Vec3 p = eye.add(right.scale(s.side() * spread * lateral))
                    .add(fwd.scale(s.forward() * spread * k))
                    .add(up.scale(s.lift() * spread));
            // Pull the muzzle back so it never sits beyond the focus distance minus the margin along the look ray.
            double fore = p.subtract(eye).dot(eyeForward);
            if (fore > clearance) {
                p = p.subtract(eyeForward.scale(fore - clearance));
            }
            out.add(p);
        }
        return out;
    }

    /** Collapsed muzzle point: just ahead of the eye, offset toward the site's side. */
    public static Vec3 collapse(Vec3 eye, Vec3 eyeForward, Vec3 right, double side, double forwardDist) {
        // Reach is capped at 0.6 and at half the forward distance, so a near focus keeps the point
        // inside it.
        return eye.add(eyeForward.scale(Math.min(CrossfireBeamBalance.COLLAPSE_REACH, 0.5 * forwardDist)))
                .add(right.scale(0.3 * Math.signum(side)));
    }

    /** An air focus closer than the minimum is pushed out to the minimum focus distance along the look ray. */
    public static Vec3 clampFocus(Vec3 eye, Vec3 eyeForward, Vec3 focus, int focusKind) {
        // Only air foci are moved; block, entity and water foci stay where they are even when very
        // close.
        if (focusKind == CrossfireBeamBalance.FOCUS_AIR && focus.distanceTo(eye) < CrossfireBeamBalance.MIN_FOCUS) {
            return eye.add(eyeForward.scale(CrossfireBeamBalance.MIN_FOCUS));
        }
        return focus;
    }

    /** Muzzle-to-focus beam direction; falls back to the look direction when the muzzle is nearly at the focus. */
    public static Vec3 direction(Vec3 muzzle, Vec3 focus, Vec3 eyeForward) {
        // Below 0.5 the difference vector is too short to normalise reliably, so the look
        // direction is used instead.
        return focus.distanceTo(muzzle) < CrossfireBeamBalance.CROSS_MARGIN
                ? eyeForward
                : focus.subtract(muzzle).normalize();
    }

    /** Full beam extent from a muzzle: to the focus plus the tail. */
    public static double beamLength(Vec3 muzzle, Vec3 focus, int tier) {
        // Tier 0 or 1 extends 12 past the focus and tier 2 extends 16, measured from this muzzle.
        return focus.distanceTo(muzzle) + CrossfireBeamBalance.tail(tier);
    }
}
