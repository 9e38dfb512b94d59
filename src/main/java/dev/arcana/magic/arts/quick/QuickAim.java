package dev.arcana.magic.arts.quick;

import dev.arcana.magic.arts.ArtsTargets;
import dev.arcana.magic.shield.ShieldTargets;

import java.util.ArrayList;
import java.util.List;
import java.util.function.ToDoubleFunction;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

import org.jetbrains.annotations.Nullable;

/**
 * The three-dimensional aim the quick shots share. Candidates are the creatures the look
 * ray passes through:
 *
 * <ol>
 *   <li>the camera ray to the terrain (walls bound the aim),
 *   <li>every visible enemy whose box centre sits near that ray within leeway.
 * </ol>
 *
 * If nothing is aimed, callers fall back to a forward cone search.
 */
public final class QuickAim {

	private QuickAim() {}

	/** Miss allowance off the ray, beyond the box's half-width. */
	static final double LEEWAY = 1.2;
	/** Extra allowance per block of depth along the ray. */
	static final double LEEWAY_PER_BLOCK = 0.05;

	/**
	 * The creature the look ray passes through, or {@code null}. Scored mostly by how far off
	 * the ray it is, with a small penalty for depth.
	 */
	@Nullable
	public static LivingEntity aimed(ServerPlayer p, double reach) {
		ServerLevel level = p.serverLevel();
		Vec3 eye = p.getEyePosition();
		// Walls bound the aim: the ray ends at the first colliding block.
		Vec3 end = level.clip(new ClipContext(eye, eye.add(p.getLookAngle().scale(reach)),
				ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p)).getLocation();
		Vec3 ray = end.subtract(eye);
		// Guards the division below when the clip ends at the eye.
		double length = Math.max(0.01, ray.length());
		Vec3 along = ray.scale(1.0 / length);

		LivingEntity best = null;
		double bestScore = Double.MAX_VALUE;
		// The box spans the ray and is widened by three blocks so creatures beside it are still
		// candidates.
		for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
				new AABB(eye, end).inflate(3.0),
				enemy -> ArtsTargets.enemy(p, enemy))) {
			Vec3 centre = e.getBoundingBox().getCenter();
			double t = centre.subtract(eye).dot(along);
			// Creatures behind the eye or hidden behind blocks are never aimed.
			if (t < 0.0 || !visible(level, eye, centre)) {
				continue;
			}
			// Beyond the wall, distance is measured from the ray's end, not the infinite line.
			t = Math.min(t, length);
			// Off is measured from the box edge, so wide creatures are easier to hit; it can go
			// negative when the ray passes through the box.
			double off = centre.distanceTo(eye.add(along.scale(t))) - e.getBbWidth() * 0.5;
			// Allowance widens with depth: 1.2 at the eye, 2.8 at 32 blocks.
			if (off > LEEWAY + t * LEEWAY_PER_BLOCK) {
				continue;
			}
			// Distance off the ray weighs far more than depth; depth breaks near ties.
			double score = off * 4.0 + t * 0.1;
			if (score < bestScore) {
				bestScore = score;
				best = e;
			}
		}
		return best;
	}

	/** Enemies within range and within the cone around the look, visible from the eye. */
	public static List<LivingEntity> seen(ServerPlayer p, double range, double halfAngle) {
		ServerLevel level = p.serverLevel();
		Vec3 eye = p.getEyePosition();
		Vec3 look = p.getLookAngle();
		// The angle is clamped to 0..180; at 90 the cone is the whole forward half-space.
		double cos = Math.cos(Math.toRadians(Math.clamp(halfAngle, 0.0, 180.0)));
		List<LivingEntity> out = new ArrayList<>();
		for (LivingEntity e : ArtsTargets.enemies(p, eye, range, 64)) {
			Vec3 centre = e.getBoundingBox().getCenter();
			Vec3 to = centre.subtract(eye);
			double d = to.length();
			// A creature whose centre sits at the eye has no direction and is always kept.
			if (d > 0.001 && to.scale(1.0 / d).dot(look) < cos) {
				continue;
			}
			if (visible(level, eye, centre)) {
				out.add(e);
			}
		}
		return out;
	}

	/** The aimed creature first, else the caller's best in the cone. */
	@Nullable
	public static LivingEntity pick(ServerPlayer p, double reach, double range, double halfAngle,
			ToDoubleFunction<LivingEntity> score) {
		LivingEntity aimed = aimed(p, reach);
		return aimed != null ? aimed : best(p, range, halfAngle, score);
	}

	/** A shot's target: a creature, a shield wall, or neither. */
	public record Aim(@Nullable LivingEntity creature, @Nullable ShieldTargets.Target wall) {
		/** Where the shot is aimed, or {@code null} if there is no target. */
		@Nullable
		public Vec3 point() {
			return creature != null ? creature.getBoundingBox().getCenter()
					: wall != null ? wall.point() : null;
		}
		@Nullable
		public LivingEntity creature() {
			return creature;
		}
		@Nullable
		public ShieldTargets.Target wall() {
			return wall;
		}
	}

	/** The aim: an aimed wall nearer than the aimed creature wins; otherwise the aimed or
	 *  best creature, unless a wall stands between; otherwise the nearest wall in the cone. */
	public static Aim choose(ServerPlayer p, double reach, double range, double halfAngle,
			ToDoubleFunction<LivingEntity> score) {
		Vec3 eye = p.getEyePosition();
		LivingEntity creature = aimed(p, reach);
		ShieldTargets.Target wall = ShieldTargets.aimed(p, reach);
		// The wall wins only when it is nearer than the creature's near face along the look.
		if (wall != null && (creature == null
				|| front(p, creature) > wall.point().distanceTo(eye))) {
			return new Aim(null, wall);   // the wall is nearer than anything aimed at
		}
		// The cone fallback runs only after an aimed wall has been ruled out.
		if (creature == null) {
			creature = best(p, range, halfAngle, score);
		}
		if (creature != null) {
			// A wall between the eye and the creature takes the shot instead.
			ShieldTargets.Target shelter = ShieldTargets.between(p, eye,
					creature.getBoundingBox().getCenter());
			return shelter != null ? new Aim(null, shelter) : new Aim(creature, null);
		}
		// With no creature at all, the nearest wall in the cone, possibly none, so both parts of
		// the Aim can be null.
		return new Aim(null, ShieldTargets.nearest(p, eye, range,
				p.getLookAngle(), halfAngle));
	}

	/** Distance along the look from the eye to the creature's near face. */
	private static double front(ServerPlayer p, LivingEntity e) {
		return e.getBoundingBox().getCenter().subtract(p.getEyePosition())
				.dot(p.getLookAngle()) - e.getBbWidth() * 0.5;
	}

	/** The seen enemy with the lowest score, or {@code null}. */
	@Nullable
	private static LivingEntity best(ServerPlayer p, double range, double halfAngle,
			ToDoubleFunction<LivingEntity> score) {
		LivingEntity best = null;
		double bestScore = Double.MAX_VALUE;
		for (LivingEntity e : seen(p, range, halfAngle)) {
			double s = score.applyAsDouble(e);
			if (s < bestScore) {
				bestScore = s;
				best = e;
			}
		}
		return best;
	}

	/** Where the look ray lands within {@code range}. */
	public static Vec3 point(ServerPlayer p, double range) {
		return ArtsTargets.aimedPoint(p, range);
	}

	/** True if no colliding block lies between the points. */
	public static boolean visible(Level level, Vec3 from, Vec3 to) {
		return level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER,
				ClipContext.Fluid.NONE, CollisionContext.empty())).getType()
				== HitResult.Type.MISS;
	}
}
