/*
 * Places celestial sites with a linear random-spread structure placement and answers whether a
 * block area overlaps any of them. For a query box, intersecting walks every placement region
 * whose site could reach it, takes that region's candidate chunk, skips chunks near the world
 * origin, offsets the chunk to the site's corner and keeps sites whose WIDTH by DEPTH footprint,
 * widened by the margin, overlaps the box.
 */
package dev.arcana.magic.realms;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadType;

public final class CelestialSites {
  public static final int SPACING = 96;
  public static final int SEPARATION = 48;
  public static final int SALT = 92_741_621;
  public static final int BASE_Y = 56;
  public static final RandomSpreadStructurePlacement PLACEMENT =
    new RandomSpreadStructurePlacement(SPACING, SEPARATION, RandomSpreadType.LINEAR, SALT);
  public static final BlockPos LANDING = new BlockPos(145, 77, 96);
  public static final int WIDTH = 290;
  public static final int DEPTH = 216;

  private CelestialSites() {
  }

  /**
   * The site corner lies 144 blocks west and 112 north of the chunk's minimum corner; e.g. chunk
   * (10, 5), minimum (160, 80), gives (16, 56, -32).
   */
  public static BlockPos origin(ChunkPos chunk) {
    return new BlockPos(chunk.getMinBlockX() - 144, BASE_Y, chunk.getMinBlockZ() - 112);
  }

  /**
   * Rejects chunks whose minimum corner is within 368 blocks on X and within 336 on Z of the
   * origin; the long casts keep abs from overflowing on Integer.MIN_VALUE.
   */
  public static boolean allowed(ChunkPos chunk) {
    return Math.abs((long) chunk.getMinBlockX()) > 368 || Math.abs((long) chunk.getMinBlockZ()) > 336;
  }

  public static List<BlockPos> intersecting(long seed, int minX, int minZ, int maxX, int maxZ, int margin) {
    var result = new ArrayList<BlockPos>();
    // One placement region spans SPACING chunks, 96 × 16 = 1536 blocks.
    int region = SPACING * 16;
    // Regions whose site footprint (offset from its chunk by origin()) could reach the queried box.
    for (int rx = Math.floorDiv(minX - 146 - margin, region); rx <= Math.floorDiv(maxX + 144 + margin, region); rx++)
      for (int rz = Math.floorDiv(minZ - 104 - margin, region); rz <= Math.floorDiv(maxZ + 112 + margin, region); rz++) {
        ChunkPos chunk = PLACEMENT.getPotentialStructureChunk(seed, rx * SPACING, rz * SPACING);
        if (!allowed(chunk)) continue;
        BlockPos at = origin(chunk);
        // Inclusive overlap test between the margin-widened footprint and the query box.
        if (at.getX() - margin <= maxX && at.getX() + WIDTH + margin >= minX
            && at.getZ() - margin <= maxZ && at.getZ() + DEPTH + margin >= minZ) result.add(at);
      }
    // Returns an immutable copy.
    return List.copyOf(result);
  }

  public static boolean reserved(long seed, int x, int z, int margin) {
    return !intersecting(seed, x, z, x, z, margin).isEmpty();
  }
}
