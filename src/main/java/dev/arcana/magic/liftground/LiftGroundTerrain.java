/*
 * Plans, removes and puts back chunks of natural ground, and sweeps a moving box through the
 * world, breaking what it hits. find picks one Plan per required chunk by trying random columns
 * around the player; collect and connected shape each chunk, and clearLift checks the space above
 * it. extract turns the planned blocks to air under a claim UUID recorded in CLAIMS, which keeps
 * other plans off those cells until restore puts the blocks back or consume drops the claims.
 * sweep and contact move a box between two points, and notifyRemoved sends neighbour updates once
 * a batch of removals is done.
 */
package dev.arcana.magic.liftground;

import dev.arcana.magic.earthprison.EarthPrisonBlock;
import dev.arcana.magic.earthspike.EarthSpikeGround;
import dev.arcana.magic.shield.ProtectionShields;
import dev.arcana.magic.shield.ShieldTerrain;
import dev.arcana.magic.timestop.TimeStop;
import dev.arcana.text.ArcanaText;
import dev.arcana.text.Refusal;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockEvent;

public final class LiftGroundTerrain {
	/**
	 * Maps each removed cell, keyed by dimension and position, to the claim that removed it.
	 * collect and extract skip claimed cells, and restore only rebuilds cells still claimed by the
	 * given UUID; being static, claims are shared by every caller until clearClaims runs.
	 */
	private static final Map<Cell, UUID> CLAIMS = new LinkedHashMap<>();

	private LiftGroundTerrain() {
	}

	/**
	 * Makes up to 160 tries, each at a new random column. In each column it scans 26 heights: 19
	 * levels going down from one below the player's block Y, then 7 going up from one above it.
	 * The first passing source ends that column. Throws a refusal unless exactly count plans were
	 * found.
	 */
	public static List<Plan> find(ServerPlayer player, int tier) {
		ServerLevel level = player.serverLevel();
		if (player.isSpectator() || !player.getAbilities().mayBuild)
			throw Refusal.of("arcana.lift_ground.refusal.no_build");
		int count = LiftGroundBalance.count(tier);
		// Turns yaw into the angle of the horizontal look direction in x = cos, z = sin form,
		// which sourceOffset then turns away from.
		double base = Math.toRadians(player.getYRot()) + Math.PI / 2;
		// The first value of this Random becomes a shared seed that each source XORs with its
		// packed position, so each source gets its own repeatable shape seed.
		Random random = new Random(player.getRandom().nextLong());
		long seed = random.nextLong();
		var plans = new ArrayList<Plan>();
		// Blocks taken by accepted plans; collect skips them, so no two plans share a block.
		var occupied = new HashSet<BlockPos>();
		var searched = new HashSet<BlockPos>();
		int eye = (int) Math.floor(player.getY());
		searches:
		for (int index = 0; index < 160 && plans.size() < count; index++) {
			Vec3 horizontal = sourceOffset(base, tier, random);
			int x = (int) Math.floor(player.getX() + horizontal.x);
			int z = (int) Math.floor(player.getZ() + horizontal.z);
			for (int distance = 0; distance <= 25; distance++) {
				int y = distance < 19 ? eye - 1 - distance : eye + distance - 18;
				BlockPos source = new BlockPos(x, y, z);
				// A source must be loaded natural ground with no collision shape directly above
				// it.
				if (!searched.add(source) || !loaded(level, source) || !natural(level.getBlockState(source))
						|| !level.getBlockState(source.above()).getCollisionShape(level, source.above()).isEmpty())
					continue;
				// Candidates are rejected when smaller than minimum(tier), when their source is
				// within width + 1 blocks of an accepted source (compared as squared distances),
				// or when the space above is blocked.
				Plan candidate = collect(player, source, tier, occupied, seed ^ source.asLong());
				if (candidate.blocks().size() < minimum(tier)
						|| plans.stream().anyMatch(existing -> existing.source.distSqr(source) < Math.pow(LiftGroundBalance.width(tier) + 1, 2.0))
						|| !clearLift(level, candidate, tier))
					continue;
				plans.add(candidate);
				occupied.addAll(candidate.blocks().keySet());
				continue searches;
			}
		}
		if (plans.size() != count)
			throw Refusal.of(ArcanaText.plural("arcana.lift_ground.refusal.needs_ground", count, ArcanaText.spell("arcana:lift_ground")));
		return List.copyOf(plans);
	}

	/**
	 * The angle adds between a quarter and three quarters of a turn to facing, so the point lands
	 * in the half-plane away from it. The distance runs from reach to twice reach: tier 0 gives 6
	 * to 12 blocks, tier 2 gives 9 to 18.
	 */
	static Vec3 sourceOffset(double facing, int tier, Random random) {
		double angle = facing + Math.PI * (0.5 + random.nextDouble());
		double reach = 6.0 + tier * 1.5;
		double distance = reach + random.nextDouble() * reach;
		return new Vec3(Math.cos(angle) * distance, 0.0, Math.sin(angle) * distance);
	}

	/**
	 * Scans depth(tier) layers downward from the source's level, over a square width/2 blocks each
	 * side, keeping only cells LiftGroundBalance.voxel selects. The survivors are then cut down to
	 * the part connected to the source.
	 */
	private static Plan collect(ServerPlayer player, BlockPos source, int tier, Set<BlockPos> occupied, long shapeSeed) {
		ServerLevel level = player.serverLevel();
		var collected = new LinkedHashMap<BlockPos, BlockState>();
		int half = LiftGroundBalance.width(tier) / 2;
		for (int y = 0; y > -LiftGroundBalance.depth(tier); y--)
			for (int x = -half; x <= half; x++)
				for (int z = -half; z <= half; z++) {
					if (!LiftGroundBalance.voxel(x, y, z, tier, shapeSeed))
						continue;
					BlockPos position = source.offset(x, y, z);
					// 6.25 is 2.5 squared: cells whose centre lies within 2.5 blocks of the player
					// horizontally are never taken.
					if (occupied.contains(position)
							|| Math.pow(position.getX() + 0.5 - player.getX(), 2.0) + Math.pow(position.getZ() + 0.5 - player.getZ(), 2.0) < 6.25
							|| !loaded(level, position) || CLAIMS.containsKey(new Cell(level.dimension(), position)))
						continue;
					BlockState state = level.getBlockState(position);
					if (!natural(state) || state.hasBlockEntity() || level.getBlockEntity(position) != null
							|| !basicPermission(level, player, position) || TimeStop.area(level, position))
						continue;
					collected.put(position.immutable(), state);
				}
		return new Plan(source, connected(collected, source));
	}

	/**
	 * Flood-fills across the six face neighbours, starting at the source or, if the source was
	 * dropped, at the nearest voxel by squared distance. Voxels reached only through edges or
	 * corners are left out, and the result keeps visit order.
	 */
	static Map<BlockPos, BlockState> connected(Map<BlockPos, BlockState> voxels, BlockPos source) {
		if (voxels.isEmpty())
			return Map.of();
		var connected = new LinkedHashMap<BlockPos, BlockState>();
		var pending = new ArrayDeque<BlockPos>();
		pending.add(voxels.containsKey(source) ? source : voxels.keySet().stream()
				.min(Comparator.comparingDouble(candidate -> candidate.distSqr(source))).orElseThrow());
		while (!pending.isEmpty()) {
			BlockPos position = pending.removeFirst();
			// A position can be queued by several neighbours; this check visits it once.
			if (connected.containsKey(position) || !voxels.containsKey(position))
				continue;
			connected.put(position, voxels.get(position));
			for (Direction directions : Direction.values())
				if (voxels.containsKey(position.relative(directions)))
					pending.addLast(position.relative(directions));
		}
		return connected;
	}

	/**
	 * Checks each distinct x,z column of the plan from one above the source's Y up to height + 1
	 * above it, measured from the source rather than each block. For a lift of 2.5 the height is
	 * 3, so levels source+1 to source+4 must be loaded and free of collision shapes.
	 */
	private static boolean clearLift(ServerLevel level, Plan plan, int tier) {
		var checked = new HashSet<Long>();
		int height = (int) Math.ceil(LiftGroundBalance.lift(tier));
		for (BlockPos pos : plan.blocks.keySet()) {
			// Packs x into the high 32 bits and z into the low 32; the mask stops a negative z
			// from sign-extending over x.
			long column = (long) pos.getX() << 32 ^ pos.getZ() & 0xffff_ffffL;
			if (!checked.add(column))
				continue;
			for (int y = plan.source.getY() + 1; y <= plan.source.getY() + height + 1; y++) {
				BlockPos collision = new BlockPos(pos.getX(), y, pos.getZ());
				if (!loaded(level, collision)
						|| !level.getBlockState(collision).getCollisionShape(level, collision).isEmpty())
					return false;
			}
		}
		return true;
	}

	/**
	 * Rechecks every planned block, since the world may have changed since find. mayBreak posts a
	 * BreakEvent for each block.
	 */
	public static Plan extract(ServerPlayer player, UUID claim, Plan plan, int tier) {
		ServerLevel level = player.serverLevel();
		var allowed = new LinkedHashMap<BlockPos, BlockState>();
		for (var entry : plan.blocks.entrySet())
			if (mayBreak(level, player, entry.getKey(), entry.getValue()) && natural(entry.getValue())
					&& !CLAIMS.containsKey(new Cell(level.dimension(), entry.getKey())))
				allowed.put(entry.getKey(), entry.getValue());
		if (allowed.size() < minimum(tier))
			throw Refusal.of("arcana.lift_ground.refusal.protected");
		var removed = new LinkedHashMap<BlockPos, BlockState>();
		try {
			for (var entry : allowed.entrySet()) {
				BlockPos position = entry.getKey();
				// A cell whose state differs from the planned state is left alone.
				if (!loaded(level, position) || level.getBlockState(position) != entry.getValue())
					continue;
				// Claiming before setBlock and unclaiming on failure keeps CLAIMS matched to
				// emptied cells. No neighbour updates are sent here; notifyRemoved sends them once
				// the whole batch is gone.
				CLAIMS.put(new Cell(level.dimension(), position), claim);
				if (!level.setBlock(position, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE | Block.UPDATE_SUPPRESS_DROPS)) {
					CLAIMS.remove(new Cell(level.dimension(), position), claim);
					continue;
				}
				removed.put(position, entry.getValue());
			}
			// Refuse when too few blocks were actually lifted out of the ground.
			if (removed.size() < minimum(tier))
				throw Refusal.of("arcana.lift_ground.refusal.moved");
			notifyRemoved(level, removed);
			// The returned plan lists only blocks actually removed, which is what restore and
			// consume later work from.
			return new Plan(plan.source, removed);
		} catch (Throwable failure) {
			// Put back whatever was already removed before passing the failure on.
			restore(level, claim, new Plan(plan.source, removed));
			throw failure;
		}
	}

	/**
	 * Puts back only cells still claimed by this claim and still air, so anything placed there
	 * since is kept. Each cell loses the claim whether or not its block came back. Returns how
	 * many blocks were placed.
	 */
	public static int restore(ServerLevel level, UUID claim, Plan plan) {
		int restored = 0;
		for (var entry : plan.blocks.entrySet()) {
			Cell cell = new Cell(level.dimension(), entry.getKey());
			if (!claim.equals(CLAIMS.get(cell)))
				continue;
			BlockPos position = entry.getKey();
			if (level.isOutsideBuildHeight(position)) {
				CLAIMS.remove(cell, claim);
				continue;
			}
			// getChunk loads the chunk if needed, so restoring works after the area was unloaded.
			level.getChunk(position.getX() >> 4, position.getZ() >> 4);
			if (level.getBlockState(position).isAir()
					&& ShieldTerrain.restore(level, position, level.getBlockState(position), entry.getValue(), Block.UPDATE_ALL | Block.UPDATE_SUPPRESS_DROPS))
				restored++;
			CLAIMS.remove(cell, claim);
		}
		return restored;
	}

	/**
	 * Drops this claim's cells without restoring, leaving the ground gone and the cells open to
	 * later plans.
	 */
	public static void consume(ServerLevel level, UUID claim, Plan plan) {
		for (BlockPos position : plan.blocks.keySet())
			CLAIMS.remove(new Cell(level.dimension(), position), claim);
	}

	public static void clearClaims() {
		CLAIMS.clear();
	}

	public static boolean natural(BlockState state) {
		return EarthSpikeGround.accepts(state) && !state.hasBlockEntity();
	}

	/**
	 * Smallest allowed chunk: 6 blocks below tier 1, 18 at tier 1, 36 at tier 2 and above.
	 */
	private static int minimum(int tier) {
		return tier >= 2 ? 36 : tier >= 1 ? 18 : 6;
	}

	/**
	 * The box is in coordinates relative to the source, with each block a unit cube around its
	 * offset. A block at offset (2,-1,0) spans 1.5 to 2.5 on x.
	 */
	static AABB bounds(Plan plan) {
		int minX = 8;
		int minY = 8;
		int minZ = 8;
		int maxX = -8;
		int maxY = -8;
		int maxZ = -8;
		for (BlockPos position : plan.blocks.keySet()) {
			int x = position.getX() - plan.source.getX();
			int y = position.getY() - plan.source.getY();
			int z = position.getZ() - plan.source.getZ();
			minX = Math.min(minX, x);
			minY = Math.min(minY, y);
			minZ = Math.min(minZ, z);
			maxX = Math.max(maxX, x);
			maxY = Math.max(maxY, y);
			maxZ = Math.max(maxZ, z);
		}
		return new AABB(minX - 0.5, minY - 0.5, minZ - 0.5, maxX + 0.5, maxY + 0.5, maxZ + 0.5);
	}

	/**
	 * Each entry becomes its offset from the source plus its numeric block state id, in the plan's
	 * map order.
	 */
	static List<LiftGroundPackets.Voxel> voxels(Plan plan) {
		return plan.blocks.entrySet().stream()
				.map(entry -> new LiftGroundPackets.Voxel(
						entry.getKey().getX() - plan.source.getX(),
						entry.getKey().getY() - plan.source.getY(),
						entry.getKey().getZ() - plan.source.getZ(),
						Block.getId(entry.getValue())))
				.toList();
	}

	/**
	 * Moves box local from from toward to, breaking blocks nearest contact first. It stops just
	 * short of a contact when limit blocks are broken, a block may not be broken, or setBlock
	 * fails. With nothing in the way the box reaches to.
	 */
	public static Sweep sweep(ServerLevel level, ServerPlayer breaker, Vec3 from, Vec3 to, AABB local, int limit) {
		// The box at both ends bounds every cell a straight move can touch.
		AABB broad = local.move(from).minmax(local.move(to));
		var contacts = new ArrayList<Hit>();
		for (BlockPos position : BlockPos.betweenClosed(BlockPos.containing(broad.minX, broad.minY, broad.minZ),
				BlockPos.containing(broad.maxX, broad.maxY, broad.maxZ))) {
			// An unloaded cell aborts before anything is broken, returning from as a blocked
			// result.
			if (!loaded(level, position))
				return new Sweep(from, true, false, Map.of());
			BlockState state = level.getBlockState(position);
			if (state.isAir() || !state.getFluidState().isEmpty())
				continue;
			VoxelShape shape = state.getCollisionShape(level, position);
			if (shape.isEmpty() && state.canBeReplaced())
				continue;
			double fraction = contact(new AABB(position), local, from, to);
			if (fraction <= 1.0)
				contacts.add(new Hit(position.immutable(), state, fraction));
		}
		contacts.sort(Comparator.comparingDouble(Hit::fraction));
		var removed = new LinkedHashMap<BlockPos, BlockState>();
		double scale = 1.0;
		boolean blocked = false;
		boolean budgetExhausted = false;
		// Sorted order means the first stopping contact sets the end point, and nothing beyond it
		// is broken.
		for (Hit contact : contacts) {
			if (contact.fraction > scale)
				break;
			if (removed.size() >= limit) {
				// Ending 0.001 of the path before the contact keeps the box just clear of the
				// block.
				scale = Math.max(0.0, contact.fraction - 1.0e-3);
				budgetExhausted = true;
				break;
			}
			if (protectedBlock(level, contact.position, contact.state) || !mayBreak(level, breaker, contact.position, contact.state)) {
				scale = Math.max(0.0, contact.fraction - 1.0e-3);
				blocked = true;
				break;
			}
			// A block changed since the broad phase is passed over without stopping the sweep.
			if (level.getBlockState(contact.position) != contact.state)
				continue;
			if (!level.setBlock(contact.position, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE | Block.UPDATE_SUPPRESS_DROPS)) {
				scale = Math.max(0.0, contact.fraction - 1.0e-3);
				blocked = true;
				break;
			}
			removed.put(contact.position, contact.state);
		}
		notifyRemoved(level, removed);
		return new Sweep(from.lerp(to, scale), blocked, budgetExhausted, Collections.unmodifiableMap(removed));
	}

	/**
	 * Grows the obstacle by the moving box's extents, so the boxes overlap exactly when the origin
	 * is inside the grown box, then clips the segment against it. Moving 10 blocks and hitting
	 * after 4 gives 0.4. A start inside gives 0, and a miss gives infinity, which sweep drops.
	 */
	static double contact(AABB obstacle, AABB local, Vec3 from, Vec3 to) {
		AABB inflated = new AABB(obstacle.minX - local.maxX, obstacle.minY - local.maxY, obstacle.minZ - local.maxZ,
				obstacle.maxX - local.minX, obstacle.maxY - local.minY, obstacle.maxZ - local.minZ);
		if (inflated.contains(from))
			return 0.0;
		Optional<Vec3> hit = inflated.clip(from, to);
		// The 1.0e-16 floor avoids dividing by zero when from equals to.
		return hit.isEmpty() ? Double.POSITIVE_INFINITY
				: Math.sqrt(from.distanceToSqr(hit.get()) / Math.max(1.0e-16, from.distanceToSqr(to)));
	}

	private static boolean protectedBlock(ServerLevel level, BlockPos position, BlockState state) {
		return intrinsicallyProtected(state)
				|| level.getBlockEntity(position) != null
				|| state.getDestroySpeed(level, position) < 0.0F
				|| TimeStop.area(level, position)
				|| !EarthPrisonBlock.allowsSpellBlast(state, 0);
	}

	static boolean intrinsicallyProtected(BlockState state) {
		return state.is(Blocks.BEDROCK)
				|| state.is(Blocks.OBSIDIAN)
				|| state.is(Blocks.CRYING_OBSIDIAN)
				|| state.is(Blocks.ANCIENT_DEBRIS)
				|| state.hasBlockEntity();
	}

	private static boolean basicPermission(ServerLevel level, ServerPlayer player, BlockPos position) {
		return player.getAbilities().mayBuild
				&& !player.isSpectator()
				&& level.mayInteract(player, position)
				&& player.mayInteract(level, position)
				&& !ProtectionShields.protects(level, position);
	}

	/**
	 * The state is compared before and after posting the BreakEvent. The break fails when a
	 * listener cancels the event or changes the block.
	 */
	private static boolean mayBreak(ServerLevel level, ServerPlayer player, BlockPos position, BlockState expected) {
		return loaded(level, position)
				&& basicPermission(level, player, position)
				&& level.getBlockState(position) == expected
				&& !expected.hasBlockEntity()
				&& level.getBlockEntity(position) == null
				&& !NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, position, expected, player)).isCanceled()
				&& level.getBlockState(position) == expected;
	}

	/**
	 * For each cell still air in a loaded chunk, it passes the old state so neighbours react to
	 * the removal. Cells refilled in between are skipped.
	 */
	private static void notifyRemoved(ServerLevel level, Map<BlockPos, BlockState> removed) {
		for (var entry : removed.entrySet()) {
			BlockPos position = entry.getKey();
			LevelChunk chunk = level.getChunkSource().getChunkNow(position.getX() >> 4, position.getZ() >> 4);
			if (chunk == null || !chunk.getBlockState(position).isAir())
				continue;
			level.markAndNotifyBlock(position, chunk, entry.getValue(), Blocks.AIR.defaultBlockState(), Block.UPDATE_NEIGHBORS | Block.UPDATE_SUPPRESS_DROPS, 64);
		}
	}

	/**
	 * getChunkNow only returns chunks already loaded, so this never loads one.
	 */
	static boolean loaded(ServerLevel level, BlockPos position) {
		return !level.isOutsideBuildHeight(position)
				&& level.getWorldBorder().isWithinBounds(position)
				&& level.getChunkSource().getChunkNow(position.getX() >> 4, position.getZ() >> 4) != null;
	}

	/**
	 * Checks the world border, the build height range and every chunk column the box covers.
	 */
	static boolean loaded(ServerLevel level, AABB bounds) {
		if (!level.getWorldBorder().isWithinBounds(bounds) || bounds.minY < level.getMinBuildHeight()
				|| bounds.maxY >= level.getMaxBuildHeight())
			return false;
		for (int x = (int) Math.floor(bounds.minX) >> 4; x <= (int) Math.floor(bounds.maxX) >> 4; x++)
			for (int z = (int) Math.floor(bounds.minZ) >> 4; z <= (int) Math.floor(bounds.maxZ) >> 4; z++)
				if (level.getChunkSource().getChunkNow(x, z) == null)
					return false;
		return true;
	}

	private record Hit(BlockPos position, BlockState state, double fraction) {
	}

	private record Cell(ResourceKey<Level> dimension, BlockPos position) {
	}

	public record Plan(BlockPos source, Map<BlockPos, BlockState> blocks) {
		public Plan {
			// Copying keeps later changes to the caller's map out of the plan and fixes the
			// iteration order.
			source = source.immutable();
			blocks = Collections.unmodifiableMap(new LinkedHashMap<>(blocks));
		}
	}

	/**
	 * position is where the box ended; exhausted means the break limit stopped it.
	 */
	public record Sweep(Vec3 position, boolean blocked, boolean exhausted, Map<BlockPos, BlockState> removed) {
	}

}
