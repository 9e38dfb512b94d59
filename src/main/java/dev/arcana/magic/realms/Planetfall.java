package dev.arcana.magic.realms;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import dev.arcana.ability.server.ManaPool;
import dev.arcana.magic.arts.Art;
import dev.arcana.magic.arts.ArtsCast;
import dev.arcana.magic.arts.ArtsDamage;
import dev.arcana.magic.arts.ArtsTargets;
import dev.arcana.magic.arts.ArtsVisuals;
import dev.arcana.magic.arts.gate.WorldGateData;
import dev.arcana.magic.combat.CombatTag;
import dev.arcana.magic.server.MagicServer;
import dev.arcana.text.ArcanaText;
import dev.arcana.text.Refusal;
import dev.arcana.util.Guard;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.portal.DimensionTransition;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Planetfall launches the caster from one world and drops them on another planet like a meteor,
 * taking nearby pets along from tier 1 upwards.
 */
@EventBusSubscriber(modid = "arcana")
public final class Planetfall {
	public static final String SPELL = "arcana:planetfall";
	public static final String FEATURE = "Planetfall";

	public static final int STYLE = 977;

	/** Visual parts of the spell's effect. */
	public static final int LAUNCH = 0;
	public static final int FALL = 1;
	public static final int LAND = 2;

	/** Ticks of lift before the crossing happens. */
	public static final int RISE = 10;

	/** Blocks a tick, on the way up. */
	public static final double LIFT = 1.4;

	/** Radius around the caster within which pets come along. */
	public static final double PETS = 12.0;

	/** The landing's blast radius and what it deals, by Realms tier. */
	public static double reach(int tier) {
		// Tier 2 gets the larger blast; tiers 0 and 1 share the smaller radius and damage.
		return tier == 2 ? 10.0 : 6.0;
	}

	public static float blow(int tier) {
		return tier == 2 ? 18.0F : 10.0F;
	}

	/** Keeps the destination chunk loaded while the crossing is prepared. */
	private static final TicketType<ChunkPos> TICKET =
			TicketType.create("arcana_planetfall", Comparator.comparingLong(ChunkPos::toLong), 200);

	/** A world Planetfall can reach, with where it sits in the sky of space. */
	public record Planet(ResourceKey<Level> dimension, String name, Vec3 centre, double radius) {}

	public static final Planet EARTH = new Planet(Level.OVERWORLD, "Earth", SpaceTravel.EARTH, 900.0);

	public static final Planet MOON = new Planet(RealmTravel.MOON, "the Moon", SpaceTravel.MOON, 260.0);

	public static final List<Planet> PLANETS = List.of(EARTH, MOON);

	record Destination(Planet planet, double x, double z, boolean aimed) {}

	/** A fall in progress, decided up front when the spell is released. */
	private record Crossing(
			ServerLevel from, ServerLevel to, Destination where, Vec3 landing, Vec3 stand,
			int mastery, int tier, int seed, long released, double paid) {}

	/**
	 * Keyed by player, so one player has at most one crossing; refusal() turns away a second cast
	 * while an entry exists.
	 */
	private static final Map<UUID, Crossing> CROSSINGS = new HashMap<>();

	/** Preview landings waiting to be shown. */
	private record Preview(ServerLevel level, UUID owner, Vec3 at, int seed, int tier, long due) {}

	private static final List<Preview> PREVIEWS = new ArrayList<>();

	public static final Art ART = Art.active(SPELL, STYLE, Art.Target.NONE, 0.0, Planetfall::check, Planetfall::release);

	private Planetfall() {}

	/** Earth is always open; other planets only once a gate place has been set there. */
	public static boolean landed(ServerPlayer p, Planet planet) {
		return planet == EARTH || WorldGateData.place(p, planet.dimension()) != null;
	}

	static void check(ServerPlayer p, ArtsCast cast) {
		Destination where = destination(p);
		cast.data.put("destination", where);

		ServerLevel to = p.server.getLevel(where.planet().dimension());
		if (to == null) throw unavailable(where.planet());

		ChunkPos chunk = new ChunkPos(BlockPos.containing(where.x(), 0.0, where.z()));
		// The ticket holds a radius of 2 chunks around the destination so the landing can be
		// searched in release(); it lapses on its own after 200 ticks.
		to.getChunkSource().addRegionTicket(TICKET, chunk, 2, chunk);
	}

	static void release(ServerPlayer p, ArtsCast cast) {
		// Falls back to working the destination out again when the check left none in the cast
		// data.
		Destination where = cast.data.get("destination") instanceof Destination d ? d : destination(p);

		// Checked again at release, since things may have changed since the check.
		refusal(p);

		ServerLevel to = p.server.getLevel(where.planet().dimension());
		if (to == null) throw unavailable(where.planet());

		// The exact landing is fixed here, once, and the crossing later tries to stay near it.
		Vec3 landing = RealmTravel.surfaceArrival(to, p, where.x(), where.z(), false);
		if (landing == null) throw Refusal.of("arcana.planetfall.refusal.no_ground");

		ServerLevel from = p.serverLevel();
		Vec3 stand = p.position();
		int seed = cast.seed();
		// The game time of the source world is stored, so RISE is counted against the same world
		// in tick().
		CROSSINGS.put(p.getUUID(), new Crossing(from, to, where, landing, stand,
				cast.mastery, cast.tier, seed, from.getGameTime(), cast.paid));

		ArtsVisuals.make(from, STYLE).part(LAUNCH).owner(p).target(p).power(cast.mastery, cast.tier)
				.at(stand).vector(new Vec3(0, LIFT, 0)).radius(64).duration(44).seed(seed).send();

		ArtsVisuals.make(to, STYLE).part(FALL).owner(p).power(cast.mastery, cast.tier)
				.at(landing).vector(fallFrom(seed)).radius(96).duration(36).seed(seed).send();

		ArtsTargets.sound(from, stand, SoundEvents.FIREWORK_ROCKET_LARGE_BLAST, 2.0F, 0.55F);
		ArtsTargets.sound(from, stand, SoundEvents.BEACON_POWER_SELECT, 1.6F, 1.4F);
		ArtsTargets.sound(from, stand, SoundEvents.ELYTRA_FLYING, 0.8F, 1.6F);
		// The fall is heard from above the landing.
		ArtsTargets.sound(to, landing.add(0, 24, 0), SoundEvents.FIREWORK_ROCKET_LAUNCH, 3.0F, 0.5F);
	}

	/** Which way the meteor comes from, derived from the seed. */
	static Vec3 fallFrom(int seed) {
		// The low 16 bits pick the compass direction over a full turn; for example 0x4000 gives a
		// quarter turn, pi/2.
		double around = (seed & 0xFFFF) / 65536.0 * Math.PI * 2.0;
		// Bits 16 to 23 pick the tilt from vertical, between 0.35 and 0.60 radians, so the meteor
		// never falls straight down or flat.
		double lean = 0.35 + 0.25 * ((seed >>> 16 & 0xFF) / 255.0);
		return new Vec3(Math.cos(around) * Math.sin(lean), Math.cos(lean), Math.sin(around) * Math.sin(lean));
	}

	/** Whether the spell may be cast at all; throws a refusal if not. */
	static void refusal(ServerPlayer p) {
		if (!p.isAlive() || p.isSpectator()) throw Refusal.of("arcana.planetfall.refusal.cannot_travel");

		Component combat = CombatTag.refusalText(p);
		if (combat != null) throw Refusal.of(combat);

		if (CROSSINGS.containsKey(p.getUUID()))
			throw Refusal.of("arcana.planetfall.refusal.on_the_way");

		if (!RealmTravel.canTravel(p))
			throw Refusal.of("arcana.planetfall.refusal.cannot_leave");

		// The transit timer is compared with overworld time, whichever world the player is in.
		if (p.getPersistentData().getLong("arcana_realm_transit_until") > p.server.overworld().getGameTime())
			throw Refusal.of("arcana.planetfall.refusal.settling");

		ResourceKey<Level> here = p.level().dimension();
		// Space has no Planet entry, so it is let through here by name.
		if (!here.equals(RealmTravel.SPACE) && planet(here) == null)
			throw Refusal.of("arcana.planetfall.refusal.where", ArcanaText.spell(SPELL));

		// Open sky is not needed in space.
		if (!here.equals(RealmTravel.SPACE) && !openSky(p))
			throw Refusal.of("arcana.planetfall.refusal.sky", ArcanaText.spell(SPELL));
	}

	/** The planet for a dimension, or null. */
	@Nullable
	static Planet planet(ResourceKey<Level> dimension) {
		for (Planet planet : PLANETS) {
			if (planet.dimension().equals(dimension)) return planet;
		}
		return null;
	}

	/** Nothing above the caster's eyes blocks the sky. */
	static boolean openSky(ServerPlayer p) {
		BlockPos eye = BlockPos.containing(p.getEyePosition());
		// The column is open when the highest motion-blocking block is no higher than the eye
		// block.
		return p.serverLevel().getHeight(Heightmap.Types.MOTION_BLOCKING, eye.getX(), eye.getZ()) <= eye.getY();
	}

	static Destination destination(ServerPlayer p) {
		refusal(p);

		ResourceKey<Level> here = p.level().dimension();
		Planet planet = null;

		if (!here.equals(RealmTravel.SPACE)) {
			// On a planet: the destination is the first other planet.
			for (Planet one : PLANETS) {
				// With only Earth and the Moon listed, this picks the other of the two.
				if (!one.dimension().equals(here)) { planet = one; break; }
			}
			if (planet != null && !landed(p, planet))
				throw Refusal.of(planet == MOON ? "arcana.planetfall.refusal.not_landed.planet.moon" : "arcana.planetfall.refusal.not_landed.planet.earth");
		} else {
			// In space: the planet closest to the line of sight.
			Vec3 eye = p.getEyePosition();
			Vec3 look = p.getLookAngle();
			double least = Double.MAX_VALUE;

			for (Planet one : PLANETS) {
				Vec3 to = one.centre().subtract(eye);
				// Distance is kept just above the radius, so the asin below stays defined when the
				// eye is inside or on a planet.
				double distance = Math.max(to.length(), one.radius() + 0.001);
				// Angle between the look and the planet's centre, less the planet's angular
				// radius, so a larger planet wins at the same bearing; a negative value means the
				// look hits the sphere.
				double angle = Math.acos(Math.clamp(to.dot(look) / distance, -1, 1)) - Math.asin(Math.min(1.0, one.radius() / distance));
				if (angle < least) { least = angle; planet = one; }
			}

			if (planet != null && !landed(p, planet))
				throw Refusal.of(planet == MOON ? "arcana.planetfall.refusal.not_landed.space.moon" : "arcana.planetfall.refusal.not_landed.space.earth");

			// On the Moon, land where the look meets it.
			if (planet == MOON) {
				Vec3 spot = moonSpot(eye, look);
				if (spot != null) return new Destination(MOON, spot.x, spot.z, true);
			}
		}

		if (planet == null)
			throw Refusal.of("arcana.planetfall.refusal.no_planet");

		WorldGateData.Place place = WorldGateData.place(p, planet.dimension());
		if (place != null) return new Destination(planet, place.at().x, place.at().z, false);

		// No gate place: fall at the world spawn.
		ServerLevel level = p.server.getLevel(planet.dimension());
		// An unloaded world falls back to the origin; check() and release() refuse it later.
		BlockPos spawn = level == null ? BlockPos.ZERO : level.getSharedSpawnPos();
		return new Destination(planet, spawn.getX() + 0.5, spawn.getZ() + 0.5, false);
	}

	/**
	 * Where the line of sight meets the Moon's sphere, turned from a direction into surface x/z.
	 */
	@Nullable
	static Vec3 moonSpot(Vec3 eye, Vec3 look) {
		Vec3 to = eye.subtract(SpaceTravel.MOON);
		double dot = to.dot(look);
		// Uses 260, the Moon's radius from MOON; both must change together.
		double outside = to.lengthSqr() - 260.0 * 260.0;
		double discriminant = dot * dot - outside;
		if (discriminant < 0) return null;

		// Nearer root of the ray-sphere intersection; a negative t means the hit is behind the
		// eye.
		double t = -dot - Math.sqrt(discriminant);
		if (t < 0) return null;

		Vec3 direction = to.add(look.scale(t)).normalize();
		// Longitude and latitude become surface blocks at 2048 blocks per quarter turn; latitude
		// spans -2048 to 2048 and longitude -4096 to 4096.
		double x = Math.atan2(direction.z, direction.x) * 2048.0 / Math.PI;
		double z = Math.asin(Math.clamp(direction.y, -1, 1)) * 2048.0 / Math.PI;
		return new Vec3(x, 0, z);
	}

	// Server tick -----------------------------------------------------------

	@SubscribeEvent
	public static void tick(ServerTickEvent.Post event) {
		// Nothing to do on most ticks.
		if (CROSSINGS.isEmpty() && PREVIEWS.isEmpty()) return;

		Guard.run(FEATURE, () -> {
			MinecraftServer server = event.getServer();

			// Each preview landing is shown once, on the first tick at or after its due time, then
			// removed.
			PREVIEWS.removeIf(preview -> {
				if (preview.level().getGameTime() < preview.due()) return false;

				ArtsVisuals.make(preview.level(), STYLE).part(LAND).owner(preview.owner())
						.power(10, preview.tier()).at(preview.at())
						.vector(new Vec3(reach(preview.tier()), SpaceEnvironment.vacuum(preview.level().dimension()) ? 1.0 : 0.0, 0.0))
						.radius(reach(preview.tier()) + 16.0).duration(80).seed(preview.seed()).send();
				ArtsTargets.sound(preview.level(), preview.at(), SoundEvents.GENERIC_EXPLODE.value(), 2.2F, 0.55F);
				return true;
			});

			Iterator<Map.Entry<UUID, Crossing>> it = CROSSINGS.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<UUID, Crossing> entry = it.next();
				Crossing c = entry.getValue();
				ServerPlayer p = server.getPlayerList().getPlayer(entry.getKey());

				// Gone, dead or in another world: the crossing is dropped.
				if (p == null || !p.isAlive() || p.serverLevel() != c.from()) { it.remove(); continue; }

				// For the first RISE ticks after release the player is lifted; the crossing
				// happens on the first tick after that.
				if (c.from().getGameTime() - c.released() < RISE) {
					lift(p);
					continue;
				}

				// Removed before cross() runs, so a failure in it cannot repeat every tick.
				it.remove();
				Guard.run(FEATURE, p, () -> cross(p, c));
			}
		});
	}

	private static void lift(ServerPlayer p) {
		// Clears fall distance so the lift builds no fall damage.
		p.fallDistance = 0.0F;
		// Stop rising when something is in the way overhead.
		AABB box = p.getBoundingBox().move(0, LIFT, 0);
		// hurtMarked makes the server send the new motion to the client.
		if (!p.level().noCollision(p, box)) { p.setDeltaMovement(Vec3.ZERO); p.hurtMarked = true; return; }

		p.setDeltaMovement(0, LIFT, 0);
		p.hurtMarked = true;
	}

	private static void cross(ServerPlayer p, Crossing c) {
		// Tries the stored landing first; if nothing safe is near it, a new surface spot is
		// searched at the same x/z.
		Vec3 at = RealmTravel.safeNear(c.to(), p, c.landing(), false);
		if (at == null) at = RealmTravel.surfaceArrival(c.to(), p, c.landing().x, c.landing().z, false);

		// Pets are gathered before the player leaves.
		List<Mob> pets = c.tier() >= 1 ? pets(p, c) : List.<Mob>of();

		// If the player cannot be moved, the cast is refunded.
		if (at == null || !RealmTravel.transport(p, c.to(), at)) { abort(p, c); return; }

		// Only reached once the transport has worked.
		land(p, c, at);

		// Pets land around the player, on a dry free spot if there is one.
		int n = 0;
		for (Mob pet : pets) {
			// n starts at 1, so each pet gets its own spot on the spiral; with no free spot it
			// lands on the player.
			Vec3 spot = petSpot(c.to(), pet, at.add(offset(++n)));
			pet.changeDimension(new DimensionTransition(c.to(), spot == null ? at : spot,
					Vec3.ZERO, p.getYRot(), 0.0F, DimensionTransition.DO_NOTHING));
		}

		// Warn about the lack of air on an airless world.
		if (SpaceEnvironment.vacuum(c.to().dimension()) && !SpaceEnvironment.protectedAir(p))
			MagicServer.notice(p, "ERROR", ArcanaText.tr(c.where().planet() == MOON
					? "arcana.planetfall.no_air.moon" : "arcana.planetfall.no_air.earth"));
	}

	/** The crossing failed: the mana is refunded and the cooldown cleared. */
	private static void abort(ServerPlayer p, Crossing c) {
		// Restores exactly what was paid at release.
		ManaPool.restore(p, c.paid());
		ManaPool.clearCooldown(p, SPELL);
		MagicServer.INSTANCE.sync(p, false);

		// Slow falling for 160 ticks eases the drop after the rise.
		p.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 160, 0, false, true));

		MagicServer.notice(p, "ERROR", ArcanaText.tr(c.where().planet() == MOON
				? "arcana.planetfall.landing_closed.moon"
				: "arcana.planetfall.landing_closed.earth"));
	}

	private static void land(ServerPlayer p, Crossing c, Vec3 at) {
		ServerLevel level = c.to();
		double reach = reach(c.tier());
		boolean airless = SpaceEnvironment.vacuum(level.dimension());

		ArtsVisuals.make(level, STYLE).part(LAND).owner(p).power(c.mastery(), c.tier())
				.at(at).vector(new Vec3(reach, airless ? 1.0 : 0.0, 0.0)).radius(reach + 16.0).duration(80).seed(c.seed() + 1).send();

		ArtsTargets.sound(level, at, SoundEvents.GENERIC_EXPLODE.value(), 2.2F, 0.55F);
		ArtsTargets.sound(level, at, SoundEvents.AMETHYST_BLOCK_RESONATE, 2.0F, 0.5F);
		ArtsTargets.sound(level, at, SoundEvents.BEACON_DEACTIVATE, 1.4F, 1.6F);

		float blow = blow(c.tier());
		for (LivingEntity e : ArtsTargets.enemies(p, at, reach, 32)) {
			if (!ArtsTargets.hit(p, SPELL, e, at, blow, ArtsDamage.STAR)) continue;
			Vec3 away = e.position().subtract(at);
			Vec3 flat = new Vec3(away.x, 0, away.z);
			// An enemy standing right at the centre is pushed along +x so the push always has a
			// direction.
			flat = flat.lengthSqr() < 1.0E-4 ? new Vec3(1, 0, 0) : flat.normalize();
			// The push fades with distance from 1.1 at the centre to 0.55 at reach + 1; for
			// example, at 5 blocks with reach 6 it is about 0.64.
			double k = 1.1 * (1.0 - Math.min(1.0, away.length() / (reach + 1.0)) * 0.5);
			// Upward push doubles at tier 2.
			e.push(flat.x * k, c.tier() == 2 ? 0.9 : 0.45, flat.z * k);
			e.hurtMarked = true;
		}
	}

	// Pets ------------------------------------------------------------------

	/**
	 * Mobs owned by the caster near where they stood, leaving out those ordered to sit, leashed,
	 * riding, or marked with an arcana owner.
	 */
	private static List<Mob> pets(ServerPlayer owner, Crossing c) {
		return c.from().getEntitiesOfClass(Mob.class, new AABB(c.stand(), c.stand()).inflate(PETS), m ->
				m.isAlive()
						&& m instanceof OwnableEntity own
						&& owner.getUUID().equals(own.getOwnerUUID())
						&& !(m instanceof TamableAnimal tame && tame.isOrderedToSit())
						&& !m.isLeashed() && !m.isPassenger()
						&& !m.getPersistentData().contains("arcana_owner"));
	}

	@Nullable
	private static Vec3 petSpot(ServerLevel level, Mob pet, Vec3 wanted) {
		// Tries the wanted spot and up to two blocks above it, needing no collision and no liquid.
		for (int up = 0; up <= 2; up++) {
			Vec3 at = wanted.add(0, up, 0);
			AABB box = pet.getBoundingBox().move(at.subtract(pet.position()));
			if (level.noCollision(pet, box) && !level.containsAnyLiquid(box)) return at;
		}
		return null;
	}

	/** Golden-angle spread around the landing. */
	private static Vec3 offset(int n) {
		// 2.39996 radians is the golden angle, so spots spread evenly without lining up; the
		// radius grows with the square root of n.
		double g = n * 2.39996;
		double r = 1.2 + 0.4 * Math.sqrt(n);
		return new Vec3(Math.cos(g) * r, 0, Math.sin(g) * r);
	}

	private static Refusal unavailable(Planet planet) {
		return Refusal.of(planet == MOON ? "arcana.planetfall.refusal.unavailable.moon" : "arcana.planetfall.refusal.unavailable.earth");
	}

	// Compat ----------------------------------------------------------------

	public static boolean crossing(ServerPlayer p) {
		return CROSSINGS.containsKey(p.getUUID());
	}

	// Commands --------------------------------------------------------------

	@SubscribeEvent
	public static void commands(RegisterCommandsEvent event) {
		event.getDispatcher().register(
				Commands.literal("arcana").then(Commands.literal("planetfall").requires(s -> s.hasPermission(2))
						.then(Commands.literal("preview")
								.then(Commands.literal("launch")
										.executes(c -> preview(c.getSource(), false, 0))
										.then(Commands.argument("tier", IntegerArgumentType.integer(0, 2))
												.executes(c -> preview(c.getSource(), false, IntegerArgumentType.getInteger(c, "tier")))))
								.then(Commands.literal("fall")
										.executes(c -> preview(c.getSource(), true, 0))
										.then(Commands.argument("tier", IntegerArgumentType.integer(0, 2))
												.executes(c -> preview(c.getSource(), true, IntegerArgumentType.getInteger(c, "tier")))))))
		);
	}

	private static int preview(CommandSourceStack source, boolean fall, int tier) throws CommandSyntaxException {
		ServerPlayer p = source.getPlayerOrException();
		Vec3 at;
		try {
			at = ArtsTargets.aimedSurface(p, 96);
		} catch (IllegalStateException none) {
			source.sendFailure(ArcanaText.tr("arcana.command.planetfall.preview.aim"));
			return 0;
		}

		ServerLevel level = p.serverLevel();
		// The seed changes each tick and between players, so previews vary.
		int seed = (int) (level.getGameTime() * 31L + p.getId());
		if (fall) ArtsVisuals.make(level, STYLE).part(FALL).owner(p).power(10, tier).at(at)
				.vector(fallFrom(seed)).radius(96).duration(36).seed(seed).send();
		else ArtsVisuals.make(level, STYLE).part(LAUNCH).owner(p).power(10, tier).at(at)
				.vector(new Vec3(0, LIFT, 0)).radius(64).duration(44).seed(seed).send();

		// A previewed fall also shows its landing a little later.
		if (fall) PREVIEWS.add(new Preview(level, p.getUUID(), at, seed + 1, tier, level.getGameTime() + 10));

		source.sendSuccess(() -> ArcanaText.tr(
				fall ? "arcana.command.planetfall.preview.fall" : "arcana.command.planetfall.preview.launch",
				BlockPos.containing(at).toShortString()), false);
		return 1;
	}

	@SubscribeEvent
	public static void stopped(ServerStoppedEvent event) {
		// Pending crossings hold ServerLevel references and must not outlive the server.
		CROSSINGS.clear();
		PREVIEWS.clear();
	}
}
