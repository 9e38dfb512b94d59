/*
 * Runs a toggled aura that slows, pressures and gradually grounds weaker enemies around its
 * holder, and answers attacks on the holder's allies nearby. Enabling builds a per-player Reign in
 * REIGNS and an aura visual. The per-tick hook calls press, which tracks each nearby enemy as a
 * Weight and applies its modifiers. The second hook charges upkeep, re-reads mastery and tier,
 * re-judges every Weight and keeps visuals alive. A damage listener routes hits through answer for
 * melee misses, exposure bonuses and spikes, and the static maps it shares are emptied when the
 * server stops.
 */
package dev.arcana.magic.arts.emperor;

import dev.arcana.ability.server.ManaPool;
import dev.arcana.magic.arts.Art;
import dev.arcana.magic.arts.ArtsDamage;
import dev.arcana.magic.arts.ArtsStatus;
import dev.arcana.magic.arts.ArtsTargets;
import dev.arcana.magic.arts.ArtsVisuals;
import dev.arcana.magic.data.MagicCatalog;
import dev.arcana.magic.data.MobExistence;
import dev.arcana.magic.nimbus.NimbusCall;
import dev.arcana.magic.server.EpOutput;
import dev.arcana.magic.server.MagicServer;
import dev.arcana.magic.server.PassiveHooks;
import dev.arcana.magic.server.SpellEvolution;
import dev.arcana.magic.server.SpellMastery;
import dev.arcana.magic.server.WindFlight;
import dev.arcana.magic.shield.ProtectionShields;
import dev.arcana.text.ArcanaText;
import dev.arcana.util.Guard;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.FlyingMob;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.navigation.FlyingPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.ambient.Bat;
import net.minecraft.world.entity.animal.FlyingAnimal;
import net.minecraft.world.entity.monster.Blaze;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.monster.Vex;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "arcana")
public final class MonarchsPressure {
	/**
	 * Spell id, looked up for mastery and tier, and tagged on stuns this art applies.
	 */
	public static final String SPELL = "arcana:monarchs_pressure";
	public static final int STYLE = 310;

	/**
	 * Part indices passed to ArtsVisuals so the aura, the per-target weight marks and the spike
	 * flashes are told apart.
	 */
	public static final int AURA = 0;
	public static final int WEIGHT = 1;
	public static final int SPIKE = 2;

	/**
	 * Scaled by a target's intensity k, this gives both the speed reduction and the per-hit falter
	 * build-up; k 0.4 gives 0.18.
	 */
	public static final double SLOW = 0.45;
	/**
	 * Lowest share intensity keeps however close a target's ratio is to 1.
	 */
	public static final double FLOOR = 0.25;
	/**
	 * Non-boss enemy mobs below this ratio count as weak, which lets them hesitate and drop
	 * targets.
	 */
	public static final double HESITATE_SHARE = 0.50;
	public static final double HESITATE_EDGE = 0.70;
	public static final double DROP_CHANCE = 0.30;
	public static final double SPIKE_SHARE = 0.50;
	/**
	 * Added as a multiplier on hits against an exposed attacker: 10 damage becomes 13.
	 */
	public static final double EXPOSED_BONUS = 0.30;

	/**
	 * Thresholds on a Weight's inside count, in press calls, for grounding stages 1, 2 and 3.
	 */
	public static final int SPRINT_TICKS = 40;
	public static final int JUMP_TICKS = 80;
	public static final int FLIGHT_TICKS = 120;
	public static final int STUN_TICKS = 20;
	public static final int EXPOSED_TICKS = 80;
	/**
	 * Minimum game ticks between two spikes on the same attacker; prune also drops older SPIKED
	 * entries.
	 */
	public static final int SPIKE_GAP = 40;
	public static final int SLAM_TICKS = 30;

	/**
	 * Extra scan margin past the radius, so entities held up to one block beyond it are still
	 * found.
	 */
	static final double EDGE = 1.0;
	// Cancels the sprint speed bonus on players kept from sprinting.
	static final double SPRINT_UNDO = -0.23076923076923075;

	/**
	 * Cap on live weight visuals per reign; targets past the cap are still pressed but get no
	 * mark.
	 */
	static final int WEIGHTS = 16;
	/**
	 * Enemy scan period in holder ticks; in between, press reuses the cached near list.
	 */
	static final int REFRESH = 5;
	/**
	 * Lifetime given to new visuals, and the headroom extend adds past the current tick.
	 */
	static final int KEEP = 100;

	private static final String FEATURE = "Monarchs Pressure";
	private static final String GROUNDED = "arcana.monarchs_pressure.grounded";
	private MonarchsPressure() {
	}

	/**
	 * Mastery 4 gives a 10 block radius.
	 */
	public static double radius(int mastery) {
		return 8.0 + 0.5 * mastery;
	}

	/**
	 * Mastery 5 gives 0.80.
	 */
	public static double strength(int mastery) {
		return 0.60 + 0.04 * mastery;
	}

	/**
	 * Raises the existence value 10% per mastery level; 400 at mastery 5 gives 600.
	 */
	public static double reach(double existence, int mastery) {
		return existence * (1.0 + 0.10 * mastery);
	}

	/**
	 * Weaker targets are pressed harder: ratio 0.5 at mastery 5 gives 0.5 × 0.8 = 0.4, ratio 0.9
	 * is held at the floor for 0.25 × 0.8 = 0.2, and bosses take a third.
	 */
	public static double intensity(double ratio, int mastery, boolean boss) {
		double k = Math.clamp(1.0 - ratio, FLOOR, 1.0) * strength(mastery);
		return boss ? k / 3.0 : k;
	}

	/**
	 * Per-holder state, created on enable and removed by end; the counters and last feed only
	 * debug.
	 */
	static final class Reign {
		ServerLevel level;
		UUID aura;
		int mastery;
		int tier;
		double radius;
		double magicule;
		double reach;
		Vec3 at = Vec3.ZERO;
		/**
		 * Keyed by entity id; each entry's modifiers must be removed with lift before it leaves
		 * the map.
		 */
		final Map<Integer, Weight> pressed = new HashMap<>();
		/**
		 * Ids found in range during the current press call, cleared at its start.
		 */
		final Set<Integer> seen = new HashSet<>();
		List<LivingEntity> near = List.of();
		/**
		 * Mastery and tier the aura visual last showed, so show only rebuilds it when they change.
		 */
		int shownMastery = -1;
		int shownTier = -1;
		int weights;

		/**
		 * Modifier ids include the owner's UUID, so two holders pressing one entity keep separate
		 * modifiers and lift removes only this holder's.
		 */
		final ResourceLocation speedId;
		final ResourceLocation attackId;
		final ResourceLocation jumpId;
		final ResourceLocation flyId;
		final ResourceLocation sprintId;

		int hesitations;
		int dropped;
		int faltered;
		int spikes;
		int pushedThrough;
		int grounded;
		int flightsEnded;
		Map<String, Object> last = Map.of();

		Reign(UUID owner) {
			String key = owner.toString();
			this.speedId = id("speed/" + key);
			this.attackId = id("attack/" + key);
			this.jumpId = id("jump/" + key);
			this.flyId = id("fly/" + key);
			this.sprintId = id("sprint/" + key);
		}

		private static ResourceLocation id(String path) {
			return ResourceLocation.fromNamespaceAndPath("arcana", "monarchs_pressure/" + path);
		}
	}

	/**
	 * Per-entity pressure state under one reign; flags record which modifiers are applied so each
	 * is set or removed once per change.
	 */
	static final class Weight {
		final LivingEntity e;
		double ratio;
		double k;
		boolean boss;
		boolean affected;
		boolean weak;
		/**
		 * Counts press calls in which the entity was in range; it drives the grounding stage and
		 * is never reset while the entry lives.
		 */
		int inside;
		Vec3 at;
		@Nullable
		UUID visual;

		double shownK = -1.0;
		double slowShown;
		int shownStage = -1;
		boolean jumpOff;
		boolean flightOff;
		boolean sprintOff;
		boolean held;
		/**
		 * Starts far in the past so a fresh Weight never counts as having sprinted within the last
		 * 10 ticks.
		 */
		long sprintSeen = -100;

		/**
		 * Falter build-up from melee hits; a hit is cancelled each time it reaches 1.
		 */
		double falter;

		Weight(LivingEntity e) {
			this.e = e;
			this.at = e.position();
		}
	}

	/**
	 * Marks an attacker as exposed to the holder's allies until the given game tick in that level.
	 */
	record Exposure(UUID holder, ServerLevel level, long until) {
	}

	private static final Map<UUID, Reign> REIGNS = new HashMap<>();
	private static final Map<UUID, Exposure> EXPOSED = new HashMap<>();
	/**
	 * Game tick of the last spike per attacker UUID, shared by every reign.
	 */
	private static final Map<UUID, Long> SPIKED = new HashMap<>();

	public static final Art ART = Art.toggle(SPELL, STYLE, new PassiveHooks() {
		@Override
		public void changedDimension(ServerPlayer p) {
			Reign reign = REIGNS.get(p.getUUID());
			if (reign != null && reign.level != p.level()) rehome(p, reign);
		}

		@Override
		public void enable(ServerPlayer p, MagicCatalog.Spell spell) {
			// Ends any earlier reign first so its modifiers and visuals are not left behind when
			// the map entry is replaced.
			end(p, 6);
			Reign reign = new Reign(p.getUUID());
			reign.level = p.serverLevel();
			reign.at = p.position();
			// Stats must be read before aura, which sizes the visual from reign.radius.
			refresh(p, reign);
			reign.aura = aura(p, reign);
			REIGNS.put(p.getUUID(), reign);

			ArtsTargets.sound(p, p.position(), SoundEvents.RESPAWN_ANCHOR_CHARGE, 1.2f, 0.5f);
			ArtsTargets.sound(p, p.position(), SoundEvents.WARDEN_HEARTBEAT, 1.6f, 0.55f);
			ArtsTargets.sound(p, p.position(), SoundEvents.BEACON_ACTIVATE, 0.8f, 0.45f);
		}

		@Override
		public boolean tick(ServerPlayer p) {
			if (Guard.off(FEATURE)) return false;
			Reign reign = REIGNS.get(p.getUUID());
			// A holder with no reign just keeps the passive running.
			if (reign == null) return true;
			if (reign.level != p.serverLevel()) rehome(p, reign);
			reign.at = p.position();
			press(p, reign);
			return true;
		}

		@Override
		public boolean second(ServerPlayer p, MagicCatalog.Spell spell) {
			// Failing to pay upkeep returns false before any state changes.
			if (!ManaPool.spend(p, SpellEvolution.upkeep(p, spell))) return false;
			Reign reign = REIGNS.get(p.getUUID());
			if (reign == null) return true;

			// Re-reads mastery, tier and capacity, then re-judges each target, since its ratio
			// depends on them.
			refresh(p, reign);
			for (Weight w : reign.pressed.values()) {
				judge(reign, w);
				if (!w.affected) {
					// Targets no longer affected lose their modifiers and visual but stay in
					// pressed until they leave range, and press skips weigh for them.
					lift(reign, w, 12);
					continue;
				}
				if (w.weak) loseInterest(p, reign, w);
			}
			show(p, reign);
			extend(p.serverLevel(), reign.aura);
			for (Weight w : reign.pressed.values()) extend(p.serverLevel(), w.visual);
			prune(p.serverLevel().getGameTime());
			return true;
		}

		@Override
		public void disable(ServerPlayer p, boolean recoil, boolean quiet) {
			// Quiet ends fade faster; weight visuals are capped at 16 ticks of fade in end.
			end(p, quiet ? 8 : 30);
			if (!quiet) {
				ArtsTargets.sound(p, p.position(), SoundEvents.BEACON_DEACTIVATE, 0.9f, 0.5f);
				ArtsTargets.sound(p, p.position(), SoundEvents.RESPAWN_ANCHOR_DEPLETE.value(), 0.7f, 0.6f);
			}
		}

		@Override
		public Component releasedText(MagicCatalog.Spell spell, boolean recoil) {
			return ArcanaText.tr("arcana.monarchs_pressure.released");
		}
	});

	static {
		// Registers incoming so every damage event passes through this art.
		ArtsStatus.listen(MonarchsPressure::incoming);
	}

	public static boolean active(LivingEntity e) {
		return e != null && REIGNS.containsKey(e.getUUID());
	}

	private static void refresh(ServerPlayer p, Reign reign) {
		reign.mastery = SpellMastery.level(p, SPELL);
		reign.tier = SpellEvolution.tier(p, SPELL);
		reign.radius = radius(reign.mastery);
		reign.magicule = ManaPool.maximum(p);
		// Non-player targets are compared against this reach, players against magicule.
		reign.reach = reach(EpOutput.shown(p), reign.mastery);
	}

	private static UUID aura(ServerPlayer p, Reign reign) {
		ArtsVisuals.Effect e = ArtsVisuals.make(p.serverLevel(), STYLE).owner(p)
				.target(p).part(AURA).power(reign.mastery, reign.tier).at(p.position())
				.radius(reign.radius).duration(KEEP).live();
		// Recorded so the next show call does not rebuild an aura that already matches.
		reign.shownMastery = reign.mastery;
		reign.shownTier = reign.tier;
		return e.id();
	}

	private static void show(ServerPlayer p, Reign reign) {
		// Nothing to do unless mastery or tier changed since the aura was drawn.
		if (reign.mastery == reign.shownMastery && reign.tier == reign.shownTier) return;
		ArtsVisuals.Effect e = ArtsVisuals.current(reign.aura);
		if (e == null) return;
		ArtsVisuals.update(new ArtsVisuals.Effect(e.dimension(), e.id(), e.owner(), e.target(),
				e.style(), e.part(), 1, reign.mastery, reign.tier, p.position(), e.vector(),
				reign.radius, e.born(), e.duration(), e.seed(), e.points()), p.serverLevel());
		reign.shownMastery = reign.mastery;
		reign.shownTier = reign.tier;
	}

	// Keeps a live visual from expiring; very old ones get a recent birth tick so the duration stays small.
	private static void extend(ServerLevel level, @Nullable UUID id) {
		if (id == null) return;
		ArtsVisuals.Effect e = ArtsVisuals.current(id);
		if (e == null) return;
		long now = level.getGameTime();
		// Only renews once 50 or fewer ticks remain: born 1000, duration 100, now 1060 leaves 40,
		// so the duration becomes 160 and the visual ends at 1160.
		if (e.born() + e.duration() - now > 50) return;
		// Past 60 000 ticks of age, birth moves to now − 400 and the duration becomes 500.
		long born = now - e.born() > 60_000 ? now - 400 : e.born();
		ArtsVisuals.update(e.with(e.phase(), e.origin(), e.vector(), born,
				(int) (now - born) + KEEP, e.points()), level);
	}

	private static void prune(long now) {
		EXPOSED.values().removeIf(x -> x.until() <= now);
		// Spike cooldown only checks entries younger than SPIKE_GAP, so dropping older ones
		// changes nothing.
		SPIKED.values().removeIf(t -> t < now - SPIKE_GAP);
	}

	private static void rehome(ServerPlayer p, Reign reign) {
		// Entities from the old level must be released before the map is cleared, or their
		// modifiers would stay.
		for (Weight w : reign.pressed.values()) lift(reign, w, 8);
		reign.pressed.clear();
		reign.near = List.of();
		ArtsVisuals.finish(reign.aura, reign.at, 8);
		reign.level = p.serverLevel();
		reign.at = p.position();
		reign.aura = aura(p, reign);
	}

	private static void end(ServerPlayer p, int fade) {
		// Removed first, so active returns false and spike stops using this reign before cleanup.
		Reign reign = REIGNS.remove(p.getUUID());
		if (reign == null) return;
		for (Weight w : reign.pressed.values()) lift(reign, w, Math.min(fade, 16));
		reign.pressed.clear();
		// In another level the aura ends at the holder's last known position in its own level.
		Vec3 at = p.serverLevel() == reign.level ? p.position() : reign.at;
		ArtsVisuals.finish(reign.aura, at, fade);
	}

	private static void press(ServerPlayer p, Reign reign) {
		ServerLevel level = p.serverLevel();
		long now = level.getGameTime();
		double r = reign.radius;

		// The scan reaches r + 2, which covers the r + 1 hold for already pressed targets.
		if (p.tickCount % REFRESH == 0) {
			Vec3 from = p.getBoundingBox().getCenter();
			reign.near = ArtsTargets.enemies(p, p.position(), r + EDGE + 1, 48).stream()
					.filter(e -> !ProtectionShields.shelters(e, from, p)).toList();
		}
		// seen is rebuilt every call, so any entry missing from it at the end is released.
		reign.seen.clear();

		for (LivingEntity e : reign.near) {
			// The cached list can hold entities that died, were removed or changed level since the
			// scan.
			if (!e.isAlive() || e.isRemoved() || e.level() != level) continue;
			if (!ArtsTargets.enemy(p, e)) continue;
			double d = e.distanceTo(p);
			Weight w = reign.pressed.get(e.getId());
			// Already pressed entities keep the hold a little past the radius.
			if (d > r && (w == null || d > r + 1.0)) continue;

			// A new target is judged once here; after that only the second hook re-judges it.
			if (w == null) {
				w = new Weight(e);
				judge(reign, w);
				reign.pressed.put(e.getId(), w);
			}
			reign.seen.add(e.getId());
			w.inside++;
			w.at = e.position();
			if (w.affected) weigh(p, reign, w, now);
		}

		// Releases entries not found in range this call or no longer alive.
		Iterator<Weight> it = reign.pressed.values().iterator();
		while (it.hasNext()) {
			Weight w = it.next();
			if (reign.seen.contains(w.e.getId()) && w.e.isAlive()) continue;
			lift(reign, w, 12);
			it.remove();
		}
	}

	private static double ratio(Reign reign, LivingEntity e) {
		// Dividing by at least 1 keeps a zero capacity from dividing by zero; a mob with 300 EP
		// against reach 500 gets 0.6.
		if (e instanceof ServerPlayer other)
			return ManaPool.maximum(other) / Math.max(1.0, reign.magicule);
		return MobExistence.INSTANCE.ep(e) / Math.max(1.0, reign.reach);
	}

	private static void judge(Reign reign, Weight w) {
		w.boss = ArtsTargets.boss(w.e);
		w.ratio = ratio(reign, w.e);
		// Bosses are always affected whatever their ratio; others only below 1.
		w.affected = w.boss || w.ratio < 1.0;
		// Ratio 0.6 is affected but not weak; 0.4 is weak if the entity is both an Enemy and a
		// Mob.
		w.weak = w.affected && !w.boss && w.ratio < HESITATE_SHARE
				&& w.e instanceof Enemy && w.e instanceof Mob;
		// Unaffected targets get k 0, which makes weigh's slow zero.
		w.k = w.affected ? intensity(w.ratio, reign.mastery, w.boss) : 0.0;
	}

	private static void weigh(ServerPlayer p, Reign reign, Weight w, long now) {
		LivingEntity e = w.e;
		double slow = SLOW * w.k;
		// Reapplies only when the slow moved by more than 0.004, so modifiers are not re-sent
		// every tick.
		if (Math.abs(slow - w.slowShown) > 0.004) {
			modifier(e, Attributes.MOVEMENT_SPEED, reign.speedId, -slow);
			modifier(e, Attributes.ATTACK_SPEED, reign.attackId, -slow);
			w.slowShown = slow;
		}
		if (w.weak) hesitate(p, reign, w);
		ground(reign, w, now);
		mark(p, reign, w);
	}

	private static void modifier(LivingEntity e, Holder<Attribute> attribute, ResourceLocation id, double amount) {
		AttributeInstance instance = e.getAttribute(attribute);
		if (instance == null) return;
		// Zero removes the modifier. Otherwise ADD_MULTIPLIED_TOTAL scales the final value by 1 +
		// amount, so −0.18 leaves 82% and −1.0 leaves nothing.
		if (amount == 0) instance.removeModifier(id);
		else instance.addOrUpdateTransientModifier(new AttributeModifier(id, amount, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
	}

	private static void lift(Reign reign, Weight w, int fade) {
		LivingEntity e = w.e;
		// All five of this holder's modifiers are removed whatever the flags say, so a partial
		// state cannot linger.
		modifier(e, Attributes.MOVEMENT_SPEED, reign.speedId, 0);
		modifier(e, Attributes.ATTACK_SPEED, reign.attackId, 0);
		modifier(e, Attributes.JUMP_STRENGTH, reign.jumpId, 0);
		modifier(e, Attributes.FLYING_SPEED, reign.flyId, 0);
		modifier(e, Attributes.MOVEMENT_SPEED, reign.sprintId, 0);

		w.slowShown = 0;
		w.held = false;
		w.sprintOff = false;
		w.flightOff = false;
		w.jumpOff = false;
		// Reset so the next mark after re-entry draws afresh.
		w.shownK = -1.0;
		w.shownStage = -1;
		if (w.visual != null) {
			ArtsVisuals.finish(w.visual, w.at, fade);
			w.visual = null;
			// Only decremented when a visual existed, matching the increment in mark.
			reign.weights--;
		}
	}

	private static void mark(ServerPlayer p, Reign reign, Weight w) {
		int stage = stage(reign, w);
		ServerLevel level = p.serverLevel();
		if (w.visual == null) {
			// At the cap no visual is made and shownK and shownStage stay unchanged.
			if (reign.weights >= WEIGHTS) return;
			w.visual = ArtsVisuals.make(level, STYLE).part(WEIGHT).owner(p).target(w.e)
					.power(reign.mastery, reign.tier).at(w.e.position())
					.vector(new Vec3(w.k, stage, 0)).radius(1.0).duration(KEEP).live().id();
			reign.weights++;
		} else {
			// Updates only on a change of k above 0.03 or a new stage.
			if (!(Math.abs(w.k - w.shownK) > 0.03) && stage == w.shownStage) return;
			ArtsVisuals.Effect current = ArtsVisuals.current(w.visual);
			if (current != null) ArtsVisuals.update(current.with(WEIGHT, w.e.position(),
					new Vec3(w.k, stage, 0), current.born(), current.duration(), current.points()), level);
		}
		w.shownK = w.k;
		w.shownStage = stage;
	}

	// Weak mobs inside the inner edge are stopped and nudged outward when they move toward the holder.
	private static void hesitate(ServerPlayer p, Reign reign, Weight w) {
		if (!(w.e instanceof Mob mob)) return;
		double edge = HESITATE_EDGE * reign.radius;
		// Uses horizontal distance only, so height differences don't affect the inner edge.
		double dx = mob.getX() - p.getX(), dz = mob.getZ() - p.getZ();
		double d = Math.sqrt(dx * dx + dz * dz);
		if (d >= edge) {
			w.held = false;
			return;
		}
		// A mob right on the holder gets a direction from its id, keeping the push finite and the
		// same across ticks.
		if (d < 0.001) {
			dx = Math.cos(mob.getId());
			dz = Math.sin(mob.getId());
			d = 1.0;
		}
		Vec3 vel = mob.getDeltaMovement();
		// Velocity toward the holder above 0.003 per tick counts as pressing in.
		boolean pressing = -(vel.x * dx + vel.z * dz) / d > 0.003;
		PathNavigation nav = mob.getNavigation();
		BlockPos goal = nav.getTargetPos();
		// A still mob also counts if its path goal is nearer the holder than it is.
		if (!pressing && nav.isInProgress() && goal != null) {
			double gx = goal.getX() + 0.5 - p.getX(), gz = goal.getZ() + 0.5 - p.getZ();
			pressing = gx * gx + gz * gz < d * d;
		}
		if (!pressing) return;

		nav.stop();
		// Pushes 0.03 at the inner edge up to 0.08 at the centre; with radius 10 the edge is 7,
		// and at 3.5 blocks the push is 0.055.
		double push = 0.03 + 0.05 * (1.0 - d / edge);
		mob.push(dx / d * push, 0, dz / d * push);
		// Counts one hesitation per approach; held clears only when the mob is back at or past the
		// edge.
		if (!w.held) {
			w.held = true;
			reign.hesitations++;
		}
	}

	private static void loseInterest(ServerPlayer p, Reign reign, Weight w) {
		if (!(w.e instanceof Mob mob)) return;
		// Only targets that are allies of the holder may be dropped.
		if (mob.getTarget() == null || !ArtsTargets.ally(p, mob.getTarget())) return;
		// Each second-hook call gives a 30% chance.
		if (p.getRandom().nextDouble() >= DROP_CHANCE) return;
		mob.setTarget(null);
		reign.dropped++;
	}

	static int stage(Reign reign, Weight w) {
		// Grounding needs tier 1 or more and never applies to bosses or unaffected targets.
		if (reign.tier < 1 || w.boss || !w.affected) return 0;
		return w.inside >= FLIGHT_TICKS ? 3
				: w.inside >= JUMP_TICKS ? 2
				: w.inside >= SPRINT_TICKS ? 1
				: 0;
	}

	private static void ground(Reign reign, Weight w, long now) {
		LivingEntity e = w.e;
		int stage = stage(reign, w);

		boolean undo = false;
		if (stage >= 1) {
			if (e.isSprinting()) {
				w.sprintSeen = now;
				e.setSprinting(false);
			}
			// Players keep speed from their sprint, so for 10 ticks after sprint is seen the undo
			// modifier cancels it.
			undo = e instanceof Player && now - w.sprintSeen < 10;
		}
		if (undo != w.sprintOff) {
			modifier(e, Attributes.MOVEMENT_SPEED, reign.sprintId, undo ? SPRINT_UNDO : 0);
			w.sprintOff = undo;
		}

		boolean jump = stage >= 2;
		if (jump != w.jumpOff) {
			// −1.0 with ADD_MULTIPLIED_TOTAL takes jump strength to zero.
			modifier(e, Attributes.JUMP_STRENGTH, reign.jumpId, jump ? -1.0 : 0);
			w.jumpOff = jump;
		}

		boolean flight = stage >= 3;
		if (flight != w.flightOff) {
			modifier(e, Attributes.FLYING_SPEED, reign.flyId, flight ? -1.0 : 0);
			w.flightOff = flight;
			// Counted once per change into stage 3, not every tick.
			if (flight) reign.grounded++;
		}
		if (!flight) return;

		if (e instanceof ServerPlayer sp) {
			land(reign, sp);
		} else if (flier(e) && !e.onGround() && !e.isInWater() && !e.isPassenger()
				&& e.getDeltaMovement().y > -0.6) {
			e.setDeltaMovement(e.getDeltaMovement().add(0, -0.05, 0));
		}
	}

	static boolean flier(LivingEntity e) {
		return e instanceof FlyingMob || e instanceof FlyingAnimal || e instanceof Bat || e instanceof Vex
				|| e instanceof Blaze || e.getAttribute(Attributes.FLYING_SPEED) != null
				|| e instanceof Mob mob && mob.getNavigation() instanceof FlyingPathNavigation;
	}

	private static void land(Reign reign, ServerPlayer p) {
		if (p.isFallFlying()) {
			p.stopFallFlying();
			reign.flightsEnded++;
		}
		// Creative and spectator players keep ability flight.
		if (p.getAbilities().flying && !p.isCreative() && !p.isSpectator()) {
			p.getAbilities().flying = false;
			p.onUpdateAbilities();
			reign.flightsEnded++;
		}

		String flight = WindFlight.activeSpell(p);
		if (flight != null) {
			MagicServer.INSTANCE.endPassiveWith(p, flight, false, ArcanaText.tr(GROUNDED));
			reign.flightsEnded++;
		}

		if (MagicServer.INSTANCE.profile(p).passives.contains("arcana:air_walk")) {
			MagicServer.INSTANCE.endPassiveWith(p, "arcana:air_walk", false, ArcanaText.tr(GROUNDED));
			reign.flightsEnded++;
		}

		// Each flight mode ended adds one to flightsEnded, so one call can add several.
		if (NimbusCall.ground(p, ArcanaText.tr(GROUNDED))) reign.flightsEnded++;
	}

	private static float incoming(LivingIncomingDamageEvent event, LivingEntity target, @Nullable LivingEntity attacker,
			boolean spell, float amount) {
		// Self-damage and attacker-less damage pass untouched.
		if (attacker == null || attacker == target) return amount;
		// Skips the work when no reign is active and nobody is exposed.
		if (REIGNS.isEmpty() && EXPOSED.isEmpty()) return amount;
		// left starts at amount, so amount is returned as is unless answer sets a new value.
		float[] left = {amount};
		Guard.run(FEATURE, () -> left[0] = answer(event, target, attacker, left[0]));
		return left[0];
	}

	private static float answer(LivingIncomingDamageEvent event, LivingEntity target, LivingEntity attacker,
			float amount) {
		// Thorns damage only gets the exposure bonus, so reflected damage never falters or spikes.
		if (event.getSource().is(DamageTypes.THORNS))
			return exposed(target, attacker, amount);

		// Mobs without an attack speed attribute build up a chance to miss their melee hit instead.
		if (!(attacker instanceof Player) && attacker.getAttribute(Attributes.ATTACK_SPEED) == null
				&& ArtsDamage.melee(event.getSource())) {
			for (Reign reign : REIGNS.values()) {
				Weight w = reign.pressed.get(attacker.getId());
				if (w == null || w.e != attacker || !w.affected) continue;
				// With k 0.4 each melee hit adds 0.18; the sixth reaches 1.08, is cancelled, and
				// 0.08 carries over.
				w.falter += SLOW * w.k;
				if (w.falter >= 1.0) {
					w.falter -= 1.0;
					reign.faltered++;
					// A cancelled hit skips both exposure and spike.
					return 0;
				}
				// Only the first reign pressing the attacker counts toward falter.
				break;
			}
		}
		return spike(target, attacker, exposed(target, attacker, amount));
	}

	private static float exposed(LivingEntity target, LivingEntity attacker, float amount) {
		if (EXPOSED.isEmpty()) return amount;
		Exposure x = EXPOSED.get(target.getUUID());
		if (x == null) return amount;
		// Stale or cross-level entries are removed here instead of waiting for prune.
		if (x.level() != target.level() || x.until() <= x.level().getGameTime()) {
			EXPOSED.remove(target.getUUID());
			return amount;
		}
		ServerPlayer holder = x.level().getServer().getPlayerList().getPlayer(x.holder());
		// The bonus applies only when the attacker is an ally of the holder who caused the
		// exposure.
		if (holder == null || !ArtsTargets.ally(holder, attacker)) return amount;

		Reign reign = REIGNS.get(x.holder());
		if (reign != null) reign.last = Map.of(
				"kind", "exposed hit",
				"bonus", EXPOSED_BONUS,
				"tick", x.level().getGameTime());
		return amount * (1.0f + (float) EXPOSED_BONUS);
	}

	private static float spike(LivingEntity victim, LivingEntity attacker, float amount) {
		if (REIGNS.isEmpty()) return amount;

		for (Map.Entry<UUID, Reign> entry : REIGNS.entrySet()) {
			Reign reign = entry.getValue();
			// Spikes need tier 2 or more.
			if (reign.tier < 2) continue;
			if (reign.level != victim.level() || attacker.level() != reign.level) continue;
			ServerPlayer holder = reign.level.getServer().getPlayerList().getPlayer(entry.getKey());
			if (holder == null || !holder.isAlive() || holder.serverLevel() != reign.level) continue;

			double reach = reign.radius * reign.radius;
			// Both victim and attacker must be within the holder's radius.
			if (victim.distanceToSqr(holder) > reach || attacker.distanceToSqr(holder) > reach) continue;
			if (!ArtsTargets.ally(holder, victim) || !ArtsTargets.enemy(holder, attacker)) continue;
			if (ProtectionShields.shelters(attacker, holder.getBoundingBox().getCenter(), holder)) continue;

			long now = reign.level.getGameTime();
			Long last = SPIKED.get(attacker.getUUID());
			// A recent spike on this attacker from any reign ends the search with the damage
			// unchanged.
			if (last != null && now - last < SPIKE_GAP) return amount;
			SPIKED.put(attacker.getUUID(), now);

			Weight w = reign.pressed.get(attacker.getId());
			boolean boss = ArtsTargets.boss(attacker);
			// Uses the cached ratio when the attacker is pressed here, otherwise computes it
			// fresh.
			double ratio = w != null && w.e == attacker ? w.ratio : ratio(reign, attacker);
			boolean weaker = !boss && ratio < 1.0;

			reign.spikes++;
			// Weaker attackers are stunned and their hit halved; others are exposed for
			// EXPOSED_TICKS and the hit goes through.
			if (weaker) {
				ArtsStatus.apply(attacker, ArtsStatus.Kind.STUN, SPELL, holder.getUUID(), STUN_TICKS, 1.0);
			} else {
				EXPOSED.put(attacker.getUUID(), new Exposure(holder.getUUID(), reign.level, now + EXPOSED_TICKS));
				reign.pushedThrough++;
			}

			ArtsVisuals.make(reign.level, STYLE).part(SPIKE).owner(holder)
					.target(attacker).power(reign.mastery, reign.tier).at(attacker.position())
					.vector(new Vec3(weaker ? 0 : 1, 0, 0))
					.radius(Math.max(attacker.getBbWidth(), attacker.getBbHeight() * 0.5))
					.duration(weaker ? SLAM_TICKS : EXPOSED_TICKS).send();

			Vec3 at = attacker.position();
			ArtsTargets.sound(reign.level, at, SoundEvents.ANVIL_LAND, 0.9f, weaker ? 0.55f : 0.7f);
			ArtsTargets.sound(reign.level, at, SoundEvents.WARDEN_ATTACK_IMPACT, 1.2f, 0.6f + reign.level.random.nextFloat() * 0.15f);
			if (!weaker) ArtsTargets.sound(reign.level, at, SoundEvents.GLASS_BREAK, 0.9f, 0.55f);

			reign.last = Map.of(
					"kind", weaker ? "spiked" : "pushed through",
					"attacker", ArcanaText.english(attacker.getName()),
					"ratio", Math.round(ratio * 100.0) / 100.0,
					"damage", Math.round((weaker ? amount * 0.5 : amount) * 10.0) / 10.0,
					"tick", now);
			// Only the first reign that passes all checks spikes; the loop returns.
			return weaker ? amount * 0.5f : amount;
		}
		return amount;
	}

	@SubscribeEvent
	public static void tick(ServerTickEvent.Post event) {
		// With a reign active its second hook prunes, so this only cleans leftovers every 20
		// server ticks when no reign remains.
		if (!REIGNS.isEmpty() || (EXPOSED.isEmpty() && SPIKED.isEmpty())) return;
		if (event.getServer().getTickCount() % 20 != 0) return;
		Guard.run(FEATURE, () -> prune(event.getServer().overworld().getGameTime()));
	}

	@SubscribeEvent
	public static void stopped(ServerStoppedEvent event) {
		// Clears all shared maps so no reign or exposure outlives the server.
		Guard.always(FEATURE + " (cleanup)", () -> {
			REIGNS.clear();
			EXPOSED.clear();
			SPIKED.clear();
		});
	}

	/**
	 * Builds a snapshot of the holder's reign with rounded figures, or only map sizes when no
	 * reign is active.
	 */
	public static Map<String, Object> debug(ServerPlayer p) {
		Reign reign = REIGNS.get(p.getUUID());
		if (reign == null) return Map.of(
				"active", false,
				"exposed", EXPOSED.size(),
				"spiked", SPIKED.size());

		LinkedHashMap<String, Object> out = new LinkedHashMap<>();
		out.put("active", true);
		out.put("mastery", reign.mastery);
		out.put("tier", reign.tier);
		out.put("radius", reign.radius);
		out.put("strength", strength(reign.mastery));
		out.put("magicule", reign.magicule);
		out.put("reach", Math.round(reign.reach));
		out.put("near", reign.near.size());
		out.put("pressed", reign.pressed.values().stream().map(w -> {
			LinkedHashMap<String, Object> m = new LinkedHashMap<>();
			m.put("name", ArcanaText.english(w.e.getName()));
			m.put("ratio", Math.round(w.ratio * 100.0) / 100.0);
			m.put("affected", w.affected);
			m.put("boss", w.boss);
			m.put("weak", w.weak);
			m.put("k", Math.round(w.k * 100.0) / 100.0);
			m.put("slow", Math.round(w.slowShown * 100.0) / 100.0);
			m.put("speed", Math.round(w.e.getAttributeValue(Attributes.MOVEMENT_SPEED) * 1000.0) / 1000.0);
			m.put("inside", w.inside);
			m.put("stage", stage(reign, w));
			// −1 marks entities without a jump strength attribute.
			m.put("jump", w.e.getAttribute(Attributes.JUMP_STRENGTH) == null ? -1 : Math.round(w.e.getAttributeValue(Attributes.JUMP_STRENGTH) * 100.0) / 100.0);
			m.put("held", w.held);
			m.put("visual", w.visual != null && ArtsVisuals.alive(w.visual));
			m.put("stunned", ArtsStatus.has(w.e, ArtsStatus.Kind.STUN));
			m.put("exposed", EXPOSED.containsKey(w.e.getUUID()));
			return m;
		}).toList());
		out.put("weights", reign.weights);
		out.put("hesitations", reign.hesitations);
		out.put("dropped", reign.dropped);
		out.put("faltered", reign.faltered);
		out.put("spikes", reign.spikes);
		out.put("pushedThrough", reign.pushedThrough);
		out.put("grounded", reign.grounded);
		out.put("flightsEnded", reign.flightsEnded);
		out.put("exposed", EXPOSED.size());
		out.put("spiked", SPIKED.size());
		out.put("auraVisual", ArtsVisuals.alive(reign.aura));
		out.put("last", reign.last);
		return out;
	}
}
