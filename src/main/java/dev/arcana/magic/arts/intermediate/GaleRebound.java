/*
 * Runs the server side of a toggled movement art: an airborne player's client sends a kick
 * request, and the server checks it against per-player Rider state kept in RIDERS. The server then
 * either launches a wall kick off a surface or, from tier 1, a knee that flies at an enemy. Each
 * launch is sent to the client as a Go packet. A knee runs as a per-tick task; when it connects,
 * strike deals damage and rebound launches the player toward a wall face or straight up. On every
 * player tick, settle waits for the drive to finish and for the player to land, then resets the
 * chain and may roll a landing ring. Fall, logout, death, respawn, dimension and server-stop
 * events halve fall damage or tear the state down.
 */
package dev.arcana.magic.arts.intermediate;

import dev.arcana.ability.server.ManaPool;
import dev.arcana.magic.arts.Art;
import dev.arcana.magic.arts.ArtsDamage;
import dev.arcana.magic.arts.ArtsTargets;
import dev.arcana.magic.arts.ArtsTasks;
import dev.arcana.magic.arts.ArtsVisuals;
import dev.arcana.magic.beginner.BeginnerTargets;
import dev.arcana.magic.data.MagicCatalog;
import dev.arcana.magic.server.MagicServer;
import dev.arcana.magic.server.PassiveHooks;
import dev.arcana.magic.server.SpellEvolution;
import dev.arcana.magic.server.SpellMastery;
import dev.arcana.magic.shield.ProtectionShields;
import dev.arcana.text.ArcanaText;
import dev.arcana.util.Guard;

import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BellBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.ButtonBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.LeverBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Gale Rebound: a toggled art that lets an airborne player kick off nearby
 * surfaces, knee enemies in reach and rebound after a hit, with the server
 * validating each kick.
 */
@EventBusSubscriber(modid = "arcana")
public final class GaleRebound {
	/**
	 * Key shared by tasks, mastery, evolution and the profile passive check; tasks started under
	 * it are cancelled together by disable, forget and dimension.
	 */
	public static final String SPELL = "arcana:gale_rebound";
	/**
	 * Visual style passed to every ArtsVisuals effect built here and to the toggle art.
	 */
	public static final int STYLE = 605;

	/**
	 * Feature key given to Guard; request and the passive tick do nothing when Guard.off reports
	 * it switched off.
	 */
	public static final String FEATURE = "Arcana Arts: Gale Rebound";

	/**
	 * Part codes for ArtsVisuals.part, one per effect this art shows.
	 */
	public static final int PRESENCE = 0, KICK = 1, KNEE = 2, IMPACT = 3, REBOUND = 4, RING = 5, HURL = 6, CHIPS = 7,
			FIZZ = 8;
	/**
	 * Go packet kinds for the two launches; rebound sends kind 2 and an ended knee sends kind 3 as
	 * literals.
	 */
	public static final int BURST_KICK = 0, BURST_KNEE = 1;

	public static final double SURFACE_REACH = 1.0;
	/**
	 * Mastery 0 and mastery 10 endpoints, blended linearly by practice: at mastery 5 a kick
	 * reaches 7.5 blocks, costs 2.5 mana and bends by 1.0, and the chain allows 4 + 2*5/10 = 5
	 * kicks.
	 */
	public static final double KICK_DISTANCE = 6.0, KICK_DISTANCE_FULL = 9.0;
	public static final int CHAIN = 4, CHAIN_FULL = 6;
	public static final double KICK_COST = 3.0, KICK_COST_FULL = 2.0, BEND = 0.0, BEND_FULL = 2.0;

	/**
	 * Damage multiplier applied in fall while a chain has kicks.
	 */
	public static final float FALL_FACTOR = 0.5f;
	/**
	 * WORK_REACH is the point-to-block distance for triggering blocks; SHOVE_RADIUS is the largest
	 * box gap for a shove, and SHOVE_DISTANCE is the horizontal distance a non-boss is pushed.
	 */
	public static final double WORK_REACH = 1.5, SHOVE_RADIUS = 2.0, SHOVE_DISTANCE = 3.0;
	public static final double KNEE_RANGE = 8.0;
	public static final float KNEE_DAMAGE = 6.0f;
	public static final double KNEE_THROW = 5.0, KNEE_BOSS_THROW = 1.0, KNEE_COST = 4.0;
	public static final double REBOUND_REACH = 6.0, REBOUND_UP = 3.0;
	/**
	 * From tier 2 each knee landed earlier in the chain adds 2 damage, capped at 8: three earlier
	 * knees give 6 + 6 = 12, and five or more give 6 + 8 = 14.
	 */
	public static final float KNEE_STACK = 2.0f, KNEE_STACK_CAP = 8.0f;
	/**
	 * A ground landing after at least LANDING_KICKS kicks at tier 2 costs LANDING_COST mana and
	 * rolls a ring.
	 */
	public static final int LANDING_KICKS = 5;
	public static final double LANDING_COST = 6.0, RING_RADIUS = 5.0;
	public static final double HURL_DISTANCE = 6.0;
	public static final float HURL_DAMAGE = 4.0f, HURL_PER_BLOCK = 2.0f, HURL_CAP = 12.0f;

	static final int KICK_TICKS = 5;
	/**
	 * KICK_CARRY is sent as the carry value of kicks and knee endings; AIR_DRAG is the per-tick
	 * horizontal drag that fling solves against.
	 */
	static final double KICK_CARRY = 0.3, AIR_DRAG = 0.91;
	/**
	 * Knee flight speed in blocks per tick; the knee lasts ceil(distance / 1.25) + KNEE_SLACK
	 * ticks.
	 */
	static final double KNEE_SPEED = 1.25;
	static final int KNEE_SLACK = 4;
	/**
	 * KNEE_AIM widens the off-axis tolerance in kneeTarget; KNEE_LEAD_TICKS turns the target's
	 * per-tick horizontal speed into extra hit reach.
	 */
	static final double KNEE_REACH = 0.45, KNEE_AIM = 0.75, KNEE_LAG = 0.5, KNEE_LEAD_TICKS = 3.0,
			KNEE_LEAD_CAP = 0.6;
	/**
	 * A knee tick counts as stalled when the aim distance shrank by less than 0.12; three stalled
	 * ticks in a row trigger the block probe.
	 */
	static final double KNEE_STALL = 0.12;
	static final int KNEE_STALL_TICKS = 3;
	/**
	 * Smallest dot product between client and server look for the client look to be kept, about
	 * 45.6 degrees apart.
	 */
	static final double LOOK_TRUST = 0.7;
	/**
	 * REBOUND_SPEED caps blocks per tick; REBOUND_STANDOFF is both the gap kept from a wall and
	 * the minimum dot between a face normal and the direction to an enemy.
	 */
	static final double REBOUND_SPEED = 1.2, REBOUND_STANDOFF = 0.2;
	static final int REBOUND_SLACK = 2;
	/**
	 * Caps the target speed used for lead, so the lead never exceeds 0.6 * 3 = 1.8 blocks.
	 */
	static final double LAG_SLACK = 0.6;
	/**
	 * MIN_GAP is the fewest ticks between two kick attempts, refused ones included.
	 */
	static final int MIN_GAP = 4, KICK_PRACTICE = 2, KNEE_PRACTICE = 3;
	/**
	 * Vertical speeds set by fling; bosses get BOSS_LIFT whether shoved or kneed.
	 */
	static final double SHOVE_LIFT = 0.36, KNEE_LIFT = 0.42, BOSS_LIFT = 0.2;
	/**
	 * Most blocks a single burst may trigger.
	 */
	static final int WORK_LIMIT = 12, SHOVE_LIMIT = 12;
	/**
	 * Most wall faces, and most unstruck enemies, the rebound weighs.
	 */
	static final int REBOUND_FACES = 8, REBOUND_FOES = 6;
	/**
	 * Effect durations in ticks; the presence is rebuilt 200 ticks before PRESENCE_TICKS runs out.
	 */
	static final int KICK_VISUAL = 30, IMPACT_VISUAL = 28, REBOUND_VISUAL = 22, FIZZ_VISUAL = 16, PRESENCE_TICKS = 72000;
	static final double DRAG = AIR_DRAG;

	/**
	 * Per-player state. kicks, knees and struck belong to the current airborne chain and are
	 * cleared by settle on landing; the total counters only grow and are read by debug. serial
	 * numbers each Go packet, and the shown fields cache what the presence visual last showed,
	 * where -1 forces a refresh.
	 */
	static final class Rider {
		final UUID id;
		boolean active;
		int kicks, knees, serial;

		/**
		 * Entity ids kneed during this chain; a tier 2 rebound skips them when it looks for a wall
		 * facing a foe.
		 */
		final Set<Integer> struck = new HashSet<>();
		/**
		 * Both times start far in the past so the first request passes the drive and MIN_GAP
		 * checks; while game time is below driveUntil, new kicks and settle wait.
		 */
		long driveUntil = -1_000_000, lastKick = -1_000_000, presenceBorn;
		@Nullable UUID presence;
		int shownLeft = -1, shownMax = -1, shownTier = -1;

		/**
		 * Running knee task; while it is set, request refuses kicks and settle waits.
		 */
		@Nullable ArtsTasks.Task knee;

		int totalKicks, totalKnees, rings, hurled, slams, halved, worked, refused;
		/**
		 * Snapshot of the last action, reported by debug.
		 */
		Map<String, Object> last = Map.of();

		Rider(UUID id) {
			this.id = id;
		}
	}

	/**
	 * Entries are created by enable and tick, and removed by disable, settle or forget; settle
	 * uses remove(key, value) so it cannot drop a newer Rider.
	 */
	static final Map<UUID, Rider> RIDERS = new ConcurrentHashMap<>();

	private GaleRebound() {}

	public static final PassiveHooks HOOKS = new PassiveHooks() {
		@Override
		public void enable(ServerPlayer p, MagicCatalog.Spell spell) {
			// Creates the Rider on first use and marks it active before the presence is drawn.
			Rider r = RIDERS.computeIfAbsent(p.getUUID(), Rider::new);
			r.active = true;
			presence(p, r);
			Vec3 at = p.position().add(0, 0.3, 0);
			sound(p.serverLevel(), at, SoundEvents.BREEZE_IDLE_GROUND, 0.7f, 1.3f);
			sound(p.serverLevel(), at, SoundEvents.WIND_CHARGE_THROW, 0.45f, 1.6f);
			sound(p.serverLevel(), at, SoundEvents.BREEZE_INHALE, 0.5f, 1.4f);
		}

		// Re-marks the Rider active on every call; presence returns early when nothing changed, so
		// repeated calls are cheap.
		@Override
		public boolean tick(ServerPlayer p) {
			if (Guard.off(FEATURE)) {
				return false;
			}
			Rider r = RIDERS.computeIfAbsent(p.getUUID(), Rider::new);
			r.active = true;
			presence(p, r);
			return true;
		}

		// Stops any tasks and the presence visual for this player.
		@Override
		public void disable(ServerPlayer p, boolean recoil, boolean quiet) {
			Rider r = RIDERS.get(p.getUUID());
			if (r == null) {
				return;
			}
			r.active = false;
			ArtsTasks.cancel(p.getUUID(), SPELL);
			if (r.knee != null) {
				ArtsTasks.cancel(r.knee);
			}
			if (r.presence != null) {
				ArtsVisuals.finish(r.presence, quiet ? 6 : 14);
				r.presence = null;
			}
			// Forces the next presence call to rebuild instead of comparing against stale values.
			r.shownTier = r.shownMax = r.shownLeft = -1;
			// A Rider that is mid-chain and not quiet is kept inactive, so fall halving still
			// applies and settle can finish the chain and remove it after landing.
			if (r.kicks == 0 || quiet) {
				RIDERS.remove(p.getUUID());
			}
			if (quiet) {
				return;
			}
			Vec3 at = p.position().add(0, 0.3, 0);
			sound(p.serverLevel(), at, SoundEvents.BREEZE_IDLE_AIR, 0.5f, 0.7f);
			sound(p.serverLevel(), at, SoundEvents.WIND_CHARGE_THROW, 0.35f, 0.8f);
		}

		@Override
		public Component releasedText(MagicCatalog.Spell spell, boolean recoil) {
			return ArcanaText.tr("arcana.gale_rebound.released");
		}
	};

	public static final Art ART = Art.toggle(SPELL, STYLE, HOOKS);

	/**
	 * Requires both the Rider flag and the profile listing the spell as a running passive.
	 */
	public static boolean active(ServerPlayer p) {
		Rider r = RIDERS.get(p.getUUID());
		return r != null && r.active && MagicServer.INSTANCE.profile(p).passives.contains(SPELL);
	}

	/**
	 * Clamps mastery to 0..10 so the blends below never go past their full values.
	 */
	private static int practice(int mastery) {
		return Math.clamp(mastery, 0, 10);
	}

	/**
	 * Uses integer division, so the chain grows in whole steps: mastery 3 gives 4 + 6/10 = 4, and
	 * mastery 5 gives 5.
	 */
	public static int chain(int mastery) {
		return CHAIN + (CHAIN_FULL - CHAIN) * practice(mastery) / 10;
	}

	public static double kickDistance(int mastery) {
		return KICK_DISTANCE + (KICK_DISTANCE_FULL - KICK_DISTANCE) * practice(mastery) / 10.0;
	}

	public static double kickCost(int mastery) {
		return KICK_COST + (KICK_COST_FULL - KICK_COST) * practice(mastery) / 10.0;
	}

	public static double bend(int mastery) {
		return BEND + (BEND_FULL - BEND) * practice(mastery) / 10.0;
	}

	/**
	 * Turns a kick distance into a per-tick speed for the Go packet: 6 blocks gives 0.72 and 9
	 * blocks gives 1.08.
	 */
	static double kickSpeed(double distance) {
		return distance / 8.333333333333334;
	}

	public static float kneeDamage(int tier, int landed) {
		return KNEE_DAMAGE + (tier >= 2 ? Math.min(KNEE_STACK_CAP, KNEE_STACK * Math.max(0, landed)) : 0f);
	}

	/**
	 * Handles a kick request from the client. The client's look direction is
	 * used only if it roughly matches the server's; the heading is mirrored off
	 * the surface found by the server.
	 */
	static void request(ServerPlayer p, GaleReboundPackets.Kick pkt) {
		// Every check below returns quietly, except chain exhaustion and unpaid mana, which fizz
		// and count as refused.
		if (Guard.off(FEATURE)) {
			return;
		}
		Rider r = RIDERS.get(p.getUUID());
		if (r == null || !r.active || !active(p) || !p.isAlive() || p.isSpectator() || p.isPassenger()
				|| p.isFallFlying() || p.getAbilities().flying || p.isSleeping()) {
			return;
		}
		// Kicks are only allowed in the air, out of water and off ladders.
		if (p.onGround() || p.isInWater() || p.onClimbable()) {
			return;
		}
		ServerLevel level = p.serverLevel();
		long now = level.getGameTime();
		// Blocks a kick while a knee flies, while a drive is still running, or within MIN_GAP
		// ticks of the last attempt.
		if (r.knee != null || now < r.driveUntil || now - r.lastKick < MIN_GAP) {
			return;
		}
		int mastery = SpellMastery.level(p, SPELL), tier = SpellEvolution.tier(p, SPELL);
		GaleReboundSurface.Contact surface = GaleReboundSurface.near(level, p, p.getBoundingBox(), 1.6);
		if (surface == null) {
			return;
		}
		// Setting lastKick on a refusal throttles repeated fizzes to one per MIN_GAP ticks.
		if (r.kicks >= chain(mastery)) {
			r.refused++;
			r.lastKick = now;
			fizz(p, surface.point(), surface.normal(), mastery, tier);
			return;
		}
		// If the client look is more than about 45 degrees from the server look, the server look
		// is used instead.
		Vec3 look = pkt.look().normalize();
		Vec3 server = p.getLookAngle();
		if (look.dot(server) < LOOK_TRUST) {
			look = server;
		}
		// From tier 1 a suitable enemy turns the kick into a knee, which costs KNEE_COST instead
		// of the kick cost.
		LivingEntity near = tier >= 1 ? kneeTarget(p, look) : null;
		double cost = near != null ? KNEE_COST : kickCost(mastery);
		// Failing to pay ends the passive as well as refusing this kick.
		if (!ManaPool.spend(p, cost)) {
			r.refused++;
			r.lastKick = now;
			fizz(p, surface.point(), surface.normal(), mastery, tier);
			MagicServer.INSTANCE.endPassiveWith(p, SPELL, true, ArcanaText.tr(
					near != null ? "arcana.gale_rebound.unpaid.knee" : "arcana.gale_rebound.unpaid.kick"));
			return;
		}
		r.kicks++;
		r.totalKicks++;
		r.lastKick = now;
		// Each successful kick clears the fall distance built up so far.
		p.resetFallDistance();

		Vec3 dir = near != null ? toward(p, near) : mirror(look, surface.normal());
		burst(p, r, surface, near, dir, mastery, tier);
		if (near != null) {
			knee(p, r, near, mastery, tier);
		} else {
			// The mirrored flag records whether the look pointed into the surface and was
			// reflected.
			kick(p, r, surface, dir, look.dot(surface.normal()) < 0, mastery);
		}
		SpellMastery.award(p, SPELL, 2);
		presence(p, r);
		// Syncs after mana and mastery changed.
		MagicServer.INSTANCE.sync(p, false);
	}

	/**
	 * Reflects the look only when it heads into the surface, using d - 2(d·n)n: a look of (1,0,0)
	 * against a normal of (-1,0,0) becomes (-1,0,0). A look along or away from the surface is
	 * kept, and a near-zero result falls back to the normal.
	 */
	static Vec3 mirror(Vec3 look, Vec3 n) {
		double into = look.dot(n);
		Vec3 dir = into < 0 ? look.subtract(n.scale(2 * into)) : look;
		return dir.lengthSqr() < 1.0e-6 ? n : dir.normalize();
	}

	/**
	 * Aims from the player's box center at the knee aim point, falling back to the look when the
	 * two coincide.
	 */
	private static Vec3 toward(ServerPlayer p, LivingEntity target) {
		Vec3 d = GaleReboundSurface.kneeAim(p, target).subtract(p.getBoundingBox().getCenter());
		return d.lengthSqr() < 1.0e-6 ? p.getLookAngle() : d.normalize();
	}

	/**
	 * Distance from a point to the box, 0 when inside: for a box from 0 to 1 and the point (2.5,
	 * 0.5, 0.5) it is 1.5.
	 */
	static double gap(AABB box, Vec3 p) {
		double dx = Math.max(0, Math.max(box.minX - p.x, p.x - box.maxX));
		double dy = Math.max(0, Math.max(box.minY - p.y, p.y - box.maxY));
		double dz = Math.max(0, Math.max(box.minZ - p.z, p.z - box.maxZ));
		return Math.sqrt(dx * dx + dy * dy + dz * dz);
	}

	/**
	 * Clamped to 0..1 so the 1 - resistance factors stay between 0 and 1.
	 */
	static double resistance(LivingEntity e) {
		return Math.clamp(e.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE), 0, 1);
	}

	// ---------------------------------------------------------------- wall kicks

	private static void kick(ServerPlayer p, Rider r, GaleReboundSurface.Contact s, Vec3 dir, boolean mirrored,
			int mastery) {
		// Speed comes from the mastery distance, and target -1 marks no entity.
		double distance = kickDistance(mastery);
		float speed = (float) kickSpeed(distance);
		drive(p, r, BURST_KICK, dir, speed, KICK_TICKS, (float) bend(mastery), (float) KICK_CARRY, -1);
		// The drive window ends two ticks before KICK_TICKS; MIN_GAP still spaces out the next
		// kick.
		r.driveUntil = p.serverLevel().getGameTime() + KICK_TICKS - 2;

		r.last = Map.of("kind", "kick", "dir", List.of(dir.x, dir.y, dir.z),
				"distance", distance, "mirrored", mirrored, "surface",
				List.of(s.point().x, s.point().y, s.point().z), "ceiling", s.ceiling());
	}

	/**
	 * Effects shared by both launches: triggers blocks, shoves enemies, then sends the visual and
	 * sounds from the contact point.
	 */
	private static void burst(ServerPlayer p, Rider r, GaleReboundSurface.Contact s, @Nullable LivingEntity near,
			Vec3 dir, int mastery, int tier) {
		ServerLevel level = p.serverLevel();
		Vec3 at = s.point();
		r.worked += work(p, at);

		// Shove nearby enemies away from the contact point, scaled down by
		// knockback resistance.
		Vec3 gustFrom = at.add(s.normal().scale(0.3));
		// Queries a wider sphere, then keeps only enemies whose box lies within SHOVE_RADIUS of
		// the point; the knee target is left alone.
		for (LivingEntity e : ArtsTargets.enemies(p, at, SHOVE_RADIUS + 2.5, 24)) {
			if (e == p || e == near || !e.isAlive() || ProtectionShields.shelters(e, at, p)) {
				continue;
			}
			if (gap(e.getBoundingBox(), at) > SHOVE_RADIUS) {
				continue;
			}
			Vec3 center = e.getBoundingBox().getCenter();
			// Line checked from 0.3 off the surface so the kicked block itself does not block it.
			if (!GaleReboundSurface.clear(level, p, gustFrom, center)) {
				continue;
			}
			Vec3 away = center.subtract(at);
			boolean boss = ArtsTargets.boss(e);
			// Non-bosses are pushed 3 blocks with lift 0.36 and bosses 1 block with lift 0.2, both
			// scaled by knockback resistance: at 0.5 a non-boss goes 1.5 blocks with lift 0.27.
			fling(e, away.lengthSqr() < 1.0e-4 ? s.normal() : away, (boss ? BOSS_LIFT * 5.0 : SHOVE_DISTANCE)
					* (1.0 - resistance(e)), boss ? BOSS_LIFT : SHOVE_LIFT * (1.0 - 0.5 * resistance(e)));
		}

		Vec3 n = s.normal();
		// The second point packs knee and ceiling flags into x and z; the third carries the block
		// state id of the kicked block.
		ArtsVisuals.make(level, STYLE).part(KICK).owner(p).power(mastery, tier).at(at).vector(n)
				.radius(SHOVE_RADIUS * 0.75).duration(KICK_VISUAL)
				.seed((int) (level.getGameTime() * 31 + r.totalKicks * 977 + p.getId()))
				.points(List.of(dir, new Vec3(near != null ? 1 : 0, 5, s.ceiling() ? 1 : 0),
						new Vec3(0, 0, Block.getId(level.getBlockState(s.block())))))
				.send();
		sound(level, at, SoundEvents.WIND_CHARGE_BURST.value(), 0.9f, 1.15f + 0.1f * tier);
		sound(level, at, SoundEvents.BREEZE_JUMP, 0.8f, 1.25f);
		// Plays the kicked block's step sound, or stone when the position is air.
		BlockState struck = level.getBlockState(s.block());
		sound(level, at, struck.isAir() ? SoundEvents.STONE_STEP
				: struck.getSoundType(level, s.block(), p).getStepSound(), 0.8f, 0.7f);
		if (near != null) {
			sound(level, at, SoundEvents.TRIDENT_RIPTIDE_1.value(), 0.8f, 1.5f);
			sound(level, at, SoundEvents.BREEZE_CHARGE, 0.7f, 1.3f);
		}
	}

	/** Triggers doors, trapdoors, gates, levers, buttons and bells within reach of the contact point. */
	private static int work(ServerPlayer p, Vec3 at) {
		// A TRIGGER_BLOCK explosion makes each block react as it does to a wind charge burst; it
		// is built only to pass to onExplosionHit.
		ServerLevel level = p.serverLevel();
		Explosion explosion = new Explosion(level, p, at.x, at.y, at.z, (float) WORK_REACH, false,
				Explosion.BlockInteraction.TRIGGER_BLOCK);
		// Scans a 5x5x5 cube around the point and keeps blocks whose cube lies within WORK_REACH
		// of it.
		int r = (int) Math.ceil(WORK_REACH);
		int worked = 0;
		Set<BlockPos> seen = new HashSet<>();
		BlockPos origin = BlockPos.containing(at);
		for (BlockPos q : BlockPos.betweenClosed(origin.offset(-r, -r, -r), origin.offset(r, r, r))) {
			double dx = Math.max(0, Math.max(q.getX() - at.x, at.x - (q.getX() + 1))),
					dy = Math.max(0, Math.max(q.getY() - at.y, at.y - (q.getY() + 1))),
					dz = Math.max(0, Math.max(q.getZ() - at.z, at.z - (q.getZ() + 1)));
			if (dx * dx + dy * dy + dz * dz > WORK_REACH * WORK_REACH) {
				continue;
			}
			// betweenClosed reuses one mutable position, so it is copied before it goes into the
			// set.
			BlockPos pos = q.immutable();
			BlockState state = level.getBlockState(pos);
			Block b = state.getBlock();
			if (!(b instanceof DoorBlock) && !(b instanceof TrapDoorBlock) && !(b instanceof FenceGateBlock)
					&& !(b instanceof LeverBlock) && !(b instanceof ButtonBlock) && !(b instanceof BellBlock)) {
				continue;
			}
			// The upper half of a door is moved to its lower half, so with the seen set each door
			// fires once.
			if (b instanceof DoorBlock && state.getValue(DoorBlock.HALF) == DoubleBlockHalf.UPPER) {
				pos = pos.below();
				state = level.getBlockState(pos);
				if (!(state.getBlock() instanceof DoorBlock)) {
					continue;
				}
			}
			if (!seen.add(pos) || !BeginnerTargets.usable(p, pos)) {
				continue;
			}
			// Items the hit would drop are discarded by the empty consumer.
			state.onExplosionHit(level, pos, explosion, (stack, where) -> {});
			if (++worked >= WORK_LIMIT) {
				break;
			}
		}
		return worked;
	}

	// ---------------------------------------------------------------- air knee

	/** The visible enemy within knee range closest to the view line, or null. */
	@Nullable
	private static LivingEntity kneeTarget(ServerPlayer p, Vec3 look) {
		// Keeps enemies more than 0.5 ahead and within KNEE_RANGE plus half their width. The
		// off-axis distance must stay under half the width plus a quarter of the height plus
		// KNEE_AIM. Score is off / max(1, along): one 4 ahead and 0.5 off scores 0.125, beating
		// one 1 ahead and 0.3 off at 0.3; ties keep the first found.
		Vec3 eye = p.getEyePosition();
		LivingEntity best = null;
		double bestScore = Double.MAX_VALUE;
		for (LivingEntity e : ArtsTargets.enemies(p, eye, KICK_DISTANCE_FULL, 16)) {
			if (e == p || !e.isAlive()) {
				continue;
			}
			Vec3 to = e.getBoundingBox().getCenter().subtract(eye);
			double along = to.dot(look);
			if (along <= 0.5 || to.length() > KNEE_RANGE + e.getBbWidth() * 0.5) {
				continue;
			}
			double off = to.subtract(look.scale(along)).length();
			if (off > e.getBbWidth() * 0.5 + e.getBbHeight() * 0.25 + KNEE_AIM) {
				continue;
			}
			if (!p.hasLineOfSight(e)) {
				continue;
			}
			double score = off / Math.max(1.0, along);
			if (score < bestScore) {
				bestScore = score;
				best = e;
			}
		}
		return best;
	}

	/**
	 * Drives the player toward the target. The hit check is widened by a lead
	 * based on the target's horizontal speed, and the knee ends early when the
	 * path stalls against a block or the target is lost.
	 */
	private static void knee(ServerPlayer p, Rider r, LivingEntity target, int mastery, int tier) {
		ServerLevel level = p.serverLevel();
		Vec3 from = p.getBoundingBox().getCenter();
		Vec3 predictedKnee = GaleReboundSurface.kneeAim(p, target);
		Vec3 dir = predictedKnee.subtract(from);
		double distance = dir.length();
		dir = distance < 0.001 ? p.getLookAngle() : dir.scale(1 / distance);
		// For a 5-block gap: ceil(5 / 1.25) + 4 = 8 ticks of drive.
		int ticks = (int) Math.ceil(distance / KNEE_SPEED) + KNEE_SLACK;
		float speed = (float) KNEE_SPEED;
		drive(p, r, BURST_KNEE, dir, speed, ticks, 0f, (float) KICK_CARRY, target.getId());
		// The drive window outlasts the task by one tick, so settle cannot run before the task
		// ends.
		r.driveUntil = level.getGameTime() + ticks + 3;

		UUID visual = ArtsVisuals.make(level, STYLE).part(KNEE).owner(p).target(target).power(mastery, tier).at(from)
				.vector(dir).radius(distance + 2.0).duration(ticks + 20)
				.seed((int) (level.getGameTime() * 17 + target.getId() * 131))
				.points(List.of(new Vec3(r.knees, 0, 0))).live().id();
		// Keeps the UUID and looks the entity up each tick rather than holding a reference.
		UUID foeId = target.getUUID();
		final Vec3 trail = dir;
		r.last = Map.of("kind", "knee", "target", target.getType().toShortString(),
				"distance", distance, "ticks", ticks);

		// Each tick the callback returns true to keep flying and false to end.
		ArtsTasks.Task task = ArtsTasks.start(p, SPELL, ticks + 2, (t, c, age) -> {
			Entity e = c.serverLevel().getEntity(foeId);
			if (!(e instanceof LivingEntity creature) || !creature.isAlive() || !ArtsTargets.enemy(c, creature)) {
				t.put("why", "lost");
				return false;
			}
			// Fall distance is cleared on every tick of the flight.
			c.resetFallDistance();
			// Lead is the target's horizontal speed this tick, capped at 0.6, times 3: at 0.2
			// blocks per tick the box grows by 0.95 + 0.6 = 1.55.
			double lead = Math.min(LAG_SLACK, Math.hypot(creature.getX() - creature.xo, creature.getZ() - creature.zo))
					* KNEE_LEAD_TICKS;
			if (c.getBoundingBox().inflate(0.95 + lead).intersects(creature.getBoundingBox())) {
				t.put("hit", true);
				return false;
			}
			Vec3 gap = GaleReboundSurface.kneeAim(c, creature).subtract(c.getBoundingBox().getCenter());
			double d = gap.length();
			// The previous distance defaults to d + 1, so the first tick never counts as a stall;
			// the counter only rises from age 3 and resets whenever progress reaches KNEE_STALL.
			double last = t.data.containsKey("d") ? (double) t.get("d") : d + 1;
			int stall = t.data.containsKey("stall") ? (int) t.get("stall") : 0;
			stall = age >= KNEE_STALL_TICKS && d > last - KNEE_STALL ? stall + 1 : 0;
			t.put("d", d).put("stall", stall);
			// After three stalled ticks, a 0.35-block probe toward the aim that collides ends the
			// knee as blocked.
			if (stall >= KNEE_STALL_TICKS && d > 1.0e-3
					&& !c.level().noCollision(c, c.getBoundingBox().move(gap.scale(0.35 / d)))) {
				t.put("why", "blocked");
				return false;
			}
			return true;
		}, (t, c, reason) -> {
			// Only the task stored in r.knee may clear it, or act on the Rider after a miss.
			boolean current = r.knee == t;
			if (current) {
				r.knee = null;
			}
			Entity e = t.level.getEntity(foeId);
			// A landed hit needs the current task, a present player, a DONE ending, the hit flag,
			// a live target and a strike that dealt damage; otherwise the miss path runs.
			boolean hit = current && c != null && reason == ArtsTasks.Reason.DONE && Boolean.TRUE.equals(t.get("hit"))
					&& e instanceof LivingEntity struck && struck.isAlive() && strike(c, r, struck, trail, visual);
			if (hit) {
				return;
			}
			ArtsVisuals.finish(visual, 12);
			if (!current) {
				return;
			}
			// Ends the drive now so settle can close the chain.
			r.driveUntil = Math.min(r.driveUntil, t.level.getGameTime());
			if (c != null) {
				// Sends kind 3 with zero speed and ticks, carrying only KICK_CARRY.
				PacketDistributor.sendToPlayer(c, new GaleReboundPackets.Go(++r.serial, 3, trail, 0f, 0,
						0f, (float) KICK_CARRY, -1));
				sound(t.level, c.position().add(0, 0.8, 0), SoundEvents.BREEZE_IDLE_AIR, 0.5f, 1.5f);
				Object why = t.get("why");
				// Records the task's own reason, such as lost or blocked, when one was set.
				r.last = Map.of("kind", "knee", "ended", why == null ? reason.name().toLowerCase() : why);
			}
		});
		// Stored after start returns, so the callbacks compare against this task.
		r.knee = task;
	}

	/**
	 * Returns false without changing any state when ArtsTargets.hit refuses the damage.
	 */
	private static boolean strike(ServerPlayer c, Rider r, LivingEntity target, Vec3 dir, UUID visual) {
		ServerLevel level = c.serverLevel();
		int mastery = SpellMastery.level(c, SPELL), tier = SpellEvolution.tier(c, SPELL);
		// Damage uses the knees landed before this one: at tier 2 with two earlier knees it is 10.
		float damage = kneeDamage(tier, r.knees);
		Vec3 center = c.getBoundingBox().getCenter();
		if (!ArtsTargets.hit(c, SPELL, target, center, damage, ArtsDamage.FORCE)) {
			return false;
		}
		r.knees++;
		r.totalKnees++;
		r.struck.add(target.getId());
		boolean boss = ArtsTargets.boss(target);
		Vec3 heading = target.getBoundingBox().getCenter().subtract(center);
		double hold = resistance(target);
		// Non-bosses are thrown 5 blocks with lift 0.42 and bosses 1 block with lift 0.2, reduced
		// by knockback resistance.
		fling(target, heading.lengthSqr() < 1.0e-4 ? dir : heading, (boss ? KNEE_BOSS_THROW : KNEE_THROW)
				* (1.0 - hold), (boss ? BOSS_LIFT : KNEE_LIFT) * (1.0 - 0.5 * hold));
		// Places the impact on the near side of the target, half its width back along the flight.
		Vec3 at = target.getBoundingBox().getCenter().subtract(dir.scale(target.getBbWidth() * 0.5));
		ArtsVisuals.finish(visual, 3);
		ArtsVisuals.make(level, STYLE).part(IMPACT).owner(c).target(target).power(mastery, tier).at(at).vector(dir)
				.radius(Math.max(1.0, target.getBbWidth() + 0.4)).duration(KICK_VISUAL - 2)
				.seed((int) (level.getGameTime() * 7 + target.getId() * 53))
				.points(List.of(new Vec3(damage, r.knees, boss ? 1 : 0))).send();
		sound(level, at, SoundEvents.PLAYER_ATTACK_KNOCKBACK, 1.1f, 0.8f);
		sound(level, at, SoundEvents.PLAYER_ATTACK_STRONG, 1.0f, 0.7f);
		sound(level, at, SoundEvents.BREEZE_WIND_CHARGE_BURST.value(), 1.0f, 0.9f + 0.08f * Math.min(4, r.knees));
		SpellMastery.award(c, SPELL, 3);
		// Closes the knee drive before rebound opens its own.
		r.driveUntil = level.getGameTime();
		rebound(c, r, tier, mastery);
		r.last = Map.of("kind", "knee", "ended", "hit", "damage", damage, "knees", r.knees, "boss", boss);
		return true;
	}

	// ---------------------------------------------------------------- rebound

	/**
	 * After a landed knee, drives the player to a nearby wall face, or straight
	 * up when none fits. From tier 2, a face with a clear line to an enemy not
	 * yet struck in this chain is preferred.
	 */
	private static void rebound(ServerPlayer c, Rider r, int tier, int mastery) {
		ServerLevel level = c.serverLevel();
		AABB box = c.getBoundingBox();
		Vec3 center = box.getCenter();
		// Takes at most REBOUND_FACES distinct wall faces within REBOUND_REACH.
		List<GaleReboundSurface.Contact> faces = GaleReboundSurface.distinct(GaleReboundSurface.walls(
				level, c, center, REBOUND_REACH, true, r.totalKnees * 0.37), REBOUND_FACES);
		Vec3 goal = null;
		GaleReboundSurface.Contact onto = null;
		boolean facing = false;
		if (tier >= 2) {
			// Candidates are unstruck enemies within 22 blocks, nearest six first.
			List<LivingEntity> foes = ArtsTargets.enemies(c, center, 2 * REBOUND_REACH + 10, 16).stream()
					.filter(e -> e != c && !r.struck.contains(e.getId()))
					.sorted(Comparator.comparingDouble(e -> e.distanceToSqr(center))).limit(REBOUND_FOES).toList();
			if (!foes.isEmpty()) {
				for (GaleReboundSurface.Contact s : faces) {
					Vec3 stand = standOff(c, s, center);
					if (stand == null) {
						continue;
					}
					for (LivingEntity e : foes) {
						Vec3 to = e.getBoundingBox().getCenter().subtract(s.point());
						// The enemy must lie in front of the face: the direction from the face
						// point has a dot of at least 0.2 with its normal.
						if (to.normalize().dot(s.normal()) < REBOUND_STANDOFF) {
							continue;
						}
						Vec3 o = s.point().add(s.normal().scale(0.3));
						if (GaleReboundSurface.clear(level, c, o, e.getBoundingBox().getCenter())) {
							goal = stand;
							onto = s;
							facing = true;
							break;
						}
					}
					if (goal != null) {
						break;
					}
				}
			}
		}
		// With no facing match, the first face whose stand-off is reachable and free is used.
		if (goal == null) {
			for (GaleReboundSurface.Contact s : faces) {
				goal = standOff(c, s, center);
				if (goal != null) {
					onto = s;
					break;
				}
			}
		}
		// Straight up is tried at 3.0 blocks, then in 0.25 steps down, and the rebound is dropped
		// if no clear lift above 0.3 exists.
		if (goal == null) {
			double up = REBOUND_UP;
			while (up > 0.3 && !level.noCollision(c, box.move(0, up, 0))) {
				up -= 0.25;
			}
			if (up <= 0.3) {
				return;
			}
			goal = center.add(0, up, 0);
		}
		Vec3 travel = goal.subtract(center);
		double distance = travel.length();
		if (distance < 0.3) {
			return;
		}
		Vec3 dir = travel.scale(1 / distance);
		// Ticks are clamped to 1..8, and the speed is distance / ticks so the move ends exactly: 5
		// blocks gives 5 ticks at 1.0.
		int ticks = (int) Math.clamp(Math.ceil(distance / REBOUND_SPEED), 1, 8);
		// A wall landing gets REBOUND_SLACK extra ticks of drive.
		int driven = onto != null ? ticks + REBOUND_SLACK : ticks;
		drive(c, r, 2, dir, (float) (distance / ticks), driven, 0f, 0f, -1);
		r.driveUntil = level.getGameTime() + driven - 1;
		Vec3 wallAt = onto == null ? goal : onto.point();
		int wallState = onto == null ? 0 : Block.getId(level.getBlockState(onto.block()));
		ArtsVisuals.make(level, STYLE).part(REBOUND).owner(c).power(mastery, tier).at(center).vector(dir)
				.radius(distance).duration(ticks + 22).seed((int) (level.getGameTime() * 13 + r.totalKnees * 71))
				.points(List.of(goal, onto == null ? Vec3.ZERO : onto.normal(), wallAt,
						new Vec3(ticks, 0, wallState)))
				.send();
		sound(level, center, SoundEvents.BREEZE_JUMP, 0.9f, 1.5f);
		sound(level, center, SoundEvents.WIND_CHARGE_THROW, 0.6f, 1.3f);
		if (onto != null) {
			GaleReboundSurface.Contact wall = onto;
			// Plays the wall contact sounds once, when the player should arrive.
			ArtsTasks.later(c, SPELL, ticks, (t, cc, age) -> {
				BlockState state = t.level.getBlockState(wall.block());
				sound(t.level, wall.point(), state.isAir() ? SoundEvents.STONE_STEP
						: state.getSoundType(t.level, wall.block(), cc).getStepSound(), 0.8f, 0.9f);
				sound(t.level, wall.point(), SoundEvents.BREEZE_LAND, 0.45f, 1.6f);
				return false;
			});
		}
		r.last = Map.of("kind", "rebound", "facing", facing, "distance", distance, "up", onto == null);
	}

	@Nullable
	private static Vec3 standOff(ServerPlayer c, GaleReboundSurface.Contact s, Vec3 center) {
		AABB box = c.getBoundingBox();
		double standOff = box.getXsize() * 0.5 + REBOUND_STANDOFF;
		Vec3 goal = s.point().add(s.normal().scale(standOff));
		if (goal.distanceTo(center) > REBOUND_REACH) {
			return null;
		}
		return c.level().noCollision(c, box.move(goal.subtract(center))) ? goal : null;
	}

	// ---------------------------------------------------------------- settle

	private static void drive(ServerPlayer p, Rider r, int kind, Vec3 dir, float speed, int ticks, float bend,
			float carry, int target) {
		// Each packet gets the next serial; target is an entity id for knees and -1 otherwise.
		PacketDistributor.sendToPlayer(p, new GaleReboundPackets.Go(++r.serial, kind, dir.normalize(), speed, ticks,
				bend, carry, target));
	}

	/**
	 * Pushes below 0.05 blocks, such as full knockback resistance, are skipped. A vertical
	 * direction falls back to +Z. The speed solves the drag series so the flat travel over the
	 * airtime equals the distance: lift 0.36 gives 10 ticks, and 3 blocks needs 3 * 0.09 / (1 -
	 * 0.91^10), about 0.44 per tick.
	 */
	static void fling(LivingEntity e, Vec3 dir, double blocks, double lift) {
		if (blocks < 0.05) {
			return;
		}
		Vec3 flat = new Vec3(dir.x, 0, dir.z);
		flat = flat.lengthSqr() < 1.0e-4 ? new Vec3(0, 0, 1) : flat.normalize();
		int air = airtime(lift);
		/* Horizontal speed that covers the given distance over the airtime under air drag. */
		double speed = blocks * (1 - AIR_DRAG) / (1 - Math.pow(AIR_DRAG, air));
		e.setDeltaMovement(flat.x * speed, lift, flat.z * speed);
		e.setOnGround(false);
		// Marks the entity so the new velocity is sent to clients.
		e.hurtMarked = true;
		e.hasImpulse = true;
	}

	/** Ticks until a launch with the given vertical speed falls back to its start height, at most 60. */
	static int airtime(double lift) {
		// Steps gravity 0.08 and vertical drag 0.98 each tick; a lift of 0 or less returns 1.
		double y = 0, v = lift;
		for (int t = 1; t < 60; t++) {
			y += v;
			v = (v - 0.08) * 0.98;
			if (y <= 0) {
				return t;
			}
		}
		return 60;
	}

	/**
	 * Runs every player tick and closes a chain once its drive is over and the player has landed
	 * or left free flight.
	 */
	private static void settle(ServerPlayer p, Rider r) {
		// With no chain running, only an inactive Rider is removed.
		if (r.kicks == 0) {
			if (!r.active) {
				RIDERS.remove(p.getUUID(), r);
			}
			return;
		}
		// A dead player skips this wait so the chain still closes.
		if (p.isAlive() && (r.knee != null || p.serverLevel().getGameTime() < r.driveUntil)) {
			return;
		}
		boolean ground = p.onGround(), done = ground || p.isInWater() || p.onClimbable() || p.isPassenger()
				|| p.isFallFlying() || p.getAbilities().flying || !p.isAlive() || p.isSpectator();
		if (!done) {
			return;
		}

		// The kick count is kept before the reset for the ring check.
		int kicks = r.kicks;
		r.kicks = 0;
		r.knees = 0;
		r.struck.clear();
		if (!r.active) {
			RIDERS.remove(p.getUUID(), r);
			return;
		}
		presence(p, r);

		// A ring needs a real ground landing, at least five kicks, tier 2 and the passive still
		// running.
		if (!ground || kicks < LANDING_KICKS || SpellEvolution.tier(p, SPELL) < 2 || !active(p)) {
			return;
		}
		int mastery = SpellMastery.level(p, SPELL);
		// An unpaid ring ends the passive, like an unpaid kick.
		if (!ManaPool.spend(p, LANDING_COST)) {
			r.refused++;
			fizz(p, p.position(), new Vec3(0, 1, 0), mastery, 2);
			MagicServer.INSTANCE.endPassiveWith(p, SPELL, true,
					ArcanaText.tr("arcana.gale_rebound.unpaid.ring"));
			return;
		}
		r.rings++;
		GaleReboundRing.roll(p, r, mastery, kicks);
		MagicServer.INSTANCE.sync(p, false);
	}

	/**
	 * Returns early when no one rides, so most ticks cost one map check.
	 */
	@SubscribeEvent
	public static void tick(PlayerTickEvent.Post event) {
		if (RIDERS.isEmpty() || !(event.getEntity() instanceof ServerPlayer p)) {
			return;
		}
		Rider r = RIDERS.get(p.getUUID());
		if (r == null) {
			return;
		}
		Guard.run(FEATURE, p, () -> settle(p, r));
	}

	/**
	 * Only falls during a chain are softened; falls over 3 blocks are counted.
	 */
	@SubscribeEvent
	public static void fall(LivingFallEvent event) {
		if (RIDERS.isEmpty() || !(event.getEntity() instanceof ServerPlayer p)) {
			return;
		}
		Rider r = RIDERS.get(p.getUUID());
		if (r == null || r.kicks == 0) {
			return;
		}
		Guard.run(FEATURE, p, () -> {
			event.setDamageMultiplier(event.getDamageMultiplier() * FALL_FACTOR);
			if (event.getDistance() > 3) {
				r.halved++;
			}
		});
	}

	/**
	 * Keeps one long-lived visual per player whose vector carries kicks left, chain size and tier:
	 * at mastery 10 with two kicks used it shows (4, 6, 4 of tier).
	 */
	private static void presence(ServerPlayer p, Rider r) {
		ServerLevel level = p.serverLevel();
		long now = level.getGameTime();
		int mastery = SpellMastery.level(p, SPELL), tier = SpellEvolution.tier(p, SPELL), max = chain(mastery);
		int left = Math.max(0, max - r.kicks);
		// Retires the visual 200 ticks before its duration ends, so a new one takes over in time.
		if (r.presence != null && now - r.presenceBorn > PRESENCE_TICKS - 200) {
			ArtsVisuals.finish(r.presence, 12);
			r.presence = null;
		}
		if (r.presence != null && ArtsVisuals.alive(r.presence)) {
			// Unchanged numbers send nothing.
			if (left == r.shownLeft && max == r.shownMax && tier == r.shownTier) {
				return;
			}
			ArtsVisuals.Effect old = ArtsVisuals.current(r.presence);
			// Without a current effect nothing is updated, and the cache keeps its old values.
			if (old == null) {
				return;
			}
			ArtsVisuals.update(new ArtsVisuals.Effect(old.dimension(), old.id(), old.owner(), old.target(),
					old.style(), old.part(), 1, mastery, tier, p.position(), new Vec3(left, max, tier),
					old.radius(), old.born(), old.duration(), old.seed(), old.points()), level);
			r.shownLeft = left;
			r.shownMax = max;
			r.shownTier = tier;
			return;
		}
		// A fresh id with presenceBorn restarts the retirement countdown.
		r.presence = UUID.randomUUID();
		r.presenceBorn = now;
		ArtsVisuals.make(level, STYLE).id(r.presence).part(PRESENCE).owner(p).target(p).power(mastery, tier)
				.at(p.position()).vector(new Vec3(left, max, tier)).radius(1).duration(PRESENCE_TICKS).live();
		r.shownLeft = left;
		r.shownMax = max;
		r.shownTier = tier;
	}

	/** Shows a refused kick or ring at the given point. */
	static void fizz(ServerPlayer p, Vec3 at, Vec3 normal, int mastery, int tier) {
		// Short burst at the refused point; the normal orients the effect.
		ServerLevel level = p.serverLevel();
		ArtsVisuals.make(level, STYLE).part(FIZZ).owner(p).power(mastery, tier).at(at).vector(normal).radius(0.8)
				.duration(FIZZ_VISUAL).seed((int) (level.getGameTime() * 3 + p.getId())).send();
		sound(level, at, SoundEvents.FIRE_EXTINGUISH, 0.25f, 1.9f);
		sound(level, at, SoundEvents.BREEZE_IDLE_AIR, 0.4f, 1.8f);
	}

	static void sound(ServerLevel level, Vec3 at, SoundEvent sound, float volume, float pitch) {
		ArtsTargets.sound(level, at, sound, volume, pitch);
	}

	/**
	 * Drops the Rider first, then cancels its tasks, the knee and the presence visual.
	 */
	private static void forget(UUID id) {
		Rider r = RIDERS.remove(id);
		if (r == null) {
			return;
		}
		ArtsTasks.cancel(id, SPELL);
		if (r.knee != null) {
			ArtsTasks.cancel(r.knee);
		}
		if (r.presence != null) {
			ArtsVisuals.finish(r.presence, 8);
		}
	}

	@SubscribeEvent
	public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
		Guard.always(FEATURE + " (cleanup)", () -> forget(event.getEntity().getUUID()));
	}

	/**
	 * Keeps the Rider across worlds but stops its tasks and drive, moves the presence into the new
	 * level and forces it to redraw.
	 */
	@SubscribeEvent
	public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer p)) {
			return;
		}
		Guard.always(FEATURE, () -> {
			Rider r = RIDERS.get(p.getUUID());
			if (r == null) {
				return;
			}
			ArtsTasks.cancel(p.getUUID(), SPELL);
			r.driveUntil = p.serverLevel().getGameTime();
			if (r.presence != null) {
				ArtsVisuals.rehome(r.presence, p.serverLevel(), p.position());
			}
			r.shownTier = r.shownMax = r.shownLeft = -1;
			presence(p, r);
		});
	}

	/**
	 * Leaving the End through its portal is handled as a dimension change; any other respawn
	 * clears the state.
	 */
	@SubscribeEvent
	public static void respawn(PlayerEvent.PlayerRespawnEvent event) {
		if (event.isEndConquered()) {
			dimension(new PlayerEvent.PlayerChangedDimensionEvent(event.getEntity(), Level.END,
					event.getEntity().level().dimension()));
		} else {
			Guard.always(FEATURE + " (cleanup)", () -> forget(event.getEntity().getUUID()));
		}
	}

	@SubscribeEvent
	public static void death(LivingDeathEvent event) {
		if (RIDERS.isEmpty() || !(event.getEntity() instanceof ServerPlayer p)) {
			return;
		}
		Guard.always(FEATURE + " (cleanup)", () -> forget(p.getUUID()));
	}

	/**
	 * Clears every Rider without cancelling tasks or visuals one by one.
	 */
	@SubscribeEvent
	public static void stopped(ServerStoppedEvent event) {
		Guard.always(FEATURE + " (cleanup)", RIDERS::clear);
	}

	/**
	 * Keys are kept in insertion order; Rider fields appear only when the player has one.
	 */
	public static Map<String, Object> debug(ServerPlayer p) {
		LinkedHashMap<String, Object> out = new LinkedHashMap<>();
		int mastery = SpellMastery.level(p, SPELL), tier = SpellEvolution.tier(p, SPELL);
		out.put("active", active(p));
		out.put("mastery", mastery);
		out.put("tier", tier);
		out.put("chain", chain(mastery));
		out.put("distance", kickDistance(mastery));
		out.put("cost", kickCost(mastery));
		out.put("bend", bend(mastery));
		Rider r = RIDERS.get(p.getUUID());
		if (r != null) {
			out.put("kicks", r.kicks);
			out.put("knees", r.knees);
			out.put("struck", r.struck.size());
			out.put("driving", r.driveUntil > p.serverLevel().getGameTime());
			out.put("kneeFlying", r.knee != null);
			out.put("totalKicks", r.totalKicks);
			out.put("totalKnees", r.totalKnees);
			out.put("rings", r.rings);
			out.put("hurled", r.hurled);
			out.put("slams", r.slams);
			out.put("halvedFalls", r.halved);
			out.put("worked", r.worked);
			out.put("refused", r.refused);
			out.put("last", r.last);
		}
		out.put("riders", RIDERS.size());
		return out;
	}
}
