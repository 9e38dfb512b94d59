package dev.arcana.magic.desert;

import dev.arcana.magic.server.MagicContent;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;

/** The dune sea biome and checks for it. */
public final class DuneSea {
    public static final ResourceKey<Biome> BIOME = ResourceKey.create(
            Registries.BIOME, MagicContent.id("dune_sea"));

    private DuneSea() {
    }

    /**
     * The isLoaded check comes first, so asking about an unloaded position returns false and does
     * not load the chunk.
     */
    public static boolean in(Level level, BlockPos pos) {
        return level.isLoaded(pos) && level.getBiome(pos).is(BIOME);
    }

    /** A storm is {@code Level#isRaining} inside this biome. */
    public static boolean storming(Level level, BlockPos pos) {
        return level.isRaining() && in(level, pos);
    }
}
