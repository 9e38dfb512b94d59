// Stand-in for Minecraft's LevelChunkSection: a 16x16x16 cube of block states and its 4x4x4 biomes.
package net.minecraft.world.level.chunk;

import java.util.function.Predicate;
import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeResolver;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunkSection {
    private final PalettedContainer<BlockState> states;
    private final PalettedContainerRO<Holder<Biome>> biomes;

    public LevelChunkSection(PalettedContainer<BlockState> states, PalettedContainerRO<Holder<Biome>> biomes) {
        this.states = states;
        this.biomes = biomes;
    }

    public BlockState getBlockState(int x, int y, int z) {
        return states.get(x, y, z);
    }

    public BlockState setBlockState(int x, int y, int z, BlockState state) {
        return setBlockState(x, y, z, state, true);
    }

    /**
     * useLocks is ignored, where Minecraft locks the container when it is true, and no non-air
     * block count is kept as Minecraft keeps.
     */
    public BlockState setBlockState(int x, int y, int z, BlockState state, boolean useLocks) {
        return states.getAndSet(x, y, z, state);
    }

    /**
     * So this scans the states instead of reading such a count.
     */
    public boolean hasOnlyAir() {
        return !states.maybeHas(state -> !state.isAir());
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

    // Sets each 4x4x4 biome cell from the resolver; x, y, z are the section's lowest quart coordinates.
    @SuppressWarnings("unchecked")
    public void fillBiomesFromNoise(BiomeResolver resolver, Climate.Sampler sampler, int x, int y, int z) {
        // ChunkAccess always makes the biomes a PalettedContainer.
        PalettedContainer<Holder<Biome>> container = (PalettedContainer<Holder<Biome>>) biomes;
        for (int dy = 0; dy < 4; dy++)
            for (int dz = 0; dz < 4; dz++)
                for (int dx = 0; dx < 4; dx++)
                    container.getAndSet(dx, dy, dz, resolver.getNoiseBiome(x + dx, y + dy, z + dz, sampler));
    }
}
