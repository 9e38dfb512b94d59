/*
 * Provides the stateless geometry used by King spells: smoothing, a seeded hash to [0,1),
 * horizontal and sideways direction vectors, point-to-segment distance, polyline sampling and
 * detours, crack and wave positions, and a test for a dome-shaped volume. The path methods build
 * on each other: bend samples and pushes points, then resamples its result through along, and it
 * uses right when a sample sits exactly on a safe point. The dome test inside and the segment
 * crossing search boundary share one shape: height above the center divided by 0.72, and a floor
 * six blocks below the center.
 */
package dev.arcana.magic.king;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.Vec3;

/** Pure geometry helpers for the King spells. */
public final class KingShapes {
	public static double smooth(double value) {
		// Clamps to [0,1], then returns 3v²−2v³, which starts and ends flat; for example 0.25
		// gives 0.0625 × 2.5 = 0.15625, and 0.5 gives 0.5.
		value = Math.clamp(value, 0D, 1D);
		return value * value * (3D - 2D * value);
	}

	public static double random(long seed) {
		long value = seed;
		value ^= value >>> 30;
		value *= 0xbf58476d1ce4e5b9L;
		value ^= value >>> 27;
		value *= 0x94d049bb133111ebL;
		value ^= value >>> 31;
		// After the shift and multiply mixing, the top 53 bits are scaled by 2^-53, so the result
		// always lies in [0,1).
		return (value >>> 11) * (1D / (1L << 53));
	}

	public static Vec3 flat(Vec3 value) {
		value = value.multiply(1D, 0D, 1D);
		// Drops the vertical part; if what is left has squared length under 0.001, as with a
		// straight up or down look, it falls back to +Z.
		return value.lengthSqr() < 1.0E-3D ? new Vec3(0D, 0D, 1D) : value.normalize();
	}

	public static Vec3 right(Vec3 forward) {
		Vec3 value = forward.cross(new Vec3(0D, 1D, 0D));
		// Crossing with world up gives a horizontal sideways vector; a vertical or zero forward
		// falls back to +X.
		return value.lengthSqr() < 1.0E-3D ? new Vec3(1D, 0D, 0D) : value.normalize();
	}

	/** Distance from a point to the closest point of a segment. */
	public static double distance(Vec3 point, Vec3 start, Vec3 end) {
		Vec3 segment = end.subtract(start);
		double squared = segment.lengthSqr();
		// Projects onto the segment and clamps the fraction to [0,1]; a segment of near-zero
		// length is treated as its start point.
		double progress = squared < 1.0E-8D ? 0D : Math.clamp(point.subtract(start).dot(segment) / squared, 0D, 1D);
		return point.distanceTo(start.add(segment.scale(progress)));
	}

	public static Vec3 along(List<Vec3> path, double progress) {
		if (path.isEmpty()) return Vec3.ZERO;
		if (path.size() == 1) return path.getFirst();
		// Spreads progress evenly over the segments, not by length: with 3 points, 0.75 gives
		// exact 1.5, which is halfway from point 1 to point 2.
		double exact = Math.clamp(progress, 0D, 1D) * (path.size() - 1);
		// The cap at size−2 keeps index+1 in range when progress is 1, where the lerp fraction
		// becomes 1 and returns the last point.
		int index = Math.min(path.size() - 2, (int)exact);
		return path.get(index).lerp(path.get(index + 1), exact - index);
	}

	public static List<Vec3> bend(List<Vec3> path, List<Vec3> safe, double clearance) {
		List<Vec3> raw = new ArrayList<>();
		for (int part = 1; part < path.size(); part++) {
			Vec3 start = path.get(part - 1);
			Vec3 end = path.get(part);
			// About one sample every 2 blocks, clamped to 2..48 steps; a 10-block segment gives
			// ceil(5) = 5 steps and 6 samples.
			int steps = Math.clamp((int)Math.ceil(start.distanceTo(end) / 2D), 2, 48);
			for (int step = 0; step <= steps; step++) {
				// Step 0 of each later segment is the previous segment's last point, so it is
				// skipped to avoid duplicates.
				if (step == 0 && part > 1) continue;
				Vec3 exact = start.lerp(end, step / (double)steps);
				// Three passes are made because pushing a sample out of one safe point's zone can
				// move it into another's.
				for (int pass = 0; pass < 3; pass++) {
					for (Vec3 ally : safe) {
						Vec3 delta = exact.subtract(ally);
						double distance = delta.length();
						if (distance < clearance + 0.4D) {
							// A sample sitting on a safe point has no direction to push along, so
							// it is pushed sideways from the segment and slightly upward.
							Vec3 away = distance < 0.01D ? right(end.subtract(start)).add(0D, 0.3D, 0D).normalize()
								: delta.scale(1D / distance);
							exact = ally.add(away.scale(clearance + 0.4D));
						}
					}
				}
				raw.add(exact);
			}
		}
		// Longer results are resampled evenly through along to exactly 250 points, which keeps the
		// first and last points.
		if (raw.size() <= 250) return raw;
		List<Vec3> bounded = new ArrayList<>();
		for (int index = 0; index < 250; index++) bounded.add(along(raw, index / 249D));
		return bounded;
	}

	public static Vec3 fault(Vec3 center, double radius, long seed, int branch, double progress) {
		double distance = radius * progress;
		// Branches sit 30° apart (branch 3 points along +Z). The seed adds up to 0.45 rad of fixed
		// offset, and the sine adds ±0.025 rad of wobble that changes with distance.
		double angle = branch * Math.PI / 6D + random(seed) * 0.45D
			+ Math.sin(distance * 0.19D + seed % 31L) * 0.025D;
		return center.add(Math.cos(angle) * distance, 0D, Math.sin(angle) * distance);
	}

	public static Vec3 wave(Vec3 center, Vec3 travel, double radius, double age, int life, int tier, int mastery) {
		double open = smooth(age / 24D);
		// Below tier 2 the wave stays still until age 20, then moves straight along travel at 0.38
		// + 0.023 × mastery blocks per unit of age; mastery 10 gives 0.61.
		if (tier < 2) return center.add(travel.scale(Math.max(0D, age - 20D) * (0.38D + mastery * 0.023D)));
		// From age 24 the angle covers 4π, which is two full turns, over life − 60 units of age;
		// the max(1, …) guards against a zero or negative divisor.
		double spiral = (age - 24D) * Math.PI * 4D / Math.max(1, life - 60);
		// The circle radius of 1.5 × radius eases in over the first 24 units of age and eases back
		// to zero over the last 30.
		double pinch = 1D - smooth((age - (life - 30)) / 30D);
		return center.add(Math.cos(spiral) * radius * 1.5D * open * pinch, 0D,
			Math.sin(spiral) * radius * 1.5D * open * pinch);
	}

	public static Vec3 waveDirection(Vec3 travel, double age, int life, int tier) {
		if (tier < 2) return travel;
		double spiral = (age - 24D) * Math.PI * 4D / Math.max(1, life - 60);
		// Gives the horizontal tangent of the circle that wave traces at the same angle, so it
		// points along the direction of motion.
		return new Vec3(-Math.sin(spiral), 0D, Math.cos(spiral));
	}

	/** Dome volume: the height above the center is scaled by 0.72, with a floor six blocks below it. */
	public static boolean inside(Vec3 position, Vec3 center, double radius) {
		Vec3 relative = position.subtract(center);
		// Points below the center but above the floor add nothing for height, so that band is a
		// plain cylinder of the given radius.
		if (relative.y < -6D) return false;
		return relative.x * relative.x + relative.z * relative.z
			+ Math.pow(Math.max(0D, relative.y) / 0.72D, 2D) <= radius * radius;
	}

	/**
	 * Returns the first point where start→end crosses the dome's surface, its cylindrical wall
	 * between floor and center, or its floor disc, taking the smallest segment fraction t in
	 * [0,1]; it returns null when there is no crossing.
	 */
	public static Vec3 boundary(Vec3 start, Vec3 end, Vec3 center, double radius) {
		Vec3 relative = start.subtract(center);
		Vec3 travel = end.subtract(start);
		double nearest = Double.POSITIVE_INFINITY;
		for (boolean dome : new boolean[] { true, false }) {
			// The dome pass solves |centered + t·moving|² = r² in the space where height is scaled
			// by 1/0.72. The wall pass drops height, so it tests an infinite cylinder and then
			// filters by y.
			Vec3 centered = dome ? relative.multiply(1D, 1D / 0.72D, 1D)
				: relative.multiply(1D, 0D, 1D);
			Vec3 moving = dome ? travel.multiply(1D, 1D / 0.72D, 1D)
				: travel.multiply(1D, 0D, 1D);
			double a = moving.lengthSqr();
			double b = 2D * centered.dot(moving);
			double c = centered.lengthSqr() - radius * radius;
			double disc = b * b - 4D * a * c;
			// Skips a pass when there is almost no movement in that space, such as vertical travel
			// in the wall pass, or when there are no real roots.
			if (a < 1.0E-9D || disc < 0D) continue;
			for (double value : new double[] { (-b - Math.sqrt(disc)) / (2D * a),
				(-b + Math.sqrt(disc)) / (2D * a) }) {
				if (value < 0D || value > 1D) continue;
				double y = relative.y + travel.y * value;
				if (dome ? y >= 0D : y >= -6D && y <= 0D) nearest = Math.min(nearest, value);
			}
		}
		// The floor disc at y = −6 is checked separately, because neither quadric covers it.
		if (Math.abs(travel.y) > 1.0E-9D) {
			double value = (-6D - relative.y) / travel.y;
			if (value >= 0D && value <= 1D) {
				Vec3 ground = relative.add(travel.scale(value));
				if (ground.x * ground.x + ground.z * ground.z <= radius * radius) nearest = Math.min(nearest, value);
			}
		}
		return Double.isFinite(nearest) ? start.add(travel.scale(nearest)) : null;
	}

	private KingShapes() {}
}
