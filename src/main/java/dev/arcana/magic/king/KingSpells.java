/*
 * Prepares and launches King spells in three calls that must come in order. validate builds a Plan
 * with the caster's spell, mastery, tier, target point, flat aim and mana paid, and stores it in
 * PLANS under the caster's UUID. begin shows a preview visual from that plan. release, registered
 * at setup as the action handler for every King spell id, removes the plan and starts either a
 * citadel or a field. cancel drops a pending plan and sends a closing visual. Logout, the ability
 * ending and server stop all route through cancel or clear, so no plan outlives its caster or the
 * server.
 */
package dev.arcana.magic.king;

import dev.arcana.ability.api.AbilityDefinition;
import dev.arcana.ability.api.AbilityState;
import dev.arcana.ability.server.AbilityInstance;
import dev.arcana.ability.server.AbilityManager;
import dev.arcana.ability.server.ManaPool;
import dev.arcana.magic.arts.ArtsBarriers;
import dev.arcana.magic.beginner.BeginnerTargets;
import dev.arcana.magic.combo.ComboContext;
import dev.arcana.magic.saint.SaintTargets;
import dev.arcana.magic.server.MagicServer;
import dev.arcana.magic.server.SpellEvolution;
import dev.arcana.magic.server.SpellMastery;
import dev.arcana.magic.shield.ProtectionShields;
import dev.arcana.text.Refusal;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

/** Prepares King casts, starts the field or citadel, and cleans up on interruption, logout and server stop. */
@EventBusSubscriber(modid = "arcana")
public final class KingSpells {
	/**
	 * id ties together the preview and closing visuals for one cast; paid is the activation cost
	 * recorded for a refund if starting fails.
	 */
	public record Plan(UUID id, String spell, int mastery, int tier, Vec3 at, Vec3 aim, double paid) {}

	private static final Map<UUID, Plan> PLANS = new ComboContext.CastMap<>();

	@SubscribeEvent
	public static void setup(FMLCommonSetupEvent event) {
		// Registration is queued to run later on the main thread, so that it happens outside the
		// parallel setup phase.
		event.enqueueWork(() -> KingBalance.SPELLS.forEach(id ->
			AbilityManager.INSTANCE.events().register(id, KingSpells::release)));
	}

	public static void validate(ServerPlayer player, String id, int payload) {
		if (!KingBalance.SPELLS.contains(id)) return;
		// Any earlier pending plan is cancelled first, so each player holds at most one plan and a
		// stale preview gets its closing visual.
		cancel(player);
		int mastery = SpellMastery.level(player, id);
		int tier = SpellEvolution.tier(player, id);
		// Only bombardment looks for a living target, within 128 blocks. It aims at that target's
		// position only when the target is an enemy; otherwise it aims at the surface point.
		LivingEntity target = id.equals("arcana:arcane_bombardment")
			? BeginnerTargets.living(player, 128D)
			: null;
		// Citadels are laid at the caster's feet while the other fields use an aimed point.
		Vec3 at = id.equals("arcana:citadel_of_mercy") ? player.position()
			: target != null && SaintTargets.enemy(player, target) ? target.position()
			: SaintTargets.surface(player, id.equals("arcana:razor_atmosphere")
				? KingBalance.windRange(tier) : 128D);
		// The wind check throws a refusal, so a blocked cast leaves no plan stored.
		if (id.equals("arcana:razor_atmosphere")) windSite(player, at);
		if (id.equals("arcana:tsunami_march") && tier < 2) {
			// Below tier 2 the tsunami ignores the aimed point and starts on the ground 6 blocks
			// ahead of the caster's horizontal look.
			at = KingWorld.ground(player, player.position().add(KingShapes.flat(player.getLookAngle()).scale(6D)));
		}
		// A fresh random id is used for each plan. The mana cost is computed now and kept, so that
		// a later refund matches what was charged.
		PLANS.put(player.getUUID(), new Plan(UUID.randomUUID(), id, mastery, tier,
			at, KingShapes.flat(player.getLookAngle()),
			ManaPool.activationCost(player, SpellEvolution.abilityMana(player, id, payload))));
	}

	static void windSite(ServerPlayer player, Vec3 at) {
		// Refuse when a protection shield or an arts barrier lies between the caster's eye and the target.
		Vec3 eye = player.getEyePosition();
		// The target sits 1.1 blocks above the site, so a low wall at ground level is less likely
		// to count as a blocker.
		Vec3 target = at.add(0D, 1.1D, 0D);
		if (ProtectionShields.clip(player.level(), eye, target, player) == null
			&& ArtsBarriers.clip(player.serverLevel(), player, eye, target) == null) return;
		throw Refusal.of("arcana.king.refusal.wind_barrier");
	}

	public static void begin(AbilityInstance cast) {
		Plan plan = PLANS.get(cast.caster.getUUID());
		// Does nothing when validate stored no plan. Otherwise the preview is anchored on the
		// caster and carries the planned point as its only point.
		if (plan != null) KingVisuals.send(cast.caster.serverLevel(), new KingVisuals.Effect(
			cast.caster.level().dimension().location(), plan.id, cast.caster.getUUID(),
			KingBalance.kind(plan.spell), 0, plan.mastery, plan.tier, cast.caster.position(),
			plan.aim, 3.5D, cast.caster.level().getGameTime(), 40, List.of(plan.at), List.of()));
	}

	private static void release(AbilityInstance cast, AbilityDefinition.Action action, int index) {
		ServerPlayer player = cast.caster;
		// Removing the plan before any check means each plan is released at most once. A plan for
		// a different spell than the firing action is refused.
		Plan plan = PLANS.remove(player.getUUID());
		if (plan == null || !plan.spell.equals(action.handler())) throw Refusal.of("arcana.king.refusal.unprepared");
		try {
			if (!player.level().hasChunkAt(BlockPos.containing(plan.at))) {
				throw Refusal.of("arcana.king.refusal.unloaded");
			}
			if (plan.spell.equals("arcana:citadel_of_mercy")) KingCitadel.start(player, plan);
			else KingFields.start(player, plan);
		} catch (IllegalStateException error) {
			ManaPool.restore(player, plan.paid);
			ManaPool.clearCooldown(player, plan.spell);
			MagicServer.INSTANCE.sync(player, false);
			throw error;
		}
	}

	public static void cancel(ServerPlayer player) {
		Plan plan = PLANS.remove(player.getUUID());
		// Uses the plan's id so the closing visual matches the preview sent by begin.
		if (plan != null) KingVisuals.send(player.serverLevel(), new KingVisuals.Effect(
			player.level().dimension().location(), plan.id, player.getUUID(), KingBalance.kind(plan.spell),
			3, plan.mastery, plan.tier, player.position(), plan.aim, 3.5D,
			player.level().getGameTime(), 30, List.of(), List.of()));
	}

	public static void ended(AbilityInstance cast, AbilityState state) {
		// Only King abilities are affected, so ending any other ability keeps a pending King plan.
		if (KingBalance.SPELLS.contains(cast.ability.definition().id())) cancel(cast.caster);
	}

	/**
	 * Drops every pending plan and the state held by fields, citadels, menus and world tracking.
	 */
	public static void clear() {
		PLANS.clear();
		KingFields.clear();
		KingCitadel.clear();
		KingMenus.clear();
		KingWorld.clear();
	}

	@SubscribeEvent
	public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) {
			cancel(player);
			// Besides the pending plan, the player's active fields, citadels and menu state are
			// released on logout.
			KingFields.dismiss(player, "");
			KingCitadel.logout(player.getUUID());
			KingMenus.logout(player.getUUID());
		}
	}

	@SubscribeEvent
	public static void stopped(ServerStoppedEvent event) { clear(); }

	public static Map<String, Object> debug(ServerPlayer player) {
		// Reports the player's fields, rupture summons, citadels and marks, plus the server-wide
		// count of pending repairs.
		return Map.of("fields", KingFields.debug(player), "ruptureMobs", RuptureSummons.ownerCount(player),
			"citadels", KingCitadel.debug(player), "repairs", KingData.get(player.server).repairs.size(),
			"marks", KingData.get(player.server).choices(player.getUUID()).marks.size());
	}

	private KingSpells() {}
}
