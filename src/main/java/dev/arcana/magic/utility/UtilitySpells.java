/*
 * Runs the watering can, sprinkler and repair spells in two phases. validate checks the target
 * block or held item, then stores a Plan for the player. begin records the cast and publishes a
 * charging effect. release is registered at setup as the ability-event handler for each active
 * spell; it takes the plan, checks it again against the current world, charges or refunds mana,
 * and applies the effect. cancel, ended and clear drop the shared per-player state, and LAST keeps
 * the outcome of each player's latest successful release for debug.
 */
package dev.arcana.magic.utility;

import dev.arcana.ability.api.AbilityDefinition;
import dev.arcana.ability.api.AbilityState;
import dev.arcana.ability.server.AbilityInstance;
import dev.arcana.ability.server.AbilityManager;
import dev.arcana.ability.server.ManaPool;
import dev.arcana.magic.combo.ComboContext;
import dev.arcana.magic.fire.FireWorld;
import dev.arcana.magic.greenwork.GreenworkTerrain;
import dev.arcana.magic.server.MagicServer;
import dev.arcana.magic.server.SpellEvolution;
import dev.arcana.magic.server.SpellMastery;
import dev.arcana.text.Refusal;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.FarmBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;

@EventBusSubscriber(modid = "arcana")
public final class UtilitySpells {
	// Everything checked at validation time, re-checked when the spell releases.
	private record Plan(String spell, BlockPos target, Vec3 center, Vec3 aim, int mastery, int tier,
			double base, ItemStack held, ItemStack snapshot, int units, double unitPrice) {}
	/**
	 * One pending plan per player UUID; validate calls cancel before storing, so a new attempt
	 * replaces an older one.
	 */
	private static final Map<UUID, Plan> PLANS = new ComboContext.CastMap<>();
	private static final Map<UUID, AbilityInstance> CASTS = new ComboContext.CastMap<>();
	/**
	 * Filled only by a successful release and read only by debug; entries are removed only by
	 * clear.
	 */
	private static final Map<UUID, Map<String, Object>> LAST = new HashMap<>();

	private UtilitySpells() {}

	@SubscribeEvent
	public static void setup(FMLCommonSetupEvent event) {
		// Registration is deferred through enqueueWork, and spells that are not active get no
		// release handler.
		event.enqueueWork(() -> {
			for (String spell : UtilityBalance.SPELLS) {
				if (UtilityBalance.activeSpell(spell)) {
					AbilityManager.INSTANCE.events().register(spell, UtilitySpells::release);
				}
			}
		});
	}

	/**
	 * Returns without effect for non-utility spells and throws a Refusal when the cast is not
	 * allowed. base is the mana figure after SpellEvolution and activation pricing, and refund
	 * gives back exactly this amount.
	 */
	public static void validate(ServerPlayer player, String spell, int mana) {
		if (!UtilityBalance.activeSpell(spell)) {
			return;
		}
		// Dropping the old plan and charging effect first means a refusal below leaves no stale
		// state.
		cancel(player);
		int mastery = SpellMastery.level(player, spell);
		int tier = SpellEvolution.tier(player, spell);
		ServerLevel world = player.serverLevel();
		double base = ManaPool.activationCost(player, SpellEvolution.abilityMana(player, spell, mana));
		if (spell.equals("arcana:repair")) {
			ItemStack held = player.getMainHandItem();
			if (!held.isDamageableItem() || !held.isDamaged()) {
				throw Refusal.of("arcana.utility.refusal.not_damaged");
			}
			// Units are capped by both the damage and the mana on hand. For example, damage 50
			// with repairPerMana 4 needs ceilDiv 13 units; with 10 mana at unit price 1.0,
			// affordable is 10, so units is 10.
			double unit = ManaPool.cost(player, 1.0D);
			int affordable = (int) Math.floor(ManaPool.refresh(player) / unit);
			int units = Math.min(Math.ceilDiv(held.getDamageValue(), UtilityBalance.repairPerMana(mastery)),
					affordable);
			if (units < 1) {
				throw Refusal.of("arcana.utility.refusal.repair_unpaid");
			}
			// The stack is kept by reference, along with a copy, so release can tell whether the
			// item was swapped out or altered in place.
			PLANS.put(player.getUUID(), new Plan(spell, player.blockPosition(), player.position().add(0,1,0),
					player.getEyePosition(), mastery, 0, base, held, held.copy(), units, unit));
			return;
		}
		// Casts a ray up to 24 blocks along the look direction against collision shapes, ignoring
		// fluids.
		Vec3 end = FireWorld.loadedAim(world, player.getEyePosition(), player.getLookAngle(), 24.0D);
		BlockHitResult hit = world.clip(new ClipContext(player.getEyePosition(), end,
				ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
		if (hit.getType() != HitResult.Type.BLOCK) {
			throw Refusal.of("arcana.utility.refusal.aim");
		}
		BlockPos pos = hit.getBlockPos();
		BlockState state = world.getBlockState(pos);
		if (!GreenworkTerrain.permitted(world, player, pos, state, true)) {
			throw Refusal.of("arcana.utility.refusal.protected");
		}
		if (spell.equals("arcana:watering_can") && !(state.getBlock() instanceof FarmBlock)) {
			throw Refusal.of("arcana.utility.refusal.not_farmland");
		}
		// The effect centre sits on top of the block's collision shape, or one block up if the
		// shape is empty; a bottom slab gives y + 0.5.
		VoxelShape shape = state.getCollisionShape(world, pos);
		Vec3 center = new Vec3(pos.getX() + 0.5D,
				pos.getY() + (shape.isEmpty() ? 1.0D : shape.max(Direction.Axis.Y)),
				pos.getZ() + 0.5D);
		if (spell.equals("arcana:sprinkler")) {
			// Checks the same point, 3 blocks above the centre, that Sprinklers.create receives at
			// release.
			Sprinklers.validate(player, center.add(0,3,0));
		}
		PLANS.put(player.getUUID(), new Plan(spell, pos.immutable(), center, hit.getLocation(),
				mastery, tier, base, ItemStack.EMPTY, ItemStack.EMPTY, 0, 0.0D));
	}

	/**
	 * Casts that have no plan, or a plan for a different spell, get no effect.
	 */
	public static void begin(AbilityInstance cast) {
		Plan plan = PLANS.get(cast.caster.getUUID());
		if (plan == null || !plan.spell().equals(cast.ability.definition().id())) {
			return;
		}
		CASTS.put(cast.caster.getUUID(), cast);
		// Effect kinds: 2 watering can, 3 sprinkler, 4 repair.
		int kind = plan.spell().equals("arcana:watering_can") ? 2
				: plan.spell().equals("arcana:sprinkler") ? 3 : 4;
		// Duration is the release tick scaled by cast speed, at least 1. For example, releaseTick
		// 20 at speed 1.5 gives ceil(13.33) = 14 ticks.
		UtilityVisuals.publish(cast.caster.serverLevel(), new UtilityVisuals.Wave(
				cast.caster.level().dimension().location(), cast.id, cast.caster.getUUID(),
				plan.center(), kind, kind == 2 ? 2.0D : 0.75D, plan.tier(), 0,
				Math.max(1, (int) Math.ceil(cast.ability.releaseTick() / cast.speed)), 0,
				cast.caster.level().getGameTime()));
		UtilityVisuals.sound(cast.caster.serverLevel(), plan.center(), "utility_charge", 0.50F);
	}

	/**
	 * The plan is removed before any check, so every refusal path leaves no plan behind. Failures
	 * after the cost was paid call refund first.
	 */
	private static void release(AbilityInstance cast, AbilityDefinition.Action action, int index) {
		ServerPlayer player = cast.caster;
		Plan plan = PLANS.remove(player.getUUID());
		CASTS.remove(player.getUUID());
		if (plan == null || !plan.spell().equals(action.handler())) {
			throw Refusal.of("arcana.utility.refusal.not_prepared");
		}
		UtilityVisuals.stop(player.serverLevel(), cast.id, plan.spell().equals("arcana:watering_can") ? 2 : plan.spell().equals("arcana:sprinkler") ? 3 : 4);
		if (plan.spell().equals("arcana:repair")) {
			// The main-hand stack must be the same object captured at validation, and its
			// components must still match the snapshot.
			if (player.getMainHandItem() != plan.held() || !ItemStack.isSameItemSameComponents(plan.held(), plan.snapshot())) {
				refund(player, plan);
				throw Refusal.of("arcana.utility.refusal.item_changed");
			}
			// base was already paid at activation, so it counts toward the total and only the
			// difference is spent. For example, 10 units at 1.0 with base 3 spends 7 more.
			double available = ManaPool.refresh(player) + plan.base();
			int units = Math.min(plan.units(), (int) Math.floor(available / plan.unitPrice()));
			if (units < 1 || !ManaPool.spendQuoted(player,
					Math.max(0.0D, units * plan.unitPrice() - plan.base()))) {
				refund(player, plan);
				throw Refusal.of("arcana.utility.refusal.finish_unpaid");
			}
			// Clamped to the remaining damage, so the last unit cannot push durability past fully
			// repaired.
			int repaired = Math.min(plan.held().getDamageValue(), units * UtilityBalance.repairPerMana(plan.mastery()));
			plan.held().setDamageValue(plan.held().getDamageValue() - repaired);
			// The damage was changed on the stack in place, so the inventory is marked changed and
			// the container syncs its slots.
			player.getInventory().setChanged();
			player.containerMenu.broadcastChanges();
			LAST.put(player.getUUID(), Map.of("spell", plan.spell(), "repaired", repaired,
					"spent", units * plan.unitPrice(), "remainingDamage", plan.held().getDamageValue()));
			UtilityVisuals.burst(player, 4, player.position().add(0,1,0), 0.80D, 0);
			UtilityVisuals.sound(player.serverLevel(), player.position(), "repair_release", 0.70F);
			UtilityVisuals.sound(player.serverLevel(), player.position(), "repair_shimmer", 0.55F);
			return;
		}
		// The ray is rebuilt from the current eye position to the original hit point and extended
		// 0.2 past it. Moving more than 25 blocks away, aiming at another block or losing
		// permission refunds the cast.
		Vec3 direction = plan.aim().subtract(player.getEyePosition());
		BlockHitResult fresh = player.level().clip(new ClipContext(player.getEyePosition(),
				FireWorld.loadedAim(player.serverLevel(), player.getEyePosition(), direction.normalize(),
						Math.min(25.0D, direction.length() + 0.20D)), ClipContext.Block.COLLIDER,
				ClipContext.Fluid.NONE, player));
		if (direction.length() > 25.0D || fresh.getType() != HitResult.Type.BLOCK
				|| !fresh.getBlockPos().equals(plan.target())
				|| !GreenworkTerrain.permitted(player.serverLevel(), player, plan.target(),
						player.level().getBlockState(plan.target()), true)) {
			refund(player, plan);
			throw Refusal.of("arcana.utility.refusal.unreachable");
		}
		if (plan.spell().equals("arcana:watering_can")) {
			List<BlockPos> changed = Irrigation.water(player, plan.target(), 2, null);
			// An empty result means no farmland changed, so the cast is refunded.
			if (changed.isEmpty()) {
				refund(player, plan);
				throw Refusal.of("arcana.utility.refusal.already_watered");
			}
			LAST.put(player.getUUID(), Map.of("spell", plan.spell(), "watered", changed.size()));
			UtilityVisuals.burst(player, 2, plan.center(), 2.0D, 0);
			UtilityVisuals.sound(player.serverLevel(), plan.center(), "watering_can_release", 0.75F);
			UtilityVisuals.sound(player.serverLevel(), plan.center(), "water_shimmer", 0.45F);
			return;
		}
		try {
			Sprinklers.Device device = Sprinklers.create(player, plan.target(),
					plan.center().add(0,3,0), plan.mastery(), plan.tier());
			LAST.put(player.getUUID(), Map.of("spell", plan.spell(), "device", device.id().toString(),
					"lifetime", device.expires() - device.started()));
		} catch (IllegalStateException rejected) {
			// A rejected device refunds the cast and passes the original exception on.
			refund(player, plan);
			throw rejected;
		}
		UtilityVisuals.sound(player.serverLevel(), plan.center(), "sprinkler_release", 0.80F);
		UtilityVisuals.sound(player.serverLevel(), plan.center(), "water_shimmer", 0.55F);
	}

	/**
	 * Restores only the activation cost, clears the spell's cooldown and pushes the new mana state
	 * to the client.
	 */
	private static void refund(ServerPlayer player, Plan plan) {
		ManaPool.restore(player, plan.base());
		ManaPool.clearCooldown(player, plan.spell());
		MagicServer.INSTANCE.sync(player, false);
	}

	public static void cancel(ServerPlayer player) {
		PLANS.remove(player.getUUID());
		AbilityInstance cast = CASTS.remove(player.getUUID());
		if (cast != null) {
			// Kind -1 stops every live effect with this cast id, whatever its kind.
			UtilityVisuals.stop(player.serverLevel(), cast.id, -1);
		}
	}

	public static void ended(AbilityInstance cast, AbilityState ignored) {
		if (UtilityBalance.activeSpell(cast.ability.definition().id())) {
			cancel(cast.caster);
		}
	}

	/**
	 * Also called when the server stops, through UtilityVisuals.stopped.
	 */
	public static void clear() {
		PLANS.clear();
		CASTS.clear();
		LAST.clear();
		UtilityVisuals.clear();
	}

	public static Map<String, Object> debug(ServerPlayer player) {
		// Insertion order keeps the debug keys in a fixed order.
		LinkedHashMap<String, Object> result = new LinkedHashMap<>();
		result.put("charging", CASTS.containsKey(player.getUUID()));
		result.put("last", LAST.getOrDefault(player.getUUID(), Map.of()));
		result.put("battery", HumanBattery.debug(player));
		result.put("sprinklers", Sprinklers.debug(player));
		result.put("handDamage", player.getMainHandItem().getDamageValue());
		result.put("handItem", player.getMainHandItem().getItem().toString());
		return result;
	}
}
