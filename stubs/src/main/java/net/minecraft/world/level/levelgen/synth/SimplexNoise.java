// Stand-in for Minecraft's SimplexNoise: 2D simplex noise over a permutation shuffled from a random source.
package net.minecraft.world.level.levelgen.synth;

import net.minecraft.util.RandomSource;

public class SimplexNoise {
    private static final int[][] GRADIENT = {{1, 1}, {-1, 1}, {1, -1}, {-1, -1}, {1, 0}, {-1, 0}, {1, 0}, {-1, 0}, {0, 1}, {0, -1}, {0, 1}, {0, -1}};
    private static final double F2 = 0.5 * (Math.sqrt(3.0) - 1.0);
    private static final double G2 = (3.0 - Math.sqrt(3.0)) / 6.0;
    private final int[] p = new int[512];

    /**
     * Unlike Minecraft, it draws no xo/yo/zo offsets from the random before shuffling, so the same
     * random yields a different permutation and different noise.
     */
    public SimplexNoise(RandomSource random) {
        for (int i = 0; i < 256; i++) p[i] = i;
        for (int i = 0; i < 256; i++) {
            int j = random.nextInt(256 - i);
            int t = p[i];
            p[i] = p[j + i];
            p[j + i] = t;
        }
        for (int i = 0; i < 256; i++) p[i + 256] = p[i];
    }

    private int p(int i) {
        return p[i & 255];
    }

    private static double corner(int g, double x, double y) {
        double t = 0.5 - x * x - y * y;
        if (t < 0.0) return 0.0;
        t *= t;
        return t * t * (GRADIENT[g][0] * x + GRADIENT[g][1] * y);
    }

    // Noise in about [-1, 1] at a 2D point.
    public double getValue(double x, double y) {
        double s = (x + y) * F2;
        int i = (int) Math.floor(x + s), j = (int) Math.floor(y + s);
        double t = (i + j) * G2;
        double x0 = x - (i - t), y0 = y - (j - t);
        int i1 = x0 > y0 ? 1 : 0, j1 = x0 > y0 ? 0 : 1;
        double x1 = x0 - i1 + G2, y1 = y0 - j1 + G2;
        double x2 = x0 - 1.0 + 2.0 * G2, y2 = y0 - 1.0 + 2.0 * G2;
        int gi0 = p(i + p(j)) % 12, gi1 = p(i + i1 + p(j + j1)) % 12, gi2 = p(i + 1 + p(j + 1)) % 12;
        return 70.0 * (corner(gi0, x0, y0) + corner(gi1, x1, y1) + corner(gi2, x2, y2));
    }
}
