/*
 * Tracks the server's active citadel wards and applies their effects through events and hooks.
 * start builds a Ward from a player's plan. Hits and projectiles that cross its edge from outside
 * are taken out of the ward's health. From tier 1 the ward also keeps hostile movers out, refuses
 * enemy spawns, heals allies and puts out fire. The server tick expires wards and then drains the
 * KingData repair queue. When a tier-2 ward is broken, the block states it recorded are added to
 * that queue.
 */
package dev.arcana.magic.king;

import dev.arcana.magic.beginner.BeginnerTargets;
import dev.arcana.magic.combo.ComboContext;
import dev.arcana.magic.deflectingaura.DeflectingAura;
import dev.arcana.magic.saint.SaintTargets;
import dev.arcana.magic.server.ArcanaTornado;
import dev.arcana.magic.shield.ShieldTerrain;
import dev.arcana.text.Refusal;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Fireball;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.MobSpawnEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "arcana")
public final class KingCitadel {
	/**
	 * Keyed by ward id; insertion order decides which ward clip and afterMove check first.
	 */
	static final Map<UUID, Ward> WARDS = new LinkedHashMap<>();
	/**
	 * True only while repairs places a block, so record ignores that change.
	 */
	private static boolean restoring;

	static final class Ward {
		final UUID id;
		final UUID owner;
		final ServerLevel level;
		final Vec3 at;
		final double radius;
		final int mastery;
		final int tier;
		final int duration;
		final long born;
		/**
		 * Earliest state seen at each changed position inside a tier-2 ward, up to 262144 entries.
		 */
		final Map<BlockPos, BlockState> recorded = new LinkedHashMap<>();
		float health;
		int fireCursor;

		Ward(ServerPlayer p, KingSpells.Plan plan) {
			id = plan.id();
			owner = p.getUUID();
			level = p.serverLevel();
			at = plan.at();
			mastery = plan.mastery();
			tier = plan.tier();
			radius = KingBalance.radius(5, mastery, tier);
			duration = ComboContext.buffTicks(p, KingBalance.duration(5, mastery, tier));
			born = level.getGameTime();
			// Mastery 0 at tier 0 gives 480; mastery 10 at tier 2 gives 480 * 1.75 * 2 = 1680.
			health = (float) (480.0 * KingBalance.power(mastery) * (1.0 + tier * 0.5));
		}
	}

	public static void start(ServerPlayer p, KingSpells.Plan plan) {
		// The caster's own wards are ended first, so each player holds at most one, and a recast
		// does not count toward the limit of eight.
		dismiss(p, false);
		if (WARDS.size() >= 8) throw Refusal.of("arcana.king.refusal.too_many_citadels");
		var w = new Ward(p, plan);
		WARDS.put(w.id, w);
		sync(w, 1);
		w.level.playSound(null, BlockPos.containing(w.at), SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 4.0F, 0.55F);
	}

	/**
	 * Phase 3 sends a 60-tick effect that starts now instead of the ward's lifespan; health
	 * travels in the x of the single vector.
	 */
	private static void sync(Ward w, int phase) {
		KingVisuals.send(w.level, new KingVisuals.Effect(w.level.dimension().location(), w.id, w.owner, 5, phase, w.mastery, w.tier, w.at, new Vec3(0.0, 0.0, 1.0), w.radius, phase == 3 ? w.level.getGameTime() : w.born, phase == 3 ? 60 : w.duration, List.of(new Vec3(w.health, 0.0, 0.0)), List.of()));
	}

	public static void record(Level level, BlockPos pos, BlockState next) {
		if (restoring || level.isClientSide || WARDS.isEmpty()) return;
		// Only the first change at a position is kept, so a repair brings back the block as it was
		// before the ward saw it change.
		for (var w : WARDS.values()) if (w.level == level && w.tier >= 2 && w.recorded.size() < 262144 && KingShapes.inside(Vec3.atCenterOf(pos), w.at, w.radius) && !w.recorded.containsKey(pos)) {
			var old = level.getBlockState(pos);
			// Unchanged states and unbreakable blocks (negative destroy speed) are not recorded.
			if (old != next && old.getDestroySpeed(level, pos) >= 0) w.recorded.put(pos.immutable(), old);
		}
	}

	public static boolean absorb(LivingEntity target, Entity attacker, Vec3 from, float damage) {
		for (var w : List.copyOf(WARDS.values())) {
			// Absorbs only when the target is inside and the source position is outside; the copy
			// lets strike end a ward during the loop.
			if (target.level() != w.level || !KingShapes.inside(target.position(), w.at, w.radius) || KingShapes.inside(from, w.at, w.radius)) continue;
			var p = w.level.getServer().getPlayerList().getPlayer(w.owner);
			// The owner must be online, the target an ally and any attacker not an ally; the first
			// matching ward takes the hit.
			if (p != null && SaintTargets.ally(p, target) && (attacker == null || !SaintTargets.ally(p, attacker))) {
				strike(w, damage, from);
				return true;
			}
		}
		return false;
	}

	private static void strike(Ward w, float amount, Vec3 at) {
		w.health -= Math.max(1.0F, amount);
		var p = w.level.getServer().getPlayerList().getPlayer(w.owner);
		// Every hit costs at least 1 health; pulses fire only on game ticks divisible by 3.
		if (p != null && w.level.getGameTime() % 3 == 0) KingVisuals.pulse(p, 5, at, 3.0);
		if (w.health <= 0.0F) end(w, true);
	}

	@SubscribeEvent(priority = EventPriority.HIGH)
	public static void damage(LivingIncomingDamageEvent e) {
		var source = e.getSource();
		var from = source.getSourcePosition();
		// Sources without a position are never absorbed; a cancelled event deals no damage.
		if (from != null && absorb(e.getEntity(), source.getEntity(), from, e.getAmount())) e.setCanceled(true);
	}

	/**
	 * Runs before each projectile's tick: this tick's motion is treated as a segment, and the
	 * nearest ward edge it crosses is picked.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void projectile(EntityTickEvent.Pre e) {
		if (!(e.getEntity() instanceof Projectile shot) || shot instanceof ArcanaTornado || shot.level().isClientSide || shot.isRemoved()) return;
		var start = shot.position();
		var end = start.add(shot.getDeltaMovement());
		Ward best = null;
		Vec3 contact = null;
		var distance = Double.MAX_VALUE;
		for (var w : WARDS.values()) {
			// Shots that start inside a ward, or that are allied to its owner, pass freely.
			if (w.level != shot.level() || KingShapes.inside(start, w.at, w.radius)) continue;
			var p = w.level.getServer().getPlayerList().getPlayer(w.owner);
			if (p == null || SaintTargets.ally(p, shot)) continue;
			var hit = KingShapes.boundary(start, end, w.at, w.radius);
			if (hit != null && hit.distanceToSqr(start) < distance) {
				best = w;
				contact = hit;
				distance = hit.distanceToSqr(start);
			}
		}
		if (best == null) return;
		var wall = shot.level().clip(new ClipContext(start, contact, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, shot));
		// If a block collider or an entity lies before the contact point, the projectile is left
		// to hit it.
		if (wall.getType() != HitResult.Type.MISS || DeflectingAura.blockedByEntity(shot, start, contact)) return;
		// An arrow with base damage 2 moving 3 blocks per tick costs 6; a fireball costs 20 and
		// any other projectile 8.
		strike(best, shot instanceof AbstractArrow arrow ? (float) Math.max(4.0, arrow.getBaseDamage() * shot.getDeltaMovement().length()) : shot instanceof Fireball ? 20.0F : 8.0F, contact);
		shot.discard();
		e.setCanceled(true);
	}

	/**
	 * Returns a shortened move that stops a living entity at a tier-1 ward's edge; otherwise
	 * returns move unchanged.
	 */
	public static Vec3 clip(Entity e, Vec3 move) {
		if (e.level().isClientSide || !(e instanceof LivingEntity) || e.isSpectator()) return move;
		var from = e.position().add(0.0, e.getBbHeight() * 0.5, 0.0);
		for (var w : WARDS.values()) {
			if (w.level != e.level() || w.tier < 1 || KingShapes.inside(from, w.at, w.radius)) continue;
			var p = w.level.getServer().getPlayerList().getPlayer(w.owner);
			// Applies to non-allied players, Enemy mobs, and mobs whose target is an ally of the
			// owner.
			if (p == null || SaintTargets.ally(p, e) || !(e instanceof Player || e instanceof Enemy || e instanceof Mob mob && mob.getTarget() != null && SaintTargets.ally(p, mob.getTarget()))) continue;
			var hit = KingShapes.boundary(from, from.add(move), w.at, w.radius + 0.35);
			// The edge is widened by 0.35 and only 95% of the way to it is allowed; the first ward
			// in map order wins, not the nearest.
			if (hit != null) return hit.subtract(from).scale(0.95);
		}
		return move;
	}

	/**
	 * Checks a player's move from last tick's position to the current one and teleports back a
	 * player who crossed into a tier-1 ward.
	 */
	public static void afterMove(ServerPlayer p) {
		var before = new Vec3(p.xo, p.yo, p.zo);
		var move = p.position().subtract(before);
		if (move.lengthSqr() < 0.0001) return;
		for (var w : WARDS.values()) {
			if (w.level != p.level() || w.tier < 1 || KingShapes.inside(before, w.at, w.radius)) continue;
			var owner = p.server.getPlayerList().getPlayer(w.owner);
			if (owner == null || SaintTargets.ally(owner, p)) continue;
			var hit = KingShapes.boundary(before, p.position(), w.at, w.radius + 0.5);
			if (hit != null) {
				// The player is placed 0.3 blocks back along the move from an edge widened by 0.5;
				// there is one teleport per call.
				var at = hit.subtract(move.normalize().scale(0.3));
				p.connection.teleport(at.x, at.y, at.z, p.getYRot(), p.getXRot());
				break;
			}
		}
	}

	@SubscribeEvent
	public static void spawn(MobSpawnEvent.PositionCheck e) {
		// Only natural, chunk-generation and spawner spawns are refused; other spawn types go
		// ahead.
		if (e.getSpawnType() != MobSpawnType.NATURAL && e.getSpawnType() != MobSpawnType.CHUNK_GENERATION && e.getSpawnType() != MobSpawnType.SPAWNER) return;
		for (var w : WARDS.values()) if (w.tier >= 1 && e.getEntity().level() == w.level && e.getEntity() instanceof Enemy && KingShapes.inside(e.getEntity().position(), w.at, w.radius)) {
			e.setResult(MobSpawnEvent.PositionCheck.Result.FAIL);
			return;
		}
	}

	@SubscribeEvent
	public static void tick(ServerTickEvent.Post e) {
		for (var w : List.copyOf(WARDS.values())) {
			var p = e.getServer().getPlayerList().getPlayer(w.owner);
			var now = w.level.getGameTime();
			// A ward ends unbroken when its owner is offline, dead or in another level, or when
			// its duration has passed.
			if (p == null || !p.isAlive() || p.level() != w.level || now - w.born >= w.duration) {
				end(w, false);
				continue;
			}
			// Once every 20 game ticks: resync, and from tier 1 heal each ally inside by 2 + 0.15
			// * mastery, which is 3.5 at mastery 10.
			if (now % 20 == 0) {
				sync(w, 1);
				if (w.tier >= 1) for (var ally : KingWorld.allies(p, w.at, w.radius)) if (KingShapes.inside(ally.position(), w.at, w.radius)) {
					ally.heal(2.0F + w.mastery * 0.15F);
					ally.clearFire();
				}
			}
			if (w.tier >= 1) extinguish(p, w);
		}
		repairs(e.getServer());
	}

	private static void extinguish(ServerPlayer p, Ward w) {
		var minX = Mth.floor(w.at.x - w.radius) >> 4;
		var minZ = Mth.floor(w.at.z - w.radius) >> 4;
		var width = (Mth.floor(w.at.x + w.radius) >> 4) - minX + 1;
		var depth = (Mth.floor(w.at.z + w.radius) >> 4) - minZ + 1;
		// Sections span from 6 blocks below the centre to 0.72 * radius above it, clamped to the
		// build height.
		var bottom = Math.max(w.level.getMinBuildHeight() >> 4, Mth.floor(w.at.y - 6.0) >> 4);
		var top = Math.min(w.level.getMaxBuildHeight() - 1 >> 4, Mth.floor(w.at.y + w.radius * 0.72) >> 4);
		var height = top - bottom + 1;
		// Four sections per tick. The cursor steps through section y fastest, then chunk x, then
		// z. A 3 by 3 chunk area with 4 sections takes 9 ticks per sweep.
		for (var i = 0; i < 4; i++) {
			var index = w.fireCursor++ % (width * depth * height);
			var sectionY = bottom + index % height;
			index /= height;
			var cx = minX + index % width;
			var cz = minZ + index / width;
			var chunk = w.level.getChunkSource().getChunkNow(cx, cz);
			if (chunk == null) continue;
			var section = chunk.getSection(w.level.getSectionIndexFromSectionY(sectionY));
			if (!section.maybeHas(state -> state.getBlock() instanceof BaseFireBlock)) continue;
			for (var x = 0; x < 16; x++) for (var y = 0; y < 16; y++) for (var z = 0; z < 16; z++) if (section.getBlockState(x, y, z).getBlock() instanceof BaseFireBlock) {
				var at = new BlockPos(cx * 16 + x, sectionY * 16 + y, cz * 16 + z);
				// Fire is removed only inside the ward and where BeginnerTargets.usable allows it
				// for the owner.
				if (KingShapes.inside(Vec3.atCenterOf(at), w.at, w.radius) && BeginnerTargets.usable(p, at)) w.level.removeBlock(at, false);
			}
		}
	}

	private static void repairs(MinecraftServer server) {
		var data = KingData.get(server);
		// At most 1024 entries are taken from the front each tick; deferred entries go to the
		// back, so the queue rotates.
		var limit = Math.min(1024, data.repairs.size());
		var changed = false;
		for (var i = 0; i < limit; i++) {
			var r = data.repairs.removeFirst();
			var level = server.getLevel(r.at().dimension());
			// Deferred while the level or chunk is missing, or before the entry's after time.
			if (level == null || !level.hasChunkAt(r.at().pos()) || level.getGameTime() < r.after()) {
				data.repairs.addLast(r);
				continue;
			}
			var current = level.getBlockState(r.at().pos());
			// Dropped when an expected state no longer matches. For plain records, dropped when
			// the spot already holds its old state or anything other than air or a fluid.
			if (r.expected() != null && !current.equals(r.expected()) || r.expected() == null && (!current.isAir() && current.getFluidState().isEmpty() || current.equals(r.before()))) {
				changed = true;
				continue;
			}
			var p = server.getPlayerList().getPlayer(r.owner());
			// Plain records also wait until the owner is online in the same level, the spot is
			// usable and no living entity is in the block.
			if (r.expected() == null && (p == null || p.level() != level)) {
				data.repairs.addLast(r);
				continue;
			}
			if (r.expected() == null && (!BeginnerTargets.usable(p, r.at().pos()) || !level.getEntities((Entity) null, new AABB(r.at().pos()), it -> it instanceof LivingEntity living && living.isAlive()).isEmpty())) {
				data.repairs.addLast(r);
				continue;
			}
			// A place event is posted as the owner; if it is cancelled, the entry is dropped.
			if (r.expected() == null && NeoForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(BlockSnapshot.create(level.dimension(), level, r.at().pos()), level.getBlockState(r.at().pos().below()), p)).isCanceled()) {
				changed = true;
				continue;
			}
			// The flag keeps record from logging the restore, and finally resets it even if
			// placing throws.
			restoring = true;
			try {
				if (r.expected() != null) ShieldTerrain.restore(level, r.at().pos(), r.expected(), r.before(), 3);
				else level.setBlock(r.at().pos(), r.before(), 3);
			} finally {
				restoring = false;
			}
			changed = true;
		}
		if (changed) data.setDirty();
	}

	private static void end(Ward w, boolean broken) {
		// Removing first means end runs once per ward, even when several paths reach it.
		if (WARDS.remove(w.id) == null) return;
		sync(w, 3);
		var p = w.level.getServer().getPlayerList().getPlayer(w.owner);
		if (broken && w.tier >= 2) {
			var data = KingData.get(w.level.getServer());
			w.recorded.forEach((pos, state) -> {
				// Air and fluid states are skipped; each entry becomes eligible from the current
				// game time.
				if (!state.isAir() && state.getFluidState().isEmpty()) data.repairs.add(new KingData.Restore(w.owner, GlobalPos.of(w.level.dimension(), pos), state, null, w.level.getGameTime()));
			});
			data.setDirty();
			if (p != null) {
				for (var ally : KingWorld.allies(p, w.at, w.radius)) if (KingShapes.inside(ally.position(), w.at, w.radius)) {
					ally.setHealth(ally.getMaxHealth());
					ally.clearFire();
				}
				KingVisuals.pulse(p, 5, w.at, w.radius);
			}
		}
		// Cleared on every end, so a ward ended unbroken queues no repairs.
		w.recorded.clear();
	}

	public static void dismiss(ServerPlayer p, boolean broken) {
		for (var w : List.copyOf(WARDS.values())) if (w.owner.equals(p.getUUID())) end(w, broken);
	}

	public static void logout(UUID owner) {
		for (var w : List.copyOf(WARDS.values())) if (w.owner.equals(owner)) end(w, false);
	}

	/**
	 * Drops all wards without calling end, so no closing visuals are sent and nothing is queued.
	 */
	public static void clear() {
		WARDS.clear();
		restoring = false;
	}

	public static List<Map<String, Object>> debug(ServerPlayer p) {
		return WARDS.values().stream().filter(w -> w.owner.equals(p.getUUID())).<Map<String, Object>>map(w -> Map.of("health", w.health, "radius", w.radius, "recorded", w.recorded.size(), "tier", w.tier)).toList();
	}

	private KingCitadel() {
	}
}
