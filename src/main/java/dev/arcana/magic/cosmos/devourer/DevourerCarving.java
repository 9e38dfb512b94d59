package dev.arcana.magic.cosmos.devourer;

import dev.arcana.magic.server.MagicContent;
import dev.arcana.magic.shield.ProtectionShields;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/** Block work for the devourer: blocks tagged {@code arcana:devourer_edible} dissolve, nothing else. */
public final class DevourerCarving {

	/** Blocks the body eats. */
	public static final TagKey<Block> EDIBLE = TagKey.create(Registries.BLOCK, MagicContent.id("devourer_edible"));
	/** Never eaten, but they don't stop their neighbours from being eaten. */
	public static final TagKey<Block> SPARED = TagKey.create(Registries.BLOCK, MagicContent.id("devourer_spared"));
	/**
	 * Cap on blocks removed by one eat() call. It counts blocks actually eaten, not cells scanned.
	 */
	static final int BUDGET = 220;
	/** Send to clients, without neighbour shape updates. */
	private static final int UPDATE = 2 | 16;

	private DevourerCarving() {
	}

	/** Deterministic hash to [0,1) - cheap rough edges that don't depend on the worm's rng. */
	static double rough(int x, int y, int z) {
		// Long multiplication wraps on overflow. Only the mixed bits matter, so wrapping is
		// harmless here.
		long h = (long) x * 3129871L ^ (long) z * 116129781L ^ (long) y * 7342363L;
		h = h * h * 42317861L + h * 11L;
		// Takes 16 bits from the middle of the hash, so the result runs from 0 up to 65535/65536 ≈
		// 0.99998 and never reaches 1.
		return (h >> 16 & 0xFFFFL) / 65536.0;
	}

	/**
	 * Whether the body may dissolve this block: edible, without a block entity, every neighbour loaded and free
	 * of fluid, every neighbour air, edible or spared, and not under a protection shield.
	 */
	static boolean mayEat(ServerLevel level, BlockPos pos, BlockState state) {
		// Blocks with a block entity are never eaten, even when tagged edible.
		if (!state.is(EDIBLE) || state.hasBlockEntity()) {
			return false;
		}
		BlockPos.MutableBlockPos near = new BlockPos.MutableBlockPos();
		for (Direction direction : Direction.values()) {
			near.setWithOffset(pos, direction);
			// Refuses rather than reading a neighbour in an unloaded chunk.
			if (!level.hasChunkAt(near)) {
				return false;
			}
			BlockState other = level.getBlockState(near);
			// Any fluid next to the block, such as water or a waterlogged neighbour, vetoes the
			// whole block so the hole never lets liquid in.
			if (!other.getFluidState().isEmpty()
					|| (!other.isAir() && !other.is(EDIBLE) && !other.is(SPARED))) {
				return false;
			}
		}
		// Checked last, after the cheaper block tests.
		return !ProtectionShields.protects(level, pos);
	}

	/**
	 * Eats the edible blocks in a rough sphere around the body's centre, skipping cells already well inside the
	 * sphere around the previous centre. Stops a column once the budget is reached.
	 */
	static int eat(ServerLevel level, Entity worm, Vec3 centre, @Nullable Vec3 before, double radius) {
		// Scan half-width in cells. For example, radius 3 gives reach 4, so a 9 x 9 x 9 cube is
		// scanned.
		int reach = (int) Math.ceil(radius + 0.5);
		int cx = Mth.floor(centre.x);
		int cy = Mth.floor(centre.y);
		int cz = Mth.floor(centre.z);
		// Cells more than a block inside the previous sphere were handled on the last call. Radius
		// 4 skips cells within 3 of the previous centre. Below radius 1 this is 0 and nothing is
		// skipped.
		double inner = Math.max(0.0, radius - 1.0);
		int eaten = 0;
		int shown = 0;
		BlockState sample = null;
		BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
		for (int dx = -reach; dx <= reach; dx++) {
			for (int dz = -reach; dz <= reach; dz++) {
				int x = cx + dx;
				int z = cz + dz;
				// Checked once per column, so unloaded columns cost nothing further.
				if (!level.hasChunk(x >> 4, z >> 4)) {
					continue;
				}
				for (int dy = -reach; dy <= reach; dy++) {
					int y = cy + dy;
					// Both bounds are exclusive, so the lowest buildable layer is never eaten.
					if (y <= level.getMinBuildHeight() || y >= level.getMaxBuildHeight()) {
						continue;
					}
					double px = x + 0.5 - centre.x;
					double py = y + 0.5 - centre.y;
					double pz = z + 0.5 - centre.z;
					// Jitters the surface by up to ±0.45 per cell. The hash is fixed per position,
					// so a cell gets the same edge on every pass.
					double edge = radius + (rough(x, y, z) - 0.5) * 0.9;
					if (px * px + py * py + pz * pz > edge * edge) {
						continue;
					}
					if (before != null) {
						double bx = x + 0.5 - before.x;
						double by = y + 0.5 - before.y;
						double bz = z + 0.5 - before.z;
						if (bx * bx + by * by + bz * bz < inner * inner) {
							continue;
						}
					}
					cursor.set(x, y, z);
					BlockState state = level.getBlockState(cursor);
					// Air is the common case, so it is skipped before the costlier mayEat checks.
					if (state.isAir() || !mayEat(level, cursor, state)) {
						continue;
					}
					level.setBlock(cursor, Blocks.AIR.defaultBlockState(), UPDATE);
					// The last eaten block decides which break sound plays.
					sample = state;
					eaten++;
					// At most 12 puffs per call, one for every third block, and only where the sky
					// is visible above.
					if (shown < 12 && eaten % 3 == 0 && level.canSeeSky(cursor.above())) {
						level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, state),
								x + 0.5, y + 0.8, z + 0.5, 4, 0.4, 0.3, 0.4, 0.25);
						shown++;
					}
					if (eaten >= BUDGET) {
						break;
					}
				}
				if (eaten >= BUDGET) {
					break;
				}
			}
		}
		// The sound needs more than 5 blocks eaten and plays on every fourth tick at most.
		if (sample != null && eaten > 5 && worm.tickCount % 4 == 0) {
			SoundType sound = sample.getSoundType(level, cursor, worm);
			level.playSound(null, centre.x, centre.y, centre.z, sound.getBreakSound(), SoundSource.HOSTILE,
					2.2F, 0.45F + level.random.nextFloat() * 0.15F);
		}
		return eaten;
	}

	/** Eats a single block, with an occasional puff of particles. */
	static boolean eatOne(ServerLevel level, BlockPos pos, boolean puff) {
		// An unloaded chunk counts as not eaten.
		if (!level.hasChunkAt(pos)) {
			return false;
		}
		BlockState state = level.getBlockState(pos);
		if (state.isAir() || !mayEat(level, pos, state)) {
			return false;
		}
		level.setBlock(pos, Blocks.AIR.defaultBlockState(), UPDATE);
		// One call in three on average shows particles.
		if (puff && level.random.nextInt(3) == 0) {
			level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, state),
					pos.getX() + 0.5, pos.getY() + 1, pos.getZ() + 0.5, 3, 0.35, 0.2, 0.35, 0.05);
		}
		return true;
	}
}
