/*
 * Pulls experience orbs toward a recipient player for 160 ticks after start(), or banks them for
 * the caster in store mode. ACTIVE holds one Gather per caster. Each server tick moves nearby
 * orbs, and owner() assigns every orb to a single gather so overlapping casters never pull it
 * twice. blocksPickup() uses the same choice to gate normal pickup. release() pays banked points
 * back out as orbs, and a server stop clears ACTIVE.
 */
package dev.arcana.magic.beginner;

import dev.arcana.magic.mixin.BeginnerOrbAccess;
import dev.arcana.magic.prison.PrisonCapture;
import dev.arcana.magic.server.SpellEvolution;
import dev.arcana.magic.timestop.TimeStop;
import dev.arcana.text.Refusal;
import dev.arcana.util.Guard;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerXpEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "arcana")
public final class ExperienceGather {
	/**
	 * end is a game time in the caster's level; mastery sets both range and pull strength.
	 */
	private record Gather(ServerPlayer caster, UUID recipient, boolean store, int mastery, long end) {}
	/**
	 * Keyed by caster UUID, so calling start again replaces that caster's running gather.
	 */
	private static final Map<UUID, Gather> ACTIVE = new LinkedHashMap<>();
	private ExperienceGather() {}

	/** Selects one spell per orb so overlapping gathers never create a double pull. */
	private static Gather owner(ExperienceOrb orb) {
		// Applies the tick's liveness, 32-block recipient and expiry checks plus orb range, then
		// picks the nearest caster. Ties go to the lower UUID, so every call agrees on the same
		// owner.
		return ACTIVE.values().stream().filter(gather -> {
			var caster = gather.caster;
			var target = caster.server.getPlayerList().getPlayer(gather.recipient);
			int range = BeginnerBalance.range("arcana:experience_gather", gather.mastery);
			return caster.isAlive() && !caster.hasDisconnected() && !caster.isSpectator()
					&& caster.level() == orb.level() && caster.level().getGameTime() < gather.end
					&& target != null && target.isAlive() && target.level() == caster.level()
					&& target.distanceToSqr(caster) <= 32.0 * 32.0 && !TimeStop.frozen(caster)
					&& !PrisonCapture.restrained(caster) && orb.distanceToSqr(caster) <= range * range;
		}).min(Comparator.comparingDouble((Gather gather) -> orb.distanceToSqr(gather.caster))
				.thenComparing(gather -> gather.caster.getUUID())).orElse(null);
	}

	/** A gathered orb can only be picked up by its recipient, and by nobody while it is being stored. */
	public static boolean blocksPickup(ExperienceOrb orb, Player player) {
		var gather = owner(orb);
		return gather != null && (gather.store || !gather.recipient.equals(player.getUUID()));
	}

	/**
	 * Below tier 1, or when the mode is not "player", the caster receives the orbs. Otherwise the
	 * saved recipient must be online, alive, not spectating, in the same level and within 32
	 * blocks.
	 */
	public static ServerPlayer recipient(ServerPlayer caster, int tier) {
		var data = BeginnerData.get(caster.server).player(caster.getUUID());
		if (tier < 1 || !data.xpMode.equals("player")) return caster;
		var selected = data.recipient == null ? null : caster.server.getPlayerList().getPlayer(data.recipient);
		if (selected == null || !selected.isAlive() || selected.isSpectator() || selected.level() != caster.level()
				|| selected.distanceToSqr(caster) > 32.0 * 32.0)
			throw Refusal.of("arcana.beginner.refusal.xp_recipient");
		return selected;
	}

	public static void start(ServerPlayer caster, int mastery, int tier) {
		var recipient = recipient(caster, tier);
		// Store mode needs tier 2 and the "store" setting; otherwise orbs go to the recipient.
		boolean store = tier >= 2 && BeginnerData.get(caster.server).player(caster.getUUID()).xpMode.equals("store");
		ACTIVE.put(caster.getUUID(), new Gather(caster, recipient.getUUID(), store, mastery, caster.level().getGameTime() + 160));
	}

	public static void release(ServerPlayer caster, int amount) {
		if (SpellEvolution.unlocked(caster, "arcana:experience_gather") < 2)
			throw Refusal.of("arcana.beginner.refusal.xp_storage_locked");
		var store = BeginnerData.get(caster.server); var data = store.player(caster.getUUID());
		if (amount < 1 || amount > data.bank) throw Refusal.of("arcana.beginner.refusal.xp_amount");
		// Removing the caster's gather before paying out stops a running store gather from banking
		// the released orbs again.
		var recipient = recipient(caster, 2); ACTIVE.remove(caster.getUUID());
		data.bank -= amount; store.setDirty(); ExperienceOrb.award(caster.serverLevel(), recipient.position().add(0, .6, 0), amount);
		BeginnerVisuals.send(caster, 4, recipient.position().add(0, .8, 0), caster.position(), 1.2, 2, 40, List.of(), false);
	}

	@SubscribeEvent public static void tick(ServerTickEvent.Post event) {
		// Iterates over a copy because gathers remove themselves from ACTIVE inside the loop.
		for (var gather : List.copyOf(ACTIVE.values())) Guard.run("Experience Gather", () -> {
			var caster = gather.caster; var target = caster.server.getPlayerList().getPlayer(gather.recipient);
			if (!caster.isAlive() || caster.hasDisconnected() || caster.isSpectator() || target == null
					|| !target.isAlive() || target.level() != caster.level() || caster.distanceToSqr(target) > 32.0 * 32.0
					|| caster.level().getGameTime() >= gather.end) { ACTIVE.remove(caster.getUUID()); return; }
			// Freezing or restraint only pauses pulling; end keeps counting down.
			if (TimeStop.frozen(caster) || PrisonCapture.restrained(caster)) return;
			int range = BeginnerBalance.range("arcana:experience_gather", gather.mastery);
			var store = BeginnerData.get(caster.server);
			var data = store.player(caster.getUUID());
			// At most the 192 nearest orbs in range are handled per tick.
			for (var orb : caster.level().getEntitiesOfClass(ExperienceOrb.class, caster.getBoundingBox().inflate(range),
					o -> o.isAlive() && o.distanceToSqr(caster) <= range * range).stream()
					.sorted(Comparator.comparingDouble(o -> o.distanceToSqr(caster))).limit(192).toList()) {
				// Compares by identity against the record held in ACTIVE, so an orb claimed by
				// another caster is skipped.
				if (owner(orb) != gather) continue;
				var goal = (gather.store ? caster.position() : target.position()).add(0, .5, 0);
				var delta = goal.subtract(orb.position());
				// Pull is 0.20 + 0.05 per mastery level, so mastery 4 gives 0.40. Velocity is
				// halved and the step is capped at the remaining distance so the orb does not
				// overshoot.
				double pull = .20 + gather.mastery * .05;
				orb.setDeltaMovement(orb.getDeltaMovement().scale(.5).add(delta.normalize().scale(Math.min(pull, delta.length()))));
				orb.hasImpulse = true;
				// A squared distance below 1.4 is within about 1.18 blocks of the goal point.
				if (delta.lengthSqr() < 1.4) {
					if (gather.store) {
						// Points are value times the merged orb count, taken as a long. The bank
						// never exceeds 1,000,000, and posting PickupXp lets other handlers cancel
						// the banking.
						long points = (long) orb.getValue() * ((BeginnerOrbAccess) orb).arcana$count();
						if (points > 0 && points <= 1_000_000 - data.bank) {
							var pickup = new PlayerXpEvent.PickupXp(caster, orb);
							if (!NeoForge.EVENT_BUS.post(pickup).isCanceled()) { data.bank += (int) points; store.setDirty(); orb.discard(); }
						}
					} else orb.playerTouch(target);
				}
			}
			// Every 20 ticks the caster's effect is redrawn and, in store mode, an open menu is
			// refreshed to show the bank.
			if (caster.tickCount % 20 == 0) {
				BeginnerVisuals.send(caster, 4, caster.position().add(0, .3, 0), target.position().add(0, .7, 0),
						range, SpellEvolution.tier(caster, "arcana:experience_gather"), 28, List.of(), false);
				if (gather.store) BeginnerMenus.refreshIfOpen(caster);
			}
		});
	}

	@SubscribeEvent public static void stopped(ServerStoppedEvent event) { ACTIVE.clear(); }
	public static boolean active(ServerPlayer player) { return ACTIVE.containsKey(player.getUUID()); }
}
