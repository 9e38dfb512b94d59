package dev.arcana.magic.arts.quick;

import dev.arcana.magic.arts.Art;
import dev.arcana.magic.arts.ArtsCast;
import dev.arcana.magic.arts.ArtsDamage;
import dev.arcana.magic.arts.ArtsProxies;
import dev.arcana.magic.arts.ArtsShots;
import dev.arcana.magic.arts.ArtsTargets;
import dev.arcana.magic.arts.ArtsVisuals;
import dev.arcana.util.Guard;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * GALE SHOT (style 810) - a homing gust of wind.
 *
 * <pre>
 *   tap          gust - shoves the creature it hits away, with a small lift, Force damage
 *   MASTERY 1    the shove lifts higher ({@link #LIFT_MASTER})
 *   MASTERY 2+   whirl - the hit creature becomes the eye: enemies around it are pulled in
 *                for {@link #PULL_TICKS}, then the whirl blows and throws everything caught.
 * </pre>
 *
 * A boss takes only {@link #BOSS_SHARE} of any shove or pull, and knockback resistance
 * reduces both.
 */
@EventBusSubscriber(modid = "arcana")
public final class GaleShot {

	private GaleShot() {}

	/** The spell id. */
	public static final String SPELL = "arcana:gale_shot";
	/** The Arts style, within the quick band 801-810. */
	public static final int STYLE = 810;
	static final String FEATURE = "Arcana Arts: Gale Shot";

	// ---- Visual parts -------------------------------------------------------------------

	public static final int GUST = 0;
	public static final int BLOW = 1;
	public static final int STREAM = 2;
	public static final int WHIRL = 3;
	public static final int FIZZLE = 4;

	// ---- Geometry -----------------------------------------------------------------------

	/** How far the look ray reaches for a target. */
	public static final double REACH = 32.0;
	/** Range of the fallback cone search. */
	public static final double NEAR = 8.0;
	/** Half-angle of the fallback cone. */
	public static final double HALF_ANGLE = 90.0;

	// ---- Shot ---------------------------------------------------------------------------

	static final double SPEED = 2.6;
	/** Homing turn rate per tick. */
	static final double TURN = 0.25;
	/** Damage at the bottom and top of the cast scale. */
	static final float DAMAGE_BASE = 3.0F;
	static final float DAMAGE_FULL = 4.5F;

	/** Horizontal shove distance in blocks at a zero-knockback creature. */
	static final double SHOVE = 8.0;
	/** Upward velocity of an ordinary gust's shove. */
	static final double LIFT = 0.35;
	/** Share of a shove or pull a boss still takes. */
	static final double BOSS_SHARE = 0.2;
	/** Upward velocity from mastery one and in the whirl's blow. */
	static final double LIFT_MASTER = 1.0;

	// ---- Whirl --------------------------------------------------------------------------

	/** Radius the whirl pulls from and blows. */
	public static final double PULL_RADIUS = 4.0;
	/** Ticks of suction before the blow. */
	public static final int PULL_TICKS = 10;
	/** Cap on the inward pull per tick. */
	static final double PULL_SPEED = 0.45;

	// ---- Shown durations ----------------------------------------------------------------

	public static final int BLOW_SHOWN = 16;
	public static final int STREAM_SHOWN = 16;
	public static final int FIZZLE_SHOWN = 14;

	/** The art. */
	public static final Art ART = Art.active(SPELL, STYLE, Art.Target.NONE, REACH, GaleShot::release);

	/** One live whirl: the heart (followed), the throw direction fixed at capture,
	 *  {@link #PULL_TICKS} of suction, then the blow. */
	private static final class Whirl {
		final ServerLevel level;
		final UUID owner;
		final UUID heart;
		Vec3 at;
		final Vec3 path;
		final float damage;
		final int mastery;
		final int tier;
		/** When the whirl blows. */
		final long blowsAt;
		/** The live visual of the eye, locked on the heart. */
		UUID look;

		Whirl(ServerLevel level, UUID owner, UUID heart, Vec3 at, Vec3 path, float damage,
				int mastery, int tier, long blowsAt) {
			this.level = level;
			this.owner = owner;
			this.heart = heart;
			this.at = at;
			this.path = path;
			this.damage = damage;
			this.mastery = mastery;
			this.tier = tier;
			this.blowsAt = blowsAt;
		}
	}

	/**
	 * Live whirls across all players and levels, touched only from the server tick and the hit
	 * handler. A whirl leaves the list either at its blow or when its owner is gone or has changed
	 * level.
	 */
	private static final List<Whirl> WHIRLS = new ArrayList<>();

	private static void release(ServerPlayer p, ArtsCast cast) {
		// Damage scales with the cast between 3.0 and 4.5; the same value is captured for the
		// whirl's blow.
		float damage = (float) cast.scale(DAMAGE_BASE, DAMAGE_FULL);
		QuickAim.Aim chosen = QuickAim.choose(p, REACH, NEAR, HALF_ANGLE,
				e -> e.distanceToSqr(p));
		LivingEntity target = chosen.creature();
		Vec3 eye = p.getEyePosition();
		// With no creature or wall to aim at, the shot heads for wherever the look ray lands.
		Vec3 aim = chosen.point() != null ? chosen.point() : QuickAim.point(p, REACH);
		Vec3 dir = aim.subtract(eye);
		// An aim point at the eye itself would normalize to nothing, so the look direction is used
		// instead.
		dir = dir.lengthSqr() < 1.0e-6 ? p.getLookAngle() : dir.normalize();

		ArtsShots.shot(p, SPELL, STYLE, GUST,
				eye.add(dir.scale(0.7)).add(0.0, -0.15, 0.0), dir.scale(SPEED))
				.radius(0.3)
				.life((int) Math.ceil(REACH * 1.4 / SPEED) + 3)
				.homing(target, TURN).homingWall(chosen.wall(), TURN)
				.threat(damage).power(cast.mastery, cast.tier).fade(4)
				.onHit((owner, shot, struck, at) -> strike(owner, shot, struck, at, damage))
				.onEnd((owner, shot, at, ending) -> ended(shot, at, ending))
				.launch();

		ArtsTargets.sound(p, eye, SoundEvents.BREEZE_SHOOT, 0.8F,
				1.3F + p.getRandom().nextFloat() * 0.15F);
	}

	// ---- The landing -------------------------------------------------------------------

	private static void strike(ServerPlayer owner, ArtsShots.Shot shot, LivingEntity e, Vec3 at,
			float damage) {
		// A hit refused by the damage rules shows nothing and moves nothing.
		if (!ArtsTargets.hit(owner, SPELL, e, at, damage, ArtsDamage.FORCE)) {
			return;
		}
		ServerLevel level = owner.serverLevel();
		// The shove direction is horizontal only, so a steep shot still pushes sideways.
		Vec3 path = flat(shot.vel);
		// The burst at the impact point.
		ArtsVisuals.make(level, STYLE).part(BLOW).owner(owner)
				.power(shot.mastery, shot.tier)
				.at(at).vector(path).radius(1.0)
				.duration(BLOW_SHOWN).seed(level.random.nextInt())
				.send();
		ArtsTargets.sound(level, at, SoundEvents.WIND_CHARGE_BURST.value(), 0.9F,
				1.1F + level.random.nextFloat() * 0.15F);
		// A creature killed by the hit is neither thrown nor made the eye of a whirl.
		if (!e.isAlive()) {
			return;
		}
		// Whirls key on tier two and up, while tier one only raises the lift; the whirl carries
		// its own throw instead of the single shove.
		if (shot.tier >= 2) {
			// Mastery two: the creature becomes the eye of a whirl that blows after PULL_TICKS.
			Whirl w = new Whirl(level, owner.getUUID(), e.getUUID(), e.position(), path,
					damage, shot.mastery, shot.tier, level.getGameTime() + PULL_TICKS);
			// The eye's visual, locked on the heart until the blow ends it.
			w.look = ArtsVisuals.make(level, STYLE).part(WHIRL).owner(owner).target(e)
					.power(shot.mastery, shot.tier)
					.at(e.position()).vector(path).radius(PULL_RADIUS)
					.duration(PULL_TICKS * 3).seed(level.random.nextInt())
					.live().id();
			WHIRLS.add(w);
			ArtsTargets.sound(level, at, SoundEvents.BREEZE_IDLE_GROUND, 1.0F, 1.4F);
			return;
		}
		throwAway(owner, e, path, shot.tier >= 1 ? LIFT_MASTER : LIFT, shot.mastery, shot.tier);
	}

	/** Shows a fizzle when the gust stops at terrain or a shield, or flies out. */
	private static void ended(ArtsShots.Shot shot, Vec3 at, ArtsShots.Ending ending) {
		boolean wall = ending == ArtsShots.Ending.TERRAIN || ending == ArtsShots.Ending.SHIELD;
		// Endings other than terrain, shield or expiry leave no fizzle.
		if (!wall && ending != ArtsShots.Ending.EXPIRED) {
			return;   // any other ending: nothing to show
		}
		ArtsVisuals.make(shot.level, STYLE).part(FIZZLE).owner(shot.owner)
				.power(shot.mastery, shot.tier)
				.at(at).vector(shot.vel)
				.duration(FIZZLE_SHOWN).seed(shot.level.random.nextInt())
				.send();
		if (wall) {
			ArtsTargets.sound(shot.level, at, SoundEvents.WIND_CHARGE_BURST.value(), 0.45F, 1.5F);
		}
	}

	/** Horizontal unit vector of {@code v}; straight up or down falls back to +Z. */
	static Vec3 flat(Vec3 v) {
		Vec3 f = new Vec3(v.x, 0.0, v.z);
		// A purely vertical vector has no horizontal heading, so +Z stands in.
		return f.lengthSqr() < 1.0e-6 ? new Vec3(0.0, 0.0, 1.0) : f.normalize();
	}

	/**
	 * The shove + lift. Horizontal travel is {@code SHOVE} blocks at a zero-knockback creature
	 * and nothing at full resistance; a boss keeps {@code BOSS_SHARE} of it.
	 *
	 * <p>The horizontal speed is solved so that, with the airborne drag of 0.91 per tick, the
	 * creature covers that distance over the ticks the lift keeps it in the air.
	 */
	private static void throwAway(ServerPlayer owner, LivingEntity e, Vec3 path, double lift,
			int mastery, int tier) {
		// Resistance is clamped to 0..1 so give stays in 0..1; a boss then keeps a fifth of it.
		double give = 1.0 - Math.clamp(
				e.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE), 0.0, 1.0);
		if (ArtsTargets.boss(e)) {
			give *= BOSS_SHARE;
		}
		if (give <= 0.02) {
			return;   // too resistant to move
		}
		int air = airtime(lift);
		// Geometric series: with 0.91 drag, n airborne ticks travel v * (1 - 0.91^n) / (1 - 0.91),
		// solved for v. For give 1 and air 10, v = 8 * 0.09 / (1 - 0.389), about 1.18 per tick.
		double horizontal = SHOVE * give * (1.0 - 0.91) / (1.0 - Math.pow(0.91, air));
		// Each axis is capped at 3.8 per tick, and the lift keeps at least half its strength
		// however resistant the creature is.
		e.setDeltaMovement(Math.clamp(path.x * horizontal, -3.8, 3.8),
				Math.min(3.8, lift * Math.max(0.5, give)),
				Math.clamp(path.z * horizontal, -3.8, 3.8));
		e.setOnGround(false);
		// hasImpulse and hurtMarked make the new velocity reach the client this tick.
		e.hasImpulse = true;
		e.hurtMarked = true;
		if (e instanceof Mob mob) {
			// Stopping the path keeps the mob's navigation from overriding the throw.
			mob.getNavigation().stop();
		}

		ServerLevel level = owner.serverLevel();
		ArtsVisuals.make(level, STYLE).part(STREAM).owner(owner).target(e)
				.power(mastery, tier)
				.at(e.position()).vector(path)
				.duration(STREAM_SHOWN).seed(level.random.nextInt())
				.send();
	}

	/** Ticks an upward impulse of {@code lift} stays aloft (gravity 0.08, drag 0.98), at most 60. */
	static int airtime(double lift) {
		double y = 0.0;
		double v = lift;
		// Simulated per tick: position then velocity, gravity before drag. A lift of 0.35 lands on
		// tick 9; a lift of 1.0 stays longer, capped at 60.
		for (int t = 1; t < 60; t++) {
			y += v;
			v = (v - 0.08) * 0.98;
			if (y <= 0.0) {
				return t;
			}
		}
		return 60;
	}

	// ---- The whirl ----------------------------------------------------------------------

	@SubscribeEvent
	public static void tick(ServerTickEvent.Post event) {
		// Skipping the guarded pass when idle keeps the common tick cheap.
		if (WHIRLS.isEmpty()) {
			return;
		}
		// Faults inside are caught under FEATURE rather than reaching the tick loop.
		Guard.run(FEATURE, () -> {
			MinecraftServer server = event.getServer();
			Iterator<Whirl> it = WHIRLS.iterator();
			while (it.hasNext()) {
				Whirl w = it.next();
				ServerPlayer owner = ArtsProxies.player(server, w.owner);
				// Whirls never cross levels; a missing owner also has no one to credit the damage
				// to.
				if (owner == null || owner.level() != w.level) {
					ArtsVisuals.finish(w.look, 8);   // owner gone or in another level: drop the whirl
					it.remove();
					continue;
				}
				// The eye follows the creature while it lives.
				Entity found = w.level.getEntity(w.heart);
				// A dead or unloaded heart leaves the eye where it last stood.
				if (found instanceof LivingEntity heart && heart.isAlive()) {
					w.at = heart.position();
				}
				long now = w.level.getGameTime();
				List<LivingEntity> caught = ArtsTargets.enemies(owner,
						w.at.add(0.0, 1.0, 0.0), PULL_RADIUS, 16);
				if (now < w.blowsAt) {
					// The pull: horizontal suction toward the eye, reduced by each creature's
					// knockback resistance.
					for (LivingEntity e : caught) {
						// The heart is not pulled toward itself.
						if (e.getUUID().equals(w.heart)) {
							continue;
						}
						Vec3 in = w.at.subtract(e.position());
						Vec3 across = new Vec3(in.x, 0.0, in.z);
						double d = across.length();
						// Inside 0.9 blocks the pull would only jitter around the eye.
						if (d < 0.9) {
							continue;   // at the eye - nothing left to close
						}
						double give = 1.0 - Math.clamp(e.getAttributeValue(
								Attributes.KNOCKBACK_RESISTANCE), 0.0, 1.0);
						if (ArtsTargets.boss(e)) {
							give *= BOSS_SHARE;
						}
						// Grows with distance up to PULL_SPEED, eased off near the eye.
						Vec3 pull = across.scale(Math.min(PULL_SPEED, d * 0.3) * give / d);
						// Vertical speed is kept at least 0.05 so creatures are not dragged into
						// the ground while pulled.
						e.setDeltaMovement(pull.x, Math.max(e.getDeltaMovement().y, 0.05),
								pull.z);
						e.hasImpulse = true;
						e.hurtMarked = true;
					}
					// The whirl stays in the list until its blow tick.
					continue;
				}
				// The blow: damage and throw everything caught along the whirl's path.
				ArtsVisuals.finish(w.look, 6);   // the eye breaks
				ArtsVisuals.make(w.level, STYLE).part(BLOW).owner(owner)
						.power(w.mastery, w.tier)
						.at(w.at.add(0.0, 1.0, 0.0)).vector(w.path).radius(5.0)
						.duration(22).seed(w.level.random.nextInt())
						.send();
				ArtsTargets.sound(w.level, w.at, SoundEvents.BREEZE_WIND_CHARGE_BURST.value(), 1.2F, 0.8F);
				// The heart is in the caught list too, so it is hit and thrown at the blow.
				for (LivingEntity e : caught) {
					if (ArtsTargets.hit(owner, SPELL, e, w.at.add(0.0, 1.0, 0.0),
							w.damage, ArtsDamage.FORCE) && e.isAlive()) {
						throwAway(owner, e, w.path, LIFT_MASTER, w.mastery, w.tier);
					}
				}
				// Removed after the blow, whatever was caught, so each whirl blows once.
				it.remove();
			}
		});
	}

	@SubscribeEvent
	public static void stopped(ServerStoppedEvent event) {
		// Whirls hold level references and must not outlive the server.
		WHIRLS.clear();
	}

	/** Debug: live gusts and whirls. */
	public static Map<String, Object> debug(ServerPlayer p) {
		int whirls = 0;
		for (Whirl w : WHIRLS) {
			if (w.owner.equals(p.getUUID())) {
				whirls++;
			}
		}
		return Map.of("whirls", whirls,
				"gusts", ArtsShots.of(p.getUUID(), SPELL).size());
	}
}
