package dev.arcana.magic.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A unit sphere tiled with hexagonal cells and twelve pentagons (the dual of an icosahedron whose
 * faces are cut into detail x detail triangles). Shared per detail level; callers scale it by the
 * dome radius.
 */
public final class ShieldMesh {
    /**
     * One mesh per detail level, built once and shared; ConcurrentHashMap lets several threads ask
     * for meshes at the same time.
     */
    private static final Map<Integer, ShieldMesh> CACHE = new ConcurrentHashMap<>();

    /** Number of cells. */
    public final int cells;
    /** Unit centre of each cell, three floats per cell. */
    public final float[] centre;
    /** Unit corners, six slots (18 floats) per cell in walking order; a pentagon leaves the sixth empty. */
    public final float[] corner;
    /** Corners per cell: 5 or 6. */
    public final int[] count;
    /** A stable value in [0, 1) per cell, for jitter and variation. */
    public final double[] hash;
    /** Mean distance between neighbouring cell centres on the unit sphere. */
    public final double spacing;

    public static ShieldMesh of(int detail) {
        // A detail below 1 is treated as 1, so n is never zero and the i / n and j / n steps below
        // never divide by zero.
        return CACHE.computeIfAbsent(Math.max(1, detail), ShieldMesh::new);
    }

    /**
     * Vertices of the subdivided icosahedron become cell centres, and the centroids of the
     * triangles around each vertex become its corners. A closed mesh of this kind has 10n² + 2
     * vertices, so detail 1 gives 12 cells, all pentagons, and detail 2 gives 42.
     */
    private ShieldMesh(int n) {
        List<double[]> points = new ArrayList<>();
        Map<List<Long>, Integer> index = new HashMap<>();
        List<int[]> triangles = new ArrayList<>();
        double[][] ico = icosahedron();
        for (int[] face : ICO_FACES) {
            double[] a = ico[face[0]], b = ico[face[1]], c = ico[face[2]];
            int[][] grid = new int[n + 1][];
            for (int i = 0; i <= n; i++) {
                grid[i] = new int[n + 1 - i];
                for (int j = 0; i + j <= n; j++) {
                    double[] p = new double[3];
                    for (int d = 0; d < 3; d++) p[d] = a[d] + (b[d] - a[d]) * i / n + (c[d] - a[d]) * j / n;
                    normalize(p);
                    // Points on an edge shared by two faces are computed once per face and may
                    // differ slightly; keying on coordinates rounded to millionths merges them
                    // into one vertex, so edge cells are not duplicated.
                    grid[i][j] = index.computeIfAbsent(List.of(Math.round(p[0] * 1e6), Math.round(p[1] * 1e6),
                            Math.round(p[2] * 1e6)), key -> { points.add(p); return points.size() - 1; });
                }
            }
            for (int i = 0; i < n; i++) {
                for (int j = 0; i + j < n; j++) {
                    triangles.add(new int[] {grid[i][j], grid[i + 1][j], grid[i][j + 1]});
                    // Row i has n - i upward triangles and one fewer downward one, so each face
                    // gives n² triangles.
                    if (i + j < n - 1) triangles.add(new int[] {grid[i + 1][j], grid[i + 1][j + 1], grid[i][j + 1]});
                }
            }
        }
        cells = points.size();
        centre = new float[cells * 3];
        corner = new float[cells * 18];
        count = new int[cells];
        hash = new double[cells];
        List<List<double[]>> around = new ArrayList<>();
        for (int i = 0; i < cells; i++) around.add(new ArrayList<>());
        double edges = 0;
        int edgeCount = 0;
        for (int[] t : triangles) {
            double[] mid = new double[3];
            for (int v : t) for (int d = 0; d < 3; d++) mid[d] += points.get(v)[d] / 3;
            normalize(mid);
            for (int v : t) around.get(v).add(mid);
            for (int k = 0; k < 3; k++) {
                edges += distance(points.get(t[k]), points.get(t[(k + 1) % 3]));
                edgeCount++;
            }
        }
        // On a closed mesh every edge belongs to two triangles, so every edge is counted exactly
        // twice and the mean is unchanged.
        spacing = edges / edgeCount;
        for (int i = 0; i < cells; i++) {
            double[] c = points.get(i);
            for (int d = 0; d < 3; d++) centre[i * 3 + d] = (float) c[d];
            // Corners are sorted by their angle around the centre, in a tangent frame at the centre.
            double[] u = normalize(cross(Math.abs(c[1]) < 0.9 ? new double[] {0, 1, 0} : new double[] {1, 0, 0}, c));
            double[] w = cross(c, u);
            List<double[]> ring = around.get(i);
            // Sorting by angle gives every cell the same winding direction.
            ring.sort((p, q) -> Double.compare(Math.atan2(dot(p, w), dot(p, u)), Math.atan2(dot(q, w), dot(q, u))));
            // A cell has one corner per triangle around it: 5 at the twelve original icosahedron
            // vertices and 6 elsewhere. The cap keeps writes inside the cell's 18-float slot.
            count[i] = Math.min(6, ring.size());
            for (int k = 0; k < count[i]; k++)
                for (int d = 0; d < 3; d++) corner[i * 18 + k * 3 + d] = (float) ring.get(k)[d];
            // The hash depends only on the centre, so a cell gets the same value on every build;
            // taking the fractional part keeps it in [0, 1).
            double h = Math.sin(c[0] * 127.1 + c[1] * 311.7 + c[2] * 74.7) * 43758.5453;
            hash[i] = h - Math.floor(h);
        }
    }

    private static final int[][] ICO_FACES = {
            {0, 11, 5}, {0, 5, 1}, {0, 1, 7}, {0, 7, 10}, {0, 10, 11}, {1, 5, 9}, {5, 11, 4}, {11, 10, 2},
            {10, 7, 6}, {7, 1, 8}, {3, 9, 4}, {3, 4, 2}, {3, 2, 6}, {3, 6, 8}, {3, 8, 9}, {4, 9, 5},
            {2, 4, 11}, {6, 2, 10}, {8, 6, 7}, {9, 8, 1}};

    private static double[][] icosahedron() {
        double t = (1 + Math.sqrt(5)) / 2;
        double[][] v = {{-1, t, 0}, {1, t, 0}, {-1, -t, 0}, {1, -t, 0}, {0, -1, t}, {0, 1, t}, {0, -1, -t},
                {0, 1, -t}, {t, 0, -1}, {t, 0, 1}, {-t, 0, -1}, {-t, 0, 1}};
        for (double[] p : v) normalize(p);
        return v;
    }

    private static double[] normalize(double[] p) {
        double length = Math.sqrt(dot(p, p));
        for (int d = 0; d < 3; d++) p[d] /= length;
        return p;
    }

    private static double dot(double[] a, double[] b) {
        return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
    }

    private static double[] cross(double[] a, double[] b) {
        return new double[] {a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0]};
    }

    private static double distance(double[] a, double[] b) {
        double x = a[0] - b[0], y = a[1] - b[1], z = a[2] - b[2];
        return Math.sqrt(x * x + y * y + z * z);
    }
}
