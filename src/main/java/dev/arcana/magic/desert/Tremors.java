package dev.arcana.magic.desert;

import dev.arcana.util.Guard;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;

/**
 * Sand Worm: the per-player tremor level.
 *
 * <p>Each player has a <b>loudness</b> on a 0–100 scale. It rises with what the player does on
 * sand and decays every tick:
 * <ul>
 *   <li>walking on sand taps a steady beat, sprinting pounds it louder, sneaking on foot makes
 *       no tremor at all;</li>
 *   <li>landing on sand thumps, more the further you fell;</li>
 *   <li>breaking a block while standing on sand, or breaking sand itself, shakes it hard;</li>
 *   <li>taking or dealing damage on sand adds a blow each time.</li>
 * </ul>
 *
 * <p>Only sand directly under the root vehicle counts. The level is kept on the server; worms
 * read it through {@link #loudest}.
 */
@EventBusSubscriber(modid = "arcana")
public final class Tremors {
	public static final String FEATURE = "Sand Worm (tremors)";

	static final float MAX = 100f;
	/** Points shed per tick. */
	static final float DECAY = 0.6f;
	/** Points a steady walk adds per tick. */
	static final float WALK = 0.45f;
	/** Points a sprint adds per tick. */
	static final float SPRINT = 1.6f;
	/** A fall onto sand thumps. */
	static final float LANDING = 10f;
	/**
	 * Extra landing points per block fallen, counted for at most 10 blocks.
	 */
	static final float PER_BLOCK_FALLEN = 4f;
	/** A broken block reads as a heavy blow. */
	static final float DIG = 8f;
	/** One landed hit. */
	static final float FIGHT = 6f;

	/** The loudness a player must reach before a worm hears them. */
	public static final float HEARD = 45f;
	/** Truly still. */
	public static final float STILL = 20f;

	private static final class State {
		float level;
		double x, z;
		boolean init;
		boolean onGround = true;
		float fell;
	}

	/**
	 * Keyed by player UUID and cleared on logout; it holds only server players.
	 */
	private static final Map<UUID, State> STATES = new HashMap<>();

	/**
	 * Short-lived point noises in the world — explosions on sand. Each carries as far as its
	 * loudness reaches until it expires; the loudest one in range wins.
	 */
	private record Point(ResourceKey<Level> dimension, Vec3 at, float loudness, long until) {}
	private static final List<Point> POINTS = new ArrayList<>();

	/** What a worm heard: the source (null for a point noise), where, and how loud. */
	public record Heard(@Nullable Entity entity, Vec3 at, float loudness) {}

	private Tremors() {}

	/** The player's current loudness, 0..100. */
	public static float of(Player player) {
		State s = STATES.get(player.getUUID());
		return s == null ? 0f : s.level;
	}

	/** Any noise source's loudness (0..100): a thumping Thumper is at full, a player at their level. */
	public static float loudness(net.minecraft.world.entity.Entity e) {
		if (e instanceof Thumper t) return t.thumping() ? 100f : 0f;
		return e instanceof Player p ? of(p) : 0f;
	}

	/** How far (blocks) a noise of this loudness carries across the dunes. */
	static double reach(float loudness) {
		// A silent source still carries 30 blocks; at 100 the reach is 90, at HEARD (45) it is 57.
		return 30 + 0.6 * loudness;
	}

	/** We only hear loudness on sand: the block directly under the root vehicle. */
	public static boolean onSand(net.minecraft.world.entity.Entity e) {
		net.minecraft.world.entity.Entity feet = e.getRootVehicle();
		return feet.level().getBlockState(
				net.minecraft.core.BlockPos.containing(feet.getX(), feet.getY() - 0.2, feet.getZ()))
				.is(net.minecraft.tags.BlockTags.SAND);
	}

	/**
	 * Gains from events are capped at MAX here; decay for them happens on the next player tick.
	 */
	static void add(Player player, float amount) {
		State s = STATES.computeIfAbsent(player.getUUID(), k -> new State());
		s.level = Math.min(MAX, s.level + amount);
	}

	@SubscribeEvent
	public static void tick(net.neoforged.neoforge.event.tick.PlayerTickEvent.Post event) {
		if (!(event.getEntity() instanceof ServerPlayer player)) return;
		Guard.run(FEATURE, () -> step(player));
	}

	private static void step(ServerPlayer player) {
		State s = STATES.computeIfAbsent(player.getUUID(), k -> new State());
		// Movement is measured on the root vehicle, so a rider shakes the sand with their mount.
		net.minecraft.world.entity.Entity mover = player.getRootVehicle();
		// The first tick after a State is created records the position without counting movement,
		// so a login or a new state never reads as a huge jump.
		double moved = s.init ? Math.hypot(mover.getX() - s.x, mover.getZ() - s.z) : 0;
		s.x = mover.getX();
		s.z = mover.getZ();
		s.init = true;

		// Decay comes before any gain this tick, so a steady walk (0.45) never outpaces the 0.6
		// decay and a walking player settles at zero.
		float level = Math.max(0f, s.level - DECAY);

		// Spectators are ghosts — they don't make the sand scream.
		boolean onSand = !player.isSpectator() && onSand(player);
		// Movement of 3 blocks or more in one tick is treated as a teleport and adds nothing;
		// under 0.03 is standing still.
		if (onSand && moved > 0.03 && moved < 3.0) {
			// Sneaking on foot is silent; riding is never silent.
			if (!player.isShiftKeyDown() || player.getVehicle() != null) {
				// Over 0.25 blocks a tick counts as a sprint even without the sprint flag, so a
				// fast mount pounds like a sprinter. A slow walk scales down: 0.105 blocks a tick
				// gives 0.45 × 0.5 = 0.225 points, capped at 1.5 × WALK.
				level += player.isSprinting() || moved > 0.25
						? SPRINT : WALK * (float) Math.min(1.5, moved / 0.21);
				// (a walking player moves ~0.21/tick; a slow shuffle gives a fraction)
			}
		}

		// Landing: the fall distance at the moment of touching down decides it.
		boolean ground = mover.onGround();
		if (!ground) {
			// The largest fall distance seen while airborne is kept, because the entity's own
			// value may already be reset on the tick it lands.
			s.fell = Math.max(s.fell, mover.fallDistance);
		} else if (!s.onGround) {
			// The fall counts for at most 10 blocks: a 3-block drop adds 10 + 4 × 3 = 22, anything
			// of 10 or more adds 50.
			if (onSand) level += LANDING + PER_BLOCK_FALLEN * Math.min(10f, s.fell);
			s.fell = 0;
		}
		s.onGround = ground;

		s.level = Math.min(MAX, level);
	}

	/** Breaking a block while on sand, or breaking sand itself, is read as a DIG. */
	@SubscribeEvent
	public static void dug(net.neoforged.neoforge.event.level.BlockEvent.BreakEvent event) {
		net.minecraft.world.entity.player.Player p = event.getPlayer();
		if (p instanceof ServerPlayer && (onSand(p) || event.getState().is(net.minecraft.tags.BlockTags.SAND))) {
			add(p, DIG);
		}
	}

	/** A fight on the sand grinds it — every landed blow on either end adds to it. */
	@SubscribeEvent
	public static void fought(net.neoforged.neoforge.event.entity.living.LivingDamageEvent.Post event) {
		// The attacker check excludes self-damage so one blow is not counted twice for the same
		// player.
		if (event.getEntity() instanceof ServerPlayer victim && onSand(victim)) add(victim, FIGHT);
		if (event.getSource().getEntity() instanceof ServerPlayer attacker
				&& attacker != event.getEntity() && onSand(attacker)) add(attacker, FIGHT);
	}

	/**
	 * Explosions in the sand leave a short-lived point noise. Must be on sand; radius scales it.
	 */
	@SubscribeEvent
	public static void exploded(net.neoforged.neoforge.event.level.ExplosionEvent.Detonate event) {
		if (!(event.getLevel() instanceof net.minecraft.server.level.ServerLevel level)) return;
		Guard.run(FEATURE, () -> {
			net.minecraft.world.phys.Vec3 at = event.getExplosion().center();
			if (!SandWorm.sandy(level, at.x, at.z)) return;
			// Radius 4 gives 60 + 32 = 92; a radius of 5 or more reaches the 100 cap.
			float loud = Math.min(MAX, 60f + 8f * event.getExplosion().radius());
			POINTS.add(new Point(level.dimension(), at, loud, level.getGameTime() + 60));
			// Keeps at most 64 point noises, dropping the oldest first.
			if (POINTS.size() > 64) POINTS.remove(0);
		});
	}

	@SubscribeEvent
	public static void left(net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerLoggedOutEvent event) {
		STATES.remove(event.getEntity().getUUID());
	}

	/**
	 * The loudest thing a worm at {@code at} can hear: a player at or above {@link #HEARD} that
	 * it counts as prey, a thumping Thumper, or — only when neither is heard — a recent point
	 * noise. A sandstorm halves how far it hears.
	 */
	@Nullable
	public static Heard loudest(net.minecraft.server.level.ServerLevel level,
			net.minecraft.world.phys.Vec3 at, SandWorm worm) {
		Heard best = null;
		double hearing = DuneSea.storming(level, net.minecraft.core.BlockPos.containing(at)) ? 0.5 : 1.0;
		for (ServerPlayer player : level.players()) {
			float loud = of(player);
			if (loud < HEARD || !worm.prey(player)) continue;
			double flat = Math.hypot(player.getX() - at.x, player.getZ() - at.z);
			// Players more than 40 blocks above or below the worm are never heard, whatever their
			// loudness.
			if (flat > reach(loud) * hearing || Math.abs(player.getY() - at.y) > 40) continue;
			// Clearly louder wins; within five points of each other the nearer one does.
			if (best == null || loud > best.loudness() + 5
					|| loud >= best.loudness() - 5 && flat < Math.hypot(best.at().x - at.x, best.at().z - at.z)) {
				best = new Heard(player, player.position(), loud);
			}
		}
		// A thumping Thumper is at full loudness: it beats anything quieter, and the nearer one
		// wins among equals.
		double far = reach(MAX) * hearing;
		for (Thumper t : level.getEntitiesOfClass(Thumper.class,
				new net.minecraft.world.phys.AABB(at, at).inflate(far, 40, far), Thumper::thumping)) {
			double flat = Math.hypot(t.getX() - at.x, t.getZ() - at.z);
			if (flat > far) continue;
			// A Thumper is skipped only when the current best is already at full loudness and at
			// least as near; otherwise it takes over.
			if (best != null && !(best.loudness() < MAX) && flat >= Math.hypot(best.at().x - at.x, best.at().z - at.z)) continue;
			best = new Heard(t, t.position(), MAX);
		}
		long now = level.getGameTime();
		// Expired point noises are pruned here on each query as well as being ignored.
		POINTS.removeIf(p -> p.until() < now);
		// Point noises only count when nothing else is heard.
		if (best == null) {
			for (Point point : POINTS) {
				if (!point.dimension().equals(level.dimension())) continue;
				double reach = reach(point.loudness()) * hearing;
				if (Math.hypot(point.at().x - at.x, point.at().z - at.z) > reach) continue;
				// Among point noises in range only a strictly louder one replaces the current
				// pick, so on a tie the earlier one stays.
				if (best != null && !(point.loudness() > best.loudness())) continue;
				best = new Heard(null, point.at(), point.loudness());
			}
		}
		return best;
	}
}
