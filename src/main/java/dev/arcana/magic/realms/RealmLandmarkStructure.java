/*
 * Supplies three structure types, return shrine, entry shrine and pilgrim chapel, that share one
 * class and differ only by the kind string baked into their codec. Generation samples terrain
 * around the chunk centre, rejects uneven, low or too-high ground, and emits a single Piece with a
 * random quarter-turn. The piece saves and restores its origin, kind, rotation and active flag
 * through its tag. Each chunk's post-processing writes the rotated layout cells that fall inside
 * that chunk, then props the floor up with tuff. The chapel kind yields no generation point and no
 * blocks.
 */
package dev.arcana.magic.realms;

import com.mojang.serialization.MapCodec;

import dev.arcana.magic.server.MagicContent;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.registries.RegisterEvent;

/** Generated realm shrine structures. */
@EventBusSubscriber(modid = "arcana")
public final class RealmLandmarkStructure extends Structure {
  /**
   * Each codec fixes the kind; only the structure settings come from data.
   */
  public static final MapCodec<RealmLandmarkStructure> RETURN_CODEC =
      simpleCodec(settings -> new RealmLandmarkStructure(settings, "return"));
  public static final MapCodec<RealmLandmarkStructure> ENTRY_CODEC =
      simpleCodec(settings -> new RealmLandmarkStructure(settings, "entry"));
  public static final MapCodec<RealmLandmarkStructure> CHAPEL_CODEC =
      simpleCodec(settings -> new RealmLandmarkStructure(settings, "chapel"));
  public static final StructureType<RealmLandmarkStructure> RETURN_TYPE = () -> RETURN_CODEC;
  public static final StructureType<RealmLandmarkStructure> ENTRY_TYPE = () -> ENTRY_CODEC;
  public static final StructureType<RealmLandmarkStructure> CHAPEL_TYPE = () -> CHAPEL_CODEC;
  /**
   * Rebuilds saved pieces through the tag constructor.
   */
  public static final StructurePieceType PIECE = (context, tag) -> new Piece(tag);
  private final String kind;

  private RealmLandmarkStructure(StructureSettings settings, String kind) {
    super(settings);
    this.kind = kind;
  }

  @SubscribeEvent
  public static void register(RegisterEvent event) {
    event.register(Registries.STRUCTURE_TYPE, helper -> {
      helper.register(MagicContent.id("spirit_return_shrine"), RETURN_TYPE);
      helper.register(MagicContent.id("spirit_entry_shrine"), ENTRY_TYPE);
      helper.register(MagicContent.id("pilgrim_chapel"), CHAPEL_TYPE);
    });
    event.register(Registries.STRUCTURE_PIECE,
        helper -> helper.register(MagicContent.id("realm_landmark"), PIECE));
  }

  @Override
  public StructureType<?> type() {
    // Any kind other than "chapel" or "entry" maps to the return type.
    return kind.equals("chapel") ? CHAPEL_TYPE : kind.equals("entry") ? ENTRY_TYPE : RETURN_TYPE;
  }

  @Override
  protected Optional<GenerationStub> findGenerationPoint(GenerationContext context) {
    if (kind.equals("chapel")) return Optional.empty();
    int x = context.chunkPos().getMinBlockX() + 8;
    int z = context.chunkPos().getMinBlockZ() + 8;
    int radius = 3;
    int low = Integer.MAX_VALUE, high = Integer.MIN_VALUE;
    // Stepping by the radius samples dx and dz in {-3, 0, 3}, a 3 by 3 grid of nine surface
    // heights.
    for (int dx = -radius; dx <= radius; dx += radius)
      for (int dz = -radius; dz <= radius; dz += radius) {
        int y = context.chunkGenerator().getFirstOccupiedHeight(
            x + dx, z + dz, Heightmap.Types.WORLD_SURFACE_WG,
            context.heightAccessor(), context.randomState());
        low = Math.min(low, y);
        high = Math.max(high, y);
      }
    // With sea level 63, samples ranging 64 to 68 pass, while a 69 among them makes the spread 5
    // and fails. The +13 matches the top of the piece's bounding box.
    if (low < context.chunkGenerator().getSeaLevel() + 1 || high - low > 4
        || high + 13 >= context.heightAccessor().getMaxBuildHeight()) return Optional.empty();
    BlockPos origin = new BlockPos(x, high, z);
    int rotation = context.random().nextInt(4);
    return Optional.of(new GenerationStub(origin,
        pieces -> pieces.addPiece(new Piece(origin, kind, rotation, true))));
  }

  public static final class Piece extends StructurePiece {
    private final BlockPos origin;
    private final String kind;
    private final int rotation;
    private final boolean active;

    public Piece(BlockPos origin, String kind, int rotation, boolean active) {
      // The box spans 9 blocks each way horizontally and from 8 below to 13 above the origin. The
      // 8 below leaves room for the tuff foundation under the floor at y=0.
      super(PIECE, 0, new BoundingBox(origin.getX() - 9, origin.getY() - 8, origin.getZ() - 9,
          origin.getX() + 9, origin.getY() + 13, origin.getZ() + 9));
      this.origin = origin.immutable();
      this.kind = kind;
      this.rotation = rotation;
      this.active = active;
      setOrientation(Direction.SOUTH);
    }

    Piece(CompoundTag tag) {
      super(PIECE, tag);
      this.origin = BlockPos.of(tag.getLong("origin"));
      this.kind = tag.getString("kind");
      this.rotation = tag.getInt("rotation");
      this.active = tag.getBoolean("active");
    }

    @Override
    protected void addAdditionalSaveData(StructurePieceSerializationContext context, CompoundTag tag) {
      tag.putInt("layoutVersion", 1);
      tag.putLong("origin", origin.asLong());
      tag.putString("kind", kind);
      tag.putInt("rotation", rotation);
      tag.putBoolean("active", active);
    }

    @Override
    public void postProcess(WorldGenLevel level, StructureManager manager, ChunkGenerator generator,
        RandomSource random, BoundingBox chunk, ChunkPos chunkPos, BlockPos pivot) {
      if (kind.equals("chapel")) return;
      // floorMod maps any stored int to 0..3, an index into the four rotations.
      Rotation turn = Rotation.values()[Math.floorMod(rotation, 4)];
      Map<BlockPos, BlockState> cells = RealmLandmarkStructure.layout(kind, active);
      for (Map.Entry<BlockPos, BlockState> cell : cells.entrySet()) {
        // Both the offset and the block state are rotated, so directional blocks turn with the
        // layout around the origin.
        BlockPos pos = origin.offset(cell.getKey().rotate(turn));
        // postProcess runs once per overlapping chunk. Each call writes only its own chunk's
        // cells, and together the calls cover the whole piece.
        if (chunk.isInside(pos))
          level.setBlock(pos, cell.getValue().rotate(turn), Block.UPDATE_CLIENTS);
      }
      // Extend the floor downward with tuff until solid ground, at most 8 blocks deep.
      for (Map.Entry<BlockPos, BlockState> cell : cells.entrySet()) {
        // Only non-air cells of the floor layer get a foundation.
        if (cell.getKey().getY() != 0 || cell.getValue().isAir()) continue;
        BlockPos pos = origin.offset(cell.getKey().rotate(turn)).below();
        // Each column stops after 8 tuff blocks, at the chunk edge, or at the first full-collision
        // block.
        for (int depth = 0;
             depth < 8 && chunk.isInside(pos)
                 && !level.getBlockState(pos).isCollisionShapeFullBlock(level, pos);
             depth++, pos = pos.below())
          level.setBlock(pos, Blocks.TUFF.defaultBlockState(), Block.UPDATE_CLIENTS);
      }
    }
  }

  /**
   * Returns a new insertion-ordered map of offsets to states. A later put for the same offset
   * replaces the earlier state. The chapel kind returns it empty.
   */
  public static Map<BlockPos, BlockState> layout(String kind, boolean active) {
    LinkedHashMap<BlockPos, BlockState> cells = new LinkedHashMap<>();
    if (kind.equals("chapel")) return cells;
    shrine(cells, kind.equals("entry"));
    return cells;
  }

  private static void put(Map<BlockPos, BlockState> cells, int x, int y, int z, BlockState state) {
    cells.put(new BlockPos(x, y, z), state);
  }

  private static void fill(Map<BlockPos, BlockState> cells, int x0, int y0, int z0,
      int x1, int y1, int z1, BlockState state) {
    for (int x = x0; x <= x1; x++)
      for (int y = y0; y <= y1; y++)
        for (int z = z0; z <= z1; z++) put(cells, x, y, z, state);
  }

  private static void shrine(Map<BlockPos, BlockState> cells, boolean entry) {
    // Clears a 7 by 5 by 7 space above the floor first, so the later puts can replace air cells.
    fill(cells, -3, 1, -3, 3, 5, 3, Blocks.AIR.defaultBlockState());
    // The floor is a diamond where |x|+|z| is at most 4, with the rim at exactly 4 in chiseled
    // bricks. For example, (3,1) is rim, while (3,2) scores 5 and is left out.
    for (int x = -3; x <= 3; x++)
      for (int z = -3; z <= 3; z++)
        if (Math.abs(x) + Math.abs(z) <= 4)
          put(cells, x, 0, z, (Math.abs(x) + Math.abs(z) == 4
              ? Blocks.CHISELED_STONE_BRICKS : Blocks.POLISHED_TUFF).defaultBlockState());
    // Builds mirrored pillars at x = -2 and x = 2 on the z=-2 side, and amethyst blocks at z=2.
    for (int side : new int[] {-1, 1}) {
      fill(cells, side * 2, 1, -2, side * 2, 3, -2,
          Blocks.DEEPSLATE_TILE_WALL.defaultBlockState());
      put(cells, side * 2, 4, -2, Blocks.SEA_LANTERN.defaultBlockState());
      put(cells, side * 2, 5, -2, Blocks.POLISHED_DEEPSLATE_SLAB.defaultBlockState());
      put(cells, side * 2, 1, 2, Blocks.AMETHYST_BLOCK.defaultBlockState());
    }
    if (entry) {
      // The entry shrine swaps the floor centre to amethyst and puts the anchor block on it. The
      // return shrine instead puts the orb on a pedestal at y=2.
      put(cells, 0, 0, 0, Blocks.AMETHYST_BLOCK.defaultBlockState());
      put(cells, 0, 1, 0,
          BuiltInRegistries.BLOCK.get(MagicContent.id("spirit_shrine_anchor")).defaultBlockState());
    } else {
      put(cells, 0, 1, 0, Blocks.CHISELED_POLISHED_BLACKSTONE.defaultBlockState());
      put(cells, 0, 2, 0,
          BuiltInRegistries.BLOCK.get(MagicContent.id("spirit_return_orb")).defaultBlockState());
    }
  }

}
