package dev.arcana.magic.cosmos;

import java.util.ArrayDeque;
import java.util.function.ToDoubleFunction;

import net.minecraft.world.phys.Vec3;

/**
 * Path math for a serpent's trailing body, recorded as a polyline of head samples: arc-length walks to place
 * segments, re-seeding on long jumps, and a settling fall whose floor is supplied as a function.
 */
public final class SerpentTrail {
    /** Recording spacing, blocks. */
    static final double SPACING = 0.25;
    /** A head jump beyond this re-seeds the trail instead of threading a line to it. */
    static final double JUMP = 8.0;

    private final ArrayDeque<Vec3> points = new ArrayDeque<>();
    private final double keep;

    public SerpentTrail(double length) {
        // Two blocks of slack beyond the body length, so the tail end always has recorded points
        // to interpolate.
        this.keep = length + 2.0;
    }

    public boolean empty() {
        return points.isEmpty();
    }

    /** Reseed a clean straight tail of the kept length extending from the head along {@code backward}. */
    public void seed(Vec3 head, Vec3 backward) {
        points.clear();
        Vec3 back = backward.lengthSqr() < 1.0e-8 ? new Vec3(0, 0, SPACING) : backward.normalize().scale(SPACING);
        // Example: keep 10 at spacing 0.25 gives 41 points, the head included.
        for (int i = 0; i * SPACING <= keep; i++) points.addLast(head.add(back.scale(i)));
    }

    /** Record the head's movement since the last sample (fills long strides with samples; re-seeds on long jumps). */
    public void push(Vec3 head, Vec3 backward) {
        Vec3 tail = points.peekFirst();
        // The first deque entry is the newest sample, nearest the head; the name tail refers to
        // the end of the path that was recorded last.
        if (tail == null || tail.distanceToSqr(head) > JUMP * JUMP) {
            seed(head, backward);
            return;
        }
        double moved = tail.distanceTo(head);
        // Moves shorter than SPACING pile up until the head has gone far enough, so the spacing
        // stays even.
        if (moved < SPACING) return;
        Vec3 dir = head.subtract(tail).scale(1.0 / moved);
        // Only whole steps are added; any remainder is carried to the next push, measured from the
        // last sample.
        for (int i = 1, n = (int) (moved / SPACING); i <= n; i++) points.addFirst(tail.add(dir.scale(i * SPACING)));
        while (points.size() > keep / SPACING + 2) points.removeLast();
    }

    /**
     * Settle the whole trail toward a floor: each point above {@code surface(point) + hover} falls toward it by at
     * most {@code maxFall} blocks per call. A point whose surface is unknown ({@code NaN}) holds its position.
     */
    public void settle(ToDoubleFunction<Vec3> surface, double hover, double maxFall) {
        var next = new ArrayDeque<Vec3>(points.size());
        for (Vec3 p : points) {
            double y = surface.applyAsDouble(p) + hover;
            // NaN plus hover is still NaN, so an unknown surface keeps the point in place; points
            // below the floor are never lifted.
            if (Double.isNaN(y) || p.y <= y) {
                next.addLast(p);
            } else {
                double fall = p.y - maxFall;
                next.addLast(new Vec3(p.x, Math.max(y, fall), p.z));
            }
        }
        points.clear();
        points.addAll(next);
    }

    /**
     * The trail positions at the given arc-length distances behind the head, which is itself included at distance 0.
     * Distances past the recorded length extend from the oldest point straight along its incoming direction.
     */
    public Vec3[] along(Vec3 head, double[] distances) {
        var out = new Vec3[distances.length];
        int k = 0;
        Vec3 previous = head;
        double behind = 0.0;
        while (k < distances.length && distances[k] <= 0.0) out[k++] = head;
        for (Vec3 p : points) {
            double edge = previous.distanceTo(p);
            // Duplicate points are skipped so that f never divides by zero.
            if (edge < 1.0e-6) continue;
            while (k < distances.length && distances[k] <= behind + edge) {
                double f = (distances[k] - behind) / edge;
                out[k++] = previous.add(p.subtract(previous).scale(f));
            }
            if (k >= distances.length) return out;
            behind += edge;
            previous = p;
        }
        // Still short: extend from the oldest segment's own direction.
        Vec3 oldest = points.peekLast();
        // Second-to-last point, giving the direction in which the trail was heading at its oldest
        // end.
        Vec3 beforeOldest = points.size() > 1 ? points.stream().skip(points.size() - 2).findFirst().orElse(head) : head;
        Vec3 dir = oldest == null || oldest.distanceToSqr(beforeOldest) < 1.0e-8
                ? new Vec3(0, 0, 1) : oldest.subtract(beforeOldest).normalize();
        for (; k < distances.length; k++) out[k] = previous.add(dir.scale(distances[k] - behind));
        return out;
    }
}
