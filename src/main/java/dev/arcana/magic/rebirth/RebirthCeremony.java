package dev.arcana.magic.rebirth;

import dev.arcana.magic.server.MagicServer;
import dev.arcana.magic.server.MagicSounds;
import dev.arcana.magic.server.WindFlight;
import dev.arcana.text.ArcanaText;
import dev.arcana.util.Guard;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * The ceremony itself: seven ticked beats along a rising column, the hold on the celebrant, calming of
 * the surroundings, damage immunity and recovery of interrupted ceremonies.
 *
 * <p>The durable window (tier, end time, dimension, anchor) is saved before the show starts, so a
 * ceremony whose show is lost is found again by {@link #recover} and the periodic sweep.
 */
@EventBusSubscriber(modid = "arcana")
public final class RebirthCeremony {
	public static final String FEATURE = "Rebirth (ceremony)";

	/** Radius around the anchor in which mobs lose the celebrant as target. */
	private static final double CALM_RADIUS = 24.0D;

	/** Live shows by celebrant. */
	private static final Map<UUID, Show> ACTIVE = new ConcurrentHashMap<>();

	private static final class Show {
		final ServerPlayer celebrant;
		final ServerLevel level;
		final Vec3 ground;
		final int tier;
		final int cycle;
		final int total;
		final long seed;
		final long ends;
		final boolean rehearsal;
		Vec3 anchor;
		/**
		 * -1 never equals a computed elapsed, so the first tick always does its work.
		 */
		int elapsed = -1;
		RebirthBeat beat;

		Show(final ServerPlayer celebrant, final int tier, final int cycle, final int total, final long ends,
			final Vec3 ground, final long seed, final boolean rehearsal) {
			this.celebrant = celebrant;
			// valid() ends the show when the player leaves this level.
			this.level = celebrant.serverLevel(); // One level captured per show.
			this.tier = tier;
			this.cycle = cycle;
			this.total = total;
			this.ends = ends;
			this.ground = ground;
			this.anchor = ground; // The tick lifts it by the curve from here.
			this.seed = seed;
			this.rehearsal = rehearsal;
		}
	}

	private RebirthCeremony() {
	}

	/** Begins a real ceremony. */
	public static void start(final ServerPlayer player, final int tier) {
		Guard.run(FEATURE, player, () -> begin(player, tier, false));
	}

	/** Rehearsal: the full ceremony, without the reborn notice. */
	public static void show(final ServerPlayer player, final int tier) {
		Guard.run(FEATURE, player, () -> begin(player, tier, true));
	}

	/** Whether the player is inside a rebirth ceremony. */
	public static boolean running(final ServerPlayer player) {
		// Reads the saved window, not ACTIVE, so it stays true for a ceremony whose show was lost.
		return player != null && RebirthState.of(player).ceremonyTier != RebirthBalance.TIER_NONE;
	}

	/** The current beat, derived from the durable window. */
	public static RebirthBeat beat(final ServerPlayer player) {
		final RebirthData rebirth = RebirthState.of(player);
		return RebirthBalance.beatAt(rebirth.ceremonyTier, elapsed(player));
	}

	/** Elapsed ticks of the ceremony, derived from the durable window. */
	public static int elapsed(final ServerPlayer player) {
		final RebirthData rebirth = RebirthState.of(player);
		if (rebirth.ceremonyTier == RebirthBalance.TIER_NONE) {
			return 0;
		}
		final int total = RebirthBalance.ceremonyTicks(rebirth.ceremonyTier);
		// Windows are stamped in overworld time, so every dimension measures against the same
		// clock.
		final long remaining = rebirth.ceremonyEnds - player.server.overworld().getGameTime();
		return Math.clamp(total - remaining, 0, total);
	}

	/** Ends the player's ceremony, if any. */
	public static void finish(final ServerPlayer player, final boolean quiet) {
		if (player == null) {
			return;
		}
		safely(FEATURE, player, () -> end(ACTIVE.get(player.getUUID()), player, quiet));
	}

	/**
	 * Ends an interrupted ceremony, setting the player down at the recorded anchor when a safe spot is
	 * found there.
	 */
	public static void recover(final ServerPlayer player) {
		if (player == null) {
			return;
		}
		safely(FEATURE, player, () -> {
			final RebirthData rebirth = RebirthState.of(player);
			if (rebirth.ceremonyTier == RebirthBalance.TIER_NONE) {
				return;
			}
			// Read before end() clears the tier, since committed() needs the saved window.
			final boolean committed = committed(rebirth);
			// Moved before end() so the release of the hold happens at the set-down spot.
			setDown(player, rebirth);
			end(ACTIVE.get(player.getUUID()), player, true);
			// Tell a player whose rebirth was committed that it went through.
			if (committed && !player.hasDisconnected()) {
				MagicServer.notice(player, "INFO", ArcanaText.tr("arcana.rebirth.ceremony.recovered"));
			}
		});
	}

	/** Drops every live show and hold. */
	public static void clear() {
		ACTIVE.clear();
		RebirthHold.clear();
	}

	/* Ticker. */

	@SubscribeEvent
	public static void tick(final ServerTickEvent.Post event) {
		final MinecraftServer server = event.getServer();
		// With no shows there is nothing to tick, but the sweep still recovers orphaned windows.
		if (ACTIVE.isEmpty()) {
			sweep(server);
			return;
		}
		boolean healthy;
		try {
			// If the guard itself throws, the feature is treated as unhealthy and every show ends
			// quietly.
			healthy = Guard.enter(FEATURE);
		} catch (final Throwable coreError) {
			Guard.recovered(FEATURE, coreError, null);
			healthy = false;
		}
		if (!healthy) {
			abandon();
			return;
		}
		final long now = server.overworld().getGameTime(); // Windows are stamped in overworld time.
		// A copy is iterated because end() removes entries from ACTIVE.
		for (final Show show : new ArrayList<>(ACTIVE.values())) {
			try {
				if (!valid(show)) {
					end(show, show.celebrant, true);
					continue;
				}
				// Rebirth with 560 total and 500 ticks left gives elapsed 60; clamping covers a
				// clock that jumps either way.
				final int elapsed = Math.clamp(show.total - (show.ends - now), 0, show.total);
				if (elapsed == show.elapsed) {
					continue; // Same tick, nothing to recompute.
				}
				show.elapsed = elapsed;
				show.anchor = show.ground.add(0.0D, RebirthPath.height(show.tier, elapsed), 0.0D);
				RebirthHold.move(show.celebrant, show.anchor);
				RebirthHold.constrain(show.celebrant);
				final RebirthBeat beat = RebirthBalance.beatAt(show.tier, elapsed);
				final boolean turned = beat != show.beat;
				if (turned) {
					show.beat = beat;
					cue(show, beat);
				}
				// A frame goes out at each beat change and at every multiple of 20 ticks.
				if (turned || elapsed % 20 == 0) {
					publish(show); // Beat changes plus a keyframe every second.
				}
				// Runs at offset 10 so calming does not share a tick with the keyframe.
				if (elapsed % 20 == 10) {
					calm(show);
				}
				// Checked last so the final tick still gets its beat cue and frame before the show
				// ends.
				if (elapsed >= show.total) {
					end(show, show.celebrant, false);
				}
			} catch (final Throwable showError) {
				// One show must never end the loop for the others, and must never leave its player stranded.
				Guard.caught(FEATURE, showError, show.celebrant);
				safely(FEATURE + " (cleanup)", show.celebrant, () -> end(show, show.celebrant, true));
			}
		}
		sweep(server);
	}

	/** Cancels damage to a player inside a ceremony. */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void hurt(final LivingIncomingDamageEvent event) {
		if (!(event.getEntity() instanceof final ServerPlayer player)) {
			return;
		}
		Guard.rule(FEATURE,
			() -> {
				if (running(player)) {
					event.setCanceled(true);
				}
			},
			() -> {
				// Fallback: read the saved ceremony tier straight from persistent data.
				if (player.getPersistentData().getCompound("arcana_rebirth").getInt("ceremonyTier")
					!= RebirthBalance.TIER_NONE) {
					event.setCanceled(true);
				}
			});
	}

	@SubscribeEvent
	public static void died(final LivingDeathEvent event) {
		if (event.getEntity() instanceof final ServerPlayer player) {
			safely(FEATURE, player, () -> RebirthHold.release(player));
		}
	}

	@SubscribeEvent
	public static void joined(final PlayerEvent.PlayerLoggedInEvent event) {
		if (event.getEntity() instanceof final ServerPlayer player) {
			safely(FEATURE, player, () -> RebirthHold.landed(player));
		}
	}

	@SubscribeEvent
	public static void stopped(final ServerStoppedEvent event) {
		clear();
	}

	public static Map<String, Object> debug(final ServerPlayer player) {
		final RebirthData rebirth = RebirthState.of(player);
		final Show show = ACTIVE.get(player.getUUID());
		final LinkedHashMap<String, Object> map = new LinkedHashMap<>();
		map.put("running", rebirth.ceremonyTier != RebirthBalance.TIER_NONE);
		map.put("tier", rebirth.ceremonyTier);
		map.put("beat", beat(player).name());
		map.put("elapsed", elapsed(player));
		map.put("total", rebirth.ceremonyTier == RebirthBalance.TIER_NONE ? 0 : RebirthBalance.ceremonyTicks(rebirth.ceremonyTier));
		map.put("held", RebirthHold.held(player));
		map.put("rehearsal", show != null && show.rehearsal);
		map.put("height", show == null ? 0.0D : RebirthPath.height(show.tier, Math.max(0, show.elapsed)));
		final Vec3 anchor = show == null ? null : show.anchor;
		map.put("anchor", anchor == null ? List.of() : List.of(anchor.x, anchor.y, anchor.z));
		map.put("shows", ACTIVE.size());
		return map;
	}

	/* Lifecycle. */

	private static void begin(final ServerPlayer player, final int requested, final boolean rehearsal) {
		if (ACTIVE.containsKey(player.getUUID())) {
			MagicServer.notice(player, "ERROR", ArcanaText.tr("arcana.rebirth.refusal.in_light"));
			return;
		}
		// A request for TIER_NONE is raised to Rebirth, so a started ceremony always has a real
		// tier.
		final int tier = Math.max(RebirthBalance.TIER_REBIRTH, RebirthBalance.tier(requested));
		final RebirthData rebirth = RebirthState.of(player);
		final long now = player.server.overworld().getGameTime();
		final int total = RebirthBalance.ceremonyTicks(tier);
		final Vec3 ground = player.position();
		// Write the durable state before building the show, so a crash in the build still finds a window.
		rebirth.ceremonyTier = tier;
		rebirth.ceremonyEnds = now + total;
		rebirth.ceremonyDimension = player.level().dimension().location().toString();
		rebirth.anchorX = ground.x;
		rebirth.anchorY = ground.y;
		rebirth.anchorZ = ground.z;
		RebirthState.save(player);
		// Cycle is at least 1 so a first ceremony still reports a cycle.
		final Show show = new Show(player, tier, Math.max(1, rebirth.rebirths), total, now + total, ground, player.getRandom().nextLong(),
			rehearsal);
		ACTIVE.put(player.getUUID(), show);
		// Hold for the whole window plus one second of grace.
		RebirthHold.hold(player, ground, total + 20, true);
		show.elapsed = 0;
		show.beat = RebirthBeat.ANCHOR;
		cue(show, RebirthBeat.ANCHOR);
		publish(show);
		MagicServer.INSTANCE.sync(player, false);
	}

	/**
	 * Single completion and abort path: clears the durable window, releases the hold and, for a live
	 * player, sends the final frame and the reborn notice.
	 */
	private static void end(final Show show, final ServerPlayer player, final boolean quiet) {
		if (player == null) {
			return;
		}
		if (show != null) {
			// Two-argument remove only drops this exact show, leaving a newer one for the same
			// player alone.
			ACTIVE.remove(show.celebrant.getUUID(), show);
		}
		final RebirthData rebirth = RebirthState.of(player);
		final boolean nowRunning = rebirth.ceremonyTier != RebirthBalance.TIER_NONE;
		// Without a show, an uncommitted window counts as a rehearsal, so no reborn notice is
		// sent.
		final boolean browsing = show != null ? show.rehearsal : !committed(rebirth);
		rebirth.ceremonyTier = RebirthBalance.TIER_NONE;
		rebirth.ceremonyEnds = 0L;
		// Once saved, the window is closed even if the work below throws.
		RebirthState.save(player); // Durable first; everything below is derived work.
		final boolean released = RebirthHold.release(player);
		if (!released) {
			player.setInvulnerable(false); // No hold was released, so clear invulnerability directly.
		}
		player.fallDistance = 0.0F;
		WindFlight.spareLanding(player);
		// A second end() finds the tier already cleared and stops here, so the final frame and
		// notice go out once.
		if (!nowRunning || player.hasDisconnected() || player.isRemoved()) {
			return;
		}
		// Send a final DESCENT frame while the player is still in the show's level.
		if (show != null && player.serverLevel() == show.level) {
			show.elapsed = show.total;
			show.beat = RebirthBeat.DESCENT;
			publish(show);
		}
		if (!quiet && !browsing) {
			MagicServer.notice(player, "LEARNED", ArcanaText.tr("arcana.rebirth.ceremony.reborn", rebirth.rebirths));
		}
		MagicServer.INSTANCE.sync(player, false);
		RebirthPackets.halo(player);
	}

	/** Ends every show quietly when the guard reports the feature unhealthy. */
	private static void abandon() {
		for (final Show show : new ArrayList<>(ACTIVE.values())) {
			safely(FEATURE + " (cleanup)", show.celebrant, () -> end(show, show.celebrant, true));
		}
		ACTIVE.clear();
	}

	/**
	 * Once a second, recovers players whose durable window is set but who have no live show.
	 */
	private static void sweep(final MinecraftServer server) {
		// Runs only every 20th server tick.
		if (server.getTickCount() % 20 != 0) {
			return;
		}
		for (final ServerPlayer player : server.getPlayerList().getPlayers()) {
			// Only players with a saved window and no live show are recovered.
			if (!ACTIVE.containsKey(player.getUUID()) && RebirthState.of(player).ceremonyTier != RebirthBalance.TIER_NONE) {
				recover(player);
			}
		}
	}

	private static boolean valid(final Show show) {
		final ServerPlayer player = show.celebrant;
		return player.isAlive()
			&& !player.isRemoved()
			&& !player.hasDisconnected()
			&& !player.isSpectator()
			&& player.serverLevel() == show.level
			&& player.server.getPlayerList().getPlayer(player.getUUID()) == player;
	}

	private static void publish(final Show show) {
		RebirthPackets.ceremony(show.celebrant,
			show.tier,
			show.cycle,
			show.beat == null ? RebirthBeat.ANCHOR : show.beat,
			Math.max(0, show.elapsed),
			show.total,
			show.anchor,
			show.seed);
	}

	/**
	 * The beat's sound id; Transcendence has its own sounds for the shatter and the naming.
	 */
	static String cue(final int tier, final RebirthBeat beat) {
		final boolean transcend = RebirthBalance.tier(tier) == RebirthBalance.TIER_TRANSCENDENCE;
		return switch (beat) {
			case ANCHOR -> "rebirth_anchor";
			case RISE -> "rebirth_rise";
			case READING -> "rebirth_reading";
			case SHATTER -> transcend ? "transcend_collapse" : "rebirth_shatter";
			case EMPTINESS -> "rebirth_silence";
			case NAMING -> transcend ? "transcend_dawn" : "rebirth_naming";
			case DESCENT -> "rebirth_descent";
		};
	}

	private static void cue(final Show show, final RebirthBeat beat) {
		final String id = cue(show.tier, beat);
		if (!MagicSounds.IDS.contains(id) || MagicSounds.sound(id) == null) {
			return; // A missing sound is skipped.
		}
		// SHATTER and NAMING play louder than the other beats.
		final float volume = beat == RebirthBeat.SHATTER || beat == RebirthBeat.NAMING ? 4.0F : 2.5F;
		MagicSounds.at(show.level, show.anchor, id, volume, 1.0F);
	}

	/** Makes nearby mobs drop the celebrant as target and nudges non-player entities out of the core. */
	private static void calm(final Show show) {
		final ServerPlayer celebrant = show.celebrant;
		// A zero-size box at the anchor that is then inflated into the search areas.
		final AABB frame = new AABB(show.anchor, show.anchor);
		final AABB watch = frame.inflate(CALM_RADIUS);
		for (final Mob mob : show.level.getEntitiesOfClass(Mob.class, watch, foe -> foe.getTarget() == celebrant)) {
			mob.setTarget(null);
		}
		for (final Entity body : show.level.getEntities(celebrant, frame.inflate(RebirthBalance.CORE_RADIUS))) {
			// Players are left out so only other entities are pushed.
			if (body instanceof Player) {
				continue;
			}
			final Vec3 spiral = body.position().subtract(show.anchor);
			// Only horizontal distance counts; the push never moves bodies up or down.
			final double acrossSq = spiral.x * spiral.x + spiral.z * spiral.z;
			// Push horizontally away from the anchor; a body dead centre is pushed along +x.
			final Vec3 hold_ = acrossSq < 0.0001
				? new Vec3(0.08, 0.0, 0.0)
				: new Vec3(spiral.x / Math.sqrt(acrossSq) * 0.08, 0.0, spiral.z / Math.sqrt(acrossSq) * 0.08);
			body.setDeltaMovement(body.getDeltaMovement().add(hold_));
			body.hurtMarked = true;
		}
	}

	/** Puts a recovered player on the ground below the recorded anchor. */
	private static void setDown(final ServerPlayer player, final RebirthData rebirth) {
		// Empty dimension means no window was recorded, so there is no anchor to go back to.
		if (player.connection == null || rebirth.ceremonyDimension.isEmpty()) {
			return; // Without a connection and a recorded dimension there is nothing to do.
		}
		if (!player.level().dimension().location().toString().equals(rebirth.ceremonyDimension)) {
			return; // The anchor belongs to the dimension that recorded it.
		}
		final Vec3 recorded = new Vec3(rebirth.anchorX, rebirth.anchorY, rebirth.anchorZ);
		// Beyond 512 blocks the player is left where they are.
		if (player.position().distanceToSqr(recorded) > 512.0D * 512.0D) {
			return; // Too far from the anchor to move.
		}
		final Vec3 ground = standing(player.serverLevel(), recorded);
		if (ground == null) {
			return; // No safe standing spot found.
		}
		player.connection.teleport(ground.x, ground.y, ground.z, player.getYRot(), player.getXRot());
		player.setDeltaMovement(Vec3.ZERO);
		player.fallDistance = 0.0F;
	}

	/**
	 * A standing spot at the recorded column: loaded chunks only, a sturdy floor with two blocks of air
	 * above it, searched downward from the recorded height.
	 */
	private static Vec3 standing(final ServerLevel level, final Vec3 column) {
		final int x = (int) Math.floor(column.x);
		final int z = (int) Math.floor(column.z);
		// getChunkNow does not load chunks; an unloaded column returns null.
		if (level.getChunkSource().getChunkNow(x >> 4, z >> 4) == null) {
			return null;
		}
		// Kept one above the floor and two below the ceiling so below() and above() stay in
		// bounds.
		final int top = (int) Math.clamp(Math.ceil(column.y), level.getMinBuildHeight() + 1L, (long) level.getMaxBuildHeight() - 2L);
		for (int y = top; y > level.getMinBuildHeight(); y--) {
			final BlockPos feet = new BlockPos(x, y, z);
			final BlockPos below = feet.below();
			if (level.getBlockState(below).isFaceSturdy(level, below, Direction.UP)
				&& level.getBlockState(feet).isAir()
				&& level.getBlockState(feet.above()).isAir()) {
				return new Vec3(x + 0.5D, y, z + 0.5D);
			}
		}
		return null;
	}

	/** Whether this window started together with the current life. */
	private static boolean committed(final RebirthData rebirth) {
		// A window is committed when its start time, ends minus length, equals the current life's
		// start time.
		return rebirth.ceremonyTier != RebirthBalance.TIER_NONE && rebirth.ceremonyEnds - RebirthBalance.ceremonyTicks(
			rebirth.ceremonyTier
		) == rebirth.lifeStarted;
	}

	/**
	 * Errors are handed to the guard and never rethrown, so cleanup in one place cannot stop the
	 * next.
	 */
	private static void safely(final String feature, final ServerPlayer player, final Runnable action) {
		try {
			action.run();
		} catch (final Throwable error) {
			Guard.recovered(feature, error, player);
		}
	}
}
