/*
 * Runs player-versus-player duels in a separate arena dimension on the server side. On server
 * start it registers the eye hooks once. When the eye is opened, open picks the lowest free slot,
 * builds that slot's arena, saves each player's return spot and teleports both players in. A
 * per-tick loop then drives each duel through its countdown, keeps the players inside the arena,
 * handles a timeout draw and the winner's loot window. Event handlers turn deaths and logouts into
 * wins and stop travel, early damage and block changes in the realm. DUELS and BY_PLAYER hold the
 * state that all of these share.
 */
package dev.arcana.magic.eyes;

import dev.arcana.ability.server.AbilityManager;
import dev.arcana.magic.arts.ArtsVisuals;
import dev.arcana.magic.combat.CombatTag;
import dev.arcana.magic.progression.SkillTraining;
import dev.arcana.magic.server.MagicServer;
import dev.arcana.text.ArcanaText;
import dev.arcana.util.Guard;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.UnaryOperator;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityTravelToDimensionEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Demon Eye of Isolation: seal an aimed hostile player with you in an arena
 * slot of the isolation realm. After a short countdown the duel runs until one
 * of them dies or logs out, or time runs out for a draw. The winner gets a
 * loot window, then is carried home with the items and experience left in the
 * arena.
 */
@EventBusSubscriber(modid = "arcana")
public final class EyeIsolation {
	private EyeIsolation() {
	}

	public static final String FEATURE = "Demon Eye of Isolation";
	public static final double RANGE = 32;
	/**
	 * Measured in ticks from opening to FIGHT; 60 ticks makes step show the countdown titles 3, 2
	 * and 1 at 60, 40 and 20 ticks left.
	 */
	public static final int COUNTDOWN = 60; // ticks of countdown before the fight
	public static final int LENGTH = 2400; // two minutes
	/**
	 * The winner's loot window in ticks (15 seconds); the step reminder fires at whole hundreds of
	 * ticks left, so it shows 15, 10 and 5.
	 */
	public static final int GATHER = 300; // loot window after a death
	/**
	 * Persistent-data key of the saved way home; place writes it only when absent, and sendHome
	 * and a duel death remove it.
	 */
	static final String RETURN = "arcana_isolation_return";

	/** Visual style id of the isolation effects. */
	public static final int STYLE = 1515;
	/**
	 * Part ids for ArtsVisuals: PULL plays where a duelist stood before being taken, ARRIVE plays
	 * at the spot where someone lands.
	 */
	public static final int PULL = 0;
	public static final int ARRIVE = 1;

	/**
	 * Every duel time uses overworld game time, so times stay comparable while the players are in
	 * another dimension.
	 */
	static long now(MinecraftServer server) {
		return server.overworld().getGameTime();
	}

	/**
	 * One duel's state. Its times come from the opening tick; for example, opened at 1000 it
	 * fights from 1060 and draws at 3460.
	 */
	private static final class Duel {
		final UUID id = UUID.randomUUID();
		final int slot;
		final int theme;
		/**
		 * The side index also chooses the start point and yaw in IsolationArena.start and yaw.
		 */
		final UUID[] sides = new UUID[2]; // 0 the caster's side
		final long start;
		final long fightAt;
		final long endAt;
		@javax.annotation.Nullable
		UUID winner;
		/**
		 * Stays -1 until win sets it, so a draw never enters the loot-window branch of step.
		 */
		long returnAt = -1;
		/**
		 * Set by win or by the draw timeout; once true, step skips the countdown, the caging and
		 * the draw check.
		 */
		boolean over;

		Duel(int slot, int theme, UUID a, UUID b, long now) {
			this.slot = slot;
			this.theme = theme;
			this.sides[0] = a;
			this.sides[1] = b;
			this.start = now;
			this.fightAt = now + COUNTDOWN;
			this.endAt = this.fightAt + LENGTH;
		}

		/**
		 * Gives -1 for a UUID outside the duel; only debug calls it.
		 */
		int side(UUID p) {
			return p.equals(this.sides[0]) ? 0 : p.equals(this.sides[1]) ? 1 : -1;
		}

		/**
		 * Assumes p is one of the two sides; any other UUID gets side 0's player.
		 */
		UUID other(UUID p) {
			return p.equals(this.sides[0]) ? this.sides[1] : this.sides[0];
		}
	}

	private static final List<Duel> DUELS = new ArrayList<>();
	/**
	 * Maps each duelist to their duel until close removes it, including the loser after a death.
	 */
	private static final Map<UUID, Duel> BY_PLAYER = new HashMap<>();
	/**
	 * The theme each slot last got, passed to IsolationArena.build; stopped does not clear it.
	 */
	private static final Map<Integer, Integer> LAST_THEME = new HashMap<>();
	/**
	 * UUIDs being teleported by move right now; travel lets these through its veto.
	 */
	private static final Set<UUID> MOVING = new HashSet<>();

	/**
	 * Static and never reset, so the hooks are registered only once per JVM even across server
	 * restarts.
	 */
	private static boolean registered;

	@SubscribeEvent
	public static void starting(ServerStartingEvent event) {
		if (registered)
			return;
		registered = true;

		EyeHooks.register("isolation", new EyeHooks() {
			@Override
			public String refusal(ServerPlayer p) {
				return EyeIsolation.refusal(p);
			}

			@Override
			public @javax.annotation.Nullable Component refusalText(ServerPlayer p) {
				return EyeIsolation.refusalText(p);
			}

			@Override
			public void opened(ServerPlayer p) {
				Guard.run(FEATURE, p, () -> EyeIsolation.open(p));
			}
		});
	}

	/** Null when "Isolation" may be opened, otherwise the reason it may not. */
	static @javax.annotation.Nullable Component refusalText(ServerPlayer p) {
		// Checks run in a fixed order: the caster already in the realm or in a duel, then aim and
		// hostility, then a busy target, and last a missing realm.
		if (IsolationArena.is(p.level()) || BY_PLAYER.containsKey(p.getUUID()))
			return ArcanaText.tr("arcana.eye.isolation.refusal.in_arena");
		// The precondition matches what opening actually requires: a hostile
		// target in sight.
		if (!(DemonEyeExpansion.aimed(p, RANGE) instanceof ServerPlayer t) || !NewEyePowers.hostile(p, t, RANGE))
			return ArcanaText.tr("arcana.eye.isolation.refusal.aim", ArcanaText.num((long) RANGE));
		// Distinct from the precondition reasons above so HUD users can tell
		// "your target is already busy elsewhere" from "the realm is missing".
		if (BY_PLAYER.containsKey(t.getUUID()) || t.isSpectator() || t.isCreative())
			return ArcanaText.tr("arcana.eye.isolation.refusal.target_busy");
		if (p.server.getLevel(IsolationArena.DIMENSION) == null)
			return ArcanaText.tr("arcana.eye.isolation.refusal.no_realm");
		return null;
	}

	/** English form of {@link #refusalText}. */
	static String refusal(ServerPlayer p) {
		// An empty string means opening is allowed.
		Component why = refusalText(p);
		return why == null ? "" : ArcanaText.english(why);
	}

	private static void open(ServerPlayer p) {
		// Repeats the aim, hostility and realm checks it needs in order to act, and returns with
		// no message if they fail.
		if (!(DemonEyeExpansion.aimed(p, RANGE) instanceof ServerPlayer t) || !NewEyePowers.hostile(p, t, RANGE))
			return;
		ServerLevel level = p.server.getLevel(IsolationArena.DIMENSION);
		if (level == null)
			return;

		// Takes the lowest slot index with no duel in DUELS; with slots 0 and 2 in use it picks 1.
		int slot = 0;
		while (slotTaken(slot))
			slot++;
		long now = now(p.server);
		// The seed mixes game time with both UUID hashes, so duels opened on the same tick by
		// different pairs still differ.
		int theme = IsolationArena.build(level, slot, LAST_THEME.getOrDefault(slot, -1),
				now * 31 + p.getUUID().hashCode() * 17L + t.getUUID().hashCode());
		LAST_THEME.put(slot, theme);

		// The duel is built here but is registered only after both teleports succeed.
		Duel duel = new Duel(slot, theme, p.getUUID(), t.getUUID(), now);
		// Pull effect on both duelists where they stand.
		for (ServerPlayer who : List.of(p, t)) {
			ArtsVisuals.make(who.serverLevel(), STYLE).part(PULL).at(who.position()).radius(who.getBbWidth())
					.duration(26).seed(who.getRandom().nextInt()).send();
		}
		// Because of the short-circuit, the target is not moved when the caster's placement fails;
		// whoever reached the realm is sent back home.
		if (!place(p, level, IsolationArena.start(slot, 0), IsolationArena.yaw(0))
				|| !place(t, level, IsolationArena.start(slot, 1), IsolationArena.yaw(1))) {
			for (ServerPlayer who : List.of(p, t))
				if (IsolationArena.is(who.level()))
					sendHome(who);
			p.displayClientMessage(ArcanaText.tr("arcana.eye.isolation.would_not_open"), true);
			return;
		}
		// Registering after placement means the travel veto and caging only apply once both
		// players are inside the arena.
		DUELS.add(duel);
		BY_PLAYER.put(p.getUUID(), duel);
		BY_PLAYER.put(t.getUUID(), duel);
		CombatTag.tag(p, t);
		duels++;

		// Text for the debug "last" entry only.
		last = p.getGameProfile().getName() + " drew " + t.getGameProfile().getName() + " into slot " + slot
				+ " (" + IsolationArena.THEMES.get(theme).name() + ")";
		// An arrival effect at each side's start point, one block down, seeded from side and slot
		// so it repeats for the same slot.
		for (int side = 0; side < 2; side++)
			ArtsVisuals.make(level, STYLE).part(ARRIVE).at(IsolationArena.start(slot, side).add(0, -1, 0))
					.radius(1).duration(30).seed(side * 97 + slot).send();
		Component name = themeText(IsolationArena.THEMES.get(theme).name());
		p.sendSystemMessage(ArcanaText.tr("arcana.eye.isolation.sealed", t.getName(), name));
		t.sendSystemMessage(ArcanaText.tr("arcana.eye.isolation.sealed_by", p.getName(), name));
	}

	/**
	 * Theme name (an English data key in {@link IsolationArena#THEMES})
	 * rendered as a localized component for in-game chat. Falls back to the
	 * raw string for unknown values.
	 */
	private static Component themeText(String name) {
		// Unknown names fall to the default branch, which shows the raw name.
		return switch (name) {
			case "Ruin" -> ArcanaText.tr("arcana.eye.isolation.theme.ruin");
			case "Ocean" -> ArcanaText.tr("arcana.eye.isolation.theme.ocean");
			case "Nether" -> ArcanaText.tr("arcana.eye.isolation.theme.nether");
			case "End" -> ArcanaText.tr("arcana.eye.isolation.theme.end");
			case "Heaven" -> ArcanaText.tr("arcana.eye.isolation.theme.heaven");
			case "Deep" -> ArcanaText.tr("arcana.eye.isolation.theme.deep");
			case "Frost" -> ArcanaText.tr("arcana.eye.isolation.theme.frost");
			case "Desert" -> ArcanaText.tr("arcana.eye.isolation.theme.desert");
			case "Copper" -> ArcanaText.tr("arcana.eye.isolation.theme.copper");
			default -> Component.literal(name);
		};
	}

	/**
	 * A linear scan of the open duels; used by open to find a free slot.
	 */
	private static boolean slotTaken(int slot) {
		for (Duel d : DUELS)
			if (d.slot == slot)
				return true;
		return false;
	}

	/** Remember the way back unless one is already stored, then step in. */
	private static boolean place(ServerPlayer p, ServerLevel level, Vec3 at, float yaw) {
		// Keeping a return spot that is already stored stops a second entry from replacing the
		// real way home with a spot inside the realm.
		if (!p.getPersistentData().contains(RETURN)) {
			CompoundTag back = new CompoundTag();
			back.putString("dimension", p.level().dimension().location().toString());
			back.putDouble("x", p.getX());
			back.putDouble("y", p.getY());
			back.putDouble("z", p.getZ());
			back.putFloat("yaw", p.getYRot());
			back.putFloat("pitch", p.getXRot());
			p.getPersistentData().put(RETURN, back);
		}
		// Arrivals always face pitch 0.
		return move(p, level, at, yaw, 0);
	}

	/** A teleport that survives the travel veto, breaks focus, and settles. */
	private static boolean move(ServerPlayer p, ServerLevel level, Vec3 at, float yaw, float pitch) {
		// Channels, abilities, training, open containers and riding are all ended before the
		// player is moved.
		MagicServer.INSTANCE.cancelChannel(p, ArcanaText.tr("arcana.eye.isolation.focus_broken"));
		AbilityManager.INSTANCE.cancel(p, ArcanaText.tr("arcana.eye.isolation.focus_broken"));
		SkillTraining.stop(p);
		p.closeContainer();
		if (p.isPassenger())
			p.stopRiding();
		// The finally block removes the UUID even if teleportTo throws, so a stale entry cannot
		// let this player pass the travel veto later.
		MOVING.add(p.getUUID());
		try {
			p.teleportTo(level, at.x, at.y, at.z, java.util.Set.of(), yaw, pitch);
		} finally {
			MOVING.remove(p.getUUID());
		}
		// Motion and fall distance are cleared so the landing does no harm; hurtMarked flags the
		// motion change to be sent to the client.
		p.setDeltaMovement(Vec3.ZERO);
		p.fallDistance = 0;
		p.hurtMarked = true;
		// Reports success only if the player really ended up in the target level, so a teleport
		// vetoed elsewhere counts as a failure.
		return p.serverLevel() == level;
	}

	/** Off to the saved return spot, or to world spawn when it is missing or inside the arena realm. */
	static void sendHome(ServerPlayer p) {
		// A missing or unreadable dimension entry leaves level null, either through an unknown key
		// or through the caught parse exception.
		CompoundTag back = p.getPersistentData().getCompound(RETURN);
		ServerLevel level = null;
		try {
			level = p.server.getLevel(ResourceKey.create(Registries.DIMENSION,
					ResourceLocation.parse(back.getString("dimension"))));
		} catch (RuntimeException ignored) {
		}
		float yaw = back.getFloat("yaw");
		float pitch = back.getFloat("pitch");
		Vec3 at;
		// Falls back to the overworld spawn, centered on the block and 0.1 above it, when the
		// level is unknown, inside the realm, or has no coordinates.
		if (level == null || IsolationArena.is(level) || !back.contains("x")) {
			level = p.server.overworld();
			BlockPos spawn = level.getSharedSpawnPos();
			at = new Vec3(spawn.getX() + .5, spawn.getY() + .1, spawn.getZ() + .5);
		} else {
			at = new Vec3(back.getDouble("x"), back.getDouble("y"), back.getDouble("z"));
		}
		// The key is removed before the move, so the next place stores a fresh spot.
		p.getPersistentData().remove(RETURN);
		move(p, level, at, yaw, pitch);
		ArtsVisuals.make(level, STYLE).part(ARRIVE).at(at.add(0, -1, 0)).radius(1).duration(30)
				.seed(p.getRandom().nextInt()).send();
	}

	// ------------------------------------------------------------------ the arena & loop

	@SubscribeEvent
	public static void tick(ServerTickEvent.Post event) {
		// With no duels, the loop returns before it enters Guard.
		if (DUELS.isEmpty())
			return;
		Guard.run(FEATURE, () -> {
			MinecraftServer server = event.getServer();
			long now = now(server);
			// Iterates over a copy because step can call close, which removes entries from DUELS.
			for (Duel duel : List.copyOf(DUELS))
				step(server, duel, now);
		});
	}

	private static void step(MinecraftServer server, Duel d, long now) {
		// A slot stays null while that duelist is offline; each use below checks for null.
		ServerPlayer[] players = new ServerPlayer[2];
		for (int i = 0; i < 2; i++)
			players[i] = server.getPlayerList().getPlayer(d.sides[i]);

		if (!d.over) {
			// Countdown: big numbers, then "FIGHT".
			long left = d.fightAt - now;
			if (left > 0 && left % 20 == 0)
				for (ServerPlayer p : players)
					if (p != null)
						title(p, Component.literal(ArcanaText.num(left / 20)), 0xE8E2D0);
			if (left == 0)
				for (ServerPlayer p : players)
					if (p != null) {
						title(p, ArcanaText.tr("arcana.eye.isolation.title.fight"), 0xE85A5A);
						p.serverLevel().playSound(null, p.getX(), p.getY(), p.getZ(), SoundEvents.ENDER_DRAGON_GROWL, SoundSource.PLAYERS, .5F, 1.4F);
					}
			// Keep them caged.
			for (int i = 0; i < 2; i++) {
				ServerPlayer p = players[i];
				if (p != null && p.isAlive() && IsolationArena.is(p.level())
						&& !IsolationArena.inside(d.slot, p.position()))
					move(p, p.serverLevel(), IsolationArena.start(d.slot, i), IsolationArena.yaw(i), 0);
			}
			// Time ran out: a draw.
			if (now >= d.endAt) {
				d.over = true;
				draws++;
				last = "draw in slot " + d.slot;
				for (ServerPlayer p : players)
					if (p != null) {
						p.sendSystemMessage(ArcanaText.tr("arcana.eye.isolation.draw"));
						if (IsolationArena.is(p.level()))
							sendHome(p);
					}
				close(d, server, null);
			}
			// A running duel never reaches the loot-window logic below.
			return;
		}

		// A winner has a window to gather their loot before going home.
		if (d.winner != null && d.returnAt >= 0 && now >= d.returnAt) {
			ServerPlayer winner = server.getPlayerList().getPlayer(d.winner);
			if (winner != null && IsolationArena.is(winner.level()))
				carryHome(winner, d);
			close(d, server, null);
		} else if (d.winner != null && d.returnAt >= 0 && (d.returnAt - now) % 100 == 0) {
			ServerPlayer winner = server.getPlayerList().getPlayer(d.winner);
			if (winner != null)
				winner.displayClientMessage(ArcanaText.tr("arcana.eye.isolation.returning", ArcanaText.num((d.returnAt - now) / 20)), true);
		}
	}

	/** Gather the items and experience left in the arena, run them across, give them to the winner. */
	private static void carryHome(ServerPlayer winner, Duel d) {
		// The caller has checked that the winner is in the realm, so this is the arena level.
		ServerLevel arena = winner.serverLevel();
		java.util.ArrayList<net.minecraft.world.item.ItemStack> items = new java.util.ArrayList<>();
		int xp = 0;
		// Stacks are copied and the arena entities are discarded before the teleport, so nothing
		// is left behind in the slot's bounds.
		for (net.minecraft.world.entity.item.ItemEntity item : arena
				.getEntitiesOfClass(net.minecraft.world.entity.item.ItemEntity.class, IsolationArena.bounds(d.slot))) {
			items.add(item.getItem().copy());
			item.discard();
		}
		for (net.minecraft.world.entity.ExperienceOrb orb : arena
				.getEntitiesOfClass(net.minecraft.world.entity.ExperienceOrb.class, IsolationArena.bounds(d.slot))) {
			xp += orb.getValue();
			orb.discard();
		}
		// The home level is read after sendHome, since the return spot may lie in any dimension or
		// at the overworld spawn.
		sendHome(winner);
		ServerLevel home = winner.serverLevel();
		for (net.minecraft.world.item.ItemStack stack : items) {
			// Items are dropped half a block above the winner with the default pickup delay.
			var entity = new net.minecraft.world.entity.item.ItemEntity(home, winner.getX(), winner.getY() + .5, winner.getZ(), stack);
			entity.setDefaultPickUpDelay();
			home.addFreshEntity(entity);
		}
		// The collected orb values go back as a single amount through ExperienceOrb.award.
		if (xp > 0)
			net.minecraft.world.entity.ExperienceOrb.award(home, winner.position(), xp);
	}

	/**
	 * Removes the duel and its player mappings; the two-argument remove leaves alone a mapping
	 * that points to some other duel.
	 */
	private static void close(Duel d, MinecraftServer server, @javax.annotation.Nullable String why) {
		DUELS.remove(d);
		for (UUID id : d.sides)
			BY_PLAYER.remove(id, d);
	}

	// ------------------------------------------------------------------ deaths & leavers

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void died(LivingDeathEvent event) {
		// Runs at lowest priority and skips cancelled events, so only deaths that go through end a
		// duel.
		if (event.isCanceled() || !(event.getEntity() instanceof ServerPlayer dead))
			return;
		Duel d = BY_PLAYER.get(dead.getUUID());
		// A death after the duel is over, for example in the loot window, changes nothing.
		if (d == null || d.over)
			return;
		Guard.run(FEATURE, () -> win(dead.server, d, d.other(dead.getUUID()),
				ArcanaText.tr("arcana.eye.isolation.fallen", dead.getName())));
		// The fallen duelist loses the saved way back.
		dead.getPersistentData().remove(RETURN);
	}

	/**
	 * Starts the loot window: returnAt is GATHER ticks from now, and the message shows GATHER / 20
	 * = 15 seconds.
	 */
	private static void win(MinecraftServer server, Duel d, UUID winnerId, Component message) {
		d.over = true;
		d.winner = winnerId;
		d.returnAt = now(server) + GATHER;
		wins++;
		ServerPlayer winner = server.getPlayerList().getPlayer(winnerId);
		// "?" stands in for the name when the winner is offline.
		last = (winner == null ? "?" : winner.getGameProfile().getName()) + " won in slot " + d.slot;
		if (winner != null) {
			title(winner, ArcanaText.tr("arcana.eye.isolation.title.victory"), 0xF2C14E);
			winner.sendSystemMessage(ArcanaText.join(message,
					ArcanaText.tr("arcana.eye.isolation.return_in", ArcanaText.num(GATHER / 20L))));
		}
	}

	@SubscribeEvent
	public static void loggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer p))
			return;
		Duel d = BY_PLAYER.get(p.getUUID());
		if (d == null)
			return;
		// A loser who logs out after the duel is over changes nothing; their mapping stays until
		// the winner's window closes it.
		Guard.run(FEATURE, () -> {
			if (!d.over)
				// Leaving mid-duel counts as a loss.
				win(p.server, d, d.other(p.getUUID()),
						ArcanaText.tr("arcana.eye.isolation.fled", p.getName()));
			else if (p.getUUID().equals(d.winner))
				// The winner gave up their loot window.
				close(d, p.server, null);
		});
	}

	@SubscribeEvent
	public static void loggedIn(PlayerEvent.PlayerLoggedInEvent event) {
		// On login, a player found in the arena realm with no live mapping, or as the loser of a
		// finished duel, is sent home. This also covers duels lost to a server stop, which clears
		// all state.
		if (!(event.getEntity() instanceof ServerPlayer p)
				|| !IsolationArena.is(p.level())
				|| BY_PLAYER.get(p.getUUID()) instanceof Duel d && (!d.over || p.getUUID().equals(d.winner)))
			return;
		// Found lingering inside an arena with no session behind it.
		Guard.run(FEATURE, p, () -> sendHome(p));
	}

	@SubscribeEvent
	public static void respawned(PlayerEvent.PlayerRespawnEvent event) {
		// A respawn in the realm with no mapping to a duel goes home; while mapped, the player
		// stays in place.
		if (!(event.getEntity() instanceof ServerPlayer p)
				|| !IsolationArena.is(p.level()) || BY_PLAYER.containsKey(p.getUUID()))
			return;
		Guard.run(FEATURE, p, () -> sendHome(p));
	}

	// ------------------------------------------------------------------ sealing the pocket dimension

	/**
	 * Nobody comes into the arena realm but creative/spectator players.
	 * Duelists of a running duel, and the winner until the loot window closes,
	 * cannot leave on their own.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void travel(EntityTravelToDimensionEvent event) {
		Entity entity = event.getEntity();
		// Checked first so the class's own teleports are never vetoed.
		if (MOVING.contains(entity.getUUID()))
			return;
		boolean into = event.getDimension().equals(IsolationArena.DIMENSION);
		boolean out = IsolationArena.is(entity.level()) && !into;
		// Entry is refused to every entity except creative or spectator players, and each refusal
		// is counted.
		if (into) {
			if (entity instanceof ServerPlayer op && (op.isCreative() || op.isSpectator()))
				return; // creative and spectator players may enter
			event.setCanceled(true);
			refused++;
			return;
		}
		if (!out)
			return;
		// Only a duelist of a running duel, or the winner during the loot window, is held; the
		// loser and unmapped entities may leave.
		if (entity instanceof ServerPlayer p && BY_PLAYER.get(p.getUUID()) instanceof Duel d
				&& (!d.over || p.getUUID().equals(d.winner))) {
			// Duelists stay; the winner only leaves through the tick.
			event.setCanceled(true);
			refused++;
			p.displayClientMessage(ArcanaText.tr(d.over
					? "arcana.eye.isolation.gather_first"
					: "arcana.eye.isolation.held"), true);
		}
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void hurt(net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent event) {
		// No damage to duelists before FIGHT.
		if (event.getEntity() instanceof ServerPlayer p && IsolationArena.is(p.level())) {
			Duel d = BY_PLAYER.get(p.getUUID());
			// Damage is cancelled only for mapped duelists in the realm before fightAt; after
			// that, damage applies normally.
			if (d != null && !d.over && now(p.server) < d.fightAt)
				event.setCanceled(true);
		}
	}

	@SubscribeEvent
	public static void broke(BlockEvent.BreakEvent event) {
		// Non-creative players cannot break blocks anywhere in the realm.
		if (event.getLevel() instanceof ServerLevel level && IsolationArena.is(level)
				&& !event.getPlayer().isCreative())
			event.setCanceled(true);
	}

	@SubscribeEvent
	public static void placed(BlockEvent.EntityPlaceEvent event) {
		// Cancels placement by every entity except a creative server player, including non-player
		// entities.
		if (event.getLevel() instanceof ServerLevel level && IsolationArena.is(level)
				&& !(event.getEntity() instanceof ServerPlayer p && p.isCreative()))
			event.setCanceled(true);
	}

	@SubscribeEvent
	public static void exploded(ExplosionEvent.Detonate event) {
		// The explosion still happens, but its block list is emptied, so no arena blocks are
		// destroyed.
		if (IsolationArena.is(event.getLevel()))
			event.getAffectedBlocks().clear();
	}

	private static void title(ServerPlayer p, Component text, int rgb) {
		// Fade-in 2, stay 14 and fade-out 6 ticks, 22 ticks in all, just over the 20-tick gap
		// between countdown titles.
		p.connection.send(new ClientboundSetTitlesAnimationPacket(2, 14, 6));
		p.connection.send(new ClientboundSetTitleTextPacket(
				text.copy().withStyle(s -> s.withColor(rgb))));
	}

	@SubscribeEvent
	public static void stopped(ServerStoppedEvent event) {
		// Clears the runtime maps only; counters, LAST_THEME and registered remain, and players
		// left in the realm are sent home by loggedIn.
		DUELS.clear();
		BY_PLAYER.clear();
		MOVING.clear();
	}

	// ------------------------------------------------------------------ debug

	public static boolean dueling(ServerPlayer p) {
		// True during the countdown and the fight, false during the loot window.
		Duel d = BY_PLAYER.get(p.getUUID());
		return d != null && !d.over;
	}

	/**
	 * Running totals shown only by debug; refused counts both entry and exit vetoes.
	 */
	private static int duels, wins, draws, refused;
	private static String last = "";

	/**
	 * Insertion order is kept; the duel fields appear only while the player is mapped, and
	 * returnIn is -1 until a win sets returnAt.
	 */
	public static java.util.Map<String, Object> debug(ServerPlayer p) {
		java.util.LinkedHashMap<String, Object> out = new java.util.LinkedHashMap<>();
		Duel d = BY_PLAYER.get(p.getUUID());
		if (d != null) {
			long now = now(p.server);
			out.put("slot", d.slot);
			out.put("theme", IsolationArena.THEMES.get(d.theme).name());
			out.put("side", d.side(p.getUUID()));
			out.put("over", d.over);
			out.put("fightIn", Math.max(0, d.fightAt - now));
			out.put("left", Math.max(0, d.endAt - now));
			out.put("winner", d.winner == null ? "" : d.winner.toString());
			out.put("returnIn", d.returnAt < 0 ? -1 : Math.max(0, d.returnAt - now));
		}
		out.put("inArena", IsolationArena.is(p.level()));
		out.put("duels", duels);
		out.put("active", DUELS.size());
		out.put("wins", wins);
		out.put("draws", draws);
		out.put("refused", refused);
		out.put("last", last);
		return out;
	}
}
