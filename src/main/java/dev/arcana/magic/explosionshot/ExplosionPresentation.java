/*
 * Validates where an Arcana blast sits and how large it is, then sends its visible and audible
 * effects. validate bounds the centre, radius, tier and view distance. emit calls validate first,
 * so bad input throws before anything is sent; it then passes the impact visuals to
 * ExplosionShotVisuals, plays two sounds and records a trace. debris forwards removed blocks to
 * ExplosionShotDebris when ArcanaRules.debris() allows it. ground picks a block id from the
 * terrain under a point.
 */
package dev.arcana.magic.explosionshot;

import dev.arcana.dev.control.CombatTrace;
import dev.arcana.magic.server.ArcanaRules;
import dev.arcana.util.Guard;

import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public final class ExplosionPresentation {
	public static final float MAX_RADIUS = 25F;
	public static final int DEFAULT_VIEW_DISTANCE = 128;

	private ExplosionPresentation() {}

	/**
	 * Accepts radii from 0.1 to MAX_RADIUS inclusive, so 25.0 passes while 25.01 and 0.05 fail;
	 * NaN and infinities fail Double.isFinite.
	 */
	public static boolean validRadius(double radius) {
		return Double.isFinite(radius) && radius >= 0.1 && radius <= MAX_RADIUS;
	}

	// Sphere test on offsets relative to the blast centre.
	public static boolean insideRadius(double localX, double localY, double localZ, double radius) {
		// Compares squared lengths, so no square root is taken; an offset of (3, 0, 0) with radius
		// 3 lies exactly on the surface and counts as inside.
		return validRadius(radius) && Double.isFinite(localX) && Double.isFinite(localY) && Double.isFinite(localZ)
				&& localX * localX + localY * localY + localZ * localZ <= radius * radius;
	}

	/**
	 * Throws rather than returning false. Tier must be 0 to 2 and view distance 96 to 768;
	 * detonate and carve both depend on these bounds.
	 */
	public static void validate(Vec3 at, double radius, int tier, int viewDistance) {
		if (at == null || !coordinate(at.x) || !coordinate(at.y) || !coordinate(at.z) || !validRadius(radius)
				|| tier < 0 || tier > 2 || viewDistance < 96 || viewDistance > 768)
			throw new IllegalArgumentException("Invalid Arcana explosion presentation");
	}

	private static boolean coordinate(double value) {
		// Each axis must be finite and within 30,000,000 of zero.
		return Double.isFinite(value) && Math.abs(value) <= 30_000_000D;
	}

	public static int ground(ServerLevel level, Vec3 at) {
		BlockPos pos = BlockPos.containing(at);
		// Walks at most five blocks downward from the block containing the point. It skips
		// positions outside build height or in chunks not already loaded. The first non-air,
		// fluid-free block gives the id; otherwise stone's id is returned.
		for (int i = 0; i < 5; i++, pos = pos.below()) {
			if (level.isOutsideBuildHeight(pos))
				continue;
			if (level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4) == null)
				continue;
			BlockState state = level.getBlockState(pos);
			if (!state.isAir() && state.getFluidState().isEmpty())
				return Block.getId(state);
		}
		return Block.getId(Blocks.STONE.defaultBlockState());
	}

	public static void emit(ServerLevel level, Vec3 at, float radius, int tier, int debris, int viewDistance) {
		validate(at, radius, tier, viewDistance);
		Guard.run("Arcana explosion effects", () -> {
			ExplosionShotVisuals.impactFar(level, at, radius, tier, level.random.nextLong(), debris, viewDistance);
			// Pitch drops with tier: 0.85, 0.75 and 0.65 for tiers 0, 1 and 2.
			level.playSound(null, at.x, at.y, at.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 3.3F,
					0.85F - 0.1F * tier);
			level.playSound(null, at.x, at.y, at.z, SoundEvents.BLAZE_SHOOT, SoundSource.PLAYERS, 1.2F, 0.55F);
			CombatTrace.record(Map.of("kind", "arcana_explosion_effect", "tick", level.getGameTime(),
					"position", List.of(at.x, at.y, at.z), "radius", radius, "tier", tier,
					"viewDistance", viewDistance));
		});
	}

	public static void debris(ServerLevel level, Vec3 at, float radius, int tier, Map<BlockPos, BlockState> removed) {
		// Nothing is sent for an empty removal map or when the debris rule is off; each send draws
		// a fresh random seed from the level.
		if (removed.isEmpty() || !ArcanaRules.debris())
			return;
		ExplosionShotDebris.send(level, at, radius, tier, level.random.nextLong(), removed);
	}
}
