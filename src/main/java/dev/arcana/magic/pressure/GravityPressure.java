/*
 * Holds hostile living entities in place for a player caster and pushes them downward every server
 * tick. apply records one Hold per target UUID in a shared map. tick checks each hold with valid
 * and either releases it or zeroes its motion, moves the target down, and keeps the fear attack
 * modifier and the visuals in step. release undoes the hold's modifier, motion and visual. On the
 * client, held defers to the predicate installed through client, because the map is filled by
 * server-side calls.
 */
package dev.arcana.magic.pressure;

import dev.arcana.magic.prison.PrisonCapture;
import dev.arcana.magic.timestop.TimeStop;
import dev.arcana.util.Guard;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "arcana")
public final class GravityPressure {
	/**
	 * born and end are level game times; a hold is valid only while the level's time is before
	 * end, and end minus born is the length sent to the visuals.
	 */
	private record Hold(UUID id, ServerPlayer caster, LivingEntity target, ServerLevel level, long born, long end, int tier, boolean fear) {}

	private static final ResourceLocation FEAR = ResourceLocation.parse("arcana:gravity_fear");
	/**
	 * Keyed by target UUID, so a target has at most one hold; insertion order decides the order in
	 * which tick processes holds.
	 */
	private static final Map<UUID, Hold> held = new LinkedHashMap<>();
	private static Predicate<Entity> client = e -> false;

	private GravityPressure() {}

	public static void client(Predicate<Entity> predicate) { client = predicate; }

	public static boolean held(Entity e) {
		if (e == null) return false;
		if (e.level().isClientSide) return client.test(e);
		Hold h = held.get(e.getUUID());
		return h != null && valid(h);
	}

	private static boolean valid(Hold h) {
		// A hold lapses in any of these cases: the guard is off, time runs out, the caster dies,
		// disconnects, turns spectator or changes level, the target stops being hostile, or the
		// caster's ep no longer at least matches the target's.
		return !Guard.off("Insane Gravity") && h.level.getGameTime() < h.end && h.caster.isAlive()
				&& !h.caster.hasDisconnected() && !h.caster.isSpectator()
				&& h.caster.level() == h.level && PressureSpells.hostile(h.caster, h.target)
				&& PressureBalance.overpowers(PressureSpells.ep(h.caster), PressureSpells.ep(h.target));
	}

	static boolean apply(ServerPlayer p, LivingEntity e, int mastery, int tier) {
		Hold old = held.get(e.getUUID());
		// An existing valid hold survives only when its caster has strictly higher ep; with equal
		// ep the new caster takes over.
		if (old != null && valid(old) && PressureSpells.ep(old.caster) > PressureSpells.ep(p)) return false;
		if (old != null) release(old);
		// The cap is checked after the old hold is released, so replacing a target's own hold is
		// not blocked by a full map.
		if (held.size() >= PressureBalance.MAX_HELD) return false;
		e.stopRiding();
		e.ejectPassengers();
		e.fallDistance = 0;
		long now = p.level().getGameTime();
		Hold h = new Hold(UUID.randomUUID(), p, e, p.serverLevel(), now,
				now + PressureBalance.duration(mastery, tier), tier,
				PressureBalance.fear(PressureSpells.ep(p), PressureSpells.ep(e), tier));
		held.put(e.getUUID(), h);
		AttributeInstance attack = e.getAttribute(Attributes.ATTACK_DAMAGE);
		// The -0.35 total multiplier cuts attack damage by 35%. Removing first avoids adding a
		// second modifier with the same id.
		if (attack != null && fear(h)) {
			attack.removeModifier(FEAR);
			attack.addTransientModifier(new AttributeModifier(FEAR, -0.35, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
		}
		publish(h);
		return true;
	}

	private static boolean fear(Hold h) {
		return PressureBalance.fear(PressureSpells.ep(h.caster), PressureSpells.ep(h.target), h.tier);
	}

	private static void publish(Hold h) {
		PressureVisuals.send(h.level, h.id, h.caster.getUUID(), h.target.getUUID(), h.target.position(),
				h.target.position().add(0, h.target.getBbHeight(), 0), 4, Math.clamp(h.target.getBbWidth() * 0.75, 0.65, 16.0),
				h.tier, (int) (h.level.getGameTime() - h.born), (int) (h.end - h.born), 1, fear(h));
	}

	private static void release(Hold h) {
		// The two-argument remove drops the entry only while it still maps to this hold, so
		// releasing a replaced hold leaves the newer one in place.
		held.remove(h.target.getUUID(), h);
		AttributeInstance a = h.target.getAttribute(Attributes.ATTACK_DAMAGE);
		if (a != null) a.removeModifier(FEAR);
		h.target.setDeltaMovement(Vec3.ZERO);
		PressureVisuals.stop(h.level, h.id);
	}

	@SubscribeEvent
	public static void tick(ServerTickEvent.Post event) {
		// Iterates over a copy because release removes entries from the map during the loop.
		for (Hold h : List.copyOf(held.values())) {
			if (!valid(h)) { release(h); continue; }
			Guard.run("Insane Gravity", () -> {
				LivingEntity e = h.target;
				AttributeInstance attack = e.getAttribute(Attributes.ATTACK_DAMAGE);
				if (attack != null) {
					// Fear can change during a hold as ep values shift, so the modifier is added
					// or removed to match and the visual is republished.
					boolean has = attack.hasModifier(FEAR), want = fear(h);
					if (has && !want) { attack.removeModifier(FEAR); publish(h); }
					else if (!has && want) {
						attack.addTransientModifier(new AttributeModifier(FEAR, -0.35,
								AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
						publish(h);
					}
				}
				if (e instanceof Mob mob) {
					mob.getNavigation().stop();
					if (fear(h)) mob.setTarget(null);
				}
				e.setDeltaMovement(Vec3.ZERO);
				e.fallDistance = 0;
				// Frozen or imprisoned targets are held but not pushed down.
				if (!TimeStop.frozen(e) && !PrisonCapture.restrained(e)) {
					// Tier 2 and above push 0.85 blocks per tick, lower tiers 0.35. move applies
					// collision, so the target stops when it reaches the ground.
					double down = h.tier >= 2 ? 0.85 : 0.35;
					Vec3 before = e.position();
					e.move(MoverType.SELF, new Vec3(0, -down, 0));
					e.setDeltaMovement(Vec3.ZERO);
					// Players are resynced whenever the push moved them, and every 10 of their
					// ticks even if it did not, so their client position follows the server's.
					if (e instanceof ServerPlayer p && (!before.equals(e.position()) || p.tickCount % 10 == 0)) {
						p.connection.teleport(e.getX(), e.getY(), e.getZ(), e.getYRot(), e.getXRot());
					}
				}
				// Apart from fear changes, the hold is republished every 30 game ticks with a
				// fresh elapsed time.
				if (h.level.getGameTime() % 30 == 0) publish(h);
			});
		}
	}

	public static void constrain(ServerPlayer p) {
		if (held(p)) { p.setDeltaMovement(Vec3.ZERO); p.fallDistance = 0; }
	}

	public static void clear() {
		for (Hold h : List.copyOf(held.values())) release(h);
		// Clearing after the releases also drops any entry that release left in the map.
		held.clear();
	}

	@SubscribeEvent public static void stopped(ServerStoppedEvent event) { PressureSpells.clear(); }

	public static Map<String, Object> debug(ServerPlayer p) {
		// Reports only holds in the player's current level, with the ticks left until end.
		return Map.of("held", held(p), "targets", held.values().stream()
				.filter(h -> h.level == p.level()).map(h -> Map.<String, Object>of(
						"id", h.target.getUUID().toString(), "owner", h.caster.getUUID().toString(),
						"ep", PressureSpells.ep(h.target), "casterEp", PressureSpells.ep(h.caster),
						"position", PressureSpells.point(h.target.position()),
						"remaining", h.end - h.level.getGameTime(), "tier", h.tier, "fear", fear(h))).toList());
	}
}
