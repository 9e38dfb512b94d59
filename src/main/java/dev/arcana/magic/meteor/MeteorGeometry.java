/*
 * Geometry helpers for meteor flight and hits. sweep treats the meteor as a sphere against a box:
 * it inflates the box by the radius and clips the segment. approach picks a spawn point above and
 * beside an anchor whose straight path down to the anchor passes only through loaded space. It
 * tries headings and then shorter distances, and throws a Refusal if nothing fits. arrives checks
 * that a contact lies on a segment, and earlierContact picks the nearer of two hits. Any
 * non-finite vector is rejected through finite.
 */
package dev.arcana.magic.meteor;

import dev.arcana.text.Refusal;

import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class MeteorGeometry {
	private MeteorGeometry() {}

	public static Optional<Vec3> sweep(AABB target, Vec3 from, Vec3 to, double radius) {
		// The radius must lie in (0, 10]. Any other radius, or any non-finite endpoint, reports no
		// contact.
		if (!Double.isFinite(radius) || radius <= 0.0 || radius > 10.0 || !finite(from) || !finite(to)) {
			return Optional.empty();
		}

		AABB expanded = target.inflate(radius);

		// A segment that starts inside the inflated box reports its start as the contact, without
		// relying on the segment crossing a face.
		return expanded.contains(from)
				? Optional.of(from)
				: expanded.clip(from, to);
	}

	/**
	 * Clamps each axis separately, so a point already inside the box is returned unchanged.
	 */
	public static Vec3 closest(AABB box, Vec3 point) {
		return new Vec3(
				Math.clamp(point.x, box.minX, box.maxX),
				Math.clamp(point.y, box.minY, box.maxY),
				Math.clamp(point.z, box.minZ, box.maxZ));
	}

	public static Vec3 approach(Vec3 anchor, Vec3 direction, double requestedDistance, double altitude, float size, Predicate<AABB> loaded) {
		// The shortest distance allowed is 8, or size + 2 for large meteors.
		double minimum = Math.max(8.0F, size + 2.0F);
		double distance = requestedDistance;

		// Try several headings around the direction, shortening the approach until the whole path is loaded.
		while (true) {
			// Headings are tried in this order: along the direction, directly behind it, ±30°,
			// ±150°, then the two sides at ±90°.
			for (double angle : new double[]{
					0.0, Math.PI, Math.PI / 6.0, -Math.PI / 6.0,
					5.0 * Math.PI / 6.0, 7.0 * Math.PI / 6.0,
					Math.PI / 2.0, -Math.PI / 2.0
			}) {
				// Rotates the direction about the vertical axis and ignores its y part.
				Vec3 side = new Vec3(
						direction.x * Math.cos(angle) - direction.z * Math.sin(angle),
						0.0,
						direction.x * Math.sin(angle) + direction.z * Math.cos(angle));

				// Height scales linearly with distance. Example: requested 110, altitude 45, size
				// 6 at distance 55 gives 3 + 42 * 0.5 = 24 above the anchor.
				Vec3 origin = anchor.add(side.scale(distance))
						.add(0.0, size * 0.5 + (altitude - size * 0.5) * distance / requestedDistance, 0.0);

				// About one sample every 8 blocks. The loop includes both endpoints.
				int samples = Math.max(1, (int) Math.ceil(origin.distanceTo(anchor) / 8.0));
				boolean clear = true;

				for (int index = 0; index <= samples; index++) {
					Vec3 point = origin.lerp(anchor, index / (double) samples);

					if (!loaded.test(new AABB(point, point).inflate(size * 0.5 + 2.0))) {
						clear = false;
						break;
					}
				}

				if (clear) {
					return origin;
				}
			}

			// The minimum distance is always tried once before giving up. Example with size 6:
			// 110, 55, 27.5, 13.75, then 8.
			if (distance <= minimum) {
				break;
			}

			distance = Math.max(minimum, distance * 0.5);
		}

		throw Refusal.of("arcana.meteor.refusal.unloaded");
	}

	public static boolean arrives(Vec3 start, Vec3 end, Vec3 contact) {
		if (!finite(start) || !finite(end) || !finite(contact)) {
			return false;
		}

		if (start.distanceToSqr(contact) < 1.0E-8) {
			return true;
		}

		Vec3 delta = end.subtract(start);

		if (delta.lengthSqr() < 1.0E-12) {
			return false;
		}

		// Projects the contact onto the segment. The small slack above 1 tolerates rounding at the
		// end point.
		double parameter = contact.subtract(start).dot(delta) / delta.lengthSqr();

		return parameter >= 0.0
				&& parameter <= 1.00000001
				&& start.add(delta.scale(parameter)).distanceToSqr(contact) < 1.0E-8;
	}

	public static boolean earlierContact(Vec3 start, Vec3 candidate, Vec3 candidatePoint, Vec3 current, Vec3 currentPoint) {
		if (!finite(start) || !finite(candidate) || !finite(candidatePoint)) {
			return false;
		}

		// With no current hit recorded, any finite candidate wins.
		if (current == null || currentPoint == null) {
			return true;
		}

		// Squared distances from the start: the candidate wins if it is nearer by more than 1e-7.
		double delta = start.distanceToSqr(candidate) - start.distanceToSqr(current);

		if (delta < -1.0E-7) {
			return true;
		}

		if (!(Math.abs(delta) <= 1.0E-7)) {
			return false;
		}

		// For a near tie, the hit whose position lies closer to its contact point wins.
		return candidate.distanceToSqr(candidatePoint) < current.distanceToSqr(currentPoint) - 1.0E-7;
	}

	public static boolean finite(Vec3 vector) {
		return vector != null && Double.isFinite(vector.x) && Double.isFinite(vector.y) && Double.isFinite(vector.z);
	}
}
