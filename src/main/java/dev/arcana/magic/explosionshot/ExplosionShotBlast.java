/*
 * Carries out destructive Arcana blasts on the server. detonate collects non-air blocks inside a
 * sphere and lets NeoForge explosion listeners prune blocks and entities. It then removes what the
 * owner may break and damages and pushes living targets, scaled by distance and line of sight.
 * carve removes blocks along a short segment without touching entities. Both paths build an
 * Explosion object to fire the start, detonate and per-target hooks, then share clear for the
 * actual removal, which a thread-local filter set through only can narrow further.
 */
package dev.arcana.magic.explosionshot;

import dev.arcana.dev.control.CombatTrace;
import dev.arcana.magic.earthprison.EarthPrisonBlock;
import dev.arcana.magic.server.SpellMastery;
import dev.arcana.magic.server.SummonAction;
import dev.arcana.magic.shield.ProtectionShields;
import dev.arcana.util.Identifiers;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.Clearable;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.EventHooks;
import net.neoforged.neoforge.event.level.BlockEvent;

public final class ExplosionShotBlast {
	/**
	 * Block-state filter for the current thread; null means clear applies no extra filter.
	 */
	private static final ThreadLocal<Predicate<BlockState>> ONLY = new ThreadLocal<>();

	private ExplosionShotBlast() {}

	public static void only(Predicate<BlockState> only, Runnable blast) {
		// Saves the previous filter and restores it in finally, so nested only calls stack and an
		// exception thrown by blast cannot leave a filter behind.
		var before = ONLY.get();
		ONLY.set(only);
		try {
			blast.run();
		} finally {
			if (before == null) ONLY.remove(); else ONLY.set(before);
		}
	}

	public static void detonate(ServerLevel level, ServerPlayer owner, ExplosionShotProjectile shot, Vec3 at,
			float damage, float radius, int tier) {
		// This projectile overload caps the radius at 8.4, tighter than the 25 that validate alone
		// allows.
		if (radius > ExplosionShotBalance.MAX_RADIUS)
			throw new IllegalArgumentException("Explosion Shot radius exceeds its spell limit");
		detonate(level, owner, shot, at, damage, radius, tier, ExplosionShotBalance.SPELL);
	}

	public static void detonate(ServerLevel level, ServerPlayer owner, Entity shot, Vec3 at,
			float damage, float radius, int tier, String spellId) {
		detonate(level, owner, shot, at, damage, radius, tier, spellId, ExplosionPresentation.DEFAULT_VIEW_DISTANCE);
	}

	public static void detonate(ServerLevel level, ServerPlayer owner, Entity shot, Vec3 at,
			float damage, float radius, int tier, String spellId, int viewDistance) {
		detonate(level, owner, shot, at, damage, radius, tier, spellId, viewDistance, true);
	}

	// Terrain and combat effects always run on the server; present only toggles
	// the visual and sound effects.
	public static void detonate(ServerLevel level, ServerPlayer owner, Entity shot, Vec3 at,
			float damage, float radius, int tier, String spellId, int viewDistance, boolean present) {
		// Argument checks throw before any world access; damage must lie in 0..2048 and both
		// entities must be in this level.
		ExplosionPresentation.validate(at, radius, tier, viewDistance);
		Identifiers.requireId(spellId);
		if (level == null || owner == null || shot == null || owner.level() != level || shot.level() != level
				|| !Float.isFinite(damage) || damage < 0 || damage > 2048) throw new IllegalArgumentException("Invalid Arcana destructive blast");
		// An unloaded centre ends the blast silently, with no effects and no trace.
		if (!loaded(level, BlockPos.containing(at))) return;
		Explosion explosion = new Explosion(level, shot, owner.damageSources().explosion(shot, owner),
				null, at.x, at.y, at.z, radius, false, Explosion.BlockInteraction.DESTROY,
				ParticleTypes.EXPLOSION, ParticleTypes.EXPLOSION_EMITTER, SoundEvents.GENERIC_EXPLODE);
		// A cancelled start event stops everything before any block is scanned.
		if (EventHooks.onExplosionStart(level, explosion)) return;

		LinkedHashMap<BlockPos, BlockState> candidates = new LinkedHashMap<>();
		int protectedBlocks = 0;
		// Scans the cube around the centre and keeps block centres inside the sphere. With the
		// centre at (0.5, 64.5, 0.5) and radius 3, block (3, 64, 0) sits at offset (3, 0, 0) and
		// is kept, while (3, 65, 0) at (3, 1, 0) gives 10 > 9 and is skipped.
		for (BlockPos pos : BlockPos.betweenClosed(Mth.floor(at.x - radius), Mth.floor(at.y - radius), Mth.floor(at.z - radius),
				Mth.floor(at.x + radius), Mth.floor(at.y + radius), Mth.floor(at.z + radius))) {
			if (!ExplosionPresentation.insideRadius(pos.getX() + 0.5 - at.x, pos.getY() + 0.5 - at.y,
					pos.getZ() + 0.5 - at.z, radius) || !loaded(level, pos)) continue;
			BlockState state = level.getBlockState(pos);
			if (state.isAir()) continue;
			// Protected blocks are only counted for the trace and are never offered to listeners.
			if (protectedTerrain(state, tier)) {
				protectedBlocks++;
				continue;
			}
			// immutable is needed because betweenClosed reuses one mutable position across
			// iterations.
			candidates.put(pos.immutable(), state);
		}

		// Preload the exact candidate set so event listeners see the blocks this blast may remove.
		explosion.getToBlow().addAll(candidates.keySet());

		// Listeners may prune the block list; what remains is still subject to the
		// owner's break and shield checks below.
		List<Entity> entities = new ArrayList<>(level.getEntities(shot,
				new AABB(at, at).inflate(radius), candidate -> candidate instanceof LivingEntity living
				&& validTarget(level, owner, living, at, radius)));
		// Snapshot taken before listeners run; only entities in it can be hurt later, so entities
		// a listener adds are ignored.
		HashSet<Entity> originalEntities = new HashSet<>(entities);
		EarthPrisonBlock.withBlast(tier, () -> {
			// The listener is given twice the radius as the explosion size.
			EventHooks.onExplosionDetonate(level, explosion, entities, radius * 2F);
			return null;
		});
		var cleared = clear(level, owner, candidates, explosion.getToBlow());
		var removed = cleared.blocks();
		int destroyed = removed.size(), denied = cleared.denied();
		// Debris defaults to stone and becomes the nearest removed non-fluid block. Squared
		// distances are compared, so a block 1 away (1) beats one 2 away (4).
		int debris = Block.getId(Blocks.STONE.defaultBlockState());
		double debrisDistance = Double.MAX_VALUE;
		for (var entry : removed.entrySet()) {
			BlockPos pos = entry.getKey();
			double distance = pos.distToCenterSqr(at);
			if (entry.getValue().getFluidState().isEmpty() && distance < debrisDistance) {
				debris = Block.getId(entry.getValue());
				debrisDistance = distance;
			}
		}
		ExplosionPresentation.debris(level, at, radius, tier, removed);
		int hits = 0;
		// Iterating a set copy skips duplicates a listener may have inserted into the list.
		for (Entity raw : new HashSet<>(entities)) {
			if (!originalEntities.contains(raw) || !(raw instanceof LivingEntity target)
					|| !validTarget(level, owner, target, at, radius) || target.ignoreExplosion(explosion)) continue;
			Vec3 closest = closestPoint(target.getBoundingBox(), at);
			// Attenuation is falloff, measured to the nearest point of the target's box, times
			// exposure. At 1.5 of radius 3 with two of three probes clear it is 0.575 * 2/3 ≈
			// 0.383, so 16 damage becomes about 6.13.
			double attenuation = ExplosionShotBalance.falloff(at.distanceTo(closest), radius)
					* exposure(level, shot, at, target);
			if (attenuation <= 0) continue;
			// A rejected hurt skips knockback, the hit callbacks and the hit count.
			if (!target.hurt(level.damageSources().explosion(shot, owner), (float) (damage * attenuation))) continue;
			hits++;
			Vec3 direction = target.getBoundingBox().getCenter().subtract(at);
			// A target centred on the blast is pushed straight up instead of normalizing a zero
			// vector.
			if (direction.lengthSqr() < 1.0E-6) direction = new Vec3(0, 1, 0);
			// Force grows 35% per tier and is reduced by knockback resistance clamped to 0..1. At
			// tier 2, attenuation 0.5 and resistance 0 the impulse has length 1.7 * 0.5 = 0.85.
			double force = (1 + 0.35 * tier) * attenuation * (1
					- Mth.clamp(target.getAttributeValue(Attributes.EXPLOSION_KNOCKBACK_RESISTANCE), 0, 1));
			var impulse = EventHooks.getExplosionKnockback(level, explosion, target, direction.normalize().scale(force));
			// Listeners may change the knockback; only a finite, bounded impulse is applied.
			if (Double.isFinite(impulse.lengthSqr()) && impulse.lengthSqr() <= 64) {
				target.setDeltaMovement(target.getDeltaMovement().add(impulse));
				// Marks the target so its changed velocity is sent to clients.
				target.hurtMarked = true;
			}
			target.onExplosionHit(shot);
			SummonAction.ownerHit(owner, target);
		}
		// Mastery is credited once per blast, however many targets were hit.
		if (hits > 0) SpellMastery.combat(owner, spellId);
		level.gameEvent(shot, GameEvent.EXPLODE, at);
		// present only gates emit; the blast trace below is recorded either way.
		if (present) ExplosionPresentation.emit(level, at, radius, tier, debris, viewDistance);
		CombatTrace.record(Map.ofEntries(Map.entry("kind", "explosion_shot_blast"), Map.entry("caster", owner.getUUID().toString()),
				Map.entry("tick", level.getGameTime()), Map.entry("position", List.of(at.x, at.y, at.z)),
				Map.entry("radius", radius), Map.entry("tier", tier), Map.entry("damage", damage), Map.entry("destroyed", destroyed),
				Map.entry("protected", protectedBlocks), Map.entry("denied", denied), Map.entry("hits", hits), Map.entry("spell", spellId)));
	}

	// Clears terrain along the segment from one point to the next without hurting entities.
	public static int carve(ServerLevel level, ServerPlayer owner, Entity shot, Vec3 from, Vec3 to, float halfSize, int tier) {
		// Both ends are validated with 768, the largest allowed view distance, since a sweep has
		// none of its own. halfSize is checked as a radius in 0.1..25, then capped at 10, and the
		// segment length at 8.
		ExplosionPresentation.validate(from, halfSize, tier, 768);
		ExplosionPresentation.validate(to, halfSize, tier, 768);
		if (halfSize > 10F || from.distanceToSqr(to) > 64 || owner.level() != level || shot.level() != level)
			throw new IllegalArgumentException("Invalid Arcana terrain sweep");
		AABB bounds = new AABB(from, to).inflate(halfSize);
		LinkedHashMap<BlockPos, BlockState> candidates = new LinkedHashMap<>();
		for (BlockPos pos : BlockPos.betweenClosed(BlockPos.containing(bounds.minX, bounds.minY, bounds.minZ),
				BlockPos.containing(bounds.maxX, bounds.maxY, bounds.maxZ))) {
			if (!loaded(level, pos)) continue;
			// A block is kept when its cube, grown by halfSize on each side, contains the start or
			// is entered by the segment.
			AABB cell = new AABB(pos).inflate(halfSize);
			if (!cell.contains(from) && cell.clip(from, to).isEmpty()) continue;
			BlockState state = level.getBlockState(pos);
			if (state.isAir() || protectedTerrain(state, tier)) continue;
			candidates.put(pos.immutable(), state);
		}
		// An empty sweep returns before building the Explosion, so no events fire.
		if (candidates.isEmpty()) return 0;
		Explosion explosion = new Explosion(level, shot, owner.damageSources().explosion(shot, owner),
				null, to.x, to.y, to.z, halfSize, false, Explosion.BlockInteraction.DESTROY,
				ParticleTypes.EXPLOSION, ParticleTypes.EXPLOSION_EMITTER, SoundEvents.GENERIC_EXPLODE);
		if (EventHooks.onExplosionStart(level, explosion)) return 0;
		explosion.getToBlow().addAll(candidates.keySet());
		// A sweep affects no entities, so listeners receive an empty list.
		EarthPrisonBlock.withBlast(tier, () -> {
			EventHooks.onExplosionDetonate(level, explosion, new ArrayList<>(), halfSize * 2F);
			return null;
		});
		var removed = clear(level, owner, candidates, explosion.getToBlow()).blocks();
		if (!removed.isEmpty()) {
			// Throttled by game time: debris is sent on ticks divisible by 3 and the breaking
			// sound on ticks divisible by 6.
			if (level.getGameTime() % 3 == 0)
				ExplosionPresentation.debris(level, to, halfSize, tier, removed);
			if (level.getGameTime() % 6 == 0)
				level.playSound(null, to.x, to.y, to.z, SoundEvents.STONE_BREAK, SoundSource.PLAYERS, 1.6F, 0.6F);
		}
		return removed.size();
	}

	private static boolean protectedTerrain(BlockState state, int tier) {
		// A state is protected if its registry id is on the balance list or if
		// EarthPrisonBlock.allowsSpellBlast refuses it for this tier.
		return ExplosionShotBalance.protectedBlock(BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString(), tier)
				|| !EarthPrisonBlock.allowsSpellBlast(state, tier);
	}

	/**
	 * denied counts positions rejected by the filter or by mayBreak, not those dropped later by
	 * shield or state checks.
	 */
	private record Clearing(LinkedHashMap<BlockPos, BlockState> blocks, int denied) {}

	private static Clearing clear(ServerLevel level, ServerPlayer owner, Map<BlockPos, BlockState> candidates, List<BlockPos> allowed) {
		// Only positions still allowed after the event, accepted by the active filter
		// and breakable by the owner are removed; the rest count as denied.
		LinkedHashMap<BlockPos, BlockState> permitted = new LinkedHashMap<>();
		int deniedContext = 0;
		Predicate<BlockState> only = ONLY.get();
		// The HashSet copy drops duplicate positions. Positions absent from candidates are
		// skipped, so listeners can shrink the set but not widen it. Iteration follows hash order.
		for (BlockPos pos : new HashSet<>(allowed)) {
			BlockState state = candidates.get(pos);
			if (state == null) continue;
			if (only != null && !only.test(state)) {
				deniedContext++;
				continue;
			}
			if (!mayBreak(level, owner, pos, state)) {
				deniedContext++;
				continue;
			}
			permitted.put(pos, state);
		}
		LinkedHashMap<BlockPos, BlockState> removed = new LinkedHashMap<>();
		for (var entry : permitted.entrySet()) {
			BlockPos pos = entry.getKey();
			// Rechecks loading, protection shields and that the state is still exactly the one
			// scanned, since earlier removals or event listeners may have changed the world.
			if (!loaded(level, pos) || ProtectionShields.protects(level, pos) || level.getBlockState(pos) != entry.getValue()) continue;
			BlockEntity carrier = level.getBlockEntity(pos);
			if (carrier != null) {
				// Container contents are cleared and the block entity removed before the block is
				// set to air.
				Clearable.tryClear(carrier);
				level.removeBlockEntity(pos);
			}
			// These flags sync the change to clients and suppress drops but leave neighbour
			// updates for later. Only positions where setBlock reports a change count as removed.
			if (level.setBlock(pos, Blocks.AIR.defaultBlockState(),
					Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE | Block.UPDATE_SUPPRESS_DROPS))
				removed.put(pos, entry.getValue());
		}
		for (var entry : removed.entrySet()) {
			BlockPos pos = entry.getKey();
			// Neighbour notifications run after all removals, once the chunk confirms air.
			LevelChunk chunk = level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
			// Neighbours are notified only after every removal, so updates see the finished hole.
			// The recursion depth is 64, and positions no longer air are skipped.
			if (chunk != null && loaded(level, pos) && chunk.getBlockState(pos).isAir())
				level.markAndNotifyBlock(pos, chunk, entry.getValue(), Blocks.AIR.defaultBlockState(),
						Block.UPDATE_NEIGHBORS | Block.UPDATE_SUPPRESS_DROPS, 64);
		}
		return new Clearing(removed, deniedContext);
	}

	private static boolean loaded(ServerLevel level, BlockPos pos) {
		// getChunkNow returns null for chunks not already loaded, so this test never causes a
		// load.
		return !level.isOutsideBuildHeight(pos) && level.getWorldBorder().isWithinBounds(pos)
				&& level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4) != null;
	}

	private static boolean mayBreak(ServerLevel level, ServerPlayer owner, BlockPos pos, BlockState state) {
		// Requires a non-spectator owner with build permission. The state is compared before and
		// after posting the BreakEvent because listeners may alter the block; a cancelled event or
		// a changed state refuses the break.
		return loaded(level, pos) && !owner.isSpectator() && owner.getAbilities().mayBuild
				&& level.mayInteract(owner, pos) && owner.mayInteract(level, pos)
				&& level.getBlockState(pos) == state
				&& !((BlockEvent.BreakEvent) NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, pos, state, owner))).isCanceled()
				&& level.getBlockState(pos) == state;
	}

	private static boolean validTarget(ServerLevel level, ServerPlayer owner, LivingEntity target, Vec3 at, float radius) {
		// Excludes the owner and dead, spectating, invulnerable or friendly entities. Reach is
		// measured to the nearest point of the bounding box, so a large mob whose centre is
		// outside the sphere can still be hit.
		return target != owner && target.isAlive() && !target.isSpectator() && !target.isInvulnerable()
				&& target.level() == level && loaded(level, target.blockPosition()) && !SummonAction.friendly(owner, target)
				&& at.distanceToSqr(closestPoint(target.getBoundingBox(), at)) <= radius * radius;
	}

	private static Vec3 closestPoint(AABB box, Vec3 point) {
		return new Vec3(Mth.clamp(point.x, box.minX, box.maxX), Mth.clamp(point.y, box.minY, box.maxY),
				Mth.clamp(point.z, box.minZ, box.maxZ));
	}

	// Fraction of three body probes (centre, eyes, feet) with a clear line from the blast.
	private static double exposure(ServerLevel level, Entity shot, Vec3 at, LivingEntity target) {
		Vec3 center = target.getBoundingBox().getCenter();
		int clear = 0;
		for (Vec3 sample : List.of(center, target.getEyePosition(), new Vec3(center.x, target.getY() + 0.1, center.z))) {
			// Block collision shapes stop a probe but fluids do not, so the result is 0, 1/3, 2/3
			// or 1.
			if (level.clip(new ClipContext(at, sample, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, shot))
					.getType() == HitResult.Type.MISS) clear++;
		}
		return clear / 3.0;
	}
}
