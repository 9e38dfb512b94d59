package dev.arcana.magic.arts.intermediate;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Finds the block faces around a body: the nearest face beside or above it ({@link #near}), walls
 * sensed by rays around a point ({@link #walls}, {@link #distinct}), and line-of-sight checks.
 */
public final class GaleReboundSurface {
	/** A sensed face: surface point, outward normal, distance, block, and whether it lies above. */
	public record Contact(Vec3 point, Vec3 normal, double gap, BlockPos block, boolean ceiling) {
	}

	/**
	 * UP comes last, so on a tie the side face is kept, because near needs a strictly smaller gap
	 * to replace one.
	 */
	private static final Direction[] SIDES = { Direction.EAST, Direction.WEST, Direction.SOUTH, Direction.NORTH, Direction.UP };

	/** Ray directions per row in {@link #walls}. */
	static final int BEARINGS = 16;

	private GaleReboundSurface() {
	}

	/**
	 * The nearest face within {@code reach} on the four horizontal sides of {@code box} or above it.
	 * {@link Contact#gap} is 0 when the body already overlaps the solid.
	 */
	@Nullable
	public static Contact near(Level level, @Nullable Entity body, AABB box, double reach) {
		Contact best = null;
		for (Direction side : SIDES) {
			Contact c = side(level, body, box, side, reach);
			// A new face must be nearer by more than 1.0e-4 to win, so an earlier side in SIDES
			// keeps ties.
			if (c != null && (best == null || c.gap() < best.gap() - 1.0e-4)) {
				best = c;
			}
		}
		return best;
	}

	@Nullable
	private static Contact side(Level level, @Nullable Entity body, AABB box, Direction side, double reach) {
		// Side probes start a little above the bottom of the box so the floor is not read as a wall.
		double lift = Math.min(0.30, box.getYsize() * 0.16);
		AABB region = switch (side) {
			case EAST -> new AABB(box.maxX, box.minY + lift, box.minZ, box.maxX + reach, box.maxY, box.maxZ);
			case WEST -> new AABB(box.minX - reach, box.minY + lift, box.minZ, box.minX, box.maxY, box.maxZ);
			case SOUTH -> new AABB(box.minX, box.minY + lift, box.maxZ, box.maxX, box.maxY, box.maxZ + reach);
			case NORTH -> new AABB(box.minX, box.minY + lift, box.minZ - reach, box.maxX, box.maxY, box.minZ);
			default -> new AABB(box.minX, box.maxY, box.minZ, box.maxX, box.maxY + reach, box.maxZ);
		};
		double bestGap = Double.MAX_VALUE;
		AABB hit = null;
		// Caps the number of shapes examined per probe.
		int shapes = 0;
		for (VoxelShape shape : level.getBlockCollisions(body, region)) {
			// Stops after 24 shapes, so in dense geometry the nearest face may be missed.
			if (++shapes > 24) {
				break;
			}
			for (AABB a : shape.toAabbs()) {
				if (!a.intersects(region)) {
					continue;
				}
				double gap = switch (side) {
					case EAST -> a.minX - box.maxX;
					case WEST -> box.minX - a.maxX;
					case SOUTH -> a.minZ - box.maxZ;
					case NORTH -> box.minZ - a.maxZ;
					default -> a.minY - box.maxY;
				};
				// Overlapping solids give a negative gap, which is clamped to 0.
				gap = Math.max(0.0, gap);
				if (gap < bestGap) {
					bestGap = gap;
					hit = a;
				}
			}
		}
		if (hit == null || bestGap > reach) {
			return null;
		}
		Vec3 normal = Vec3.atLowerCornerOf(side.getOpposite().getNormal());
		// The contact point lies on the hit face, as close to the body's centre as the overlap allows.
		AABB overlap = hit.intersect(region);
		Vec3 c = box.getCenter();
		double x = Math.clamp(c.x, overlap.minX, overlap.maxX);
		double y = Math.clamp(c.y, overlap.minY, overlap.maxY);
		double z = Math.clamp(c.z, overlap.minZ, overlap.maxZ);
		switch (side) {
			case EAST -> x = hit.minX;
			case WEST -> x = hit.maxX;
			case SOUTH -> z = hit.minZ;
			case NORTH -> z = hit.maxZ;
			default -> y = hit.minY;
		}
		Vec3 point = new Vec3(x, y, z);
		// The block is taken slightly behind the face, against the normal, so a point lying
		// exactly on a block boundary resolves to the solid block.
		return new Contact(point, normal, bestGap, BlockPos.containing(point.subtract(normal.scale(0.05))), side == Direction.UP);
	}

	/**
	 * Casts rays around {@code from} (one level row, or three pitched rows when {@code rows}) and
	 * returns the side faces hit, nearest first.
	 */
	public static List<Contact> walls(Level level, Entity body, Vec3 from, double reach, boolean rows, double twist) {
		ArrayList<Contact> out = new ArrayList<>();
		double[] pitches = rows ? new double[] { 0.0, -0.35, 0.35 } : new double[] { 0.0 };
		for (double pitch : pitches) {
			double cp = Math.cos(pitch);
			double sp = Math.sin(pitch);
			for (int i = 0; i < BEARINGS; i++) {
				// The twist turns the whole fan of rays; the ring passes a value derived from the
				// entity id, so each body samples different bearings.
				double a = twist + i * Math.PI * 2.0 / BEARINGS;
				Vec3 to = from.add(Math.cos(a) * cp * reach, sp * reach, Math.sin(a) * cp * reach);
				// Rays ending in unloaded chunks are skipped.
				if (!level.isLoaded(BlockPos.containing(to))) {
					continue;
				}
				BlockHitResult h = level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, body));
				// Floor and ceiling hits are dropped; only side faces count as walls.
				if (h.getType() != HitResult.Type.BLOCK || h.getDirection().getAxis() == Direction.Axis.Y) {
					continue;
				}
				double gap = h.getLocation().distanceTo(from);
				Vec3 normal = Vec3.atLowerCornerOf(h.getDirection().getNormal());
				out.add(new Contact(h.getLocation(), normal, gap, h.getBlockPos(), false));
			}
		}
		out.sort(Comparator.comparingDouble(Contact::gap));
		return out;
	}

	/**
	 * The first {@code cap} contacts of {@code walls}, at most one per block and facing.
	 */
	public static List<Contact> distinct(List<Contact> walls, int cap) {
		ArrayList<Contact> out = new ArrayList<>(Math.min(cap, walls.size()));
		HashSet<Long> seen = new HashSet<>();
		for (Contact wall : walls) {
			// The key mixes the packed position with the facing ordinal, so one block can supply a
			// contact for each distinct face.
			long key = wall.block().asLong() * 31L + Direction.getNearest(
					wall.normal().x, wall.normal().y, wall.normal().z).ordinal();
			if (!seen.add(key)) {
				continue;
			}
			out.add(wall);
			if (out.size() >= cap) {
				break;
			}
		}
		return out;
	}

	/** True when no block collider lies between {@code from} and {@code to}. */
	public static boolean clear(Level level, Entity body, Vec3 from, Vec3 to) {
		return level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, body)).getType()
				== HitResult.Type.MISS;
	}

	/**
	 * The target's box centre, raised to at least half the caster's height above the target's feet.
	 */
	public static Vec3 kneeAim(Entity caster, Entity target) {
		Vec3 c = target.getBoundingBox().getCenter();
		// The 0.05 lifts the aim just above the half-height line.
		return new Vec3(c.x, Math.max(c.y, target.getBoundingBox().minY + caster.getBbHeight() * 0.5 + 0.05), c.z);
	}
}
