// Stand-in for Minecraft's LevelChunkSection: a 16x16x16 cube of block states and its 4x4x4 biomes.
package net.minecraft.world.level.chunk;

import java.util.function.Predicate;
import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

public class LevelChunkSection {
    private final PalettedContainer<BlockState> states;
    private PalettedContainerRO<Holder<Biome>> biomes;
    private int nonEmptyBlockCount = -1;

    public LevelChunkSection(PalettedContainer<BlockState> states, PalettedContainerRO<Holder<Biome>> biomes) {
        this.states = states;
        this.biomes = biomes;
    }

    public BlockState getBlockState(int x, int y, int z) {
        return states.get(x, y, z);
    }

    public FluidState getFluidState(int x, int y, int z) {
        return states.get(x, y, z).getFluidState();
    }

    public BlockState setBlockState(int x, int y, int z, BlockState state) {
        return setBlockState(x, y, z, state, true);
    }

    public BlockState setBlockState(int x, int y, int z, BlockState state, boolean useLocks) {
        BlockState old = states.getAndSet(x, y, z, state);
        if (nonEmptyBlockCount >= 0) nonEmptyBlockCount += (state.isAir() ? 0 : 1) - (old.isAir() ? 0 : 1);
        return old;
    }

    public boolean hasOnlyAir() {
        if (nonEmptyBlockCount < 0) {
            int count = 0;
            for (int y = 0; y < 16; y++) for (int z = 0; z < 16; z++) for (int x = 0; x < 16; x++)
                if (!states.get(x, y, z).isAir()) count++;
            nonEmptyBlockCount = count;
        }
        return nonEmptyBlockCount == 0;
    }

    public boolean maybeHas(Predicate<BlockState> predicate) {
        return states.maybeHas(predicate);
    }

    public PalettedContainer<BlockState> getStates() {
        return states;
    }

    public PalettedContainerRO<Holder<Biome>> getBiomes() {
        return biomes;
    }

    public Holder<Biome> getNoiseBiome(int x, int y, int z) {
        return biomes.get(x, y, z);
    }
}
