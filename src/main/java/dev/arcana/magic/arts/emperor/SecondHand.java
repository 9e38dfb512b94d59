package dev.arcana.magic.arts.emperor;

import dev.arcana.ability.server.ManaPool;
import dev.arcana.magic.arts.Art;
import dev.arcana.magic.arts.ArtsHistory;
import dev.arcana.magic.arts.ArtsRecast;
import dev.arcana.magic.arts.ArtsStatus;
import dev.arcana.magic.arts.ArtsTargets;
import dev.arcana.magic.arts.ArtsVisuals;
import dev.arcana.magic.data.MagicCatalog;
import dev.arcana.magic.prison.PrisonCapture;
import dev.arcana.magic.prison.PrisonRealms;
import dev.arcana.magic.saint.SaintTargets;
import dev.arcana.magic.server.MagicServer;
import dev.arcana.magic.server.PassiveHooks;
import dev.arcana.magic.server.SpellEvolution;
import dev.arcana.magic.server.SpellMastery;
import dev.arcana.magic.shield.ProtectionShields;
import dev.arcana.magic.timestop.TimeStop;
import dev.arcana.text.ArcanaText;
import dev.arcana.text.Refusal;
import dev.arcana.util.Guard;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

/**
 * Second Hand: a toggled art that keeps a short history of the caster and, from tier 2, of one
 * designated ally. A sneak-recast or a death rewinds the body to where it stood a window ago,
 * restoring health and absorption, at a mana cost followed by a recovery.
 */
@EventBusSubscriber(modid = "arcana")
public final class SecondHand {
	private SecondHand() {}

	public static final String SPELL = "arcana:second_hand";
	public static final int STYLE = 309;
	/** Visual part indexes: the dial, the rewind path, the designee mark. */
	public static final int DIAL = 0;
	public static final int REWIND = 1;
	public static final int MARK = 2;
	/** Radius of the dial visual. */
	public static final double DIAL_RADIUS = 1.4;
	/** Age a live visual is born at. */
	public static final int LEASE_AGE = 200;
	/** Lifetime of a live visual beyond its birth age. */
	public static final int LEASE = 60;
	/** Past positions shown on the dial. */
	public static final int MARKER_STEPS = 5;
	/** Ticks between dial refreshes. */
	public static final int UPDATE = 5;
	/** Lifetime of a rewind path visual. */
	public static final int REWIND_TICKS = 44;
	/** Points in a rewind path visual. */
	public static final int PATH_POINTS = 40;

	/** Reach for designating an ally at the crosshair. */
	static final double DESIGNATE_RANGE = 12.0;
	/** Distance past which the designee slips out of reach. */
	static final double LEASH = 32.0;

	/** Cost and recovery multipliers when the designee is rewound too. */
	static final double PAIR_COST = 1.8;
	static final double PAIR_RECOVERY = 1.5;
	/** Floor on the restored health. */
	static final float FLOOR = 4.0F;
	private static final String FEATURE = "Second Hand";

	/** How far back a rewind reaches, in ticks. */
	public static int window(int mastery) {
		// At mastery 0 the window is 60 ticks (3 s). At mastery 10 it is 100 ticks.
		return 60 + 4 * mastery;
	}

	public static double cost(int mastery) {
		// At mastery 0 the cost is 1500. At mastery 10 it is 900. It reaches 0 at mastery 25.
		return 1500 - 60 * mastery;
	}

	/** Recovery after a rewind, in ticks. */
	public static int recovery(int mastery) {
		// At mastery 0 the recovery is 3600 ticks (180 s). At mastery 10 it is 2000 ticks.
		return 20 * (180 - 8 * mastery);
	}

	enum Cause { HOLDER, DESIGNEE, MANUAL }

	/** One recorded moment of a body. */
	record Past(long tick, Vec3 pos, float yaw, float pitch, float health, float absorption) {}

	static final class Hand {
		final java.util.UUID visual = java.util.UUID.randomUUID();
		ServerLevel home;
		Vec3 lastAt;
		final long since;
		int mastery;
		int tier;

		@Nullable java.util.UUID designee;
		@Nullable java.util.UUID mark;
		@Nullable Vec3 designeeAt;
		net.minecraft.network.chat.Component designeeName = net.minecraft.network.chat.Component.empty();
		long designatedAt;
		final ArrayDeque<Past> trail = new ArrayDeque<>();

		/** Whether the recovery was running at the last dial update. */
		boolean recovering;

		int rewinds, manual, pairs, pinned, recoveringRefusals, unpaidRefusals, unhurtPresses;

		Hand(ServerLevel home, Vec3 at, long since, int mastery, int tier) {
			this.home = home; this.lastAt = at; this.since = since; this.mastery = mastery; this.tier = tier;
		}
	}

	// ---- the hand, and who has it ----------------------------------------------

	private static final Map<java.util.UUID, Hand> HANDS = new HashMap<>();
	/** Designee to holder: an ally is held by one hand at a time. */
	private static final Map<java.util.UUID, java.util.UUID> HELD = new HashMap<>();
	/** Length of the last recovery per holder, for the dial's refill ring. */
	private static final Map<java.util.UUID, Integer> RECOVERIES = new HashMap<>();
	/** Last rewind per holder, for the debug dump. */
	private static final Map<java.util.UUID, Map<String, Object>> LAST = new HashMap<>();

	/** Set in disable(), read once in releasedText(). */
	@Nullable private static Component releasedNote = null;

	public static final Art ART = Art.toggle(SPELL, STYLE, new PassiveHooks() {
		@Override public void enable(ServerPlayer p, MagicCatalog.Spell s) {
			// A re-enable ends any previous hand first.
			end(p, 6, true);
			// With 20 ticks or less of recovery left, enabling clears it outright.
			if (ManaPool.remaining(p, SPELL) <= 20) ManaPool.clearCooldown(p, SPELL);
			ServerLevel level = p.serverLevel();
			Hand hand = new Hand(level, p.position(), level.getGameTime(),
					SpellMastery.level(p, SPELL), SpellEvolution.tier(p, SPELL));
			HANDS.put(p.getUUID(), hand);
			dial(p, hand);
			ArtsTargets.sound(p, p.position(), SoundEvents.AMETHYST_BLOCK_CHIME, 1.2f, 0.6f);
			ArtsTargets.sound(p, p.position(), SoundEvents.BEACON_ACTIVATE, 0.45f, 1.9f);
		}

		@Override public boolean tick(ServerPlayer p) {
			Hand hand = HANDS.get(p.getUUID());
			// Upkeep runs only in the hand's home dimension. changedDimension() re-homes it.
			if (hand != null && p.level() == hand.home) keep(p, hand);
			// The result is the negation of Guard.off for this feature. Upkeep has already run by
			// then.
			return !Guard.off("Second Hand");
		}

		@Override public void changedDimension(ServerPlayer p) {
			Hand hand = HANDS.get(p.getUUID());
			if (hand == null || hand.home == p.level()) return;
			// The designee is let go and the hand re-homes in the new dimension.
			release(p, hand, null, null);
			ArtsVisuals.finish(hand.visual, hand.lastAt, 12);
			hand.home = p.serverLevel();
			hand.lastAt = p.position();
			dial(p, hand);
		}

		@Override public boolean second(ServerPlayer p, MagicCatalog.Spell s) {
			// If upkeep cannot be paid, this returns false before mastery or tier is refreshed.
			if (!ManaPool.spend(p, SpellEvolution.upkeep(p, s))) return false;
			Hand hand = HANDS.get(p.getUUID());
			if (hand == null) return true;
			// Mastery and tier are refreshed each second; below tier 2 the designee is let go.
			hand.mastery = SpellMastery.level(p, SPELL);
			hand.tier = SpellEvolution.tier(p, SPELL);
			if (hand.tier < 2) release(p, hand, ArcanaText.tr("arcana.second_hand.only_you"), null);
			return true;
		}

		@Override public void disable(ServerPlayer p, boolean recoil, boolean quiet) {
			// The release message notes a running recovery.
			long left = ManaPool.remaining(p, SPELL);
			// The note goes through a static field because releasedText() gets no player. It is
			// cleared once read.
			releasedNote = left > 0 ? ArcanaText.tr("arcana.second_hand.still_recovers", ArcanaText.num(seconds(left))) : null;
			end(p, quiet ? 8 : 18, quiet);
			if (!quiet) ArtsTargets.sound(p, p.position(), SoundEvents.BEACON_DEACTIVATE, 0.5f, 1.6f);
		}

		@Override public Component releasedText(MagicCatalog.Spell s, boolean recoil) {
			Component note = releasedNote;
			releasedNote = null;
			return ArcanaText.join(ArcanaText.tr("arcana.second_hand.released"), note);
		}
	});

	static { ArtsStatus.listen(SecondHand::fatal); ArtsRecast.register(SPELL, SecondHand::recast); }

	public static boolean active(LivingEntity e) {
		return e != null && HANDS.containsKey(e.getUUID());
	}

	/** Drops the hand, its dial and its designee. */
	private static void end(ServerPlayer p, int fade, boolean quiet) {
		// Removal comes first, so a second end() for the same player does nothing.
		Hand hand = HANDS.remove(p.getUUID());
		if (hand == null) return;
		// From another dimension, the dial is finished at the last position recorded in the home
		// one.
		ArtsVisuals.finish(hand.visual, p.level() == hand.home ? p.position() : hand.lastAt, fade);
		release(p, hand, null, quiet ? null : ArcanaText.tr("arcana.second_hand.stopped_holding_you", p.getName()));
	}

	/** Per-tick upkeep: follow the designee and refresh the dial. */
	private static void keep(ServerPlayer p, Hand hand) {
		ServerLevel level = hand.home;
		long now = level.getGameTime();
		hand.lastAt = p.position();

		if (hand.designee != null) {
			LivingEntity held = designee(p, hand);
			if (held == null) {
				release(p, hand,
						ArcanaText.tr("arcana.second_hand.designee_out_of_reach", hand.designeeName),
						ArcanaText.tr("arcana.second_hand.you_out_of_reach", p.getName()));
			} else if (!held.isAlive()) {
				release(p, hand, ArcanaText.tr("arcana.second_hand.designee_fallen", hand.designeeName), null);
			} else {
				hand.designeeAt = held.position();
				// Only non-players need the hand's own trail. pastOf() reads players from
				// ArtsHistory.
				if (!(held instanceof ServerPlayer)) remember(hand, held, now);
				// The mark follows the designee once a second.
				if ((now - hand.designatedAt) % 20 == 0) mark(p, hand, held);
			}
		}

		// Announce once when the recovery ends.
		boolean recovering = ManaPool.remaining(p, SPELL) > 0;
		// Comparing with the state stored at the last refresh makes "ready" play exactly once, on
		// the tick recovery runs out.
		if (hand.recovering && !recovering) {
			MagicServer.notice(p, "INFO", ArcanaText.tr("arcana.second_hand.ready"));
			p.playNotifySound(SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 0.9f, 1.5f);
		}
		// Refresh the dial on a state change and every UPDATE ticks.
		if (hand.recovering != recovering || (now - hand.since) % UPDATE == 0) {
			hand.recovering = recovering;
			dial(p, hand);
		}
	}

	/** Sends the holder's dial visual. */
	private static void dial(ServerPlayer p, Hand hand) {
		ServerLevel level = hand.home;
		long now = level.getGameTime();
		int w = window(hand.mastery);

		// The past positions at the rewind point and the ticks after it.
		ArrayList<Vec3> points = new ArrayList<>(MARKER_STEPS + 1);
		for (int k = 0; k <= MARKER_STEPS; k++) {
			// Step k samples the moment w - k ticks back, from the rewind point up to MARKER_STEPS
			// ticks later. When there is no past, the current position stands in.
			Past m = pastOf(p, hand, w - k, hand.since);
			points.add(m == null ? p.position() : m.pos());
		}

		long left = ManaPool.remaining(p, SPELL);
		// The recovery length for the refill ring: the last one paid, else the current mastery's.
		double total = Math.max(left, RECOVERIES.getOrDefault(p.getUUID(), recovery(hand.mastery)));

		ArtsVisuals.make(level, STYLE).id(hand.visual).owner(p).target(p).part(DIAL).power(hand.mastery, hand.tier)
				.at(p.position())
				// x = ticks held (capped), y = seconds of recovery left, z = total recovery seconds
				.vector(new Vec3(Math.min(400L, now - hand.since), left / 20.0, total / 20.0))
				.radius(DIAL_RADIUS).born(now - LEASE_AGE).duration(LEASE + LEASE_AGE).points(points)
				.live();
	}

	/** Sends or updates the mark over the designee. */
	private static void mark(ServerPlayer p, Hand hand, LivingEntity held) {
		long now = hand.home.getGameTime();
		ArtsVisuals.Spec spec = ArtsVisuals.make(hand.home, STYLE).owner(p).target(held).part(MARK)
				.power(hand.mastery, hand.tier).at(held.position())
				// x = ticks since designation (capped).
				.vector(new Vec3(Math.min(400L, now - hand.designatedAt), 0, 0))
				.radius(0.45).born(now - LEASE_AGE).duration(LEASE + LEASE_AGE);
		if (hand.mark != null) spec.id(hand.mark);
		hand.mark = spec.live().id();
	}

	// ---- the designee ------------------------------------------------------------

	/** The designee, if still in reach and still an ally. */
	@Nullable private static LivingEntity designee(ServerPlayer p, Hand hand) {
		if (hand.designee == null) return null;
		// Online players are looked up through the player list first, since the home level's
		// entity lookup only sees its own entities.
		ServerPlayer player = p.server.getPlayerList().getPlayer(hand.designee);
		Entity e = player != null ? player : hand.home.getEntity(hand.designee);
		if (!(e instanceof LivingEntity held) || held.isRemoved() || held.isSpectator()
				|| held.level() != p.level() || held.distanceToSqr(p) > LEASH * LEASH) return null;
		return SaintTargets.ally(p, held) ? held : null;
	}

	private static void designate(ServerPlayer p, Hand hand, LivingEntity e) {
		java.util.UUID other = HELD.get(e.getUUID());
		// A holder may designate the same ally again. Only an ally held by a different hand is
		// refused.
		if (other != null && !other.equals(p.getUUID()))
			throw Refusal.of("arcana.second_hand.already_held", name(e));
		// A new designation lets go of the previous one.
		if (hand.designee != null) release(p, hand, null, ArcanaText.tr("arcana.second_hand.lets_go_of_you", p.getName()));
		hand.designee = e.getUUID();
		hand.designeeName = name(e);
		hand.designeeAt = e.position();
		hand.designatedAt = hand.home.getGameTime();
		// The trail is cleared so positions from a previous designee are never used for the new
		// one.
		hand.trail.clear();
		HELD.put(e.getUUID(), p.getUUID());
		// Non-player designees start their trail at once so the first tick has a past. Players are
		// tracked by ArtsHistory instead.
		if (!(e instanceof ServerPlayer)) remember(hand, e, hand.designatedAt);
		mark(p, hand, e);
		MagicServer.notice(p, "INFO", ArcanaText.tr("arcana.second_hand.holds", name(e)));
		if (e instanceof ServerPlayer sp) MagicServer.notice(sp, "INFO", ArcanaText.tr("arcana.second_hand.holds_you", p.getName()));
		ArtsTargets.sound(p, e.position(), SoundEvents.AMETHYST_BLOCK_RESONATE, 1f, 1.3f);
		ArtsTargets.sound(p, e.position(), SoundEvents.AMETHYST_BLOCK_CHIME, 1f, 0.8f);
	}

	/** Lets go of the designee, with optional notices to both sides. */
	private static void release(ServerPlayer p, Hand hand, @Nullable Component toHolder, @Nullable Component toDesignee) {
		if (hand.designee == null) return;
		// The two-argument remove drops the entry only if this holder still owns the designee. It
		// cannot clear another hand's hold.
		HELD.remove(hand.designee, p.getUUID());
		if (hand.mark != null) {
			if (hand.designeeAt != null) ArtsVisuals.finish(hand.mark, hand.designeeAt, 14);
			else ArtsVisuals.finish(hand.mark, 14);
		}
		ServerPlayer player = p.server.getPlayerList().getPlayer(hand.designee);
		if (toHolder != null) MagicServer.notice(p, "INFO", toHolder);
		if (toDesignee != null && player != null && player.isAlive()) MagicServer.notice(player, "INFO", toDesignee);
		if (hand.designeeAt != null && toHolder != null)
			ArtsTargets.sound(hand.home, hand.designeeAt, SoundEvents.AMETHYST_CLUSTER_BREAK, 0.8f, 1.4f);
		hand.designee = null; hand.mark = null; hand.designeeAt = null; hand.trail.clear();
	}

	/** Records a non-player designee's state, at most once per tick. */
	private static void remember(Hand hand, LivingEntity e, long now) {
		Past last = hand.trail.peekLast();
		if (last != null && last.tick() >= now) return;
		hand.trail.addLast(new Past(now, e.position(), e.getYRot(), e.getXRot(), e.getHealth(), e.getAbsorptionAmount()));
		while (hand.trail.size() > LEASE_AGE + 1) hand.trail.removeFirst();
	}

	// ---- the casts ------------------------------------------------------------------

	/** Sneak-recast: at tier 2 an aimed ally is designated or released; otherwise a manual rewind. */
	static boolean recast(ServerPlayer p) {
		Hand hand = HANDS.get(p.getUUID());
		// Below tier 1, or outside the home dimension, sneak-recasts are not taken by this art.
		if (hand == null || !p.isShiftKeyDown() || hand.tier < 1 || p.level() != hand.home) return false;
		if (hand.tier >= 2) {
			LivingEntity aimed = ArtsTargets.aimed(p, DESIGNATE_RANGE);
			// At tier 2, aiming at a visible ally toggles the designation instead of rewinding.
			// Any other aim falls through to a manual rewind.
			if (aimed != null && aimed != p && ArtsTargets.ally(p, aimed) && p.hasLineOfSight(aimed)) {
				if (aimed.getUUID().equals(hand.designee))
					release(p, hand, ArcanaText.tr("arcana.second_hand.lets_go_of", name(aimed)),
							ArcanaText.tr("arcana.second_hand.lets_go_of_you", p.getName()));
				else designate(p, hand, aimed);
				return true;
			}
		}
		rewind(p, hand, Cause.MANUAL);
		return true;
	}

	/** Answers a death with a rewind, if a hand can. */
	private static boolean fatal(LivingDeathEvent event, LivingEntity dying) {
		// This is an early exit so deaths cost nothing while no hand exists.
		if (HANDS.isEmpty() || !(dying.level() instanceof ServerLevel)) return false;
		// An array lets the lambda hand back its result. If answer() throws inside Guard.run, the
		// value stays false.
		boolean[] keep = {false};
		// A failure leaves the death uncancelled.
		Guard.run("Second Hand", () -> keep[0] = answer(dying));
		return keep[0];
	}

	/** Returns whether the death was taken back, that is all the event cancels on. */
	private static boolean answer(LivingEntity dying) {
		if (dying instanceof ServerPlayer p) {
			// A holder's own death is tried first. If the holder is refused, the same death can
			// still be checked as a designee's.
			Hand hand = HANDS.get(p.getUUID());
			// A refusal lets the death land.
			if (hand != null && p.level() == hand.home && rewind(p, hand, Cause.HOLDER)) return true;
		}
		// A designee's death is answered by its holder at tier 2 and above.
		java.util.UUID holderId = HELD.get(dying.getUUID());
		if (holderId != null && dying.level() instanceof ServerLevel level) {
			ServerPlayer holder = level.getServer().getPlayerList().getPlayer(holderId);
			Hand hand = holder == null ? null : HANDS.get(holderId);
			// The holder must be online, alive, at tier 2 and in its home dimension. The dying
			// body must still pass designee(): in reach, same level, an ally.
			if (hand != null && hand.tier >= 2 && holder.isAlive() && holder.level() == hand.home
					&& designee(holder, hand) == dying)
				return rewind(holder, hand, Cause.DESIGNEE);
		}
		return false;
	}

	// ---- the undoing ------------------------------------------------------------------

	/** Rewinds the holder, and the designee with them when possible. Manual presses refuse loudly, automatic ones quietly. @return whether the rewind happened. */
	private static boolean rewind(ServerPlayer p, Hand hand, Cause cause) {
		int m = hand.mastery;
		int w = window(m);

		long left = ManaPool.remaining(p, SPELL);
		// Any running recovery blocks every kind of rewind. This includes the automatic one on
		// death, so a death during recovery is not taken back.
		if (left > 0) {
			hand.recoveringRefusals++;
			return refuse(p, cause, ArcanaText.tr("arcana.second_hand.recovering", ArcanaText.num(seconds(left))));
		}
		Past mine = pastOf(p, hand, w, hand.since);
		if (mine == null) return refuse(p, cause, ArcanaText.tr("arcana.second_hand.no_past"));

		// The designee rides along only if it has a recorded past.
		LivingEntity held = hand.tier >= 2 ? designee(p, hand) : null;
		// A designee already dead is not carried along by the holder's own rewind. Only a DESIGNEE
		// cause rewinds a dying designee.
		if (held != null && cause != Cause.DESIGNEE && !held.isAlive()) held = null;
		Past theirs = held == null ? null : pastOf(held, hand, w, hand.designatedAt);
		if (theirs == null) held = null;
		// A designee's death is only answered when the designee itself can be rewound. Otherwise
		// the death lands, and no mana or recovery is spent.
		if (cause == Cause.DESIGNEE && held == null) return false;

		// A manual press needs someone hurt since the past moment.
		if (cause == Cause.MANUAL) {
			boolean mineHurt = hurt(p, mine), theirsHurt = held != null && hurt(held, theirs);
			if (!mineHurt && !theirsHurt) {
				hand.unhurtPresses++;
				throw Refusal.of("arcana.second_hand.nothing_to_undo");
			}
			// If only the designee is hurt, the pair is rewound. If only the holder is hurt, the
			// designee is left where it is.
			if (!theirsHurt) {
				// Only the holder is hurt: rewind them alone.
				held = null; theirs = null;
			}
		}

		double cost = cost(m) * (held != null ? PAIR_COST : 1);
		Component dropped = null;
		// Only a holder's own death may drop the designee to save mana, and only when the pair
		// cost is unaffordable but the solo cost is. At mastery 0 that means 2700 cannot be paid
		// but 1500 can. The holder then rewinds alone and is told who was dropped.
		if (held != null && cause == Cause.HOLDER && !ManaPool.canAfford(p, cost) && ManaPool.canAfford(p, cost(m))) {
			dropped = name(held); held = null; theirs = null;
			cost = cost(m);
		}
		// The price is read before spending so the refusal message can quote it.
		double paid = ManaPool.cost(p, cost);
		if (!ManaPool.spend(p, cost)) {
			hand.unpaidRefusals++;
			return refuse(p, cause, ArcanaText.tr("arcana.second_hand.unpaid", ArcanaText.num(Math.round(paid))));
		}

		ServerLevel level = hand.home;
		long now = level.getGameTime();
		// `fell` is captured before the teleport. It is used for the break sounds and for the
		// debug "from" field.
		Vec3 fell = p.position();
		// Paths from the past moment to now, for the rewind visuals.
		List<Vec3> myPath = path(p, hand, (int) Math.max(0, now - mine.tick()));
		List<Vec3> theirPath = held == null ? List.of() : path(held, hand, (int) Math.max(0, now - theirs.tick()));
		boolean moved = restore(p, mine);
		boolean theyMoved = held != null && restore(held, theirs);

		// A pair rewind lengthens the recovery by PAIR_RECOVERY. At mastery 0 that is 3600 × 1.5 =
		// 5400 ticks.
		int rest = (int) Math.round(recovery(m) * (held != null ? PAIR_RECOVERY : 1));
		ManaPool.cooldown(p, SPELL, rest);
		RECOVERIES.put(p.getUUID(), rest);
		hand.recovering = true;
		hand.rewinds++; if (cause == Cause.MANUAL) hand.manual++; if (held != null) hand.pairs++;
		if (!moved) hand.pinned++;
		if (held != null && !theyMoved) hand.pinned++;
		show(p, hand, p, myPath, moved);
		if (held != null) show(p, hand, held, theirPath, theyMoved);
		dial(p, hand);
		if (held != null) { hand.designeeAt = held.position(); mark(p, hand, held); }

		ArtsTargets.sound(level, fell, SoundEvents.GLASS_BREAK, 1.3f, 0.55f);
		ArtsTargets.sound(level, fell, SoundEvents.AMETHYST_CLUSTER_BREAK, 1.2f, 0.5f);
		ArtsTargets.sound(level, p.position(), SoundEvents.BELL_RESONATE, 1.1f, 1.5f);
		ArtsTargets.sound(level, p.position(), SoundEvents.ENDERMAN_TELEPORT, 0.7f, 0.5f);
		if (held != null)
			ArtsTargets.sound(level, held.position(), SoundEvents.AMETHYST_BLOCK_RESONATE, 1f, 0.6f);

		String back = ArcanaText.dec(w / 20.0, 1);
		MagicServer.notice(p, "INFO", ArcanaText.join(
				ArcanaText.tr("arcana.second_hand.rewound", back),
				held == null ? null : ArcanaText.tr("arcana.second_hand.rewound.with", name(held)),
				moved ? null : ArcanaText.tr("arcana.second_hand.rewound.stayed"),
				dropped == null ? null : ArcanaText.tr("arcana.second_hand.rewound.alone", dropped),
				ArcanaText.tr("arcana.second_hand.rewound.recovers", ArcanaText.num(seconds(rest)))));
		if (held instanceof ServerPlayer sp) MagicServer.notice(sp, "INFO", ArcanaText.join(
				ArcanaText.tr("arcana.second_hand.rewound.theirs", p.getName(), back),
				theyMoved ? null : ArcanaText.tr("arcana.second_hand.rewound.stayed")));

		// Kept for the debug dump.
		LinkedHashMap<String, Object> last = new LinkedHashMap<>();
		last.put("cause", cause.name().toLowerCase(Locale.ROOT));
		last.put("tick", now);
		last.put("from", xyz(fell));
		last.put("to", xyz(mine.pos()));
		last.put("moved", moved);
		last.put("health", p.getHealth());
		last.put("paid", Math.round(paid));
		last.put("recovery", rest);
		last.put("designee", held == null
				? dropped == null ? "" : "dropped: " + ArcanaText.english(dropped)
				: ArcanaText.english(name(held)));
		last.put("designeeMoved", theyMoved);
		LAST.put(p.getUUID(), last);
		return true;
	}

	/**
	 * Manual presses throw so the refusal reaches the caster. Automatic causes show an action-bar
	 * message and return false, so the death proceeds.
	 */
	private static boolean refuse(ServerPlayer p, Cause cause, Component why) {
		if (cause == Cause.MANUAL) throw Refusal.of(why);
		p.displayClientMessage(why, true);
		return false;
	}

	private static boolean hurt(LivingEntity e, Past past) {
		// The 0.01 margin keeps float noise from counting as harm. Health and absorption are
		// compared as one total.
		return e.getHealth() + e.getAbsorptionAmount() < past.health() + past.absorption() - 0.01f;
	}

	/** The recorded moment about `ticks` back, not before `floor`: players from ArtsHistory, others from the hand's trail. */
	@Nullable private static Past pastOf(LivingEntity e, Hand hand, int ticks, long floor) {
		long now = hand.home.getGameTime();
		// The reach is clamped to what has elapsed since `floor` and never goes negative. With
		// ticks 100 and only 30 ticks since the floor, the reach is 30. A floor in the future
		// gives a reach of 0.
		int reach = (int) Math.max(0, Math.min(ticks, now - floor));
		if (e instanceof ServerPlayer sp) {
			ArtsHistory.Moment m = ArtsHistory.ago(sp, reach);
			// The one-tick slack lets a moment recorded on the tick just before the floor still
			// count. Anything older belongs to time before the hand or the designation, so it
			// yields null.
			return m != null && m.tick() >= floor - 1 ? new Past(m.tick(), m.pos(), m.yaw(), m.pitch(), m.health(), m.absorption()) : null;
		}
		long want = now - reach;
		Past best = null;
		// The trail is in tick order. The loop keeps the last entry at or before `want` and stops
		// at the first one at or past it. If every entry is newer than `want`, the oldest entry is
		// returned. An empty trail returns null.
		for (Past past : hand.trail) {
			if (best == null || past.tick() <= want) best = past;
			if (past.tick() >= want) break;
		}
		return best;
	}

	/** The body's path over the last `ticks`, sampled, ending at its current position. */
	private static List<Vec3> path(LivingEntity e, Hand hand, int ticks) {
		ArrayList<Vec3> out = new ArrayList<>(PATH_POINTS);
		if (e instanceof ServerPlayer sp) {
			out.addAll(ArtsHistory.path(sp, ticks, PATH_POINTS - 1));
		} else {
			long from = hand.home.getGameTime() - ticks;
			List<Vec3> all = hand.trail.stream().filter(x -> x.tick() >= from).map(Past::pos).toList();
			int count = PATH_POINTS - 1;
			if (!all.isEmpty())
				for (int i = 0; i < count; i++)
					out.add(all.get((int) Math.round((double) (i * (all.size() - 1)) / Math.max(1, count - 1))));
		}
		out.add(e.position());
		return out;
	}

	/** Restores health, absorption and position from a past moment. Returns whether the body was moved. */
	private static boolean restore(LivingEntity e, Past past) {
		// Health never goes down here. It is the larger of the current health and the past health,
		// and it is at least FLOOR. Past 2, now 6 gives 6. Past 10, now 3 gives 10. The clamp then
		// keeps it within 1 and max health.
		float health = Math.max(e.getHealth(), Math.max(FLOOR, past.health()));
		e.setHealth(Math.clamp(health, 1.0F, e.getMaxHealth()));
		float shield = e.getAbsorptionAmount();
		// Absorption is only topped up to the past amount, never reduced.
		if (past.absorption() > shield) ArtsStatus.shield(e, past.absorption() - shield, past.absorption());
		e.clearFire();
		e.fallDistance = 0;
		// Brief invulnerability after the rewind.
		e.invulnerableTime = 20;
		Vec3 to = open(e, past.pos());
		// Health and absorption are restored even when the body stays put. That happens when no
		// free spot exists or the body is pinned, and it is counted in `pinned`.
		boolean moved = to != null && !pinned(e, to);
		if (moved) {
		// Riding and sleeping are ended first so the teleport is not tied to a vehicle or bed.
		if (e.isPassenger()) e.stopRiding();
		if (e instanceof ServerPlayer sp) {
			if (sp.isSleeping()) sp.stopSleeping();
			sp.teleportTo(sp.serverLevel(), to.x, to.y, to.z, past.yaw(), past.pitch());
		} else {
			e.teleportTo(to.x, to.y, to.z);
			e.setYRot(past.yaw());
			e.setYHeadRot(past.yaw());
			e.setYBodyRot(past.yaw());
			e.setXRot(past.pitch());
			// Stopping navigation keeps a mob from walking straight back along its old path.
			if (e instanceof Mob mob) mob.getNavigation().stop();
		}
		}
		// Motion is zeroed and hurtMarked set so the cleared velocity is synced, even when the
		// body did not move.
		e.setDeltaMovement(Vec3.ZERO);
		e.hurtMarked = true;
		return moved;
	}

	/** First free spot at the saved position or up to two blocks above it. */
	@Nullable private static Vec3 open(LivingEntity e, Vec3 to) {
		AABB box = e.getBoundingBox().move(to.subtract(e.position())).deflate(0.001);
		// Five heights are tried: 0, 0.5, 1, 1.5 and 2 blocks. The box is shrunk by 0.001 so
		// touching faces do not count as a collision.
		for (double up = 0; up <= 2.0; up += 0.5)
			if (e.level().noCollision(e, box.move(0, up, 0))) return up == 0 ? to : to.add(0, up, 0);
		return null;
	}

	/** Whether the body may not be moved to `to`: held by a status, a prison or a time stop, kept inside a duel, or refused by a shield. */
	private static boolean pinned(LivingEntity e, Vec3 to) {
		if (ArtsStatus.has(e, ArtsStatus.Kind.ROOT) || ArtsStatus.has(e, ArtsStatus.Kind.NO_TELEPORT)
				|| ArtsStatus.has(e, ArtsStatus.Kind.STUN)
				|| PrisonCapture.restrained(e) || TimeStop.frozen(e)
				|| PrisonRealms.isPrison(e.level())) return true;
		TheDuel.Duel duel = TheDuel.duelOf(e);
		if (duel != null && duel.level == e.level() && !duel.inside(to, -0.6)) return true;
		return !ProtectionShields.admits(e.level(), e, e.getBoundingBox().move(to.subtract(e.position())));
	}

	/** Sends the rewind path visual: x = moved, y = body width, radius = body height. */
	private static void show(ServerPlayer p, Hand hand, LivingEntity body, List<Vec3> path, boolean moved) {
		ArtsVisuals.make(hand.home, STYLE).part(REWIND).owner(p).target(body).power(hand.mastery, hand.tier)
				.at(body.position())
				.vector(new Vec3(moved ? 1 : 0, body.getBbWidth(), 0))
				.radius(body.getBbHeight()).duration(REWIND_TICKS).points(path).send();
	}

	// ---- helpers ------------------------------------------------------------------------

	private static long seconds(long ticks) { return (ticks + 19) / 20; }

	private static Component name(LivingEntity e) { return e.getName(); }

	/** Position rounded to two decimals. */
	private static List<Double> xyz(Vec3 v) {
		return List.of(
				Double.valueOf(Math.round(v.x * 100) / 100.0), Double.valueOf(Math.round(v.y * 100) / 100.0), Double.valueOf(Math.round(v.z * 100) / 100.0));
	}

	// ---- lifecycle ----------------------------------------------------------------------

	/** Per-player state dies with the player. */
	@SubscribeEvent
	public static void loggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
		// Hands and holds are not touched on logout. Only the dial and debug records are dropped
		// here.
		Guard.always("Second Hand (cleanup)", () -> { RECOVERIES.remove(event.getEntity().getUUID()); LAST.remove(event.getEntity().getUUID()); });
	}

	/** Session state dies with the server. */
	@SubscribeEvent
	public static void stopped(ServerStoppedEvent event) {
		Guard.always("Second Hand (cleanup)", () -> { HANDS.clear(); HELD.clear(); RECOVERIES.clear(); LAST.clear(); releasedNote = null; });
	}

	/** State dump for debugging. */
	public static Map<String, Object> debug(ServerPlayer p) {
		LinkedHashMap<String, Object> out = new LinkedHashMap<>();
		Hand hand = HANDS.get(p.getUUID());
		out.put("active", hand != null);
		out.put("recoveringTicks", ManaPool.remaining(p, SPELL));
		java.util.UUID holder = HELD.get(p.getUUID());
		ServerPlayer holderPlayer = holder == null ? null : p.server.getPlayerList().getPlayer(holder);
		out.put("heldBy", holder == null ? ""
				: holderPlayer == null ? holder.toString() : ArcanaText.english(holderPlayer.getName()));
		out.put("last", LAST.getOrDefault(p.getUUID(), Map.of()));
		if (hand == null) return out;

		int w = window(hand.mastery);
		long now = hand.home.getGameTime();
		out.put("mastery", hand.mastery);
		out.put("tier", hand.tier);
		out.put("windowTicks", w);
		out.put("cost", cost(hand.mastery));
		out.put("recoveryTicks", recovery(hand.mastery));
		out.put("health", p.getHealth());
		Past past = pastOf(p, hand, w, hand.since);
		out.put("past", past == null ? Map.of()
				: Map.of("at", xyz(past.pos()), "health", past.health(), "absorption", past.absorption(),
				"ticksAgo", now - past.tick()));

		LivingEntity held = designee(p, hand);
		out.put("designee", held == null ? "" : ArcanaText.english(name(held)));
		out.put("designeeDistance", held == null ? -1 : Math.round(held.distanceTo(p) * 10) / 10.0);
		out.put("designeeTrail", hand.trail.size());
		out.put("counts", Map.of(
				"rewinds", hand.rewinds, "manual", hand.manual, "pairs", hand.pairs, "pinned", hand.pinned,
				"refusedRecovering", hand.recoveringRefusals, "refusedUnpaid", hand.unpaidRefusals,
				"unhurtPresses", hand.unhurtPresses));
		out.put("dialLive", ArtsVisuals.alive(hand.visual));
		out.put("magicule", Math.round(ManaPool.refresh(p)));
		return out;
	}
}
