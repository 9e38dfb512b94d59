/*
 * Decorates one chunk in four passes run in a fixed order: ice spikes at lakes, selenite spires
 * and crystals, cheese bubbles, and then sea crystals and shafts. Every block goes through place,
 * which also updates the two worldgen heightmaps, so later passes that read WORLD_SURFACE_WG see
 * blocks that earlier passes added. Positions and sizes come from MoonBiomes.unit and unit3 rolls
 * on the seed plus a per-use offset and cell or lake coordinates. Each chunk therefore recomputes
 * the same shapes as its neighbours and writes only the blocks in its own sixteen-by-sixteen
 * columns.
 */
package dev.arcana.magic.cosmos.moon;

import dev.arcana.magic.beginner.CheeseTouch;
import dev.arcana.magic.cosmos.CosmosContent;
import dev.arcana.magic.realms.MoonChunkGenerator;
import dev.arcana.util.Guard;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.AmethystClusterBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * Decorates a moon chunk: packed-ice spikes at lakes, selenite spires in crystal valleys, bubbles
 * in cheese and crystals and shafts in underground seas. Everything is derived from the seed and
 * block coordinates, and only blocks inside the chunk are changed.
 */
public final class MoonBiomeFeatures {
  /**
   * Label that decorate passes to Guard.run for the whole decoration.
   */
  static final String FEATURE = "Moon biomes";

  /** Size of the spire grid cells. */
  static final int SPIRE_CELL = 20;

  /** Size of the cheese bubble grid cells. */
  static final int BUBBLE_CELL = 9;

  private MoonBiomeFeatures() {}

  /**
   * The pass order matters: spikes and spires run first, so the shaft pass, which reads
   * WORLD_SURFACE_WG, cuts through anything they stacked on a shaft column.
   */
  public static void decorate(ChunkAccess chunk, long seed, List<MoonSeas.Cavern> caverns) {
    Guard.run(FEATURE, () -> {
      spikes(chunk, seed);
      spires(chunk, seed);
      bubbles(chunk, seed);
      seas(chunk, seed, caverns);
    });
  }

  /**
   * The bounds are inclusive, from minX through minX + 15.
   */
  private static boolean inChunk(ChunkAccess chunk, int x, int z) {
    int minX = chunk.getPos().getMinBlockX();
    int minZ = chunk.getPos().getMinBlockZ();
    return x >= minX && x <= minX + 15 && z >= minZ && z <= minZ + 15;
  }

  /** Sets a block and updates the worldgen heightmaps. */
  private static void place(ChunkAccess chunk, BlockPos.MutableBlockPos pos, BlockState state) {
    chunk.setBlockState(pos, state, false);
    // x & 15 gives the column within the chunk even for negative coordinates: for example, -3 & 15
    // = 13, which is block -3's column in the chunk that starts at -16.
    chunk.getOrCreateHeightmapUnprimed(Heightmap.Types.WORLD_SURFACE_WG)
        .update(pos.getX() & 15, pos.getY(), pos.getZ() & 15, state);
    chunk.getOrCreateHeightmapUnprimed(Heightmap.Types.OCEAN_FLOOR_WG)
        .update(pos.getX() & 15, pos.getY(), pos.getZ() & 15, state);
  }

  /**
   * Replaces a block with air, and also removes a selenite cluster standing on it so none is left
   * floating.
   */
  private static void hollow(ChunkAccess chunk, BlockPos.MutableBlockPos pos) {
    place(chunk, pos, Blocks.AIR.defaultBlockState());
    int y = pos.getY();
    // The check above is needed because a cluster standing on a block that has just been removed
    // would otherwise be left floating.
    pos.setY(y + 1);
    if (chunk.getBlockState(pos).is(CosmosContent.SELENITE_CLUSTER)) {
      place(chunk, pos, Blocks.AIR.defaultBlockState());
    }
    // The y value is restored because callers keep using the same mutable position after the call.
    pos.setY(y);
  }

  private static BlockState crystal(Direction facing, boolean wet) {
    return CosmosContent.SELENITE_CLUSTER
        .defaultBlockState()
        .setValue(AmethystClusterBlock.FACING, facing)
        .setValue(BlockStateProperties.WATERLOGGED, wet);
  }

  /**
   * Packed-ice spikes in lakes: some lakes get one to three leaning spikes, the first of which is
   * occasionally a great one.
   */
  private static void spikes(ChunkAccess chunk, long seed) {
    int minX = chunk.getPos().getMinBlockX();
    int minZ = chunk.getPos().getMinBlockZ();
    for (MoonBiomes.Lake lake : MoonBiomes.lakes(seed, minX, minZ, 10)) {
      long id = lake.seed();
      // The lake id's low and high 32 bits serve as the two hash coordinates. Lakes whose roll is
      // above 0.55 get no spikes.
      if (MoonBiomes.unit(seed + 501L, (int) id, (int) (id >> 32)) > 0.55) {
        continue;
      }
      // This gives one to three spikes: for a roll of 0.7, 1 + (int) 2.1 = 3.
      int count = 1 + (int) (MoonBiomes.unit(seed + 503L, (int) id, (int) (id >> 32)) * 3.0);
      for (int i = 0; i < count; i++) {
        double angle = MoonBiomes.unit(seed + 507L + i, (int) id, (int) (id >> 32)) * Math.PI * 2.0;
        // The square root of the roll spreads the bases over the area of the disc, within 55% of
        // the lake radius, instead of bunching them near its centre.
        double out = lake.radius() * 0.55
            * Math.sqrt(MoonBiomes.unit(seed + 509L + i, (int) id, (int) (id >> 32)));
        double bx = lake.x() + Math.cos(angle) * out;
        double bz = lake.z() + Math.sin(angle) * out;
        // Only the first spike can be a great one, and only when a separate roll is below 0.18.
        boolean great = i == 0
            && MoonBiomes.unit(seed + 511L, (int) id, (int) (id >> 32)) < 0.18;
        double height =
            great
                ? 18.0 + MoonBiomes.unit(seed + 513L, (int) id, (int) (id >> 32)) * 10.0
                : 5.0 + MoonBiomes.unit(seed + 515L + i, (int) id, (int) (id >> 32)) * 9.0;
        double girth =
            great
                ? 2.6 + MoonBiomes.unit(seed + 517L, (int) id, (int) (id >> 32))
                : 1.1 + MoonBiomes.unit(seed + 519L + i, (int) id, (int) (id >> 32)) * 1.2;
        double lean = MoonBiomes.unit(seed + 521L + i, (int) id, (int) (id >> 32)) * 0.35;
        double toward =
            MoonBiomes.unit(seed + 523L + i, (int) id, (int) (id >> 32)) * Math.PI * 2.0;
        // The base sits one block below the lake level, so the spike rises out of the water.
        Vec3 base = new Vec3(bx, lake.level() - 1, bz);
        // lean is the tilt from vertical and toward is its compass direction, so height is the
        // spike's length and its rise is cos(lean) * height. A lean of 0 gives a spike that points
        // straight up.
        Vec3 tip =
            base.add(
                Math.cos(toward) * Math.sin(lean) * height,
                Math.cos(lean) * height,
                Math.sin(toward) * Math.sin(lean) * height);
        spike(chunk, base, tip, girth, Blocks.PACKED_ICE.defaultBlockState(), null);
      }
    }
  }

  /**
   * Builds the part of one tapered spike that lies in the chunk, full girth at the base and
   * narrowing towards the tip; if {@code top} is given it is set on the tip.
   */
  private static void spike(
      ChunkAccess chunk, Vec3 base, Vec3 tip, double girth, BlockState state, BlockState top) {
    BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
    Vec3 axis = tip.subtract(base);
    double length = axis.length();
    // Spikes shorter than one block are skipped, which also prevents the division by the length
    // below.
    if (length < 1.0) {
      return;
    }
    Vec3 dir = axis.scale(1.0 / length);
    // The box is padded by girth + 1 sideways and by 1 vertically, which covers the widest radius
    // of girth + 0.35.
    int minX = (int) Math.floor(Math.min(base.x, tip.x) - girth - 1.0);
    int maxX = (int) Math.ceil(Math.max(base.x, tip.x) + girth + 1.0);
    int minY = (int) Math.floor(Math.min(base.y, tip.y) - 1.0);
    int maxY = (int) Math.ceil(Math.max(base.y, tip.y) + 1.0);
    int minZ = (int) Math.floor(Math.min(base.z, tip.z) - girth - 1.0);
    int maxZ = (int) Math.ceil(Math.max(base.z, tip.z) + girth + 1.0);
    // Blocks are kept off the lowest build layer and the top two layers, and roofY also limits
    // where the tip block may go.
    int floorY = chunk.getMinBuildHeight() + 1;
    int roofY = chunk.getMaxBuildHeight() - 2;
    for (int x = minX; x <= maxX; x++) {
      for (int z = minZ; z <= maxZ; z++) {
        if (!inChunk(chunk, x, z)) {
          continue;
        }
        for (int y = Math.max(minY, floorY); y <= Math.min(maxY, roofY); y++) {
          Vec3 at = new Vec3(x + 0.5, y + 0.5, z + 0.5).subtract(base);
          // t projects the block centre onto the axis as a fraction of the length, running from 0
          // at the base to 1 at the tip; blocks outside that range are beyond the ends.
          double t = at.dot(dir) / length;
          if (t < 0.0 || t > 1.0) {
            continue;
          }
          // The radius tapers from girth + 0.35 to 0.35. For girth 2 at t = 0.5 it is 2 * 0.536 +
          // 0.35 ≈ 1.42.
          double r = girth * Math.pow(1.0 - t, 0.9) + 0.35;
          // This compares the squared perpendicular distance from the axis with the squared
          // radius.
          if (at.subtract(dir.scale(t * length)).lengthSqr() > r * r) {
            continue;
          }
          // Only air, ice and clusters are replaced; other blocks are left alone.
          BlockState current = chunk.getBlockState(pos.set(x, y, z));
          if (current.isAir()
              || current.is(Blocks.PACKED_ICE)
              || current.is(Blocks.BLUE_ICE)
              || current.is(CosmosContent.SELENITE_CLUSTER)) {
            place(chunk, pos, state);
          }
        }
      }
    }
    if (top != null) {
      // The top block goes one above the tip, and only if that cell is air and the cell beneath it
      // is the spike block. The checks move pos down one, and the next line moves it back up.
      pos.set(Math.floor(tip.x), Math.floor(tip.y) + 1.0, Math.floor(tip.z));
      if (inChunk(chunk, pos.getX(), pos.getZ())
          && pos.getY() < roofY
          && chunk.getBlockState(pos).isAir()
          && chunk.getBlockState(pos.setY(pos.getY() - 1)).is(state.getBlock())) {
        place(chunk, pos.setY(pos.getY() + 1), top);
      }
    }
  }

  /**
   * Selenite spires in crystal valleys, at most one per grid cell, each crowned with a crystal and
   * surrounded by a few smaller splayed spikes; then scattered single crystals on valley floors.
   */
  private static void spires(ChunkAccess chunk, long seed) {
    int minX = chunk.getPos().getMinBlockX();
    int minZ = chunk.getPos().getMinBlockZ();
    BlockState spire = MoonBiomeContent.SELENITE.defaultBlockState();
    // Cells are scanned with a 24-block margin, so spires rooted outside the chunk still
    // contribute the parts that reach into it. With minX = 0 this covers cells floorDiv(-24, 20) =
    // -2 through floorDiv(39, 20) = 1.
    for (int cx = Math.floorDiv(minX - 24, SPIRE_CELL);
        cx <= Math.floorDiv(minX + 15 + 24, SPIRE_CELL);
        cx++) {
      for (int cz = Math.floorDiv(minZ - 24, SPIRE_CELL);
          cz <= Math.floorDiv(minZ + 15 + 24, SPIRE_CELL);
          cz++) {
        if (MoonBiomes.unit(seed + 601L, cx, cz) > 0.55) {
          continue;
        }
        // Each base lies between 0.2 and 0.8 of its cell, so it is at least 4 blocks from the cell
        // edge.
        int bx = (int) Math.floor(
            (cx + 0.2 + 0.6 * MoonBiomes.unit(seed + 603L, cx, cz)) * SPIRE_CELL);
        int bz = (int) Math.floor(
            (cz + 0.2 + 0.6 * MoonBiomes.unit(seed + 607L, cx, cz)) * SPIRE_CELL);
        double[] w = MoonBiomes.weights(seed, bx, bz);
        // A spire needs a valley weight of at least 0.6 and a canyon value of at least 0.7 at its
        // base column.
        if (w[MoonBiomes.Region.VALLEYS.ordinal()] < 0.6
            || MoonBiomes.canyon(seed, bx, bz) < 0.7) {
          continue;
        }
        int floor = MoonChunkGenerator.surface(seed, bx, bz, w);
        // The base is 1.5 blocks below the surface, so the foot is sunk into the ground.
        Vec3 base = new Vec3(bx + 0.5, floor - 1.5, bz + 0.5);
        double height = 8.0 + MoonBiomes.unit(seed + 611L, cx, cz) * 14.0;
        double girth = 1.3 + MoonBiomes.unit(seed + 613L, cx, cz) * 1.5;
        double lean = MoonBiomes.unit(seed + 617L, cx, cz) * 0.42;
        double toward = MoonBiomes.unit(seed + 619L, cx, cz) * Math.PI * 2.0;
        spike(chunk, base, base.add(Math.cos(toward) * Math.sin(lean) * height,
                Math.cos(lean) * height, Math.sin(toward) * Math.sin(lean) * height),
            girth, spire, crystal(Direction.UP, false));
        // Smaller spikes splayed outwards around the foot.
        int around = 2 + (int) (MoonBiomes.unit(seed + 621L, cx, cz) * 3.0);
        for (int i = 0; i < around; i++) {
          // The angles are evenly spaced, and each is jittered by up to 0.7 of a slot. For around
          // = 3, i = 1 and a roll of 0.5, the angle is 1.35 / 3 * 2π ≈ 2.83 radians.
          double a = (i + MoonBiomes.unit(seed + 631L + i, cx, cz) * 0.7)
              / around
              * Math.PI
              * 2.0;
          // The smaller spikes start just outside the main spike's base girth.
          double out = girth + 0.5 + MoonBiomes.unit(seed + 641L + i, cx, cz) * 1.5;
          Vec3 foot = base.add(Math.cos(a) * out, 0.0, Math.sin(a) * out);
          double h = 3.0 + MoonBiomes.unit(seed + 651L + i, cx, cz) * 6.0;
          double splay = 0.35 + MoonBiomes.unit(seed + 661L + i, cx, cz) * 0.45;
          // The splay tilts each tip outwards along its own angle a, away from the main spire.
          Vec3 tip = foot.add(
              Math.cos(a) * Math.sin(splay) * h,
              Math.cos(splay) * h,
              Math.sin(a) * Math.sin(splay) * h);
          spike(chunk, foot, tip, 0.7 + MoonBiomes.unit(seed + 671L + i, cx, cz) * 0.7, spire,
              crystal(Direction.UP, false));
        }
      }
    }
    // Sparse single crystals on the valley floor.
    BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
    for (int x = minX; x < minX + 16; x++) {
      for (int z = minZ; z < minZ + 16; z++) {
        // Only columns whose roll is at most 0.02 are tried.
        if (MoonBiomes.unit(seed + 681L, x, z) > 0.02) {
          continue;
        }
        double[] w = MoonBiomes.weights(seed, x, z);
        if (w[MoonBiomes.Region.VALLEYS.ordinal()] < 0.6 || MoonBiomes.canyon(seed, x, z) < 0.3) {
          continue;
        }
        int top = MoonChunkGenerator.surface(seed, x, z, w);
        // The crystal needs air directly above the surface, and that cell must be below the build
        // limit.
        if (top + 1 >= chunk.getMaxBuildHeight() || !chunk.getBlockState(pos.set(x, top + 1, z)).isAir()) {
          continue;
        }
        // Only on a floor whose top face is sturdy.
        if (!chunk.getBlockState(pos.setY(top)).isFaceSturdy(chunk, pos, Direction.UP)) {
          continue;
        }
        place(chunk, pos.setY(top + 1), crystal(Direction.UP, false));
      }
    }
  }

  /** Hollows bubbles out of the cheese near the surface of cheese fields. */
  private static void bubbles(ChunkAccess chunk, long seed) {
    int minX = chunk.getPos().getMinBlockX();
    int minZ = chunk.getPos().getMinBlockZ();
    BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
    for (int x = minX; x < minX + 16; x++) {
      for (int z = minZ; z < minZ + 16; z++) {
        // Only columns that are mostly cheese, and only the top twelve blocks of them.
        double[] w = MoonBiomes.weights(seed, x, z);
        if (w[MoonBiomes.Region.CHEESE.ordinal()] < 0.55) {
          continue;
        }
        int top = MoonChunkGenerator.surface(seed, x, z, w);
        // The scan never goes below y = 5.
        for (int y = Math.max(5, top - 12); y <= top; y++) {
          if (!bubble(seed, x, y, z)) {
            continue;
          }
          BlockState state = chunk.getBlockState(pos.set(x, y, z));
          // Only cheese is hollowed, so bubbles that overlap other blocks leave them intact.
          if (state.is(CheeseTouch.BLOCK)) {
            hollow(chunk, pos);
          }
        }
      }
    }
  }

  /**
   * Whether a block lies inside a bubble seeded in its own or a neighbouring cell; bubbles are
   * slightly flattened vertically.
   */
  static boolean bubble(long seed, int x, int y, int z) {
    // Checking the 3×3×3 neighbouring cells is enough. A centre lies at least 0.2 * 9 = 1.8 inside
    // its cell and the radius is at most 3.8, so a bubble reaches at most 2 blocks into the next
    // cell.
    int cx = Math.floorDiv(x, BUBBLE_CELL);
    int cy = Math.floorDiv(y, BUBBLE_CELL);
    int cz = Math.floorDiv(z, BUBBLE_CELL);
    for (int i = cx - 1; i <= cx + 1; i++) {
      for (int j = cy - 1; j <= cy + 1; j++) {
        for (int k = cz - 1; k <= cz + 1; k++) {
          // Cells whose roll is above 0.42 hold no bubble.
          if (MoonBiomes.unit3(seed + 701L, i, j, k) > 0.42) {
            continue;
          }
          double px = (i + 0.2 + 0.6 * MoonBiomes.unit3(seed + 703L, i, j, k)) * BUBBLE_CELL;
          double py = (j + 0.2 + 0.6 * MoonBiomes.unit3(seed + 707L, i, j, k)) * BUBBLE_CELL;
          double pz = (k + 0.2 + 0.6 * MoonBiomes.unit3(seed + 709L, i, j, k)) * BUBBLE_CELL;
          double r = 1.4 + MoonBiomes.unit3(seed + 711L, i, j, k) * 2.4;
          double dx = x + 0.5 - px;
          double dy = y + 0.5 - py;
          double dz = z + 0.5 - pz;
          // Weighting dy by 1.2 shrinks the vertical extent to r / √1.2, which is about 0.91 r.
          if (dx * dx + dy * dy * 1.2 + dz * dz < r * r) {
            return true;
          }
        }
      }
    }
    return false;
  }

  /**
   * Underground sea decoration: crystals on cave ceilings, floors and sea beds, then each
   * cavern's shaft is opened from its water level up to the surface.
   */
  private static void seas(ChunkAccess chunk, long seed, List<MoonSeas.Cavern> caverns) {
    // With no caverns, both the crystal and shaft steps are skipped.
    if (caverns.isEmpty()) {
      return;
    }
    int minX = chunk.getPos().getMinBlockX();
    int minZ = chunk.getPos().getMinBlockZ();
    BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
    for (int x = minX; x < minX + 16; x++) {
      for (int z = minZ; z < minZ + 16; z++) {
        int top = MoonChunkGenerator.surface(seed, x, z);
        // Crystals are only placed from y = 5 up to nine blocks below the surface.
        for (int y = 5; y < top - 8; y++) {
          BlockState here = chunk.getBlockState(pos.set(x, y, z));
          boolean air = here.isAir();
          boolean wet = here.is(Blocks.WATER);
          if (!air && !wet) {
            continue;
          }
          // One roll decides between a hanging, a standing and a submerged crystal.
          double roll = MoonBiomes.unit3(seed + 801L, x, y, z);
          // The neighbour reads move the shared position, so it is reset before placing.
          BlockState below = chunk.getBlockState(pos.set(x, y - 1, z));
          BlockState above = chunk.getBlockState(pos.set(x, y + 1, z));
          pos.set(x, y, z);
          // The hanging test comes first and has the widest threshold. An air cell with a roll
          // below 0.035 and solid blocks above and below gets a hanging crystal; a standing one
          // appears only where the block above is not solid.
          if (air && roll < 0.05 && above.isSolid()) {
            place(chunk, pos, crystal(Direction.DOWN, false));
          } else if (air && roll < 0.035 && below.isSolid()) {
            place(chunk, pos, crystal(Direction.UP, false));
          } else if (wet && roll < 0.025 && below.isSolid()) {
            place(chunk, pos, crystal(Direction.UP, true));
          }
        }
      }
    }
    for (MoonSeas.Cavern c : caverns) {
      // Caverns with no shaft radius get no shaft.
      if (c.shaftRadius() <= 0) {
        continue;
      }
      for (int x = (int) Math.floor(c.shaftX() - c.shaftRadius() - 1);
          x <= (int) Math.ceil(c.shaftX() + c.shaftRadius() + 1);
          x++) {
        for (int z = (int) Math.floor(c.shaftZ() - c.shaftRadius() - 1);
            z <= (int) Math.ceil(c.shaftZ() + c.shaftRadius() + 1);
            z++) {
          // Noise makes the shaft edge uneven: a noise value of 0.5 gives exactly shaftRadius.
          if (!inChunk(chunk, x, z)
              || Math.hypot(x + 0.5 - c.shaftX(), z + 0.5 - c.shaftZ())
                  > c.shaftRadius()
                      * (0.85 + 0.3 * MoonBiomes.noise(seed + 811L, x / 3.0, z / 3.0))) {
            continue;
          }
          // This reads the heightmap that place keeps updated, so spikes and spires added earlier
          // count toward the shaft's height.
          int top = chunk.getHeight(Heightmap.Types.WORLD_SURFACE_WG, x & 15, z & 15);
          // Hollowing starts above the cavern's water level, so the sea itself is kept; air and
          // water are skipped, and any other block is hollowed along with a cluster standing on
          // it.
          for (int y = c.water() + 1; y <= top; y++) {
            BlockState state = chunk.getBlockState(pos.set(x, y, z));
            if (state.isAir() || state.is(Blocks.WATER)) {
              continue;
            }
            hollow(chunk, pos);
          }
        }
      }
    }
  }
}
