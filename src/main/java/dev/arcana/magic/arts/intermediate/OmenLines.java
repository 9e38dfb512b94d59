package dev.arcana.magic.arts.intermediate;

import dev.arcana.ability.server.ManaPool;
import dev.arcana.magic.arts.Art;
import dev.arcana.magic.arts.ArtsBarriers;
import dev.arcana.magic.arts.ArtsDamage;
import dev.arcana.magic.arts.ArtsShots;
import dev.arcana.magic.arts.ArtsStatus;
import dev.arcana.magic.arts.ArtsTargets;
import dev.arcana.magic.arts.ArtsTasks;
import dev.arcana.magic.arts.ArtsVisuals;
import dev.arcana.magic.data.MagicCatalog;
import dev.arcana.magic.deflectingaura.DeflectingAura;
import dev.arcana.magic.pressure.PressureSpells;
import dev.arcana.magic.server.MagicServer;
import dev.arcana.magic.server.PassiveHooks;
import dev.arcana.magic.server.SpellEvolution;
import dev.arcana.magic.server.SpellMastery;
import dev.arcana.text.ArcanaText;
import dev.arcana.util.Guard;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.Evoker;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractHurtingProjectile;
import net.minecraft.world.entity.projectile.EvokerFangs;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ShulkerBullet;
import net.minecraft.world.entity.projectile.windcharge.AbstractWindCharge;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.MaceItem;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.TridentItem;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.event.PlayLevelSoundEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.CriticalHitEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

/**
 * Omen Lines -- a passive watch over nearby enemies.
 * <p>
 * Enemy wind-ups are read into attack threads drawn out in the air; the caster
 * may <b>slip</b> a frozen thread (pay mana and avoid the hit) or <b>cut</b> a
 * winding one, which cancels the attack at its source and stuns the attacker.
 * Every clean slip or cut opens a brief window for a critical strike.
 * <p>
 * This class owns the lifecycle and binds it into one passive {@link Art}.
 * Reading a pattern is {@link OmenLinesReading}; the geometry of a thread is
 * {@link OmenLinesThread}.
 */
@EventBusSubscriber(modid = "arcana")
public final class OmenLines {
	public static final String SPELL = "arcana:omen_lines";

	public static final int STYLE = 601;
	public static final String FEATURE = "Arcana Arts: Omen Lines";

	// --- Visual parts ---------------------------------------------------------
	public static final int THREAD = 0;     // a thread: anchor, aim, path
	public static final int RING = 1;       // a primed creeper's ring: anchor, radius
	public static final int SLIP = 2;       // one moment: the step out of a frozen line
	public static final int CUT = 3;        // one moment: the severing blow
	public static final int SLASH = 4;      // the returned blade in flight
	public static final int OPENING = 5;    // state: x = age, y = full window, z = remaining 0..1
	public static final int STRIKE = 6;     // one moment: the opening blow landing
	public static final int PRESENCE = 7;   // state: the watch around the player
	public static final int SLASH_HIT = 8;  // one moment: the returned blade hitting an enemy
	public static final int GLINT = 9;      // one moment: a fragile block shattered by the blade

	// --- Thread states (visual vector x) --------------------------------------
	public static final int STATE_WINDING = 0;  // assembling; severable
	public static final int STATE_FROZEN = 1;   // drawn out; slippable
	public static final int STATE_HOMING = 2;   // a projectile homing on the player
	public static final int STATE_SLIPPED = 3;  // stepped out of

	// --- Kinds: what is being read (visual vector y) ---------------------------
	public static final int KIND_SHOT = 0;    // a launched projectile
	public static final int KIND_SPELL = 1;   // a spell being cast
	public static final int KIND_MELEE = 2;   // a swing loading up
	public static final int KIND_BOOM = 3;    // a Warden priming its sonic boom
	public static final int KIND_FANGS = 4;   // Evoker fangs walking at the player
	public static final int KIND_RING = 5;    // a primed creeper's blast ring

	// --- Base numbers ---------------------------------------------------------
	/** The scan radius before mastery widens it. */
	public static final double REACH = 16.0;
	/** The scan radius at mastery 10. */
	public static final double REACH_FULL = 24.0;
	/** How long before landing a line freezes, before mastery. */
	public static final int FREEZE_LEAD = 10;
	/** The freeze lead at mastery 10. */
	public static final int FREEZE_LEAD_FULL = 14;
	/** The slip visual's radius. */
	public static final double SLIP_DISTANCE = 1.0;
	/** Mana for a clean slip, before mastery. */
	public static final double SLIP_COST = 2.0;
	/** The slip's cost at mastery 10. */
	public static final double SLIP_COST_FULL = 1.5;
	/** The opening's life after a clean slip, before mastery. */
	public static final int OPENING_TICKS = 40;
	/** The opening's life at mastery 10. */
	public static final int OPENING_TICKS_FULL = 60;
	/** Minimum crit multiplier of the first blow landed in the window. */
	public static final float OPENING_CRIT = 1.5F;
	/** Mana for a cut. */
	public static final double CUT_COST = 6.0;
	/** How long a severed mob is stunned. */
	public static final int STUN_TICKS = 20;
	/** How long a severed player is stunned. */
	public static final int PLAYER_STUN_TICKS = 8;
	/** Blocks a primed creeper is shoved away from the player. */
	public static final double CREEPER_SHOVE = 3.0;
	/** The returned blade's speed, blocks/tick. */
	public static final double SLASH_SPEED = 2.0;
	/** The returned slash's damage. */
	public static final float SLASH_DAMAGE = 8.0F;
	/** Cuts inside the chain window that arm the sweep. */
	public static final int CHAIN_CUTS = 3;
	/** The chain window: three cuts within this many ticks. */
	public static final int CHAIN_TICKS = 100;
	/** The sweep's radius and damage ceiling. */
	public static final double SWEEP_RADIUS = 4.0;
	public static final float SWEEP_MAX_DAMAGE = 16.0F;

	// --- Internal limits -----------------------------------------------------
	static final int SCAN_EVERY = 2;
	static final int SCAN_LIMIT = 24;
	static final int MAX_THREADS = 16;
	/** Slack beyond the scan reach for a line to stay followable. */
	static final double LINK_SLACK = 8.0;
	/** Flat padding on the spell shot reach test. */
	static final double SLIP_PAD = 0.75;
	/** How long a thread may stay winding. */
	static final int WINDING_LIFE = 200;
	/** Ticks a winding sighting may go unseen before it frays. */
	static final int LOOSE_GRACE = 4;
	static final int RING_GRACE = 8;
	static final int MELEE_EARLY = 8;
	static final int MELEE_LATE = 10;
	static final int BOOM_LATE = 6;
	static final int SPELL_WINDOW = 60;
	static final int SHOT_LIFE = 100;
	static final int HOMING_LIFE = 200;
	/** A projectile whose predicted flight passes farther than this is ignored. */
	static final double SHOT_AIM = 3.0;
	/** Closest approach within which a passing shot still counts as slipped. */
	static final double NEAR_MISS = 3.5;
	/** How far from the player a receding shot is still settled. */
	static final double PASS_RANGE = 8.0;
	static final double SHOT_BEYOND = 4.0;
	static final double SPELL_BEYOND = 4.0;
	static final double BLOW_BEYOND = 1.5;
	/** Ticks a projectile's flight is simulated. */
	static final int SHOT_SIMULATION = 90;
	/** Speed assumed for a released spell when estimating its landing. */
	static final double SPELL_SPEED = 2.0;
	static final int FANG_BITE = 8;
	static final double FANG_REACH = 3.0;
	static final int SUMMON_TICKS = 110;
	/** The cut's reach and cone. */
	static final double CUT_REACH = 3.5;
	static final double CUT_MIN = 0.8;
	static final double CUT_CONE = 0.57;
	/** How long a severed mob's new projectiles are cancelled. */
	static final int SEVER_TICKS = 40;
	/** Stun from an interrupting strike. */
	static final int INTERRUPT_STUN = 10;
	static final int SHOVE_TICKS = 6;
	/** Enemies the returned blade may pierce. */
	static final int SLASH_PIERCE = 16;
	static final int SLASH_OVERRUN = 6;
	static final int SHATTER_LIMIT = 24;
	static final int MOW_PER_STEP = 6;
	static final int SWEEP_LIMIT = 24;
	/** Mastery awarded per slip and per cut. */
	static final int SLIP_PRACTICE = 4;
	static final int CUT_PRACTICE = 6;
	/** The presence visual's lifetime. */
	static final int PRESENCE_TICKS = 72000;
	static final int THREAD_VISUAL_TICKS = 600;  // 30 s: far above any wind-up
	static final int FRAY_FADE = 14;
	static final int SLIP_VISUAL = 30;
	static final int CUT_VISUAL = 30;
	static final int STRIKE_VISUAL = 26;
	/** Fade of a slipped thread. */
	static final int SLIP_END = 12;
	/** Fade of a slipped ring. */
	static final int RING_SLIP_END = 8;
	/** The returned blade hitting an enemy: a short flash over it. */
	static final int SLASH_HIT_VISUAL = 16;
	/** A fragile block shattered by the returned blade. */
	static final int GLINT_VISUAL = 14;

	/** Spells whose threads can never be cut. */
	static final Set<String> UNCUTTABLE = Set.of(
			"arcana:flame_emperor", "arcana:heavens_nail");

	/** Reach at a mastery (pure, for tuning and tests). */
	public static double reach(int mastery) {
		// Mastery is clamped to 0..10 and interpolated linearly: mastery 5 gives 16 + 8 * 0.5 = 20
		// blocks.
		return REACH + (REACH_FULL - REACH) * java.lang.Math.clamp(mastery, 0, 10) / 10.0;
	}

	/** The freeze lead at a mastery. */
	public static int freezeLead(int mastery) {
		// Rounded to the nearest tick: mastery 5 gives round(10 + 4 * 0.5) = 12.
		return (int) java.lang.Math.round(FREEZE_LEAD + (FREEZE_LEAD_FULL - FREEZE_LEAD)
				* java.lang.Math.clamp(mastery, 0, 10) / 10.0);
	}

	/** Slip cost at a mastery. */
	public static double slipCost(int mastery) {
		// The cost falls as mastery rises: mastery 4 gives 2.0 - 0.5 * 0.4 = 1.8 mana.
		return SLIP_COST + (SLIP_COST_FULL - SLIP_COST) * java.lang.Math.clamp(mastery, 0, 10) / 10.0;
	}

	/** Opening lifetime at a mastery. */
	public static int openingTicks(int mastery) {
		// Mastery 5 gives round(40 + 20 * 0.5) = 50 ticks.
		return (int) java.lang.Math.round(OPENING_TICKS + (OPENING_TICKS_FULL - OPENING_TICKS)
				* java.lang.Math.clamp(mastery, 0, 10) / 10.0);
	}

	/** One player's live watch. */
	static final class Watch {
		final UUID owner;
		final Map<UUID, OmenLinesThread> threads = new LinkedHashMap<>();
		/** attacker -> tick until which scans skip their wind-ups. */
		final Map<UUID, Long> hushed = new HashMap<>();
		/** stunned entity -> tick until which their item use is stopped. */
		final Map<UUID, Long> stunned = new HashMap<>();
		/** Cut times inside the chain window. */
		final ArrayDeque<Long> cutTimes = new ArrayDeque<>();
		long openingUntil = Long.MIN_VALUE;
		/** Start tick of the last consumed main-hand swing. */
		long lastSwing = Long.MIN_VALUE;
		/** The crit that armed the next strike: tick stamped so the hurt event recognizes only this impact (-1 = none). */
		long strikeTick = -1L;
		long lastStrung = -100L;
		long presenceBorn;
		long openingBorn;
		int openingWindow;
		@Nullable UUID openingVisual;
		@Nullable UUID presence;
		@Nullable UUID strikeTarget;
		boolean sweepArmed;
		/** Whether the armed strike also sweeps (tier 2, checked at arm time). */
		boolean strikeSweep;
		/** Set once the server kills this watch: late events become no-ops. */
		boolean closed;

		int slips;
		int cuts;
		int frays;
		int strikes;
		int swept;
		Map<String, Object> last = Map.of();

		Watch(UUID owner) {
			this.owner = owner;
		}

		/** A still-winding thread of this kind from the attacker, or null. */
		@Nullable OmenLinesThread winding(UUID attacker, int kind) {
			for (OmenLinesThread t : threads.values()) {
				if (t.state == STATE_WINDING && t.kind == kind && t.attacker.equals(attacker)) {
					return t;
				}
			}
			return null;
		}

		/** The best-ranked thread of a kind from an attacker, oldest first on ties, or null. */
		@Nullable OmenLinesThread find(UUID attacker, int kind) {
			OmenLinesThread best = null;
			for (OmenLinesThread t : threads.values()) {
				if (t.kind == kind && t.attacker.equals(attacker)) {
					// Ties on rank go to the earlier-born thread, whatever the map's insertion
					// order.
					if (best == null || rank(t) > rank(best)
							|| rank(t) == rank(best) && t.born < best.born) {
						best = t;
					}
				}
			}
			return best;
		}

		/** Frozen beats homing beats winding. */
		private static int rank(OmenLinesThread t) {
			return t.state == STATE_FROZEN ? 2 : t.state == STATE_HOMING ? 1 : 0;
		}

		@Nullable OmenLinesThread byProjectile(UUID shot) {
			for (OmenLinesThread t : threads.values()) {
				if (shot.equals(t.projectile)) {
					return t;
				}
			}
			return null;
		}
	}

	private static final Map<UUID, Watch> WATCH = new ConcurrentHashMap<>();
	/** Severed attackers -> tick until which their new projectiles and fangs are cancelled. */
	private static final Map<UUID, Long> SEVER = new HashMap<>();
	/** Slipped projectiles -> tick until which their impacts on players are cancelled. */
	private static final Map<UUID, Long> PASSED = new HashMap<>();

	/** The passive's lifecycle hooks, handed to {@link Art#toggle} below. */
	public static final PassiveHooks HOOKS = new PassiveHooks() {
		@Override
		public void changedDimension(ServerPlayer p) {
			Watch watch = WATCH.get(p.getUUID());
			if (watch == null) {
				return;
			}
			// Threads belonged to the old level; the presence and opening
			// visuals travel with the player.
			for (OmenLinesThread thread : watch.threads.values()) {
				ArtsVisuals.finish(thread.id, FRAY_FADE);
			}
			watch.threads.clear();
			if (watch.presence != null) {
				ArtsVisuals.rehome(watch.presence, p.serverLevel(), p.position());
			}
			if (watch.openingVisual != null) {
				ArtsVisuals.rehome(watch.openingVisual, p.serverLevel(), p.position());
			}
		}

		@Override
		public void enable(ServerPlayer p, MagicCatalog.Spell spell) {
			Watch w = new Watch(p.getUUID());
			long now = p.serverLevel().getGameTime();
			// lastSwing starts at the enable tick, so a swing already in progress then cannot cut.
			w.lastSwing = now;
			WATCH.put(p.getUUID(), w);

			int mastery = SpellMastery.level(p, SPELL);
			int tier = SpellEvolution.tier(p, SPELL);
			w.presence = java.util.UUID.randomUUID();
			w.presenceBorn = now;
			ArtsVisuals.make(p.serverLevel(), STYLE)
					.id(w.presence).part(PRESENCE).owner(p).target(p)
					.power(mastery, tier).at(p.position()).radius(reach(mastery))
					.duration(PRESENCE_TICKS).live();

			sound(p, p.position().add(0, 1, 0), SoundEvents.AMETHYST_BLOCK_RESONATE, 0.8F, 0.6F);
			sound(p, p.position().add(0, 1, 0), SoundEvents.BEACON_ACTIVATE, 0.35F, 1.9F);
			sound(p, p.position().add(0, 1, 0), SoundEvents.BELL_RESONATE, 0.45F, 1.3F);
		}

		@Override
		public boolean tick(ServerPlayer p) {
			return OmenLines.tick(p);
		}

		@Override
		public void disable(ServerPlayer p, boolean recoil, boolean quiet) {
			Watch w = WATCH.remove(p.getUUID());
			if (w == null) {
				return;
			}
			w.closed = true;
			for (OmenLinesThread t : w.threads.values()) {
				ArtsVisuals.finish(t.id, quiet ? 6 : FRAY_FADE);
			}
			w.threads.clear();
			// An unspent window closes with the watch.
			if (w.openingVisual != null) {
				ArtsVisuals.finish(w.openingVisual, 8);
			}
			if (w.presence != null) {
				ArtsVisuals.finish(w.presence, 16);
			}
			// PASSED is only wiped when no watch remains; otherwise expired entries wait for the
			// periodic prune.
			if (WATCH.isEmpty()) {
				PASSED.clear();
			}

			if (quiet) {
				return;
			}
			sound(p, p.position().add(0, 1, 0), SoundEvents.BEACON_DEACTIVATE, 0.35F, 1.8F);
			sound(p, p.position().add(0, 1, 0), SoundEvents.AMETHYST_BLOCK_CHIME, 0.6F, 0.5F);
		}

		@Override
		public Component releasedText(MagicCatalog.Spell spell, boolean recoil) {
			return ArcanaText.tr("arcana.omen_lines.released");
		}
	};
	public static final Art ART = Art.toggle(SPELL, STYLE, HOOKS);

	static {
		ArtsStatus.listen(OmenLines::incoming);
	}

	private OmenLines() {
	}

	/** Is this player's watch open right now? */
	public static boolean active(ServerPlayer p) {
		// Both the live watch and the profile's passive list must agree.
		return WATCH.containsKey(p.getUUID()) && MagicServer.INSTANCE.profile(p).passives.contains(SPELL);
	}

	// ---- Lifecycle ---------------------------------------------------------

	private static boolean tick(ServerPlayer p) {
		if (Guard.off(FEATURE)) {
			return false;
		}
		long now = p.serverLevel().getGameTime();
		int mastery = SpellMastery.level(p, SPELL);
		int tier = SpellEvolution.tier(p, SPELL);
		Watch w = WATCH.get(p.getUUID());
		if (w == null) {
			if (!MagicServer.INSTANCE.profile(p).passives.contains(SPELL)) {
				return false;
			}
			// The watch is recreated when the profile still holds the passive but no watch exists.
			w = new Watch(p.getUUID());
			w.lastSwing = now;
			WATCH.put(p.getUUID(), w);
		}

		// Presence upkeep well before its finite effect would lapse.
		if (w.presence != null && now - w.presenceBorn > PRESENCE_TICKS - 200L) {
			ArtsVisuals.finish(w.presence, 16);
			w.presence = null;
		}
		if (w.presence == null) {
			w.presence = UUID.randomUUID();
			w.presenceBorn = now;
			ArtsVisuals.make(p.serverLevel(), STYLE)
					.id(w.presence).part(PRESENCE).owner(p).target(p)
					.power(mastery, tier).at(p.position()).radius(reach(mastery))
					.duration(PRESENCE_TICKS).live();
		}

		// Scans run every SCAN_EVERY ticks; stepping, swings and upkeep run every tick.
		if (now % SCAN_EVERY == 0) {
			scan(p, w, now, mastery, tier);
		}
		// Threads settled earlier in this pass are skipped.
		for (OmenLinesThread t : List.copyOf(w.threads.values())) {
			// A slip that cannot be paid ends the passive and closes the watch mid-loop; nothing
			// more may touch it after that.
			if (w.closed) {
				return true;
			}
			if (w.threads.containsKey(t.id)) {
				step(p, w, t, now, mastery, tier);
			}
		}
		if (w.closed) {
			return true;
		}
		swing(p, w, now, mastery, tier);

		if (w.openingVisual != null && now > w.openingUntil) {
			ArtsVisuals.finish(w.openingVisual, 8);
			w.openingVisual = null;
			w.openingUntil = Long.MIN_VALUE;
		}
		// Hushes that lapsed are dropped each tick; scan also lifts one early once its attacker
		// shows no wind-up and is not stunned.
		w.hushed.values().removeIf(until -> until < now);

		hold(p, w, now);

		if (now % 200L == 0) {
			prune(now);
		}
		return true;
	}

	/** Keep stunned entities from using items until their stun ends. */
	private static void hold(ServerPlayer p, Watch w, long now) {
		if (w.stunned.isEmpty()) {
			return;
		}
		var level = p.serverLevel();
		var it = w.stunned.entrySet().iterator();
		while (it.hasNext()) {
			var entry = it.next();
			var e = level.getEntity(entry.getKey());
			// Entries are dropped once expired, when the entity is unloaded or not living, or when
			// it is dead.
			if (entry.getValue() < now || !(e instanceof LivingEntity l) || !l.isAlive()) {
				it.remove();
				continue;
			}
			if (l.isUsingItem()) {
				l.stopUsingItem();
			}
		}
	}

	private static void prune(long now) {
		SEVER.values().removeIf(until -> until < now);
		PASSED.values().removeIf(until -> until < now);
		OmenLinesReading.prune(now);
	}

	// ---- The scan ----------------------------------------------------------

	/** Read every nearby enemy's wind-up into (or refresh) a thread. */
	private static void scan(ServerPlayer p, Watch w, long now, int mastery, int tier) {
		for (LivingEntity e : ArtsTargets.enemies(p, p.position(), reach(mastery), SCAN_LIMIT)) {
			if (e == p || !e.isAlive()) {
				continue;
			}
			OmenLinesReading.Windup read = OmenLinesReading.read(p, e, now);
			// The read happens before the hush check because lifting a hush needs to know whether
			// a wind-up is still showing.
			if (w.hushed.containsKey(e.getUUID())) {
				// A hushed attacker is not read; the hush lifts once its wind-up
				// is gone and it is no longer stunned.
				if (read == null && !w.stunned.containsKey(e.getUUID())) {
					w.hushed.remove(e.getUUID());
				}
				continue;
			}
			if (read == null) {
				continue;
			}
			OmenLinesThread t = w.winding(e.getUUID(), read.kind());
			if (t != null) {
				// The wind-up continues: no second thread. Keep reading.
				t.seen = now;
				// Only melee and boom readings move their landing tick while winding; other kinds
				// keep the landing from first sight.
				if (read.kind() == KIND_MELEE || read.kind() == KIND_BOOM) {
					t.landTick = read.landing();
				}
				continue;
			}
			// Only shots may hold several threads per attacker.
			if (read.kind() != KIND_SHOT && w.find(e.getUUID(), read.kind()) != null) {
				continue;
			}
			if (w.threads.size() >= MAX_THREADS) {
				continue;
			}
			// A fresh wind-up lifts any earlier sever.
			SEVER.remove(e.getUUID());
			t = new OmenLinesThread(e.getUUID(), read.kind(), now);
			t.spell = read.spell();
			t.windup = read.windup();
			t.mobCaster = read.mobCaster();
			t.ringRadius = read.ring();
			t.landTick = read.landing();
			t.anchor = OmenLinesReading.anchor(e, t.kind);
			t.aim = OmenLinesReading.chest(p);
			w.threads.put(t.id, t);
			show(p, t, true, mastery, tier);
			// The stringing chime is rate-limited to once per FREEZE_LEAD ticks across all new
			// threads.
			if (now - w.lastStrung >= FREEZE_LEAD) {
				w.lastStrung = now;
				sound(p, OmenLinesReading.chest(p), SoundEvents.AMETHYST_BLOCK_RESONATE,
						0.4F, t.kind == KIND_RING ? 1.2F : 1.85F);
			}
		}
	}

	/** Settle one thread against the live world: deadline, freeze, or drop. */
	private static void step(ServerPlayer p, Watch w, OmenLinesThread t, long now,
							 int mastery, int tier) {
		ServerLevel level = p.serverLevel();

		// A line frays once its attacker is no longer an enemy.
		Entity found = level.getEntity(t.attacker);
		// An attacker that is unloaded, dead or removed is treated as null. Winding threads then
		// fray, but frozen ones can still settle.
		LivingEntity attacker = found instanceof LivingEntity l && l.isAlive() && !l.isRemoved()
				? l : null;
		// A thread frays at once when its attacker is still around but no longer counts as an
		// enemy.
		if (attacker != null && !ArtsTargets.enemy(p, attacker)) {
			fray(p, w, t);
			return;
		}

		switch (t.state) {
			case STATE_WINDING -> {
				if (attacker != null && now - t.born <= WINDING_LIFE
						&& attacker.distanceTo(p) <= reach(mastery) + LINK_SLACK) {
					t.anchor = OmenLinesReading.anchor(attacker, t.kind);
					t.aim = OmenLinesReading.chest(p);
					switch (t.kind) {
						case KIND_SPELL -> {
							if (attacker instanceof ServerPlayer a) {
								if (OmenLinesReading.released(a)) {
									freezeSpell(p, t, now, mastery, tier);
								} else if (!OmenLinesReading.casting(a)
										|| now - t.seen > LOOSE_GRACE) {
									fray(p, w, t);
								}
								return;
							}
							// Mob spell: once the sighting stops, freeze if the
							// wind-up was nearly complete, otherwise let it fray.
							if (now - t.seen > 2) {
								if (now - t.born >= t.windup - 3) {
									freezeSpell(p, t, now, mastery, tier);
								} else {
									fray(p, w, t);
								}
							}
							return;
						}
						// Melee and boom have no return here, so they fall through to the end of
						// the outer WINDING case.
						case KIND_MELEE, KIND_BOOM -> {
							if (now - t.seen > LOOSE_GRACE) {
								fray(p, w, t);
								return;
							}
							if (t.landTick >= 0
									&& t.landTick - now <= freezeLead(mastery)) {
								freeze(p, t, OmenLinesThread.straight(t.anchor, t.aim,
										BLOW_BEYOND), now, t.landTick, mastery, tier);
								return;
							}
						}
						case KIND_RING -> {
							// The ring records that the player stood inside. An explosion later
							// slips it only if they have since left.
							if (OmenLinesReading.flat(p.position(), t.anchor) <= t.ringRadius
									+ p.getBbWidth() * 0.5) {
								t.inside = true;
								t.stand(p);
							}
							if (now - t.seen > RING_GRACE) {
								fray(p, w, t);
							}
							return;
						}
						default -> {
							if (now - t.seen > LOOSE_GRACE) {
								fray(p, w, t);
							}
						}
					}
					return;
				}
				// The attacker is gone, out of range, or the wind-up outlived its life.
				fray(p, w, t);
				return;
			}
			case STATE_FROZEN -> {
				if (t.kind == KIND_FANGS) {
					if (t.pathDirty) {
						fangPath(p, t, mastery, tier);
					}
					// Without a computed landing the fangs fall back to the last bite. The line
					// settles 2 ticks after that, so the final bite has landed.
					long due = t.landTick >= 0 ? t.landTick : t.lastBite;
					if (due >= 0 && now > due + 2) {
						boolean reached = !t.path.isEmpty()
								&& t.path.getLast().distanceTo(t.aim) <= FANG_REACH
								|| t.fangs.stream().anyMatch(f -> f.distanceTo(t.aim) <= FANG_REACH);
						if (reached) {
							if (t.dodged(p)) {
								slip(p, w, t, t.nearest(p), mastery, tier);
							} else {
								fray(p, w, t);
							}
						} else {
							fray(p, w, t);
						}
					} else if (now - t.freezeTick > SPELL_WINDOW) {
						fray(p, w, t);
					}
				} else {
					switch (t.kind) {
						case KIND_SHOT -> followShot(p, w, t, now);
						case KIND_SPELL -> {
							// A spell that became a live projectile is followed
							// like any other shot.
							if (t.projectile != null) {
								followShot(p, w, t, now);
								return;
							}
							if (t.spell != null) {
								for (ArtsShots.Shot s : ArtsShots.of(t.attacker, t.spell)) {
									if (p.getUUID().equals(s.homing)) {
										t.state = STATE_HOMING;
										show(p, t, false, mastery, tier);
										return;
									}
									// Shots that already hit this player are skipped, so one
									// slipped shot never slips twice.
									if (s.hit.contains(p.getUUID())) {
										continue;
									}
									if (reaching(p, s)) {
										if (t.dodged(p)) {
											if (slip(p, w, t, t.nearest(p),
													mastery, tier)) {
												// The shot flies on but no
												// longer hits this player.
												s.hit.add(p.getUUID());
											}
										} else {
											fray(p, w, t);
										}
										return;
									}
									if (passed(p, w, t, s.pos, s.vel)) {
										return;
									}
								}
							}
							if (now - t.freezeTick > SPELL_WINDOW) {
								fray(p, w, t);
							}
						}
						case KIND_MELEE -> {
							// The swing counts only from MELEE_EARLY ticks before landing on. A
							// melee thread with no swing frays rather than slips.
							if (attacker != null && attacker.swinging && now >= t.landTick - MELEE_EARLY) {
								t.swung = true;
							}
							if (now > t.landTick + MELEE_LATE) {
								if (t.swung && t.dodged(p)) {
									slip(p, w, t, t.nearest(p), mastery, tier);
								} else {
									fray(p, w, t);
								}
							}
						}
						case KIND_BOOM -> {
							// The boom's sound cooldown marks that it actually fired.
							if (attacker != null && attacker.getBrain().hasMemoryValue(
									MemoryModuleType.SONIC_BOOM_SOUND_COOLDOWN)) {
								t.fired = true;
							}
							if (now > t.landTick + BOOM_LATE) {
								if (t.fired && t.dodged(p)) {
									slip(p, w, t, t.nearest(p), mastery, tier);
								} else {
									fray(p, w, t);
								}
							}
						}
						default -> fray(p, w, t);
					}
				}
			}
			case STATE_HOMING -> {
				// Homing threads end after HOMING_LIFE, when their projectile is gone, or, for a
				// spell, once no shot remains past LOOSE_GRACE after the freeze.
				boolean over = now - t.born > HOMING_LIFE;
				if (t.projectile != null) {
					Entity shot = level.getEntity(t.projectile);
					over |= shot == null || shot.isRemoved();
				} else if (t.kind == KIND_SPELL && t.spell != null) {
					over |= ArtsShots.of(t.attacker, t.spell).isEmpty()
							&& now - t.freezeTick > LOOSE_GRACE;
				}
				if (over) {
					fray(p, w, t);
				}
			}
			default -> fray(p, w, t);
		}
	}

	/** Freeze a line where it stands and draw out its whole path. */
	private static void freeze(ServerPlayer p, OmenLinesThread t, List<Vec3> path,
							   long now, long landing, int mastery, int tier) {
		t.state = STATE_FROZEN;
		t.freezeTick = now;
		t.landTick = landing;
		t.path = path;
		t.stand(p);
		show(p, t, false, mastery, tier);
		Vec3 at = path.isEmpty() ? t.aim : path.getFirst();
		sound(p, at, SoundEvents.AMETHYST_BLOCK_CHIME, 0.6F, 0.6F);
		sound(p, OmenLinesReading.chest(p), SoundEvents.NOTE_BLOCK_HAT.value(), 0.45F, 1.9F);
	}

	/**
	 * A released spell's freeze: a straight line from its anchor through the
	 * player, landing when a spell at {@link #SPELL_SPEED} would cover the
	 * distance.
	 */
	private static void freezeSpell(ServerPlayer p, OmenLinesThread t, long now,
									int mastery, int tier) {
		double distance = t.anchor.distanceTo(t.aim);
		freeze(p, t, OmenLinesThread.straight(t.anchor, t.aim, SPELL_BEYOND), now,
				now + (long) java.lang.Math.ceil(distance / SPELL_SPEED), mastery, tier);
	}

	/** Re-draw a fang line from the fangs received so far. */
	private static void fangPath(ServerPlayer p, OmenLinesThread t, int mastery, int tier) {
		t.pathDirty = false;
		// Order the fangs by distance from the anchor.
		List<Integer> order = new ArrayList<>();
		for (int i = 0; i < t.fangs.size(); i++) {
			order.add(i);
		}
		Vec3 from = t.anchor;
		order.sort(Comparator.comparingDouble(i -> t.fangs.get(i).distanceToSqr(from)));
		List<Vec3> path = new ArrayList<>();
		int n = order.size();
		// At most 24 points are kept. With 40 fangs, point k takes the fang ranked round(k * 39 /
		// 23), so both ends stay.
		int keep = java.lang.Math.min(n, 24);
		for (int k = 0; k < keep; k++) { // an evenly sampled shorter line from a long walk
			int i = order.get((int) java.lang.Math.round(k * (n - 1) / (double) java.lang.Math.max(1, keep - 1)));
			path.add(t.fangs.get(i).add(0, 0.15, 0));
		}
		// A single fang still gets a drawable line: a first point is added under the anchor, at
		// the fang's height.
		if (path.size() == 1) {
			path.addFirst(new Vec3(from.x, path.getFirst().y, from.z));
		}
		t.path = path;
		t.landTick = t.lastBite;
		// Land at the bite of the fang nearest the aim.
		double best = Double.MAX_VALUE;
		for (int i = 0; i < t.fangs.size(); i++) {
			double d = t.fangs.get(i).distanceToSqr(t.aim);
			if (d < best) {
				best = d;
				// bites stays index-aligned with fangs because link adds to both together, up to
				// the same 64 cap.
				t.landTick = t.bites.get(i);
			}
		}
		show(p, t, false, mastery, tier);
	}

	/**
	 * Follow a loosed projectile every tick until it passes the player, stops,
	 * or outlives its window.
	 */
	private static void followShot(ServerPlayer p, Watch w, OmenLinesThread t, long now) {
		// A shot counts as stuck when it moved less than 0.001 blocks since the last tick, which
		// catches arrows lodged in a block whose motion has not yet been zeroed.
		Entity shot = t.projectile == null ? null : p.serverLevel().getEntity(t.projectile);
		boolean stuck = t.lastShot != null
				&& t.lastShot.distanceToSqr(shot == null ? t.lastShot : shot.position()) < 1.0e-6;
		if (shot == null || shot.isRemoved() || shot.getDeltaMovement().lengthSqr() < 1.0e-4
				|| shot.onGround() || stuck) {
			fray(p, w, t);
			return;
		}
		t.lastShot = shot.position();
		if (passed(p, w, t, shot.position(), shot.getDeltaMovement())) {
			return;
		}
		if (now - t.freezeTick > SHOT_LIFE) {
			fray(p, w, t);
		}
	}

	/**
	 * Settle a line once its shot has gone past the player: a slip if it came
	 * close and the player dodged, otherwise a fray. Returns true when the line
	 * is settled here.
	 */
	private static boolean passed(ServerPlayer p, Watch w, OmenLinesThread t,
								  Vec3 pos, Vec3 vel) {
		if (vel.lengthSqr() < 1e-8) {
			return false;
		}
		// Track the closest approach to the player's body.
		Vec3[] body = OmenLinesThread.body(p);
		Vec3[] at = new Vec3[1];
		// A zero-length segment (pos to pos) gives the point's distance to the body's axis between
		// body[0] and body[1].
		double d = OmenLinesThread.distance(pos, pos, body[0], body[1], at);
		if (d < t.closest) {
			t.closest = d;
			t.closestAt = pos;
		}

		Vec3 center = OmenLinesReading.chest(p);
		// The shot is past once the vector from it to the chest points against its velocity. Until
		// then, and beyond PASS_RANGE, nothing settles, so the closest approach keeps being
		// tracked.
		if (center.subtract(pos).dot(vel.normalize()) >= 0.0
				|| pos.distanceTo(center) > PASS_RANGE) {
			return false; // not yet past, or too far away
		}
		int mastery = SpellMastery.level(p, SPELL);
		int tier = SpellEvolution.tier(p, SPELL);
		if (t.closest <= NEAR_MISS) {
			if (t.dodged(p)) {
				slip(p, w, t, t.closestAt == null ? t.nearest(p) : t.closestAt, mastery, tier);
			} else {
				fray(p, w, t);
			}
		} else {
			fray(p, w, t);
		}
		return true;
	}

	/** Will this spell shot reach the player's body within the next two ticks? */
	private static boolean reaching(ServerPlayer p, ArtsShots.Shot s) {
		Vec3[] body = OmenLinesThread.body(p);
		double d = OmenLinesThread.distance(
				s.pos, s.pos.add(s.vel.scale(2.0)), body[0], body[1], null);
		return d <= s.radius + p.getBbWidth() * 0.5 + SLIP_PAD;
	}

	// ---- Slip --------------------------------------------------------------

	/**
	 * Step out of a line, paying mana. An unpaid slip frays the line and ends
	 * the passive.
	 */
	private static boolean slip(ServerPlayer p, Watch w, OmenLinesThread t, Vec3 at,
							 int mastery, int tier) {
		// An unpaid slip ends the passive, and the hit it would have avoided is not cancelled,
		// since this returns false.
		if (!ManaPool.spend(p, slipCost(mastery))) {
			fray(p, w, t);
			w.last = Map.of("event", "slip_failed", "tick", p.serverLevel().getGameTime(),
					"kind", t.kind);
			MagicServer.INSTANCE.endPassiveWith(p, SPELL, true,
					ArcanaText.tr("arcana.omen_lines.slip_unpaid"));
			return false;
		}
		ServerLevel level = p.serverLevel();
		long now = level.getGameTime();

		// The thread is removed before the visuals are sent, so later events for it, such as the
		// impact, find nothing to settle twice.
		w.threads.remove(t.id);
		if (t.kind == KIND_RING) {
			// A ring ends outright.
			ArtsVisuals.finish(t.id, RING_SLIP_END);
		} else {
			t.state = STATE_SLIPPED;
			show(p, t, false, mastery, tier);
			ArtsVisuals.finish(t.id, at, SLIP_END);
		}

		Vec3 heading = t.heading();
		List<Vec3> points = new ArrayList<>();
		points.add(OmenLinesReading.chest(p));     // departure
		points.add(t.stood != null ? t.stood : p.position()); // where the player stood
		for (Vec3 q : t.path) {          // what was drawn out near the slip
			// Only path points within 3.5 blocks of the slip are kept, and the slip visual is
			// capped at 12 points overall.
			if (q.distanceTo(at) <= 3.5 && points.size() < 12) {
				points.add(q);
			}
		}
		ArtsVisuals.make(level, STYLE).part(SLIP).owner(p).target(p)
				.power(mastery, tier).at(at).vector(heading)
				.radius(SLIP_DISTANCE).duration(SLIP_VISUAL).seed(t.seed ^ (int) now)
				.points(points).send();

		sound(p, at, SoundEvents.PLAYER_ATTACK_NODAMAGE, 0.9F, 1.3F);
		sound(p, at, SoundEvents.AMETHYST_CLUSTER_BREAK, 0.8F, 1.5F);
		sound(p, at, SoundEvents.ILLUSIONER_MIRROR_MOVE, 0.6F, 1.4F);

		w.slips++;
		w.last = Map.of("event", "slip", "tick", now, "kind", t.kind,
				"off", Math.round(t.off(p) * 100.0) / 100.0);
		SpellMastery.award(p, SPELL, 4);
		open(p, w, now, mastery, tier);
		MagicServer.INSTANCE.sync(p, false);
		return true;
	}

	/** Let a line fray: no payout, no consequence. */
	private static void fray(ServerPlayer p, Watch w, OmenLinesThread t) {
		// A null from remove means the thread was already settled, so its fade and the fray count
		// are not repeated.
		if (w.threads.remove(t.id) == null) {
			return; // already settled this tick
		}
		ArtsVisuals.finish(t.id, FRAY_FADE);
		w.frays++;
	}

	// ---- Opening -----------------------------------------------------------

	/** Open (or renew) the post-slip window for a critical strike. */
	private static void open(ServerPlayer p, Watch w, long now, int mastery, int tier) {
		int ticks = openingTicks(mastery);
		ServerLevel level = p.serverLevel();
		// A still-open window is renewed; the visual is told what fraction was left.
		boolean renew = w.openingVisual != null && ArtsVisuals.alive(w.openingVisual);
		// The remaining fraction comes from the old window: 20 of 40 ticks left gives 0.5.
		double left = renew && w.openingWindow > 0
				? java.lang.Math.clamp((w.openingUntil - now) / (double) w.openingWindow, 0, 1)
				: 0.0;
		w.openingUntil = now + ticks;
		w.openingWindow = ticks;

		if (!renew) {
			w.openingVisual = UUID.randomUUID();
			w.openingBorn = now;
		}
		ArtsVisuals.Spec spec = ArtsVisuals.make(level, STYLE).id(w.openingVisual)
				.part(OPENING).owner(p).target(p).power(mastery, tier).at(p.position())
				.radius(w.sweepArmed && tier >= 2 ? 2.0 : 1.0)
				.born(w.openingBorn).duration((int) Math.min(PRESENCE_TICKS, w.openingUntil - w.openingBorn))
				.points(List.of(new Vec3(now - w.openingBorn, ticks, left)));
		if (renew) {
			ArtsVisuals.update(spec.phase(1).build(), level);
		} else {
			spec.live();
		}
		sound(p, OmenLinesReading.chest(p), SoundEvents.BELL_BLOCK, 0.35F, 1.9F);
	}

	// ---- Cut ---------------------------------------------------------------

	/** Is this a swung weapon? */
	private static boolean weapon(ItemStack stack) {
		Item item = stack.getItem();
		return stack.is(ItemTags.SWORDS) || stack.is(ItemTags.AXES) || item instanceof SwordItem
				|| item instanceof AxeItem || item instanceof TridentItem
				|| item instanceof MaceItem;
	}

	/**
	 * A fresh main-hand swing? Each swing animation is consumed once, by its
	 * start tick, so one swing makes at most one cut.
	 */
	private static void swing(ServerPlayer p, Watch w, long now, int mastery, int tier) {
		// Only the first three ticks of a main-hand swing are looked at, so a swing is picked up
		// at most a tick or two late, and never mid-arc.
		if (!p.swinging || p.swingingArm != InteractionHand.MAIN_HAND
				|| p.swingTime < 0 || p.swingTime > 2) {
			return;
		}
		long start = now - p.swingTime;
		// The start tick is now minus swingTime, so the same animation seen again over its first
		// three ticks maps to one start. The +2 slack absorbs a start that drifts by a tick or
		// two.
		if (start <= w.lastSwing + 2) {
			return; // the same animation again
		}
		w.lastSwing = start;
		// Cuts need tier 1 and a swung weapon. A swing with no threads is still consumed.
		if (tier >= 1 && weapon(p.getMainHandItem()) && !w.threads.isEmpty()) {
			cut(p, w, now, mastery, tier);
		}
	}

	/**
	 * The cut. Cone-tests the look ray against every winding line, takes the
	 * best one with a clear path, and severs it if it is not refused and the
	 * mana is paid.
	 */
	private static void cut(ServerPlayer p, Watch w, long now, int mastery, int tier) {
		Vec3 eye = p.getEyePosition();
		Vec3 look = p.getLookAngle();

		// Gather the best point inside the cut cone on each winding line.
		List<Candidate> candidates = new ArrayList<>();
		for (OmenLinesThread t : w.threads.values()) {
			if (t.state != STATE_WINDING) {
				continue;
			}
			Vec3 bestAt = null;
			// Starting at CUT_CONE means only points whose cosine beats 0.57 (roughly within 55
			// degrees of the look ray) can be picked.
			double bestCos = CUT_CONE;
			if (t.kind == KIND_RING) {
				for (int i = 0; i < 24; i++) {
					double a = i * Math.PI * 2.0 / 24;
					Vec3 q = t.anchor.add(Math.cos(a) * t.ringRadius, 0.4,
							Math.sin(a) * t.ringRadius);
					double cos = cone(eye, look, q);
					if (cos > bestCos) {
						bestCos = cos;
						bestAt = q;
					}
				}
			} else {
				Vec3 span = t.aim.subtract(t.anchor);
				// The line is sampled about every 0.35 blocks, with 2 to 64 steps. A 7-block line
				// gives 20 steps, 21 points counting both ends.
				int samples = (int) Math.clamp(Math.ceil(span.length() / 0.35), 2, 64);
				for (int i = 0; i <= samples; i++) {
					Vec3 q = t.anchor.add(span.scale(i / (double) samples));
					double cos = cone(eye, look, q);
					if (cos > bestCos) {
						bestCos = cos;
						bestAt = q;
					}
				}
			}
			if (bestAt != null) {
				candidates.add(new Candidate(t, bestAt, bestCos));
			}
		}
		if (candidates.isEmpty()) {
			return; // the swing hit no line
		}
		candidates.sort(Comparator.comparingDouble(Candidate::cos).reversed());
		// Take the best candidate with a clear path from the eye and on to its source.
		Candidate chosen = null;
		for (Candidate c : candidates) {
			// The cut needs two clear rays: eye to the cut point, and cut point to where the
			// thread's source can be reached. Either a block or an Arts barrier blocks it.
			if (clear(p, eye, c.at) && clear(p, c.at, OmenLinesReading.reachable(c.thread))) {
				chosen = c;
				break;
			}
		}
		if (chosen == null) {
			// With no clear candidate, the feedback sound plays at the best-aimed one, so the
			// player hears where the swing was blocked.
			Candidate blocked = candidates.getFirst();
			p.displayClientMessage(ArcanaText.tr("arcana.omen_lines.cut.blocked"), true);
			sound(p, blocked.at, SoundEvents.AMETHYST_BLOCK_HIT, 0.6F, 0.45F);
			w.last = Map.of("event", "cut_blocked", "tick", now);
			return;
		}
		OmenLinesThread best = chosen.thread;

		// The attacker is checked only after the clear-path test, so a blocked swing still reports
		// as blocked even when the attacker has gone.
		Entity e = p.serverLevel().getEntity(best.attacker);
		if (!(e instanceof LivingEntity attacker) || !attacker.isAlive()
				|| !ArtsTargets.enemy(p, attacker)) {
			return; // the attacker is gone or no longer an enemy
		}

		Component refusal = refusal(p, attacker, best);
		if (refusal != null) {
			p.displayClientMessage(refusal, true);
			sound(p, chosen.at, SoundEvents.AMETHYST_BLOCK_HIT, 0.7F, 0.5F);
			w.last = Map.of("event", "cut_refused", "tick", now,
					"reason", ArcanaText.english(refusal));
			return;
		}
		// Mana is spent only after every refusal check, so a refused cut costs nothing.
		if (!ManaPool.spend(p, CUT_COST)) {
			p.displayClientMessage(ArcanaText.tr("arcana.omen_lines.cut.unpaid"), true);
			w.last = Map.of("event", "cut_unpaid", "tick", now);
			return;
		}
		sever(p, w, best, attacker, chosen.at, now, mastery, tier);
	}

	private record Candidate(OmenLinesThread thread, Vec3 at, double cos) {}

	/** Ray-clean to a point: a cut cannot pierce a block or an Arts barrier. */
	private static boolean clear(ServerPlayer p, Vec3 from, Vec3 to) {
		if (from.distanceToSqr(to) < 1.0e-4) {
			return true;
		}
		var level = p.serverLevel();
		if (level.clip(new ClipContext(
				from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p)).getType()
						== HitResult.Type.BLOCK) {
			return false;
		}
		return ArtsBarriers.clip(level, p, from, to) == null;
	}

	/** Cosine between the look ray and a point; points outside the cut's reach score nothing. */
	private static double cone(Vec3 eye, Vec3 look, Vec3 q) {
		Vec3 d = q.subtract(eye);
		double length = d.length();
		// Points nearer than CUT_MIN or farther than CUT_REACH score 0, which can never beat
		// CUT_CONE, so they are never cut.
		if (length < CUT_MIN || length > CUT_REACH) {
			return 0.0;
		}
		return d.scale(1.0 / length).dot(look);
	}

	/** Why a cut is refused, or null when it is clean. */
	@Nullable
	private static Component refusal(ServerPlayer p, LivingEntity attacker,
									 OmenLinesThread t) {
		if (ArtsTargets.boss(attacker)) {
			return ArcanaText.tr("arcana.omen_lines.cut.boss");
		}
		if (t.kind == KIND_SPELL && t.spell != null && UNCUTTABLE.contains(t.spell)) {
			return ArcanaText.tr("arcana.omen_lines.cut.uncuttable");
		}
		if (DeflectingAura.bypassed(p, attacker, "arcana:deflecting_aura")
				|| DeflectingAura.bypassed(p, attacker, "arcana:absorbing_aura")) {
			return ArcanaText.tr("arcana.omen_lines.cut.bypassed");
		}
		// An attacker with more power than the caster cannot be cut.
		if (PressureSpells.ep(attacker) > PressureSpells.ep(p)) {
			return ArcanaText.tr("arcana.omen_lines.cut.stronger");
		}
		return null;
	}

	/** Sever: stun, cancel the source, record the payout, advance the chain. */
	private static void sever(ServerPlayer p, Watch w, OmenLinesThread t, LivingEntity attacker,
							  Vec3 at, long now, int mastery, int tier) {
		ServerLevel level = p.serverLevel();
		boolean ring = t.kind == KIND_RING;
		boolean player = attacker instanceof Player;

		if (ring && attacker instanceof Creeper creeper) {
			shove(p, creeper);
		} else {
			OmenLinesReading.cancelAtSource(attacker, "Your attack was cut off at its source.");
		}
		// Players get a shorter stun than mobs.
		int stun = player ? PLAYER_STUN_TICKS : STUN_TICKS;
		ArtsStatus.apply(attacker,
				ArtsStatus.Kind.STUN, SPELL, p.getUUID(), stun, 0.0);
		// Players are severed for a quarter as long as mobs: with SEVER_TICKS 40 that is 10 ticks
		// against 40.
		SEVER.put(attacker.getUUID(), now + (player ? SEVER_TICKS / 4 : SEVER_TICKS));
		// The attacker is not read again until the stun is over.
		w.hushed.put(attacker.getUUID(), now + stun + 1L);
		w.stunned.put(attacker.getUUID(), now + stun);

		w.threads.remove(t.id);
		ArtsVisuals.finish(t.id, 2);

		// The cut visual: anchor, cut point, then the line's far end.
		List<Vec3> points = List.of(t.anchor, at, ring ? t.anchor : t.aim);
		ArtsVisuals.make(level, STYLE).part(CUT).owner(p).target(attacker)
				.power(mastery, tier).at(at).vector(p.getLookAngle().scale(stun))
				.radius(ring ? t.ringRadius : 0).duration(CUT_VISUAL).seed(t.seed ^ (int) now)
				.points(points).send();
		sound(p, at, SoundEvents.PLAYER_ATTACK_SWEEP, 1.0F, 1.25F);
		sound(p, at, SoundEvents.CHAIN_BREAK, 1.0F, 0.7F);
		sound(p, at, SoundEvents.AMETHYST_CLUSTER_BREAK, 0.9F, 0.6F);
		sound(p, t.anchor, SoundEvents.ANVIL_LAND, 0.35F, 2.0F);

		w.cuts++;
		w.last = Map.of("event", "cut", "tick", now, "kind", t.kind,
				"attacker", attacker.getType().toString());
		SpellMastery.award(p, SPELL, 6);
		if (tier >= 2) {
			// The returned slash and the chain both need tier 2; a tier 1 cut only stuns and opens
			// the window.
			slash(p, attacker, mastery, tier);
			// Keep only the cuts inside the chain window.
			w.cutTimes.addLast(now);
			// Older cuts drop off the front while more than CHAIN_TICKS old. Cuts at ticks 0, 60
			// and 100 still arm the sweep; a third cut at 101 would not.
			while (!w.cutTimes.isEmpty() && now - w.cutTimes.peekFirst() > CHAIN_TICKS) {
				w.cutTimes.pollFirst();
			}
			if (w.cutTimes.size() >= CHAIN_CUTS) {
				w.sweepArmed = true;
				// The window is emptied once the sweep is armed, so the next sweep needs three
				// fresh cuts.
				w.cutTimes.clear();
				sound(p, OmenLinesReading.chest(p), SoundEvents.BELL_BLOCK, 0.8F, 1.2F);
			}
		}
		open(p, w, now, mastery, tier);
		MagicServer.INSTANCE.sync(p, false);
	}

	/** Shove a primed creeper away from the player over several ticks. */
	private static void shove(ServerPlayer p, Creeper creeper) {
		Vec3 away = creeper.position().subtract(p.position()).multiply(1, 0, 1);
		if (away.lengthSqr() < 1.0e-4) {
			away = p.getLookAngle().multiply(1, 0, 1);
		}
		if (away.lengthSqr() < 1.0e-4) {
			away = new Vec3(1, 0, 0);
		}
		// The shove is split over SHOVE_TICKS moves: 3 blocks over 6 ticks is 0.5 per tick.
		Vec3 step = away.normalize().scale(CREEPER_SHOVE / SHOVE_TICKS);
		final UUID id = creeper.getUUID();
		// The task returns false once age reaches SHOVE_TICKS, or once the creeper is gone or
		// dead.
		ArtsTasks.start(p, SPELL, 7, (task, c, age) -> {
			Entity e = c.serverLevel().getEntity(id);
			if (!(e instanceof Creeper moving) || !moving.isAlive()) {
				return false;
			}
			// MoverType.SELF lets the motion collide like a real step.
			moving.move(MoverType.SELF, step);
			return age < SHOVE_TICKS;
		}, null);
		sound(p, creeper.position(), SoundEvents.PLAYER_ATTACK_KNOCKBACK, 1.0F, 0.8F);
		sound(p, creeper.position(), SoundEvents.WIND_CHARGE_BURST.value(), 0.7F, 1.1F);
	}

	// ---- Returned slash ----------------------------------------------------

	/**
	 * The returned blade: a piercing shot flown from the caster at the severed
	 * attacker that shatters fragile blocks and mows grass on its way.
	 */
	private static void slash(ServerPlayer p, LivingEntity attacker, int mastery, int tier) {
		Vec3 from = OmenLinesReading.chest(p);
		Vec3 to = attacker.getBoundingBox().getCenter();
		Vec3 dir = to.subtract(from);
		double distance = dir.length();
		// Under half a block the direction to the target would be unreliable, so the look
		// direction is used instead.
		dir = distance < 0.5 ? p.getLookAngle() : dir.scale(1 / distance);

		// The blade lives long enough to fly the distance plus SLASH_OVERRUN past the target, plus
		// one tick. At 10 blocks: ceil(16 / 2) + 1 = 9 ticks.
		int life = (int) Math.ceil((distance + SLASH_OVERRUN) / SLASH_SPEED) + 1;
		ArtsShots.shot(p, SPELL, STYLE, SLASH,
						from, dir.scale(SLASH_SPEED)).radius(0.55).life(life)
				.pierce(SLASH_PIERCE).threat(SLASH_DAMAGE).power(mastery, tier).fade(8)
				.put("shattered", 0)
				.onStep(OmenLines::mow)
				.onWall(OmenLines::shatter)
				.onHit((owner, s, target, hit) -> {
					if (!ArtsTargets.hit(owner, SPELL, target, s.pos, SLASH_DAMAGE, ArtsDamage.BLADE)) {
						return;
					}
					sound(owner, hit, SoundEvents.PLAYER_ATTACK_STRONG, 0.9F, 1.2F);
					sound(owner, hit, SoundEvents.TRIDENT_HIT, 0.6F, 1.5F);
					ArtsVisuals.make(s.level, STYLE).part(SLASH_HIT).owner(owner).target(target)
							.power(s.mastery, s.tier).at(OmenLinesReading.chest(target))
							.vector(s.vel.normalize()).duration(SLASH_HIT_VISUAL).seed(target.getId() * 31 + s.age)
							.send();
				})
				.onEnd((owner, s, end, ending) -> ArtsTargets.sound(s.level, end,
						SoundEvents.AMETHYST_BLOCK_CHIME, 0.5F, 1.6F))
				.launch();
		sound(p, from, SoundEvents.PLAYER_ATTACK_SWEEP, 1.2F, 1.6F);
		sound(p, from, SoundEvents.TRIDENT_RIPTIDE_1.value(), 0.7F, 1.8F);
	}

	// ---- Shatter + mow hooks (projectile primitive) ------------------------

	/** Short and tall grass: cut as the blade passes. */
	private static boolean grass(BlockState state) {
		return state.is(Blocks.SHORT_GRASS) || state.is(Blocks.TALL_GRASS);
	}

	/** Glass and leaves: the fragile things a sharp pass cleaves as it goes by. */
	private static boolean fragile(BlockState state) {
		return state.is(Tags.Blocks.GLASS_BLOCKS) || state.is(Tags.Blocks.GLASS_PANES)
				|| state.is(BlockTags.LEAVES);
	}

	private static boolean budget(ArtsShots.Shot s) {
		// The shattered count is shared by shatter and mow, so glass, leaves and grass all draw on
		// one SHATTER_LIMIT of 24 per blade.
		return s.get("shattered") instanceof Integer n && n < SHATTER_LIMIT;
	}

	private static void spend(ArtsShots.Shot s) {
		s.put("shattered", s.get("shattered") instanceof Integer n ? n + 1 : 1);
	}

	/** Break an entered block if it is fragile -- the blade cuts through glass and leaves. */
	private static boolean shatter(ServerPlayer owner, ArtsShots.Shot s, Vec3 at, Vec3 to) {
		ServerLevel level = owner.serverLevel();
		Vec3 dir = s.vel.normalize();
		// A slash must not break blocks behind an Arts barrier.
		if (ArtsBarriers.clip(level, owner,
				at.subtract(dir.scale(0.1)), at.add(dir.scale(0.1))) != null) {
			return false;
		}
		// The probe nudges 0.08 blocks forward to land inside the entered block rather than on its
		// boundary.
		BlockPos pos = BlockPos.containing(at.add(dir.scale(0.08)));
		var state = level.getBlockState(pos);
		if (!fragile(state) || state.getCollisionShape(level, pos).isEmpty() || !budget(s)
				|| !ArtsTargets.safeBlock(owner, pos)) {
			return false;
		}
		level.destroyBlock(pos, true, owner);
		spend(s);
		ArtsVisuals.make(level, STYLE).part(GLINT).owner(owner).power(s.mastery, s.tier)
				.at(Vec3.atCenterOf(pos)).vector(dir).duration(GLINT_VISUAL).seed(pos.hashCode() ^ s.age).send();
		// The blade passes on only if the block actually lost its collision. If the break left
		// something solid, the wall hit stands.
		return level.getBlockState(pos).getCollisionShape(level, pos).isEmpty();
	}

	/** Cut any grass along the blade's path on this step. */
	private static void mow(ServerPlayer owner, ArtsShots.Shot s) {
		ServerLevel level = owner.serverLevel();
		Vec3 step = s.vel;
		// Samples run every 0.5 blocks along this tick's travel: a speed of 2 gives n = 4, so 5
		// points.
		int n = (int) Math.ceil(step.length() / 0.5);
		int cut = 0;
		BlockPos last = null;
		for (int i = 0; i <= n && cut < MOW_PER_STEP; i++) {
			Vec3 at = s.pos.add(step.scale(i / (double) n));
			// Probe the cell at the blade and the one just below it.
			for (int k = 0; k < 2 && cut < MOW_PER_STEP; k++) {
				// Each sample probes its own cell and the one 0.6 below. The last-cell check keeps
				// adjacent samples from probing the same cell twice in a row.
				BlockPos pos = BlockPos.containing(at.x, at.y - 0.6 * k, at.z);
				if (pos.equals(last)) {
					continue;
				}
				last = pos;
				if (grass(level.getBlockState(pos)) && budget(s)
						&& ArtsTargets.safeBlock(owner, pos)) {
					level.destroyBlock(pos, true, owner);
					spend(s);
					cut++;
				}
			}
		}
	}

	// ---- Sweep -------------------------------------------------------------

	/**
	 * Sweep around the player: hit and interrupt every enemy in reach other
	 * than the first target, which the blow itself already struck.
	 */
	private static void sweep(ServerPlayer p, Watch w, LivingEntity first, float amount, long now) {
		int hit = 0;
		// Sweep damage follows the blow that triggered it but is capped at SWEEP_MAX_DAMAGE: a 22
		// blow sweeps for 16.
		float dealt = Math.min(amount, SWEEP_MAX_DAMAGE);
		for (LivingEntity e : ArtsTargets.enemies(p, p.position(), SWEEP_RADIUS, SWEEP_LIMIT)) {
			if (e == first
					|| !ArtsTargets.hit(p, SPELL, e, p.position(), dealt, ArtsDamage.BLADE)) {
				continue;
			}
			hit++;
			interrupt(p, w, e, now);
		}
		w.swept = hit;
	}

	/** Break whatever an enemy was winding up, and hold it broken briefly. */
	private static void interrupt(ServerPlayer p, Watch w, LivingEntity e, long now) {
		if (ArtsTargets.boss(e) || !e.isAlive()) {
			return; // bosses are not interrupted
		}
		OmenLinesReading.cancelAtSource(e, "Your attack was broken off.");
		boolean player = e instanceof Player;
		// Players are not stunned by an interrupt and stay severed for only 2 ticks; mobs get
		// INTERRUPT_STUN for both.
		if (!player) {
			ArtsStatus.apply(e,
					ArtsStatus.Kind.STUN, SPELL, p.getUUID(), INTERRUPT_STUN, 0.0);
			w.stunned.put(e.getUUID(), now + INTERRUPT_STUN);
		}
		SEVER.put(e.getUUID(), now + (player ? 2 : INTERRUPT_STUN));
		// Its line has just been broken: the wind-up is spent, not pending.
		for (OmenLinesThread t : List.copyOf(w.threads.values())) {
			if (t.attacker.equals(e.getUUID())) {
				fray(p, w, t);
			}
		}
	}

	// ---- Events ------------------------------------------------------------

	/** Incoming damage: a hit the player slipped is cancelled. */
	private static float incoming(LivingIncomingDamageEvent event, LivingEntity target,
								  @Nullable LivingEntity attacker, boolean spell, float amount) {
		if (WATCH.isEmpty()) {
			return amount;
		}
		boolean[] cancel = {false};
		// The decision runs inside Guard so a failure in judging never cancels the damage.
		Guard.run(FEATURE, () -> cancel[0] = judge(event, target, attacker, amount));
		if (cancel[0]) {
			event.setCanceled(true);
			return 0;
		}
		return amount;
	}

	/** Read one incoming attack against the watch; true when it was slipped. */
	private static boolean judge(LivingIncomingDamageEvent event, LivingEntity target,
								 @Nullable LivingEntity attacker, float amount) {
		DamageSource source = event.getSource();
		long now = target.level().getGameTime();

		// Record a mob's melee blow for the reader.
		if (attacker != null && attacker != target && !(attacker instanceof Player)
				&& ArtsDamage.melee(source)) {
			OmenLinesReading.blow(attacker, now);
		}

		// The caster's own crit-blow: it delivered the marked strike.
		if (attacker instanceof ServerPlayer caster && ArtsDamage.melee(source)) {
			Watch cw = WATCH.get(caster.getUUID());
			// Both the tick and the target must match, so only the blow that raised the crit in
			// the same tick counts as the strike.
			if (cw != null && cw.strikeTick == now
					&& target.getUUID().equals(cw.strikeTarget)) {
				strike(caster, cw, target, amount, now);
			}
		}

		// Only hits on a watching player, by someone else and not by an
		// explosion, can be slipped.
		if (!(target instanceof ServerPlayer p) || attacker == null || attacker == p
				|| source.is(DamageTypeTags.IS_EXPLOSION)) {
			return false;
		}
		Watch w = WATCH.get(p.getUUID());
		if (w == null || w.threads.isEmpty()) {
			return false;
		}
		// Only the attacker's own weapon or spell kinds are matched; any other damage never
		// touches a thread.
		return struck(p, w, source.getDirectEntity(), source.is(DamageTypes.SONIC_BOOM), ArtsDamage.melee(source),
				ArtsDamage.isSpell(source), attacker, now);
	}

	/** Settle a hit on the player against the matching thread: slip or fray. */
	private static boolean struck(ServerPlayer p, Watch w, @Nullable Entity direct,
								  boolean boom, boolean melee, boolean spell,
								  LivingEntity attacker, long now) {
		OmenLinesThread t;
		// The order matters: a projectile is matched by its own id before any attacker-kind
		// lookup, and a sonic boom before fangs and melee.
		if (direct instanceof Projectile shot) {
			t = w.byProjectile(shot.getUUID());
		} else if (boom) {
			t = w.find(attacker.getUUID(), KIND_BOOM);
		} else if (direct instanceof EvokerFangs) {
			t = w.find(attacker.getUUID(), KIND_FANGS);
		} else if (melee) {
			t = w.find(attacker.getUUID(), KIND_MELEE);
		} else if (spell) {
			t = w.find(attacker.getUUID(), KIND_SPELL);
		} else {
			return false;
		}
		if (t == null) {
			return false;
		}
		int mastery = SpellMastery.level(p, SPELL);
		int tier = SpellEvolution.tier(p, SPELL);
		// Only a frozen, dodged thread may slip; a melee blow also has to be
		// close enough to its predicted landing.
		if (t.state == STATE_FROZEN && (t.kind != KIND_MELEE
				|| now >= t.landTick - MELEE_EARLY) && t.dodged(p)) {
			return slip(p, w, t, t.nearest(p), mastery, tier);
		}
		fray(p, w, t);
		return false;
	}

	/** A projectile hitting a player: cancel the impact of a slipped shot. */
	@SubscribeEvent(priority = EventPriority.HIGH)
	public static void impact(ProjectileImpactEvent event) {
		if (WATCH.isEmpty() || !(event.getRayTraceResult() instanceof EntityHitResult hit)
				|| !(hit.getEntity() instanceof ServerPlayer p)) {
			return;
		}
		Projectile shot = event.getProjectile();
		if (shot.level().isClientSide) {
			return; // server side only
		}
		Watch w = WATCH.get(p.getUUID());
		if (w == null) {
			return;
		}
		Guard.run(FEATURE, p, () -> {
			long now = p.serverLevel().getGameTime();
			Long old = PASSED.get(shot.getUUID());
			// A shot already slipped keeps its impacts on players cancelled for 20 ticks, so a
			// piercing or bouncing shot cannot hit after the slip.
			if (old != null && old >= now) {
				event.setCanceled(true);
				return;
			}
			OmenLinesThread t = w.byProjectile(shot.getUUID());
			if (t == null) {
				return;
			}
			if (t.state == STATE_FROZEN && t.dodged(p)) {
				int mastery = SpellMastery.level(p, SPELL);
				int tier = SpellEvolution.tier(p, SPELL);
				if (slip(p, w, t, t.nearest(p), mastery, tier)) {
					event.setCanceled(true);
					PASSED.put(shot.getUUID(), now + 20L);
				}
				return;
			}
			fray(p, w, t);
		});
	}

	/**
	 * A new projectile or fang: cancelled when its owner is severed, otherwise
	 * linked to every watch.
	 */
	@SubscribeEvent(priority = EventPriority.HIGH)
	public static void joined(EntityJoinLevelEvent event) {
		// Entities loaded from disk are skipped, so saved projectiles never count as new shots and
		// are never cancelled.
		if (WATCH.isEmpty() && SEVER.isEmpty() || !(event.getLevel() instanceof ServerLevel level) || event.loadedFromDisk()) {
			return;
		}
		Entity entity = event.getEntity();
		Entity owner;
		if (entity instanceof Projectile shot) {
			owner = shot.getOwner();
		} else if (entity instanceof EvokerFangs fang) {
			owner = fang.getOwner();
		} else {
			return;
		}
		if (!(owner instanceof LivingEntity attacker)) {
			return;
		}
		Guard.run(FEATURE, () -> {
			long now = level.getGameTime();
			Long until = SEVER.get(attacker.getUUID());
			// A severed owner's new projectile or fang is cancelled outright and links to no
			// watch.
			if (until != null && until >= now) {
				event.setCanceled(true);
				return;
			}
			for (Watch w : WATCH.values()) {
				link(w, level, entity, attacker, now);
			}
		});
	}

	/** Link a newly spawned projectile or fang to a watch's threads. */
	private static void link(Watch w, ServerLevel level, Entity entity,
							 LivingEntity attacker, long now) {
		ServerPlayer p = level.getServer().getPlayerList().getPlayer(w.owner);
		// Watches of players who are elsewhere, closed, or who own the projectile themselves never
		// link it.
		if (p == null || p.serverLevel() != level || w.closed || p == attacker) {
			return;
		}
		int mastery = SpellMastery.level(p, SPELL);
		int tier = SpellEvolution.tier(p, SPELL);
		double distance = attacker.distanceTo(p);
		double reach = reach(mastery);
		// Linking allows LINK_SLACK beyond the reach, so a shot from just outside range still
		// joins a line.
		if (distance > reach + LINK_SLACK || !ArtsTargets.enemy(p, attacker)) {
			return;
		}

		if (entity instanceof EvokerFangs fang) {
			OmenLinesThread t = w.find(attacker.getUUID(), KIND_FANGS);
			// Fangs join a winding thread, or one frozen this very tick.
			if (t != null && (t.state != STATE_FROZEN || t.freezeTick == now)) {
				if (t.state == STATE_WINDING) {
					t.state = STATE_FROZEN;
					t.freezeTick = now;
					t.aim = p.position();
					t.stand(p);
				}
				// The fang's warmup is read back from its saved data. The bite is expected at now
				// + warmup + FANG_BITE + 1; a warmup of 6 gives now + 15.
				int warmup = fang.saveWithoutId(new CompoundTag()).getInt("Warmup");
				long bite = now + Math.max(0, warmup) + FANG_BITE + 1L;
				// At most 64 fangs are kept per line. lastBite still advances past the cap.
				if (t.fangs.size() < 64) {
					t.fangs.add(fang.position());
					t.bites.add(bite);
				}
				t.lastBite = Math.max(t.lastBite, bite);
				t.pathDirty = true; return; // drawn out when next stepped
			}
			return;
		}
		if (entity instanceof ShulkerBullet) {
			// Only a shulker targeting this player makes a line.
			if (OmenLinesReading.targetOf(attacker) != p || distance > reach) {
				return;
			}
			if (w.byProjectile(entity.getUUID()) != null || w.threads.size() >= MAX_THREADS) {
				return;
			}
			OmenLinesThread t = new OmenLinesThread(attacker.getUUID(), KIND_SHOT, now);
			t.projectile = entity.getUUID();
			t.anchor = entity.position();
			t.aim = OmenLinesReading.chest(p);
			t.state = STATE_HOMING;
			t.freezeTick = now;
			w.threads.put(t.id, t);
			show(p, t, true, mastery, tier);
			return;
		}

		Vec3 vel = entity.getDeltaMovement();
		if (vel.lengthSqr() < 1e-4) {
			return; // not moving
		}
		// Simulate the flight with vanilla gravity, drag and acceleration.
		double gravity = entity.getGravity(), drag = gravity > 0 ? 0.99 : 1.0, accel = 0;
		if (entity instanceof AbstractHurtingProjectile hurting && !(entity instanceof AbstractWindCharge)) {
			accel = hurting.accelerationPower; drag = 0.95;
		}
		var flight = OmenLinesThread.flight(entity.position(), vel, accel, gravity, drag,
				OmenLinesReading.chest(p), SHOT_BEYOND, SHOT_SIMULATION);
		// Shots whose simulated closest approach passes more than SHOT_AIM from the chest never
		// make or take a line.
		if (flight.closest() > SHOT_AIM) {
			return; // it will miss
		}
		// A winding shot or spell from this attacker becomes this projectile's line.
		OmenLinesThread t = w.winding(attacker.getUUID(), KIND_SHOT);
		if (t == null) {
			t = w.winding(attacker.getUUID(), KIND_SPELL);
		}
		// A projectile from an attacker already winding a shot or spell takes over that thread.
		// Only a fresh line needs the attacker within plain reach and a free slot.
		boolean fresh = t == null;
		if (fresh) {
			// A new line needs the attacker within reach.
			if (distance > reach || w.threads.size() >= MAX_THREADS) {
				return;
			}
			t = new OmenLinesThread(attacker.getUUID(), KIND_SHOT, now);
			w.threads.put(t.id, t);
		}
		t.projectile = entity.getUUID();
		t.anchor = entity.position();
		t.aim = OmenLinesReading.chest(p);
		if (fresh) {
			t.state = STATE_FROZEN;
			t.freezeTick = now;
			t.landTick = now + flight.ticks();
			t.path = flight.path();
			t.stand(p);
			show(p, t, true, mastery, tier);
			sound(p, entity.position(), SoundEvents.AMETHYST_BLOCK_CHIME, 0.6F, 0.6F);
		} else {
			freeze(p, t, flight.path(), now, now + flight.ticks(), mastery, tier);
		}
	}

	/**
	 * A creeper exploding: a player who stood inside its ring and has left it
	 * slips; otherwise the ring frays.
	 */
	@SubscribeEvent
	public static void explosion(ExplosionEvent.Start event) {
		if (WATCH.isEmpty()
				|| !(event.getExplosion().getDirectSourceEntity() instanceof Creeper creeper)) {
			return;
		}
		Guard.run(FEATURE, () -> {
			for (Watch w : WATCH.values()) {
				ServerPlayer p = creeper.level().getServer() == null ? null
						: creeper.level().getServer().getPlayerList().getPlayer(w.owner);
				if (p == null || w.closed) {
					continue;
				}
				OmenLinesThread t = w.find(creeper.getUUID(), KIND_RING);
				if (t == null) {
					continue;
				}
				int mastery = SpellMastery.level(p, SPELL);
				int tier = SpellEvolution.tier(p, SPELL);
				double flat = OmenLinesReading.flat(p.position(), creeper.position());
				// A ring slips only if the player was inside it at some point and now stands
				// beyond the radius plus half their width.
				if (t.inside && flat > t.ringRadius + p.getBbWidth() * 0.5) {
					// Slip out the near edge.
					Vec3 away = p.position().subtract(creeper.position()).multiply(1, 0, 1);
					// When the player stands exactly over the creeper the edge defaults to the +x
					// side.
					away = away.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : away.normalize();
					Vec3 edge = creeper.position().add(away.scale(t.ringRadius));
					slip(p, w, t, new Vec3(edge.x, OmenLinesReading.chest(p).y, edge.z),
							mastery, tier);
					continue;
				}
				fray(p, w, t);
			}
		});
	}

	/**
	 * A hit during the open window on an enemy becomes a critical hit and
	 * marks the strike; the strike itself settles when the blow lands.
	 */
	@SubscribeEvent(priority = EventPriority.LOW)
	public static void critical(CriticalHitEvent event) {
		if (WATCH.isEmpty() || !(event.getEntity() instanceof ServerPlayer p)) {
			return;
		}
		Watch w = WATCH.get(p.getUUID());
		if (w == null || w.openingVisual == null) {
			return;
		}
		Guard.run(FEATURE, p, () -> {
			long now = p.serverLevel().getGameTime();
			// The visual can outlive openingUntil by up to a tick before the tick loop clears it,
			// so the deadline is checked again here.
			if (now > w.openingUntil) {
				return;
			}
			Entity picked = event.getTarget();
			if (!(picked instanceof LivingEntity target) || !ArtsTargets.enemy(p, target)) {
				return;
			}
			int tier = SpellEvolution.tier(p, SPELL);
			// A higher crit multiplier from elsewhere is kept.
			event.setCriticalHit(true); event.setDamageMultiplier(Math.max(event.getDamageMultiplier(), OPENING_CRIT));
			// The window closes at the crit, before the blow lands. The strike itself is settled
			// later from the hurt event by tick and target.
			w.openingUntil = Long.MIN_VALUE; // the window is spent
			ArtsVisuals.finish(w.openingVisual, 4);
			w.openingVisual = null;
			w.strikeTarget = target.getUUID();
			w.strikeTick = now;
			w.strikeSweep = w.sweepArmed && tier >= 2;
			w.last = Map.of("event", "opening_spent", "tick", now,
					"sweep", w.strikeSweep, "target", target.getType().toString());
		});
	}

	/**
	 * The marked strike as it lands: interrupt the target, show the strike,
	 * and sweep if armed.
	 */
	private static void strike(ServerPlayer p, Watch w, LivingEntity target, float amount, long now) {
		boolean sweep = w.strikeSweep;
		// The mark is cleared first so the same impact can never settle twice.
		w.strikeTick = -1L;
		w.strikeSweep = false;
		int mastery = SpellMastery.level(p, SPELL);
		int tier = SpellEvolution.tier(p, SPELL);
		w.strikes++;
		interrupt(p, w, target, now);

		ServerLevel level = p.serverLevel();
		Vec3 chest = OmenLinesReading.chest(target);
		ArtsVisuals.make(level, STYLE).part(STRIKE).owner(p).target(target)
				.power(mastery, tier).at(chest).vector(p.getLookAngle())
				.radius(sweep ? SWEEP_RADIUS : 1.0).duration(STRIKE_VISUAL)
				.seed(target.getId() ^ (int) now).points(List.of(p.position())).send();
		sound(p, chest, SoundEvents.PLAYER_ATTACK_CRIT, 1.2F, 0.85F);
		sound(p, chest, SoundEvents.TRIDENT_HIT, 0.8F, 1.3F);
		if (sweep) {
			w.sweepArmed = false;
			sound(p, p.position(), SoundEvents.PLAYER_ATTACK_SWEEP, 1.4F, 0.7F);
			sound(p, p.position(), SoundEvents.WARDEN_ATTACK_IMPACT, 0.8F, 1.3F);
			sweep(p, w, target, amount, now);
		}
		w.last = Map.of("event", "strike", "tick", now, "sweep", sweep,
				"target", target.getType().toString());
	}

	/**
	 * Evoker prepare sounds: the summon sound marks an evoker as summoning,
	 * the attack sound clears the mark.
	 */
	@SubscribeEvent
	public static void heard(PlayLevelSoundEvent.AtPosition event) {
		if (WATCH.isEmpty() || event.getSound() == null
				|| !(event.getLevel() instanceof ServerLevel level)) {
			return;
		}
		SoundEvent sound = event.getSound().value();
		boolean summon = sound == SoundEvents.EVOKER_PREPARE_SUMMON;
		if (!summon && sound != SoundEvents.EVOKER_PREPARE_ATTACK) {
			return;
		}
		Vec3 at = event.getPosition();
		// Only evokers within a quarter block of the sound's position are marked, which in
		// practice is the one that played it.
		AABB box = new AABB(at, at).inflate(0.25);
		Guard.run(FEATURE, () -> {
			long now = level.getGameTime();
			for (var evoker : level.getEntitiesOfClass(Evoker.class, box)) {
				// The summon mark lasts SUMMON_TICKS; the attack sound clears it with -1.
				OmenLinesReading.summoning(evoker.getUUID(), summon ? now + SUMMON_TICKS : -1L);
			}
		});
	}

	// ---- Cleanup -----------------------------------------------------------

	@SubscribeEvent
	public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
		Guard.always(FEATURE + " (cleanup)", () -> {
			Watch w = WATCH.remove(event.getEntity().getUUID());
			if (w == null) {
				return;
			}
			w.closed = true;
			for (OmenLinesThread t : w.threads.values()) {
				ArtsVisuals.finish(t.id, 6);
			}
			if (w.openingVisual != null) {
				ArtsVisuals.finish(w.openingVisual, 6);
			}
			if (w.presence != null) {
				ArtsVisuals.finish(w.presence, 6);
			}
		});
	}

	@SubscribeEvent
	public static void stopped(ServerStoppedEvent event) {
		Guard.always(FEATURE + " (cleanup)", () -> {
			WATCH.clear();
			SEVER.clear();
			PASSED.clear();
			OmenLinesReading.clear();
		});
	}

	// ---- Visuals + sound ---------------------------------------------------

	/**
	 * Send a thread's visual: anchor, aim, then its path. The first sighting
	 * creates it; later calls update it by id.
	 */
	private static void show(ServerPlayer p, OmenLinesThread t, boolean first, int mastery, int tier) {
		ServerLevel level = p.serverLevel();
		boolean ring = t.kind == KIND_RING;
		List<Vec3> points = new ArrayList<>(2 + t.path.size());
		points.add(t.anchor);
		points.add(t.aim);
		points.addAll(t.path);

		ArtsVisuals.Spec spec = ArtsVisuals.make(level, STYLE).id(t.id)
				.part(ring ? RING : THREAD).owner(t.attacker).target(p)
				.power(mastery, tier).at(ring ? t.anchor : p.position())
				.vector(new Vec3(t.state, t.kind, t.freezeTick < 0 ? 0
						: Math.clamp(t.freezeTick - t.born, 0, 900)))
				.radius(ring ? t.ringRadius : Math.clamp(t.landTick < 0 ? 0 : t.landTick - t.born, 0, 500))
				.born(t.born).duration(THREAD_VISUAL_TICKS).seed(t.seed).points(points);
		if (first) {
			spec.live();
		} else {
			ArtsVisuals.update(spec.phase(1).build(), level);
		}
	}

	private static void sound(ServerPlayer p, Vec3 at, SoundEvent sound, float volume, float pitch) {
		ArtsTargets.sound(p.serverLevel(), at, sound, volume, pitch);
	}

	// ---- Debug snapshot ----------------------------------------------------

	public static Map<String, Object> debug(ServerPlayer p) {
		var out = new java.util.LinkedHashMap<String, Object>();
		Watch w = WATCH.get(p.getUUID());
		int mastery = SpellMastery.level(p, SPELL);
		int tier = SpellEvolution.tier(p, SPELL);
		out.put("active", active(p));
		out.put("mastery", mastery);
		out.put("tier", tier);
		out.put("reach", reach(mastery));
		out.put("freezeLead", freezeLead(mastery));
		out.put("slipCost", slipCost(mastery));
		out.put("openingTicks", openingTicks(mastery));
		if (w == null)
			return out;
		long now = p.serverLevel().getGameTime();
		List<java.util.Map<String, Object>> threads = new ArrayList<>();
		for (OmenLinesThread t : w.threads.values()) {
			var row = new java.util.LinkedHashMap<String, Object>();
			row.put("kind", t.kind);
			row.put("state", t.state);
			row.put("age", now - t.born);
			row.put("land", t.landTick < 0 ? -1L : t.landTick - now);
			// Off is only meaningful with a path of two or more points; otherwise -1 is reported.
			row.put("off", t.path.size() < 2 ? -1.0 : Math.round(t.off(p) * 100.0) / 100.0);
			row.put("attacker", t.attacker.toString());
			if (t.spell != null)
				row.put("spell", t.spell);
			threads.add(row);
		}
		out.put("threads", threads);
		out.put("opening", w.openingVisual == null ? 0L : Math.max(0L, w.openingUntil - now));
		out.put("sweepArmed", w.sweepArmed);
		out.put("sweepMax", SWEEP_MAX_DAMAGE);
		out.put("slips", w.slips);
		out.put("cuts", w.cuts);
		out.put("frays", w.frays);
		out.put("strikes", w.strikes);
		out.put("swept", w.swept);
		out.put("hushed", w.hushed.size());
		out.put("severed", SEVER.size());
		out.put("rhythms", OmenLinesReading.remembered());
		out.put("last", w.last);
		return out;
	}
}
