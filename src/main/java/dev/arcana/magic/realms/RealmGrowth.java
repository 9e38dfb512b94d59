/*
 * Places natural growth for three realm features registered under the ids "heaven_growth",
 * "spirit_growth" and "candy_growth". Each placement first requires an empty, fluid-free origin,
 * then branches on the realm string. Heaven places nothing. Spirit, on moss or cyan terracotta,
 * picks evenly between a crystal cluster and a tree. Candy, on pink or white concrete, grows a
 * striped trunk with a cane hook or a ball crown. Every builder checks a clearance box before
 * drawing anything, then writes each block through put.
 */
package dev.arcana.magic.realms;

import dev.arcana.magic.server.MagicContent;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.registries.RegisterEvent;

/** Natural growth feature for each realm, placed only on the realm's ground blocks. */
@EventBusSubscriber(modid = "arcana")
public final class RealmGrowth extends Feature<NoneFeatureConfiguration> {
  /**
   * Fixed per instance at registration. Only "heaven" and "spirit" are tested by name, so any
   * other value takes the candy branch.
   */
  private final String realm;

  private RealmGrowth(String realm) {
    super(NoneFeatureConfiguration.CODEC);
    this.realm = realm;
  }

  @SubscribeEvent
  public static void register(RegisterEvent event) {
    event.register(Registries.FEATURE, helper -> {
      for (String realm : new String[] {"heaven", "spirit", "candy"})
        helper.register(MagicContent.id(realm + "_growth"), new RealmGrowth(realm));
    });
  }

  @Override
  public boolean place(FeaturePlaceContext<NoneFeatureConfiguration> context) {
    WorldGenLevel level = context.level();
    BlockPos origin = context.origin();
    RandomSource random = context.random();
    BlockState ground = level.getBlockState(origin.below());
    // The ground below was read first but is only checked after this, so an occupied or wet origin
    // rejects the spot for every realm.
    if (!level.getFluidState(origin).isEmpty() || !level.isEmptyBlock(origin)) return false;
    if (realm.equals("heaven")) return false;
    if (realm.equals("spirit")) {
      if (!ground.is(Blocks.MOSS_BLOCK) && !ground.is(Blocks.CYAN_TERRACOTTA)) return false;
      if (random.nextBoolean())
        return crystal(level, origin, random, Blocks.AMETHYST_BLOCK, Blocks.PEARLESCENT_FROGLIGHT, 3 + random.nextInt(6));
      return tree(level, origin, random, false);
    }
    if (!ground.is(Blocks.PINK_CONCRETE) && !ground.is(Blocks.WHITE_CONCRETE)) return false;
    return candy(level, origin, random);
  }

  /**
   * Scans a square of side 2*radius+1 from the origin layer up to height inclusive. For example,
   * radius 2 and height 8 checks 5*5*9 = 225 positions. It fails at the first position that is
   * outside the build height, not writable or not replaceable.
   */
  private static boolean clearance(
      WorldGenLevel level, BlockPos origin, int radius, int height) {
    for (int x = -radius; x <= radius; x++)
      for (int z = -radius; z <= radius; z++)
        for (int y = 0; y <= height; y++) {
          BlockPos p = origin.offset(x, y, z);
          if (level.isOutsideBuildHeight(p)
              || !level.ensureCanWrite(p)
              || !level.getBlockState(p).canBeReplaced()) {
            return false;
          }
        }
    return true;
  }

  /**
   * Silently skips any cell that is not writable or already holds a non-replaceable block. This
   * lets later shapes overlap earlier ones without overwriting them, for example a crown sphere
   * passing through the trunk.
   */
  private static void put(WorldGenLevel level, BlockPos pos, BlockState state) {
    if (level.ensureCanWrite(pos) && level.getBlockState(pos).canBeReplaced())
      level.setBlock(pos, state, Block.UPDATE_CLIENTS);
  }

  private static boolean crystal(
      WorldGenLevel level, BlockPos origin, RandomSource random, Block stone, Block light, int height) {
    if (!clearance(level, origin, 2, height)) return false;
    for (int dx = -1; dx <= 1; dx++)
      for (int dz = -1; dz <= 1; dz++) {
        // The centre column gets the full height with the light block on top. The other columns
        // get 1 to height-2 blocks; with height 3, nextInt(1) gives 0, so they are 1 block tall.
        int h = dx == 0 && dz == 0 ? height : 1 + random.nextInt(Math.max(1, height - 2));
        // The height is drawn before this skip, so the random sequence is the same whether or not
        // a diagonal corner is dropped. Each corner is dropped with a one in two chance.
        if (Math.abs(dx) + Math.abs(dz) == 2 && random.nextBoolean()) continue;
        for (int y = 0; y < h; y++)
          put(level, origin.offset(dx, y, dz), (y == h - 1 && dx == 0 && dz == 0 ? light : stone).defaultBlockState());
      }
    return true;
  }

  private static boolean tree(WorldGenLevel level, BlockPos origin, RandomSource random, boolean light) {
    // Trunk height is 5 to 8. The clearance rises 3 blocks above it to cover the crown, which
    // reaches height+2.
    int height = 5 + random.nextInt(4);
    if (!clearance(level, origin, 3, height + 3)) return false;
    BlockState log =
        (light ? Blocks.STRIPPED_BIRCH_LOG : Blocks.STRIPPED_DARK_OAK_LOG).defaultBlockState();
    for (int y = 0; y < height; y++) put(level, origin.above(y), log);
    for (Direction direction : Direction.Plane.HORIZONTAL) {
      // Each of the four sideways branches sits at height-2 or height-1. Its axis follows the
      // direction, so the log lies horizontally.
      int branchY = height - 2 + random.nextInt(2);
      put(level, origin.above(branchY).relative(direction), log.setValue(RotatedPillarBlock.AXIS, direction.getAxis()));
    }
    for (int x = -3; x <= 3; x++)
      for (int z = -3; z <= 3; z++)
        for (int y = -1; y <= 2; y++) {
          // The y term is weighted by 2.4, which flattens the crown. At y=2 even the centre scores
          // 9.6, above 9.5, so that layer stays empty. Cells scoring up to 6.5 are always filled,
          // and cells from 6.5 to 9.5 are filled four times in five.
          double ellipse = x * x + z * z + y * y * 2.4D;
          if (ellipse > 9.5D || (ellipse > 6.5D && random.nextInt(5) == 0)) continue;
          BlockPos pos = origin.offset(x, height + y, z);
          BlockState crown =
              light
                  ? Blocks.OAK_LEAVES.defaultBlockState().setValue(LeavesBlock.PERSISTENT, true)
                  : (random.nextInt(5) == 0
                      ? Blocks.AMETHYST_BLOCK
                      : Blocks.CYAN_STAINED_GLASS).defaultBlockState();
          put(level, pos, crown);
        }
    if (!light) {
      for (int i = 0; i < 2; i++) {
        // Directions are drawn independently and may repeat. A repeat finds the chain already
        // there and writes nothing new. With height at least 5, the lantern sits at height-4,
        // which is 1 or more.
        Direction dir = Direction.from2DDataValue(random.nextInt(4));
        BlockPos branch = origin.above(height - 2).relative(dir);
        put(level, branch.below(), Blocks.CHAIN.defaultBlockState());
        put(level, branch.below(2), Blocks.SOUL_LANTERN.defaultBlockState()
            .setValue(LanternBlock.HANGING, true));
      }
    }
    return true;
  }

  private static boolean candy(WorldGenLevel level, BlockPos origin, RandomSource random) {
    // Trunk height is 4 to 7; the clearance goes 4 above it for the sphere, which reaches
    // height+3.
    int height = 4 + random.nextInt(4);
    if (!clearance(level, origin, 3, height + 4)) return false;
    // One in three trunks gets a cane hook instead of a ball crown.
    boolean cane = random.nextInt(3) == 0;
    // Stripes alternate from the base; height 5 gives white, red, white, red, white.
    for (int y = 0; y < height; y++)
      put(level, origin.above(y), (y % 2 == 0 ? Blocks.WHITE_CONCRETE : Blocks.RED_CONCRETE)
          .defaultBlockState());
    if (cane) {
      Direction direction = Direction.from2DDataValue(random.nextInt(4));
      // The hook goes up one block, out two blocks in one direction, then down one block at the
      // far end.
      put(level, origin.above(height), Blocks.WHITE_CONCRETE.defaultBlockState());
      put(level, origin.above(height).relative(direction), Blocks.RED_CONCRETE.defaultBlockState());
      put(level, origin.above(height).relative(direction, 2), Blocks.WHITE_CONCRETE.defaultBlockState());
      put(level, origin.above(height - 1).relative(direction, 2), Blocks.RED_CONCRETE.defaultBlockState());
    } else {
      Block color = switch (random.nextInt(4)) {
        case 0 -> Blocks.PINK_CONCRETE;
        case 1 -> Blocks.LIME_CONCRETE;
        case 2 -> Blocks.LIGHT_BLUE_CONCRETE;
        default -> Blocks.MAGENTA_CONCRETE;
      };
      for (int x = -3; x <= 3; x++)
        for (int z = -3; z <= 3; z++)
          for (int y = -2; y <= 3; y++) {
            // Keeps a sphere of radius 3 centred on the trunk top. The bottom layer y=-3 is
            // skipped because the loop starts at -2.
            if (x * x + z * z + y * y > 9) continue;
            // floorMod keeps negative sums in range, giving diagonal white bands. For example,
            // (1,2,3) and (-3,-3,0) both sum to a multiple of 6 and are white.
            put(level, origin.offset(x, height + y, z),
                (Math.floorMod(x + z + y, 6) == 0 ? Blocks.WHITE_CONCRETE : color).defaultBlockState());
          }
    }
    return true;
  }
}
