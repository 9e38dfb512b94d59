package dev.arcana.magic.arts.judgement;

import dev.arcana.magic.arts.Art;
import dev.arcana.magic.arts.ArtsCast;
import dev.arcana.magic.arts.ArtsDamage;
import dev.arcana.magic.arts.ArtsTargets;
import dev.arcana.magic.arts.ArtsVisuals;
import dev.arcana.magic.saint.SaintTargets;
import dev.arcana.util.Guard;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Judgement Circle: an active art that draws a circle on the floor at the
 * caster's feet and, after a warning delay, strikes every judged creature
 * standing inside it with holy damage. The circle fizzles if its caster
 * leaves, dies or changes level before it strikes.
 */
@EventBusSubscriber(modid = "arcana")
public final class JudgementCircle {

	public static final String SPELL = "arcana:judgement_circle";
	public static final String FEATURE = "Judgement Circle";
	public static final int STYLE = 1513;

	// Effect parts: 0 draws the circle (lives through the whole delay),
	// 1 is the eruption.
	public static final int CIRCLE = 0;
	public static final int STRIKE = 1;

	public static final double RADIUS = 12.0;
	public static final double RADIUS_MASTER = 15.0;
	public static final double RADIUS_MAX = 18.0;
	public static final double ABOVE = 12.0;
	public static final double BELOW = 2.0;
	public static final int DELAY = 60; // 3 s warning
	public static final int DELAY_FULL = 50; // 2.5 s at full scale
	public static final double MASTER_SPEED = 0.9; // the circle draws faster
	public static final double MAX_SPEED = 0.7;
	public static final float DAMAGE = 14.0f; // 7 hearts
	public static final float DAMAGE_FULL = 18.0f;
	public static final int ERUPTION = 40;
	public static final int FIZZLE = 16;

	public static final Art ART = Art.active(SPELL, STYLE, Art.Target.NONE, 0.0, JudgementCircle::release);

	/** A pending strike: the centre is snapped to the floor at the caster's feet. */
	private record Circle(UUID caster, ServerLevel level, Vec3 center, double radius,
			long born, long strikeAt, float damage, int mastery, int tier, int seed, UUID look) {
	}

	private static final List<Circle> CIRCLES = new ArrayList<>();
	private static int cast, struck, spared, fizzled;
	private static String last = "";

	private JudgementCircle() {
	}

	/**
	 * The floor under the caster: the top of the first solid collision shape at
	 * or below their feet that is not higher than the feet themselves. Falls back
	 * to the caster's position when nothing is found.
	 */
	public static Vec3 floor(ServerPlayer p) {
		ServerLevel level = p.serverLevel();
		BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos(p.getBlockX(),
				(int) Math.floor(p.getY() + 0.01), p.getBlockZ());
		// Scans the feet block and up to six blocks below it, seven checks in all. If nothing is
		// found, the caster's own position is used as the centre.
		for (int i = 0; i <= 6; i++) { // six blocks of fall, no more
			VoxelShape shape = level.getBlockState(pos).getCollisionShape(level, pos);
			// The 0.01 slack lets a floor exactly level with the feet count despite rounding. A
			// shape whose top rises above the feet, such as a wall the player stands inside, is
			// skipped.
			if (!shape.isEmpty() && pos.getY() + shape.max(Direction.Axis.Y) <= p.getY() + 0.01)
				return new Vec3(pos.getX() + 0.5, pos.getY() + shape.max(Direction.Axis.Y), pos.getZ() + 0.5);
			pos.move(0, -1, 0);
		}
		return p.position();
	}

	/** The circle's radius for the caster's tier. */
	public static double radius(int tier) {
		// Any tier of 2 or above gets the largest radius; negative tiers fall through to the base
		// radius of 12.
		return tier >= 2 ? RADIUS_MAX : tier == 1 ? RADIUS_MASTER : RADIUS;
	}

	/**
	 * The delay before the judgement falls, in ticks: scaled by the cast and
	 * shortened further at higher tiers.
	 */
	public static int delay(ArtsCast cast) {
		double speed = cast.tier >= 2 ? MAX_SPEED : cast.tier == 1 ? MASTER_SPEED : 1.0;
		// The cast's scale runs between 60 and 50 ticks, then the tier speed applies. At tier 2
		// with full scale this gives round(50 * 0.7) = 35 ticks.
		return (int) Math.round(cast.scale(DELAY, DELAY_FULL) * speed);
	}

	private static void release(ServerPlayer p, ArtsCast c) {
		ServerLevel level = p.serverLevel();
		Vec3 center = floor(p);
		double radius = radius(c.tier);
		int delay = delay(c);
		float damage = (float) c.scale(DAMAGE, DAMAGE_FULL);
		long now = level.getGameTime();
		int seed = level.random.nextInt();

		// A live effect that outlasts the delay; the vector carries the delay and
		// the effect's id is kept so the circle can be finished on strike or fizzle.
		ArtsVisuals.Effect look = ArtsVisuals.make(level, STYLE).part(CIRCLE).owner(p)
				.power(c.mastery, c.tier).at(center).radius(radius)
				.vector(new Vec3(delay, 0, 0)).duration(delay + 20).seed(seed).live();
		// A caster may hold several circles at once; nothing here limits them to one per caster.
		CIRCLES.add(new Circle(p.getUUID(), level, center, radius, now, now + delay, damage,
				c.mastery, c.tier, seed, look.id()));
		cast++;
		last = "circle of " + radius + " striking in " + delay + " ticks";

		ArtsTargets.sound(level, center, SoundEvents.BEACON_ACTIVATE, 1.6f, 1.4f);
		ArtsTargets.sound(level, center, SoundEvents.AMETHYST_BLOCK_RESONATE, 2.0f, 0.7f);
	}

	/**
	 * Watch every pending circle: fizzle when the caster is gone, dead or in
	 * another level, chime the warning as it tightens, strike when the delay is
	 * done.
	 */
	@SubscribeEvent
	public static void tick(ServerTickEvent.Post event) {
		// Skips the guard and the iteration on ticks with no pending circles.
		if (CIRCLES.isEmpty())
			return;
		Guard.run("Judgement Circle", () -> {
			MinecraftServer server = event.getServer();
			Iterator<Circle> it = CIRCLES.iterator();
			while (it.hasNext()) {
				Circle c = it.next();
				ServerPlayer caster = server.getPlayerList().getPlayer(c.caster);
				long now = c.level.getGameTime();
				// A circle fizzles when its caster is offline, dead or in another level, so
				// strike() always gets a live caster in the circle's own level.
				if (caster == null || !caster.isAlive() || caster.serverLevel() != c.level) {
					// The circle is removed through the iterator before anything else, so the list
					// is never modified during iteration.
					it.remove(); // the spell dies with its caster's attention
					ArtsVisuals.finish(c.look, FIZZLE);
					ArtsTargets.sound(c.level, c.center, SoundEvents.BEACON_DEACTIVATE, 1.2f, 1.2f);
					fizzled++;
					continue;
				}
				// The chime quickens as the judgement nears, and its pitch rises.
				long left = c.strikeAt - now;
				// total is the full delay; left reaches zero or below on the striking tick.
				long total = c.strikeAt - c.born;
				// Chime spacing: every 10 ticks in the first half of the delay, then every 6, then
				// every 3 once 12 or fewer ticks are left. With total 60 and left 45 the chime
				// sounds, since 45 is a multiple of the 10-tick step.
				int every = left > total / 2 ? 10 : (left > 12 ? 6 : 3);
				if (left > 0 && left % every == 0)
					ArtsTargets.sound(c.level, c.center, SoundEvents.AMETHYST_BLOCK_CHIME, 2.2f,
							(float) (0.8 + 1.1 * (1.0 - (double) left / total)));
				if (now < c.strikeAt)
					continue;
				// The circle is removed before the strike, so each circle strikes once even if
				// strike() throws inside the guard.
				it.remove();
				strike(c, caster);
			}
		});
	}

	/** The judgement: tear the script, judge everyone standing in it. */
	private static void strike(Circle c, ServerPlayer caster) {
		ServerLevel level = c.level;
		ArtsVisuals.finish(c.look, 2); // the script tears
		ArtsVisuals.make(level, STYLE).part(STRIKE).owner(caster).power(c.mastery, c.tier)
				.at(c.center).radius(c.radius).duration(ERUPTION).seed(c.seed).send();
		ArtsTargets.sound(level, c.center, SoundEvents.TRIDENT_THUNDER.value(), 2.5f, 1.2f);
		ArtsTargets.sound(level, c.center, SoundEvents.BEACON_POWER_SELECT, 2.5f, 0.6f);

		// The cylinder: the radius in x/z, from BELOW under the floor to ABOVE
		// over it.
		AABB box = new AABB(c.center.x - c.radius, c.center.y - BELOW, c.center.z - c.radius,
				c.center.x + c.radius, c.center.y + ABOVE, c.center.z + c.radius);
		int hits = 0, spare = 0;
		// The box is only a coarse filter. The radius check below trims its corners down to the
		// real cylinder.
		for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, box, LivingEntity::isAlive)) {
			if (e == caster)
				continue;
			double dx = e.getX() - c.center.x, dz = e.getZ() - c.center.z;
			// Distance is measured in x/z only; height is already bounded by BELOW and ABOVE.
			// Squared values avoid a square root.
			if (dx * dx + dz * dz > c.radius * c.radius)
				continue;
			// Spared non-players are counted for the debug totals, but spared players are not.
			if (!judged(caster, e)) { // spared players are not counted
				if (!(e instanceof Player))
					spare++;
				continue;
			}
			// The hit is placed at each target's x/z but at floor height, 0.1 above the circle's
			// centre.
			if (ArtsTargets.hit(caster, SPELL, e, new Vec3(e.getX(), c.center.y + 0.1, e.getZ()),
					c.damage, ArtsDamage.HOLY))
				hits++;
		}
		struck += hits;
		spared += spare;
		last = "struck " + hits + ", spared " + spare;
	}

	/**
	 * Who the circle falls on: among the caster's enemies, players and monsters
	 * always, other mobs only while they target the caster or one of the
	 * caster's allies.
	 */
	static boolean judged(ServerPlayer caster, LivingEntity e) {
		if (!ArtsTargets.enemy(caster, e))
			return false;
		if (e instanceof Player || e instanceof Enemy)
			return true;
		// A mob that is neither a player nor an Enemy is judged only while its target is the
		// caster or the caster's ally.
		return e instanceof Mob mob && mob.getTarget() != null
				&& (mob.getTarget() == caster || SaintTargets.ally(caster, mob.getTarget()));
	}

	@SubscribeEvent
	public static void stopped(ServerStoppedEvent event) {
		// Circles hold level references, so they are dropped when the server stops. The counters
		// are left as they are.
		CIRCLES.clear();
	}

	/** Debug dump: the caster's pending circle (centre, radius, ticks left) and the counters. */
	public static Map<String, Object> debug(ServerPlayer p) {
		LinkedHashMap<String, Object> out = new LinkedHashMap<>();
		// When the caster has several circles, only the first one added is reported.
		Circle mine = CIRCLES.stream().filter(c -> c.caster.equals(p.getUUID())).findFirst().orElse(null);
		if (mine != null) {
			out.put("center", java.util.List.of(mine.center.x, mine.center.y, mine.center.z));
			out.put("radius", mine.radius);
			// This can be zero or negative only briefly, until the next tick removes the circle.
			out.put("left", mine.strikeAt - mine.level.getGameTime());
		}
		out.put("circles", CIRCLES.size());
		out.put("cast", cast);
		out.put("struck", struck);
		out.put("spared", spared);
		out.put("fizzled", fizzled);
		out.put("last", last);
		return out;
	}
}
