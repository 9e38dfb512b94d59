/*
 * Runs extra vanilla server ticks on a furnace, brewing stand or campfire to speed it up.
 * working() checks the block by tier and whether it is actually busy. advance() re-checks that,
 * then repeats the block entity's own tick up to BeginnerBalance.advance(mastery) times, stopping
 * once a tick makes no progress. Tier 0 covers plain furnaces only; tier 1 adds other furnace
 * kinds, brewing stands and campfires.
 */
package dev.arcana.magic.beginner;

import dev.arcana.magic.mixin.BeginnerBrewAccess;
import dev.arcana.magic.mixin.BeginnerFurnaceAccess;
import dev.arcana.magic.timestop.TimeStop;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity;
import net.minecraft.world.level.block.entity.BrewingStandBlockEntity;
import net.minecraft.world.level.block.entity.CampfireBlockEntity;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

/** Speeds up furnaces, brewing stands and campfires by running extra ordinary block entity ticks. */
public final class FurnaceNudge {
	private FurnaceNudge() {}
	public static boolean working(ServerPlayer player, BlockPos pos, int tier) {
		// Unloaded chunks and areas under a time stop are never advanced.
		if (!player.level().hasChunkAt(pos) || TimeStop.area(player.level(), pos)) return false;
		var state = player.level().getBlockState(pos); var be = player.level().getBlockEntity(pos);
		if (!(be instanceof AbstractFurnaceBlockEntity) && (tier < 1
				|| !(be instanceof BrewingStandBlockEntity) && !(be instanceof CampfireBlockEntity))) return false;
		if (!BeginnerTargets.usable(player, pos)) return false;
		// A furnace counts as working only with input present and fuel burning.
		if (be instanceof AbstractFurnaceBlockEntity furnace)
			return (tier >= 1 || state.is(Blocks.FURNACE))
					&& !furnace.getItem(0).isEmpty() && ((BeginnerFurnaceAccess) furnace).arcana$litTime() > 0;
		if (tier < 1) return false;
		if (be instanceof BrewingStandBlockEntity brew) return ((BeginnerBrewAccess) brew).arcana$brewTime() > 0;
		return be instanceof CampfireBlockEntity camp && state.getValue(BlockStateProperties.LIT)
				&& camp.getItems().stream().anyMatch(stack -> !stack.isEmpty());
	}
	public static int advance(ServerPlayer player, BlockPos pos, int mastery, int tier) {
		if (!working(player, pos, tier)) return 0; var level = player.serverLevel();
		var be = level.getBlockEntity(pos); int changed = 0;
		for (int i = 0; i < BeginnerBalance.advance(mastery); i++) {
			// Stops if the block entity at the position has been replaced mid-loop.
			var state = level.getBlockState(pos); if (level.getBlockEntity(pos) != be) break;
			if (be instanceof AbstractFurnaceBlockEntity furnace) {
				int before = ((BeginnerFurnaceAccess) furnace).arcana$cookingProgress(); int count = furnace.getItem(0).getCount();
				AbstractFurnaceBlockEntity.serverTick(level, pos, state, furnace);
				int after = ((BeginnerFurnaceAccess) furnace).arcana$cookingProgress();
				// A finished item resets progress but consumes input, so it still counts; the loop
				// then ends because progress did not rise.
				if (after > before || furnace.getItem(0).getCount() < count) changed++;
				if (after <= before) break;
			} else if (be instanceof BrewingStandBlockEntity brew) {
				int before = ((BeginnerBrewAccess) brew).arcana$brewTime(); if (before <= 0) break;
				BrewingStandBlockEntity.serverTick(level, pos, state, brew);
				if (((BeginnerBrewAccess) brew).arcana$brewTime() >= before) break;
				changed++;
			} else if (be instanceof CampfireBlockEntity camp) {
				if (camp.getItems().stream().allMatch(ItemStack::isEmpty)) break;
				// Each campfire tick counts as progress while any slot holds an item.
				CampfireBlockEntity.cookTick(level, pos, state, camp); changed++;
			}
		}
		// Marks the block entity changed once, after all extra ticks.
		if (changed > 0) be.setChanged(); return changed;
	}
}
