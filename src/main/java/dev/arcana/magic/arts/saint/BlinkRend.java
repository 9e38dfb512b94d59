package dev.arcana.magic.arts.saint;

import dev.arcana.magic.arts.Art;
import dev.arcana.magic.arts.ArtsCast;
import dev.arcana.magic.arts.ArtsDamage;
import dev.arcana.magic.arts.ArtsRecast;
import dev.arcana.magic.arts.ArtsTargets;
import dev.arcana.magic.arts.ArtsTasks;
import dev.arcana.magic.arts.ArtsVisuals;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.Tags;

/**
 * BLINK REND - a short blink that cuts every enemy along its path. The
 * tear it leaves hangs for 22 ticks, then bursts, cutting again and
 * breaking soft blocks along the line. Tier 1: a second blink can be
 * recast within 60 ticks. Tier 2: the hanging tear pulls enemies toward
 * its line. Mastery and tier scale the damage.
 */
public final class BlinkRend {
	public static final String SPELL = "arcana:blink_rend";
	public static final int STYLE = 110, TEAR = 0, BLINK = 1;

	public static final int HANG = 22, CHARGE = 60;
	static final double REACH = 12.0, CUT = 1.1, BURST = 2.2;

	public static final Art ART = Art.active(SPELL, STYLE, Art.Target.NONE, 0, BlinkRend::release);

	private BlinkRend() {}

	static { ArtsRecast.register(SPELL, BlinkRend::again); }

	public static float damage(int s, int t) { return (float) (10.0 * (1 + 0.04 * s) * (1 + 0.2 * t)); }

	static float burst(int s, int t) { return (float) (8.0 * (1 + 0.04 * s) * (1 + 0.2 * t)); }

	static void release(ServerPlayer p, ArtsCast cast) {
		blink(p, cast.mastery, cast.tier, cast.seed());
		if (cast.tier >= 1) {
			// The charge task lives CHARGE ticks and ends early once the recast marks it spent.
			ArtsTasks.Task witness = ArtsTasks.start(p, SPELL, CHARGE,
					(t, c, age) -> !Boolean.TRUE.equals(t.get("spent")), null);
			// The recast charge stays with the caster.
			witness.followsCaster(c -> {});
			// The recast uses the seed plus one so its visuals differ from the first blink.
			witness.put("charge", true).put("mastery", cast.mastery).put("tier", cast.tier)
					.put("seed", cast.seed() + 1);
		}
	}

	// ── the recast ───────────────────────────────────────────────────────
	/** Spends an open charge on a second blink. */
	static boolean again(ServerPlayer p) {
		// Only the first open, unspent charge is used; every other charge stays untouched.
		for (ArtsTasks.Task t : ArtsTasks.of(p.getUUID(), SPELL)) {
			if (Boolean.TRUE.equals(t.get("charge")) && !Boolean.TRUE.equals(t.get("spent"))) {
				// Marked spent before the blink so the charge task ends and cannot be used twice.
				t.put("spent", true);
				blink(p, (int) t.get("mastery"), (int) t.get("tier"), (int) t.get("seed"));
				return true;
			}
		}
		return false;
	}

	// ── the blink ────────────────────────────────────────────────────────
	static void blink(ServerPlayer p, int s, int t, int seed) {
		ServerLevel level = p.serverLevel();
		Vec3 from = p.position();
		Vec3 look = p.getLookAngle();
		// Vertical aim is clamped to half a block per unit so the blink stays mostly level; a look
		// straight up or down falls back to the yaw direction.
		Vec3 dir = new Vec3(look.x, 0, look.z);
		dir = dir.lengthSqr() < 1.0e-6 ? Vec3.directionFromRotation(0, p.getYRot())
				: dir.normalize().add(0, Math.clamp(look.y / dir.length(), -0.5, 0.5), 0).normalize();
		Vec3 to = clear(level, p, from, dir);

		// The line is cut at the moment of the blink.
		Set<UUID> cut = new HashSet<>();
		// Enemies are collected before the teleport so the path is cut from where the caster
		// stood, and their ids are passed on to the burst.
		AABB box = new AABB(from, to).inflate(CUT + 1);
		for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, box,
				e1 -> e1.isAlive() && ArtsTargets.enemy(p, e1))) {
			Vec3 hit = e.getBoundingBox().getCenter();
			// The line is tested one block up, at body height, widened by half the target's width.
			if (distance(hit, from.add(0, 1, 0), to.add(0, 1, 0)) > CUT + e.getBbWidth() / 2) continue;
			if (ArtsTargets.hit(p, SPELL, e, hit, damage(s, t), ArtsDamage.BLADE)) cut.add(e.getUUID());
		}

		p.teleportTo(to.x, to.y, to.z);
		// Fall distance is cleared so a blink off a ledge does not carry over earlier fall damage.
		p.fallDistance = 0;
		p.setDeltaMovement(dir.scale(0.3));
		p.hurtMarked = true;

		// The tear along the path, and the blink flash.
		Vec3 a = from.add(0, 1, 0), b = to.add(0, 1, 0);
		ArtsVisuals.Effect tear = ArtsVisuals.make(level, STYLE).part(TEAR).owner(p).power(s, t)
				.at(a).vector(b.subtract(a)).radius(BURST).duration(HANG + 2).seed(seed)
				.points(List.of(b)).live();
		ArtsVisuals.make(level, STYLE).part(BLINK).owner(p).power(s, t).at(a)
				.vector(b.subtract(a)).radius(1.0).duration(20).seed(seed + 7).send();
		ArtsTargets.sound(level, from, SoundEvents.ENDERMAN_TELEPORT, 1.2f, 1.4f);
		ArtsTargets.sound(level, to, SoundEvents.PLAYER_ATTACK_SWEEP, 1.5f, 0.6f);
		ArtsTargets.sound(level, to, SoundEvents.TRIDENT_RETURN, 1.5f, 1.5f);

		// The tear hangs, pulling at tier 2, then bursts.
		ArtsTasks.Task hang = ArtsTasks.start(p, SPELL, HANG + 1, (task, c, age) -> {
			// Without a caster the task stops at HANG and never bursts, so the tear fades on the
			// slower close.
			if (c == null) return age < HANG; // no caster: the tear runs out without bursting
			if (t >= 2) pull(c, a, b);
			if (age < HANG) return true;
			rend(c, s, t, a, b, cut);
			task.put("burst", true);
			return false;
		}, (task, c, reason) -> ArtsVisuals.finish(tear.id(),
				Boolean.TRUE.equals(task.get("burst")) ? 2 : 10));
		hang.detached = true;
	}

	/** Tier 2, every hang tick: the tear pulls enemies toward its line. */
	static void pull(ServerPlayer p, Vec3 a, Vec3 b) {
		// Only while the caster is alive.
		if (!p.isAlive()) return;
		AABB box = new AABB(a, b).inflate(6);
		for (LivingEntity e : p.serverLevel().getEntitiesOfClass(LivingEntity.class, box,
				e -> e.isAlive() && ArtsTargets.enemy(p, e))) {
			if (ArtsTargets.boss(e)) continue;
			Vec3 center = e.getBoundingBox().getCenter();
			Vec3 near = nearest(center, a, b);
			Vec3 pull = near.subtract(center);
			double d = pull.length();
			// Enemies already on the line, within 0.6, are left alone so they are not jittered
			// across it.
			if (d < 0.6 || d > 6) continue;
			Vec3 v = pull.normalize().scale(0.22);
			// Existing motion is damped to 60% and a small lift is added so targets slide rather
			// than scrape the ground.
			e.setDeltaMovement(e.getDeltaMovement().scale(0.6).add(v.x, v.y * 0.5 + 0.02, v.z));
			e.hurtMarked = true;
		}
	}

	/** The tear bursts: enemies near the line are cut and thrown outward,
	 *  and soft blocks along it break. */
	static void rend(ServerPlayer p, int s, int t, Vec3 a, Vec3 b, Set<UUID> already) {
		ServerLevel level = p.serverLevel();
		AABB box = new AABB(a, b).inflate(BURST + 1);
		for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, box,
				e -> e.isAlive() && ArtsTargets.enemy(p, e))) {
			Vec3 center = e.getBoundingBox().getCenter();
			if (distance(center, a, b) > BURST + e.getBbWidth() / 2) continue;
			if (!ArtsTargets.hit(p, SPELL, e, nearest(center, a, b), burst(s, t), ArtsDamage.BLADE)) continue;
			Vec3 out = center.subtract(nearest(center, a, b));
			// An enemy centred on the line gets no sideways push, only the upward one.
			out = out.lengthSqr() < 1.0e-4 ? Vec3.ZERO : out.normalize().scale(0.5);
			e.setDeltaMovement(e.getDeltaMovement().add(out.x, 0.25, out.z));
			e.hurtMarked = true;
		}

		// Soft blocks along the line break, at most 80.
		double length = a.distanceTo(b);
		int done = 0;
		// Steps every half block along the line and checks the 3x3x3 cube around each step,
		// stopping after 80 broken blocks in all.
		for (double d = 0; d <= length && done < 80; d += 0.5) {
			// A zero-length line samples only its start point instead of dividing by zero.
			BlockPos at = BlockPos.containing(a.add(b.subtract(a).scale(length < 1.0e-6 ? 0 : d / length)));
			for (BlockPos pos : BlockPos.betweenClosed(at.offset(-1, -1, -1), at.offset(1, 1, 1))) {
				if (done >= 80) break;
				BlockState state = level.getBlockState(pos);
				if (sliceable(state) && ArtsTargets.safeBlock(p, pos)) {
					level.destroyBlock(pos, false, p);
					done++;
				}
			}
		}
		Vec3 mid = a.add(b).scale(0.5);
		ArtsTargets.sound(level, mid, SoundEvents.GLASS_BREAK, 2.0f, 0.6f);
		ArtsTargets.sound(level, mid, SoundEvents.PLAYER_ATTACK_SWEEP, 2.0f, 0.5f);
		ArtsTargets.sound(level, mid, SoundEvents.ENDER_EYE_DEATH, 1.5f, 0.6f);
	}

	// ── block rules (the slice only ever takes what breaks at a touch) ──
	static boolean sliceable(BlockState s) {
		// Blocks with a block entity are never broken, whatever their tags.
		if (s.isAir() || s.hasBlockEntity()) return false;
		return s.is(BlockTags.FLOWERS) || s.is(BlockTags.LEAVES) || s.is(BlockTags.REPLACEABLE_BY_TREES)
				|| s.is(BlockTags.SAPLINGS) || s.is(Tags.Blocks.GLASS_BLOCKS) || s.is(Tags.Blocks.GLASS_PANES);
	}

	/** Furthest loaded spot along dir, up to REACH, where the body fits without collision. */
	static Vec3 clear(ServerLevel level, ServerPlayer p, Vec3 from, Vec3 dir) {
		AABB body = p.getBoundingBox();
		Vec3 best = from;
		for (double d = 0.5; d <= REACH; d += 0.5) {
			Vec3 at = from.add(dir.scale(d));
			AABB moved = body.move(at.subtract(from));
			// The search stops at the first unloaded or blocked step, so the blink never passes
			// through a wall to open space beyond it.
			if (!level.isLoaded(BlockPos.containing(at)) || !level.noCollision(p, moved)) break;
			best = at;
		}
		return best;
	}

	static Vec3 nearest(Vec3 point, Vec3 a, Vec3 b) {
		Vec3 ab = b.subtract(a);
		// A degenerate segment returns its start point; otherwise the projection is clamped to the
		// segment ends.
		double t = ab.lengthSqr() < 1.0e-8 ? 0 : Math.clamp(point.subtract(a).dot(ab) / ab.lengthSqr(), 0, 1);
		return a.add(ab.scale(t));
	}

	static double distance(Vec3 point, Vec3 a, Vec3 b) { return point.distanceTo(nearest(point, a, b)); }
}
