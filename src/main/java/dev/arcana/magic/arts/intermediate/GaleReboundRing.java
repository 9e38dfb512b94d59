package dev.arcana.magic.arts.intermediate;

import dev.arcana.magic.arts.ArtsDamage;
import dev.arcana.magic.arts.ArtsTargets;
import dev.arcana.magic.arts.ArtsTasks;
import dev.arcana.magic.arts.ArtsVisuals;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Gale Rebound's ring burst: a wave that strikes nearby enemies and hurls them into walls.
 */
public final class GaleReboundRing {
	/** Most enemies a single ring can catch. */
	static final int RING_LIMIT = 16;
	/** Ticks a thrown body is driven. */
	static final int HURL_TICKS = 12;
	static final int CHIPS_VISUAL = 32;

	/** Duration of the ring visual in ticks. */
	public static final int RING_VISUAL = 44;
	/** Radius the wave front starts at. */
	public static final double WAVE_START = 0.6;
	/** Ticks the front takes to reach its full radius. */
	public static final int WAVE_TICKS = 8;
	/** Largest height difference to the caster that the ring still catches. */
	static final double RING_HEIGHT = 2.0;
	/** Horizontal speed per tick given to a thrown body, before resistance. */
	static final double HURL_SPEED = 0.8;
	/** Upward speed given on the first tick of a throw. */
	static final double HURL_LIFT = 0.24;
	/** Lowest dot product with the outward direction that a wall may have to be thrown against. */
	static final double HURL_BACK = -0.2;

	private GaleReboundRing() {
	}

	/**
	 * Radius of the wave front at {@code age} ticks: starts at {@link #WAVE_START} and eases out
	 * (cubic) to {@code radius} over {@link #WAVE_TICKS}.
	 */
	public static double waveRadius(double age, double radius) {
		// c runs from 1 down to 0 over WAVE_TICKS, so 1 - c³ eases out. Example: at age 4, c = 0.5
		// and the front covers 87.5% of the way.
		double c = 1.0 - Math.clamp(age / WAVE_TICKS, 0.0, 1.0);
		return WAVE_START + (radius - WAVE_START) * (1.0 - c * c * c);
	}

	/**
	 * The inverse of {@link #waveRadius}: the tick (0..WAVE_TICKS) at which the front reaches {@code reach}.
	 */
	static int arrival(double reach, double radius) {
		// The 0.1 floor avoids dividing by zero or a negative when the radius is not past the
		// start radius.
		double k = Math.clamp((reach - WAVE_START) / Math.max(0.1, radius - WAVE_START), 0.0, 1.0);
		// Inverts the ease-out: with k the covered fraction, the tick is (1 - cbrt(1 - k)) * 8,
		// rounded up. The small epsilon keeps an exact tick from rounding up to the next. Example:
		// k = 0.875 gives (1 - 0.5) * 8 = 4.
		return (int) Math.clamp(Math.ceil((1.0 - Math.cbrt(1.0 - k)) * WAVE_TICKS - 1.0e-6), 0.0, (double) WAVE_TICKS);
	}

	/**
	 * Casts the ring: visual and sounds, then schedules a blow on every enemy in reach for the tick
	 * the front arrives at it.
	 */
	static void roll(ServerPlayer p, GaleRebound.Rider rider, int mastery, int kicks) {
		ServerLevel level = p.serverLevel();
		Vec3 center = p.position();
		ArtsVisuals.make(level, 605).part(5).owner(p).power(mastery, 2).at(center)
				.vector(new Vec3(0.0, 1.0, 0.0)).radius(5.0).duration(GaleReboundRing.RING_VISUAL)
				.seed((int) (level.getGameTime() * 29L + p.getId() * 7)).points(List.of(new Vec3(kicks, 0.0, 0.0))).send();
		GaleRebound.sound(level, center, SoundEvents.WIND_CHARGE_BURST.value(), 1.4F, 0.65F);
		GaleRebound.sound(level, center, SoundEvents.BREEZE_WIND_CHARGE_BURST.value(), 1.2F, 0.55F);
		GaleRebound.sound(level, center, SoundEvents.BREEZE_LAND, 1.2F, 0.6F);
		GaleRebound.sound(level, center, SoundEvents.PLAYER_ATTACK_SWEEP, 1.0F, 0.5F);
		Vec3 eye = center.add(0.0, 0.5, 0.0);
		for (LivingEntity e : ArtsTargets.enemies(p, eye, 6.5, RING_LIMIT)) {
			if (e != p && e.isAlive()) {
				// Reach is measured to the near edge of the body, so wide entities are caught
				// sooner.
				double reach = Math.max(0.0, Math.hypot(e.getX() - center.x, e.getZ() - center.z) - e.getBbWidth() * 0.5);
				// Within the 5-block ring, within height, and with a clear line from the caster.
				if (!(reach > 5.0) && !(Math.abs(e.getY() - center.y) > RING_HEIGHT)
						&& GaleReboundSurface.clear(level, p, eye, e.getBoundingBox().getCenter())) {
					UUID id = e.getUUID();
					// Each enemy's blow is timed to the tick the visual front arrives at its
					// distance.
					ArtsTasks.later(p, "arcana:gale_rebound", GaleReboundRing.arrival(reach, 5.0), (t, c, age) -> {
						blow(c, rider, id, center, mastery);
						return false;
					});
				}
			}
		}
	}

	private static void blow(ServerPlayer p, GaleRebound.Rider rider, UUID id, Vec3 center, int mastery) {
		// The blow lands some ticks after the cast, so the entity is looked up again by UUID.
		if (!(p.serverLevel().getEntity(id) instanceof LivingEntity e) || !e.isAlive()) {
			return;
		}
		// Re-check the distance: the target may have moved since the cast.
		if (Math.hypot(e.getX() - center.x, e.getZ() - center.z) - e.getBbWidth() * 0.5 > 6.0) {
			return;
		}
		if (!ArtsTargets.hit(p, "arcana:gale_rebound", e, center, 4.0F, ArtsDamage.FORCE)) {
			return;
		}
		// Bosses and killed targets are not thrown.
		if (ArtsTargets.boss(e) || !e.isAlive()) {
			return;
		}
		hurl(p, rider, e, center, mastery);
	}

	/** Horizontal unit of {@code v}, or null when it has no horizontal part. */
	@Nullable
	private static Vec3 flat(Vec3 v) {
		Vec3 f = new Vec3(v.x, 0.0, v.z);
		return f.lengthSqr() < 1.0e-4 ? null : f.normalize();
	}

	/**
	 * Throws the victim toward the nearest wall that is not behind it; stopping against a wall deals
	 * damage scaled by the distance flown.
	 */
	private static void hurl(ServerPlayer p, GaleRebound.Rider rider, LivingEntity e, Vec3 center, int mastery) {
		ServerLevel level = p.serverLevel();
		double hold = GaleRebound.resistance(e);
		// Nearly full resistance: the body is not moved at all.
		if (hold >= 0.95) {
			return;
		}
		// Resistance shortens and slows the throw.
		double reach = 6.0 * (1.0 - hold);
		double speed = GaleReboundRing.HURL_SPEED * (1.0 - 0.4 * hold);
		Vec3 from = e.position().add(0.0, Math.min(0.8, e.getBbHeight() * 0.5), 0.0);
		Vec3 outward = flat(e.position().subtract(center));
		// Nearest wall first, skipping walls that lie back toward the caster; then fall back to
		// outward, the caster's look, and finally south.
		Vec3 dir = null;
		for (GaleReboundSurface.Contact wall : GaleReboundSurface.walls(level, e, from, reach + e.getBbWidth() * 0.5, false, e.getId() * 0.61)) {
			Vec3 to = flat(wall.point().subtract(from));
			// A wall is accepted unless it points back toward the caster by more than HURL_BACK;
			// with no outward direction any wall is taken.
			if (to != null && (outward == null || to.dot(outward) >= GaleReboundRing.HURL_BACK)) {
				dir = to;
				break;
			}
		}
		if (dir == null) {
			dir = outward;
		}
		if (dir == null) {
			dir = flat(p.getLookAngle());
		}
		if (dir == null) {
			dir = new Vec3(0.0, 0.0, 1.0);
		}
		final Vec3 heading = dir;
		Vec3 start = e.position();
		UUID id = e.getUUID();
		rider.hurled++;
		UUID visual = ArtsVisuals.make(level, 605).part(6)
				.owner(p).target(e).power(mastery, 2).at(start).vector(heading).radius(8.0).duration(26)
				.seed((int) (level.getGameTime() * 11L + e.getId() * 37)).points(List.of(center)).live().id();
		ArtsTasks.start(p, "arcana:gale_rebound", GaleReboundRing.HURL_TICKS, (task, c, age) -> {
			Entity entity = task.level.getEntity(id);
			if (!(entity instanceof LivingEntity body) || !body.isAlive()) {
				return false;
			}
			double flown = Math.hypot(body.getX() - start.x, body.getZ() - start.z);
			task.put("flown", flown);
			// Probe just ahead of the body, above its lower part so floor steps do not count as walls.
			AABB box = body.getBoundingBox();
			AABB probe = new AABB(box.minX, box.minY + Math.min(0.6, box.getYsize() * 0.5), box.minZ,
					box.maxX, box.maxY, box.maxZ).move(heading.scale(0.3));
			// The wall test is skipped on tick 0 so a body already touching a block still gets its
			// first push.
			if (age >= 1 && !task.level.noCollision(body, probe)) {
				task.put("wall", true);
				return false;
			}
			// Reaching full reach ends the throw without the wall flag, so no slam damage.
			if (flown >= reach) {
				return false;
			}
			// Horizontal speed is set every tick; vertical only gets the lift on the first one.
			Vec3 v = body.getDeltaMovement();
			body.setDeltaMovement(heading.x * speed, age == 0 ? GaleReboundRing.HURL_LIFT : v.y, heading.z * speed);
			if (age == 0) {
				body.setOnGround(false);
			}
			body.hurtMarked = true;
			body.hasImpulse = true;
			return true;
		}, (task, c, reason) -> {
			Entity got = task.level.getEntity(id);
			boolean hitWall = Boolean.TRUE.equals(task.get("wall"));
			// The caster must still be present, since the slam damage and visuals are credited to
			// them.
			if (hitWall && c != null && got instanceof LivingEntity body && body.isAlive()) {
				// Wall damage grows with the distance flown, up to 8.
				double flown = task.data.containsKey("flown") ? (Double) task.get("flown") : 0.0;
				// Example: a 3-block flight deals 6 extra; 4 blocks or more is capped at 8.
				float extra = (float) Math.min(8.0, 2.0 * flown);
				Vec3 at = body.getBoundingBox().getCenter().add(heading.scale(body.getBbWidth() * 0.5 + 0.05));
				if (extra > 0.0F) {
					ArtsTargets.hit(c, "arcana:gale_rebound", body, at.subtract(heading.scale(2.0)), extra, ArtsDamage.FORCE);
				}
				body.setDeltaMovement(body.getDeltaMovement().multiply(0.1, 1.0, 0.1));
				body.hurtMarked = true;
				rider.slams++;
				ArtsVisuals.finish(visual, 6);
				BlockPos wallPos = BlockPos.containing(at.add(heading.scale(0.3)));
				BlockState state = task.level.getBlockState(wallPos);
				ArtsVisuals.make(task.level, 605).part(7)
						.owner(c).power(mastery, 2).at(at).vector(heading.scale(-1.0))
						.radius(Math.max(0.8, body.getBbWidth() + 0.3)).duration(32)
						.seed((int) (task.level.getGameTime() * 5L + body.getId() * 19))
						.points(List.of(new Vec3(flown, extra, Block.getId(state)))).send();
				GaleRebound.sound(task.level, at, SoundEvents.ANVIL_LAND, 0.55F, 1.1F);
				GaleRebound.sound(task.level, at, SoundEvents.PLAYER_ATTACK_STRONG, 1.0F, 0.7F);
				// An air block has no break sound of its own, so stone is used instead.
				GaleRebound.sound(task.level, at, state.isAir()
						? SoundEvents.STONE_BREAK : state.getSoundType(task.level, wallPos, body).getBreakSound(), 1.1F, 0.75F);
				return;
			}
			ArtsVisuals.finish(visual, 10);
			// Ended early without a wall: damp the remaining horizontal speed.
			if (got instanceof LivingEntity body && body.isAlive() && reason != ArtsTasks.Reason.DONE) {
				body.setDeltaMovement(body.getDeltaMovement().multiply(0.4, 1.0, 0.4));
				body.hurtMarked = true;
			}
		});
	}
}
