// Stand-in for Minecraft's LevelAccessor: a world that can be read and written (blocks, time, randomness, server).
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;

public interface LevelAccessor extends LevelReader, SignalGetter {
    MinecraftServer getServer();

    RandomSource getRandom();

    Difficulty getDifficulty();

    DifficultyInstance getCurrentDifficultyAt(BlockPos pos);

    int getMoonPhase();

    long getGameTime();

    boolean isClientSide();

    boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft);

    /**
     * Abstract in this stub, so every implementer must write it; in Minecraft this form is a
     * default that calls the four-argument one with a recursion limit of 512.
     */
    boolean setBlock(BlockPos pos, BlockState state, int flags);

    boolean removeBlock(BlockPos pos, boolean isMoving);

    boolean destroyBlock(BlockPos pos, boolean dropBlock, Entity entity, int recursionLeft);
}
