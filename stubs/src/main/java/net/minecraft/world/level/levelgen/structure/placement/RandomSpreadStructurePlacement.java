// Stand-in for Minecraft's RandomSpreadStructurePlacement: one structure per square region of chunks, at a seeded spot inside it.
package net.minecraft.world.level.levelgen.structure.placement;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.LegacyRandomSource;

public class RandomSpreadStructurePlacement {
    private final int spacing;
    private final int separation;
    private final RandomSpreadType spreadType;
    private final int salt;

    public RandomSpreadStructurePlacement(int spacing, int separation, RandomSpreadType spreadType, int salt) {
        if (spacing <= separation) throw new IllegalArgumentException("Spacing has to be larger than separation");
        this.spacing = spacing;
        this.separation = separation;
        this.spreadType = spreadType;
        this.salt = salt;
    }

    // The chunk of the region around (chunkX, chunkZ) where the structure may start: the region's corner plus a seeded offset.
    public ChunkPos getPotentialStructureChunk(long seed, int chunkX, int chunkZ) {
        int regionX = Math.floorDiv(chunkX, spacing);
        int regionZ = Math.floorDiv(chunkZ, spacing);
        LegacyRandomSource random = new LegacyRandomSource(regionX * 341873128712L + regionZ * 132897987541L + seed + salt);
        int range = spacing - separation;
        int offsetX = spreadType.evaluate(random, range);
        int offsetZ = spreadType.evaluate(random, range);
        return new ChunkPos(regionX * spacing + offsetX, regionZ * spacing + offsetZ);
    }
}
