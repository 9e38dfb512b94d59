/*
 * Subscribes to game events that guard the pocket dimension. Player ticks and logins call
 * PocketRifts.recover. The visit record is copied onto cloned players, and on respawn it either
 * drives leaving or is removed. Only entities with allowed transit may enter the dimension, and
 * invading players may not travel away. In pocket levels, entity joins, damage and explosions are
 * blocked except in contested areas. Block breaking, placing, tool use, trampling and interaction
 * are checked through PocketRealmAccess.canModify.
 */
package dev.arcana.magic.pocket;

import dev.arcana.text.ArcanaText;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityMobGriefingEvent;
import net.neoforged.neoforge.event.entity.EntityTravelToDimensionEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/// Guards the pocket dimension: entry, entities, damage and block changes.
@EventBusSubscriber(modid = "arcana")
public final class PocketRealmEvents {
	private PocketRealmEvents() {}

	@SubscribeEvent
	public static void tick(PlayerTickEvent.Post event) {
		// Runs after every server player's tick while the player is alive.
		if (event.getEntity() instanceof ServerPlayer player && player.isAlive()) PocketRifts.recover(player);
	}

	@SubscribeEvent public static void login(PlayerEvent.PlayerLoggedInEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) PocketRifts.recover(player);
	}
	/**
	 * Copies the visit record onto the new player entity, so it survives death or a return from
	 * the End.
	 */
	@SubscribeEvent public static void clone(PlayerEvent.Clone event) {
		var original = event.getOriginal().getPersistentData();
		if (original.contains("arcana_pocket_visit"))
			event.getEntity().getPersistentData().put("arcana_pocket_visit", original.getCompound("arcana_pocket_visit").copy());
	}
	@SubscribeEvent public static void respawn(PlayerEvent.PlayerRespawnEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer player)) return;
		// A player who respawns inside a pocket is sent out; anywhere else, a leftover visit
		// record is deleted.
		if (PocketRifts.isInside(player)) PocketRifts.leave(player);
		else player.getPersistentData().remove("arcana_pocket_visit");
	}

	@SubscribeEvent public static void travel(EntityTravelToDimensionEvent event) {
		// Applies to every entity, not only players: entering the pocket dimension needs allowed
		// transit.
		if (event.getDimension().equals(PocketRifts.DIMENSION) && !PocketRifts.allowedTransit(event.getEntity().getUUID())) {
			event.setCanceled(true);
			return;
		}
		// Survival-mode invaders can't change dimension at all unless their transit is allowed,
		// and they are told why in the action bar.
		if (!(event.getEntity() instanceof ServerPlayer player) || !player.isAlive()
			|| player.isCreative() || player.isSpectator() || !PocketInvasion.invader(player)
			|| PocketRifts.allowedTransit(player.getUUID())) return;
		event.setCanceled(true);
		player.displayClientMessage(ArcanaText.tr("arcana.pocket.invader_exit"), true);
	}

	@SubscribeEvent public static void joined(EntityJoinLevelEvent event) {
		if (!PocketRifts.isPocket(event.getLevel())) return;
		var entity = event.getEntity();
		// Players, rifts, dropped items, falling blocks, experience orbs, rift gates and
		// corpse-namespace entities may always join.
		if (entity instanceof Player || entity instanceof PocketRift || entity instanceof ItemEntity
			|| entity instanceof net.minecraft.world.entity.item.FallingBlockEntity
			|| entity instanceof net.minecraft.world.entity.ExperienceOrb
			|| entity instanceof dev.arcana.magic.rifttravel.RiftGate || remains(entity)) return;
		// Other entities may join only in a contested area, and fixtures are refused even there,
		// so hanging entities, armor stands and vehicles never spawn in a pocket.
		if (!fixture(entity) && PocketInvasion.contested(event.getLevel(), entity.getX(), entity.getZ())) return;
		event.setCanceled(true);
	}

	/// Entities from the "corpse" namespace may stay in a pocket.
	static boolean remains(Entity entity) {
		return "corpse".equals(net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).getNamespace());
	}

	private static boolean fixture(Entity entity) {
		return entity instanceof net.minecraft.world.entity.decoration.HangingEntity
			|| entity instanceof net.minecraft.world.entity.decoration.ArmorStand
			|| entity instanceof net.minecraft.world.entity.vehicle.VehicleEntity;
	}

	@SubscribeEvent public static void damage(LivingIncomingDamageEvent event) {
		var entity = event.getEntity();
		// Damage is cancelled outside contested areas, except for the generic kill type, so kill
		// commands still work.
		if (PocketRifts.isPocket(entity.level()) && !event.getSource().is(net.minecraft.world.damagesource.DamageTypes.GENERIC_KILL)
			&& !PocketInvasion.contested(entity.level(), entity.getX(), entity.getZ()))
			event.setCanceled(true);
	}
	@SubscribeEvent public static void explosion(ExplosionEvent.Start event) {
		if (PocketRifts.isPocket(event.getLevel())) {
			var at = event.getExplosion().center();
			if (!PocketInvasion.contested(event.getLevel(), at.x, at.z)) event.setCanceled(true);
		}
	}
	@SubscribeEvent public static void detonate(ExplosionEvent.Detonate event) {
		if (!PocketRifts.isPocket(event.getLevel())) return;
		// Even where an explosion is allowed, it destroys no blocks and affects only living
		// entities.
		event.getAffectedBlocks().clear();
		event.getAffectedEntities().removeIf(entity -> !(entity instanceof LivingEntity));
	}
	@SubscribeEvent public static void grief(EntityMobGriefingEvent event) {
		// Mob griefing is off everywhere in a pocket, contested or not.
		if (PocketRifts.isPocket(event.getEntity().level())) event.setCanGrief(false);
	}

	@SubscribeEvent public static void breakBlock(BlockEvent.BreakEvent event) {
		// Only server-side breaks are judged; a break with no server player, or one canModify
		// rejects, is cancelled.
		if (event.getLevel() instanceof Level level && !level.isClientSide && PocketRifts.isPocket(level)
			&& (!(event.getPlayer() instanceof ServerPlayer player) || !PocketRealmAccess.canModify(player, event.getPos())))
			event.setCanceled(true);
	}

	@SubscribeEvent public static void place(BlockEvent.EntityPlaceEvent event) {
		if (!(event.getLevel() instanceof Level level) || level.isClientSide || !PocketRifts.isPocket(level)) return;
		if (!(event.getEntity() instanceof ServerPlayer player) || !PocketRealmAccess.canModify(player, event.getPos())) {
			event.setCanceled(true);
			return;
		}
		// For multi-block placement, each replaced position must pass as well; any single failure
		// cancels the whole placement.
		if (event instanceof BlockEvent.EntityMultiPlaceEvent multi)
			for (var snapshot : multi.getReplacedBlockSnapshots())
				if (!PocketRealmAccess.canModify(player, snapshot.getPos())) { event.setCanceled(true); return; }
	}

	@SubscribeEvent public static void fluid(BlockEvent.FluidPlaceBlockEvent event) {
		// Fluid-created blocks are always cancelled in a pocket.
		if (event.getLevel() instanceof Level level && PocketRifts.isPocket(level)) event.setCanceled(true);
	}

	@SubscribeEvent public static void useBlock(PlayerInteractEvent.RightClickBlock event) {
		if (!(event.getEntity() instanceof ServerPlayer player)) return;
		// Decided by whether the player is inside a pocket rather than by the event's level, and
		// the interaction is reported as failed.
		if (PocketRifts.isInside(player) && !PocketRealmAccess.canModify(player, event.getPos())) {
			event.setCanceled(true);
			event.setCancellationResult(net.minecraft.world.InteractionResult.FAIL);
		}
	}

	@SubscribeEvent public static void attackBlock(PlayerInteractEvent.LeftClickBlock event) {
		if (!(event.getEntity() instanceof ServerPlayer player)) return;
		if (PocketRifts.isInside(player) && !PocketRealmAccess.canModify(player, event.getPos()))
			event.setCanceled(true);
	}

	/// Checks both the targeted block and the block beside it for any bucket use.
	@SubscribeEvent public static void bucket(PlayerInteractEvent.RightClickItem event) {
		// Repeats the bucket's own ray trace: an empty bucket hits source fluids and other buckets
		// pass through fluids. Both the hit block and its neighbour on the hit face must be
		// buildable, because either one may be the block that changes.
		if (!(event.getEntity() instanceof ServerPlayer player) || !PocketRifts.isInside(player)
			|| !(event.getItemStack().getItem() instanceof net.minecraft.world.item.BucketItem)) return;
		var start = player.getEyePosition();
		var hit = player.level().clip(new net.minecraft.world.level.ClipContext(
			start, start.add(player.getLookAngle().scale(player.blockInteractionRange())),
			net.minecraft.world.level.ClipContext.Block.OUTLINE,
			event.getItemStack().is(net.minecraft.world.item.Items.BUCKET)
				? net.minecraft.world.level.ClipContext.Fluid.SOURCE_ONLY
				: net.minecraft.world.level.ClipContext.Fluid.NONE,
			player));
		// A ray that hits no block changes nothing, so the use is allowed.
		if (hit.getType() != net.minecraft.world.phys.HitResult.Type.BLOCK) return;
		if (!PocketRealmAccess.canModify(player, hit.getBlockPos())
			|| !PocketRealmAccess.canModify(player, hit.getBlockPos().relative(hit.getDirection()))) {
			event.setCanceled(true);
			event.setCancellationResult(net.minecraft.world.InteractionResult.FAIL);
		}
	}

	@SubscribeEvent public static void tools(BlockEvent.BlockToolModificationEvent event) {
		// Tool changes to blocks by non-players, or out of the permitted area, are cancelled.
		if (event.getLevel() instanceof Level level && !level.isClientSide && PocketRifts.isPocket(level)
			&& (!(event.getPlayer() instanceof ServerPlayer player) || !PocketRealmAccess.canModify(player, event.getPos())))
			event.setCanceled(true);
	}

	@SubscribeEvent public static void farmland(BlockEvent.FarmlandTrampleEvent event) {
		// Farmland is only trampled by a permitted server player; mobs and other entities can
		// never trample it in a pocket.
		if (event.getLevel() instanceof Level level && !level.isClientSide && PocketRifts.isPocket(level)
			&& (!(event.getEntity() instanceof ServerPlayer player) || !PocketRealmAccess.canModify(player, event.getPos())))
			event.setCanceled(true);
	}
}
