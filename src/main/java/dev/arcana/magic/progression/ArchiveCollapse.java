/*
 * Tears down a destroyed ruin site over several ticks. start marks the site destroyed, resets its
 * counters, builds a job of target positions, plays effects, and damages and pushes nearby living
 * entities. The targets are the layout cells outside the "Landscape" and "Seabed" groups, the
 * hatch and gate cells, the foundations, and a solid sphere around the core. tick works through
 * each job in bounded batches and keeps its progress in site.blastCursor, setting it to -1 when
 * done. load re-queues unfinished jobs from saved records, and unload drops a level's jobs. JOBS
 * is one static list shared by every level.
 */
package dev.arcana.magic.progression;

import dev.arcana.magic.explosionshot.ExplosionPresentation;
import dev.arcana.magic.shield.ShieldIndex;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.LevelEvent;

@EventBusSubscriber(modid = "arcana")
public final class ArchiveCollapse {
	/**
	 * Radius of the cleared sphere, of the damage range and of the explosion effect.
	 */
	public static final int RADIUS = 25;

	private record Job(ServerLevel level, AncientRuins.Site site, List<BlockPos> cells) {}
	private static final List<Job> JOBS = new ArrayList<>();

	private ArchiveCollapse() {}

	/**
	 * A LinkedHashSet removes duplicates while keeping insertion order, so structure cells come
	 * before the sphere. blastCursor is an index into this list and load rebuilds it, so the order
	 * must stay the same for a given site.
	 */
	private static List<BlockPos> cells(AncientRuins.Site site) {
		LinkedHashSet<BlockPos> result = new LinkedHashSet<>();
		for (ArchiveLayout.Cell cell : site.layout == 3
				? DrownedLibraryLayout.blocks()
				: ArchiveLayout.blocks()) {
			if (cell.group().equals("Landscape") || cell.group().equals("Seabed")) continue;
			result.add(site.origin.offset(cell.pos()));
		}
		for (ArchiveLayout.Cell cell : site.layout == 3
				? List.<ArchiveLayout.Cell>of()
				: ArchiveLayout.hatch()) result.add(site.origin.offset(cell.pos()));
		for (ArchiveLayout.Cell cell : site.layout == 3
				? DrownedLibraryLayout.gate()
				: ArchiveLayout.gate()) result.add(site.origin.offset(cell.pos()));
		if (site.layout == 3) {
			for (ArchiveLayout.Cell cell : DrownedLibraryLayout.gateOpen())
				result.add(site.origin.offset(cell.pos()));
		}
		for (BlockPos pos : site.layout == 3
				? DrownedLibraryLayout.foundations()
				: ArchiveLayout.foundations()) result.add(site.origin.offset(pos));
		// Every offset with x²+y²+z² ≤ 625 within the cube around the core.
		for (int y = -RADIUS; y <= RADIUS; y++) for (int x = -RADIUS; x <= RADIUS; x++) for (int z = -RADIUS; z <= RADIUS; z++)
			if (x * x + y * y + z * z <= RADIUS * RADIUS) result.add(site.core.offset(x, y, z));
		return List.copyOf(result);
	}

	public static void start(ServerLevel level, AncientRuins.Site site) {
		// A second call does nothing, so a site is never queued twice through start.
		if (site.destroyed) return;
		site.destroyed = true;
		site.fuse = -1;
		site.charge = 0.0;
		site.fuel = 0.0;
		site.integrity = 0.0;
		site.blastCursor = 0;
		// The site's saved fields changed, so the records must be marked for saving.
		AncientRuins.records(level).setDirty();
		AncientRuins.index(level);
		JOBS.add(new Job(level, site, cells(site)));

		// Effects and knockback come from one block above the centre of the core block.
		Vec3 at = Vec3.atCenterOf(site.core).add(0.0, 1.0, 0.0);
		ArchiveVisuals.emit(level, at, 3);
		ExplosionPresentation.emit(level, at, RADIUS, 2, ExplosionPresentation.ground(level, at), 192);
		for (LivingEntity entity : level.getEntitiesOfClass(LivingEntity.class,
				new AABB(site.core).inflate(RADIUS), candidate -> candidate.isAlive() && !candidate.isSpectator())) {
			double distance = entity.position().distanceTo(at);
			if (distance > RADIUS) continue;
			// power falls linearly from 1 at the centre to 0 at RADIUS. Example: at 12.5 blocks,
			// power 0.5 gives 92 damage, a 1.5 outward push and a 0.4 upward push; at 25 blocks it
			// gives 12 damage and no push.
			double power = 1.0 - distance / RADIUS;
			entity.hurt(level.damageSources().explosion(null, null), (float) (12.0 + 160.0 * power));
			Vec3 outward = entity.position().subtract(at).normalize();
			entity.setDeltaMovement(entity.getDeltaMovement().add(outward.scale(3.0 * power)).add(0.0, 0.8 * power, 0.0));
			// Marks the entity so its new velocity is sent to clients.
			entity.hurtMarked = true;
		}
		ArchiveRuntime.sync(level);
	}

	/**
	 * Each job may inspect up to 4096 cells and change up to 1024 blocks per call, so a large
	 * sphere spreads over many ticks.
	 */
	public static void tick(MinecraftServer server) {
		for (var it = JOBS.iterator(); it.hasNext(); ) {
			Job job = it.next();
			ServerLevel level = job.level;
			AncientRuins.Site site = job.site;
			// Jobs from levels of another server are left for that server's own tick.
			if (level.getServer() != server) continue;
			int inspected = 0;
			int removed = 0;
			while (site.blastCursor < job.cells.size()
					&& inspected++ < 4096 && removed < 1024) {
				BlockPos pos = job.cells.get(site.blastCursor++);
				// Cells outside the build height or the world border still advance the cursor but
				// are never touched.
				if (level.isOutsideBuildHeight(pos) || !level.getWorldBorder().isWithinBounds(pos)) continue;
				// The chunk is loaded on demand so cells in unloaded areas are not skipped.
				if (!level.hasChunkAt(pos)) level.getChunkAt(pos);
				BlockState state = level.getBlockState(pos);
				// Air and unbreakable blocks (negative destroy speed) are left alone.
				if (state.isAir() || state.getDestroySpeed(level, pos) < 0f) continue;
				// Foundation cells are only cleared while they still hold the layout's own foundation block
				if (site.layout == 2
						&& ArchiveLayout.foundations().contains(pos.subtract(site.origin))
						&& !state.is(Blocks.STONE_BRICKS)) continue;
				if (site.layout == 3
						&& DrownedLibraryLayout.foundations().contains(pos.subtract(site.origin))
						&& !state.is(Blocks.SANDSTONE)) continue;
				// Blocks inside another site that is intact and not destroyed are kept.
				AncientRuins.Site containing = AncientRuins.containing(level, pos);
				if (containing != null && containing != site && !containing.destroyed && containing.integrity > 0.0) continue;
				boolean warded = false;
				// A shield barrier protects a cell unless its core is this site's own core.
				for (ShieldIndex.Barrier barrier : ShieldIndex.of(level).near(pos.getX(), pos.getZ()))
					if (barrier.core() != site.core.asLong() && barrier.covers(pos)) { warded = true; break; }
				if (warded) continue;
				// Drowned layouts refill cells below sea level with water and notify neighbours;
				// other layouts are cleared to air without neighbour updates.
				BlockState replacement = site.layout == 3 && pos.getY() < level.getSeaLevel()
						? Blocks.WATER.defaultBlockState()
						: Blocks.AIR.defaultBlockState();
				// Cells that already hold the replacement are skipped and do not count against the
				// 1024 limit.
				if (state.equals(replacement)) continue;
				level.setBlock(pos, replacement, site.layout == 3
						? Block.UPDATE_ALL
						: Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
				removed++;
			}
			// The cursor moved, so the records must be saved again.
			AncientRuins.records(level).setDirty();
			if (site.blastCursor >= job.cells.size()) {
				// -1 marks the job finished, so load will not re-queue it.
				site.blastCursor = -1;
				it.remove();
			}
		}
	}

	public static void unload(ServerLevel level) {
		JOBS.removeIf(job -> job.level == level);
	}

	@SubscribeEvent
	public static void load(LevelEvent.Load event) {
		if (!(event.getLevel() instanceof ServerLevel level)) return;
		// Only modern() sites that are destroyed and still have a cursor of 0 or more resume,
		// starting from their saved cursor.
		for (AncientRuins.Site site : AncientRuins.records(level).sites.values())
			if (site.modern() && site.destroyed && site.blastCursor >= 0)
				JOBS.add(new Job(level, site, cells(site)));
	}
}
