// Stand-in for Minecraft's SignalGetter: a world that redstone signals are read from, out of its block states.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

public interface SignalGetter extends BlockGetter {
    // The strong power the block at pos gives toward direction.
    default int getDirectSignal(BlockPos pos, Direction direction) {
        return getBlockState(pos).getDirectSignal(this, pos, direction);
    }

    // The power read at pos from direction: the block's own, and for a conductor block also the strongest strong power into it.
    default int getSignal(BlockPos pos, Direction direction) {
        BlockState state = getBlockState(pos);
        int own = state.getSignal(this, pos, direction);
        if (!state.isRedstoneConductor(this, pos)) return own;
        for (Direction side : Direction.values()) own = Math.max(own, getDirectSignal(pos.relative(side), side));
        return own;
    }

    // The power a diode-like block takes from pos as its side input; from diodes only when diodesOnly, and the stand-in's blocks
    // hold no diodes (repeaters, comparators).
    default int getControlInputSignal(BlockPos pos, Direction direction, boolean diodesOnly) {
        BlockState state = getBlockState(pos);
        if (diodesOnly) return 0;
        // Minecraft returns 15 for a redstone block, wire power, else the direct signal.
        return state.isSignalSource() ? Math.max(state.getSignal(this, pos, direction), getDirectSignal(pos, direction)) : 0;
    }
}
