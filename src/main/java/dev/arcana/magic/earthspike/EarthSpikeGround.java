/*
 * Searches the terrain around a target point for exposed faces of source-tagged blocks and returns
 * up to five anchors just outside those faces. The public entry points wrap a server level in a
 * Terrain that reads only loaded chunks, and attach a per-position permission test. The core
 * search scans downward columns and casts rays outward from the target. Each block it touches goes
 * through a shared Search object that caches reads under a budget and records at most one anchor
 * per block. Selection then spreads anchors by azimuth, requires a clear line to the target, and
 * falls back to nearest-first picking and a closer second search.
 */
package dev.arcana.magic.earthspike;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Finds visible block faces around a target that may serve as Earth Spike sources.
 *
 * <p>The search combines vertical column scans with rays cast from the target. A read budget
 * bounds the number of block lookups.</p>
 */
public final class EarthSpikeGround {
	public static final TagKey<Block> SOURCES = TagKey.create(Registries.BLOCK,
			ResourceLocation.fromNamespaceAndPath("arcana", "earth_spike_sources"));
	/**
	 * Upper bound checked for both the search reach and the anchor spacing.
	 */
	public static final double MAX_REACH = 64.0;

	/**
	 * Distance from the chosen face to the anchor origin, so the origin lies in the open
	 * neighbouring cell.
	 */
	private static final double FACE_OFFSET = 0.03;
	/**
	 * Read budget used only by the close fallback search; the normal phases stop earlier.
	 */
	static final int MAX_READS = 32_768;

	private EarthSpikeGround() {
	}

	/**
	 * A source block together with the point just outside its chosen face, the face normal and
	 * the block state id.
	 */
	public record Anchor(BlockPos block, Vec3 origin, Vec3 normal, int blockState) {
	}

	/**
	 * Block access used by the search. The default intersection test uses the block's bounding box.
	 */
	interface Terrain {
		/**
		 * Returns null where the block cannot be read; the search treats such cells as blocking.
		 */
		BlockState state(BlockPos pos);

		/**
		 * Returns null when the block has nothing to collide with, and such a block cannot be an
		 * anchor.
		 */
		AABB shape(BlockPos pos, BlockState state);

		boolean allowed(BlockPos pos);

		/**
		 * Reports a hit when the segment starts inside the box or clips it.
		 */
		default boolean intersects(BlockPos pos, BlockState state, Vec3 from, Vec3 to) {
			AABB box = shape(pos, state);
			return box != null && (box.contains(from) || box.clip(from, to).isPresent());
		}
	}

	/**
	 * Finds sources for a player, seeding the search from the player's random source.
	 */
	public static List<Anchor> find(ServerPlayer player, Vec3 target, int count,
			double minReach, double maxReach, double minSpacing) {
		if (player == null) {
			throw new IllegalArgumentException("An Earth Spike source needs a caster");
		}
		// The seed comes from the player's own random source, so repeated casts give different
		// layouts.
		return find(player, target, count, minReach, maxReach, minSpacing, player.getRandom().nextLong());
	}

	/**
	 * Finds sources for a player with a caller-supplied seed; only blocks the player may interact
	 * with are accepted.
	 */
	public static List<Anchor> find(ServerPlayer player, Vec3 target, int count,
			double minReach, double maxReach, double minSpacing, long seed) {
		if (player == null) {
			throw new IllegalArgumentException("An Earth Spike source needs a caster");
		}
		// A position passes only if the player is not a spectator and both the level and the
		// player permit interaction there.
		return find(player.serverLevel(),
				pos -> !player.isSpectator()
						&& player.serverLevel().mayInteract(player, pos)
						&& player.mayInteract(player.serverLevel(), pos),
				target, count, minReach, maxReach, minSpacing, seed);
	}

	/** Variant for mobs; every position is allowed. */
	public static List<Anchor> find(Mob mob, Vec3 target, int count, double minReach,
			double maxReach, double minSpacing, long seed) {
		// The search needs a server level, so a mob on a client level is rejected like a missing
		// caster.
		if (mob == null || !(mob.level() instanceof ServerLevel level)) {
			throw new IllegalArgumentException("An Earth Spike source needs a caster");
		}
		return find(level, pos -> Boolean.TRUE, target, count, minReach, maxReach, minSpacing, seed);
	}

	private static List<Anchor> find(ServerLevel level, Predicate<BlockPos> allowed, Vec3 target,
			int count, double minReach, double maxReach, double minSpacing, long seed) {
		// A position outside the world border or in a chunk that is not loaded reads as null. A
		// position outside build height reads as air.
		Terrain terrain = new Terrain() {
			// Shape lookups read only loaded chunks; missing blocks count as air.
			private final BlockGetter safe = new BlockGetter() {
				@Override
				public BlockEntity getBlockEntity(BlockPos pos) {
					return null;
				}

				@Override
				public BlockState getBlockState(BlockPos pos) {
					BlockState found = state(pos);
					return found == null ? Blocks.AIR.defaultBlockState() : found;
				}

				@Override
				public FluidState getFluidState(BlockPos pos) {
					return getBlockState(pos).getFluidState();
				}

				@Override
				public int getHeight() {
					return level.getHeight();
				}

				@Override
				public int getMinBuildHeight() {
					return level.getMinBuildHeight();
				}
			};

			@Override
			public BlockState state(BlockPos pos) {
				if (!level.getWorldBorder().isWithinBounds(pos)) {
					return null;
				}
				// getChunkNow does not load or generate chunks, so the search cannot force chunk
				// loading.
				LevelChunk chunk = level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
				if (chunk == null) {
					return null;
				}
				return level.isOutsideBuildHeight(pos) ? Blocks.AIR.defaultBlockState() : chunk.getBlockState(pos);
			}

			@Override
			public AABB shape(BlockPos pos, BlockState state) {
				// The safe getter maps unreadable neighbours to air, so shape lookups that consult
				// neighbours stay within loaded chunks.
				VoxelShape shape = state.getCollisionShape(safe, pos);
				return shape.isEmpty() ? null : shape.bounds().move(pos);
			}

			@Override
			public boolean intersects(BlockPos pos, BlockState state, Vec3 from, Vec3 to) {
				// Clips the exact collision shape instead of its bounding box, so stairs or slabs
				// block only where they are solid.
				return state.getCollisionShape(safe, pos).clip(from, to, pos) != null;
			}

			@Override
			public boolean allowed(BlockPos pos) {
				return allowed.test(pos);
			}
		};
		return find(terrain, target, count, minReach, maxReach, minSpacing, seed);
	}

	/** Whether the state may serve as an Earth Spike source block. */
	public static boolean accepts(BlockState state) {
		// Besides the tag, fluid-logged blocks and a fixed set of hard blocks are excluded even if
		// tagged.
		return state != null && state.is(EarthSpikeGround.SOURCES) && !state.isAir()
				&& state.getFluidState().isEmpty()
				&& !state.is(Blocks.BEDROCK) && !state.is(Blocks.ANCIENT_DEBRIS)
				&& !state.is(Blocks.OBSIDIAN) && !state.is(Blocks.CRYING_OBSIDIAN);
	}

	// Picks up to count anchors spread by azimuth around the target, falling back to any visible
	// anchors and finally to a closer search when too few are found.
	static List<Anchor> find(Terrain terrain, Vec3 target, int count,
			double minReach, double reach, double spacing, long seed) {
		// Limits: one to five anchors, reach in [1, 64], minReach in [1, reach), spacing in [0.5,
		// 64], and finite target coordinates.
		if (terrain == null || target == null || !finite(target.x) || !finite(target.y) || !finite(target.z)
				|| count < 1 || count > 5 || !Double.isFinite(reach) || reach < 1 || reach > MAX_REACH
				|| !Double.isFinite(minReach) || minReach < 1 || minReach >= reach
				|| !Double.isFinite(spacing) || spacing < 0.5 || spacing > MAX_REACH) {
			throw new IllegalArgumentException("Invalid Earth Spike source search");
		}
		// Every random choice comes from this seed, so the same seed and terrain give the same
		// result.
		Random random = new Random(seed);
		Search search = new Search(terrain, target, minReach, reach);
		double rotation = random.nextDouble() * Math.PI * 2.0;
		for (int i = 0; i < 160; i++) {
			// Successive columns step by the golden angle, π(3−√5), which spreads 160 directions
			// evenly without repeating.
			double angle = rotation + i * Math.PI * (3.0 - Math.sqrt(5.0));
			// Keeps column radii between 12% and 88% of the way from minReach to reach; with
			// minReach 4 and reach 24 that is 6.4 to 21.6.
			double radius = minReach + (reach - minReach) * (0.12 + 0.76 * random.nextDouble());
			int x = (int) Math.floor(target.x + Math.cos(angle) * radius);
			int z = (int) Math.floor(target.z + Math.sin(angle) * radius);
			search.column(x, z);
		}
		for (int i = 0; i < 160; i++) {
			double angle = rotation + i * Math.PI * (3.0 - Math.sqrt(5.0));
			// Ray elevation spans y in [−0.75, 0.75), and x and z are scaled so the direction
			// stays a unit vector.
			double y = (random.nextDouble() - 0.5) * 1.5;
			double horizontal = Math.sqrt(1.0 - y * y);
			search.ray(new Vec3(Math.cos(angle) * horizontal, y, Math.sin(angle) * horizontal));
		}
		// Visibility checks during selection may read a few more blocks.
		search.readLimit = 26_000;
		// By this point the read limit has risen from 20,000 to 26,000. Visibility checks then get
		// roughly 6,000 extra reads beyond what the scans could use.
		ArrayList<Anchor> chosen = new ArrayList<>();
		// Each requested anchor owns one equal slice of the circle around the target.
		double sector = Math.PI * 2.0 / count;
		for (int i = 0; i < count; i++) {
			// The aim point for this sector is jittered by up to ±15% of the sector width.
			double angle = rotation + i * sector + (random.nextDouble() - 0.5) * sector * 0.30;
			double radius = minReach + (reach - minReach) * (0.15 + 0.70 * random.nextDouble());
			ArrayList<Anchor> ordered = new ArrayList<>(search.anchors.values());
			// Lower score is better. With reach 20, an anchor 0.1 rad off the aim, 2 blocks off
			// the aim radius, on a side face scores 0.1·20 + 2·0.35 + 1 = 3.7; ties break on block
			// position.
			ordered.sort(Comparator
					.comparingDouble((Anchor anchor) -> angularDistance(azimuth(anchor.origin, target), angle) * reach
							+ Math.abs(anchor.origin.subtract(target).horizontalDistance() - radius) * 0.35
							+ (anchor.normal.y > 0.9 ? 0 : 1))
					.thenComparingLong(anchor -> anchor.block.asLong()));
			for (Anchor candidate : ordered) {
				// Rejects a block already chosen, any origin closer than spacing, and any azimuth
				// within 30% of a sector of an earlier pick.
				if (chosen.stream().anyMatch(other -> other.block.equals(candidate.block)
						|| other.origin.distanceToSqr(candidate.origin) < spacing * spacing
						|| angularDistance(azimuth(other.origin, target), azimuth(candidate.origin, target))
						< sector * 0.30)) {
					continue;
				}
				// The first candidate in score order that passes and has a clear line to the
				// target wins; a sector can end with none.
				if (search.visible(candidate.origin)) {
					chosen.add(candidate);
					break;
				}
			}
		}
		// The fallback drops the azimuth separation but still enforces distinct blocks, spacing
		// and visibility.
		if (chosen.size() < count) {
			// Drop the per-sector separation and take the nearest remaining visible anchors.
			appendAvailable(search, chosen, count, spacing);
		}
		if (chosen.size() < count) {
			// Search again close to the target with a larger read budget.
			search.minimum = 2.0;
			// The read cache persists, so cells read earlier do not count again against the larger
			// budget.
			search.readLimit = MAX_READS;
			// Rays now start 2 blocks out, and elevations cycle through seven fixed steps from
			// −0.72 to 0.72.
			for (int i = 0; i < 96; i++) {
				double angle = rotation + i * Math.PI * (3.0 - Math.sqrt(5.0));
				double vertical = ((i % 7) - 3) * 0.24;
				double horizontal = Math.sqrt(1.0 - vertical * vertical);
				search.ray(new Vec3(Math.cos(angle) * horizontal, vertical, Math.sin(angle) * horizontal));
			}
			for (int i = 0; i < 48; i++) {
				double angle = rotation + i * Math.PI * (3.0 - Math.sqrt(5.0));
				// Column radii step from 2 toward min(minReach, 16) in twelve even increments,
				// covering ground inside the original inner radius.
				double radius = 2.0 + (Math.min(minReach, 16.0) - 2.0) * (i % 12) / 11.0;
				search.column((int) Math.floor(target.x + Math.cos(angle) * radius),
						(int) Math.floor(target.z + Math.sin(angle) * radius));
			}
			appendAvailable(search, chosen, count, spacing);
		}
		// The result can hold fewer than count anchors, or none, when the terrain offers too few
		// visible faces.
		return List.copyOf(chosen);
	}

	/**
	 * Adds visible, well-spaced anchors in order of distance from the target until count is
	 * reached.
	 */
	private static void appendAvailable(Search search, List<Anchor> chosen, int count,
			double spacing) {
		ArrayList<Anchor> ordered = new ArrayList<>(search.anchors.values());
		ordered.sort(Comparator.comparingDouble((Anchor anchor)
				-> anchor.origin.distanceToSqr(search.target)).thenComparingLong(anchor -> anchor.block.asLong()));
		for (Anchor candidate : ordered) {
			if (chosen.size() >= count) {
				break;
			}
			// Distinctness and spacing are checked first, so the costlier visibility trace runs
			// only for otherwise acceptable candidates.
			if (chosen.stream().anyMatch(other -> other.block.equals(candidate.block)
					|| other.origin.distanceToSqr(candidate.origin) < spacing * spacing)
					|| !search.visible(candidate.origin)) {
				continue;
			}
			chosen.add(candidate);
		}
	}

	/**
	 * Angle in the XZ plane in (−π, π], measured from +X toward +Z.
	 */
	static double azimuth(Vec3 source, Vec3 target) {
		return Math.atan2(source.z - target.z, source.x - target.x);
	}

	/**
	 * Wraps the difference into [0, π]; for 3.0 and −3.0 the raw gap of 6.0 becomes 0.283.
	 */
	static double angularDistance(double a, double b) {
		return Math.abs(Math.atan2(Math.sin(a - b), Math.cos(a - b)));
	}

	/**
	 * Also caps magnitude at 30,000,000, so distances computed from the target stay bounded.
	 */
	private static boolean finite(double coordinate) {
		return Double.isFinite(coordinate) && Math.abs(coordinate) <= 30_000_000.0;
	}

	/**
	 * Mutable state shared by one search run: read cache, anchors found and blocks already
	 * inspected.
	 */
	private static final class Search {
		final Terrain terrain;
		final Vec3 target;
		double minimum;
		final double reach;
		/**
		 * Caches null results too, so an unreadable block is looked up only once.
		 */
		final Map<BlockPos, BlockState> cells = new HashMap<>();
		/**
		 * Insertion order keeps iteration deterministic before the explicit sorts.
		 */
		final Map<BlockPos, Anchor> anchors = new LinkedHashMap<>();
		/**
		 * Stops a block from being inspected twice when columns and rays overlap.
		 */
		final Set<BlockPos> examined = new HashSet<>();
		int readLimit = 20_000;

		Search(Terrain terrain, Vec3 target, double minimum, double reach) {
			this.terrain = terrain;
			this.target = target;
			this.minimum = minimum;
			this.reach = reach;
		}

		/**
		 * Once the cache holds readLimit entries, every uncached block reads as null without being
		 * stored.
		 */
		BlockState read(BlockPos pos) {
			if (cells.containsKey(pos)) {
				return cells.get(pos);
			}
			if (cells.size() >= readLimit) {
				return null;
			}
			BlockPos key = pos.immutable();
			BlockState state = terrain.state(key);
			cells.put(key, state);
			return state;
		}

		/**
		 * Scans one column downward from the target's height, as deep as the reach sphere allows
		 * at this horizontal distance.
		 */
		void column(int x, int z) {
			double horizontal = Math.hypot(x + 0.5 - target.x, z + 0.5 - target.z);
			// At horizontal distance 3 with reach 5 the column reaches 4 blocks, plus one more,
			// below the target.
			double depth = Math.sqrt(Math.max(0.0, reach * reach - horizontal * horizontal));
			for (int y = (int) Math.floor(target.y); y >= Math.floor(target.y - depth - 1.0); y--) {
				BlockPos pos = new BlockPos(x, y, z);
				inspect(pos);
				Anchor found = anchors.get(pos);
				// An upward-facing anchor means the ground surface was found, so lower blocks in
				// this column are skipped.
				if (found != null && found.normal.y > 0.99) {
					return;
				}
			}
		}

		/**
		 * Samples every 0.75 blocks from minimum to reach + 0.5, so thin walls may be stepped
		 * over.
		 */
		void ray(Vec3 direction) {
			// Samples the ray from the target at fixed steps.
			for (double length = minimum; length <= reach + 0.5; length += 0.75) {
				inspect(BlockPos.containing(target.add(direction.scale(length))));
			}
		}

		/**
		 * Walks every block cell on the segment from origin to target. Any unreadable cell or
		 * collision on the way makes the origin not visible.
		 */
		boolean visible(Vec3 origin) {
			return BlockGetter.traverseBlocks(origin, target, this, (search, pos) -> {
				BlockState state = search.read(pos);
				return state == null || search.terrain.intersects(pos, state, origin, search.target)
						? Boolean.FALSE : null;
			}, search -> Boolean.TRUE);
		}

		void inspect(BlockPos pos) {
			// The extra block of margin lets blocks whose centres sit just past the reach still
			// offer a face inside it.
			if (pos.distToCenterSqr(target) > (reach + 1.0) * (reach + 1.0) || !examined.add(pos.immutable())) {
				return;
			}
			BlockState state = read(pos);
			// The permission check runs only after the block qualifies, so the predicate is called
			// for fewer positions.
			if (!accepts(state) || !terrain.allowed(pos)) {
				return;
			}
			AABB box = terrain.shape(pos, state);
			if (box == null) {
				return;
			}
			Anchor best = null;
			// Each face is tried at the point of the box closest to the target, projected onto
			// that face.
			for (Direction face : Direction.values()) {
				Vec3 normal = new Vec3(face.getStepX(), face.getStepY(), face.getStepZ());
				Vec3 point = new Vec3(
						Math.clamp(target.x, box.minX + 0.001, box.maxX - 0.001),
						Math.clamp(target.y, box.minY + 0.001, box.maxY - 0.001),
						Math.clamp(target.z, box.minZ + 0.001, box.maxZ - 0.001));
				point = switch (face) {
					case DOWN -> new Vec3(point.x, box.minY, point.z);
					case UP -> new Vec3(point.x, box.maxY, point.z);
					case NORTH -> new Vec3(point.x, point.y, box.minZ);
					case SOUTH -> new Vec3(point.x, point.y, box.maxZ);
					case WEST -> new Vec3(box.minX, point.y, point.z);
					case EAST -> new Vec3(box.maxX, point.y, point.z);
				};
				// Faces whose outward normal points away from the target are skipped.
				if (target.subtract(point).dot(normal) < -0.001) {
					continue;
				}
				// The neighbour across the face must be readable, fluid-free and without
				// collision, so the origin sits in open space.
				BlockState outside = read(pos.relative(face));
				if (outside == null || !outside.getFluidState().isEmpty()
						|| terrain.shape(pos.relative(face), outside) != null) {
					continue;
				}
				Vec3 origin = point.add(normal.scale(FACE_OFFSET));
				// For a full cube at the origin and target (5.5, 3, 0.5), the up origin (0.999,
				// 1.03, 0.5) is 24.14 squared away. The east origin (1.03, 0.999, 0.5) is 23.99
				// away, so east wins if its neighbour is open.
				if (target.subtract(origin).dot(normal) <= 1.0e-4
						|| origin.distanceToSqr(target) > reach * reach
						|| origin.subtract(target).horizontalDistanceSqr() < minimum * minimum) {
					continue;
				}
				Anchor anchor = new Anchor(pos.immutable(), origin, normal, Block.getId(state));
				if (best == null || origin.distanceToSqr(target) < best.origin.distanceToSqr(target)) {
					best = anchor;
				}
			}
			if (best != null) {
				// Blocks with no usable face are still marked examined, so they are not
				// reconsidered by later scans.
				anchors.put(pos.immutable(), best);
			}
		}
	}
}
