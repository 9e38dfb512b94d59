package dev.arcana.magic.arts.rapture;

import dev.arcana.ability.server.ManaPool;
import dev.arcana.magic.antimagic.AntiMagic;
import dev.arcana.magic.arts.Art;
import dev.arcana.magic.arts.ArtsBlast;
import dev.arcana.magic.arts.ArtsCast;
import dev.arcana.magic.arts.ArtsDamage;
import dev.arcana.magic.arts.ArtsShots;
import dev.arcana.magic.arts.ArtsTargets;
import dev.arcana.magic.arts.ArtsTasks;
import dev.arcana.magic.arts.ArtsVisuals;
import dev.arcana.magic.clash.SpellClash;
import dev.arcana.magic.data.MagicCatalog;
import dev.arcana.magic.deflectingaura.SpellRays;
import dev.arcana.magic.prison.PrisonRealms;
import dev.arcana.magic.saint.SaintTargets;
import dev.arcana.magic.server.MagicServer;
import dev.arcana.magic.server.MagicSounds;
import dev.arcana.magic.server.SpellMastery;
import dev.arcana.magic.server.SpellVariants;
import dev.arcana.magic.shield.ProtectionShields;
import dev.arcana.magic.shield.ShieldTargets;
import dev.arcana.magic.stats.PlayerStats;
import dev.arcana.magic.stats.StatBalance;
import dev.arcana.magic.wizard.WizardArmor;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

/**
 * The Homing Rapture: a swarm of homing lights that each hunt a target, seize it, carry it on a
 * looping tour, lift it high and burst. A dark caster's swarm also hunts and eats hostile spells.
 */
@EventBusSubscriber(modid = "arcana")
public final class HomingRapture {

	public static final String SPELL = "arcana:homing_rapture";
	public static final int STYLE = 217;

	// part indices within the style
	public static final int SEEK = 0;

	/** A light around a mob it is carrying. */
	public static final int CARRY = 1;

	public static final int CATCH = 2;
	public static final int BLAST = 3;
	public static final int BOUNCE = 4;

	/** A light or carry that ended without a result. */
	public static final int FIZZLE = 5;

	/** A carried mob struck a block face. */
	public static final int SLAM = 6;

	public static final int ERUPT = 7;

	/** The carry's ascent at the end of its tour. */
	public static final int CLIMB = 8;

	/** A hit that did not lift its target. */
	public static final int STRIKE = 9;

	/** Variant id: hunt enemies only. */
	public static final String ENEMIES = "enemies";

	/** Variant id: hunt every living thing except players, armor stands and allies. */
	public static final String EVERYTHING = "everything";

	public static final Art ART = Art
			.active(SPELL, STYLE, Art.Target.NONE, 0.0, HomingRapture::release);

	/** Anti-mages cast the same swarm under the dark twin's name. */
	public static final String DARK = "arcana:dark_rapture";

	public static final Art DARK_ART = Art
			.active(DARK, STYLE, Art.Target.NONE, 0.0, HomingRapture::release);

	/** Mana drained from a struck mage per point of damage. */
	public static final double DRAIN = 12.0;

	/** How close, beyond the light's own step, a light must be to eat a spell. */
	static final double EAT_REACH = 1.6;

	public static final int SPREAD = 8;

	/** Ticks between scans and between carry damage pulses. */
	public static final int CARRY_EVERY = 5;

	/** Ticks a burst mob stays out of the lights' reach. */
	public static final int GRACE = 8;

	/** Damage of the tier-2 landing crater. */
	public static final float STAR_DAMAGE = 12.0F;

	public static final float STAR_RADIUS = 3.5F;

	/** Largest body dimension that can still be lifted. */
	public static final double LIFT_LIMIT = 3.2;

	/** A light stops bouncing off terrain after this many bounces. */
	static final int MAX_BOUNCES = 4;

	static final int HUNT = 0;
	static final int ESCORT = 1;
	static final int IDLE = 2;

	// --- mastery-scaled formulas ---

	static final double TAU = Math.PI * 2.0;

	public static int lights(int mastery, int tier) {
		return tier == 2 ? 64 : tier == 1 ? 44 : 16 + Math.round(mastery * 1.6F);
	}

	public static double range(int mastery, int tier) {
		return tier == 2 ? 90.0 : tier == 1 ? 72.0 : 40 + mastery * 2.0;
	}

	public static double speed(int mastery, int tier) {
		return tier == 2 ? 3.2 : tier == 1 ? 2.8 : 1.9 + mastery * 0.05;
	}

	public static int hunt(int mastery, int tier) {
		return tier == 2 ? 400 : tier == 1 ? 340 : 200 + mastery * 8;
	}

	public static double carrySpeed(int mastery, int tier) {
		return tier == 2 ? 2.4 : tier == 1 ? 2.1 : 1.4 + mastery * 0.04;
	}

	public static int tour(int mastery, int tier) {
		return tier == 2 ? 70 : tier == 1 ? 60 : 34 + mastery * 2;
	}

	/** Height above the ground that the carry climbs to before bursting. */
	public static double climb(int mastery, int tier) {
		return tier == 2 ? 76.0 : tier == 1 ? 64.0 : 36 + mastery * 2.0;
	}

	public static float carryDamage(int mastery, int tier) {
		return tier == 2 ? 1.6F : tier == 1 ? 1.3F : 0.5F + mastery * 0.05F;
	}

	public static float catchDamage(int mastery, int tier) {
		return tier == 2 ? 5.0F : tier == 1 ? 4.0F : 2.0F + mastery * 0.1F;
	}

	public static float slamDamage(int mastery, int tier) {
		return tier == 2 ? 8.0F : tier == 1 ? 6.0F : 3.0F + mastery * 0.2F;
	}

	/** Damage of the burst at the top of the climb. */
	public static float blastDamage(int mastery, int tier) {
		return tier == 2 ? 42.0F : tier == 1 ? 32.0F : 14 + mastery;
	}

	/** Splash radius of the burst. */
	public static double blastReach(int tier) {
		return tier == 2 ? 6.0 : tier == 1 ? 5.0 : 0.0;
	}

	/** New lights scattered from a burst. */
	public static int scatter(int tier) {
		return tier == 2 ? 3 : tier == 1 ? 2 : 0;
	}

	/** Most lights a swarm may have in flight at once. */
	static int cap(int mastery, int tier) {
		return lights(mastery, tier) * 3 / 2;
	}

	/** Most hunters on one target. */
	static int hunters(int tier) {
		return 4 + tier;
	}

	static int escorts(int tier) {
		return 2 + tier;
	}

	/** Turn rate (per-tick steering blend fraction). */
	static double turn(int tier) {
		return tier == 2 ? 0.30 : tier == 1 ? 0.26 : 0.22;
	}

	public static double burstSize(int tier) {
		return tier == 2 ? 11.0 : tier == 1 ? 8.5 : 6.5;
	}

	/** A per-light deterministic value in [0,1). */
	public static double unit(int seed, int i) {
		// Mixes seed and index with 64-bit multiply and xor-shift rounds; int overflow in seed and
		// i is widened to long first only after the int product, so large seeds wrap.
		long h = seed * 0x9E3779B97F4A7C15L + i * 0xC2B2AE3D27D4EB4FL;
		h ^= h >>> 31;
		h *= 0xBF58476D1CE4E5B9L;
		h ^= h >>> 29;
		h *= 0x94D049BB133111EBL;
		h ^= h >>> 32;
		// The top 53 bits scaled by 2^-53 give a double in [0,1), never reaching 1.
		return (h >>> 11) * 0x1.0p-53;
	}

	/** Value noise in [-1,1] sampled along x. */
	public static double wave(double x, int seed) {
		double f = Math.floor(x);
		double t = x - f;
		double a = unit(seed, (int) f) * 2 - 1;
		double b = unit(seed, (int) f + 1) * 2 - 1;
		// Smoothstep easing: t=0.5 stays 0.5, t=0.25 becomes 0.15625, so the curve is flat at each
		// integer knot.
		t = t * t * (3 - 2 * t);
		return a + (b - a) * t;
	}

	/** A unit vector perpendicular to {@code n}. */
	static Vec3 perpendicular(Vec3 n) {
		// The helper axis avoids near-parallel vectors, whose cross product would be almost zero
		// and normalize badly.
		Vec3 helper = Math.abs(n.y) < 0.9 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
		return helper.cross(n).normalize();
	}

	/** The escort orbit: a tilted circle around {@code centre}, radius tracking the body width. */
	public static Vec3 orbit(int seed, double age, Vec3 centre, double width) {
		// The y term of 1.2 keeps the orbit's tilt within about 22 degrees of horizontal, since x
		// and z stay in [-0.5,0.5).
		Vec3 normal = new Vec3(unit(seed, 11) - 0.5, 1.2, unit(seed, 12) - 0.5).normalize();
		Vec3 a = perpendicular(normal);
		Vec3 b = normal.cross(a);
		double angle = unit(seed, 13) * TAU + age * (0.30 + 0.15 * unit(seed, 14))
				* (unit(seed, 15) < 0.5 ? -1 : 1);
		// For a 0.6-wide mob the radius lies between 2.1 and 3.3.
		double r = width * 0.5 + 1.8 + unit(seed, 16) * 1.2;
		return centre.add(a.scale(Math.cos(angle) * r)).add(b.scale(Math.sin(angle) * r));
	}

	/** Whether the swarm may hunt {@code e}: enemies always, and in "everything" mode most non-players. */
	public static boolean prey(ServerPlayer owner, LivingEntity e, boolean everything) {
		if (PrisonRealms.untouchable(e))
			return false;
		if (ArtsTargets.enemy(owner, e))
			return true;
		return everything && e != owner && e.isAlive() && !e.isRemoved() && !e.isSpectator()
				&& !e.isInvulnerable() && e.level() == owner.level()
				&& !(e instanceof Player) && !(e instanceof ArmorStand)
				&& SaintTargets.owner(e) == null && !ArtsTargets.ally(owner, e);
	}

	/** Whether a carried mob may stay carried. */
	static boolean held(ServerPlayer owner, LivingEntity e) {
		// Players and saint-owned mobs stay carried only while they count as enemies; any ally is
		// always released.
		return e.isAlive() && !e.isRemoved() && e.level() == owner.level()
				&& !ArtsTargets.ally(owner, e) && (!(e instanceof Player)
						&& SaintTargets.owner(e) == null || ArtsTargets.enemy(owner, e));
	}

	/** Whether a body can be lifted at all: no bosses, no AI-less mobs, no flyers, nothing too big. */
	static boolean liftable(LivingEntity e) {
		if (ArtsTargets.boss(e) || e instanceof ArmorStand || e instanceof Mob mob && mob.isNoAi()
				|| PrisonRealms.belongs(e))
			return false;
		if (e instanceof Player player && (player.isCreative() || player.getAbilities().flying))
			return false;
		EntityDimensions d = e.getDimensions(Pose.STANDING);
		return Math.max(d.width(), d.height()) <= LIFT_LIMIT;
	}

	/** Damages {@code e} unless a shield shelters it from {@code from}. */
	private static void hurt(ServerPlayer owner, LivingEntity e, float amount, Vec3 from) {
		hurt(owner, e, amount, from, false);
	}

	/** With {@code spare}, the damage never takes the target below one health. */
	private static void hurt(ServerPlayer owner, LivingEntity e, float amount, Vec3 from,
			boolean spare) {
		if (amount <= 0 || !e.isAlive() || ProtectionShields.shelters(e, from, owner))
			return;
		// The arcane armor factor scales the raw amount before any spare cap, and mana drain uses
		// the unscaled amount.
		float dealt = amount * WizardArmor.arcaneDamage(owner, spellOf(owner));
		if (spare) {
			// cap before the damage stat's boost is applied
			double boost = StatBalance.damage(PlayerStats.level(owner, StatBalance.Stat.DAMAGE));
			// Dividing by the damage boost keeps the boosted hit at most health minus one; at 10
			// health and a 1.5 boost the cap is 6.
			dealt = (float) Math.min(dealt, (e.getHealth() - 1) / boost);
			// Hits under 0.05 after the cap are skipped, so a target already at one health takes
			// no further spared damage.
			if (dealt < 0.05F)
				return;
		}
		// Clearing the invulnerability window lets pulses every few ticks land instead of being
		// swallowed by the hurt cooldown.
		e.invulnerableTime = 0;
		if (e.hurt(ArtsDamage.of(owner, ArtsDamage.STAR), dealt)) {
			SpellMastery.combat(owner, spellOf(owner));
			drain(owner, e, amount);
		}
	}

	/** An anti-mage's strikes drain mana from a struck mage. */
	static void drain(ServerPlayer owner, LivingEntity e, float amount) {
		if (e instanceof ServerPlayer victim && AntiMagic.antiMage(owner) && !AntiMagic.antiMage(victim)) {
			double have = ManaPool.refresh(victim);
			// Drain is 12 mana per unscaled damage point, capped at what the victim holds: 4
			// damage with 30 mana takes 30.
			double take = Math.min(have, amount * DRAIN);
			if (take <= 0)
				return;
			ManaPool.set(victim, have - take);
			AntiMagic.eat(owner, take, victim.position());
			drained += take;
		}
	}

	/**
	 * Sets a body's motion; players get it sent to their client and are marked as held for
	 * two seconds.
	 */
	static void push(LivingEntity e, Vec3 velocity) {
		if (e instanceof ServerPlayer p) {
			p.setDeltaMovement(velocity);
			p.connection.send(new ClientboundSetEntityMotionPacket(p));
			// Clearing hurtMarked after sending the packet stops the server from sending a second,
			// conflicting motion update.
			p.hurtMarked = false;
			// The hold lasts 40 ticks past the latest push, so it is renewed every carry tick.
			HELD.put(p.getUUID(), p.level().getGameTime() + 40);
		} else {
			e.setDeltaMovement(velocity);
			e.hasImpulse = true;
			if (e instanceof Mob mob) // the navigator would fight the carry otherwise
				mob.getNavigation().stop();
		}
	}

	/** Whether the player is currently being carried. */
	public static boolean carries(ServerPlayer player) {
		Long until = HELD.get(player.getUUID());
		if (until == null)
			return false;
		// An expired entry is removed lazily here as well as in the swarm's periodic sweep.
		if (player.level().getGameTime() <= until)
			return true;
		HELD.remove(player.getUUID());
		return false;
	}

	// --- state ---

	/** One cast's swarm of lights. */
	static final class Swarm {
		final UUID owner;
		final ServerLevel level;
		final int mastery;
		final int tier;
		final int seed;
		final int cap;
		final boolean everything;

		final double range;
		final double speed;
		final double turn;
		final List<Light> lights = new ArrayList<>();

		// refreshed on the scan cadence
		List<LivingEntity> prey = List.of();
		List<ShieldTargets.Target> walls = List.of();

		/** Live hostile spells in range — dark swarms only. */
		List<AntiMagic.Prey> spells = List.of();

		/** Whether the caster was an anti-mage at cast time. */
		final boolean dark;

		boolean over;

		Swarm(ServerPlayer p, int mastery, int tier, int seed, boolean everything) {
			this.owner = p.getUUID();
			this.level = p.serverLevel();
			this.mastery = mastery;
			this.tier = tier;
			this.seed = seed;
			this.everything = everything;
			this.dark = AntiMagic.antiMage(p);
			this.cap = cap(mastery, tier);
			this.range = range(mastery, tier);
			this.speed = speed(mastery, tier);
			this.turn = turn(tier);
		}
	}

	/** One light of a swarm. */
	static final class Light {
		final Swarm swarm;
		final int seed;

		/** Ticks after the cast before this light is launched. */
		final int delay;

		/** Ticks after launch before the light starts steering. */
		final int leave;

		final Vec3 dir;
		@Nullable
		ArtsShots.Shot shot;
		@Nullable
		UUID target;

		/** The shot's last seen owner — a change means the light was turned. */
		@Nullable
		UUID seen;
		@Nullable
		UUID sender;
		@Nullable
		ShieldTargets.Target wall;

		/** The rival spell (shot or projectile) this light is hunting. */
		@Nullable
		Object eats;

		int state = HUNT;
		int bounces;
		boolean launched;
		boolean spent;

		/** Taken over by another owner; from then on it hunts the one who sent it. */
		boolean turned;

		/** A fresh motion sample is owed to the client. */
		boolean pending = true;

		Vec3 sentPos = Vec3.ZERO;
		Vec3 sentVel = Vec3.ZERO;
		int sentAge;

		Light(Swarm swarm, int seed, int delay, Vec3 dir) {
			this.swarm = swarm;
			this.seed = seed;
			this.delay = delay;
			this.dir = dir;
			// unit is below 1, so the cast yields 0 to 3 and the leave time runs from 2 to 5
			// ticks.
			this.leave = 2 + (int) (unit(seed, 3) * 4); // 2..5 ticks
		}

		boolean flying() {
			return launched && !spent && shot != null;
		}
	}

	/** One mob being carried on its tour. */
	static final class Carry {
		final UUID owner;
		final UUID visual = UUID.randomUUID();
		final ServerLevel level;
		final LivingEntity victim;
		final @Nullable Swarm swarm;
		final int seed;
		final int mastery;
		final int tier;
		final int tour;
		final boolean everything;
		final double speed;
		final List<Vec3> route = new ArrayList<>();
		Vec3 vel;
		Vec3 last;
		Vec3 apex = Vec3.ZERO;

		int leg;

		/** Ticks spent climbing; -1 while still on the tour. */
		int climbing = -1;
		int stuck;

		int slammed = -100;
		boolean burst;

		Carry(ServerPlayer owner, LivingEntity victim, @Nullable Swarm swarm, int seed,
				int mastery, int tier, boolean everything, Vec3 heading) {
			this.owner = owner.getUUID();
			this.level = owner.serverLevel();
			this.victim = victim;
			this.swarm = swarm;
			this.seed = seed;
			this.mastery = mastery;
			this.tier = tier;
			this.everything = everything;
			this.tour = tour(mastery, tier);
			this.speed = carrySpeed(mastery, tier);

			// initial kick: along the hit, tipped upward
			Vec3 scoop = heading.lengthSqr() < 1.0E-6 ? new Vec3(0, 1, 0) : heading.normalize();
			// Adding 0.6 to the absolute vertical part always tips the kick upward, even when the
			// hit came from above.
			this.vel = new Vec3(scoop.x, Math.abs(scoop.y) + 0.6, scoop.z)
					.normalize().scale(speed);
			this.last = victim.position();

			// the tour: three waypoints swinging around a point between the catch and the caster
			Vec3 from = victim.position();
			Vec3 home = owner.position();
			// The tour radius is 60 percent of range, but never more than 34 blocks.
			double reach = Math.min(34.0, range(mastery, tier) * 0.6);

			double angle = Math.atan2(vel.z, vel.x);
			double way = unit(seed, 90) < 0.5 ? 1.0 : -1.0;
			WorldBorder border = level.getWorldBorder();

			for (int i = 0; i < 3; i++) {
				angle += way * (0.9 + 0.9 * unit(seed, 91 + i));
				double r = reach * (0.45 + 0.55 * unit(seed, 95 + i));
				// Waypoints swing around a point 65 percent of the way from the catch toward the
				// caster.
				double x = from.x * 0.35 + home.x * 0.65 + Math.cos(angle) * r;
				double z = from.z * 0.35 + home.z * 0.65 + Math.sin(angle) * r;

				// a waypoint in an unloaded chunk or past the world border is pulled toward the caster
				BlockPos column = BlockPos.containing(x, from.y, z);
				if (!level.hasChunkAt(column) || !border.isWithinBounds(column)) {
					// A rejected waypoint is pulled to 30 percent of its offset from the caster,
					// which is not checked again.
					x = home.x + (x - home.x) * 0.3;
					z = home.z + (z - home.z) * 0.3;
				}

				// keep the waypoint above the ground below it
				double ground = level.hasChunkAt(BlockPos.containing(x, from.y, z))
						? level.getHeight(Heightmap.Types.MOTION_BLOCKING,
								Mth.floor(x), Mth.floor(z))
						: from.y;
				// Waypoints sit 7 to 17 blocks above the higher of the ground and four blocks
				// below the catch.
				route.add(new Vec3(x, Math.max(ground, from.y - 4) + 7.0
						+ 10.0 * unit(seed, 99 + i), z));
			}
		}
	}

	private static final List<Swarm> SWARMS = new ArrayList<>();
	private static final Map<UUID, Carry> CARRIED = new HashMap<>();

	/** Burst mobs the lights ignore for a moment — mob uuid → until. */
	private static final Map<UUID, Long> GRACE_UNTIL = new HashMap<>();

	/** Players currently being carried — uuid → until. */
	private static final Map<UUID, Long> HELD = new HashMap<>();

	/** When a mob was last burst, for the recatch count — uuid → blast time. */
	private static final Map<UUID, Long> BLASTED = new HashMap<>();

	// --- observability counters ---

	private static int catches, recatches, blasts, strikes, bounces, craters, scattered;
	private static int absorbed, turned, slams, wallStrikes, eaten, spellHunts;
	private static double drained, lastApex;

	// --- spell naming ---

	/** Anti-mages cast under the dark twin's name. */
	static String spellOf(@Nullable ServerPlayer owner) {
		return owner != null && AntiMagic.antiMage(owner) ? DARK : SPELL;
	}

	// --- entry ---

	/** The cast: builds the swarm, lays out its lights and starts the swarm's task. */
	static void release(ServerPlayer p, ArtsCast cast) {
		ServerLevel level = p.serverLevel();
		int mastery = cast.mastery;
		int tier = cast.tier;
		int seed = cast.seed();

		MagicCatalog.Spell catalogued = MagicCatalog.INSTANCE.spell(spellOf(p));
		MagicCatalog.Variant option = catalogued == null ? null
				: SpellVariants.chosen(MagicServer.INSTANCE.profile(p), catalogued);
		Swarm swarm = new Swarm(p, mastery, tier, seed,
				option != null && "everything".equals(option.id()));

		int n = lights(mastery, tier);

		for (int i = 0; i < n; i++) {
			// a golden-angle shell with a little jitter per light
			double u = (i + unit(seed, i * 5)) / n;
			// y runs from -0.3 to 0.9, so most lights start outward and upward rather than down.
			double y = -0.3 + 1.2 * u; // mostly up-and-out
			double r = Math.sqrt(Math.max(0, 1 - y * y));
			// 2.39996 radians is the golden angle, which keeps neighbouring lights from lining up.
			double a = i * 2.39996 + (unit(seed, i * 5 + 1) - 0.5) * 0.9;
			Vec3 dir = new Vec3(Math.cos(a) * r, y, Math.sin(a) * r).normalize();
			// Launch delays run from 0 to 7 ticks, which the swarm's first 8 ticks of grace cover.
			swarm.lights.add(new Light(swarm, seed * 31 + i * 7919, (int) (unit(seed, i * 5 + 2) * 8),
					dir));
		}

		SWARMS.add(swarm);

		Vec3 eye = p.getEyePosition();
		ArtsVisuals.make(level, STYLE).part(ERUPT).owner(p).target(p).power(mastery, tier).at(eye)
				.radius(3 + tier).duration(22).seed(seed).send();
		MagicSounds.at(level, eye, "homing_launch", 2.0F, 0.75F);
		ArtsTargets.sound(level, eye, SoundEvents.FIREWORK_ROCKET_LAUNCH, 2.0F,
				0.7F + 0.1F * tier);
		ArtsTargets.sound(level, eye, SoundEvents.AMETHYST_BLOCK_RESONATE, 1.6F, 1.4F);

		// The task lasts the hunt time plus the 8-tick launch window.
		ArtsTasks.start(p, spellOf(p), 8 + hunt(mastery, tier),
				(task, caster, age) -> step(swarm, caster, age), (task, caster, reason) -> end(swarm));
	}

	/** One swarm tick: launch due lights, refresh scans, reassign targets. */
	private static boolean step(Swarm swarm, ServerPlayer caster, int age) {
		for (Light light : swarm.lights) {
			if (!light.launched && !light.spent && light.delay <= age) {
				light.launched = true;
				launch(light, caster, caster.getEyePosition().add(light.dir.scale(0.9)),
						light.dir.scale(swarm.speed));
			}
		}

		long now = swarm.level.getGameTime();

		// Spell scans run every other tick because rival spells move fast and eaters need fresh
		// positions.
		if (swarm.dark && age % 2 == 0)
			swarm.spells = AntiMagic.prey(caster, caster.position(), swarm.range, false);

		if (age % CARRY_EVERY == 0) {
			swarm.prey = scan(caster, swarm);
			swarm.walls = ShieldTargets.within(caster, caster.position(), swarm.range);
		}

		// every two seconds: drop lapsed graces, blasts and holds
		if (age % 40 == 0) {
			GRACE_UNTIL.values().removeIf(t -> t < now);
			// Blast records are kept 200 ticks, the same window used for the recatch count.
			BLASTED.values().removeIf(t -> t < now - 200L);
			HELD.values().removeIf(t -> t < now);
		}

		assign(swarm, caster);

		// Spent lights are pruned only after assignment, so counts taken this tick still include
		// them.
		swarm.lights.removeIf(l -> l.spent);

		// alive while lights are still waiting to launch, any fly, or any of its carries go on
		return age <= 8 || !swarm.lights.isEmpty()
				|| CARRIED.values().stream().anyMatch(c -> c.swarm == swarm);
	}

	/** The swarm's end: flying lights fade out. */
	private static void end(Swarm swarm) {
		swarm.over = true;
		SWARMS.remove(swarm);

		// A copy is iterated because stopping a shot runs its end callback, which may touch the
		// list.
		for (Light l : List.copyOf(swarm.lights))
			if (l.flying()) {
				l.shot.fade(10);
				ArtsShots.stop(l.shot, ArtsShots.Ending.EXPIRED);
			}
	}

	// --- flight ---

	private static void launch(Light light, ServerPlayer owner, Vec3 from, Vec3 velocity) {
		Swarm swarm = light.swarm;
		light.seen = owner.getUUID();
		light.pending = true;

		// Life covers the hunt plus the launch window plus 20 ticks, so a light launched last
		// still outlives the hunt.
		light.shot = ArtsShots.shot(owner, spellOf(owner), STYLE, SEEK, from, velocity).radius(0.45)
				.pierce(1)
				.life(hunt(swarm.mastery, swarm.tier) + 8 + 20).threat(blastDamage(swarm.mastery, swarm.tier))
				.wallDamage(shot -> blastDamage(swarm.mastery, swarm.tier) * 0.5).power(swarm.mastery, swarm.tier)
				.fade(6)
				.onStep((o, s) -> steer(light, o, s))
				.onHit((o, s, target, at) -> hit(light, o, s, target, at))
				.onEnd((o, s, at, ending) -> ended(light, o, s, at, ending)).launch();
	}

	// --- scan + assignment ---

	/** Huntable mobs in range; a dark swarm prefers players, and at most the nearest 128 are kept. */
	private static List<LivingEntity> scan(ServerPlayer caster, Swarm swarm) {
		Vec3 at = caster.position();

		double r = swarm.range;
		List<LivingEntity> all = caster.serverLevel().getEntitiesOfClass(LivingEntity.class,
				new AABB(at, at).inflate(r, Math.min(r, 48), r),
				e -> e.distanceToSqr(at) <= r * r && prey(caster, e, swarm.everything));
		if (swarm.dark) {
			// A dark swarm focuses on players whenever any are in range and ignores mobs then.
			List<LivingEntity> players = all.stream().filter(e -> e instanceof Player).toList();
			if (!players.isEmpty())
				all = players;
		}
		if (all.size() <= 128)
			return all;
		ArrayList<LivingEntity> mutable = new ArrayList<>(all);
		mutable.sort(Comparator.comparingDouble(e -> e.distanceToSqr(at)));
		// The sorted copy keeps only the 128 nearest to bound the per-light assignment cost.
		return mutable.subList(0, 128);
	}

	/**
	 * Quota-limited assignment: each light hunts free prey, then a free barrier, then escorts
	 * a carry, otherwise idles. Re-derived every tick.
	 */
	private static void assign(Swarm swarm, ServerPlayer caster) {
		// Eaters run first so lights that took a spell are skipped by the target pass below.
		if (swarm.dark)
			eaters(swarm);
		HashMap<UUID, Integer> hunters = new HashMap<>();
		HashMap<UUID, Integer> escorts = new HashMap<>();

		// Counts are rebuilt from scratch each tick; turned lights are left out because they no
		// longer belong to the swarm.
		for (Light l : swarm.lights)
			if (l.flying() && !l.turned && l.target != null)
				(l.state == ESCORT ? escorts : hunters).merge(l.target, 1, Integer::sum);

		double reach = swarm.range * 1.25; // hysteresis: targets are dropped only past 1.25R
		Vec3 centre = caster.position();

		for (Light l : swarm.lights) {
			if (!l.flying() || l.turned || l.eats != null)
				continue;

			// a hunted barrier is kept while it stands in reach and the scan still sees it
			if (l.wall != null) {
				Vec3 point = ShieldTargets.point(swarm.level, l.wall);
				long core = l.wall.barrier().core();
				if (l.state == HUNT && point != null && point.distanceToSqr(centre) <= reach * reach
						&& swarm.walls.stream()
								.anyMatch(w -> w.barrier().core() == core))
					continue;
				// Moving to idle clears the wall and drops its count before the light looks for a
				// new job.
				move(l, IDLE, null, hunters, escorts);
			}

			LivingEntity current = l.target != null && swarm.level.getEntity(l.target) instanceof LivingEntity e
					? e
					: null;

			boolean alive = current != null && current.isAlive() && !current.isRemoved()
					&& current.level() == swarm.level && current.distanceToSqr(centre) <= reach * reach;

			if (alive) {
				// a hunter whose target got carried becomes its escort; a released target is hunted again
				boolean carried = CARRIED.containsKey(current.getUUID());
				// Hunters switch to escort while their target is carried, since carried mobs are
				// excluded from hits.
				if (l.state == HUNT && carried) {
					move(l, ESCORT, current, hunters, escorts);
				} else if (l.state == ESCORT && !carried)
					move(l, HUNT, current, hunters, escorts);

				if (l.state == HUNT)
					continue; // hunters keep their target while it lives
			}

			// an escort leaves for prey only if that prey has no hunter yet
			LivingEntity free = free(swarm, l, hunters);
			// An escort only leaves for prey nobody hunts; a light without a live target takes any
			// free prey.
			if (free != null
					&& (!alive || hunters.getOrDefault(free.getUUID(), 0) == 0)) {
				move(l, HUNT, free, hunters, escorts);
				continue;
			}
			if (alive)
				continue;

			ShieldTargets.Target wall = freeWall(swarm, l, hunters);
			if (wall != null) {
				hunt(l, wall, hunters, escorts);
				continue;
			}

			LivingEntity circled = circled(swarm, l, escorts);
			if (circled != null) {
				move(l, ESCORT, circled, hunters, escorts);
				continue;
			}

			if (l.target != null || l.state != IDLE)
				move(l, IDLE, null, hunters, escorts);
		}
	}

	/**
	 * Dark swarms: lights without an escort job pick the nearest live hostile spell, at most two
	 * lights per spell.
	 */
	private static void eaters(Swarm swarm) {
		IdentityHashMap<Object, Vec3> live = new IdentityHashMap<>();
		for (AntiMagic.Prey prey : swarm.spells)
			live.put(prey.shot() != null ? prey.shot() : prey.projectile(), prey.at());

		IdentityHashMap<Object, Integer> counts = new IdentityHashMap<>();
		for (Light l : swarm.lights) {
			if (l.eats == null)
				continue;
			// A light loses its spell when it stops flying, is turned, or the spell leaves the
			// scan or ends.
			if (!l.flying() || l.turned || !live.containsKey(l.eats) || gone(l.eats))
				l.eats = null;
			else
				counts.merge(l.eats, 1, Integer::sum);
		}

		if (live.isEmpty())
			return;

		for (Light l : swarm.lights) {
			// Escorts keep their job; every other flying light may be pulled onto a spell.
			if (!l.flying() || l.turned || l.eats != null || l.state == ESCORT)
				continue;

			Object best = null;
			double bestDistance = Double.MAX_VALUE;

			for (Map.Entry<Object, Vec3> entry : live.entrySet())
				if (counts.getOrDefault(entry.getKey(), 0) < 2 && !gone(entry.getKey())) {
					double d = entry.getValue().distanceToSqr(l.shot.pos);

					if (d < bestDistance) {
						bestDistance = d;
						best = entry.getKey();
					}
				}

			// Once every spell has two eaters, no later light can find one, so the loop stops
			// early.
			if (best == null)
				return;
			l.eats = best;
			spellHunts++;
			l.target = null;
			l.wall = null;
			l.state = HUNT;
			counts.merge(best, 1, Integer::sum);
		}
	}

	/** The dark twin's mana cost, used as the eating lights' clash weight. */
	private static double darkWeight() {
		MagicCatalog.Spell spell = MagicCatalog.INSTANCE.spell(DARK);
		// Without a catalogue entry the clash weight falls back to 180.
		return spell == null ? 180.0 : spell.manaCost();
	}

	/** Whether a rival spell has ended. */
	private static boolean gone(Object spell) {
		if (spell instanceof ArtsShots.Shot shot)
			return shot.ended();
		return !(spell instanceof Projectile projectile) || !projectile.isAlive()
				|| projectile.isRemoved();
	}

	/** Where a rival spell is now, or null once it is gone. */
	@Nullable
	private static Vec3 where(Object spell) {
		if (spell instanceof ArtsShots.Shot shot)
			return shot.ended() ? null : shot.pos;
		return spell instanceof Projectile projectile && projectile.isAlive()
				? projectile.getBoundingBox().getCenter()
				: null;
	}

	private static void eat(Light l, ServerPlayer owner, ArtsShots.Shot s) {
		Swarm swarm = l.swarm;
		AntiMagic.Prey prey = null;

		for (AntiMagic.Prey candidate : swarm.spells)
			if (candidate.shot() == l.eats || candidate.projectile() == l.eats) {
				prey = candidate;
				break;
			}

		Vec3 at = where(l.eats);
		l.eats = null;

		// If the spell vanished or left the scan, the light just loses its aim and keeps flying.
		if (prey == null || at == null)
			return;

		double fed = AntiMagic.unmake(prey);
		AntiMagic.eat(owner, fed, at);
		eaten++;
		ArtsVisuals.make(s.level, 1401).part(1).owner(owner).at(at).radius(0.8)
				.duration(16).seed(l.seed).send();
		ArtsTargets.sound(s.level, at, SoundEvents.GLASS_BREAK, 1.0F,
				0.45F + 0.1F * (float) unit(l.seed, 85));
		l.spent = true;
		ArtsShots.stop(s, ArtsShots.Ending.SPENT);
	}

	/** The counted hand-off. */
	private static void move(Light l, int state, @Nullable LivingEntity target,
			Map<UUID, Integer> hunters, Map<UUID, Integer> escorts) {
		if (l.target != null)
			(l.state == ESCORT ? escorts : hunters).computeIfPresent(l.target,
					(id, n) -> n > 1 ? n - 1 : null);
		l.state = state;
		l.target = target == null ? null : target.getUUID();
		l.wall = null;
		if (target != null)
			(state == ESCORT ? escorts : hunters).merge(target.getUUID(), 1, Integer::sum);
	}

	/** A barrier taking a hunter: counted under its own key. */
	private static void hunt(Light l, ShieldTargets.Target wall, Map<UUID, Integer> hunters,
			Map<UUID, Integer> escorts) {
		move(l, HUNT, null, hunters, escorts);
		l.wall = wall;
		// Barriers are counted in the same hunter map as mobs under a synthetic key.
		l.target = wallKey(wall.barrier().core());
		hunters.merge(l.target, 1, Integer::sum);
	}

	/** A barrier's counting key: a fixed high half with the core in the low bits. */
	static UUID wallKey(long core) {
		// The fixed high half keeps barrier keys apart from entity ids, which are random.
		return new UUID(6818835357986021025L, core);
	}

	@Nullable
	private static ShieldTargets.Target freeWall(Swarm swarm, Light l,
			Map<UUID, Integer> hunters) {
		ShieldTargets.Target best = null;
		double bestScore = Double.MAX_VALUE;
		Vec3 at = l.shot.pos;
		int most = hunters(swarm.tier);

		for (ShieldTargets.Target wall : swarm.walls) {
			if (!ShieldTargets.standing(swarm.level, wall))
				continue;
			int n = hunters.getOrDefault(wallKey(wall.barrier().core()), 0);
			if (n >= most)
				continue;
			// Each current hunter adds 100000 to the score, so a less-hunted target beats any
			// nearer one within 316 blocks.
			double score = n * 100_000 + wall.point().distanceToSqr(at);

			if (score < bestScore) {
				bestScore = score;
				best = wall;
			}
		}
		return best;
	}

	/** The least-hunted, then nearest, uncarried prey under the quota. */
	@Nullable
	private static LivingEntity free(Swarm swarm, Light l, Map<UUID, Integer> hunters) {
		LivingEntity best = null;
		double bestScore = Double.MAX_VALUE;
		Vec3 at = l.shot.pos;
		int most = hunters(swarm.tier);

		for (LivingEntity e : swarm.prey)
			if (e.isAlive() && !e.isRemoved() && e.level() == swarm.level
					&& !CARRIED.containsKey(e.getUUID())) {
				int n = hunters.getOrDefault(e.getUUID(), 0);
				if (n >= most)
					continue;
				// The same weighting as for barriers: hunter count first, distance squared second.
				double score = n * 100_000 + e.distanceToSqr(at);

				if (score < bestScore) {
					bestScore = score;
					best = e;
				}
			}
		return best;
	}

	@Nullable
	private static LivingEntity circled(Swarm swarm, Light l, Map<UUID, Integer> escorts) {
		LivingEntity best = null;
		double bestDistance = Double.MAX_VALUE;
		int most = escorts(swarm.tier);

		for (Carry c : CARRIED.values())
			if (c.owner.equals(swarm.owner) && c.level == swarm.level
					&& escorts.getOrDefault(c.victim.getUUID(), 0) < most) {
				double d = c.victim.distanceToSqr(l.shot.pos);

				if (d < bestDistance) {
					bestDistance = d;
					best = c.victim;
				}
			}
		return best;
	}

	// --- steering ---

	private static void steer(Light l, ServerPlayer owner, ArtsShots.Shot s) {
		Swarm swarm = l.swarm;

		// the shot changed hands: from now on the light hunts whoever held it before
		if (l.seen != null && !l.seen.equals(s.owner)) {
			l.turned = true;
			l.sender = l.seen;
			l.target = l.sender;
			l.state = HUNT;
			l.pending = true;
			turned++;
		}
		l.seen = s.owner;

		if (l.pending) {
			l.sentPos = s.pos;
			l.sentVel = s.vel;
			// The sample is stamped one tick back so the drift check projects from the previous
			// step.
			l.sentAge = s.age - 1;
			l.pending = false;
		}

		long now = s.level.getGameTime();

		// carried mobs and mobs under grace are not hit
		s.hit.clear();
		// The hit set is rebuilt every tick so carried and graced mobs cannot be struck by a
		// light.
		s.hit.addAll(CARRIED.keySet());
		for (Map.Entry<UUID, Long> grace : GRACE_UNTIL.entrySet())
			if (grace.getValue() > now)
				s.hit.add(grace.getKey());

		// a fresh light flies straight out for a few ticks before steering
		if (s.age <= l.leave)
			return;

		LivingEntity target = l.target != null && s.level.getEntity(l.target) instanceof LivingEntity e
				&& e.isAlive() ? e : null;

		Vec3 spellAt = l.eats == null ? null : where(l.eats);
		if (l.eats != null && spellAt == null)
			l.eats = null;

		// close enough to a hunted spell, and outweighing it: eat it
		double reach = EAT_REACH + s.vel.length();
		if (spellAt != null && !l.turned && s.pos.distanceToSqr(spellAt) <= reach * reach
				&& SpellClash.outweighs(owner, DARK, darkWeight(), s.radius, 0, l.eats)) {
			eat(l, owner, s);
			return;
		}

		Vec3 goal;
		double pace;

		if (spellAt != null && !l.turned) {
			goal = spellAt;
			// Lights chase spells 25 percent faster than they hunt.
			pace = swarm.speed * 1.25;
		} else if (l.turned) {
			if (target == null)
				return;

			goal = target.getBoundingBox().getCenter();
			pace = swarm.speed;
		} else if (l.state == HUNT && target != null) {
			goal = target.getBoundingBox().getCenter();
			pace = swarm.speed;
		} else if (l.state == ESCORT && target != null) {
			goal = orbit(l.seed, s.age, target.getBoundingBox().getCenter(), target.getBbWidth());
			// Escorts fly 35 percent faster than the carry plus 0.4 so they can close the orbit.
			pace = carrySpeed(swarm.mastery, swarm.tier) * 1.35 + 0.4; // keep up with the carry
		} else if (l.state == HUNT && l.wall != null && ShieldTargets.point(s.level, l.wall, 1.0) != null) {
			goal = ShieldTargets.point(s.level, l.wall, 1.0);
			pace = swarm.speed;
		} else {
			goal = patrol(l, s);
			pace = swarm.speed * 0.5;
		}

		Vec3 to = goal.subtract(s.pos);
		double dist = to.length();
		Vec3 heading = s.vel.lengthSqr() < 1.0E-8 ? l.dir : s.vel.normalize();
		Vec3 want = dist < 1.0E-6 ? heading : to.scale(1.0 / dist);

		// hunters turn harder, and hardest when close
		boolean hunting = l.turned || l.state == HUNT;
		// Within 8 blocks a hunter blends 60 percent toward the goal per tick; idle and escort
		// lights blend 30 percent.
		double turn = hunting ? (dist < 8 ? 0.6 : swarm.turn) : 0.3;

		Vec3 dir = heading.add(want.subtract(heading).scale(turn));
		// wander a little while still far from the goal
		if (dist > 6) {
			dir = dir.add(wave(s.age * 0.21, l.seed) * 0.12, wave(s.age * 0.21, l.seed + 1) * 0.08,
					wave(s.age * 0.21, l.seed + 2) * 0.12);
		}
		if (dir.lengthSqr() < 1.0E-8)
			dir = want;
		dir = dir.normalize();

		// probe ahead and veer off a block face short of the goal
		double speed = s.vel.length() + (pace - s.vel.length()) * 0.25;
		BlockHitResult probe = s.level.clip(new ClipContext(s.pos, s.pos.add(dir.scale(speed * 3 + 1)),
				ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, CollisionContext.empty()));

		if (probe.getType() == HitResult.Type.BLOCK
				&& probe.getLocation().distanceToSqr(s.pos) < (dist - 1) * (dist - 1)) {
			Vec3 normal = Vec3.atLowerCornerOf(probe.getDirection().getNormal());

			// Pushing out along the face normal plus a small lift turns the light off the surface.
			dir = dir.add(normal.scale(0.9)).add(0, 0.25, 0).normalize();
		}

		s.vel = dir.scale(speed);

		// in "everything" mode, non-enemy targets are seized on contact here
		if (swarm.everything && !l.turned && l.state == HUNT && target != null && !s.hit.contains(target.getUUID())
				&& !ArtsTargets.enemy(owner, target)) {
			AABB box = target.getBoundingBox().inflate(s.radius);
			// Inside the inflated box the light has already met the target; otherwise its next
			// step is clipped against it.
			Optional<Vec3> meet = box.contains(s.pos) ? Optional.of(s.pos)
					: box.clip(s.pos, s.pos.add(s.vel));

			if (meet.isPresent()) {
				// only if nothing else and no terrain lies in between
				SpellRays.Contact contact = SpellRays.trace(owner, s.pos, meet.get(), s.radius,
						e1 -> !s.hit.contains(e1.getUUID()));

				if (contact.target() == null && !contact.terrain()) {
					l.spent = true;
					seize(owner, swarm, target, meet.get(), s.vel, l.seed,
							swarm.mastery, swarm.tier, true);
					ArtsShots.stop(s, ArtsShots.Ending.SPENT);
					return;
				}
			}
		}

		// resync the client when the motion drifts from the last sample sent
		if (s.age % 3 == 0 && l.sentPos.add(l.sentVel.scale(s.age - l.sentAge))
				.distanceToSqr(s.pos.add(s.vel)) > 0.3) {
			s.changed();
			l.pending = true;
		}
	}

	/** The idle patrol: circling high above the caster, or above the light itself without one. */
	private static Vec3 patrol(Light l, ArtsShots.Shot s) {
		ServerPlayer caster = s.level.getServer().getPlayerList().getPlayer(l.swarm.owner);
		Vec3 centre = caster != null && caster.level() == s.level ? caster.position() : s.pos;
		// The patrol angle turns 0.045 to 0.08 radians per tick, either way per light.
		double angle = unit(l.seed, 21) * TAU + s.age * (0.045 + 0.035 * unit(l.seed, 22))
				* (unit(l.seed, 23) < 0.5 ? -1 : 1);
		double r = 8 + 8 * unit(l.seed, 24);
		// Patrol height is 14 to 23 blocks, bobbing 2.5 blocks.
		double y = 14 + 9 * unit(l.seed, 25) + 2.5 * Math.sin(s.age * 0.06 + unit(l.seed, 26) * TAU);
		return centre.add(Math.cos(angle) * r, y, Math.sin(angle) * r);
	}

	// --- impacts ---

	private static void hit(Light l, ServerPlayer owner, ArtsShots.Shot s,
			LivingEntity target, Vec3 at) {
		l.spent = true;
		// A turned light's catch has no swarm, so its carry never spawns swarm lights.
		seize(owner, l.turned ? null : l.swarm, target, at, s.vel, l.seed, l.swarm.mastery,
				l.swarm.tier, !l.turned && l.swarm.everything);
	}

	private static void ended(Light l, @Nullable ServerPlayer owner, ArtsShots.Shot s, Vec3 at,
			ArtsShots.Ending ending) {
		// Spent lights already had their outcome handled, so their end does nothing more.
		if (l.spent)
			return;
		Swarm swarm = l.swarm;

		if (ending == ArtsShots.Ending.SHIELD) {
			l.spent = true;
			strikes++;
			wallStrikes++;
			ArtsVisuals.make(s.level, STYLE).part(STRIKE).owner(s.owner).power(swarm.mastery, swarm.tier).at(at)
					.vector(s.vel).radius(1.0).duration(16).seed(l.seed).send();
			MagicSounds.at(s.level, at, "homing_hit", 1.4F, 0.8F + 0.2F * (float) unit(l.seed, 80));
			return;
		}

		boolean hunting = !swarm.over && !l.turned && owner != null;
		// A light bounces off terrain at most four times; the next terrain hit fizzles it.
		if (ending == ArtsShots.Ending.TERRAIN && hunting && l.bounces < MAX_BOUNCES) {
			bounce(l, owner, s, at);
			return;
		}
		// a hunting light that ran out of life is relaunched where it is
		if (ending == ArtsShots.Ending.EXPIRED && hunting) {
			// Relaunching reuses the same light, so a hunting light keeps flying until the swarm
			// ends.
			launch(l, owner, at, s.vel);
			return;
		}

		if (ending == ArtsShots.Ending.ABSORBED)
			absorbed++;
		l.spent = true;
		if (ending != ArtsShots.Ending.ABSORBED && ending != ArtsShots.Ending.TRANSMUTED)
			ArtsVisuals.make(s.level, STYLE).part(FIZZLE).owner(s.owner).power(swarm.mastery, swarm.tier).at(at)
					.radius(1.0).duration(18).seed(l.seed).send();
	}

	/** Reflects the light off the block face it hit, with a little jitter, and relaunches it. */
	private static void bounce(Light l, ServerPlayer owner, ArtsShots.Shot s, Vec3 at) {
		l.bounces++;
		bounces++;
		Vec3 heading = s.vel.lengthSqr() < 1.0E-8 ? l.dir : s.vel.normalize();
		BlockHitResult face = s.level.clip(new ClipContext(at.subtract(heading.scale(0.6)), at.add(heading.scale(0.6)),
				ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, CollisionContext.empty()));
		Vec3 normal = face.getType() == HitResult.Type.BLOCK
				? Vec3.atLowerCornerOf(face.getDirection().getNormal())
				: heading.scale(-1);

		// Mirrors the heading about the face normal, then adds jitter that never points down.
		Vec3 off = heading.subtract(normal.scale(2 * heading.dot(normal)))
				.add((unit(l.seed, 40 + l.bounces) - 0.5) * 0.8, unit(l.seed, 50 + l.bounces) * 0.4,
						(unit(l.seed, 60 + l.bounces) - 0.5) * 0.8);
		// always leave the face at some minimum angle
		double into = off.dot(normal);
		// The normal part of the outgoing direction is raised to at least 0.35 so the light cannot
		// skim back into the face.
		if (into < 0.35)
			off = off.add(normal.scale(0.35 - into));

		ArtsVisuals.make(s.level, STYLE).part(BOUNCE).owner(owner).power(l.swarm.mastery, l.swarm.tier).at(at)
				.vector(normal).radius(1.0).duration(10).seed(l.seed + l.bounces).send();
		MagicSounds.at(s.level, at, "homing_bounce", 0.6F, 1.2F + (float) unit(l.seed, 70 + l.bounces) * 0.5F);
		// The restart sits 0.3 blocks off the face, with at least 0.6 speed.
		launch(l, owner, at.add(normal.scale(0.3)), off.normalize().scale(Math.max(0.6, s.vel.length())));
	}

	public static Map<String, Object> debug(ServerPlayer p) {
		LinkedHashMap<String, Object> out = new LinkedHashMap<>();
		int swarms = 0, lights = 0, hunting = 0, escorting = 0, idle = 0;

		for (Swarm s : SWARMS)
			if (s.owner.equals(p.getUUID())) {
				swarms++;

				for (Light l : s.lights) {
					if (!l.flying())
						continue;
					lights++;

					if (l.state == HUNT)
						hunting++;
					else if (l.state == ESCORT)
						escorting++;
					else
						idle++;
				}
			}

		out.put("swarms", swarms);
		out.put("lights", lights);
		out.put("hunting", hunting);
		out.put("escorting", escorting);
		out.put("idle", idle);
		out.put("carried", CARRIED.size());
		out.put("catches", catches);
		out.put("recatches", recatches);
		out.put("blasts", blasts);
		out.put("strikes", strikes);
		out.put("wallStrikes", wallStrikes);
		out.put("slams", slams);
		out.put("bounces", bounces);
		out.put("scattered", scattered);
		out.put("craters", craters);
		out.put("absorbed", absorbed);
		out.put("turned", turned);
		out.put("eaten", eaten);
		out.put("spellHunts", spellHunts);
		out.put("drained", Math.round(drained));
		out.put("apex", Math.round(lastApex * 10) / 10.0);
		return out;
	}

	// --- the carry ---

	/** A light reaching a mob: lift it into a carry if possible, otherwise just strike it. */
	static void seize(ServerPlayer owner, @Nullable Swarm swarm, LivingEntity victim,
			Vec3 at, Vec3 heading, int seed, int mastery, int tier, boolean everything) {
		ServerLevel level = owner.serverLevel();
		long now = level.getGameTime();
		Vec3 centre = victim.getBoundingBox().getCenter();

		// Already-carried, unliftable or sheltered bodies take half the burst damage as a plain
		// strike.
		if (CARRIED.containsKey(victim.getUUID()) || !liftable(victim)
				|| ProtectionShields.shelters(victim, at, owner)) {
			strikes++;
			hurt(owner, victim, blastDamage(mastery, tier) * 0.5F, at);

			ArtsVisuals.make(level, STYLE).part(STRIKE).owner(owner).target(victim).power(mastery, tier)
					.at(centre).vector(heading).radius(Math.max(1.0F, victim.getBbWidth())).duration(16)
					.seed(seed).send();

			MagicSounds.at(level, centre, "homing_hit", 1.4F, 0.8F + 0.2F * (float) unit(seed, 80));

			return;
		}

		catches++;
		// Long.MIN_VALUE / 2 as the default keeps the subtraction below from overflowing.
		if (BLASTED.getOrDefault(victim.getUUID(), Long.MIN_VALUE / 2) > now - 200L)
			recatches++;

		// Riding and riders are dropped so the carry moves the mob alone.
		if (victim.isPassenger())
			victim.stopRiding();
		victim.ejectPassengers();

		// The catch damage is spared, so the catch itself never kills.
		hurt(owner, victim, catchDamage(mastery, tier), at, true);

		ArtsVisuals.make(level, STYLE).part(CATCH).owner(owner).target(victim).power(mastery, tier).at(centre)
				.vector(heading).radius(Math.max(1.0F, victim.getBbWidth())).duration(14).seed(seed).send();

		MagicSounds.at(level, centre, "homing_hit", 1.6F, 0.7F + 0.15F * tier);
		ArtsTargets.sound(level, centre, SoundEvents.TRIDENT_RIPTIDE_1.value(), 1.2F,
				1.3F + 0.2F * (float) unit(seed, 81));

		// A mob killed anyway, for example by other damage, is not carried.
		if (!victim.isAlive())
			return;

		Carry carry = new Carry(owner, victim, swarm, seed, mastery, tier, everything, heading);
		CARRIED.put(victim.getUUID(), carry);
		GRACE_UNTIL.remove(victim.getUUID());

		ArtsVisuals.make(level, STYLE).id(carry.visual).seed(seed).part(CARRY).owner(owner).target(victim)
				.power(mastery, tier).at(victim.position()).vector(carry.vel).radius(1.0)
				.duration(carry.tour + 140).live();

		// The carry lasts the tour plus 110 ticks, the climb's time limit beyond it.
		ArtsTasks.start(owner, spellOf(owner), carry.tour + 110, (task, caster, age) -> carry(carry, caster, age),
				(task, caster, reason) -> let(carry, caster, reason));
	}

	/** One carry tick: checks, slams, then the tour or the climb. */
	private static boolean carry(Carry c, ServerPlayer owner, int age) {
		LivingEntity v = c.victim;

		if (v.level() != c.level || !held(owner, v))
			return false;

		Vec3 pos = v.position();

		// a teleported or sheltered victim is let go
		if (pos.distanceToSqr(c.last) > 12.0 * 12.0 || ProtectionShields.shelters(v, owner.position(), owner))
			return false;

		// count ticks without real progress
		c.stuck = age > 2 && pos.distanceTo(c.last) < c.speed * 0.3 ? c.stuck + 1 : 0;
		c.last = pos;
		Vec3 centre = v.getBoundingBox().getCenter();

		// The climb starts when the tour time runs out, the route is done, or the mob was stuck 12
		// ticks.
		if (c.climbing < 0 && (age >= c.tour || c.leg >= c.route.size() || c.stuck > 12))
			climb(c, owner, centre);

		// a carried mob that hits a block is hurt and rebounds, at most every 8 ticks
		if (age > 2 && age - c.slammed > 8 && (v.horizontalCollision || v.verticalCollision)) {
			c.slammed = age;
			slams++;
			hurt(owner, v, slamDamage(c.mastery, c.tier), centre, true);

			ArtsVisuals.make(c.level, STYLE).part(SLAM).owner(owner).power(c.mastery, c.tier).at(centre)
					.vector(c.vel.scale(-1).normalize()).radius(Math.max(1.0F, v.getBbWidth())).duration(14)
					.seed(c.seed + age).send();
			ArtsTargets.sound(c.level, centre, SoundEvents.PLAYER_ATTACK_KNOCKBACK, 1.2F, 0.7F);
			ArtsTargets.sound(c.level, centre, SoundEvents.DEEPSLATE_BREAK, 1.0F, 0.8F);

			// A floor or ceiling hit keeps the horizontal motion; a wall hit reverses it at 70
			// percent; both add lift.
			c.vel = v.verticalCollision ? new Vec3(c.vel.x, Math.abs(c.vel.y) + c.speed * 0.5, c.vel.z)
					: new Vec3(-c.vel.x * 0.7, Math.abs(c.vel.y) + c.speed * 0.5, -c.vel.z * 0.7);

			if (!v.isAlive())
				return false;
		}

		Vec3 goal;
		double speed;
		double turn;

		if (c.climbing < 0) {
			goal = c.route.get(c.leg);
			// A waypoint counts as reached within 5 blocks.
			if (centre.distanceToSqr(goal) < 5.0 * 5.0)
				c.leg++;
			speed = c.speed;
			turn = 0.17;
		} else {
			c.climbing++;
			goal = c.apex;
			speed = c.speed * 1.25;
			turn = 0.32;
		}

		Vec3 to = goal.subtract(centre);
		Vec3 heading = c.vel.lengthSqr() < 1.0E-8 ? new Vec3(0, 1, 0) : c.vel.normalize();
		Vec3 want = to.lengthSqr() < 1.0E-6 ? heading : to.normalize();

		// pull up hard when flying low over the ground
		BlockPos below = BlockPos.containing(centre);
		if (c.level.hasChunkAt(below) && heading.y < 0.3
				&& centre.y - c.level.getHeight(Heightmap.Types.MOTION_BLOCKING,
						below.getX(), below.getZ()) < 3.0 + v.getBbHeight() * 0.5) {
			want = new Vec3(want.x, Math.max(want.y, 0.7), want.z).normalize();
			turn = Math.max(turn, 0.45);
		}

		Vec3 dir = heading.add(want.subtract(heading).scale(turn));
		c.vel = (dir.lengthSqr() < 1.0E-8 ? want : dir.normalize()).scale(speed);

		// periodic carry damage, only while on the tour
		if (c.climbing < 0 && age > 0 && age % CARRY_EVERY == 0)
			hurt(owner, v, carryDamage(c.mastery, c.tier), centre, true);

		if (!v.isAlive())
			return false;

		push(v, c.vel);
		v.resetFallDistance();

		// spin non-players while carried
		if (!(v instanceof Player)) {
			float yaw = v.getYRot() + 31.0F;
			v.setYRot(yaw);
			v.setYBodyRot(yaw);
			v.setYHeadRot(yaw);
		}

		// The burst fires near the apex, after 70 climbing ticks, or after 14 stuck ticks.
		if (c.climbing >= 0 && (centre.y >= c.apex.y - 1.5 || c.climbing > 70 || c.stuck > 14)) {
			burst(c, owner);
			return false;
		}

		return true;
	}

	/** Ends the tour: sets the apex above the ground and starts the climb. */
	private static void climb(Carry c, ServerPlayer owner, Vec3 centre) {
		c.climbing = 0;

		BlockPos column = BlockPos.containing(centre);
		double ground = c.level.hasChunkAt(column)
				? c.level.getHeight(Heightmap.Types.MOTION_BLOCKING, column.getX(), column.getZ())
				: centre.y;
		// The apex is at least 20 blocks above the mob and at most 4 below the build limit.
		double top = Math.min(c.level.getMaxBuildHeight() - 4,
				Math.max(ground + climb(c.mastery, c.tier), centre.y + 20));

		// The apex lies six ticks of horizontal motion ahead so the climb curves rather than
		// stops.
		c.apex = new Vec3(centre.x + c.vel.x * 6, top, centre.z + c.vel.z * 6);

		ArtsVisuals.update(ArtsVisuals.make(c.level, STYLE).id(c.visual).seed(c.seed).part(CLIMB)
				.owner(owner).target(c.victim).power(c.mastery, c.tier).phase(1).at(c.victim.position())
				.vector(new Vec3(0, top - centre.y, 0)).radius(1.0).duration(120).build(), c.level);
		ArtsTargets.sound(c.level, centre, SoundEvents.FIREWORK_ROCKET_LAUNCH, 2.5F,
				0.6F + 0.1F * c.tier);
	}

	/** The burst at the top: damage, splash, the drop, and new scattered lights. */
	private static void burst(Carry c, ServerPlayer owner) {
		c.burst = true;
		LivingEntity v = c.victim;
		ServerLevel level = c.level;
		Vec3 at = v.getBoundingBox().getCenter();
		long now = level.getGameTime();

		// The two-argument remove only drops this carry, not a newer one on the same mob.
		CARRIED.remove(v.getUUID(), c);
		blasts++;

		// the burst's height above the ground below it
		BlockPos column = BlockPos.containing(at);
		lastApex = at.y - (level.hasChunkAt(column)
				? level.getHeight(Heightmap.Types.MOTION_BLOCKING, column.getX(), column.getZ())
				: at.y);

		ArtsVisuals.finish(c.visual, at, 2);

		ArtsVisuals.make(level, STYLE).part(BLAST).owner(owner).power(c.mastery, c.tier).at(at)
				.vector(c.vel).radius(burstSize(c.tier)).duration(46).seed(c.seed).send();
		ArtsTargets.sound(level, at, SoundEvents.FIREWORK_ROCKET_LARGE_BLAST, 6.0F,
				0.75F + 0.08F * c.tier);
		ArtsTargets.sound(level, at, SoundEvents.FIREWORK_ROCKET_TWINKLE, 4.0F, 0.9F);
		ArtsTargets.sound(level, at, SoundEvents.GENERIC_EXPLODE.value(), 3.0F, 1.5F);

		float damage = blastDamage(c.mastery, c.tier);
		hurt(owner, v, damage, at);

		double reach = blastReach(c.tier);
		if (reach > 0)
			for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
					new AABB(at, at).inflate(reach),
					e -> e != v && e.distanceToSqr(at) <= reach * reach
							&& prey(owner, e, c.everything)))
				hurt(owner, e, damage * 0.5F, at);

		BLASTED.put(v.getUUID(), now);

		if (v.isAlive()) {
			// Grace keeps the lights from recatching the burst mob for 8 ticks.
			GRACE_UNTIL.put(v.getUUID(), now + GRACE);

			// tier 2 drives the mob straight down; lower tiers toss it lightly
			double a = unit(c.seed, 120) * TAU;

			// Tier 2 drives the mob down at 2.4 blocks per tick; lower tiers toss it upward a
			// little.
			push(v, c.tier == 2 ? new Vec3(Math.cos(a) * 0.35, -2.4, Math.sin(a) * 0.35)
					: new Vec3(Math.cos(a) * 0.6, 0.45, Math.sin(a) * 0.6));
			v.resetFallDistance();

			if (c.tier == 2)
				star(owner, v, level);
		}

		// Only the swarm's owner's own live swarm gets scattered lights.
		if (c.swarm != null && !c.swarm.over && owner.getUUID().equals(c.swarm.owner))
			spread(c.swarm, owner, at, scatter(c.tier));
	}

	/** Tier 2: a crater blast where the driven-down mob lands. */
	private static void star(ServerPlayer owner, LivingEntity v, ServerLevel level) {
		ArtsTasks.start(owner, spellOf(owner), 100, (task, caster, age) -> {
			if (v.isRemoved() || v.level() != level || CARRIED.containsKey(v.getUUID()))
				return false;

			BlockPos column = BlockPos.containing(v.position());
			boolean low = level.hasChunkAt(column)
					&& v.getY() - level.getHeight(Heightmap.Types.MOTION_BLOCKING,
							column.getX(), column.getZ()) < 2.5;

			// The first tick is skipped so the mob leaves the apex before a landing counts.
			if (age > 1 && (v.onGround() || v.verticalCollision || !v.isAlive() && low)) {
				// no crater under water or when not near the ground
				if (!v.isInWater() && low) {
					craters++;
					ArtsBlast.blast(caster, v.position(), STAR_DAMAGE, STAR_RADIUS, 2, spellOf(caster), true);
				}
				return false;
			}
			return v.isAlive();
		}, null);
	}

	/** Launches up to {@code n} new lights from a burst, within the swarm's cap. */
	private static void spread(Swarm swarm, ServerPlayer owner, Vec3 at, int n) {
		int flying = 0;

		for (Light l : swarm.lights)
			if (!l.spent)
				flying++;

		// Non-spent lights count toward the cap, so a full swarm scatters nothing.
		for (int i = 0; i < n && flying < swarm.cap; i++, flying++) {
			// The global scatter counter keeps each new light's seed distinct.
			int seed = swarm.seed * 131 + scattered * 7907 + 17;
			scattered++;
			double a = unit(seed, 1) * TAU;
			double y = unit(seed, 2) * 1.4 - 0.7;
			double r = Math.sqrt(Math.max(0, 1 - y * y));
			Vec3 dir = new Vec3(Math.cos(a) * r, y, Math.sin(a) * r);

			Light light = new Light(swarm, seed, 0, dir);
			light.launched = true;
			swarm.lights.add(light);

			launch(light, owner, at.add(dir.scale(0.6)), dir.scale(swarm.speed * 0.8));
		}
	}

	/**
	 * The carry task's end: a carry that simply ran out of time still bursts; otherwise the mob
	 * is let go, and a mob that died in the carry gives the swarm a new light.
	 */
	private static void let(Carry c, @Nullable ServerPlayer caster, ArtsTasks.Reason reason) {
		if (c.burst) // already handled by the burst
			return;

		CARRIED.remove(c.victim.getUUID(), c);

		// An expired task means the mob was never burst in time; a mob still held bursts anyway.
		if (reason == ArtsTasks.Reason.EXPIRED && caster != null && held(caster, c.victim)) {
			burst(c, caster);
			return;
		}

		Vec3 at = c.victim.getBoundingBox().getCenter();

		ArtsVisuals.finish(c.visual, at, 8);

		ArtsVisuals.make(c.level, STYLE).part(FIZZLE).owner(c.owner).power(c.mastery, c.tier).at(at).radius(1.0)
				.duration(18).seed(c.seed).send();

		// A mob that died on the tour returns one light to its swarm.
		if (!c.victim.isAlive() && caster != null && c.swarm != null && !c.swarm.over
				&& caster.getUUID().equals(c.swarm.owner)) {
			Vec3 heading = c.vel.lengthSqr() < 1.0E-8 ? new Vec3(0, 1, 0) : c.vel.normalize();
			Light light = new Light(c.swarm, c.seed * 7 + 3, 0, heading);
			light.launched = true;
			c.swarm.lights.add(light);
			launch(light, caster, at, heading.scale(c.swarm.speed));
		}
	}

	@SubscribeEvent
	public static void stopped(ServerStoppedEvent event) {
		// Static state would otherwise survive into the next server in the same process.
		SWARMS.clear();
		CARRIED.clear();
		GRACE_UNTIL.clear();
		HELD.clear();
		BLASTED.clear();
	}

	private HomingRapture() {
	}
}
