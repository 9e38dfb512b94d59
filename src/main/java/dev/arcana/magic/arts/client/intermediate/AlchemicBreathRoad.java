package dev.arcana.magic.arts.client.intermediate;

import dev.arcana.magic.arts.ArtsVisuals;
import dev.arcana.magic.arts.intermediate.AlchemicBreathFog;
import dev.arcana.magic.arts.intermediate.AlchemicBreathSignal;

import java.util.List;

import net.minecraft.world.phys.Vec3;

/**
 * The fog's road, unpacked from the effect's points: ride positions, headings and the free
 * room around each point, plus the cloud's pose along the road for a given age.
 */
final class AlchemicBreathRoad {

    static final int MOST = 40; // most ride points kept
    private static final double OPEN = 3.5; // cap on the free room around a point

    // The ride (position, heading) — parallel arrays.
    final double[] x = new double[MOST];
    final double[] y = new double[MOST];
    final double[] z = new double[MOST];
    final double[] hx = new double[MOST];
    final double[] hz = new double[MOST];
    // Free room to the left, right and ahead of each point, capped at OPEN.
    final double[] left = new double[MOST];
    final double[] right = new double[MOST];
    final double[] ahead = new double[MOST];

    int count; // packed ride points
    private List<Vec3> of; // the points list last loaded, compared by reference

    // The pose, up to date after the last at().
    double s;
    double cx, cy, cz; // cloud centre
    double headX, headZ; // smoothed heading at the cloud
    double keptX, keptZ; // result of keep()
    double keptRoom; // narrower side room at the kept point
    double px, py, pz; // result of place()

    /** Unpacks the road from the effect's points; does nothing if the same list is already loaded. */
    void load(ArtsVisuals.Effect e) {
        List<Vec3> pts = e.points();
        // Reference comparison: a new list with equal contents is unpacked again, but the same
        // list is unpacked only once.
        if (pts == of) return;
        of = pts;
        int ride = AlchemicBreathSignal.payload(e);
        int avail = Math.max(0, pts.size() - ride);
        int n = AlchemicBreathSignal.road(e);
        // A road length that is missing or longer than the available points falls back to using
        // them all.
        if (n <= 0 || n > avail) n = avail; // fall back to every available point
        n = Math.min(n, MOST);
        // Room data is present only when a second block of n points follows the ride points;
        // otherwise every side gets the full OPEN room.
        boolean room = avail >= 2 * n;
        Vec3 o = e.origin();
        for (int i = 0; i < n; i++) {
            Vec3 p = pts.get(ride + i);
            x[i] = p.x;
            y[i] = p.y;
            z[i] = p.z;
            if (room) {
                Vec3 l = pts.get(ride + n + i).subtract(o); // room is packed as an offset from the origin
                left[i] = Math.clamp(l.x, 0, OPEN);
                right[i] = Math.clamp(l.y, 0, OPEN);
                ahead[i] = Math.clamp(l.z, 0, OPEN);
            } else {
                left[i] = right[i] = ahead[i] = OPEN;
            }
        }
        // Headings: direction to the next point (the last point reuses the previous step),
        // falling back to the effect's flat direction for degenerate steps.
        Vec3 fb = AlchemicBreathFog.flat(e.vector());
        for (int i = 0; i < n; i++) {
            double dx = 0, dz = 0;
            if (n >= 2) {
                // The last point has no next point, so it reuses the step from the one before it.
                int a = i + 1 < n ? i : i - 1;
                dx = x[a + 1] - x[a];
                dz = z[a + 1] - z[a];
            }
            double hl = Math.sqrt(dx * dx + dz * dz);
            // Steps shorter than a millimetre give no usable direction; a single point always
            // takes the fallback.
            hx[i] = hl < 1.0e-3 ? fb.x : dx / hl;
            hz[i] = hl < 1.0e-3 ? fb.z : dz / hl;
        }
        count = n;
    }

    /** Poses the cloud at the given age: its step and position along the road and its smoothed heading. */
    void at(double age) {
        // The road advances one point per half unit of along(age); with one point or none the
        // cloud stays at step 0.
        s = count <= 1 ? 0.0 : Math.clamp(AlchemicBreathFog.along(age) / 0.5, 0.0, count - 1);
        place(s);
        cx = px;
        cy = py;
        cz = pz;
        // Heading: weighted average of the headings around the cloud's step.
        double tx = 0, tz = 0;
        int i = (int) Math.floor(s);
        double t = s - i;
        // Ten neighbouring headings, weighted by a triangle of width five centred on the
        // fractional step; indices off either end are clamped to the end points.
        for (int k = -4; k <= 5; k++) {
            int q = Math.clamp(i + k, 0, Math.max(0, count - 1));
            double w = Math.max(0, 5.0 - Math.abs(k - t));
            tx += hx[q] * w;
            tz += hz[q] * w;
        }
        double l = Math.sqrt(tx * tx + tz * tz);
        // If the weighted headings cancel out, the heading at the cloud's own step is used
        // instead.
        headX = l < 1.0e-6 ? hx[Math.clamp(i, 0, Math.max(0, count - 1))] : tx / l;
        headZ = l < 1.0e-6 ? hz[Math.clamp(i, 0, Math.max(0, count - 1))] : tz / l;
    }

    /** Interpolated road position at step {@code sAt}, clamped to the road, stored in px/py/pz. */
    void place(double sAt) {
        if (count == 0) { px = py = pz = 0; return; }
        double q = Math.clamp(sAt, 0, count - 1);
        int i = (int) Math.floor(q);
        int j = Math.min(count - 1, i + 1);
        double t = q - i;
        px = x[i] + (x[j] - x[i]) * t;
        py = y[i] + (y[j] - y[i]) * t;
        pz = z[i] + (z[j] - z[i]) * t;
    }

    /**
     * The step along the road for the given age, using the same mapping as at(),
     * clamped to the last point.
     */
    double stepAt(double age) {
        return count <= 1 ? 0.0 : Math.clamp(AlchemicBreathFog.along(age) / 0.5, 0.0, count - 1);
    }

    /**
     * Clamps world position ({@code wx}, {@code wz}) into the room around the nearest road point
     * near the current step, inset by {@code margin}; stores the result in keptX/keptZ and the
     * narrower side room in keptRoom.
     * @return how far the position lay outside that room
     */
    double keep(double wx, double wz, double margin) {
        if (count == 0) { keptX = wx; keptZ = wz; keptRoom = OPEN; return 0.0; }
        // Only points from eight behind to ten ahead of the current step are searched, so a road
        // that folds back on itself cannot capture the position.
        int base = (int) Math.floor(s);
        int lo = Math.max(0, base - 8), hi = Math.min(count - 1, base + 10);
        int best = lo;
        double bd = Double.MAX_VALUE;
        for (int i = lo; i <= hi; i++) {
            double dx = wx - x[i], dz = wz - z[i], d = dx * dx + dz * dz;
            if (d < bd) { bd = d; best = i; }
        }
        double dx = wx - x[best], dz = wz - z[best];
        double px = -hz[best], pz = hx[best]; // sideways axis, perpendicular to the heading
        double a = dx * hx[best] + dz * hz[best];
        double l = dx * px + dz * pz;
        // Inset the side room by the margin.
        double lMin = -(Math.max(0, left[best] - margin));
        double lMax = Math.max(0, right[best] - margin);
        double l2 = Math.clamp(l, lMin, lMax);
        // Ahead is capped by the inset room ahead; behind is left as it is.
        double a2 = a > 0 ? Math.min(a, Math.max(0, ahead[best] - margin)) : a;
        keptX = x[best] + hx[best] * a2 + px * l2;
        keptZ = z[best] + hz[best] * a2 + pz * l2;
        keptRoom = Math.min(left[best], right[best]);
        // Distance between the raw and the kept position.
        double ma = a - a2, ml = l - l2;
        return Math.sqrt(ma * ma + ml * ml);
    }
}
