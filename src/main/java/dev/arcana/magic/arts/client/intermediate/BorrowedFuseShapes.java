package dev.arcana.magic.arts.client.intermediate;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.magic.arts.client.ArtsGeometry;
import dev.arcana.magic.fire.client.FireGeometry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

/**
 * Geometry helpers for fuse-style effects.
 *
 * <ul>
 *   <li>{@link #blob} — a sphere-based volume whose surface is warped by {@link #lump}.</li>
 *   <li>{@link #torus} — a wobbling ring-shaped tube.</li>
 *   <li>{@link #groundRing} — an annulus that follows the ground.</li>
 *   <li>{@link #slice} / {@link #light} / {@link #sparks} — stream primitives.</li>
 *   <li>{@link #noise2} — smooth 2-D scalar noise.</li>
 * </ul>
 *
 * <p>Everything emits quads into a shared {@link VertexConsumer}.
 */
final class BorrowedFuseShapes {
	static final Vec3 UP = new Vec3(0.0, 1.0, 0.0);

	private BorrowedFuseShapes() {
	}

	/** Surface displacement for a polar/azimuth coordinate, animated by {@code t}; zero at the
	 *  poles and strongest at the equator. */
	static double lump(double polar, double az, double t, int seed) {
		double s1 = ArtsGeometry.hash(seed, 1) * 6.283;
		double s2 = ArtsGeometry.hash(seed, 2) * 6.283;
		// The sin(polar) factor makes the displacement vanish at the poles, so the pole vertices
		// stay together.
		return Math.sin(polar) * (0.55 * Math.sin(3.0 * az + 2.0 * polar + t * 0.9 + s1)
				+ 0.45 * Math.sin(5.0 * az - 3.0 * polar - t * 1.3 + s2));
	}

	/**
	 * A wavy ellipsoid. Surface = ellipsoid × (1 + {@code warp}·{@link #lump}); brighter toward
	 * the rim and faded close to the camera.
	 */
	static void blob(VertexConsumer v, Matrix4f m, Vec3 c, double rx, double ry, double rz,
			int lat, int lon, int rgb, double alpha, double uOff, double vOff, double t,
			int seed, double warp) {
		if (alpha <= 0.004 || rx <= 0.001 || ry <= 0.001 || rz <= 0.001) return;
		// The largest radius widens the near-camera fade for bigger blobs.
		double near = Math.max(rx, Math.max(ry, rz));
		for (int y = 0; y < lat; y++) {
			for (int x = 0; x < lon; x++) {
				corner(v, m, c, rx, ry, rz, x, y, lat, lon, rgb, alpha, uOff, vOff, t, seed, warp, near);
				corner(v, m, c, rx, ry, rz, x, y + 1, lat, lon, rgb, alpha, uOff, vOff, t, seed, warp, near);
				corner(v, m, c, rx, ry, rz, x + 1, y + 1, lat, lon, rgb, alpha, uOff, vOff, t, seed, warp, near);
				corner(v, m, c, rx, ry, rz, x + 1, y, lat, lon, rgb, alpha, uOff, vOff, t, seed, warp, near);
			}
		}
	}

	private static void corner(VertexConsumer v, Matrix4f m, Vec3 c, double rx, double ry, double rz,
			int x, int y, int lat, int lon, int rgb, double alpha, double uOff, double vOff,
			double t, int seed, double warp, double size) {
		double polar = Math.PI * y / lat;
		double az = Math.PI * 2.0 * x / lon;
		double sp = Math.sin(polar);
		double nx = sp * Math.cos(az);
		double ny = Math.cos(polar);
		double nz = sp * Math.sin(az);
		double w = 1.0 + warp * lump(polar, az, t, seed);
		double px = c.x + nx * rx * w;
		double py = c.y + ny * ry * w;
		double pz = c.z + nz * rz * w;
		double len = Math.sqrt(px * px + py * py + pz * pz);
		// Uses the undeformed sphere normal rather than the warped surface normal; positions are
		// camera-relative, so len is the camera distance.
		double facing = len < 1.0e-6 ? 0.0 : Math.abs((nx * px + ny * py + nz * pz) / len);
		double rim = 0.45 + 0.55 * Math.pow(1.0 - facing, 1.3);
		// The blob never drops below 5% opacity however close it is.
		double near = Math.clamp(len / (1.2 + size * 0.4), 0.05, 1.0);
		vert(v, m, px, py, pz, uOff + (double) x / lon * 2.0, vOff + (double) y / lat,
				rgb, alpha * rim * near);
	}

	static void vert(VertexConsumer v, Matrix4f m, double x, double y, double z,
			double u, double vv, int rgb, double alpha) {
		FireGeometry.vertex(v, m, x, y, z, (float) u, (float) vv, rgb,
				(int) Math.round(Math.clamp(alpha, 0.0, 1.0) * 255.0));
	}

	/**
	 * A wobbling torus. {@code major} is the ring radius, {@code minor} the tube radius; both
	 * are rippled by {@code warp}.
	 */
	static void torus(VertexConsumer v, Matrix4f m, Vec3 c, double major, double minor,
			int segments, int sides, int rgb, double alpha, double uOff, double t, int seed,
			double warp) {
		if (alpha <= 0.004 || major <= 0.001 || minor <= 0.001) return;
		// There are segments + 1 points, and the last angle equals the first, so the spine closes
		// on itself.
		ArrayList<Vec3> spine = new ArrayList<>(segments + 1);
		double s0 = ArtsGeometry.hash(seed, 3) * 6.283;
		for (int i = 0; i <= segments; i++) {
			double a = Math.PI * 2.0 * i / segments;
			double wob = 1.0 + warp * Math.sin(3.0 * a + t * 0.05 + s0);
			spine.add(c.add(Math.cos(a) * major * wob, warp * 0.3 * major * Math.sin(2.0 * a - t * 0.04 + s0),
					Math.sin(a) * major * wob));
		}
		double s1 = ArtsGeometry.hash(seed, 4) * 6.283;
		ArtsGeometry.tube(v, m, spine, sides,
				// Tube radius ripples along the ring.
				q -> minor * (1.0 + warp * 0.8 * Math.sin(q * Math.PI * 10.0 + t * 0.3 + s1)),
				q -> alpha, rgb, uOff, 4.0);
	}

	/** Annulus that hugs the ground: each sample re-probes the surface so the ring drapes over
	 *  relief; samples with no ground found are invisible. The texture repeats
	 *  {@code uRepeat} times around the circumference. */
	static void groundRing(VertexConsumer v, Matrix4f m, Vec3 camera, Vec3 worldCenter,
			double radius, double width, int segments, int rgb, double alpha, double uOff,
			double uRepeat, double lift) {
		if (alpha <= 0.004 || radius <= 0.05) return;
		double inner = Math.max(0.0, radius - width / 2.0);
		double outer = radius + width / 2.0;
		for (int i = 0; i < segments; i++) {
			double a0 = Math.PI * 2.0 * i / segments;
			double a1 = Math.PI * 2.0 * (i + 1) / segments;
			double u0 = uOff + (double) i / segments * uRepeat;
			double u1 = uOff + (double) (i + 1) / segments * uRepeat;
			ringCorner(v, m, camera, worldCenter, inner, a0, u0, 0.0, rgb, alpha, lift);
			ringCorner(v, m, camera, worldCenter, outer, a0, u0, 1.0, rgb, alpha, lift);
			ringCorner(v, m, camera, worldCenter, outer, a1, u1, 1.0, rgb, alpha, lift);
			ringCorner(v, m, camera, worldCenter, inner, a1, u1, 0.0, rgb, alpha, lift);
		}
	}

	private static void ringCorner(VertexConsumer v, Matrix4f m, Vec3 camera, Vec3 c, double r,
			double ang, double u, double vv, int rgb, double alpha, double lift) {
		double x = c.x + Math.cos(ang) * r;
		double z = c.z + Math.sin(ang) * r;
		// The probe starts half a block above the centre; ground returning the start height
		// unchanged means nothing was found.
		double probe = c.y + 0.5;
		double top = ArtsGeometry.ground(x, probe, z);
		boolean found = top != probe;
		double y = (found ? top : c.y) + lift;
		double px = x - camera.x;
		double py = y - camera.y;
		double pz = z - camera.z;
		double near = Math.clamp((Math.sqrt(px * px + py * py + pz * pz) - 0.8) / 2.5, 0.2, 1.0);
		// Samples with no ground get zero alpha instead of being dropped, so the quad count stays
		// fixed.
		vert(v, m, px, py, pz, u, vv, rgb, found ? alpha * near : 0.0);
	}

	/** Position at arc fraction {@code q} along a polyline. */
	static Vec3 along(List<Vec3> pts, double q) {
		int n = pts.size() - 1;
		// A single point returns that point; an empty list throws.
		if (n <= 0) return pts.get(0);
		double x = Math.clamp(q, 0.0, 1.0) * n;
		// The index is capped at n - 1 so q = 1 interpolates fully to the last point.
		int i = Math.min(n - 1, (int) Math.floor(x));
		return ArtsGeometry.lerp(pts.get(i), pts.get(i + 1), x - i);
	}

	/** Sub-polyline between arc fractions {@code from} and {@code to}. */
	static List<Vec3> slice(List<Vec3> pts, double from, double to) {
		ArrayList<Vec3> out = new ArrayList<>();
		int n = pts.size() - 1;
		if (n <= 0 || to - from < 1.0e-4) return out;
		out.add(along(pts, from));
		// Only the interior vertices strictly between the two fractions are added; the two ends
		// are interpolated.
		for (int i = (int) Math.floor(from * n) + 1; i < to * n; i++) {
			if (i <= n) out.add(pts.get(i));
		}
		out.add(along(pts, to));
		return out;
	}

	/**
	 * Camera-facing light sprite, faded close to the camera but never below {@code floor}.
	 */
	static void light(VertexConsumer v, Matrix4f m, Quaternionf cam, Vec3 at, double size,
			int rgb, double alpha, double floor) {
		double near = Math.max(floor, Math.clamp((at.length() - 0.6) / 1.8, 0.0, 1.0));
		if (alpha * near <= 0.004 || size <= 0.0) return;
		FireGeometry.billboard(v, m, at, cam, size, size, 0.0, 0, 1, rgb,
				(float) Math.min(1.0, alpha * near));
	}

	/**
	 * Small sparks thrown from {@code from} along seeded, looping ballistic paths, fading over
	 * each cycle.
	 */
	static void sparks(VertexConsumer v, Matrix4f m, Quaternionf cam, Vec3 from, double age,
			int seed, int count, double reach, double alpha, int rgb, double floor) {
		if (alpha <= 0.004) return;
		for (int j = 0; j < count; j++) {
			double period = 5.0 + 7.0 * ArtsGeometry.hash(seed, 40 + j);
			// A seeded phase offset spreads the sparks over their cycles; each spark has its own
			// period of 5 to 12.
			double ph = (age + ArtsGeometry.hash(seed, 41 + j) * period) / period;
			int cycle = (int) Math.floor(ph);
			double life = ph - cycle;
			// Each new cycle reseeds the direction and speed, so every relaunch follows a new
			// path.
			int k = seed + cycle * 131 + j * 17;
			double az = ArtsGeometry.hash(k, 1) * 6.283;
			double el = 0.15 + 1.1 * ArtsGeometry.hash(k, 2);
			double speed = reach * (0.45 + 0.55 * ArtsGeometry.hash(k, 3));
			double cx = Math.cos(az) * Math.cos(el);
			double cy = Math.sin(el);
			double cz = Math.sin(az) * Math.cos(el);
			// A ballistic arc in life: 0.7 * reach acts as gravity over the unit life.
			Vec3 p = from.add(cx * speed * life, cy * speed * life - 0.7 * reach * life * life,
					cz * speed * life);
			double fade = (1.0 - life) * (1.0 - life);
			light(v, m, cam, p, 0.025 + 0.03 * ArtsGeometry.hash(k, 4), rgb, alpha * fade, floor);
		}
	}

	/** Smooth 2-D value noise in the range -1..1. */
	static double noise2(double x, double z, int seed) {
		int ix = (int) Math.floor(x);
		int iz = (int) Math.floor(z);
		double fx = x - ix;
		double fz = z - iz;
		// Smoothstep weights give zero slope at the cell edges, so the noise has no creases.
		double sx = fx * fx * (3.0 - 2.0 * fx);
		double sz = fz * fz * (3.0 - 2.0 * fz);
		double a = corner(ix, iz, seed);
		double b = corner(ix + 1, iz, seed);
		double c = corner(ix, iz + 1, seed);
		double d = corner(ix + 1, iz + 1, seed);
		double top = a + (b - a) * sx;
		double bottom = c + (d - c) * sx;
		return (top + (bottom - top) * sz) * 2.0 - 1.0;
	}

	private static double corner(int x, int z, int seed) {
		// Lattice corners are hashed through a spatial hash of x and z mixed with the seed.
		return ArtsGeometry.hash(seed, x * 73856093 ^ z * 19349663);
	}

}
