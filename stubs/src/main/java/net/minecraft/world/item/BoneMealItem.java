// Stand-in for Minecraft's BoneMealItem: bone meal, which grows growable blocks.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BonemealableBlock;
import net.minecraft.world.level.block.state.BlockState;

public class BoneMealItem extends Item {
    public BoneMealItem(Properties properties) { super(properties); }

    /** Grows the block at pos if bone meal works on it (using one item on the server); true if it did. */
    public static boolean applyBonemeal(ItemStack stack, Level level, BlockPos pos, Player player) {
        // This stub ignores player. NeoForge first fires a bone meal event that can cancel the
        // use.
        BlockState state = level.getBlockState(pos);
        if (!(state.getBlock() instanceof BonemealableBlock growable) || !growable.isValidBonemealTarget(level, pos, state)) return false;
        if (level instanceof ServerLevel server) {
            if (growable.isBonemealSuccess(level, level.random, pos, state)) growable.performBonemeal(server, level.random, pos, state);
            stack.shrink(1);
        }
        return true;
    }
}
