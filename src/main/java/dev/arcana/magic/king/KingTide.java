/*
 * Fills air blocks behind a moving tide field with temporary water and puts it back later. wake
 * writes each placement into KingData.tides, keyed by dimension and position, with the owning
 * field's id, the replaced block state and an expiry tick. tick restores entries whose field is
 * gone or whose expiry has passed. managed lets other code ask whether a block is one of these
 * water blocks.
 */
package dev.arcana.magic.king;

import dev.arcana.magic.beginner.BeginnerTargets;
import dev.arcana.magic.shield.ShieldTerrain;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.level.BlockEvent;

/** Temporary water placed behind tide fields, tracked so the original block is restored when its field
 *  ends or the water's time runs out. */
public final class KingTide {
	private KingTide() {}

	public static boolean managed(ServerLevel level, BlockPos at) {
		return KingData.get(level.getServer()).tides.containsKey(GlobalPos.of(level.dimension(), at));
	}

	public static void wake(ServerPlayer caster, KingFields.Field field, Vec3 center, Vec3 forward, Vec3 lateral) {
		// No water is placed in ultra-warm dimensions or during the field's last 30 ticks.
		if (field.level.dimensionType().ultraWarm() || field.level.getGameTime() > field.born + field.duration - 30L) return;
		KingData data = KingData.get(caster.server);
		// width is ceil(2r), and sides 0..width give width+1 columns centered on the field; r =
		// 2.5 gives 6 columns offset −2.5 to +2.5. The budget caps each call at 128 successful
		// placements.
		int width = (int)Math.ceil(field.radius * 2D);
		int budget = 128;
		for (int side = 0; side <= width && budget > 0; side++) {
			Vec3 exact = KingWorld.ground(caster, center.add(lateral.scale(side - width * 0.5D))
				.subtract(forward.scale(1.5D)));
			for (int depth = 0; depth < 2 && budget > 0; depth++) {
				// Each column covers two blocks, 1.5 and 2.5 blocks behind the center. The 0.05
				// lift keeps the position in the block resting on the ground point.
				BlockPos pos = BlockPos.containing(exact.add(0D, 0.05D, 0D).subtract(forward.scale(depth)));
				GlobalPos key = GlobalPos.of(field.level.dimension(), pos);
				if (KingWorld.safe(Vec3.atCenterOf(pos), field.safe)) continue;
				KingData.Tide old = data.tides.get(key);
				// Water lasts 38 ticks from now, but never past the end of the field's life.
				long until = Math.min(field.born + field.duration, field.level.getGameTime() + 38L);
				if (old != null) {
					// Water already owned by this field only has its expiry extended, keeping the
					// first recorded state so a restore returns the true original. Water from
					// another field is left alone.
					if (old.field().equals(field.id)) data.tides.put(key, new KingData.Tide(
						field.id, key, old.before(), until));
					continue;
				}
				// The tracking map is capped at 8192 entries, and unloaded chunks are skipped.
				if (data.tides.size() >= 8192 || !field.level.hasChunkAt(pos)) continue;
				BlockState state = field.level.getBlockState(pos);
				if (!state.isAir() || !BeginnerTargets.usable(caster, pos)) continue;

				// Water placement is posted as an EntityPlaceEvent so that a listener's cancel stops it.
				BlockState water = Blocks.WATER.defaultBlockState();
				BlockEvent.EntityPlaceEvent event = new BlockEvent.EntityPlaceEvent(
					BlockSnapshot.create(field.level.dimension(), field.level, pos),
					field.level.getBlockState(pos.below()), caster) {
					@Override
					public BlockState getPlacedBlock() { return water; }

					public BlockState getState() { return water; }
				};
				if (NeoForge.EVENT_BUS.post(event).isCanceled()) continue;
				// The entry is written before setBlock and removed if the block does not change.
				// Only placements that succeed use up budget and mark the data dirty.
				data.tides.put(key, new KingData.Tide(field.id, key, state, until));
				if (field.level.setBlock(pos, water, Block.UPDATE_CLIENTS)) {
					data.setDirty();
					budget--;
				} else data.tides.remove(key);
			}
		}
	}

	public static void tick(MinecraftServer server) {
		KingData data = KingData.get(server);
		int budget = 256;
		// Iterates over a copy so entries can be removed during the loop. At most 256 restores run
		// per call, and entries in unloaded chunks wait for a later tick.
		for (KingData.Tide tide : List.copyOf(data.tides.values())) {
			if (budget <= 0) break;
			ServerLevel level = server.getLevel(tide.at().dimension());
			if (level == null || !level.hasChunkAt(tide.at().pos())) continue;
			// An entry stays while its field is alive and its expiry has not been reached.
			if (KingFields.alive(tide.field()) && level.getGameTime() < tide.until()) continue;
			data.tides.remove(tide.at());
			// Passes water as the state being replaced together with the recorded original, with
			// full block updates.
			ShieldTerrain.restore(level, tide.at().pos(), Blocks.WATER.defaultBlockState(), tide.before(),
				Block.UPDATE_ALL);
			data.setDirty();
			budget--;
		}
	}
}
