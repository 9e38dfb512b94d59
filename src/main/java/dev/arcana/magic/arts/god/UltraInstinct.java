package dev.arcana.magic.arts.god;

import dev.arcana.ability.api.AbilityDefinition;
import dev.arcana.ability.data.AbilityCatalog;
import dev.arcana.ability.server.AbilityManager;
import dev.arcana.ability.server.ManaPool;
import dev.arcana.dev.control.CombatTrace;
import dev.arcana.magic.antimagic.AntiMagic;
import dev.arcana.magic.antimagic.AntiMagicVersions;
import dev.arcana.magic.arts.Art;
import dev.arcana.magic.arts.ArtsStatus;
import dev.arcana.magic.blockmimic.BlockMimicry;
import dev.arcana.magic.data.MagicCatalog;
import dev.arcana.magic.deflectingaura.DeflectableProjectile;
import dev.arcana.magic.deflectingaura.DeflectingAura;
import dev.arcana.magic.eyes.EyeService;
import dev.arcana.magic.eyes.Eyes;
import dev.arcana.magic.prison.PrisonCapture;
import dev.arcana.magic.server.ArcanaTornado;
import dev.arcana.magic.server.MagicServer;
import dev.arcana.magic.server.PassiveHooks;
import dev.arcana.magic.server.SpellEvolution;
import dev.arcana.magic.server.SpellMastery;
import dev.arcana.magic.server.WildShape;
import dev.arcana.magic.timestop.TimeStop;
import dev.arcana.text.ArcanaText;
import dev.arcana.util.Guard;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.FireworkRocketEntity;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.entity.projectile.LargeFireball;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.Snowball;
import net.minecraft.world.entity.projectile.ThrownEgg;
import net.minecraft.world.entity.projectile.ThrownEnderpearl;
import net.minecraft.world.entity.projectile.ThrownTrident;
import net.minecraft.world.entity.projectile.WitherSkull;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/// Ultra Instinct: an autonomous dodge that answers real incoming hits with
/// movement drawn from the countered blow's direction instead of a defensive
/// shield. It does not act while held or against blows beyond its limit.
@EventBusSubscriber(modid = "arcana")
public final class UltraInstinct {
	public static final String SPELL = "arcana:ultra_instinct";

	private static final String KEY = "arcana_ultra_instinct";
	private static final String EYE_KEY = "arcana_foresight_dodge";
	/// Mastery level an eye dodge is read at; its tier is always zero.
	private static final int EYE_LEVEL = 10;

	record Blow(
			int kind,
			Vec3 direction,
			@Nullable Vec3 from,
			double raw,
			double amount,
			@Nullable Entity attacker,
			boolean cooldown
	) {}

	private static final class Flow {
		/// First dodge is always paid; cheap follow-ups use the 0.5-second limb.
		long until = Long.MIN_VALUE;
		long cueAt = -1000L;
		int last = -1;
		int count;
		int counter;
		int shown = -1;
		boolean fading;
		final Map<UUID, Long> passed = new HashMap<>();
		/// Latest answered blow, for the debug overlay.
		Map<String, Object> lastDodge = Map.of();
		/// Latest refused blow, for the debug overlay.
		Map<String, Object> lastRefusal = Map.of();
	}

	private static final Map<UUID, Flow> FLOWS = new ConcurrentHashMap<>();

	/// The Eye wearer's own dodge flow, kept apart so neither window resets
	/// the other's.
	private static final Map<UUID, Flow> EYE_FLOWS = new ConcurrentHashMap<>();
	private static final Set<UUID> ACTIVE = ConcurrentHashMap.newKeySet();

	/// The dodge eye each opened eye wearer is reading, when one is open.
	private static final Map<UUID, String> EYE_ACTIVE = new ConcurrentHashMap<>();

	/// Eye color per dodge-reading eye, driven by `registerEye`.
	private static final Map<String, Integer> DODGE_EYES =
			new LinkedHashMap<>(Map.of("foresight", 3));

	public static final PassiveHooks HOOKS = new PassiveHooks() {
		@Override public void changedDimension(ServerPlayer p) {
			// New tracking relationships do not inherit old state packets.
			broadcast(p, true, 0);
		}

		@Override public void enable(ServerPlayer p, MagicCatalog.Spell spell) {
			ACTIVE.add(p.getUUID());
			Flow flow = flow(p);
			// Enabling resets the window and count so a toggle cycle cannot carry a free window
			// over.
			flow.until = Long.MIN_VALUE;
			flow.fading = false;
			flow.count = 0;
			flow.passed.clear();
			// Start read-only; the first successful dodge pays and consumes.
			flow.shown = (int) Math.floor(refresh(p));
			broadcast(p, true, 1);
			sound(p, SoundEvents.ILLUSIONER_PREPARE_MIRROR, 0.8F, 1.3F);
			sound(p, SoundEvents.BEACON_ACTIVATE, 0.45F, 1.75F);
			sound(p, SoundEvents.AMETHYST_BLOCK_RESONATE, 0.7F, 0.7F);
		}

		@Override public boolean tick(ServerPlayer p) {
			if (Guard.off("Ultra Instinct")) return false;

			long now = p.serverLevel().getGameTime();
			Flow flow = flow(p);

			// Spending mutates server data immediately. Clients read that
			// authority once per half second.
			if (now % 10L == 0L) {
				int whole = (int) Math.floor(refresh(p));
				if (whole != flow.shown) {
					flow.shown = whole;
					broadcast(p, true, 0);
				}
			}
			// Every 40 ticks state is resent regardless, and remembered projectiles past their
			// one-second expiry are dropped.
			if (now % 40L == 0L) {
				broadcast(p, true, 0);
				flow.passed.values().removeIf(until -> until < now);
			}
			return true;
		}

		@Override public boolean second(ServerPlayer p, MagicCatalog.Spell spell) {
			// Upkeep each second; failing to pay fades the art.
			if (ManaPool.spend(p, SpellEvolution.upkeep(p, spell))) return true;
			fade(p, ArcanaText.tr("arcana.ultra_instinct.unpaid"));
			return true;
		}

		@Override public void disable(ServerPlayer p, boolean recoil, boolean quiet) {
			ACTIVE.remove(p.getUUID());
			// The flow is removed here, so fade state must be read before broadcasting.
			Flow flow = FLOWS.remove(p.getUUID());
			boolean fading = flow != null && flow.fading;
			// Explicit reason keeps the caller, not the fade flag, in charge.
			broadcast(p, false, quiet ? 4 : (fading ? 3 : 2));
			if (quiet) return;
			sound(p, SoundEvents.BEACON_DEACTIVATE, 0.45F, 1.6F);
			sound(p, SoundEvents.AMETHYST_BLOCK_CHIME, 0.6F, fading ? 0.7F : 1.3F);
		}

		@Override public Component releasedText(MagicCatalog.Spell spell, boolean recoil) {
			return ArcanaText.tr("arcana.ultra_instinct.released");
		}
	};

	public static final Art ART = Art.toggle(SPELL, 401, HOOKS);

	static {
		ArtsStatus.listen(UltraInstinct::incoming);
	}

	private UltraInstinct() {}

	public static boolean active(ServerPlayer p) {
		return ACTIVE.contains(p.getUUID())
				&& MagicServer.INSTANCE.profile(p).passives.contains(SPELL);
	}

	/// Registers an eye to read dodge with `color`.
	public static void registerEye(String eye, int color) {
		// Colors must be 0x000004 to 0xFFFFFF; values 1 to 3 stay reserved for tier palettes.
		// Re-registering an eye fails, as does an eye unknown to Eyes.
		if (Eyes.get(eye) == null || color <= 0x000003 || color > 0xFFFFFF
				|| DODGE_EYES.putIfAbsent(eye, color) != null) {
			throw new IllegalArgumentException("Invalid dodge eye: " + eye);
		}
	}

	/// True while the Foresight Eye is the open dodge eye source.
	public static boolean foresightActive(ServerPlayer p) {
		return dodgeEyeActive(p) && EyeService.state(p).hasOpen("foresight");
	}

	/// True while a player reads dodge through one of the dodge eyes.
	public static boolean dodgeEyeActive(ServerPlayer p) {
		String eye = EYE_ACTIVE.get(p.getUUID());
		return eye != null && !Guard.off("Demon Eyes")
				&& EyeService.state(p).hasOpen(eye);
	}

	/// The dodge eye a player reads through, opened or first worn.
	private static String eyeId(ServerPlayer p) {
		String current = EYE_ACTIVE.get(p.getUUID());
		if (current != null) return current;
		// Falls back to the first worn dodge eye in registration order, then to foresight.
		return DODGE_EYES.keySet().stream()
				.filter(id -> EyeService.state(p).side(id) >= 0)
				.findFirst().orElse("foresight");
	}

	/// True while either dodge source should use the answered-hit limb.
	private static boolean enabled(ServerPlayer p) {
		return active(p) || dodgeEyeActive(p);
	}

	/// An opened eye dodges on its own limb while the toggle is off.
	private static boolean eyeMode(ServerPlayer p) {
		return !active(p) && dodgeEyeActive(p);
	}

	private static int level(ServerPlayer p, boolean eye) {
		return eye ? EYE_LEVEL : SpellMastery.level(p, SPELL);
	}

	private static int tier(ServerPlayer p, boolean eye) {
		return eye ? 0 : SpellEvolution.tier(p, SPELL);
	}

	private static int palette(ServerPlayer p, boolean eye) {
		// Anti-mage players use a fixed red only on the toggle.
		if (!eye && AntiMagic.antiMage(p)) return 0xD8203A;
		return eye ? DODGE_EYES.getOrDefault(eyeId(p), 3) : tier(p, false);
	}

	/// Server truth for the Foresight Eye toggle.
	public static void foresight(ServerPlayer p, boolean opening) {
		dodgeEye(p, "foresight", opening);
	}

	/// Server truth for an eye going read-only or being opened.
	public static void dodgeEye(ServerPlayer p, String eye, boolean opening) {
		if (!DODGE_EYES.containsKey(eye)) {
			throw new IllegalArgumentException("Unknown dodge eye: " + eye);
		}
		if (opening) {
			// Reopening an eye already being read keeps its window and remembered projectiles.
			boolean fresh = EYE_ACTIVE.put(p.getUUID(), eye) == null;
			Flow flow = flow(p, true);
			if (fresh) {
				flow.until = Long.MIN_VALUE;
				flow.passed.clear();
			}
			flow.shown = (int) Math.floor(refresh(p, true));
		} else if (eye.equals(EYE_ACTIVE.get(p.getUUID()))) {
			// Keep reading through any other open dodge eye once one closes.
			String other = DODGE_EYES.keySet().stream()
					.filter(id -> !id.equals(eye)
							&& EyeService.state(p).hasOpen(id))
					.findFirst().orElse(null);
			if (other != null) {
				EYE_ACTIVE.put(p.getUUID(), other);
				// A fresh color, not a close, until no eye is open.
				opening = true;
			} else {
				EYE_ACTIVE.remove(p.getUUID());
				EYE_FLOWS.remove(p.getUUID());
			}
		} else {
			// Closing an eye that is not the one being read changes nothing and sends nothing.
			return;
		}
		broadcast(p, opening, opening ? 1 : 2, true);

		MagicServer.INSTANCE.sync(p, false);
	}

	/// Server-mutated recovery display for the Foresight Eye.
	public static void foresightTick(ServerPlayer p) {
		dodgeEyeTick(p);
	}

	/// Server-mutated recovery display for whatever dodge eye is open.
	public static void dodgeEyeTick(ServerPlayer p) {
		if (!dodgeEyeActive(p)) return;
		long now = p.serverLevel().getGameTime();
		Flow flow = flow(p, true);
		if (now % 10L == 0L) {
			int whole = (int) Math.floor(refresh(p, true));
			if (whole != flow.shown) {
				flow.shown = whole;
				broadcast(p, true, 0, true);
				MagicServer.INSTANCE.sync(p, false);
			}
		}
		if (now % 40L == 0L) {
			broadcast(p, true, 0, true);
			flow.passed.values().removeIf(until -> until < now);
		}
	}

	private static Flow flow(ServerPlayer p) {
		return FLOWS.computeIfAbsent(p.getUUID(), id -> new Flow());
	}

	/// The eye dodge flow when `eye` is set, otherwise the toggle's flow.
	private static Flow flow(ServerPlayer p, boolean eye) {
		return eye ? EYE_FLOWS.computeIfAbsent(p.getUUID(), id -> new Flow()) : flow(p);
	}

	public static int max(ServerPlayer p) {
		return UltraInstinctBalance.charges(
				SpellMastery.level(p, SPELL),
				SpellEvolution.tier(p, SPELL));
	}

	private static CompoundTag data(ServerPlayer p, boolean eye) {
		String key = eye ? EYE_KEY : KEY;
		CompoundTag persistent = p.getPersistentData();
		if (!persistent.contains(key)) persistent.put(key, new CompoundTag());
		return persistent.getCompound(key);
	}

	public static double refresh(ServerPlayer p) {
		return refresh(p, false);
	}

	/**
	 * Charges refill continuously at one per 600 ticks, using overworld time so dimension changes
	 * don't skew the elapsed count. Example: 2.4 charges stored 900 ticks ago gives 2.4 + 1.5 =
	 * 3.9, capped at the maximum.
	 */
	private static double refresh(ServerPlayer p, boolean eye) {
		CompoundTag data = data(p, eye);
		int max = UltraInstinctBalance.charges(level(p, eye), tier(p, eye));
		long now = p.server.overworld().getGameTime();
		// A missing or non-finite stored value starts the pool full.
		double value = data.contains("charges") ? data.getDouble("charges") : max;
		if (!Double.isFinite(value)) value = max;
		// Elapsed time is clamped to 0..9600 ticks (16 charges' worth), so a clock that went
		// backwards adds nothing and a long absence cannot overflow the refill.
		long elapsed = data.contains("tick")
				? Math.clamp(now - data.getLong("tick"), 0L, 9_600L) : 0L;

		value = Math.clamp(value + elapsed / 600.0, 0.0, max);
		data.putDouble("charges", value);
		data.putLong("tick", now);
		return value;
	}

	/**
	 * Refreshing first stamps the current tick, so the new value is not later credited with time
	 * that passed before the spend.
	 */
	private static void store(ServerPlayer p, double value, boolean eye) {
		refresh(p, eye);
		data(p, eye).putDouble("charges",
				Math.clamp(value, 0.0, UltraInstinctBalance.charges(level(p, eye), tier(p, eye))));
	}

	private static void fade(ServerPlayer p, Component message) {
		flow(p).fading = true;
		MagicServer.INSTANCE.endPassiveWith(p, SPELL, true, message);
	}

	private static float incoming(LivingIncomingDamageEvent event, LivingEntity target,
			@Nullable LivingEntity attacker, boolean spell, float amount) {
		if (!(target instanceof ServerPlayer p) || !enabled(p) || amount <= 0.0F) return amount;

		DamageSource source = event.getSource();
		boolean[] slipped = {false};
		// The limit is judged on the larger of the original and current amount,
		// the cost on the current amount.
		Guard.run("Ultra Instinct (dodge)", p, () -> {
			if (!dodgeable(p, source)) return;
			// Example: original 30 reduced to 12 is judged against the limit as 30 but priced as
			// 12.
			slipped[0] = evade(p, blow(p, source, Math.max(event.getOriginalAmount(), amount), amount));
		});

		if (slipped[0]) {
			// Cancelled and also returned as zero so later listeners see no damage.
			event.setCanceled(true);
			return 0.0F;
		}
		return amount;
	}

	/// A dodged projectile is remembered for a second so that repeat impacts
	/// from it are cancelled as well.
	@SubscribeEvent(priority = EventPriority.HIGH)
	public static void impact(ProjectileImpactEvent event) {
		if (!(event.getRayTraceResult() instanceof EntityHitResult hit)
				|| !(hit.getEntity() instanceof ServerPlayer p) || !enabled(p)) return;

		Projectile shot = event.getProjectile();
		if (shot.level().isClientSide || !shotLike(shot)) return;

		Guard.run("Ultra Instinct (dodge)", p, () -> {
			long now = p.serverLevel().getGameTime();
			Flow flow = flow(p, eyeMode(p));
			// The same projectile within 20 ticks of a dodge is cancelled again without paying,
			// covering piercing arrows or repeat impact events.
			Long passed = flow.passed.get(shot.getUUID());
			if (passed != null && passed >= now) {
				event.setCanceled(true);
				return;
			}

			Entity owner = shot.getOwner();
			// Own shots and non-hostile owners hit normally.
			if (owner == p || !DeflectingAura.hostile(p, owner)) return;

			double threat = threat(shot);
			if (threat <= 0) return;

			Vec3 velocity = shot.getDeltaMovement();
			// A near-stationary shot falls back to the line from shot to player, then to the
			// reverse look direction if that line is degenerate too.
			Vec3 direction = velocity.lengthSqr() > 1e-6
					? velocity.normalize()
					: p.position().subtract(shot.position()).normalize();
			if (!Double.isFinite(direction.x)) direction = p.getLookAngle().scale(-1.0);
			if (evade(p, new Blow(1, direction, shot.position(), threat, threat, owner, false))) {
				event.setCanceled(true);
				flow.passed.put(shot.getUUID(), now + 20L);
			}
		});
	}

	private static boolean shotLike(Projectile shot) {
		return !(shot instanceof FishingHook || shot instanceof Snowball
				|| shot instanceof ThrownEgg || shot instanceof ThrownEnderpearl
				|| shot instanceof FireworkRocketEntity || shot instanceof ArcanaTornado);
	}

	private static double threat(Projectile shot) {
		double value;
		if (shot instanceof DeflectableProjectile custom) value = custom.arcanaDeflectionThreat();
		else if (shot.getPersistentData().contains("arcana_damage")) {
			value = shot.getPersistentData().getDouble("arcana_damage");
		} else if (shot instanceof ThrownTrident) value = 8.0;
		else if (shot instanceof AbstractArrow arrow) {
			// Arrow threat scales with speed, e.g. base 2.0 at speed 3.0 gives 6.
			value = Math.ceil(arrow.getBaseDamage() * shot.getDeltaMovement().length());
		}
		else if (shot instanceof LargeFireball) value = 12.0;
		else if (shot instanceof WitherSkull) value = 8.0;
		else value = 4.0;
		// Threat is clamped to 0..1000; a non-finite value is treated as 40.
		return Double.isFinite(value) ? Math.clamp(value, 0, 1_000) : 40.0;
	}

	static boolean dodgeable(ServerPlayer p, DamageSource s) {
		// Unavoidable or environmental damage (bypasses invulnerability, falls, wall impacts,
		// stalagmites) is never dodged.
		if (s == null || s.is(DamageTypeTags.BYPASSES_INVULNERABILITY)
				|| s.is(DamageTypeTags.IS_FALL) || s.is(DamageTypes.FLY_INTO_WALL)
				|| s.is(DamageTypes.STALAGMITE)) return false;
		if (s.is(DamageTypeTags.IS_EXPLOSION) || s.is(DamageTypeTags.IS_LIGHTNING)
				|| s.is(DamageTypeTags.IS_PROJECTILE) || s.is(DamageTypes.SONIC_BOOM)
				|| s.is(DamageTypes.FALLING_ANVIL) || s.is(DamageTypes.FALLING_BLOCK)
				|| s.is(DamageTypes.FALLING_STALACTITE)) return true;

		Entity cause = s.getEntity();
		Entity direct = s.getDirectEntity();
		// Other damage is dodgeable only when it has a causing or direct entity other than the
		// player.
		return cause != null && cause != p || direct != null && direct != p;
	}

	static Blow blow(ServerPlayer p, DamageSource s, double raw, double amount) {
		Entity direct = s.getDirectEntity();
		Entity attacker = s.getEntity();
		Vec3 center = p.position().add(0, p.getBbHeight() * 0.55, 0);
		Vec3 from = s.getSourcePosition();
		Vec3 direction = null;
		int kind;

		// A moving projectile's own velocity sets the direction; below 0.01 squared speed it
		// counts by its damage type instead.
		if (direct instanceof Projectile shot && shot.getDeltaMovement().lengthSqr() > 1e-4) {
			kind = 1;
			direction = shot.getDeltaMovement().normalize();
		}
		else if (s.is(DamageTypeTags.IS_EXPLOSION)) kind = 2;
		else if (s.is(DamageTypeTags.IS_PROJECTILE)) kind = 1;
		else if (from != null && from.y - p.getY() > 2.2
				&& Math.hypot(from.x - p.getX(), from.z - p.getZ()) < 3.0) kind = 3;
		else if (attacker instanceof LivingEntity && direct == attacker
				&& attacker.distanceToSqr(p) < 49.0) kind = 0;
		else kind = 4;

		if (direction == null) {
			Vec3 origin = from != null ? from
					: (attacker != null && attacker != p ? attacker.getEyePosition() : null);
			Vec3 toward = origin == null ? p.getLookAngle().scale(-1.0)
					: center.subtract(origin);
			// A source at the player's own centre falls back to the reverse look direction.
			direction = toward.lengthSqr() < 1e-4 ? p.getLookAngle().scale(-1.0) : toward.normalize();
		}
		// Kinds: 0 melee, 1 projectile, 2 explosion, 3 overhead, 4 other.
		return new Blow(kind, direction, from, raw, amount, attacker, s.is(DamageTypeTags.BYPASSES_COOLDOWN));
	}

	static boolean held(ServerPlayer p) {
		return p.isSleeping() || p.isPassenger() || ArtsStatus.has(p, ArtsStatus.Kind.STUN)
				|| ArtsStatus.has(p, ArtsStatus.Kind.ROOT) || TimeStop.frozen(p)
				|| PrisonCapture.restrained(p) || WildShape.shaped(p) || BlockMimicry.active(p);
	}

	/// Standing still, for the full-attention dodge frame: an ability that
	/// cancels on movement is running, or a summon spell is being channelled.
	static boolean still(ServerPlayer p) {
		String ability = AbilityManager.INSTANCE.abilityOf(p.getUUID());
		if (!ability.isBlank()) {
			var loaded = AbilityCatalog.INSTANCE.get(ability);
			if (loaded != null && loaded.definition().movementRestrictions()
					== AbilityDefinition.MovementRule.CANCEL_ON_MOVE) return true;
		}
		String channel = MagicServer.INSTANCE.channelOf(p);
		if (channel.isBlank()) return false;
		var spell = MagicCatalog.INSTANCE.spell(channel);
		return spell != null && spell.kind() == MagicCatalog.Kind.SUMMON;
	}

	static boolean evade(ServerPlayer p, Blow blow) {
		if (!p.isAlive() || p.isRemoved() || p.isSpectator() || p.isCreative()
				|| !enabled(p)) return false;
		// With the toggle on, the toggle's flow and mastery apply even if an eye is also open.
		boolean eye = eyeMode(p);

		long now = p.serverLevel().getGameTime();
		Flow flow = flow(p, eye);
		int level = level(p, eye);
		int tier = tier(p, eye);
		// Blows above the limit always go through.
		if (blow.raw() > UltraInstinctBalance.limit(level, tier)) {
			refuse(p, flow, now, 0, blow, eye);
			return false;
		}
		// A held player cannot move out of the way.
		if (held(p)) {
			flow.lastRefusal = Map.of("reason", "held", "tick", now, "raw", blow.raw());
			return false;
		}

		// Nothing has been spent yet when silence refuses the blow.
		if (ArtsStatus.has(p, ArtsStatus.Kind.SILENCE)) {
			refuse(p, flow, now, 1, blow, eye);
			flow.lastRefusal = Map.of("reason", "sealed", "tick", now, "raw", blow.raw());
			return false;
		}

		// Within invulnerability frames only cooldown-bypassing blows are answered.
		if (p.invulnerableTime > 10 && !blow.cooldown()) return false;

		// Inside the window the move is free.
		boolean free = now <= flow.until;
		double charges = refresh(p, eye);
		// Without a charge, a paid dodge is refused.
		if (!free && charges < 1.0) {
			refuse(p, flow, now, 1, blow, eye);
			return false;
		}

		// Every dodge costs Magicule; failing to pay ends the eye or the toggle.
		double maximum = ManaPool.maximum(p);
		double price = ManaPool.cost(p, UltraInstinctBalance.cost(blow.amount(), maximum, level, tier));
		// A dodge is refused and its source ended when the quoted price cannot be paid, whether or
		// not the move would have been free.
		if (!ManaPool.spendQuoted(p, price)) {
			if (eye) EyeService.dismiss(p, eyeId(p), ArcanaText.tr("arcana.ultra_instinct.eye_unpaid",
					Eyes.get(eyeId(p)).nameText()));
			else fade(p, ArcanaText.tr("arcana.ultra_instinct.unpaid"));
			return false;
		}

		// Seed mixes the player's id bits, the game tick and a per-flow counter, so two dodges in
		// the same tick still get different moves; the same seed is sent to clients and shades the
		// move sound pitch.
		int seed = (int) (p.getUUID().getLeastSignificantBits()
				^ now * -7_046_029_254_386_353_131L) ^ ++flow.counter * 625_341_585;
		Vec3 from = p.position();
		boolean still = false;
		UltraInstinctMoves.Move move;
		if (free) {
			move = new UltraInstinctMoves.Move(5, Vec3.ZERO, sideOf(UltraInstinctMoves.flat(blow.direction(), p)),
					UltraInstinctBalance.ticks(5));
		} else {
			// Only paid dodges consume a charge and extend the window; free ones keep the existing
			// window end.
			store(p, charges - 1.0, eye);
			flow.until = now + 10L;
			still = still(p);
			move = UltraInstinctMoves.choose(p, blow, still, RandomSource.create(seed), flow.last);
			flow.last = move.style();
			flow.count++;

			// The dodge impulse must not cause fall damage unless the player
			// was already falling.
			if (p.onGround() || p.fallDistance < 1.0F) {
				p.currentImpulseImpactPos = p.position();
				p.setIgnoreFallDamageFromCurrentImpulse(true);
			}
		}

		UltraInstinctPackets.Dodge dodge = new UltraInstinctPackets.Dodge(p.getId(), move.style(),
				blow.kind(), from, move.offset(), move.lean(), unit(blow.direction()), move.ticks(),
				seed, tier, free, still, eye, palette(p, eye));
		PacketDistributor.sendToPlayersTrackingEntityAndSelf(p, dodge);

		if (free) {
			sound(p, SoundEvents.PLAYER_ATTACK_NODAMAGE, 0.45F, 1.35F);
		} else {
			sound(p, SoundEvents.ILLUSIONER_MIRROR_MOVE, 0.6F,
					1.25F + 0.25F * (seed & 7) / 7.0F);
			sound(p, SoundEvents.PLAYER_ATTACK_NODAMAGE, 0.7F, 1.1F);
			if (move.style() == 3 || move.style() == 1 || move.style() == 4) {
				sound(p, SoundEvents.BREEZE_SLIDE, 0.35F, 1.6F);
			}

			// An eye dodge earns no mastery.
			if (!eye) SpellMastery.award(p, SPELL, 5);

			int whole = (int) Math.floor(refresh(p, eye));
			flow.shown = whole;
			broadcast(p, true, 0, eye);

			MagicServer.INSTANCE.sync(p, false);
		}

		flow.lastDodge = Map.of("tick", now, "style", move.style(), "kind", blow.kind(),
				"raw", blow.raw(), "cost", Math.round(price * 10.0) / 10.0,
				"free", free, "still", still,
				"offset", List.of(move.offset().x, move.offset().y, move.offset().z),
				"count", flow.count);
		CombatTrace.record(Map.of("kind", eye ? "foresight_dodge" : "ultra_instinct_dodge",
				"defender", p.getUUID().toString(), "tick", now,
				"style", move.style(), "blow", blow.kind(), "raw", blow.raw(),
				"cost", price, "free", free, "charges", refresh(p, eye)));
		return true;
	}

	/// Throttled out-of-limit/exhaustion warning.
	private static void refuse(ServerPlayer p, Flow flow, long now, int why, Blow blow, boolean eye) {
		// Reason 0 is over the limit; anything else is reported as empty.
		flow.lastRefusal = Map.of("reason", why == 0 ? "massive" : "empty",
				"tick", now, "raw", blow.raw());
		// Cues and sounds are throttled to one per 7 ticks; the refusal record updates every time.
		if (now - flow.cueAt >= 7L) {
			flow.cueAt = now;
			PacketDistributor.sendToPlayersTrackingEntityAndSelf(p,
					new UltraInstinctPackets.Cue(p.getId(), why, eye));
			if (why == 0) sound(p, SoundEvents.AMETHYST_CLUSTER_BREAK, 0.8F, 0.75F);
			else sound(p, SoundEvents.AMETHYST_BLOCK_CHIME, 0.6F, 0.55F);
			CombatTrace.record(Map.of("kind", "ultra_instinct_through",
					"defender", p.getUUID().toString(), "tick", now,
					"reason", why == 0 ? "massive" : "empty", "raw", blow.raw()));
		}
	}

	private static Vec3 sideOf(Vec3 flat) {
		// Rotates the flat blow direction 90 degrees about the vertical axis, giving a sidestep.
		return new Vec3(-flat.z, 0.0, flat.x);
	}

	private static Vec3 unit(Vec3 v) {
		// Zero or non-finite directions become +Z so packets never carry NaN.
		return v.lengthSqr() < 1e-8 || !Double.isFinite(v.lengthSqr())
				? new Vec3(0, 0, 1) : v.normalize();
	}

	private static UltraInstinctPackets.State state(ServerPlayer p, boolean active, int reason) {
		return state(p, active, reason, false);
	}

	private static UltraInstinctPackets.State state(ServerPlayer p, boolean active, int reason, boolean eye) {
		// The HUD shows at most 32 charge cells.
		int max = Math.min(32, UltraInstinctBalance.charges(level(p, eye), tier(p, eye)));
		// Charges are clamped to the displayed cap as well.
		int charges = Math.clamp((int) Math.floor(refresh(p, eye)), 0, max);
		return new UltraInstinctPackets.State(p.getId(), p.getUUID(), active,
				tier(p, eye), charges, max, reason, eye);
	}

	private static void broadcast(ServerPlayer p, boolean active, int reason) {
		broadcast(p, active, reason, false);
	}

	private static void broadcast(ServerPlayer p, boolean active, int reason, boolean eye) {
		PacketDistributor.sendToPlayersTrackingEntityAndSelf(p, state(p, active, reason, eye));
	}

	private static void sound(ServerPlayer p, SoundEvent event,
			float volume, float pitch) {
		p.serverLevel().playSound(null, p.getX(), p.getY() + 1.0, p.getZ(),
				event, SoundSource.PLAYERS, volume, pitch);
	}

	/// A fresh viewer receives the current toggle and eye state, since later
	/// charge updates are broadcast only when their display integer changes.
	@SubscribeEvent
	public static void tracking(PlayerEvent.StartTracking event) {
		if (!(event.getEntity() instanceof ServerPlayer observer)
				|| !(event.getTarget() instanceof ServerPlayer target)) return;
		Guard.run("Ultra Instinct (effects)", () -> {
			if (active(target)) {
				PacketDistributor.sendToPlayer(observer, state(target, true, 0));
			}
			if (dodgeEyeActive(target)) {
				PacketDistributor.sendToPlayer(observer, state(target, true, 0, true));
			}
		});
	}

	/// Drops the player's toggle, eye and flow state on disconnect.
	@SubscribeEvent
	public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
		Guard.always("Ultra Instinct (cleanup)", () -> {
			UUID id = event.getEntity().getUUID();
			ACTIVE.remove(id);
			FLOWS.remove(id);
			EYE_ACTIVE.remove(id);
			EYE_FLOWS.remove(id);
		});
	}

	@SubscribeEvent
	public static void stopped(ServerStoppedEvent event) {
		Guard.always("Ultra Instinct (cleanup)", () -> {
			ACTIVE.clear();
			FLOWS.clear();
			EYE_ACTIVE.clear();
			EYE_FLOWS.clear();
		});
	}

	@SubscribeEvent
	public static void clone(PlayerEvent.Clone event) {
		CompoundTag old = event.getOriginal().getPersistentData();
		// Only the eye's charges survive respawn; the toggle's charge data is not copied.
		if (old.contains(EYE_KEY)) {
			event.getEntity().getPersistentData().put(EYE_KEY, old.getCompound(EYE_KEY).copy());
		}
	}

	/// Debug-overlay slot for Ultra Instinct. `null` when the player wears no
	/// dodge eye and the spell is neither known nor allowed. The eye wins
	/// because the eye flow is the one dodging when the toggle is unlit.
	@Nullable
	public static Map<String, Object> snapshot(ServerPlayer p) {
		// An eye is reported only while the toggle is off, matching which flow is dodging.
		boolean eye = !active(p)
				&& DODGE_EYES.keySet().stream().anyMatch(
						id -> EyeService.state(p).side(id) >= 0);
		if (!eye && !MagicServer.INSTANCE.profile(p).spells.contains(SPELL)
				&& !AntiMagicVersions.allows(p, SPELL)) return null;

		int level = level(p, eye);
		int tier = tier(p, eye);
		LinkedHashMap<String, Object> out = new LinkedHashMap<>();
		out.put("active", eye ? dodgeEyeActive(p) : active(p));
		out.put("eye", eye ? eyeId(p) : "");
		out.put("eyeColor", palette(p, eye));
		out.put("foresight", eye);
		out.put("charges", Math.round(refresh(p, eye) * 1000.0) / 1000.0);
		out.put("max", UltraInstinctBalance.charges(level, tier));
		// Refill ticks per charge, matching the rate in refresh.
		out.put("refill", 600);
		out.put("limit", UltraInstinctBalance.limit(level, tier));
		return out;
	}

	/// Live dodge telemetry: resource state plus the last answered and
	/// refused blows.
	public static Map<String, Object> debug(ServerPlayer p) {
		LinkedHashMap<String, Object> out = new LinkedHashMap<>();
		// Read without creating a flow, so the overlay never allocates state.
		Flow flow = FLOWS.get(p.getUUID());
		out.put("active", active(p));
		out.put("charges", Math.round(refresh(p) * 1000.0) / 1000.0);
		out.put("max", max(p));
		out.put("limit", UltraInstinctBalance.limit(
				SpellMastery.level(p, SPELL), SpellEvolution.tier(p, SPELL)));
		out.put("magicule", Math.round(ManaPool.refresh(p)));
		out.put("dodges", flow == null ? 0 : flow.count);
		out.put("flowUntil", flow == null ? 0L : flow.until);
		out.put("lastDodge", flow == null ? Map.of() : flow.lastDodge);
		out.put("lastRefusal", flow == null ? Map.of() : flow.lastRefusal);

		Flow foresight = EYE_FLOWS.get(p.getUUID());
		out.put("foresight", Map.of(
				"active", foresightActive(p),
				"charges", refresh(p, true),
				"max", UltraInstinctBalance.charges(EYE_LEVEL, 0),
				"dodges", foresight == null ? 0 : foresight.count,
				"lastDodge", foresight == null ? Map.of() : foresight.lastDodge,
				"lastRefusal", foresight == null ? Map.of() : foresight.lastRefusal));
		return out;
	}
}
