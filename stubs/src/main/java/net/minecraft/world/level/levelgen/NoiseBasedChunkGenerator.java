// Stand-in for Minecraft's NoiseBasedChunkGenerator: lays the stand-in's superflat ground (bedrock, dirt, dirt, grass block), not the game's noise terrain, over the biome source it is given.
package net.minecraft.world.level.levelgen;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.List;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.ChunkGenerator;

public class NoiseBasedChunkGenerator extends FlatLevelSource {
    // "minecraft:noise" in data: {"biome_source": biome source, "settings": noise settings id (kept only to encode back)}.
    public static final MapCodec<NoiseBasedChunkGenerator> CODEC = RecordCodecBuilder.<NoiseBasedChunkGenerator>mapCodec(i -> i.group(
            BiomeSource.CODEC.fieldOf("biome_source").forGetter(ChunkGenerator::getBiomeSource),
            ResourceLocation.CODEC.fieldOf("settings").forGetter(g -> g.settings)).apply(i, NoiseBasedChunkGenerator::new));
    private final ResourceLocation settings;

    public NoiseBasedChunkGenerator(BiomeSource biomeSource, ResourceLocation settings) {
        super(biomeSource, List.of(Blocks.BEDROCK.defaultBlockState(), Blocks.DIRT.defaultBlockState(), Blocks.DIRT.defaultBlockState(),
                Blocks.GRASS_BLOCK.defaultBlockState()));
        this.settings = settings;
    }

    @Override
    protected MapCodec<? extends ChunkGenerator> codec() {
        return CODEC;
    }
}
