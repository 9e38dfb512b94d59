// Stand-in for Minecraft's CheckerboardColumnBiomeSource: the listed biomes in turn, in squares across x and z.
package net.minecraft.world.level.biome;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.List;
import java.util.stream.Stream;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.RegistryCodecs;

public class CheckerboardColumnBiomeSource extends BiomeSource {
    // "minecraft:checkerboard" in data: {"biomes": [id, ...] or "#tag", "scale": n}.
    public static final MapCodec<CheckerboardColumnBiomeSource> CODEC = RecordCodecBuilder.<CheckerboardColumnBiomeSource>mapCodec(i -> i.group(
            RegistryCodecs.homogeneousList(Registries.BIOME).fieldOf("biomes").forGetter(s -> HolderSet.direct(s.biomes)),
            Codec.intRange(0, 62).fieldOf("scale").forGetter(s -> s.scale)).apply(i, CheckerboardColumnBiomeSource::new));
    private final List<Holder<Biome>> biomes;
    /**
     * This stub's codec requires "scale", while Minecraft's falls back to 2 when it is absent.
     */
    private final int scale;

    public CheckerboardColumnBiomeSource(HolderSet<Biome> biomes, int scale) {
        this.biomes = biomes.stream().toList();
        this.scale = scale;
    }

    @Override
    protected MapCodec<? extends BiomeSource> codec() {
        return CODEC;
    }

    @Override
    protected Stream<Holder<Biome>> collectPossibleBiomes() {
        return biomes.stream();
    }

    // Squares of 2^(scale + 4) blocks, i.e. 2^(scale + 2) quarts.
    @Override
    public Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ, Climate.Sampler sampler) {
        return biomes.get(Math.floorMod((quartX >> (scale + 2)) + (quartZ >> (scale + 2)), biomes.size()));
    }
}
