/*
 * Runs the fire fist's melee combat and block lighting on the server through event handlers that
 * share static maps. An attack stores a Swing per player for the current game tick. The crit
 * handler, the two incoming-damage handlers and the post-damage handler each act only when that
 * Swing's target id and tick match, and the tick Post handler clears every Swing. A landed, fully
 * charged hit queues a Pending flame that the next tick's Pre handler deals as separate damage.
 * That flame can open a Window, which adjusts further damage to the same target while its
 * invulnerability lasts. A short left-click on a block is recorded as a Tap and lit during the
 * tick Post handler, and logout and server stop drop the stored state.
 */
package dev.arcana.magic.firefist;

import dev.arcana.ability.server.RayAbilityAction;
import dev.arcana.magic.fire.FireWorld;
import dev.arcana.magic.server.MagicSounds;
import dev.arcana.magic.server.SpellEvolution;
import dev.arcana.magic.server.SpellMastery;
import dev.arcana.magic.server.SummonAction;
import dev.arcana.magic.shield.ProtectionShields;
import dev.arcana.util.Guard;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.damagesource.DamageContainer;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.entity.PartEntity;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.CriticalHitEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** Combate do punho flamejante: bônus do soco, chama adiada, labareda e ignição por toque. */
@EventBusSubscriber(modid = "arcana")
public final class FireFistCombat {

	/** Tipo de dano da chama do punho. */
	static final ResourceKey<DamageType> FIRE =
		ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.parse("arcana:fire_fist"));

	/** Estado de um golpe do jogador dentro do mesmo tick. */
	private static final class Swing {
		/**
		 * Entity id of the attacked entity, with a multipart piece replaced by its parent; later
		 * handlers compare it with the damaged entity's getId.
		 */
		final int target;
		/**
		 * Game time of the attack; every later handler ignores the Swing unless the current game
		 * time equals it.
		 */
		final long tick;
		/**
		 * Attack strength scale sampled when the attack fired, later used for the bonus, the
		 * full-charge test and visuals.
		 */
		final float charge;
		/**
		 * Multiplier fed to the bonus; it stays 1 unless the crit handler saw a critical hit on
		 * this target in this tick.
		 */
		float crit = 1;
		boolean isCrit;
		/**
		 * Set once the bonus is added, so a second damage event in the same tick is not boosted
		 * again; settle and landed also require it.
		 */
		boolean boosted;
		/**
		 * Set by landed so the effects run at most once per Swing.
		 */
		boolean landed;
		/**
		 * Whether the target's invulnerableTime was at most 10 before the boosted hit; a flame is
		 * queued only when this is true.
		 */
		boolean fresh;
		/**
		 * Bonus actually added, kept only for the trace.
		 */
		double bonus;
		/**
		 * Final incoming amount of the boosted hit as measured in settle, after any window
		 * adjustment.
		 */
		float punch;
		Swing(int target, long tick, float charge) { this.target = target; this.tick = tick; this.charge = charge; }
	}

	/** Janela de invulnerabilidade aberta pela chama, usada para acertar o dano seguinte. */
	private static final class Window {
		final ResourceKey<Level> dimension;
		final long tick;
		/**
		 * Last incoming amount seen in the window; it starts as the punch and changes whenever
		 * settle alters an amount.
		 */
		float vanilla;
		/**
		 * Punch minus the flame damage that landed, for example 10 - 4 = 6.
		 */
		final float offset;
		Window(ResourceKey<Level> dimension, long tick, float vanilla, float offset) {
			this.dimension = dimension;
			this.tick = tick;
			this.vanilla = vanilla;
			this.offset = offset;
		}
	}

	/** Batida num bloco registrada no START. */
	private record Tap(ResourceKey<Level> dimension, BlockPos pos, Direction face, BlockState state, int started) {}

	/** Chama pendente, aplicada no próximo tick do servidor. */
	private record Pending(ServerPlayer player, LivingEntity target, DamageSource source, double power, float punch,
			int tier, float charge, boolean isCrit, double bonus) {}

	/**
	 * Cleared at every ServerTickEvent.Post, so an entry never outlives its tick.
	 */
	private static final Map<UUID, Swing> SWINGS = new HashMap<>();
	/**
	 * Keyed by the target's UUID, not the attacker's.
	 */
	private static final Map<UUID, Window> WINDOWS = new HashMap<>();
	/** Tick da última ignição por jogador. */
	private static final Map<UUID, Integer> IGNITED = new HashMap<>();
	/** Batidas iniciadas; soltar o botão decide se acendem. */
	private static final Map<UUID, Tap> TAPS = new HashMap<>();
	/** Uma batida curta está viva até o próximo tick do mesmo servidor. */
	private static final Map<UUID, Tap> RELEASED = new HashMap<>();
	/**
	 * land stops adding once 256 flames are waiting.
	 */
	private static final List<Pending> PENDING = new ArrayList<>();
	/** Alvo da chama em aplicação, para medir o dano final dela. */
	private static LivingEntity firing;
	/** Dano final medido da chama em aplicação. */
	private static float fired;

	/**
	 * Only static handlers; never instantiated.
	 */
	private FireFistCombat() {
	}

	/** Registra o alvo e a carga do golpe. */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void swing(final AttackEntityEvent event) {
		// Only real server players record swings.
		if (!(event.getEntity() instanceof final ServerPlayer player) || player instanceof FakePlayer) {
			return;
		}
		Guard.run("Fire Fist", player, () -> {
			// An unusable fist drops any earlier swing, so the later handlers in this tick skip
			// the hit.
			if (!FireFist.usable(player)) {
				SWINGS.remove(player.getUUID());
				return;
			}
			// Resolving parts to their parent keeps the id equal to the entity that later receives
			// the damage events.
			final Entity target = event.getTarget() instanceof final PartEntity<?> part ? part.getParent() : event.getTarget();
			// A newer attack by the same player replaces the previous Swing.
			SWINGS.put(player.getUUID(), new Swing(target.getId(), player.serverLevel().getGameTime(),
				player.getAttackStrengthScale(0.5f)));
		});
	}

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void crit(final CriticalHitEvent event) {
		// Cheap exit while no swing is stored this tick.
		if (SWINGS.isEmpty() || !(event.getEntity() instanceof final ServerPlayer player)) {
			return;
		}
		final Swing swing = SWINGS.get(player.getUUID());
		if (swing == null || swing.tick != player.serverLevel().getGameTime()) {
			return;
		}
		final Entity target = event.getTarget() instanceof final PartEntity<?> part ? part.getParent() : event.getTarget();
		if (target.getId() != swing.target) {
			return;
		}
		// O vanilla já decidiu o crítico e o multiplicador.
		swing.isCrit = event.isCriticalHit();
		// The crit factor is derived from the multiplier through FireFistBalance.crit; a
		// non-critical hit keeps 1.
		swing.crit = swing.isCrit ? (float) FireFistBalance.crit(event.getDamageMultiplier()) : 1f;
	}

	/** Soma o bônus do punho ao dano do golpe. */
	@SubscribeEvent
	public static void boost(final LivingIncomingDamageEvent event) {
		final DamageSource source = event.getSource();
		// Only direct player melee damage is boosted; indirect sources stop here.
		if (SWINGS.isEmpty() || !source.is(DamageTypes.PLAYER_ATTACK) || !source.isDirect()
			|| !(source.getEntity() instanceof final ServerPlayer player)) {
			return;
		}
		final Swing swing = SWINGS.get(player.getUUID());
		final LivingEntity target = event.getEntity();
		// A swing is boosted at most once, only on its own target and only in the tick it was
		// recorded.
		if (swing == null || swing.boosted || swing.target != target.getId()
			|| swing.tick != player.serverLevel().getGameTime()) {
			return;
		}
		Guard.run("Fire Fist", player, () -> {
			// Dead targets and entities that SummonAction.friendly reports for this player get no
			// bonus and leave boosted false, so settle and landed skip them too.
			if (FireFist.usable(player) && target.isAlive() && !SummonAction.friendly(player, target)) {
				/* A porteira mede a invulnerabilidade de ENTRADA; este mesmo hit pode consumi-la. */
				swing.fresh = target.invulnerableTime <= 10;
				final double bonus = FireFistBalance.bonus(SpellMastery.damage(player, "arcana:fire_fist"),
					swing.charge, swing.crit);
				// Written as a negated comparison, so a NaN bonus is rejected along with zero and
				// negatives.
				if (!(bonus > 0)) {
					return;
				}
				// The sum is capped at 2048.
				event.setAmount((float) Math.min(1_024d * 2d, event.getAmount() + bonus));
				swing.boosted = true;
				swing.bonus = bonus;
			}
		});
	}

	/** Ajusta o dano final dentro das janelas e mede o soco e a chama. */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void settle(final LivingIncomingDamageEvent event) {
		// Nothing to settle while no swing, window or flame in progress exists.
		if (SWINGS.isEmpty() && WINDOWS.isEmpty() && firing == null) {
			return;
		}
		final LivingEntity target = event.getEntity();
		final DamageSource source = event.getSource();
		Guard.run("Fire Fist", () -> {
			Swing ours = null;
			// Unlike boost, no isDirect check; a matching boosted Swing is enough.
			if (source.is(DamageTypes.PLAYER_ATTACK) && source.getEntity() instanceof final ServerPlayer player) {
				final Swing swing = SWINGS.get(player.getUUID());
				if (swing != null && swing.boosted && swing.target == target.getId()
					&& swing.tick == player.serverLevel().getGameTime()) {
					ours = swing;
				}
			}
			// A combustão da mão passa pelo mesmo evento, mas não tem Swing, crit nem boost.
			if (ours == null && target == FireFistCombat.firing && source.is(FIRE)) {
				// Records the flame's final amount for fire() and skips the window adjustment for
				// it.
				FireFistCombat.fired = event.getAmount();
				return;
			}
			// Every other damage to the target, the boosted punch included, passes through an open
			// window first.
			casualties(event, target, source);
			if (ours != null) {
				// Read after casualties, so the recorded punch already includes any window
				// adjustment.
				ours.punch = event.getAmount();
			}
		});
	}

	/** Acerta o dano que cai dentro de uma janela aberta pela chama. */
	private static void casualties(final LivingIncomingDamageEvent event,
		final LivingEntity target, final DamageSource source) {
		final Window window = WINDOWS.get(target.getUUID());
		if (window == null) {
			return;
		}
		final long now = target.level().getGameTime();
		// Closes the window on a dimension change, after 10 ticks (opened at tick 100, closed at
		// tick 110), once invulnerableTime drops to 10 or less, or for sources that bypass the
		// cooldown.
		if (window.dimension != target.level().dimension() || now - window.tick >= 10
			|| target.invulnerableTime <= 10 || source.is(DamageTypeTags.BYPASSES_COOLDOWN)) {
			WINDOWS.remove(target.getUUID());
			return;
		}
		final float amount = event.getAmount();
		final float settled = FireFistBalance.settle(amount, window.vanilla, window.offset);
		// A NaN result zeroes the damage.
		if (Float.isNaN(settled)) {
			event.setAmount(0f);
		} else if (settled != amount) {
			event.setAmount(settled);
			// Remembering the incoming amount makes the next hit in the same window compare
			// against this one.
			window.vanilla = amount;
		}
	}

	/** Dispara os efeitos do punho depois do dano aplicado. */
	@SubscribeEvent
	public static void landed(final LivingDamageEvent.Post event) {
		final DamageSource source = event.getSource();
		if (SWINGS.isEmpty() || !source.is(DamageTypes.PLAYER_ATTACK)
			|| !(source.getEntity() instanceof final ServerPlayer player)) {
			return;
		}
		final Swing swing = SWINGS.get(player.getUUID());
		final LivingEntity target = event.getEntity();
		// landed must be set before the Guard call so a failing land still never runs twice for
		// this Swing.
		if (swing == null || !swing.boosted || swing.landed
			|| swing.target != target.getId() || swing.tick != player.serverLevel().getGameTime()) {
			return;
		}
		swing.landed = true;
		// Só conta como acerto o dano não bloqueado que chegou à vida ou à absorção.
		final boolean struck = event.getBlockedDamage() <= 0f
			&& (event.getNewDamage() > 0f || event.getReduction(DamageContainer.Reduction.ABSORPTION) > 0f);
		// Even a blocked or zero hit reaches land, which then only writes a trace.
		Guard.run("Fire Fist", player, () -> land(player, target, swing, struck));
	}

	private static void land(final ServerPlayer player, final LivingEntity target, final Swing swing,
		final boolean struck) {
		if (!struck) {
			FireFist.trace("fire_fist_punch", player, "target", target.getUUID().toString(), "landed", false);
			return;
		}
		final ServerLevel level = player.serverLevel();
		final long now = level.getGameTime();
		final int tier = FireFistBalance.tier(SpellEvolution.tier(player, "arcana:fire_fist"));
		final double power = SpellMastery.damage(player, "arcana:fire_fist");
		// Só a carga plena aciona a chama.
		final boolean charged = FireFistBalance.charged(swing.charge);
		final boolean doused = FireFistRules.doused(player);
		final boolean resists = target.fireImmune() || target.hasEffect(MobEffects.FIRE_RESISTANCE);
		// Null when the fire_fist damage type is absent from the registry; then neither the flame
		// nor the flare fires.
		final DamageSource source = level.registryAccess().registryOrThrow(Registries.DAMAGE_TYPE)
			.getHolder(FIRE).map(h -> new DamageSource(h, player, player)).orElse(null);
		// Fire resistance does not stop the flame here, only fire immunity; it only stops the
		// ignition below.
		final boolean fire = charged && swing.fresh && !doused && source != null && target.isAlive()
			&& !target.fireImmune();
		// The flame is deferred to the next tick's Pre handler; with 256 already waiting it is
		// dropped, while ignition and visuals still happen.
		if (fire && PENDING.size() < 256) {
			PENDING.add(new Pending(player, target, source, power, swing.punch, tier, swing.charge,
				swing.isCrit, swing.bonus));
		}
		if (!doused && !resists && target.isAlive()) {
			// Any landed, boosted hit ignites, charged or not.
			target.igniteForSeconds(FireFistBalance.burnSeconds(tier));
		}
		// Mastery is credited for every landed, boosted hit.
		SpellMastery.combat(player, "arcana:fire_fist");
		// Ponto de impacto na caixa do alvo, ou o centro dela.
		final Vec3 eye = player.getEyePosition();
		final AABB box = target.getBoundingBox().inflate(0.1);
		// Ray from the eye along the look direction, reach plus one block, against the slightly
		// inflated target box.
		final Vec3 at = box.clip(eye, eye.add(player.getLookAngle().scale(player.entityInteractionRange() + 1)))
			.orElse(box.getCenter());
		// Direção do olho até o ponto de impacto.
		Vec3 dir = at.subtract(eye);
		// A near-zero vector would not normalize, so the look direction is used instead.
		dir = dir.lengthSqr() > 1e-8 ? dir.normalize() : player.getLookAngle();
		// A non-finite point or direction skips the sound, visuals and flare, but not the flame or
		// ignition above.
		if (Double.isFinite(at.x + at.y + at.z) && Double.isFinite(dir.x + dir.y + dir.z)) {
			if (!doused) {
				MagicSounds.at(level, at, "fire_fist_hit", charged ? 1f : 0.6f,
					0.92f + player.getRandom().nextFloat() * 0.16f);
			}
			// Visual kind: 5 when doused, otherwise 1 for a crit and 0 for a plain hit.
			final int kind = doused ? 5 : swing.isCrit ? 1 : 0;
			FireFistVisuals.punch(level, player, at, dir, kind, tier, swing.charge,
				player.getUUID().getLeastSignificantBits() ^ now);
			// The flare needs tier 2 and full charge but, unlike the flame, not a fresh target.
			if (tier == 2 && charged && !doused && source != null) {
				flare(player, target, at, dir, FireFistBalance.fire(power), source);
			}
		}
		// Com chama, o registro sai depois dela.
		if (!fire) {
			// Hits that queued a flame are traced from fire() instead, with the flame's damage
			// filled in.
			tracePunch(player, target, swing.charge, swing.isCrit, swing.bonus, swing.punch, 0f, doused, tier);
		}
	}

	private static void tracePunch(final ServerPlayer player, final LivingEntity target, final float charge,
		final boolean isCrit, final double bonus, final float punch, final float fire,
		final boolean doused, final int tier) {
		// Charge is rounded to two decimals, e.g. 0.876 becomes 88 / 100 = 0.88.
		FireFist.trace("fire_fist_punch", player, "target", target.getUUID().toString(),
			"charge", Math.round(charge * 100f) / 100d, "crit", isCrit, "bonus", bonus, "punch", punch,
			"fire", fire, "doused", doused, "landed", true, "tier", tier, "health", target.getHealth());
	}

	/** Aplica as chamas pendentes no início do tick. */
	@SubscribeEvent
	public static void pending(final ServerTickEvent.Pre event) {
		if (PENDING.isEmpty()) {
			return;
		}
		// Copy then clear, so flames queued while these are applied wait for the next tick.
		final List<Pending> batch = List.copyOf(PENDING);
		PENDING.clear();
		for (final Pending p : batch) {
			Guard.run("Fire Fist", p.player(), () -> fire(p));
		}
	}

	private static void fire(final Pending p) {
		final ServerPlayer player = p.player();
		final LivingEntity target = p.target();
		final ServerLevel level = player.serverLevel();
		final long now = level.getGameTime();
		float fireLanded = 0f;
		// If the player or target no longer qualifies, no damage is dealt, but the trace still
		// runs with fire 0.
		if (FireFist.usable(player) && target.isAlive() && target.level() == level && !target.fireImmune()) {
			// settle reads firing to recognise this flame and stores its final amount in fired.
			firing = target;
			fired = 0f;
			try {
				// A rejected hurt leaves fireLanded at 0, so no window opens.
				if (target.hurt(p.source(), (float) FireFistBalance.fire(p.power()))) {
					fireLanded = fired;
				}
			} finally {
				// Cleared in finally so a failing hurt cannot leave later damage to this target
				// treated as the flame.
				firing = null;
			}
			/* A janela só abre quando a chama feriu de fato e menos que o soco. */
			if (fireLanded > 0f && p.punch() > fireLanded) {
				// From 64 windows on, those at least 10 ticks old are pruned before adding.
				if (WINDOWS.size() >= 64) {
					WINDOWS.values().removeIf(w -> now - w.tick >= 10L);
				}
				// At most 256 windows; a second window for the same target replaces the first.
				if (WINDOWS.size() < 256) {
					WINDOWS.put(target.getUUID(),
						new Window(level.dimension(), now, p.punch(), p.punch() - fireLanded));
				}
			}
		}

		tracePunch(player, target, p.charge(), p.isCrit(), p.bonus(), p.punch(), fireLanded, false, p.tier());
	}

	/**
	 * Labareda frontal: até três alvos, do mais perto ao mais longe, sem i-frames ativos e com linha livre.
	 */
	private static void flare(final ServerPlayer player, final LivingEntity target, final Vec3 at,
		final Vec3 dir, final double fire, final DamageSource source) {
		final ServerLevel level = player.serverLevel();
		// Candidates come from a box reaching 4 blocks from the impact point on each axis.
		final AABB box = new AABB(at, at).inflate(4d);
		// The flare is skipped unless the whole box is loaded.
		if (!FireWorld.loaded(level, box)) {
			return;
		}
		final ArrayList<LivingEntity> candidates = new ArrayList<>(
			level.getEntitiesOfClass(LivingEntity.class, box,
				e -> e != target && e != player && e.isAlive() && !e.isSpectator() && e.isPickable()
					&& !e.isInvulnerable() && e.invulnerableTime <= 10
					&& !SummonAction.friendly(player, e)
					&& !ProtectionShields.shelters(e, at, player)));
		// Nearest first by squared distance from box centre to the impact point, so the three-hit
		// limit keeps the closest.
		candidates.sort(Comparator.comparingDouble(e -> e.getBoundingBox().getCenter().distanceToSqr(at)));
		int hits = 0;
		final ArrayList<String> targets = new ArrayList<>();
		for (final LivingEntity e : candidates) {
			if (hits >= 3) {
				break;
			}
			final Vec3 center = e.getBoundingBox().getCenter();
			final Vec3 d = center.subtract(at);
			// Each candidate must lie inside the flare shape along dir and have no block collider
			// between the impact point and its centre.
			if (!FireFistBalance.inFlare(d.x, d.y, d.z, dir.x, dir.y, dir.z)
				|| level.clip(new ClipContext(at, center, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE,
					player)).getType() != HitResult.Type.MISS) {
				continue;
			}
			// Only damage that hurt accepted counts toward the three hits.
			if (e.hurt(source, (float) FireFistBalance.flare(fire))) {
				hits++;
				targets.add(e.getUUID().toString());
				if (!e.fireImmune() && !e.hasEffect(MobEffects.FIRE_RESISTANCE)) {
					e.igniteForSeconds(6f);
				}
			}
		}
		// Visuals and sound play even with zero hits; the extra XOR keeps this seed apart from the
		// punch's.
		FireFistVisuals.punch(level, player, at, dir, 2, 2, 1,
			player.getUUID().getLeastSignificantBits() ^ level.getGameTime() ^ 0x5a5aL);
		MagicSounds.at(level, at, "fire_fist_flare", 1f, 1f);
		FireFist.trace("fire_fist_flare", player, "hits", hits, "targets", targets,
			"damage", FireFistBalance.flare(fire));
	}

	/** Registra batidas em blocos; soltar logo depois vale como toque que acende. */
	@SubscribeEvent
	public static void kindle(final PlayerInteractEvent.LeftClickBlock event) {
		// Only server-side events from real players are handled.
		if (event.getLevel().isClientSide() || !(event.getEntity() instanceof final ServerPlayer player)
			|| player instanceof FakePlayer) {
			return;
		}
		final var action = event.getAction();
		Guard.run("Fire Fist", player, () -> {
			final UUID id = player.getUUID();
			final ServerLevel level = player.serverLevel();
			// Uses the server tick counter, matching Tap.started and IGNITED.
			final int now = player.server.getTickCount();
			final BlockPos pos = event.getPos();
			if (action == PlayerInteractEvent.LeftClickBlock.Action.START) {
				// A new press cancels any release still waiting to be lit.
				RELEASED.remove(id);
				// A rejected press also discards any earlier tap.
				if (!FireFist.usable(player) || player.isShiftKeyDown() || player.isCreative()
					|| event.getFace() == null || !player.canInteractWithBlock(pos, 1d)
					|| !loaded(level, pos)) {
					TAPS.remove(id);
					return;
				}
				// Stores an immutable copy of the position and the block state at the press, which
				// light() compares later.
				TAPS.put(id, new Tap(level.dimension(), pos.immutable(), event.getFace(),
					level.getBlockState(pos), now));
				return;
			}
			// Any non-START action consumes the stored tap, whether or not it qualifies.
			final Tap tap = TAPS.remove(id);
			// Only an ABORT on the same block and dimension, reported with face DOWN, and judged
			// short enough by FireFistBalance.tap counts as a tap.
			if (action != PlayerInteractEvent.LeftClickBlock.Action.ABORT || tap == null
				|| event.getFace() != Direction.DOWN || !tap.pos().equals(pos)
				|| tap.dimension() != level.dimension() || !FireFistBalance.tap(tap.started(), now)) {
				return;
			}
			// Lit during the following ServerTickEvent.Post.
			RELEASED.put(id, tap);
		});
	}

	private static void lightReleasedTaps(final MinecraftServer server) {
		if (RELEASED.isEmpty()) {
			return;
		}
		// Copy then clear, so each release is attempted once.
		final List<Map.Entry<UUID, Tap>> released = List.copyOf(RELEASED.entrySet());
		RELEASED.clear();
		for (final var entry : released) {
			// Players who went offline are skipped.
			final ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
			if (player != null) {
				Guard.run("Fire Fist", player, () -> light(player, entry.getValue()));
			}
		}
	}

	private static void light(final ServerPlayer player, final Tap tap) {
		// Conditions are checked again when lighting, since they may have changed since the press.
		if (!FireFist.usable(player) || player.isShiftKeyDown() || player.isCreative()
			|| FireFistRules.doused(player) || player.level().dimension() != tap.dimension()) {
			return;
		}
		final ServerLevel level = player.serverLevel();
		final int now = player.server.getTickCount();
		final BlockPos pos = tap.pos();
		final Direction face = tap.face();
		final BlockPos fire = pos.relative(face);
		// Intervalo mínimo de 10 ticks entre ignições.
		final Integer last = IGNITED.get(player.getUUID());
		// At most one lighting per 10 ticks: last 100 and now 105 is blocked, now 110 passes; a
		// negative gap is not blocked.
		if (last != null && now - last < 10 && now - last >= 0) {
			return;
		}
		// Both the tapped block and the block in front of the face must be within reach rules and
		// loaded.
		if (!player.canInteractWithBlock(pos, 1d) || !loaded(level, pos) || !loaded(level, fire)) {
			return;
		}
		// O fogo não nasce dentro do próprio jogador.
		if (new AABB(fire).intersects(player.getBoundingBox())) {
			return;
		}
		// O bloco mudou desde a batida.
		if (level.getBlockState(pos) != tap.state()) {
			// Compared by reference to the state captured at the press.
			return;
		}
		if (!FireFistRules.faces(player.getEyePosition(), level, pos, face, CollisionContext.of(player))) {
			return;
		}
		// The cooldown starts once all checks pass, even if the block is not flammable or ignite
		// does not place fire.
		IGNITED.put(player.getUUID(), now);
		final Vec3 normal = Vec3.atLowerCornerOf(face.getNormal());
		// Just outside the tapped face, so the visuals sit on its surface.
		final Vec3 at = Vec3.atCenterOf(pos).add(normal.scale(0.51));
		final int tier = SpellEvolution.tier(player, "arcana:fire_fist");
		final long seed = player.getUUID().getLeastSignificantBits() ^ level.getGameTime() ^ now;
		// A non-flammable face only plays visual kind 4 and is not traced.
		if (!level.getBlockState(pos).isFlammable(level, pos, face)) {
			FireFistVisuals.punch(level, player, at, normal, 4, tier, 1d, seed);
			return;
		}
		final String result = RayAbilityAction.ignite(player, new BlockHitResult(
			Vec3.atCenterOf(pos), face, pos, false));
		// Only the "placed" result plays the ignite sound and visual kind 3; anything else plays
		// kind 4.
		if ("placed".equals(result)) {
			MagicSounds.at(level, Vec3.atCenterOf(fire), "fire_fist_ignite", 1f, 1f);
			FireFistVisuals.punch(level, player, at, normal, 3, tier, 1d, seed);
		} else {
			FireFistVisuals.punch(level, player, at, normal, 4, tier, 1d, seed);
		}
		// held is the number of ticks between press and lighting.
		FireFist.trace("fire_fist_ignite", player, "pos", List.of(pos.getX(), pos.getY(), pos.getZ()), "face",
			face.getName(), "held", now - tap.started(), "result", result);
	}

	/** Dentro da borda do mundo e com o chunk já carregado. */
	static boolean loaded(final ServerLevel level, final BlockPos pos) {
		// getChunkNow only reports chunks already loaded, so this test never loads one.
		return FireFistRules.inWorld(pos, level, level.getWorldBorder(),
			c -> level.getChunkSource().getChunkNow(ChunkPos.getX(c), ChunkPos.getZ(c)) != null);
	}

	@SubscribeEvent(priority = EventPriority.LOW)
	public static void dig(final PlayerEvent.BreakSpeed event) {
		if (!(event.getEntity() instanceof final ServerPlayer player) || player instanceof FakePlayer) {
			return;
		}
		Guard.run("Fire Fist", player, () -> {
			// Uses active rather than usable, unlike the other handlers.
			if (!FireFist.active(player)) {
				return;
			}
			// The new speed comes from FireFistRules.speed, given the block, the current speed,
			// the spell tier and whether the hands are free.
			event.setNewSpeed(FireFistRules.speed(event.getState(), event.getNewSpeed(),
				SpellEvolution.tier(player, "arcana:fire_fist"), FireFistRules.handsFree(player)));
		});
	}

	@SubscribeEvent
	public static void tick(final ServerTickEvent.Post event) {
		// Clearing here bounds every Swing to the tick that created it.
		SWINGS.clear();
		Guard.run("Fire Fist", () -> lightReleasedTaps(event.getServer()));
	}

	/** Esquece todo o estado do jogador. */
	static void forget(final UUID id) {
		// Removes entries keyed by this UUID; WINDOWS is keyed by target, so only a window on this
		// player as target goes.
		SWINGS.remove(id);
		IGNITED.remove(id);
		TAPS.remove(id);
		RELEASED.remove(id);
		WINDOWS.remove(id);
	}

	@SubscribeEvent
	public static void logout(final PlayerEvent.PlayerLoggedOutEvent event) {
		Guard.always("Fire Fist (cleanup)", () -> forget(event.getEntity().getUUID()));
	}

	@SubscribeEvent
	public static void stopped(final ServerStoppedEvent event) {
		// Resets every map, the queue and firing when the server stops.
		Guard.always("Fire Fist (cleanup)", () -> {
			SWINGS.clear();
			WINDOWS.clear();
			IGNITED.clear();
			TAPS.clear();
			RELEASED.clear();
			PENDING.clear();
			firing = null;
		});
	}
}
