// Stand-in for Minecraft's BiomeSource: says which biome lies at a spot of a generated level.
package net.minecraft.world.level.biome;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;

public abstract class BiomeSource implements BiomeResolver, BiomeManager.NoiseBiomeSource {
    public static final Codec<BiomeSource> CODEC = BuiltInRegistries.BIOME_SOURCE.byNameCodec().dispatchStable(BiomeSource::codec, Function.identity());
    private Set<Holder<Biome>> possibleBiomes;

    protected abstract MapCodec<? extends BiomeSource> codec();

    protected abstract Stream<Holder<Biome>> collectPossibleBiomes();

    public Set<Holder<Biome>> possibleBiomes() {
        if (possibleBiomes == null) possibleBiomes = collectPossibleBiomes().distinct().collect(Collectors.toUnmodifiableSet());
        return possibleBiomes;
    }

    @Override
    public abstract Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ, Climate.Sampler sampler);

    /**
     * Minecraft's BiomeSource has no three-argument lookup; this one calls the four-argument form
     * with a new sampler built from seed 0.
     */
    @Override
    public Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ) {
        return getNoiseBiome(quartX, quartY, quartZ, new Climate.Sampler(0L));
    }
}
