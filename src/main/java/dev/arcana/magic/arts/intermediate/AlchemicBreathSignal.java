package dev.arcana.magic.arts.intermediate;

import dev.arcana.magic.arts.ArtsVisuals;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.Vec3;

/**
 * The pearl's signal, packed into an effect's points as offsets from its
 * origin.
 *
 * <pre>
 *   0                 wave   (x=count, y=half, z=hang / 1000)
 *   1 .. N            the pearl's colours, as vectors
 *   1+N ..            the payload: the thirteen ray points, then the
 *                     thirteen points their faces are measured toward
 * </pre>
 */
public final class AlchemicBreathSignal {

    /** The burst around the axis. */
    public static final int RAYS = 13;
    /** The radius at the mouth, where the wall starts its ramp. */
    public static final double MOUTH = 0.35;

    /** The slope factors of the inner and outer rings of rays. */
    private static final double INNER = 0.5;
    private static final double OUTER = 0.92;

    /** The colour used when the payload carries none. */
    public static final int PEARL = 0xD8C8FF;

    private AlchemicBreathSignal() {
    }

    /** Wave and colours, followed by the payload. */
    public static List<Vec3> pack(Vec3 origin, int[] colours, double half, double hang,
                                  List<Vec3> payload) {
        // At most three colours are stored, and at least one; an empty array fails on the index
        // below.
        int n = Math.clamp(colours.length, 1, 3);
        ArrayList<Vec3> out = new ArrayList<>(1 + n + payload.size());
        // The header carries the colour count in x, half in y and hang in z as raw offsets; hang
        // must already be thousandths for hang() to read it back.
        out.add(origin.add(n, half, hang));
        for (int i = 0; i < n; i++) {
            // Indexes past the array's end repeat its last colour.
            int c = colours[Math.min(i, colours.length - 1)];
            // Each channel is stored as byte / 256, so 255 becomes about 0.996 and the value stays
            // below 1; colour() reverses this by multiplying by 256.
            out.add(origin.add((c >> 16 & 0xff) / 256.0, (c >> 8 & 0xff) / 256.0, (c & 0xff) / 256.0));
        }
        out.addAll(payload);
        return out;
    }

    public static int count(ArtsVisuals.Effect e) {
        List<Vec3> p = e.points();
        // The count is read back from the header's x, rounded and clamped to 0..3.
        return p.isEmpty() ? 0 : Math.clamp((int) Math.round(p.get(0).x - e.origin().x), 0, 3);
    }

    /** The half-length, in metres. */
    public static double half(ArtsVisuals.Effect e) {
        List<Vec3> p = e.points();
        return p.isEmpty() ? 5.0 / 2 : p.get(0).y - e.origin().y;
    }

    public static int hang(ArtsVisuals.Effect e) {
        List<Vec3> p = e.points();
        // With no points the hang defaults to 40; otherwise the z offset is scaled by 1000 and
        // rounded.
        return p.isEmpty() ? 40 : (int) Math.round((p.get(0).z - e.origin().z) * 1000.0);
    }

    public static int colour(ArtsVisuals.Effect e, int i) {
        int n = count(e);
        if (n == 0 || e.points().size() < 1 + n) return PEARL;
        // floorMod wraps any index, negative ones included, onto the stored colours.
        Vec3 p = e.points().get(1 + Math.floorMod(i, n)).subtract(e.origin());
        int r = Math.clamp((int) Math.round(p.x * 256.0), 0, 255);
        int g = Math.clamp((int) Math.round(p.y * 256.0), 0, 255);
        int b = Math.clamp((int) Math.round(p.z * 256.0), 0, 255);
        return (r << 16) | (g << 8) | b;
    }

    /** The index where the payload starts. */
    public static int payload(ArtsVisuals.Effect e) {
        return 1 + count(e);
    }

    /** The wave's y offset, rounded and clamped to {@code 0..64}. */
    public static int road(ArtsVisuals.Effect e) {
        List<Vec3> p = e.points();
        // This reads the same header y as half(), rounded and limited to 0..64.
        return p.isEmpty() ? 0 : Math.clamp((int) Math.round(p.get(0).y - e.origin().y), 0, 64);
    }

    /** The direction of ray {@code i}'s face, or null where the ray is out of
     *  range, missing from the payload, or its two points are too close. */
    public static Vec3 face(ArtsVisuals.Effect e, int i) {
        List<Vec3> p = e.points();
        int at = payload(e) + i;
        int normal = at + RAYS;
        // The ray's own point lies inside the payload whenever its partner point does, so one
        // bound suffices.
        if (i < 0 || i >= RAYS || normal >= p.size()) return null;
        Vec3 d = p.get(normal).subtract(p.get(at));
        return d.lengthSqr() < 0.25 ? null : d.normalize(); // shorter than half a block counts as none
    }

    /** How far the front has come at this age, {@code 0..1}, eased out over 8. */
    public static double front(double age) {
        double t = Math.clamp(age / 8.0, 0.0, 1.0);
        double c = 1.0 - t;
        return 1.0 - c * c * c;
    }

    /** The age at which the front reaches the given fraction (the inverse of
     *  {@link #front}). */
    public static double arrival(double fraction) {
        // Solves front(t) = f: 1 - (1 - t/8)^3 = f gives t = 8(1 - cbrt(1 - f)); f = 0.875 gives t
        // = 4.
        return 8.0 * (1.0 - Math.cbrt(1.0 - Math.clamp(fraction, 0.0, 1.0)));
    }

    /** The wall's radius, ramping from the mouth's to {@code half} along the length. */
    public static double radius(double along, double front, double half) {
        // A floor of 1e-3 on front avoids dividing by zero at age 0.
        return MOUTH + (half - MOUTH) * Math.clamp(along / Math.max(1e-3, front), 0.0, 1.0);
    }

    /** A frame around the axis: the axis against world-up, falling back to a
     *  fixed direction when they are parallel. */
    public static Vec3 right(Vec3 axis) {
        Vec3 r = axis.cross(new Vec3(0, 1, 0));
        // An axis along world-up has no cross product with it, so +x is used instead.
        return r.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : r.normalize();
    }

    public static Vec3 up(Vec3 axis, Vec3 right) {
        return right.cross(axis).normalize();
    }

    /** Ray 0 lies on the axis; rays 1 to 6 form the inner ring, 60 degrees
     *  apart; rays 7 to 12 form the outer ring, offset by 30 degrees so they
     *  sit between the inner ones. */
    public static double azimuth(int i) {
        if (i <= 0) return 0;
        // RAYS / 2 is 6: rays 1–6 sit at 0, 60, …, 300 degrees and rays 7–12 at 30, 90, …, 330.
        return i <= RAYS / 2 ? (i - 1) * Math.PI / 3.0
                : Math.PI / 6 + (i - RAYS / 2 - 1) * Math.PI / 3.0;
    }

    /** The factor each ring's spread is scaled by. */
    public static double spread(int i) {
        return i <= 0 ? 0 : i <= RAYS / 2 ? INNER : OUTER;
    }

    /** Ray {@code i}'s direction: the axis widened by its ring's spread times
     *  {@code slope}, swung around by its azimuth, normalized. */
    public static Vec3 ray(int i, Vec3 axis, Vec3 right, Vec3 up, double slope) {
        double a = azimuth(i);
        double s = spread(i) * slope;
        return axis.add(right.scale(Math.cos(a) * s)).add(up.scale(Math.sin(a) * s)).normalize();
    }

    /** The reach at an azimuth and a radial fraction, interpolated from the
     *  centre ray out through the inner ring to the outer ring. */
    public static double reachAt(double[] reach, double az, double rho) {
        double inner = ringAt(reach, 1, 0, az);
        double outer = ringAt(reach, 1 + RAYS / 2, Math.PI / 6, az);
        double r = Math.clamp(rho, 0, 1);
        // The radial fraction matches the ring slopes: 0.5 reaches the inner ring and 0.92 the
        // outer, beyond which the outer reach holds.
        if (r <= INNER) {
            return reach[0] + (inner - reach[0]) * r / INNER;
        }
        return inner + (outer - inner) * Math.min(1, (r - INNER) / (OUTER - INNER));
    }

    private static double ringAt(double[] reach, int first, double offset, double az) {
        double x = (az - offset) / (Math.PI / 3);
        // The position is wrapped into [0, 6) ring steps, so any azimuth, negative or over a full
        // turn, lands on the ring.
        x -= Math.floor(x / (RAYS / 2)) * (RAYS / 2); // [0, RAYS/2)
        int k0 = (int) Math.floor(x) % (RAYS / 2);
        // The last ray interpolates toward the first, closing the ring.
        int k1 = (k0 + 1) % (RAYS / 2);
        double f = x - Math.floor(x);
        return reach[first + k0] + (reach[first + k1] - reach[first + k0]) * f;
    }
}
