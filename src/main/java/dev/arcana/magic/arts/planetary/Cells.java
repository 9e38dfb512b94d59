package dev.arcana.magic.arts.planetary;

import java.util.Arrays;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/**
 * The packed shell loom. Coordinates live as three int arrays rather than a record per cell, so the loom holds only primitives instead of many tiny objects.
 */
final class Cells {

	/**
	 * Cell offsets run from -34 to 34, so each offset plus MAX fits in the 8 bits per axis that
	 * the packed int allows.
	 */
	private static final int MAX = 34;

	// Structure-of-arrays shell loom, built once.
	private static int[] xs, ys, zs;
	private static float[] distance;

	private Cells() {
	}

	/**
	 * Build the loom. The cells are collected into flat primitive arrays, sorted once by their noisy morph radius, then re-emitted as the arrays the rest of the art reads.
	 */
	private static synchronized void init() {
		if (xs != null)
			return;
		// All integer cells inside the sphere of radius MAX, packed 0..68 per axis.
		final int span = MAX * 2 + 1, n0 = 0;
		// These arrays are sized for the full cube, 69^3 = 328509 slots. Only the first n slots,
		// the cells inside the sphere, are filled.
		long[] keyed = new long[span * span * span];
		float[] real = new float[keyed.length];
		int[] packed = new int[keyed.length];

		int n = n0;
		for (int x = -MAX; x <= MAX; x++)
			for (int y = -MAX; y <= MAX; y++)
				for (int z = -MAX; z <= MAX; z++) {
					// This is the plain Euclidean distance. It decides membership in the sphere
					// and is stored unmodified for distanceSq, while only the sort key carries
					// noise.
					double d = Math.sqrt(x * x + y * y + z * z);
					if (d > MAX)
						continue;
					// Fade the noise in over the first 12 blocks so cells near the centre stay ordered by their true distance.
					double edge = Math.min(1.0, d / 12.0);
					// The weights sum to 1.85, so the key moves at most about 2.96 blocks from the
					// true distance. Since the fade is d / 12, it moves at most d * 0.25 below d,
					// so the key stays non-negative.
					double morph = 0.6 * Math.sin(0.31 * x + 0.17 * y + 0.9) + 0.5 * Math.sin(0.23 * z - 0.37 * x + 2.1) + 0.45 * Math.sin(0.29 * y + 0.21 * z + 4.0)
							+ 0.3 * Math.sin(0.53 * x * 0.5 + 0.47 * z * 0.5 - 0.41 * y * 0.5);
					double key = d + morph * 1.6 * edge;
					int i = n++;
					// The axes are packed as 8-bit fields, x in bits 16-23, y in 8-15 and z in
					// 0-7. For example, cell (1, -2, 0) packs as (35 << 16) | (32 << 8) | 34.
					packed[i] = ((x + MAX) << 16) | ((y + MAX) << 8) | (z + MAX);
					real[i] = (float) d;
					// High word: quantized morph key, so long order is key order. Low word: the index
					// back to the other arrays. One long sort moves nothing but primitives.
					keyed[i] = ((long) (key * 1000.0) << 32) | i;
				}

		// Sorting only the first n entries keeps the unused tail of zeros out of the order. Equal
		// quantized keys fall back to index order, which makes the result deterministic.
		Arrays.sort(keyed, 0, n);

		xs = new int[n];
		ys = new int[n];
		zs = new int[n];
		distance = new float[n];
		for (int i = 0; i < n; i++) {
			// The cast keeps the low 32 bits, which is the original index into packed and real.
			int id = (int) keyed[i], p = packed[id];
			xs[i] = ((p >> 16) & 0xff) - MAX;
			ys[i] = ((p >> 8) & 0xff) - MAX;
			zs[i] = (p & 0xff) - MAX;
			distance[i] = real[id];
		}
	}

	static int size() {
		init();
		return xs.length;
	}

	static double distanceSq(int index) {
		init();
		// An out-of-range index is clamped to the nearest end rather than throwing. The same rule
		// applies in at.
		double d = distance[Math.clamp(index, 0, distance.length - 1)];
		return d * d;
	}

	/**
	 * The cell at this index, its axes permuted and mirrored by the transform (six axis orders times eight sign flips), so overlapping pits take different paths through the same shared cells. The index order never changes; only the geometry does.
	 */
	static BlockPos at(Vec3 core, int index, int transform) {
		init();
		index = Math.clamp(index, 0, xs.length - 1);
		int axes[] = { xs[index], ys[index], zs[index] };
		// Transforms 0 to 47 give every combination of axis order (transform % 6) and sign flips
		// (bits of transform / 6). For example, 13 uses order {0, 2, 1} and flips x and y.
		int rotate = transform % 6, flip = transform / 6;
		int order[][] = { { 0, 1, 2 }, { 0, 2, 1 }, { 1, 0, 2 }, { 1, 2, 0 }, { 2, 0, 1 }, { 2, 1, 0 } };
		int sx = axes[order[rotate][0]], sy = axes[order[rotate][1]], sz = axes[order[rotate][2]];
		if ((flip & 1) != 0) sx = -sx;
		if ((flip & 2) != 0) sy = -sy;
		if ((flip & 4) != 0) sz = -sz;
		return BlockPos.containing(core.x + sx, core.y + sy, core.z + sz);
	}
}
