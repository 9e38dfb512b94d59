/*
 * Carries out the meteor's strike at an altar center for a given owner. A non-Fire spirit only
 * plays a sound; a Fire spirit sets off an explosion whose block list is limited to terrain the
 * owner may change. The surviving positions are then shuffled and scattered with up to three
 * cobbled deepslate blocks and up to eight fires, each placement raised as a place event that can
 * be undone. MeteorRituals supplies the loaded-area and permission checks.
 */
package dev.arcana.magic.ritual;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.ExplosionDamageCalculator;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.EventHooks;
import net.neoforged.neoforge.event.level.BlockEvent;

final class MeteorRitualImpact {
	private MeteorRitualImpact() {
	}

	static boolean strike(ServerLevel level, ServerPlayer owner, BlockPos center, String spirit) {
		// Only a missing owner or an unloaded area returns false; every other path, including a
		// cancelled explosion, returns true.
		if (owner == null || !MeteorRituals.areaLoaded(level, center))
			return false;
		if (!spirit.equals("Fire")) {
			level.playSound(null, center, SoundEvents.BEACON_POWER_SELECT, SoundSource.BLOCKS, 2f, .65f);
			return true;
		}

		// The blast centers 0.6 above the middle of the center block.
		Vec3 strikePoint = center.getCenter().add(0, .6, 0);
		var permittedTerrain = new HashSet<BlockPos>();
		var ownership = new ExplosionDamageCalculator() {
			@Override
			public boolean shouldBlockExplode(Explosion explosion, BlockGetter terrain, BlockPos position,
					BlockState block, float force) {
				// Records each block this calculator allows, so the final list can be cut down to
				// positions it actually approved.
				boolean allowed = MeteorRituals.mayChange(level, owner, position, block, true)
						&& !block.hasBlockEntity();
				if (allowed)
					permittedTerrain.add(position.immutable());
				return allowed;
			}
		};

		// The block list is filtered afterwards to the blocks the owner may change.
		var blast = new Explosion(level, null, owner.damageSources().explosion(owner, owner), ownership,
				strikePoint.x, strikePoint.y, strikePoint.z, MeteorRitualBalance.BLAST_RADIUS, false,
				Explosion.BlockInteraction.DESTROY_WITH_DECAY, ParticleTypes.GLOW, ParticleTypes.GLOW,
				SoundEvents.GENERIC_EXPLODE);
		// A cancelled explosion start ends the strike without damage, rubble or fire.
		if (EventHooks.onExplosionStart(level, blast))
			return true;
		blast.explode();
		// Each remaining position must have been approved during the blast and pass a second
		// permission check against its current state.
		blast.getToBlow().removeIf(position -> !permittedTerrain.contains(position)
				|| !MeteorRituals.mayChange(level, owner, position, level.getBlockState(position), false));
		// Copied before finalizing so the destroyed positions are still known when scattering
		// debris.
		var scarredTerrain = new ArrayList<>(blast.getToBlow());
		blast.finalizeExplosion(false);
		level.playSound(null, center, (SoundEvent) SoundEvents.GENERIC_EXPLODE.value(), SoundSource.BLOCKS, 5f, .95f);

		int flames = 0, rubble = 0;
		// Seeded from the level's random so the scatter order follows the level's random source.
		Collections.shuffle(scarredTerrain, new Random(level.random.nextLong()));
		for (var position : scarredTerrain) {
			// Stops once both quotas, three rubble and eight flames, are filled.
			if (flames >= 8 && rubble >= 3)
				break;
			// Skips cells closer than two blocks to the center (offset (1, 0, 1) gives 2 and is
			// skipped, (2, 0, 0) gives 4 and is kept), cells that are not air, and cells without a
			// sturdy floor.
			if (position.distSqr(center) < 4 || !level.getBlockState(position).isAir()
					|| !level.getBlockState(position.below()).isFaceSturdy(level, position.below(), Direction.UP))
				continue;
			BlockState original = level.getBlockState(position);
			if (!MeteorRituals.mayChange(level, owner, position, original, false))
				continue;
			// The first three usable cells in shuffled order become rubble; later cells become
			// fire only if fire can survive there.
			boolean cobbled = rubble < 3;
			if (!cobbled && (flames >= 8 || !Blocks.FIRE.defaultBlockState().canSurvive(level, position)))
				continue;
			var result = cobbled ? Blocks.COBBLED_DEEPSLATE.defaultBlockState() : BaseFireBlock.getState(level, position);
			// The snapshot is taken before the change so a cancelled event can be answered with
			// the original state.
			var snapshot = BlockSnapshot.create(level.dimension(), level, position);
			// Only client updates are sent at first; neighbour updates wait until the place event
			// has been accepted.
			if (!level.setBlock(position, result, Block.UPDATE_CLIENTS))
				continue;
			var event = new BlockEvent.EntityPlaceEvent(snapshot, level.getBlockState(position.below()), owner);
			if (NeoForge.EVENT_BUS.post(event).isCanceled()) {
				// A cancelled placement restores the original block with drops suppressed and is
				// not counted.
				level.setBlock(position, original, Block.UPDATE_ALL | Block.UPDATE_SUPPRESS_DROPS);
				continue;
			}
			// If a listener changed the block, the placement is not counted.
			if (level.getBlockState(position) != result)
				continue;
			var chunk = level.getChunkSource().getChunkNow(position.getX() >> 4, position.getZ() >> 4);
			// Completes the neighbour and client updates that the first setBlock held back.
			level.markAndNotifyBlock(position, chunk, original, result, Block.UPDATE_ALL, 64);
			if (cobbled)
				rubble++;
			else
				flames++;
		}
		return true;
	}
}
