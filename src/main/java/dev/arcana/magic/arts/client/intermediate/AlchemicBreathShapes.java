package dev.arcana.magic.arts.client.intermediate;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.magic.arts.client.ArtsGeometry;
import dev.arcana.magic.fire.client.FireGeometry;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Matrix4f;

/**
 * Geometric primitives for diffuse breath-style effects: lumpy puffs, ground stains and ground
 * rings that follow the terrain, plus a per-frame cache for floor probes and a few colour
 * helpers.
 */
final class AlchemicBreathShapes {
	private AlchemicBreathShapes() {
	}

	/** Clip that leaves every point where it is. */
	static final Clip OPEN = xz -> 0.0;

	/**
	 * @param lump relative strength of the surface bumps
	 * @param soft softer falloff and a darkened underside
	 */
	static void puff(VertexConsumer v, Matrix4f m, Vec3 c, Vec3 ax, Vec3 ay, Vec3 az,
			double rx, double ry, double rz, int lat, int lon, int rgb, double alpha, double uOff,
			int seed, double lump, boolean soft, double churn) {
		// Skips nearly invisible or degenerate puffs; the radius check also keeps the gradient
		// divisions below from dividing by zero.
		if (alpha <= 0.004 || rx < 0.001 || ry < 0.001 || rz < 0.001) return;
		for (int y = 0; y < lat; y++) {
			for (int x = 0; x < lon; x++) {
				corner(v, m, c, ax, ay, az, rx, ry, rz, lat, lon, x, y, rgb, alpha, uOff,
						seed, lump, soft, churn);
				corner(v, m, c, ax, ay, az, rx, ry, rz, lat, lon, x, y + 1, rgb, alpha, uOff,
						seed, lump, soft, churn);
				corner(v, m, c, ax, ay, az, rx, ry, rz, lat, lon, x + 1, y + 1, rgb, alpha, uOff,
						seed, lump, soft, churn);
				corner(v, m, c, ax, ay, az, rx, ry, rz, lat, lon, x + 1, y, rgb, alpha, uOff,
						seed, lump, soft, churn);
			}
		}
	}

	private static void corner(VertexConsumer v, Matrix4f m, Vec3 c, Vec3 ax, Vec3 ay, Vec3 az,
			double rx, double ry, double rz, int lat, int lon, int x, int y, int rgb, double alpha,
			double uOff, int seed, double lump, boolean soft, double churn) {
		double tv = (double) y / lat;
		double tu = (double) x / lon;
		double polar = Math.PI * tv;
		double azim = Math.PI * 2.0 * tu;
		double sp = Math.sin(polar);
		double nx = sp * Math.cos(azim);
		double ny = Math.cos(polar);
		double nz = sp * Math.sin(azim);
		// Every vertex on a pole shares one key, so the pole stays a single point; the seam vertex
		// x == lon reuses column 0's key, so the surface closes without a crack.
		int key = y == 0 ? -1 : y == lat ? -2 : (x % lon) * 97 + y;
		// The bump is lump times a value in roughly -1..1, so with lump 0.5 the radius ranges from
		// about 0.5 to 1.5 times the ellipsoid.
		double bump = 1.0 + lump * (0.55 * (2.0 * ArtsGeometry.hash(seed, key) - 1.0)
				+ 0.45 * ArtsGeometry.noise(churn + key * 1.618, seed ^ 0x2F6B));
		double ex = nx * rx * bump;
		double ey = ny * ry * bump;
		double ez = nz * rz * bump;
		double px = c.x + ax.x * ex + ay.x * ey + az.x * ez;
		double py = c.y + ax.y * ex + ay.y * ey + az.y * ez;
		double pz = c.z + ax.z * ex + ay.z * ey + az.z * ez;

		// Ellipsoid gradient, rotated into the puff's frame.
		double gx = nx / rx;
		double gy = ny / ry;
		double gz = nz / rz;
		double wx = ax.x * gx + ay.x * gy + az.x * gz;
		double wy = ax.y * gx + ay.y * gy + az.y * gz;
		double wz = ax.z * gx + ay.z * gy + az.z * gz;
		double gl = Math.sqrt(wx * wx + wy * wy + wz * wz);
		double pl = Math.sqrt(px * px + py * py + pz * pz);
		// Facing is the cosine between the surface normal and the view ray; positions are
		// camera-relative, so pl is the distance to the camera.
		double facing = gl < 1.0e-9 || pl < 1.0e-6
				? 0.0
				: Math.abs((wx * px + wy * py + wz * pz) / (gl * pl));
		// Alpha follows how squarely the surface faces the camera.
		double shape = soft ? Math.pow(facing, 1.15) : 0.8 * Math.pow(facing, 1.4);
		// Fade out close to the camera.
		double near = ArtsGeometry.smooth((pl - 0.45) / 1.9);
		// Example: alpha 0.6, shape 0.5, near 1 gives 0.3, which becomes an alpha byte of 76.
		int a = (int) (Math.clamp(alpha * shape * near, 0.0, 1.0) * 255.0);
		// Soft puffs darken on their downward-facing side.
		int col = soft && gl > 1.0e-9 && wy < 0.0
				? FireGeometry.tint(rgb, 1.0 - 0.25 * Math.min(1.0, -wy / gl))
				: rgb;
		FireGeometry.vertex(v, m, px, py, pz, (float) (uOff + tu * 2.0),
				(float) (tv * 1.3), col, a);
	}

	/** Smooth fade by the length of {@code p}, starting at {@code from} and rising over {@code over}. */
	static double near(Vec3 p, double from, double over) {
		return ArtsGeometry.smooth((p.length() - from) / over);
	}

	/** Adjusts a horizontal point ({@code xz}) in place; returns how far it was moved. */
	interface Clip {
		double apply(double[] xz);
	}

	/**
	 * A ground stain: a grid of quads over an ellipse with radius {@code ra} along
	 * ({@code dx}, {@code dz}) and {@code rb} across it, each vertex dropped onto the ground.
	 */
	static void stain(VertexConsumer v, Matrix4f m, Vec3 camera, double cx, double cy, double cz,
			double dx, double dz, double ra, double rb, int grid, double spin, int rgb,
			double alpha, Clip clip) {
		if (alpha <= 0.004 || ra <= 0.0 || rb <= 0.0) return;
		double len = Math.sqrt(dx * dx + dz * dz);
		double hx = len < 1.0e-6 ? 0.0 : dx / len;
		double hz = len < 1.0e-6 ? 1.0 : dz / len;
		for (int i = 0; i < grid; i++) {
			for (int j = 0; j < grid; j++) {
				stainVertex(v, m, camera, cx, cy, cz, hx, hz, ra, rb, i, j, grid, spin, rgb,
						alpha, clip);
				stainVertex(v, m, camera, cx, cy, cz, hx, hz, ra, rb, i, j + 1, grid, spin, rgb,
						alpha, clip);
				stainVertex(v, m, camera, cx, cy, cz, hx, hz, ra, rb, i + 1, j + 1, grid, spin,
						rgb, alpha, clip);
				stainVertex(v, m, camera, cx, cy, cz, hx, hz, ra, rb, i + 1, j, grid, spin, rgb,
						alpha, clip);
			}
		}
	}

	/**
	 * One scratch array is shared by every clip call, so stain and ring emission must stay on one
	 * thread and must not nest.
	 */
	private static final double[] XZ = new double[2];

	private static void stainVertex(VertexConsumer v, Matrix4f m, Vec3 camera, double cx,
			double cy, double cz, double hx, double hz, double ra, double rb, int i, int j, int grid,
			double spin, int rgb, double alpha, Clip clip) {
		double u = (double) i / grid * 2.0 - 1.0;
		double w = (double) j / grid * 2.0 - 1.0;
		double reach = Math.sqrt(u * u + w * w);
		XZ[0] = cx + hx * u * ra - hz * w * rb;
		XZ[1] = cz + hz * u * ra + hx * w * rb;
		// The clip may move XZ in place; the returned distance fades that vertex out, reaching
		// zero at about 0.6 blocks.
		double moved = clip.apply(XZ);
		double x = XZ[0];
		double z = XZ[1];
		double y = ArtsGeometry.ground(x, cy + 0.01, z);
		double k = alpha * ArtsGeometry.smooth((1.06 - reach) / 0.3)
				* ArtsGeometry.smooth(1.0 - moved / 0.6)
				// Fade out where the ground lies far above or below the centre.
				* ArtsGeometry.smooth((1.3 - Math.abs(y - cy)) / 0.4);
		// Ground more than 1.3 blocks away is already faded to zero; the vertex snaps back to the
		// centre height so the quad does not stretch.
		if (Math.abs(y - cy) > 1.3) y = cy;
		// Slight lift above the ground, and a fade near the camera.
		double px = x - camera.x;
		double py = y + 0.045 - camera.y;
		double pz = z - camera.z;
		// The near fade never drops below 0.25, so a stain stays faintly visible even underfoot.
		k *= Math.clamp((Math.sqrt(px * px + py * py + pz * pz) - 1.2) / 3.5, 0.25, 1.0);
		// Spin rotates the texture coordinates.
		double cs = Math.cos(spin);
		double sn = Math.sin(spin);
		float tu = (float) (0.5 + 0.5 * (u * cs - w * sn));
		float tw = (float) (0.5 + 0.5 * (u * sn + w * cs));
		FireGeometry.vertex(v, m, px, py, pz, tu, tw, rgb,
				(int) (Math.clamp(k, 0.0, 1.0) * 255.0));
	}

	static void groundRing(VertexConsumer v, Matrix4f m, Vec3 camera, double cx, double cy,
			double cz, double radius, double width, int segments, int rgb, double alpha,
			double uOff, double uRepeat, Clip clip) {
		if (alpha <= 0.004 || radius <= 0.0) return;
		double inner = Math.max(0.0, radius - width / 2.0);
		double outer = radius + width / 2.0;
		for (int i = 0; i < segments; i++) {
			double a0 = i * Math.PI * 2.0 / segments;
			double a1 = (i + 1) * Math.PI * 2.0 / segments;
			// The texture repeats uRepeat times around the ring.
			double u0 = uOff + i * uRepeat / segments;
			double u1 = uOff + (i + 1) * uRepeat / segments;
			ringVertex(v, m, camera, cx, cy, cz, a0, inner, u0, 0.0, rgb, alpha, clip);
			ringVertex(v, m, camera, cx, cy, cz, a0, outer, u0, 1.0, rgb, alpha, clip);
			ringVertex(v, m, camera, cx, cy, cz, a1, outer, u1, 1.0, rgb, alpha, clip);
			ringVertex(v, m, camera, cx, cy, cz, a1, inner, u1, 0.0, rgb, alpha, clip);
		}
	}

	/** A ring vertex dropped onto the ground; it fades where the clip moved it or the ground
	 *  lies far from the centre height. */
	private static void ringVertex(VertexConsumer v, Matrix4f m, Vec3 camera, double cx, double cy,
			double cz, double ang, double r, double u, double w, int rgb, double alpha, Clip clip) {
		XZ[0] = cx + Math.cos(ang) * r;
		XZ[1] = cz + Math.sin(ang) * r;
		double moved = clip.apply(XZ);
		double x = XZ[0];
		double z = XZ[1];
		double y = ArtsGeometry.ground(x, cy + 0.01, z);
		double k = alpha * ArtsGeometry.smooth(1.0 - moved / 0.4)
				* ArtsGeometry.smooth((1.3 - Math.abs(y - cy)) / 0.4);
		if (Math.abs(y - cy) > 1.3) y = cy;
		double px = x - camera.x;
		double py = y + 0.06 - camera.y;
		double pz = z - camera.z;
		k *= Math.clamp((Math.sqrt(px * px + py * py + pz * pz) - 0.8) / 2.0, 0.0, 1.0);
		FireGeometry.vertex(v, m, px, py, pz, (float) u, (float) w, rgb,
				(int) (Math.clamp(k, 0.0, 1.0) * 255.0));
	}

	private static final int ARTS_PROBE_SLOTS = 1024;
	private static final long[] CACHE_KEY = new long[ARTS_PROBE_SLOTS];
	private static final double[] CACHE_VALUE = new double[ARTS_PROBE_SLOTS];
	private static final int[] CACHE_GEN = new int[ARTS_PROBE_SLOTS];
	private static int generation = 1;
	private static double generationAt = Double.NaN;

	/** Starts a new cache generation whenever {@code now} changes, invalidating every cached
	 *  probe at once. */
	static void probes(double now) {
		// The exact match means callers must pass the same value for the whole frame to keep the
		// cache.
		if (now == generationAt) return;
		generationAt = now;
		// Generation 0 is skipped on wrap-around because slots start at 0 and would otherwise read
		// as filled.
		if (++generation == 0) generation = 1;
	}

	/**
	 * Top of the nearest collision shape at or below the point, within {@code depth} blocks,
	 * caching hits and misses alike for the current generation.
	 */
	static double floor(double x, double y, double z, int depth) {
		int bx = (int) Math.floor(x);
		int by = (int) Math.floor(y);
		int bz = (int) Math.floor(z);
		// Depth is part of the key, so the same block probed at different depths is cached
		// separately.
		long key = BlockPos.asLong(bx, by, bz) * 31L + depth;
		long h = key * -7046029254386353131L;
		// A multiplicative hash whose top 10 bits pick one of the 1024 slots; the slot count must
		// stay a power of two for the mask.
		int slot = (int) (h >>> 54) & (ARTS_PROBE_SLOTS - 1);
		// Linear probing over at most 12 slots; a slot from an older generation counts as empty
		// and is claimed.
		for (int i = 0; i < 12; i++) {
			int k = (slot + i) & (ARTS_PROBE_SLOTS - 1);
			if (CACHE_GEN[k] != generation) {
				CACHE_GEN[k] = generation;
				CACHE_KEY[k] = key;
				// NaN misses are cached as well.
				return CACHE_VALUE[k] = probe(bx, by, bz, depth);
			}
			if (CACHE_KEY[k] == key) return CACHE_VALUE[k];
		}
		// Saturated run: answer without caching rather than evict something still in use.
		return probe(bx, by, bz, depth);
	}

	private static double probe(int bx, int by, int bz, int depth) {
		ClientLevel level = Minecraft.getInstance().level;
		if (level == null) return Double.NaN;
		BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos(bx, by, bz);
		for (int i = 0; i <= depth; i++) {
			VoxelShape shape = level.getBlockState(pos).getCollisionShape(level, pos);
			// The shape's top is capped at 1 so taller shapes such as fences report the block's
			// top face.
			if (!shape.isEmpty()) return pos.getY() + Math.min(1.0, shape.max(Direction.Axis.Y));
			pos.move(0, -1, 0);
		}
		return Double.NaN;
	}

	/** Whether the block containing the point has a collision shape. */
	static boolean solid(double x, double y, double z) {
		ClientLevel level = Minecraft.getInstance().level;
		if (level == null) return false;
		BlockPos pos = BlockPos.containing(x, y, z);
		return !level.getBlockState(pos).getCollisionShape(level, pos).isEmpty();
	}

	/** Clamped factor from the level's sky darkening; 0 without a level. */
	static double night() {
		ClientLevel level = Minecraft.getInstance().level;
		return level == null ? 0.0
				: Math.clamp((1.0f - level.getSkyDarken(1.0f)) / 0.8, 0.0, 1.0);
	}

	/** Mixes the colour toward white by {@code k}. */
	static int light(int rgb, double k) {
		return ArtsGeometry.mix(rgb, 0xFFFFFF, k);
	}

	static int dark(int rgb, double k) {
		return ArtsGeometry.mix(rgb, 0x160A1C, k);
	}

	/** Darkens colours whose luminance is above 0.58; darker colours pass unchanged. */
	static int bodyOf(int rgb) {
		int r = (rgb >> 16) & 0xFF;
		int g = (rgb >> 8) & 0xFF;
		int b = rgb & 0xFF;
		double lum = (0.3 * r + 0.59 * g + 0.11 * b) / 255.0;
		// Example: lum 0.8 gives factor 1 - 0.7 * (1 - 0.725), about 0.81.
		return lum <= 0.58 ? rgb : FireGeometry.tint(rgb, 1.0 - 0.7 * (1.0 - 0.58 / lum));
	}

	/** Lifts the colour toward white; darker colours are lifted more. */
	static int glowOf(int rgb) {
		int r = (rgb >> 16) & 0xFF;
		int g = (rgb >> 8) & 0xFF;
		int b = rgb & 0xFF;
		double lum = (0.3 * r + 0.59 * g + 0.11 * b) / 255.0;
		// The mix weight is clamped to 0.15..0.55; black takes 0.55 and white 0.15.
		return ArtsGeometry.mix(rgb, 0xFFFFFF, Math.clamp(0.25 + (0.5 - lum) * 0.6, 0.15, 0.55));
	}

	static int average(int[] c, int n) {
		int r = 0;
		int g = 0;
		int b = 0;
		// At least one entry is always read, so n of zero or less still reads c[0] and fails on an
		// empty array.
		int k = Math.max(1, Math.min(n, c.length));
		for (int i = 0; i < k; i++) {
			r += (c[i] >> 16) & 0xFF;
			g += (c[i] >> 8) & 0xFF;
			b += c[i] & 0xFF;
		}
		// Integer division truncates each channel average.
		return (r / k) << 16 | (g / k) << 8 | (b / k);
	}

}
