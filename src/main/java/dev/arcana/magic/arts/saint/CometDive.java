package dev.arcana.magic.arts.saint;

import dev.arcana.magic.arts.Art;
import dev.arcana.magic.arts.ArtsBlast;
import dev.arcana.magic.arts.ArtsCast;
import dev.arcana.magic.arts.ArtsStatus;
import dev.arcana.magic.arts.ArtsTargets;
import dev.arcana.magic.arts.ArtsTasks;
import dev.arcana.magic.arts.ArtsVisuals;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * COMET DIVE - plunging attack. The caster rises for 11 ticks, hangs for 7
 * while the landing mark is taken from the look ray, then dives at it for
 * up to 40 ticks, accelerating. Impact: a blast that scorches and ignites
 * the area. Tier 1: the mark follows the look during the dive. Tier 2:
 * enemies around the impact are stunned and set alight.
 */
public final class CometDive {
	public static final String SPELL = "arcana:comet_dive";
	public static final int STYLE = 109;
	public static final int COMET = 0, LAUNCH = 1, IMPACT = 2;

	public static final int RISE = 11, HANG = 7, DIVE = 40;
	static final double REACH = 30.0, SPEED = 2.6;

	public static final Art ART = Art.active(SPELL, STYLE, Art.Target.NONE, 0, CometDive::release);

	private CometDive() {}

	/** Impact blast damage. */
	public static float damage(int s, int t) { return (float) (18.0 * (1 + 0.04 * s) * (1 + 0.2 * t)); }

	static void release(ServerPlayer p, ArtsCast cast) {
		ServerLevel level = p.serverLevel();
		Vec3 start = p.position();
		ArtsVisuals.make(level, STYLE).part(LAUNCH).owner(p).power(cast.mastery, cast.tier)
				.at(start).radius(2).duration(30).seed(cast.seed()).send();
		ArtsVisuals.Effect comet = ArtsVisuals.make(level, STYLE)
				.part(COMET)
				.owner(p)
				.target(p)
				.power(cast.mastery, cast.tier)
				.at(start)
				.radius(1)
				.duration(RISE + HANG + DIVE + 4)
				.seed(cast.seed())
				.points(List.of(start))
				.live();
		ArtsTargets.sound(
				level, start, SoundEvents.FIREWORK_ROCKET_LAUNCH, 2.0f, 0.6f);
		ArtsTargets.sound(level, start, SoundEvents.BLAZE_SHOOT, 2.0f, 0.5f);
		ArtsTargets.sound(level, start, SoundEvents.GENERIC_EXPLODE.value(), 1.2f, 1.4f);

		// Liftoff: nearby enemies are thrown outward and set alight.
		for (LivingEntity e : ArtsTargets.enemies(p, start, 3.0, 16)) {
			Vec3 out = e.position().subtract(start);
			out = new Vec3(out.x, 0, out.z);
			out = out.lengthSqr() < 1.0e-4 ? Vec3.ZERO : out.normalize().scale(0.8);
			e.setDeltaMovement(out.x, 0.4, out.z);
			e.hurtMarked = true;
			e.igniteForSeconds(3);
		}

		ArtsTasks.Task task = ArtsTasks.start(
				p, SPELL, RISE + HANG + DIVE, (t, c, age) -> step(c, cast, t, age, start), (t, c, reason) -> {
					ArtsVisuals.finish(comet.id(), 8);
					// Fall distance is cleared on every ending, including an interrupted one, so
					// the dive never causes fall damage.
					if (c != null) c.fallDistance = 0;
				});
		task.put("comet", comet.id());
	}

	static boolean step(ServerPlayer p, ArtsCast cast, ArtsTasks.Task task, int age, Vec3 start) {
		// Cleared every tick so the rise and dive never build up fall damage.
		p.fallDistance = 0;
		if (age < RISE) {
			push(p, new Vec3(0, 1.75, 0));
			return true;
		}
		if (age < RISE + HANG) {
			push(p, new Vec3(0, 0.02, 0)); // a marksman holding still
			// The mark is taken on the last hang tick, from where the caster then looks.
			if (age == RISE + HANG - 1) {
				task.put("mark", mark(p, start));
				ArtsTargets.sound(p.serverLevel(), p.position(), SoundEvents.FIRECHARGE_USE, 1.5f, 0.5f);
			}
			return true;
		}

		Vec3 mark = (Vec3) task.get("mark");
		// Covers a dive that begins with no stored mark.
		if (mark == null) mark = mark(p, start); // no mark stored yet
		if (cast.tier >= 1) {
			// The landing point follows the look, at most 0.7 blocks per tick.
			Vec3 wanted = mark(p, start);
			Vec3 slide = wanted.subtract(mark);
			double limit = 0.7;
			// Example: a wanted point 3 blocks away moves the mark 0.7 blocks this tick.
			if (slide.lengthSqr() > limit * limit) slide = slide.normalize().scale(limit);
			mark = mark.add(slide);
			task.put("mark", mark);
		}

		Vec3 to = mark.subtract(p.position());
		int diving = age - RISE - HANG;
		// Landing also happens on the last dive tick, or on ground or wall contact after the first
		// two dive ticks, so the dive cannot end without an impact.
		boolean landed = to.lengthSqr() < 2.5 * 2.5 || age >= RISE + HANG + DIVE - 1
				|| (diving > 2 && (p.onGround() || p.horizontalCollision || p.verticalCollisionBelow));
		if (landed) {
			// Snap to the mark when reasonably close so the blast does not
			// center on the air above it.
			if (to.lengthSqr() < 2.5 * 2.5) {
				p.teleportTo(mark.x, mark.y, mark.z);
			}
			impact(
					p,
					cast,
					p.position());
			return false;
		}

		// Accelerate toward the mark, capped at SPEED.
		push(p, to.normalize().scale(Math.min(SPEED, 1.0 + diving * 0.25)));
		if ((age % 4) == 0) ArtsTargets.sound(p.serverLevel(), p.position(), SoundEvents.BLAZE_BURN, 1.2f, 0.5f);
		return true;
	}

	static void push(ServerPlayer p, Vec3 velocity) {
		// The velocity is set rather than added, so each tick fully replaces the caster's motion.
		p.setDeltaMovement(velocity);
		p.hurtMarked = true;
		// Flying is switched off so the set motion is not overridden.
		if (p.getAbilities().flying) {
			p.getAbilities().flying = false;
			p.onUpdateAbilities();
		}
	}

	/** Where the look ray hits within 60 blocks, else 40 blocks out along it;
	 *  kept within REACH of the start horizontally and dropped to the ground. */
	static Vec3 mark(ServerPlayer p, Vec3 start) {
		ServerLevel level = p.serverLevel();
		Vec3 eye = p.getEyePosition();
		BlockHitResult hit = level.clip(new ClipContext(
				eye, eye.add(p.getLookAngle().scale(REACH * 2)), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
		Vec3 point = hit.getType() == HitResult.Type.BLOCK
				? hit.getLocation()
				: eye.add(p.getLookAngle().scale(40.0));
		// Horizontal distance from the start is capped at REACH.
		Vec3 flat = new Vec3(point.x - start.x, 0, point.z - start.z);
		// Example: a point 50 blocks out is pulled back to 30 along the same heading, keeping its
		// height.
		if (flat.lengthSqr() > REACH * REACH)
			point = new Vec3(start.x, point.y, start.z).add(
					flat.normalize().scale(REACH));
		return GlacierFall.ground(level, point);
	}

	static void impact(ServerPlayer p, ArtsCast cast, Vec3 at) {
		ServerLevel level = p.serverLevel();
		p.fallDistance = 0;
		p.setDeltaMovement(Vec3.ZERO);
		p.hurtMarked = true;
		// Tier 0 gives a radius of 4.5; tier 2 gives 5.5, with fires out to 6.0 and stuns out to
		// 7.5.
		float radius = 4.5f + 0.5f * cast.tier;
		ArtsBlast.blast(p, at, damage(cast.mastery, cast.tier), radius, cast.tier, SPELL);
		ArtsBlast.scorch(p, at, radius + 1, cast.seed());
		// Fires around the impact; at tier 2 more of them, and non-boss
		// enemies near the impact are stunned and set alight.
		ArtsBlast.ignite(
				p, at, radius + 0.5, cast.tier >= 2 ? 0.6 : 0.3, cast.seed());
		if (cast.tier >= 2) for (LivingEntity e : ArtsTargets.enemies(p, at, radius + 2, 32)) {
			if (ArtsTargets.boss(e)) continue;
			ArtsStatus.apply(e, ArtsStatus.Kind.STUN, SPELL, p.getUUID(), 40, 0);
			e.igniteForSeconds(4);
		}
		ArtsVisuals.make(level, STYLE).part(IMPACT).owner(p).power(cast.mastery, cast.tier)
				.at(at).radius(radius).duration(60).seed(cast.seed()).send();
		ArtsTargets.sound(level, at, SoundEvents.GENERIC_EXPLODE.value(), 3.0f, 0.6f);
		ArtsTargets.sound(level, at, SoundEvents.ANVIL_LAND, 1.2f, 0.5f);
		ArtsTargets.sound(level, at, SoundEvents.BLAZE_SHOOT, 2.0f, 0.5f);
	}
}
