/*
 * Runs the server side of several Saint spells: tidal prisons that hold targets inside a water
 * sphere, lance batteries that fire or intercept around a caster or guard, radiant lances in
 * flight, lances embedded in terrain, and chained verdict beams. The entry points prison,
 * imprisonMob, lances and chain only record state in static collections. Each server tick, tick
 * advances the collections in a fixed order: captives, batteries, lances, embedded lances, then
 * chains. Lances that batteries fire are therefore moved in the same tick, while lances fired by
 * embedded lances first move on the next one. Prison movement limits are applied through
 * constrain, limit and afterMove, and held lances are also driven by the spell clash system
 * through LanceTraveler.
 */
package dev.arcana.magic.saint;

import dev.arcana.ability.server.ManaPool;
import dev.arcana.magic.antimagic.AntiMagic;
import dev.arcana.magic.arts.ArtsVisuals;
import dev.arcana.magic.butterfly.ButterflyAegis;
import dev.arcana.magic.clash.SpellClash;
import dev.arcana.magic.data.MobExistence;
import dev.arcana.magic.deflectingaura.AuraAttack;
import dev.arcana.magic.deflectingaura.SpellRays;
import dev.arcana.magic.mobspells.MobSpellcasting;
import dev.arcana.magic.server.MagicServer;
import dev.arcana.magic.shield.ProtectionShields;
import dev.arcana.race.Vampires;
import dev.arcana.text.ArcanaText;
import dev.arcana.text.Refusal;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiFunction;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityTeleportEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Static-only holder registered on the event bus, so tick, teleport and stopped run from game
 * events while the spell methods are called directly.
 */
@EventBusSubscriber(modid = "arcana")
public final class SaintCombat {
	/**
	 * In this class the value is only read by debug, which reports it as "rate" for a held player.
	 */
	public static final double ESCAPE_RATE = 2000.0;

	private SaintCombat() {
	}

	/**
	 * One prison on one entity, stored in CAPTIVES under the target's UUID, so an entity can be in
	 * only one prison. Here id is the visual effect id, cast is the plan id (random for mob
	 * casts), owner is a player or mob UUID, and born and expires are game times in the prison's
	 * level.
	 */
	private record Captive(UUID id, UUID cast, UUID owner, UUID target, ServerLevel level, Vec3 at,
			double radius, int mastery, int tier, long born, long expires, Escape escape) {
	}

	// The captive escapes by draining as much of their own mana as the caster
	// held when the prison was cast.
	private static final class Escape {
		/**
		 * Mana the captive must pay to break free. The constructor clamps it to zero or more.
		 */
		final double need;
		/**
		 * Mana paid so far. A recast on the same victim copies this value, so escape progress
		 * survives a refresh.
		 */
		double drained;
		/**
		 * Game time of the last hint. It starts far in the past so the first struggle tick always
		 * passes the hint-interval check.
		 */
		long hinted = -1_000_000;
		/**
		 * Set once a hint reaches the action bar. drop and burst test it to decide whether to
		 * clear that bar.
		 */
		boolean shown;
		/**
		 * True for a tick in which the captive sneaked but ManaPool.take returned nothing, which
		 * selects the "dry" hint text. struggle resets it every call.
		 */
		boolean dry;

		Escape(double need) {
			// A non-finite cost becomes 0 and a negative one becomes 0. With need 0, the first
			// sneaking tick frees the captive because remaining is already below the 1.0E-6
			// threshold.
			this.need = Double.isFinite(need) ? Math.max(0, need) : 0;
		}
	}

	/**
	 * A lance emplacement that fires on its own schedule until expires. The id is the plan id and
	 * is also the BATTERIES key. mode is compared against "attack", "intercept" and "guard", and
	 * guard is only set in guard mode.
	 */
	private record Battery(UUID id, UUID owner, ServerLevel level, Vec3 at, int mastery, int tier, String mode,
			UUID guard, long born, long expires) {
	}

	/**
	 * Mutable state of one lance in flight, moved each tick by tick and also repositioned by
	 * LanceTraveler during clashes. pos moves from from toward to; life counts down the remaining
	 * ticks; penetration is how many more targets it may pierce; hit holds every entity already
	 * struck, so it cannot hit them twice.
	 */
	private static final class Lance {
		UUID id = UUID.randomUUID();
		UUID owner;
		ServerLevel level;
		Vec3 from;
		Vec3 pos;
		Vec3 to;
		// Direction of travel kept while a clash holds the lance; used again on release.
		Vec3 heading = Vec3.ZERO;
		int mastery;
		int tier;
		int life;
		int penetration;
		/**
		 * Counts how many times the lance has been deflected. Reflected copies inherit this count
		 * plus one, and a fifth reflection is not spawned.
		 */
		int reflections;
		/**
		 * Countdown between visual refreshes while a clash holds the lance; see
		 * LanceTraveler.hold.
		 */
		int shown;
		/**
		 * While true, tick skips the lance entirely and only the clash system moves it.
		 */
		boolean held;
		Set<UUID> hit = new HashSet<>();

		Lance(ServerPlayer p, Vec3 from, Vec3 to, int mastery, int tier) {
			this.owner = p.getUUID();
			this.level = p.serverLevel();
			this.from = from;
			this.pos = from;
			this.to = to;
			this.mastery = mastery;
			this.tier = tier;
			// Integer division: mastery 7 gives 1 + 1 = 2 targets, and mastery 0 gives 1.
			this.penetration = 1 + mastery / 4;
			// Ticks needed to cover the distance at this mastery's speed, plus 3 spare. For
			// example, 20 blocks at a speed of 4 per tick gives 5 + 3 = 8 ticks.
			this.life = (int) Math.ceil(from.distanceTo(to) / RadiantLances.speed(mastery)) + 3;
		}
	}

	/**
	 * A tier-2 lance stuck in terrain at at. It fires new lances at threats until expires, which
	 * is 240 ticks after creation.
	 */
	private record Embedded(UUID id, UUID owner, ServerLevel level, Vec3 at, int mastery, long born,
			long expires) {
	}

	/**
	 * Progress of one Chain Verdict. hit lists the struck targets in order, and its size is the
	 * hop index used for damage. next is the entity the following beam aims at, and from is where
	 * that beam starts. tick paces hops every 5 ticks, and accumulated sums the damage dealt for
	 * the tier-2 finale.
	 */
	private static final class Chain {
		UUID owner;
		ServerLevel level;
		List<UUID> hit = new ArrayList<>();
		UUID next;
		Vec3 from;
		int mastery;
		int tier;
		int limit;
		int tick;
		float accumulated;

		Chain(ServerPlayer p, LivingEntity target, SaintSpells.Plan plan) {
			this.owner = p.getUUID();
			this.level = p.serverLevel();
			this.next = target.getUUID();
			// The first beam leaves from the caster's eyes; later hops start at the previous
			// target's eyes.
			this.from = p.getEyePosition();
			this.mastery = plan.mastery();
			this.tier = plan.tier();
			// Maximum number of targets: mastery 5 gives 4 + 2 = 6.
			this.limit = 4 + mastery / 2;
		}
	}

	/**
	 * Keyed by target UUID. Insertion order fixes the order in which tick processes prisons.
	 */
	private static final Map<UUID, Captive> CAPTIVES = new LinkedHashMap<>();
	/**
	 * Keyed by battery id, which is the plan id that created it.
	 */
	private static final Map<UUID, Battery> BATTERIES = new LinkedHashMap<>();
	/**
	 * Capped at 128 entries by launch and by the reflection check in tick.
	 */
	private static final List<Lance> LANCES = new ArrayList<>();
	/**
	 * Capped at 128 when tick creates an embedded lance.
	 */
	private static final List<Embedded> EMBEDDED = new ArrayList<>();
	/**
	 * Each chain is removed once its last hop fires, its beam misses, or its caster or target
	 * becomes invalid.
	 */
	private static final List<Chain> CHAINS = new ArrayList<>();

	/**
	 * Client-side movement constraint; leaves the movement unchanged until one is
	 * installed.
	 */
	private static BiFunction<Entity, Vec3, Vec3> client = (entity, delta) -> delta;

	/**
	 * Installs the function that constrain uses whenever it is called on the client side.
	 */
	public static void client(BiFunction<Entity, Vec3, Vec3> constraint) {
		client = constraint;
	}

	/**
	 * Holds the chosen enemy plus nearby enemies, one Captive each. Each captive's escape cost is
	 * the caster's mana reading taken once before the loop.
	 */
	public static void prison(ServerPlayer caster, LivingEntity target, SaintSpells.Plan plan) {
		// The refusal is thrown before any captive is created, so nothing is held on failure.
		if (!SaintTargets.enemy(caster, target))
			throw Refusal.of("arcana.saint.target_not_hostile");
		List<LivingEntity> targets = SaintTargets.enemies(caster, target.position(),
				SaintBalance.radius("arcana:tidal_prison", plan.mastery(), plan.tier()), 2 + plan.mastery() / 2);
		// The chosen target is always held, even if the area search missed it.
		if (!targets.contains(target)) {
			// Copied before inserting so the insertion does not modify the list returned by the
			// search.
			targets = new ArrayList<>(targets);
			targets.addFirst(target);
		}
		// All prisons from one cast share the same born time, so they expire together.
		long time = caster.level().getGameTime();
		// Read once, so every victim of this cast must drain the same amount.
		double need = ManaPool.refresh(caster);
		for (LivingEntity victim : targets) {
			// A riding victim is dismounted first, so the prison holds the victim rather than its
			// mount.
			if (victim.isPassenger())
				victim.stopRiding();
			// At tier 0 every victim shares one sphere centred above the chosen target. From tier
			// 1 each victim gets its own sphere above itself.
			Vec3 at = plan.tier() >= 1
					? victim.position().add(0, 1.3, 0)
					: target.position().add(0, 1.3, 0);
			// Tier 0 radius grows with mastery, e.g. mastery 5 gives 3.1. From tier 1 the radius
			// fits the victim's width: a 0.6-wide mob gets 1.3, which is raised to the 1.5
			// minimum.
			double radius = plan.tier() >= 1
					? Math.max(1.5, victim.getBbWidth() + 0.7)
					: 2.6 + plan.mastery() * 0.10;
			Escape escape = new Escape(need);
			Captive existing = CAPTIVES.get(victim.getUUID());
			// Recasting on an already held victim keeps the escape progress and the hint flag, and
			// ends the old visual. The put below then replaces the old record.
			if (existing != null) {
				escape.drained = existing.escape.drained;
				escape.shown = existing.escape.shown;
				SaintVisuals.end(existing.level, existing.id, existing.owner, existing.target,
						"arcana:tidal_prison", existing.at, existing.radius, existing.mastery,
						existing.tier, List.of());
			}
			Captive c = new Captive(UUID.randomUUID(), plan.id(), caster.getUUID(), victim.getUUID(),
					caster.serverLevel(), at, radius, plan.mastery(), plan.tier(), time,
					time + SaintBalance.duration("arcana:tidal_prison", plan.mastery(), plan.tier()), escape);
			CAPTIVES.put(victim.getUUID(), c);
			// Only the caster receives the visual here; tick resends it every 20 ticks.
			captiveSync(caster, c);
		}
		sound(caster, target.position(), SoundEvents.CONDUIT_ACTIVATE, 1f, 0.6f);
	}

	/**
	 * Phase 1 is the active prison. The duration is sent as a tick count from born, so the visual
	 * can time its own fade.
	 */
	private static void captiveSync(ServerPlayer caster, Captive captive) {
		SaintVisuals.send(caster, captive.id, captive.target, "arcana:tidal_prison",
				1, captive.at, captive.radius, captive.born,
				(int) (captive.expires - captive.born), List.of());
	}

	/**
	 * Keeps a victim inside its envelope each tick. It first snaps the victim back when it sits
	 * more than 0.05 blocks outside, then slows its velocity and clamps it again.
	 */
	private static void hold(Captive captive, LivingEntity victim, long time) {
		// A zero request makes constrain return the correction needed from the current position,
		// which is zero when the victim is already inside.
		Vec3 natural = constrain(victim, Vec3.ZERO);
		if (natural.lengthSqr() > 0.0025)
			victim.teleportTo(victim.getX() + natural.x, victim.getY() + natural.y, victim.getZ() + natural.z);
		// Velocity is damped to 65%. From tier 1 it also gets a slight downward pull, and at tier
		// 0 a slight upward drift; the result is clamped so it cannot leave the envelope.
		victim.setDeltaMovement(constrain(victim, victim.getDeltaMovement()
				.scale(0.65)
				.add(0, captive.tier >= 1 ? -0.025 : 0.01, 0)));
		// Reset every tick, so the time spent held adds no fall distance.
		victim.fallDistance = 0;
		// Players are corrected once more through their connection by afterMove.
		if (victim instanceof ServerPlayer player)
			afterMove(player);
	}

	/**
	 * Lets a mob caster imprison a hostile target in the same prison players cast.
	 * Returns false if the mob is not on a server level, the target is not its
	 * enemy, or the target is already held.
	 */
	public static boolean imprisonMob(Mob caster, LivingEntity target, int ticks) {
		// The CAPTIVES check stops a mob prison from replacing an existing one. The player path in
		// prison does replace existing prisons.
		if (!(caster.level() instanceof ServerLevel level)
				|| !MobSpellcasting.enemy(caster, target)
				|| CAPTIVES.containsKey(target.getUUID()))
			return false;
		if (target.isPassenger())
			target.stopRiding();
		long time = level.getGameTime();
		// Mob prisons have no plan, so the cast id is random. The radius is fixed at 2.6, mastery
		// and tier are 0, and the escape cost is the caster's ep value. The duration is clamped to
		// 20–400 ticks, so a request of 1000 lasts 400 and a request of 5 lasts 20.
		Captive captive = new Captive(UUID.randomUUID(), UUID.randomUUID(), caster.getUUID(),
				target.getUUID(), level, target.position().add(0, 1.3, 0), 2.6, 0, 0, time,
				time + Math.clamp(ticks, 20, 400), new Escape(MobExistence.INSTANCE.ep(caster)));
		CAPTIVES.put(target.getUUID(), captive);
		// Mob casts have no player to address, so the visual is broadcast to nearby players.
		mobSync(captive, 1, captive.born, (int) (captive.expires - captive.born));
		level.playSound(null, target.getX(), target.getY(), target.getZ(), SoundEvents.CONDUIT_ACTIVATE,
				SoundSource.HOSTILE, 1f, 0.6f);
		return true;
	}

	/** True while some caster holds this entity — one containment at a time. */
	public static boolean imprisoned(Entity entity) {
		return CAPTIVES.containsKey(entity.getUUID());
	}

	/**
	 * Wraps mobEffect with the captive's own id and radius. burst calls mobEffect directly to send
	 * a second, larger effect.
	 */
	private static void mobSync(Captive captive, int phase, long born, int ticks) {
		mobEffect(captive, captive.id, phase, captive.radius, born, ticks);
	}

	/** Sends the prison effect of a mob-cast prison to every player within 256 blocks. */
	private static void mobEffect(Captive captive, UUID id, int phase, double radius, long born, int ticks) {
		// The payload carries the level's dimension id so clients can match it to their world.
		var payload = new SaintVisuals.Effect(captive.level.dimension().location(), id, captive.owner,
				captive.target, SaintBalance.kind("arcana:tidal_prison"), phase, captive.mastery, captive.tier,
				captive.at, radius, born, ticks, List.of(), false);
		// The comparison is squared: 256 * 256 = 65536 square blocks.
		for (ServerPlayer player : captive.level.players())
			if (player.distanceToSqr(captive.at) < 256 * 256)
				PacketDistributor.sendToPlayer(player, payload);
	}

	// ---- The struggle meter --------------------------------------------

	private static void drop(Captive captive, Entity entity) {
		// Removing by target is the same key that prison and imprisonMob used for put.
		CAPTIVES.remove(captive.target);
		if (captive.escape.shown && entity instanceof ServerPlayer released)
			released.displayClientMessage(Component.empty(), true);
	}

	/**
	 * While sneaking, a captive player pays up to 100 mana per tick into the escape
	 * meter. Returns true once the meter is full; otherwise shows a progress hint.
	 */
	private static boolean struggle(Captive captive, LivingEntity entity, long time) {
		// Only living, non-spectator players can struggle, so mob victims never break free and
		// only expire.
		if (!(entity instanceof ServerPlayer struggler) || !struggler.isAlive()
				|| struggler.isSpectator())
			return false;
		Escape escape = captive.escape;
		// Only changes which hint text is shown; the drain itself does not depend on it.
		boolean suppressed = AntiMagic.antiMage(struggler);
		boolean trying = struggler.isShiftKeyDown();
		// Example: need 250, sneaking every tick. The takes are 100, then 100, then min(100, 50) =
		// 50. On the third tick remaining reaches 0 and the method returns true.
		double remaining = Math.max(0, escape.need - escape.drained);
		escape.dry = false;
		if (trying && remaining > 1.0E-6) {
			// Asks for at most 100 and never more than is still owed, so the meter cannot be
			// overpaid.
			double taken = ManaPool.take(struggler, Math.min(100, remaining));
			if (taken > 0) {
				escape.drained += taken;
				remaining = Math.max(0, escape.need - escape.drained);
				// Progress runs from 0 to 1 and drives the density of the leak effect. A zero need
				// counts as full.
				leak(captive, time, escape.need <= 0 ? 1 : escape.drained / escape.need);
			} else
				escape.dry = true;
		}
		if (trying && remaining <= 1.0E-6)
			return true;
		// Hints refresh every 4 ticks while sneaking and every 20 ticks otherwise, so progress
		// feels live during a struggle.
		if (time - escape.hinted >= (trying ? 4 : 20)) {
			escape.hinted = time;
			escape.shown = true;
			struggler.displayClientMessage(hint(escape, suppressed, trying, remaining), true);
		}
		return false;
	}

	/**
	 * Picks one of three messages: a sneak-key prompt, a no-mana message or a progress counter.
	 * Each has an "_anti" variant for anti-mage captives.
	 */
	private static Component hint(Escape escape, boolean suppressed, boolean trying, double remaining) {
		String base = "arcana.saint.tidal_prison.escape.";
		String variant = suppressed ? "_anti" : "";
		if (!trying)
			return ArcanaText.tr(base + "hint" + variant,
					Component.keybind("key.sneak"), ArcanaText.num((long) Math.ceil(remaining)));
		if (escape.dry)
			return ArcanaText.tr(base + "dry" + variant, ArcanaText.num((long) Math.ceil(remaining)));
		// Drained is rounded down and need rounded up: 99.7 of 100 shows as 99 / 100, so the
		// counter never looks full before the escape.
		return ArcanaText.tr(base + "progress" + variant,
				ArcanaText.num((long) Math.floor(escape.drained)),
				ArcanaText.num((long) Math.ceil(escape.need)));
	}

	/**
	 * Water particles and sounds around the prison while the captive drains mana,
	 * denser as the meter fills.
	 */
	private static void leak(Captive captive, long time, double progress) {
		// Uses the level's random source, so effect positions vary per call.
		RandomSource rng = captive.level.random;
		// Between 3 and 10 drops: progress 0.5 gives 3 + 3 = 6.
		int drops = 3 + (int) (progress * 7);
		for (int i = 0; i < drops; i++) {
			double angle = rng.nextDouble() * Math.PI * 2;
			// The cosine of phase is uniform in [-0.8, 0.8], so drops land on the sphere's surface
			// but never within the top and bottom fifth of its height.
			double phase = Math.acos(rng.nextDouble() * 1.6 - 0.8);
			Vec3 at = captive.at.add(
					Math.sin(phase) * Math.cos(angle) * captive.radius,
					Math.cos(phase) * captive.radius,
					Math.sin(phase) * Math.sin(angle) * captive.radius);
			captive.level.sendParticles(ParticleTypes.FALLING_WATER, at.x, at.y, at.z, 2, 0.08, 0.08, 0.08, 0);
			if (rng.nextFloat() < 0.35f)
				captive.level.sendParticles(ParticleTypes.SPLASH, at.x, at.y, at.z, 3, 0.12, 0.06, 0.12, 0.12);
		}
		// Bubble pops every 3 ticks, 2 to 8 at a time as progress rises.
		if (time % 3 == 0)
			captive.level.sendParticles(ParticleTypes.BUBBLE_POP, captive.at.x, captive.at.y, captive.at.z,
					2 + (int) (progress * 6), captive.radius * 0.35, captive.radius * 0.35,
					captive.radius * 0.35, 0.02);
		// Sound every 16 ticks. Volume rises from 0.5 to 0.9 and pitch from 0.8 to 1.3 as the
		// meter fills.
		if (time % 16 == 0)
			captive.level.playSound(null, captive.at.x, captive.at.y, captive.at.z,
					SoundEvents.BUBBLE_COLUMN_UPWARDS_INSIDE, SoundSource.PLAYERS,
					0.5f + (float) progress * 0.4f, 0.8f + (float) progress * 0.5f);
	}

	/**
	 * The captive broke free: ends the prison with a burst of water and tells the
	 * captive and the caster.
	 */
	private static void burst(Captive captive, LivingEntity entity, ServerPlayer caster, long time) {
		// Removed before any messages, so constrain stops holding the entity this tick.
		CAPTIVES.remove(captive.target);
		// A null caster means a mob prison. Its end (phase 3) and a burst effect 1.6 times larger
		// (phase 2, new id, 36 ticks) are broadcast instead of sent to a player.
		if (caster != null) {
			SaintVisuals.send(caster, captive.id, captive.target, "arcana:tidal_prison",
					3, captive.at, captive.radius, time, 14, List.of());
			SaintVisuals.burst(caster, "arcana:tidal_prison", captive.at, captive.radius * 1.6, List.of());
		} else {
			mobSync(captive, 3, time, 14);
			mobEffect(captive, UUID.randomUUID(), 2, captive.radius * 1.6, time, 36);
		}
		captive.level.sendParticles(ParticleTypes.SPLASH, captive.at.x, captive.at.y, captive.at.z, 90,
				captive.radius * 0.55, captive.radius * 0.45, captive.radius * 0.55, 0.4);
		captive.level.sendParticles(ParticleTypes.BUBBLE_POP, captive.at.x, captive.at.y, captive.at.z, 40,
				captive.radius * 0.5, captive.radius * 0.5, captive.radius * 0.5, 0.08);
		captive.level.playSound(null, captive.at.x, captive.at.y, captive.at.z,
				SoundEvents.PLAYER_SPLASH_HIGH_SPEED, SoundSource.PLAYERS, 1.2f, 0.75f);
		captive.level.playSound(null, captive.at.x, captive.at.y, captive.at.z,
				SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 0.45f, 1.7f);
		// Notices go only to players. The caster gets a separate notice unless the caster is also
		// the one freed.
		if (entity instanceof ServerPlayer freed) {
			freed.displayClientMessage(Component.empty(), true);
			MagicServer.notice(freed, "INFO", ArcanaText.tr("arcana.saint.tidal_prison.escape.broke"));
			if (caster != null && caster != freed)
				MagicServer.notice(caster, "INFO",
						ArcanaText.tr("arcana.saint.tidal_prison.escape.broke_owner", freed.getDisplayName()));
		}
	}

	// ---- Movement envelope ---------------------------------------------

	/**
	 * Clamps a requested movement so the entity stays inside its prison. On the
	 * client the installed constraint decides.
	 */
	public static Vec3 constrain(Entity entity, Vec3 requested) {
		// Called for any entity and returns the request unchanged unless the server has a prison
		// for it in the same level.
		if (entity.level().isClientSide)
			return client.apply(entity, requested);
		Captive captive = CAPTIVES.get(entity.getUUID());
		if (captive == null || captive.level != entity.level())
			return requested;
		return limit(entity, requested, captive.at, captive.radius, captive.tier);
	}

	/**
	 * Returns the movement that brings the entity's chest (half its height) to the nearest allowed
	 * point for the requested move. The allowed region is a cylinder, not a sphere: horizontal
	 * distance and height are clamped separately. Example: boundary 3.1 for a 0.6 × 1.8 entity
	 * gives a horizontal limit of 3.1 − 0.36 = 2.74 and a vertical half-height of 3.1 − 0.99 =
	 * 2.11, allowing 1.688 up at tier 0 or 0.464 up from tier 1. A zero request yields the
	 * correction back inside, or zero when already inside.
	 */
	public static Vec3 limit(Entity entity, Vec3 requested, Vec3 center, double boundary, int tier) {
		Vec3 position = entity.position();
		Vec3 chest = position.add(0, entity.getBbHeight() * 0.5, 0);
		Vec3 resulting = chest.add(requested);
		Vec3 relative = resulting.subtract(center);
		// Each limit is at least 0.3, so an entity wider or taller than the sphere is still given
		// some room instead of a negative bound.
		double horizontal = Math.max(0.3, boundary - entity.getBbWidth() * 0.6);
		double vertical = Math.max(0.3, boundary - entity.getBbHeight() * 0.55);
		// Higher tiers keep the captive low in the sphere.
		double y = Math.clamp(relative.y, -vertical, tier >= 1 ? vertical * 0.22 : vertical * 0.8);
		Vec3 flat = new Vec3(relative.x, 0, relative.z);
		if (flat.length() > horizontal)
			flat = flat.normalize().scale(horizontal);
		Vec3 corrected = center.add(flat.x, y, flat.z);
		return corrected.subtract(chest);
	}

	/**
	 * Snaps a captive player back inside through the network connection, keeping their view
	 * angles, when they are more than 0.05 blocks outside.
	 */
	public static void afterMove(ServerPlayer player) {
		Captive captive = CAPTIVES.get(player.getUUID());
		if (captive == null || captive.level != player.level())
			return;
		Vec3 correction = limit(player, Vec3.ZERO, captive.at, captive.radius, captive.tier);
		if (correction.lengthSqr() > 0.0025) {
			Vec3 corrected = player.position().add(correction);
			player.connection.teleport(corrected.x, corrected.y, corrected.z, player.getYRot(), player.getXRot());
		}
		// Also reset when no snap is needed, so a player never builds fall distance while held.
		player.fallDistance = 0;
	}

	/**
	 * Cancels any teleport event for an entity that is currently held, so held entities cannot
	 * teleport out.
	 */
	@SubscribeEvent
	public static void teleport(EntityTeleportEvent event) {
		if (CAPTIVES.containsKey(event.getEntity().getUUID()))
			event.setCanceled(true);
	}

	// ---- Radiant Lances ------------------------------------------------

	public static void lances(ServerPlayer caster, SaintSpells.Plan plan) {
		// A new cast replaces the caster's existing batteries.
		for (Battery battery : List.copyOf(BATTERIES.values()))
			if (battery.owner.equals(caster.getUUID())) {
				// A new Radiant Lances cast first removes every battery this caster owns and fades
				// their visuals over 14 ticks. The copy of the values lets the loop remove entries
				// while iterating.
				BATTERIES.remove(battery.id);
				ArtsVisuals.finish(battery.id, 14);
			}
		// The stored lance choice only applies from tier 1; tier 0 always casts attack mode.
		SaintData.Choices choices = SaintData.get(caster.server).choices(caster.getUUID());
		String mode = plan.tier() >= 1 ? choices.lance : "attack";
		UUID guardId = mode.equals("guard") ? choices.guard : null;
		// Guard mode needs the stored guard to exist in the caster's level and to be an ally,
		// otherwise the cast is refused.
		if (mode.equals("guard") && (guardId == null
				|| caster.serverLevel().getEntity(guardId) == null
				|| !SaintTargets.ally(caster, caster.serverLevel().getEntity(guardId))))
			throw Refusal.of("arcana.saint.radiant_lances.no_guard");
		long time = caster.level().getGameTime();
		// Centred at the caster for now; tick recentres on the guard or caster every tick.
		Battery batteryData = new Battery(plan.id(), caster.getUUID(), caster.serverLevel(), caster.position(),
				plan.mastery(), plan.tier(), mode, guardId, time,
				time + SaintBalance.duration("arcana:radiant_lances", plan.mastery(), plan.tier()));
		BATTERIES.put(batteryData.id, batteryData);
		batterySync(caster, batteryData);
	}

	/**
	 * Sends the battery visual around the guard when it is in this level, otherwise around the
	 * caster. Modes are coded as 0 for attack, 1 for intercept and 2 for anything else.
	 */
	private static void batterySync(ServerPlayer caster, Battery battery) {
		Entity around = battery.guard == null ? null : battery.level.getEntity(battery.guard);
		if (around == null)
			around = caster;
		RadiantLances.battery(battery.level, battery.id, caster, around, battery.mastery, battery.tier,
				battery.mode.equals("attack") ? 0 : battery.mode.equals("intercept") ? 1 : 2,
				battery.born, (int) (battery.expires - battery.born));
	}

	/**
	 * Only queues the chain; the first beam fires on the next server tick.
	 */
	public static void chain(ServerPlayer caster, LivingEntity target, SaintSpells.Plan plan) {
		if (!SaintTargets.enemy(caster, target))
			throw Refusal.of("arcana.saint.target_not_hostile");
		CHAINS.add(new Chain(caster, target, plan));
	}

	/**
	 * An enemy is a threat when it is a mob targeting one of the caster's allies, or a player who
	 * hurt an ally within the last 200 ticks.
	 */
	private static boolean threat(ServerPlayer caster, LivingEntity entity) {
		return SaintTargets.enemy(caster, entity)
				&& (entity instanceof Mob mob && mob.getTarget() != null && SaintTargets.ally(caster, mob.getTarget())
						|| entity instanceof Player && entity.getLastHurtMob() != null
								&& SaintTargets.ally(caster, entity.getLastHurtMob())
								&& entity.tickCount - entity.getLastHurtMobTimestamp() < 200);
	}

	/**
	 * Projects the projectile 12 ticks ahead in a straight line at its current velocity, ignoring
	 * gravity and drag. It reports a hit when that segment crosses the guard's box, or any ally's
	 * box, grown by 1 block.
	 */
	private static boolean approachingParty(ServerPlayer caster, Projectile projectile, Entity guard) {
		Vec3 from = projectile.position();
		Vec3 to = from.add(projectile.getDeltaMovement().scale(12));
		if (guard != null)
			return guard.getBoundingBox().inflate(1).clip(from, to).isPresent();
		// Allies are searched only in the segment's bounding box grown by 2, which keeps the check
		// local.
		for (LivingEntity ally : caster.serverLevel().getEntitiesOfClass(LivingEntity.class,
				new AABB(from, to).inflate(2), e -> SaintTargets.ally(caster, e)))
			if (ally.getBoundingBox().inflate(1).clip(from, to).isPresent())
				return true;
		return false;
	}

	private static void launch(ServerPlayer caster, Vec3 from, Vec3 to, int mastery, int tier) {
		// At 128 live lances further launches are dropped without effect.
		if (LANCES.size() >= 128)
			return;
		Lance lance = new Lance(caster, from, to, mastery, tier);
		LANCES.add(lance);
		// The visual gets the straight-line velocity and the same life the lance counts down on
		// the server.
		RadiantLances.flight(caster.serverLevel(), lance.id, caster, from, to,
				to.subtract(from).normalize().scale(RadiantLances.speed(mastery)), lance.life, mastery, tier);
		sound(caster, from, SoundEvents.TRIDENT_THROW.value(), 0.65f, 1.4f);
	}

	// ---- Chain Verdict / server systems --------------------------------

	@SubscribeEvent
	public static void tick(ServerTickEvent.Post event) {
		// Each block below iterates over a copy, because its own steps remove entries from the
		// live collection.
		MinecraftServer server = event.getServer();

		for (Captive captive : List.copyOf(CAPTIVES.values())) {
			// The owner is resolved as an online player first. Only when none exists is it looked
			// up as a living mob in the prison's level.
			ServerPlayer player = server.getPlayerList().getPlayer(captive.owner);
			Entity target = captive.level.getEntity(captive.target);
			long time = captive.level.getGameTime();
			Mob mob = player == null
					&& captive.level.getEntity(captive.owner) instanceof Mob caster
							&& caster.isAlive() && !caster.isRemoved() ? caster : null;
			if (mob != null) {
				// A mob prison continues only while the victim exists and is still the mob's
				// enemy.
				if (target instanceof LivingEntity victim && MobSpellcasting.enemy(mob, victim)) {
					if (time >= captive.expires) {
						// Expiry ends the prison with a 24-tick phase-3 visual and no final hit.
						drop(captive, victim);
						mobSync(captive, 3, time, 24);
						continue;
					}
					if (struggle(captive, victim, time)) {
						burst(captive, victim, null, time);
						continue;
					}
					hold(captive, victim, time);
					// Mob prisons deal 1.5 damage every 30 ticks unless a protection shield
					// shelters the victim from the prison's centre.
					if (time % 30 == 0 && !ProtectionShields.shelters(victim, captive.at, mob))
						victim.hurt(mob.damageSources().indirectMagic(mob, mob), 1.5f);
					if (time % 20 == 0)
						mobSync(captive, 1, captive.born, (int) (captive.expires - captive.born));
					continue;
				}
				// Reached when the victim is gone or no longer an enemy of its mob caster.
				drop(captive, target);
				SaintVisuals.end(captive.level, captive.id, captive.owner, captive.target,
						"arcana:tidal_prison", captive.at, captive.radius, captive.mastery,
						captive.tier, List.of());
				continue;
			}
			// A player prison ends when its caster is offline or in another level, or when the
			// victim is missing or no longer an enemy. This also catches a mob owner that has died
			// or been removed.
			if (player == null || player.level() != captive.level || !(target instanceof LivingEntity victim)
					|| !SaintTargets.enemy(player, victim)) {
				drop(captive, target);
				SaintVisuals.end(captive.level, captive.id, captive.owner, captive.target,
						"arcana:tidal_prison", captive.at, captive.radius, captive.mastery,
						captive.tier, List.of());
				continue;
			}
			if (time >= captive.expires) {
				drop(captive, victim);
				SaintVisuals.send(player, captive.id, captive.target, "arcana:tidal_prison",
						3, captive.at, captive.radius, time, 24, List.of());
				// At tier 2 the prison collapses with a final hit that breaks soft blocks.
				if (captive.tier >= 2) {
					// Final hit of 18 + 1.5 × mastery, e.g. mastery 4 deals 24, followed by
					// soft-block crushing within the radius.
					SaintTargets.hit(player, victim, captive.at, 18 + captive.mastery * 1.5f,
							"arcana:tidal_prison");
					crush(player, captive.at, captive.radius);
					SaintVisuals.burst(player, "arcana:tidal_prison", captive.at, captive.radius * 1.7,
							List.of());
				}
				continue;
			}
			if (struggle(captive, victim, time)) {
				burst(captive, victim, player, time);
				continue;
			}
			hold(captive, victim, time);
			// Damage every 30 ticks is 1.5 + 0.18 × mastery, e.g. 2.4 at mastery 5.
			if (time % 30 == 0)
				SaintTargets.hit(player, victim, captive.at, 1.5f + captive.mastery * 0.18f,
						"arcana:tidal_prison");
			if (time % 20 == 0)
				captiveSync(player, captive);
		}

		for (Battery battery : List.copyOf(BATTERIES.values())) {
			ServerPlayer caster = server.getPlayerList().getPlayer(battery.owner);
			long time = battery.level.getGameTime();
			// A battery ends when its caster logs out, dies or changes level, or when its time
			// runs out.
			if (caster == null || !caster.isAlive() || caster.level() != battery.level
					|| time >= battery.expires) {
				BATTERIES.remove(battery.id);
				ArtsVisuals.finish(battery.id, 14);
				continue;
			}
			// Without a guard the battery follows the caster. A guard must still be loaded and
			// allied every tick, or the battery ends.
			Entity around = battery.guard == null ? caster : battery.level.getEntity(battery.guard);
			if (around == null || !SaintTargets.ally(caster, around)) {
				BATTERIES.remove(battery.id);
				ArtsVisuals.finish(battery.id, 14);
				continue;
			}
			Vec3 guardCenter = around.position();
			if (time % 20 == 0)
				batterySync(caster, battery);
			// Fires only on ticks where the time since born is a whole multiple of the interval,
			// so firings keep to their schedule from cast time.
			int interval = RadiantLances.interval(battery.mastery);
			if ((time - battery.born) % interval != 0)
				continue;
			// Each firing uses the next slot around the guarded entity.
			int count = RadiantLances.count(battery.mastery);
			float facing = around instanceof LivingEntity living ? living.yBodyRot : around.getYRot();
			// The slot index is the firing number modulo the slot count. With interval 10 and 4
			// slots, 70 ticks in is firing 7, which uses slot 3. The XOR of the id halves gives
			// each battery its own layout seed.
			Vec3 from = RadiantLances.slot(guardCenter, facing,
					(int) ((time - battery.born) / interval % count), count,
					time - battery.born, (int) (battery.id.getLeastSignificantBits() ^ battery.id.getMostSignificantBits()));

			// In intercept and guard mode a firing first goes to incoming hostile projectiles
			// within 24 blocks.
			if (!battery.mode.equals("attack")) {
				// Only projectiles heading for the guard (or, without one, the
				// party) are intercepted.
				List<Projectile> shots = battery.level.getEntitiesOfClass(Projectile.class,
						new AABB(guardCenter, guardCenter).inflate(24),
						projectile -> !SaintTargets.ally(caster, projectile) && approachingParty(caster, projectile,
								battery.mode.equals("guard") ? around : null));
				// Only the first projectile found is intercepted, and it is discarded; the firing
				// is then spent.
				if (!shots.isEmpty()) {
					Projectile shot = shots.getFirst();
					RadiantLances.intercept(caster, from, shot.position(), battery.mastery, battery.tier);
					shot.discard();
					continue;
				}
				// Intercept mode never attacks, so with nothing to intercept the firing is
				// skipped.
				if (battery.mode.equals("intercept"))
					continue;
			}

			// Attack mode takes any enemy in range. Guard mode takes only threats. Line of sight
			// is checked from the caster, not from the slot.
			List<LivingEntity> targets = SaintTargets.enemies(caster, guardCenter,
					SaintBalance.radius("arcana:radiant_lances", battery.mastery, battery.tier), 24).stream()
					.filter(target -> battery.mode.equals("attack") || threat(caster, target))
					.filter(caster::hasLineOfSight).toList();
			if (!targets.isEmpty()) {
				// Targets rotate by firing number: firing 7 among 3 targets picks index 1.
				LivingEntity target = targets.get((int) ((time - battery.born) / interval % targets.size()));
				// Aims ahead of the target by its velocity times 3 + 0.25 × mastery ticks.
				Vec3 lead = target.getEyePosition().add(target.getDeltaMovement().scale(3 + battery.mastery * 0.25));
				launch(caster, from, lead, battery.mastery, battery.tier);
			} else if (battery.tier >= 2 && EMBEDDED.stream()
					.filter(lance -> lance.owner.equals(caster.getUUID())).count() < 3 + battery.mastery / 2) {
				// With no target at tier 2, the battery embeds lances in the ground ahead of where
				// the caster looks. This continues until the owner has 3 + mastery / 2 embedded.
				// The look vector is not renormalized after flattening, so looking up or down puts
				// the point closer than 9 blocks.
				Vec3 away = guardCenter.add(caster.getLookAngle().multiply(9, 0, 9));
				// Traces a vertical line from 8 above to 8 below that point; nothing is launched
				// if no block surface lies on it.
				BlockHitResult hit = battery.level.clip(new ClipContext(away.add(0, 8, 0),
						away.add(0, -8, 0), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
				if (hit.getType() == HitResult.Type.BLOCK)
					launch(caster, from, hit.getLocation(), battery.mastery, battery.tier);
			}
		}

		for (Lance lance : List.copyOf(LANCES)) {
			ServerPlayer caster = server.getPlayerList().getPlayer(lance.owner);
			// Lances whose owner is offline, dead or in another level are removed and their visual
			// ends where they are.
			if (caster == null || !caster.isAlive() || caster.level() != lance.level) {
				LANCES.remove(lance);
				RadiantLances.end(lance.id, lance.pos);
				continue;
			}
			// Held lances are left where the clash system put them and do not lose life while
			// held.
			if (lance.held)
				continue;
			// One step covers at most the mastery's speed, so the last step lands exactly on to.
			Vec3 step = lance.to.subtract(lance.pos);
			double speed = RadiantLances.speed(lance.mastery);
			if (step.length() > speed)
				step = step.normalize().scale(speed);
			Vec3 end = lance.pos.add(step);
			Vec3 sweep = lance.pos;
			boolean stop = false;
			boolean terrain = false;
			double padding = RadiantLances.padding(lance.mastery);
			// Up to four sweeps per tick let a piercing lance hit several targets in one tick. A
			// sweep shorter than 0.01 blocks ends the loop.
			for (int plane = 0; plane < 4 && !stop && sweep.distanceToSqr(end) > 1.0e-4; plane++) {
				// Already struck entities are filtered out, so a lance passes through them.
				SpellRays.Contact contact = SpellRays.trace(caster, sweep, end, padding,
						target -> !lance.hit.contains(target.getUUID()));
				// A butterfly aegis in the way stops the lance where it meets it.
				Vec3 walled = ButterflyAegis.travel(caster, sweep, contact.at(), padding);
				// Stopping at the aegis skips damage and reflection for the rest of this step.
				if (walled != null) {
					lance.pos = walled;
					stop = true;
					break;
				}
				// A defended target stops the lance; a deflection may send a
				// reflected lance onward for its defender.
				SpellRays.Defense defense = SpellRays.defend(caster, contact.target(), step,
						contact.at(), 8 + lance.mastery * 1.2f, AuraAttack.shot("arcana:radiant_lances"));
				if (defense != null) {
					lance.pos = contact.at();
					stop = true;
					// A reflection is spawned only while fewer than 4 reflections lie behind it
					// and the 128-lance cap allows it.
					if (defense.outgoing() != null && lance.reflections < 4
							&& LANCES.size() < 128) {
						// Starts 0.08 blocks along the outgoing direction, past the defender's
						// contact point.
						Vec3 from = contact.at().add(defense.outgoing().scale(0.08));
						// The reflected lance belongs to the defender and flies for the remaining
						// life. For example, 5 life left at speed 3 gives 4 ticks and 12 blocks.
						Lance reflected = new Lance(defense.owner(), from,
								from.add(defense.outgoing().scale(Math.max(1, lance.life - 1) * speed)),
								lance.mastery, lance.tier);
						reflected.life = Math.max(1, lance.life - 1);
						// It keeps the original's remaining pierce count rather than the fresh
						// value from its constructor.
						reflected.penetration = lance.penetration;
						reflected.reflections = lance.reflections + 1;
						LANCES.add(reflected);
						RadiantLances.flight(lance.level, reflected.id, defense.owner(), from,
								reflected.to, defense.outgoing().normalize().scale(speed), reflected.life,
								lance.mastery, lance.tier);
					}
					break;
				}
				// The lance advances to the contact point, whether that is a target, terrain or
				// the end of the step.
				lance.pos = contact.at();
				terrain = contact.terrain();
				LivingEntity target = contact.target();
				if (target == null) {
					// No entity in the way: the lance stops only when the trace ended on terrain;
					// otherwise the step simply completed.
					stop = terrain;
					break;
				}
				// Recorded before the damage call, so the target is skipped on later sweeps even
				// if the hit was refused.
				lance.hit.add(target.getUUID());
				// The start of the current sweep is passed as the impact origin.
				Vec3 impact = sweep;
				// Damage is 8 + 1.2 × mastery, e.g. 14 at mastery 5. Impact visuals and knockback
				// follow only when the hit call reports success.
				if (Vampires.during("arcana:radiant_lances", () -> SaintTargets.hit(caster, target,
						impact, 8 + lance.mastery * 1.2f, "arcana:radiant_lances"))) {
					RadiantLances.strike(caster, target, step.normalize(), lance.mastery, lance.tier);
					RadiantLances.knock(target, step, lance.tier);
				}
				// Every target reached uses up one pierce, whether or not the hit landed.
				lance.penetration--;
				if (lance.penetration <= 0) {
					stop = true;
					break;
				}
				// Continue the sweep just past the pierced target.
				sweep = contact.at().add(step.normalize().scale(0.02));
			}
			lance.life--;
			// A lance ends when life runs out, when it stopped, or within about 0.32 blocks of its
			// destination.
			if (lance.life <= 0 || stop || lance.pos.distanceToSqr(lance.to) < 0.1) {
				LANCES.remove(lance);
				RadiantLances.end(lance.id, lance.pos);
				// Only a tier-2 lance that hit nothing and stopped on terrain sticks in the
				// ground, for 240 ticks, while fewer than 128 are embedded.
				if (lance.tier >= 2 && lance.hit.isEmpty() && terrain && EMBEDDED.size() < 128) {
					long time = lance.level.getGameTime();
					Embedded embedded = new Embedded(UUID.randomUUID(), lance.owner, lance.level, lance.pos,
							lance.mastery, time, time + 240);
					EMBEDDED.add(embedded);
					RadiantLances.embed(lance.level, embedded.id, caster, embedded.at, embedded.born,
							240, lance.mastery, lance.tier);
				}
			}
		}

		for (Embedded embedded : List.copyOf(EMBEDDED)) {
			ServerPlayer caster = server.getPlayerList().getPlayer(embedded.owner);
			long time = embedded.level.getGameTime();
			// Embedded lances end when the owner leaves or changes level, or after their 240
			// ticks.
			if (caster == null || caster.level() != embedded.level || time >= embedded.expires) {
				EMBEDDED.remove(embedded);
				ArtsVisuals.finish(embedded.id, 20);
				continue;
			}
			// Fires at most once every 40 ticks, at the first threat within 18 blocks in the
			// caster's line of sight. The shot starts 1 block above the embedded point and is
			// always launched as tier 1.
			if (time % 40 != 0)
				continue;
			List<LivingEntity> reachable = SaintTargets.enemies(caster, embedded.at, 18, 24).stream()
					.filter(target -> threat(caster, target)).filter(caster::hasLineOfSight).toList();
			reachable.stream().findFirst().ifPresent(target -> {
				Vec3 from = embedded.at.add(0, 1, 0);
				launch(caster, from, target.getEyePosition(), embedded.mastery, 1);
			});
		}

		for (Chain chain : List.copyOf(CHAINS)) {
			ServerPlayer caster = server.getPlayerList().getPlayer(chain.owner);
			if (caster == null || !caster.isAlive() || caster.level() != chain.level) {
				CHAINS.remove(chain);
				continue;
			}
			// The post-increment makes the first hop fire on the first tick after the cast, then
			// every 5 ticks.
			if (chain.tick++ % 5 != 0)
				continue;
			Entity entity = chain.level.getEntity(chain.next);
			// The chain ends quietly if its next target is gone or no longer an enemy.
			if (!(entity instanceof LivingEntity target) || !SaintTargets.enemy(caster, target)) {
				CHAINS.remove(chain);
				continue;
			}
			int step = chain.hit.size();
			float base = 12 + chain.mastery * 1.5f;
			// Base damage is 12 + 1.5 × mastery; mastery 4 gives 18. From tier 1 each hop adds
			// 30%, so hop 2 deals 18 × 1.6 = 28.8. At tier 0 each hop decays by 0.84, so hop 2
			// deals 18 × 0.7056 ≈ 12.7.
			float stepDamage = chain.tier >= 1 ? base * (1 + 0.3f * step) : base * (float) Math.pow(0.84, step);
			chain.hit.add(target.getUUID());
			// The next target must be within the spell radius of the current one, not yet struck,
			// and visible from it.
			LivingEntity next = SaintTargets.enemies(caster, target.position(),
					SaintBalance.radius("arcana:chain_verdict", chain.mastery, chain.tier), 64)
					.stream().filter(candidate -> !chain.hit.contains(candidate.getUUID()))
					.filter(target::hasLineOfSight).findFirst().orElse(null);
			// The hop is final when the hit count reaches the limit or no next target exists.
			boolean lastStep = chain.hit.size() >= chain.limit || next == null;
			// At tier 2 the final hop adds all damage the chain has already dealt.
			float damage = lastStep && chain.tier >= 2 ? stepDamage + chain.accumulated : stepDamage;
			// A one-element array, because the hit callback cannot assign a local variable.
			boolean[] connected = new boolean[] { false };
			Vec3 shot = target.getBoundingBox().getCenter().subtract(chain.from).normalize();
			// The beam is aimed through the target's centre and extends 48 blocks beyond it, so a
			// deflection still has room to travel.
			Vec3 reach = chain.from.add(shot.scale(chain.from.distanceTo(target.getBoundingBox().getCenter()) + 48));
			// The beam passes through earlier victims except the current target. Its burst is
			// larger (5) on a tier-2 final hop and 2 otherwise.
			SpellRays.fire(caster, chain.from, reach, 0.12, damage,
					victim -> victim == target || !chain.hit.contains(victim.getUUID()),
					beam -> SaintVisuals.burst(beam.owner(), "arcana:chain_verdict",
							beam.to(), lastStep && chain.tier >= 2 ? 5 : 2, List.of(beam.from(), beam.to())),
					hit -> {
						LivingEntity victim = hit.contact().target();
						if (victim == null)
							return;
						if (SaintTargets.hit(hit.owner(), victim, hit.from(), damage,
								"arcana:chain_verdict")) {
							// Only damage that actually landed counts toward the tier-2 finale.
							chain.accumulated += damage;
							sound(hit.owner(), hit.contact().at(), SoundEvents.LIGHTNING_BOLT_IMPACT,
									lastStep ? 1.3f : 0.65f, lastStep ? 0.7f : 1.2f);
						}
						// The chain only continues if this caster's beam struck the target.
						connected[0] = hit.owner() == caster && victim == target;
					}, AuraAttack.beam("arcana:chain_verdict"));
			// Ends after the final hop or when this caster's beam did not reach the intended
			// target.
			if (lastStep || !connected[0]) {
				CHAINS.remove(chain);
				continue;
			}
			// The next hop starts from the struck target's eyes.
			chain.from = target.getEyePosition();
			chain.next = next.getUUID();
		}
	}

	private static void crush(ServerPlayer caster, Vec3 center, double radius) {
		// Scans a cube of at most 3 blocks each way, then keeps positions inside the sphere. For
		// example, radius 1.5 scans 2 blocks each way.
		int reach = (int) Math.ceil(Math.min(3, radius));
		BlockPos around = BlockPos.containing(center);
		for (BlockPos pos : BlockPos.betweenClosed(around.offset(-reach, -reach, -reach),
				around.offset(reach, reach, reach))) {
			if (pos.distToCenterSqr(center) > radius * radius || !SaintTargets.safeBlock(caster, pos))
				continue;
			BlockState state = caster.level().getBlockState(pos);
			float hardness = state.getDestroySpeed(caster.level(), pos);
			// Skips air, unbreakable blocks (negative hardness), blocks harder than 1.5, and
			// anything holding fluid.
			if (state.isAir() || hardness < 0 || hardness > 1.5f || !state.getFluidState().isEmpty())
				continue;
			// Each break is posted as a break event for the caster first, and a cancelled event
			// leaves the block intact. Blocks that do break drop their items.
			if (!NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(caster.level(), pos, state, caster)).isCanceled())
				caster.level().destroyBlock(pos, true, caster);
		}
	}

	private static void sound(ServerPlayer caster, Vec3 at, SoundEvent event, float volume, float pitch) {
		// Plays with no excluded player, so the caster hears it along with everyone nearby.
		caster.serverLevel().playSound(null, at.x, at.y, at.z, event, SoundSource.PLAYERS, volume, pitch);
	}

	// ---- Spell link clash ----------------------------------------------

	/**
	 * Reports every live Radiant Lance in the level to the spell clash system.
	 */
	public static void clashTravelers(ServerLevel level, Consumer<SpellClash.Traveler> out) {
		// Each traveler wraps the live Lance object, so clash changes act directly on what tick
		// moves.
		for (Lance lance : LANCES)
			if (lance.level == level)
				out.accept(new LanceTraveler(lance));
	}

	/**
	 * Lets the spell clash system read and steer a lance. While held flag is set, tick leaves the
	 * lance entirely to these methods.
	 */
	private record LanceTraveler(Lance l) implements SpellClash.Traveler {
		@Override
		public Object key() {
			return l.id;
		}

		@Override
		public String spell() {
			return "arcana:radiant_lances";
		}

		@Override
		public boolean alive() {
			// Alive exactly while the lance is still in LANCES; lose and tick removal both end it.
			return LANCES.contains(l);
		}

		@Override
		public net.minecraft.world.phys.Vec3 pos() {
			return l.pos;
		}

		@Override
		public net.minecraft.world.phys.Vec3 vel() {
			// Same capped step that tick uses, so the clash system sees the real per-tick motion.
			Vec3 step = l.to.subtract(l.pos);
			double speed = RadiantLances.speed(l.mastery);
			return step.length() > speed ? step.normalize().scale(speed) : step;
		}

		@Override
		public double radius() {
			return RadiantLances.padding(l.mastery);
		}

		@Override
		public float damage() {
			// Same damage formula tick uses for lance hits.
			return 8 + l.mastery * 1.2f;
		}

		@Override
		public net.minecraft.world.entity.Entity owner() {
			// Null when the owner is offline.
			return l.level.getServer().getPlayerList().getPlayer(l.owner);
		}

		@Override
		public void lose(net.minecraft.world.phys.Vec3 at) {
			// Removes the lance and ends its visual at the clash point; it does not return to
			// tick.
			l.held = false;
			LANCES.remove(l);
			l.pos = at;
			RadiantLances.end(l.id, at);
		}

		@Override
		public boolean hold(net.minecraft.world.phys.Vec3 at, net.minecraft.world.phys.Vec3 look) {
			// The heading is captured only when a hold begins. It falls back to +x when the lance
			// already sits on its destination.
			if (!l.held) {
				// Remember the direction of travel when the hold begins.
				Vec3 to = l.to.subtract(l.pos);
				l.heading = to.lengthSqr() < 1.0e-8 ? new Vec3(1, 0, 0) : to.normalize();
				l.shown = 0;
			}
			l.held = true;
			l.pos = at;
			// Refresh the held lance's visual every few ticks.
			if (l.shown-- <= 0) {
				l.shown = 8;
				ServerPlayer owner = l.level.getServer().getPlayerList().getPlayer(l.owner);
				if (owner != null)
					RadiantLances.flight(l.level, l.id, owner, at, at.add(l.heading.scale(4)),
							look, 40, l.mastery, l.tier);
			}
			return true;
		}

		@Override
		public void release() {
			// Does nothing unless the lance is currently held, so repeated releases are harmless.
			if (!l.held)
				return;
			l.held = false;
			l.from = l.pos;
			double speed = RadiantLances.speed(l.mastery);
			// A released lance flies at least 8 blocks.
			l.to = l.pos.add(l.heading.scale(Math.max(8, l.life * speed)));
			// Life is raised to cover those 8 blocks plus 3 spare ticks; at speed 4 that is at
			// least 5.
			l.life = Math.max(l.life, (int) Math.ceil(8 / speed) + 3);
			ServerPlayer owner = l.level.getServer().getPlayerList().getPlayer(l.owner);
			if (owner != null)
				RadiantLances.flight(l.level, l.id, owner, l.from, l.to, l.heading.scale(speed), l.life,
						l.mastery, l.tier);
		}

		@Override
		public double speed() {
			return RadiantLances.speed(l.mastery);
		}

		@Override
		public void turn(Vec3 pos, net.minecraft.world.entity.LivingEntity quarry) {
			// Redirects the lance at the quarry's centre and 4 blocks past it. When the lance
			// already sits at that centre it returns early, leaving the lance unheld with its old
			// course.
			l.held = false;
			Vec3 center = quarry.getBoundingBox().getCenter();
			Vec3 direction = center.subtract(pos);
			if (direction.lengthSqr() < 1.0e-6)
				return;
			double speed = RadiantLances.speed(l.mastery);
			l.from = pos;
			l.pos = pos;
			l.to = center.add(direction.normalize().scale(4));
			l.life = (int) Math.ceil(pos.distanceTo(l.to) / speed) + 3;
			// The quarry is removed from the hit set and at least one pierce is restored, so the
			// turned lance can strike it again.
			l.hit.remove(quarry.getUUID());
			l.penetration = Math.max(1, l.penetration);
			ServerPlayer owner = l.level.getServer().getPlayerList().getPlayer(l.owner);
			if (owner != null)
				RadiantLances.flight(l.level, l.id, owner, pos, l.to,
						l.to.subtract(pos).normalize().scale(speed), l.life, l.mastery, l.tier);
		}

		@Override
		public boolean struck(net.minecraft.world.entity.LivingEntity quarry) {
			// Reports whether this lance has already struck the quarry.
			return l.hit.contains(quarry.getUUID());
		}
	}

	/**
	 * All spell state is static, so it is cleared when the server stops rather than carried into
	 * the next one started in the same process.
	 */
	@SubscribeEvent
	public static void stopped(ServerStoppedEvent event) {
		CAPTIVES.clear();
		BATTERIES.clear();
		LANCES.clear();
		EMBEDDED.clear();
		CHAINS.clear();
	}

	/**
	 * Counts only prisons this player cast, plus global counts of lances, batteries, embedded
	 * lances and chains. It adds the player's own prison, if held, with its escape numbers and
	 * ticks left, and lists the escape meters of the prisons the player owns.
	 */
	public static Map<String, Object> debug(ServerPlayer player) {
		Captive held = CAPTIVES.get(player.getUUID());
		List<Map<String, Object>> escapes = CAPTIVES.values().stream()
				.filter(c -> c.owner.equals(player.getUUID()))
				.map(c -> Map.<String, Object>of("target", c.target.toString(),
						"need", c.escape.need, "drained", c.escape.drained))
				.toList();
		return Map.of("captives", CAPTIVES.values().stream().filter(c -> c.owner.equals(player.getUUID())).count(),
				"lances", LANCES.size(),
				"batteries", BATTERIES.size(),
				"embedded", EMBEDDED.size(),
				"chains", CHAINS.size(),
				"held", held == null ? Map.of() : Map.of("owner", held.owner.toString(),
						"need", held.escape.need, "drained", held.escape.drained,
						"rate", ESCAPE_RATE,
						"expiresIn", held.expires - held.level.getGameTime()),
				"escapes", escapes);
	}
}
