package dev.arcana.magic.arts.saint;

import dev.arcana.magic.arts.Art;
import dev.arcana.magic.arts.ArtsBlast;
import dev.arcana.magic.arts.ArtsCast;
import dev.arcana.magic.arts.ArtsTargets;
import dev.arcana.magic.arts.ArtsTasks;
import dev.arcana.magic.arts.ArtsTerrain;
import dev.arcana.magic.arts.ArtsVisuals;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Glacier Fall &mdash; a glacier forms in the sky over the aimed enemy or
 * point and crashes down: blast damage, frozen and slowed enemies around
 * the impact, and the ground icing over for a while.  Tier 2 drops two
 * smaller glaciers beside the first.
 */
public final class GlacierFall {
	public static final String SPELL = "arcana:glacier_fall";
	public static final int STYLE = 103;

	public static final int GLACIER = 0;

	public static final int FORM = 32;      // ticks the ice takes to drift in
	public static final int FALL = 12;      // ticks of freefall

	static final int FOLLOW = 16;
	static final double RANGE = 40;
	static final double HEIGHT = 13;        // how far above the ground the drop starts
	static final double DRIFT = 13;         // how far the sky is set back

	public static final Art ART = Art.active(SPELL, STYLE, Art.Target.POINT, RANGE, GlacierFall::release);

	private GlacierFall() {}

	public static float damage(int mastery, int tier, boolean follower) {
		return (float) ((follower ? 14 : 22) * (1.0 + 0.04 * mastery) * (1.0 + 0.20 * tier));
	}

	public static float radius(int tier, boolean follower) {
		return follower ? 3.5f : (tier >= 1 ? 5.5f : 4.5f);
	}

	static void release(ServerPlayer player, ArtsCast cast) {
		ServerLevel level = player.serverLevel();
		LivingEntity enemy = ArtsTargets.aimed(player, RANGE);
		Vec3 mark = enemy != null && ArtsTargets.enemy(player, enemy)
				? enemy.position()
				: (cast.point != null ? cast.point : player.position());
		Vec3 ground = ground(level, mark);
		glacier(player, cast, ground, false, 0);
		if (cast.tier >= 2) {
			// Two smaller glaciers to either side, each a beat later.
			Vec3 flat = new Vec3(ground.x - player.getX(), 0, ground.z - player.getZ());
			// Below one block of horizontal distance the direction is unreliable, so the body yaw
			// stands in for it.
			if (flat.lengthSqr() < 1) flat = Vec3.directionFromRotation(0, player.getYRot());
			double ahead = Math.atan2(flat.z, flat.x);
			for (int i = 1; i <= 2; i++) {
				// The followers go to opposite sides, 0.6 to 1.5 radians off the line to the
				// target and 5.5 to 7.5 blocks out; the cast seed fixes both.
				double g = ahead + (i == 1 ? -1 : 1) * (0.6 + 0.9 * ArtsBlast.hash(cast.seed(), 2 + i));
				double d = 5.5 + 2.0 * ArtsBlast.hash(cast.seed(), 5 + i);
				// The lookup starts 1.5 blocks up so a follower point on a slope can still land on
				// a rise.
				Vec3 at = ground(level, ground.add(Math.cos(g) * d, 1.5, Math.sin(g) * d));
				final int n = i;
				// Followers arrive FOLLOW and then 2 * FOLLOW ticks after the main glacier;
				// returning false runs each once.
				ArtsTasks.later(player, SPELL, FOLLOW * i, (t, c, age) -> {
					glacier(c, cast, at, true, n);
					return false;
				});
			}
		}
	}

	static void glacier(ServerPlayer player, ArtsCast cast, Vec3 ground, boolean follower, int n) {
		ServerLevel level = player.serverLevel();
		float radius = radius(cast.tier, follower);
		Vec3 sky = sky(player, ground, cast.tier);
		ArtsVisuals.Effect visual = ArtsVisuals.make(level, STYLE).part(GLACIER).owner(player)
				.power(cast.mastery, cast.tier).at(sky).radius(radius).duration(FORM + FALL + 6)
				.seed(cast.seed() + n * 7919)
				.points(List.of(ground, new Vec3(follower ? 0 : 1, 0, 0))).live();
		ArtsTargets.sound(level, sky, SoundEvents.AMETHYST_BLOCK_RESONATE, 2.5f, 0.5f);
		ArtsTargets.sound(level, ground, SoundEvents.POWDER_SNOW_STEP, 1.5f, 0.6f);
		ArtsTasks.Task task = ArtsTasks.start(player, SPELL, FORM + FALL + 1, (t, c, age) -> {
			if (age == FORM) ArtsTargets.sound(level, sky, SoundEvents.GLASS_BREAK, 2.5f, 0.45f);
			// The crash happens on the tick where age reaches FORM + FALL, one tick before the
			// task's own limit.
			if (age < FORM + FALL) return true;
			crash(c, cast, ground, radius, follower, visual.seed());
			return false;
		}, (t, c, reason) -> ArtsVisuals.finish(visual.id(),
				reason == ArtsTasks.Reason.DONE ? 2 : 14));
		task.put("glacier", visual.id());
	}

	/** The impact: blast damage, chilled enemies, and the ground freezing over. */
	static void crash(ServerPlayer player, ArtsCast cast, Vec3 ground, float radius,
			boolean follower, int seed) {
		ServerLevel level = player.serverLevel();
		ArtsBlast.blast(player, ground.add(0, 0.4, 0), damage(cast.mastery, cast.tier, follower),
				radius, cast.tier, SPELL);
		// The chill reaches past the blast radius.
		double chill = radius + (cast.tier >= 1 ? 4.0 : 2.5);
		// The search reaches one block past the chill radius, with at most 64 enemies.
		for (LivingEntity e : ArtsTargets.enemies(player, ground, chill + 1, 64)) {
			// Frozen time is pushed 120 ticks past the freezing threshold and is never lowered.
			e.setTicksFrozen(Math.max(e.getTicksFrozen(), e.getTicksRequiredToFreeze() + 120));
			e.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 60, 2), player);
			e.clearFire();
		}
		freeze(player, ground, chill, radius, cast.tier, seed);
		ArtsTargets.sound(level, ground, SoundEvents.GLASS_BREAK, 3.0f, 0.5f);
		ArtsTargets.sound(level, ground, SoundEvents.GENERIC_EXPLODE.value(), 2.5f, 0.75f);
		ArtsTargets.sound(level, ground, SoundEvents.POWDER_SNOW_BREAK, 2.5f, 0.6f);
		ArtsTargets.sound(level, ground, SoundEvents.AMETHYST_BLOCK_BREAK, 2.0f, 0.5f);
	}

	/**
	 * Freezes the ground around the impact: ice on still water, blue ice,
	 * packed ice or snow on natural ground, snow layers elsewhere, and ice
	 * spikes around the crater.  Each block expires on its own.
	 */
	static void freeze(ServerPlayer player, Vec3 at, double reach, double crater, int tier, int seed) {
		ServerLevel level = player.serverLevel();
		BlockPos center = BlockPos.containing(at);
		int r = (int) Math.ceil(reach);
		int n = 0;
		for (int dx = -r; dx <= r; dx++) {
			for (int dz = -r; dz <= r; dz++) {
				double d = Math.sqrt(dx * dx + dz * dz);
				// The edge sits between 82% and 100% of the reach and shifts with the angle in
				// steps of a quarter radian, which gives a ragged rim.
				double edge = reach * (0.82
						+ 0.18 * ArtsBlast.hash(seed, 1000 + (int) Math.round(Math.atan2(dz, dx) * 4)));
				if (d > edge) continue;
				// The counter moves on for every column that is kept, so rolls vary from column to
				// column but stay fixed for the same seed.
				double roll = ArtsBlast.hash(seed, n++);
				// Lifetime is 740 to 900 ticks, six ticks less per block out; 10 blocks out gives
				// 680 to 840.
				int ticks = 740 + (int) (160 * ArtsBlast.hash(seed, n++)) - (int) (d * 6);
				BlockPos column = center.offset(dx, 0, dz);
				// Still water freezes over.
				BlockPos water = water(level, column);
				if (water != null) {
					ArtsTerrain.place(player, water, Blocks.ICE.defaultBlockState(), ticks, null,
							s -> s.is(Blocks.WATER));
					continue;
				}
				BlockPos top = ArtsBlast.surface(level, column, 6);
				if (top == null) continue;
				BlockState ground = level.getBlockState(top);
				// Natural ground near the crater turns to ice or snow 70% of the time, farther out
				// 45%; a roll above 0.55 that is not used here lays snow instead.
				if (natural(ground) && roll < (d < crater ? 0.7 : 0.45)) {
					BlockState block = roll < 0.20 ? Blocks.BLUE_ICE.defaultBlockState()
							: roll < 0.45 ? Blocks.PACKED_ICE.defaultBlockState()
							: Blocks.SNOW_BLOCK.defaultBlockState();
					ArtsTerrain.place(player, top, block, ticks, null, GlacierFall::natural);
				} else if (roll > 0.55) {
					ArtsTerrain.place(player, top.above(), Blocks.SNOW.defaultBlockState()
							.setValue(SnowLayerBlock.LAYERS, 1 + (int) (3 * ArtsBlast.hash(seed, n++))),
							ticks, null, GlacierFall::open);
				}
			}
		}
		// Ice spikes scattered from inside the crater out to the edge of the chill.
		int spikes = tier >= 1 ? 12 : 8;
		for (int i = 0; i < spikes; i++) {
			double g = ArtsBlast.hash(seed, 3000 + i) * Math.PI * 2;
			// Spikes fall between three quarters of the crater radius and the full chill reach.
			double d = crater * 0.75 + (reach - crater * 0.75) * ArtsBlast.hash(seed, 3100 + i);
			BlockPos top = ArtsBlast.surface(level,
					center.offset((int) Math.round(Math.cos(g) * d), 0, (int) Math.round(Math.sin(g) * d)), 6);
			if (top == null) continue;
			int height = 2 + (int) (4 * ArtsBlast.hash(seed, 3200 + i));
			spike(player, top, height, seed + i);
			// Tall spikes of four or more get a neighbour two blocks shorter one block east or
			// west.
			if (height >= 4) {
				spike(player, top.offset(ArtsBlast.hash(seed, 3300 + i) < 0.5 ? 1 : -1, 0, 0),
						height - 2, seed + i + 97);
			}
		}
	}

	/** A spike: packed ice under an ice tip, the lower blocks lasting longer. */
	static void spike(ServerPlayer player, BlockPos base, int height, int seed) {
		for (int k = 1; k <= height; k++) {
			// Lower blocks get 40 more ticks per level under the tip, so the spike melts from the
			// top down.
			int ticks = 700 + (height - k) * 40 + (int) (40 * ArtsBlast.hash(seed, k));
			BlockState state = k == height ? Blocks.ICE.defaultBlockState()
					: Blocks.PACKED_ICE.defaultBlockState();
			// The spike stops at the first block that can't be placed, so it never floats over a
			// gap.
			if (!ArtsTerrain.place(player, base.above(k), state, ticks, null, GlacierFall::open)) break;
		}
	}

	static boolean natural(BlockState s) {
		return !s.hasBlockEntity() && (s.is(BlockTags.DIRT) || s.is(BlockTags.SAND)
				|| s.is(BlockTags.BASE_STONE_OVERWORLD) || s.is(Blocks.GRAVEL)
				|| s.is(Blocks.GRASS_BLOCK) || s.is(Blocks.SNOW_BLOCK) || s.is(Blocks.CLAY)
				|| s.is(Blocks.COARSE_DIRT) || s.is(Blocks.ICE) || s.is(Blocks.PACKED_ICE));
	}

	static boolean open(BlockState s) {
		return s.isAir() || (s.canBeReplaced() && s.getFluidState().isEmpty() && !s.hasBlockEntity());
	}

	/** The still water surface under a column, if there is one to freeze. */
	static BlockPos water(ServerLevel level, BlockPos column) {
		// The scan starts four above the column and checks ten blocks, down to five below it.
		BlockPos pos = column.above(4);
		for (int i = 0; i < 10; i++) {
			if (!level.isLoaded(pos)) return null;
			FluidState fluid = level.getFluidState(pos);
			if (fluid.is(FluidTags.WATER) && fluid.isSource()
					&& level.getBlockState(pos.above()).isAir()) {
				return pos.immutable();
			}
			if (!level.getBlockState(pos).isAir() && fluid.isEmpty()) return null;  // dry land
			pos = pos.below();
		}
		return null;
	}

	/** The ground under a point, searched downward from just above it; the point itself if none is found. */
	static Vec3 ground(ServerLevel level, Vec3 point) {
		BlockPos.MutableBlockPos pos = BlockPos.containing(point.x, point.y + 0.5, point.z).mutable();
		for (int i = 0; i < 48; i++) {
			if (level.isOutsideBuildHeight(pos) || !level.isLoaded(pos)) return point;
			BlockState state = level.getBlockState(pos);
			VoxelShape shape = state.getCollisionShape(level, pos);
			if (!shape.isEmpty() || !state.getFluidState().isEmpty()) {
				// Fluid with no collision shape counts as ground 0.9 above its block base.
				return new Vec3(point.x, pos.getY() + (shape.isEmpty() ? 0.9
						: shape.max(Direction.Axis.Y)), point.z);
			}
			pos.move(0, -1, 0);
		}
		return point;
	}

	/**
	 * The glacier's starting point: set back beyond the target along the
	 * line from the caster and raised.  When that spot is blocked or has no
	 * clear path down, it starts straight above the target, under any ceiling.
	 */
	static Vec3 sky(ServerPlayer player, Vec3 ground, int tier) {
		ServerLevel level = player.serverLevel();
		Vec3 flat = new Vec3(ground.x - player.getX(), 0, ground.z - player.getZ());
		Vec3 away = flat.lengthSqr() < 1 ? Vec3.directionFromRotation(0, player.getYRot())
				: flat.normalize();
		double up = HEIGHT + 2 * tier;
		Vec3 slant = ground.add(away.scale(DRIFT + tier)).add(0, up, 0);
		// The path from the slanted start down to the target must be clear.
		BlockHitResult way = level.clip(new ClipContext(slant, ground.add(0, 1.5, 0),
				ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
		BlockPos at = BlockPos.containing(slant);
		// A slanted start also needs a loaded, air block at the start point itself, not just a
		// clear path down.
		if (way.getType() == HitResult.Type.MISS && level.isLoaded(at)
				&& level.getBlockState(at).isAir()) {
			return slant;
		}
		// The fallback checks four blocks past the wanted height for a ceiling.
		return ground.add(0, headroom(level, ground, up + 4), 0);
	}

	static double headroom(ServerLevel level, Vec3 ground, double want) {
		BlockPos base = BlockPos.containing(ground.x, ground.y + 0.5, ground.z);
		for (int dy = 2; dy <= want; dy++) {
			BlockPos pos = base.above(dy);
			// Hitting the build limit or a ceiling gives a start 3 or 3.5 under it, but never
			// below 5 blocks.
			if (level.isOutsideBuildHeight(pos)) return Math.max(5, dy - 3);
			if (!level.getBlockState(pos).getCollisionShape(level, pos).isEmpty()) {
				return Math.max(5, dy - 3.5);
			}
		}
		return want;
	}

}
