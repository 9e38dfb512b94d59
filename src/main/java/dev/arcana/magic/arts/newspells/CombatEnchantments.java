/*
 * Runs five combat spells whose effects live in static maps keyed by UUID and take effect inside
 * damage events. Each cast method stores a window or a ward, then starts an ArtsTasks task whose
 * end callback removes that entry and finishes its visual. The landed handler reads those maps
 * after damage is dealt: an armed shadow stance teleports the victim behind its attacker, an
 * infusion lets melee hits drain magicules, and wards strike enemies that are hurt inside them.
 * Gale Cleave dashes the caster and attacks enemies along each tick's path segment. Thread-local
 * markers let the sweep and dashDamage handlers filter and record the hits that attack causes, and
 * server shutdown clears the shared maps.
 */
package dev.arcana.magic.arts.newspells;

import dev.arcana.ability.server.ManaPool;
import dev.arcana.magic.airdash.AirDash;
import dev.arcana.magic.arts.ArtsBarriers;
import dev.arcana.magic.arts.ArtsCast;
import dev.arcana.magic.arts.ArtsDamage;
import dev.arcana.magic.arts.ArtsStatus;
import dev.arcana.magic.arts.ArtsTargets;
import dev.arcana.magic.arts.ArtsTasks;
import dev.arcana.magic.arts.ArtsVisuals;
import dev.arcana.magic.server.SpellOutput;
import dev.arcana.magic.shield.ProtectionShields;
import dev.arcana.text.Refusal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

/** Stances, auras and ward layers that meet hostile energy mid action. */
@EventBusSubscriber(modid = "arcana")
public final class CombatEnchantments {
	private static final String REPRISAL = NewSpells.id("shadow_reprisal");
	private static final String SIPHON = NewSpells.id("magebane_infusion");
	private static final String ECHO = NewSpells.id("echo_sanctum");

	/**
	 * One timed buff per player. until is the game tick at which it stops applying, even if the
	 * task has not yet removed the entry, and map values are compared by identity so a stale task
	 * cannot remove a newer window.
	 */
	private record Window(ServerPlayer original, ArtsCast cast, UUID visual, long until) {}

	/**
	 * Keyed by its visual id rather than the caster. struck maps each victim UUID to the first
	 * tick at which that victim may be echoed again.
	 */
	private record Ward(ServerLevel level, UUID caster, ArtsCast cast, Vec3 at, double radius, UUID visual, long until,
			Map<UUID, Long> struck) {}

	private static final Map<UUID, Window> SHADOW = new HashMap<>();
	private static final Map<UUID, Window> INFUSIONS = new HashMap<>();
	/**
	 * For each attacker, the first game tick at which the next siphon may fire.
	 */
	private static final Map<UUID, Long> SIPHONED = new HashMap<>();
	/**
	 * Insertion order decides which ward strikes first when a victim stands inside several.
	 */
	private static final Map<UUID, Ward> WARDS = new LinkedHashMap<>();
	/**
	 * Set while a ward's own hit is being dealt, so the damage event that hit raises neither
	 * echoes again nor siphons.
	 */
	private static final ThreadLocal<Boolean> ECHOING = ThreadLocal.withInitial(() -> false);
	/**
	 * Non-null only during Gale Cleave's call to attack, and holds the dashing player.
	 */
	private static final ThreadLocal<ServerPlayer> DASH_ATTACK = new ThreadLocal<>();

	/**
	 * Shares Gale Cleave's seen set and landed flag with dashDamage. landed is a one-element array
	 * so both the lambda and the handler can write it.
	 */
	private record DashHits(Set<UUID> seen, boolean[] landed) {}

	private static final ThreadLocal<DashHits> DASH_HITS = new ThreadLocal<>();

	private static final ResourceLocation DASH_DAMAGE = ResourceLocation.parse("arcana:gale_cleave_damage");

	private CombatEnchantments() {}

	@SubscribeEvent
	public static void setup(FMLCommonSetupEvent e) {
		// Registers mitigate with ArtsStatus through the setup work queue; mitigate returns the
		// amount, scaled or unchanged.
		e.enqueueWork(() -> ArtsStatus.listen(CombatEnchantments::mitigate));
	}

	/** True while Gale Cleave is resolving its melee hits. */
	public static boolean galeAttacking() {
		return DASH_ATTACK.get() != null;
	}

	/** Refuses the cast while a shadow stance is already armed. */
	public static void checkShadow(ServerPlayer p, ArtsCast cast) {
		if (SHADOW.containsKey(p.getUUID()))
			throw Refusal.of("arcana.shadow_reprisal.armed");
	}

	public static void shadow(ServerPlayer p, ArtsCast cast) {
		// Refusing instead of replacing keeps one window per player, which the identity check in
		// the task relies on.
		checkShadow(p, cast);
		// If scale yields 120 at tier 2, the stance lasts 140 ticks and its visual lasts 145.
		int duration = (int) cast.scale(100, 140) + cast.tier * 10;
		ArtsVisuals.Effect v = NewSpells.visual(p, cast, 10, p.position(), 1, duration + 5)
				.target(p).live();
		Window w = new Window(p, cast, v.id(), p.level().getGameTime() + duration);
		SHADOW.put(p.getUUID(), w);
		// The tick check continues only while this exact window is stored, so after endShadow
		// removes it the task stops and its end callback finds nothing left to remove.
		ArtsTasks.start(p, cast.spell, duration, (t, c, a) -> SHADOW.get(t.owner) == w, (t, c, r) -> endShadow(t.owner, w));
	}

	/** Shared end path for expiry, cancellation and the reprisal teleport; starts the cooldown. */
	private static void endShadow(UUID id, Window w) {
		// remove(id, w) succeeds only once per window, so the cooldown is applied once even if
		// both the teleport and the task end call here.
		if (!SHADOW.remove(id, w)) return;
		ArtsVisuals.finish(w.visual, 14);
		// Mastery 5 gives a 350 tick cooldown.
		ManaPool.cooldown(w.original, REPRISAL, 400 - w.cast.mastery * 10);
	}

	private static float mitigate(LivingIncomingDamageEvent e, LivingEntity target, LivingEntity attacker,
			boolean magical, float amount) {
		Window w = SHADOW.get(target.getUUID());
		// until is checked as well as presence, because the entry can outlive its window until the
		// task ends.
		if (w == null || target.level().getGameTime() >= w.until || ArtsDamage.untouchable(e.getSource()))
			return amount;
		// The cut is capped at 65%. With scale 0.5 at tier 4 the raw 0.7 becomes 0.65, so 10
		// damage becomes 3.5.
		return amount * (float) (1 - Math.min(0.65, w.cast.scale(0.25, 0.5) + w.cast.tier * 0.05));
	}

	public static void infusion(ServerPlayer p, ArtsCast cast) {
		// Any earlier infusion task is cancelled first; its end callback removes only its own
		// window, so it cannot drop the new one.
		ArtsTasks.cancel(p.getUUID(), cast.spell);
		int duration = (int) cast.scale(300, 600) + cast.tier * 100;
		ArtsVisuals.Effect v = NewSpells.visual(p, cast, 10, p.position(), 0.8, duration + 5)
				.target(p).live();
		Window w = new Window(p, cast, v.id(), p.level().getGameTime() + duration);
		INFUSIONS.put(p.getUUID(), w);
		ArtsTasks.start(p, cast.spell, duration, (t, c, a) -> INFUSIONS.get(t.owner) == w,
				(t, c, r) -> {
					INFUSIONS.remove(t.owner, w);
					SIPHONED.remove(t.owner);
					ArtsVisuals.finish(v.id(), 14);
				});
	}

	public static void ward(ServerPlayer p, ArtsCast cast) {
		// The earlier ward's end callback removes that ward by its own visual id and leaves the
		// new entry untouched.
		ArtsTasks.cancel(p.getUUID(), cast.spell);
		int duration = (int) cast.scale(300, 600) + cast.tier * 100;
		// The radius grows with tier and is multiplied by the caster's SpellOutput factor.
		double radius = (cast.scale(5, 7) + cast.tier * 2) * SpellOutput.factor(p, cast.spell);
		Vec3 at = cast.point;
		ArtsVisuals.Effect v = NewSpells.visual(p, cast, 10, at, radius, duration + 5).live();
		Ward w = new Ward(p.serverLevel(), p.getUUID(), cast, at, radius, v.id(), p.level().getGameTime() + duration,
				new HashMap<>());
		WARDS.put(v.id(), w);
		// The tick check always continues, so the ward lasts its full duration unless cancelled,
		// and landed also ignores it once until has passed.
		ArtsTasks.start(p, cast.spell, duration, (t, c, a) -> true,
				(t, c, r) -> {
					WARDS.remove(v.id());
					ArtsVisuals.finish(v.id(), 20);
				});
	}

	/** Marked enemies are looked up by UUID every 20 ticks; those outside the radius take soul damage. */
	public static void forfeit(ServerPlayer p, ArtsCast cast) {
		ArtsTasks.cancel(p.getUUID(), cast.spell);
		Vec3 at = cast.point;
		int duration = (int) cast.scale(160, 300) + cast.tier * 60;
		double radius = (cast.scale(5, 7) + cast.tier) * SpellOutput.factor(p, cast.spell);
		// Targets are fixed as UUIDs at cast time. Any target that a protection shield shelters
		// from the centre is left out.
		List<UUID> marked = NewSpellTargets.enemies(p, at, radius, 48).stream()
				.filter(e -> !ProtectionShields.shelters(e, at, p)).map(Entity::getUUID).toList();
		ArtsVisuals.Effect v = NewSpells.visual(p, cast, 10, at, radius, duration + 5).live();
		ArrayList<UUID> marks = new ArrayList<>();
		for (UUID id : marked) {
			Entity e = p.serverLevel().getEntity(id);
			// Each mark visual follows its entity and carries the centre as a point and the radius
			// as its vector.
			if (e != null)
				marks.add(NewSpells.visual(p, cast, 40, e.position(), 0.4, duration + 5)
						.target(e).points(List.of(at)).vector(new Vec3(radius, 0, 0)).live().id());
		}
		ArtsTasks.start(p, cast.spell, duration, (t, c, a) -> {
			// The marks are checked only on every 20th tick; other ticks just keep the task alive.
			if (a % 20 != 0)
				return true;
			for (UUID id : marked) {
				Entity found = t.level.getEntity(id);
				// Marks that are missing, dead, no longer hostile or still inside the circle are
				// skipped, so only leaving the circle is punished. Distances are compared squared.
				if (!(found instanceof LivingEntity victim) || !victim.isAlive()
						|| victim.position().distanceToSqr(at) <= radius * radius || !NewSpellTargets.enemy(c, victim))
					continue;
				NewSpellTargets.hit(c, cast.spell, victim, at, (float) cast.scale(3, 6) + cast.tier * 2, ArtsDamage.SOUL);
			}
			return true;
		}, (t, c, r) -> {
			ArtsVisuals.finish(v.id(), 20);
			marks.forEach(id -> ArtsVisuals.finish(id, 14));
		});
	}

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void landed(LivingDamageEvent.Post e) {
		// Runs after other handlers of this event. Hits that dealt no damage trigger nothing.
		if (e.getEntity().level().isClientSide() || e.getNewDamage() <= 0)
			return;
		LivingEntity victim = e.getEntity();
		long now = victim.level().getGameTime();
		Window w = SHADOW.get(victim.getUUID());
		// The reprisal needs a living enemy attacker, a victim allowed to teleport, and an
		// attacker within the scaled range, compared squared: scale 9 at tier 1 gives 11 blocks,
		// or 121.
		if (w != null && now < w.until && victim instanceof ServerPlayer p
				&& e.getSource().getEntity() instanceof LivingEntity attacker
				&& NewSpellTargets.enemy(p, attacker) && !ArtsDamage.untouchable(e.getSource())
				&& !ArtsStatus.has(p, ArtsStatus.Kind.NO_TELEPORT)
				&& attacker.distanceToSqr(p) <= Math.pow(w.cast.scale(6, 12) + w.cast.tier * 2, 2)) {
			Vec3 destination = behind(p, attacker);
			// With no safe spot, the stance stays armed for a later hit.
			if (destination != null) {
				Vec3 from = p.position();
				p.teleportTo(destination.x, destination.y, destination.z);
				// Clears accumulated fall distance so the jump does not turn into fall damage.
				p.fallDistance = 0;
				NewSpells.visual(p, w.cast, 30, from, 1.5, 16).vector(destination.subtract(from)).send();
				ArtsTargets.sound(p, destination, SoundEvents.ENDERMAN_TELEPORT, 0.8f, 0.8f);
				// Teleporting spends the stance and starts its cooldown.
				endShadow(p.getUUID(), w);
			}
		}
		// Only melee hits by players can siphon, and not while a ward's echo is being dealt.
		if (!ECHOING.get() && e.getSource().getEntity() instanceof ServerPlayer attacker && ArtsDamage.melee(e.getSource())) {
			Window buff = INFUSIONS.get(attacker.getUUID());
			if (buff != null && now < buff.until && NewSpellTargets.enemy(attacker, victim)
					&& !ProtectionShields.shelters(victim, attacker.position(), attacker)
					&& now >= SIPHONED.getOrDefault(attacker.getUUID(), Long.MIN_VALUE)) {
				SIPHONED.put(attacker.getUUID(), now + 10);
				double stolen = CasterMagicule.transfer(victim, attacker,
						(buff.cast.scale(4, 10) + buff.cast.tier * 3) * SpellOutput.factor(attacker, SIPHON));
				if (stolen > 0)
					NewSpells.visual(attacker, buff.cast, 40, victim.getBoundingBox().getCenter(), 0.25, 15)
							.vector(attacker.getEyePosition().subtract(victim.getBoundingBox().getCenter())).send();
			}
		}
		if (!ECHOING.get()) {
			// A copy is iterated so map changes during a hit cannot disturb the loop.
			for (Ward ward : List.copyOf(WARDS.values())) {
				// Level identity, expiry, the squared radius and this ward's 10 tick per-victim
				// throttle are checked before the caster is looked up.
				if (ward.level != victim.level() || now >= ward.until
						|| victim.position().distanceToSqr(ward.at) > ward.radius * ward.radius
						|| now < ward.struck.getOrDefault(victim.getUUID(), Long.MIN_VALUE))
					continue;
				// The caster is looked up on each hit and skipped if offline, dead or in another
				// level.
				ServerPlayer caster = ward.level.getServer().getPlayerList().getPlayer(ward.caster);
				if (caster == null || !caster.isAlive() || caster.serverLevel() != ward.level
						|| !NewSpellTargets.enemy(caster, victim))
					continue;
				ward.struck.put(victim.getUUID(), now + 10);
				// ECHOING stays set only for this hit and is cleared in finally even if the hit
				// throws.
				ECHOING.set(true);
				try {
					if (NewSpellTargets.hit(caster, ECHO, victim, ward.at, (float) ward.cast.scale(3, 6) + ward.cast.tier * 2, ArtsDamage.ARCANE))
						NewSpells.visual(caster, ward.cast, 30, victim.getBoundingBox().getCenter(), 0.8, 15)
								.points(List.of(ward.at)).vector(victim.position().subtract(ward.at)).send();
				} finally {
					ECHOING.remove();
				}
			}
		}
	}

	public static Vec3 behind(ServerPlayer p, LivingEntity attacker) {
		// The look direction is flattened. Looking straight up or down leaves almost nothing after
		// flattening, so a fixed heading replaces it.
		Vec3 heading = attacker.getLookAngle().multiply(1, 0, 1).normalize();
		if (heading.lengthSqr() < 0.01)
			heading = new Vec3(0, 0, 1);
		// 27 candidates are tried: nearest first, directly behind before the sides, and same
		// height before up or down. The side offset uses the heading turned 90 degrees.
		for (double distance : new double[] { 1.4, 2, 2.6 })
			for (double side : new double[] { 0, 0.6, -0.6 })
				for (double y : new double[] { 0, 1, -1 }) {
					Vec3 at = attacker.position().subtract(heading.scale(distance)).add(-heading.z * side, y, heading.x * side);
					// The player's box is moved to the candidate so collisions are tested there.
					AABB box = p.getBoundingBox().move(at.subtract(p.position()));
					BlockPos pos = BlockPos.containing(at);
					// A spot needs a loaded position inside the border, free space, no fluid at
					// the feet, solid ground below, and no shield or barrier between the two eye
					// positions.
					if (p.serverLevel().isLoaded(pos) && p.serverLevel().getWorldBorder().isWithinBounds(pos)
							&& p.serverLevel().noCollision(p, box) && p.serverLevel().getBlockState(pos).getFluidState().isEmpty()
							&& !p.serverLevel().getBlockState(pos.below()).getCollisionShape(p.serverLevel(), pos.below()).isEmpty()
							&& ProtectionShields.clip(p.serverLevel(), p.getEyePosition(), at.add(0, p.getEyeHeight(), 0), p) == null
							&& ArtsBarriers.blocks(p.serverLevel(), p, p.getEyePosition(), at.add(0, p.getEyeHeight(), 0)) == null)
						return at;
				}
		return null;
	}

	public static void gale(ServerPlayer p, ArtsCast cast) {
		// Riding, sleeping or gliding casters are refused before anything is cancelled.
		if (p.isPassenger() || p.isSleeping() || p.isFallFlying())
			throw Refusal.of("arcana.gale_cleave.mounted");
		ArtsTasks.cancel(p.getUUID(), cast.spell);
		int ticks = 10 + cast.tier * 2;
		double speed = cast.scale(0.85, 1.3) + cast.tier * 0.1;
		// Speed 1.0 over 10 ticks allows 11 blocks from the start before the dash is stopped.
		double maxDistance = speed * ticks + 1;
		Vec3 start = p.position();
		Vec3[] previous = { start };
		HashSet<UUID> seen = new HashSet<>();
		boolean[] landed = { false };
		ArtsVisuals.Effect visual = NewSpells.visual(p, cast, 10, start, 1, ticks + 20)
				.target(p).vector(p.getLookAngle()).live();
		AirDash.propel(p, (float) speed, ticks, true, cast.tier);
		ArtsTasks.start(p, cast.spell, ticks + 5, (t, c, a) -> {
			Vec3 current = c.position();
			Vec3 from = previous[0];
			// Stops the dash if the caster has gone too far, moved more than 4 blocks in one tick
			// (16 squared), or mounted something.
			if (current.distanceToSqr(start) > maxDistance * maxDistance || current.distanceToSqr(from) > 16 || c.isPassenger())
				return false;
			// The path segment is raised 0.8 blocks above the feet.
			Vec3 a0 = from.add(0, 0.8, 0), b0 = current.add(0, 0.8, 0);
			ProtectionShields.Contact shield = ProtectionShields.clip(t.level, a0, b0, c);
			Vec3 barrier = ArtsBarriers.blocks(t.level, c, a0, b0);
			if (shield != null || barrier != null) {
				// Hitting a shield or barrier snaps the caster back to the last position and
				// removes momentum.
				c.teleportTo(from.x, from.y, from.z);
				c.setDeltaMovement(Vec3.ZERO);
				return false;
			}
			for (var victim : t.level.getEntitiesOfClass(LivingEntity.class, new AABB(a0, b0).inflate(1.1),
					e -> NewSpellTargets.enemy(c, e))) {
				// seen stops repeat hits on later ticks. A victim counts as crossed when its
				// centre lies within 0.8 plus half its width of the segment.
				if (seen.contains(victim.getUUID()) || distance(victim.getBoundingBox().getCenter(), a0, b0) > 0.8 + victim.getBbWidth() / 2
						|| !c.hasLineOfSight(victim) || ProtectionShields.shelters(victim, a0, c))
					continue;
				seen.add(victim.getUUID());
				AttributeInstance attribute = c.getAttribute(Attributes.ATTACK_DAMAGE);
				// The transient bonus multiplies total attack damage only for this attack and is
				// removed in finally.
				AttributeModifier modifier = new AttributeModifier(DASH_DAMAGE, cast.scale(0, 0.2) + cast.tier * 0.1, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
				float health = victim.getHealth();
				if (attribute != null)
					attribute.addOrUpdateTransientModifier(modifier);
				// These markers let sweep cancel hits on allies or sheltered targets, and let
				// dashDamage record every entity the attack damages, sweep hits included.
				DASH_ATTACK.set(c);
				DASH_HITS.set(new DashHits(seen, landed));
				try {
					c.attack(victim);
				} finally {
					DASH_ATTACK.remove();
					DASH_HITS.remove();
					if (attribute != null)
						attribute.removeModifier(DASH_DAMAGE);
				}
				// Effects play only when the victim's health actually dropped.
				if (victim.getHealth() < health) {
					NewSpells.visual(c, cast, 30, victim.getBoundingBox().getCenter(), 1.5, 12)
							.vector(c.getLookAngle()).send();
					ArtsTargets.sound(c, victim.position(), SoundEvents.PLAYER_ATTACK_SWEEP, 0.8f, 1.25f);
				}
			}
			previous[0] = current;
			// The task keeps running until tick ticks+2, unless a stop condition ends it sooner.
			return a < ticks + 2;
		}, (t, c, reason) -> {
			AirDash.halt(p);
			ArtsVisuals.finish(visual.id(), 12);
			// If any hit landed, the cooldown is accelerated by half of what remains.
			if (landed[0])
				ManaPool.accelerateCooldown(p, cast.spell, (int) (ManaPool.remaining(p, cast.spell) / 2));
		});
	}

	private static double distance(Vec3 p, Vec3 a, Vec3 b) {
		Vec3 d = b.subtract(a);
		// Projects p onto segment ab and clamps the result to its ends; a near-zero segment uses
		// a. With a=(0,0,0), b=(4,0,0) and p=(2,1,0), t is 0.5 and the distance is 1.
		double t = d.lengthSqr() < 0.0001 ? 0 : Math.clamp(p.subtract(a).dot(d) / d.lengthSqr(), 0, 1);
		return p.distanceTo(a.add(d.scale(t)));
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void sweep(LivingIncomingDamageEvent e) {
		ServerPlayer p = DASH_ATTACK.get();
		// Highest priority, so unwanted hits from the dash attack are cancelled before other
		// handlers see them.
		if (p != null && e.getSource().getEntity() == p
				&& (!NewSpellTargets.enemy(p, e.getEntity()) || ProtectionShields.shelters(e.getEntity(), p.position(), p)))
			e.setCanceled(true);
	}

	@SubscribeEvent
	public static void dashDamage(LivingDamageEvent.Post e) {
		DashHits hits = DASH_HITS.get();
		// !(x > 0) also rejects NaN damage.
		if (hits == null || e.getSource().getEntity() != DASH_ATTACK.get() || !(e.getNewDamage() > 0))
			return;
		hits.seen.add(e.getEntity().getUUID());
		hits.landed[0] = true;
	}

	@SubscribeEvent
	public static void stopped(ServerStoppedEvent e) {
		// Clears the shared maps so no window or ward carries over to a later server start.
		SHADOW.clear();
		INFUSIONS.clear();
		WARDS.clear();
		SIPHONED.clear();
	}
}
