package dev.arcana.magic.arts.client;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.phys.Vec3;

/**
 * Trails following a moving head: each key keeps a path history of points at least {@code spacing} apart, capped by
 * length. Paths not touched for a while are swept away.
 */
public final class ArtsBody {
    /**
     * Points are stored head first; seen is the frame of last use, used by sweep to expire the
     * path.
     */
    private static final class Path {
        final ArrayDeque<Vec3> points = new ArrayDeque<>();
        long seen;
        boolean frozen;
    }

    private static final Map<Integer, Path> PATHS = new HashMap<>();
    private static long frame;

    private ArtsBody() {}

    /** Advance this key's trail to the head; returns the polyline to draw, head first. */
    public static List<Vec3> follow(int key, Vec3 head, double spacing, double length) {
        Path path = PATHS.computeIfAbsent(key, k -> new Path());
        path.seen = frame;
        // A new point is recorded only once the head is at least spacing away from the newest
        // point, e.g. spacing 0.5 needs a squared distance of 0.25.
        if (!path.frozen && (path.points.isEmpty() || path.points.peekFirst().distanceToSqr(head) >= spacing * spacing))
            path.points.addFirst(head);
        // Stored history is kept slightly longer than drawn, two spacings extra, so clipping
        // always has a point past the cut.
        trim(path, length + spacing * 2);
        var out = new ArrayList<Vec3>(path.points.size() + 1);
        // The live head goes in front of the newest stored point so the drawn trail reaches it
        // between recorded steps.
        if (!path.frozen && !path.points.isEmpty() && path.points.peekFirst() != head) out.add(head);
        out.addAll(path.points);
        return clip(out, length);
    }

    /** Adopt the given points as this key's history. No-op when it already has one. */
    public static void seed(int key, List<Vec3> tailToHead) {
        Path path = PATHS.computeIfAbsent(key, k -> new Path());
        if (!path.points.isEmpty()) return;
        // Input runs tail to head, so adding each to the front leaves the head first, as follow
        // expects.
        for (Vec3 p : tailToHead) path.points.addFirst(p);
        path.seen = frame;
    }

    public static boolean known(int key) {
        return PATHS.containsKey(key);
    }

    public static List<Vec3> path(int key) {
        Path path = PATHS.get(key);
        if (path == null) return List.of();
        path.seen = frame;
        return new ArrayList<>(path.points);
    }

    /** Stop recording new points; the existing history is kept. */
    public static void freeze(int key) {
        Path path = PATHS.get(key);
        if (path != null) path.frozen = true;
    }

    private static void trim(Path path, double length) {
        double total = 0;
        Vec3 last = null;
        int keep = 0;
        for (Vec3 p : path.points) {
            if (last != null) total += last.distanceTo(p);
            keep++;
            // Keeps the first point that passes the limit, so the kept path is at least length
            // long when enough history exists.
            if (total > length) break;
            last = p;
        }
        while (path.points.size() > keep) path.points.removeLast();
    }

    private static List<Vec3> clip(List<Vec3> points, double length) {
        double total = 0;
        for (int i = 1; i < points.size(); i++) {
            double d = points.get(i - 1).distanceTo(points.get(i));
            if (total + d >= length) {
                // Interpolates along the crossing segment, e.g. total 3, d 2, length 4 cuts
                // halfway; the 1e-6 floor avoids dividing by zero on repeated points.
                Vec3 cut = points.get(i - 1).add(points.get(i).subtract(points.get(i - 1)).scale((length - total) / Math.max(1e-6, d)));
                var out = new ArrayList<Vec3>(points.subList(0, i));
                out.add(cut);
                return out;
            }
            total += d;
        }
        return points;
    }

    static void sweep() {
        frame++;
        // Every 120 frames, paths unused for over 600 frames are removed.
        if (frame % 120 == 0) PATHS.values().removeIf(p -> frame - p.seen > 600);
    }

    static void clear() {
        PATHS.clear();
    }
}
