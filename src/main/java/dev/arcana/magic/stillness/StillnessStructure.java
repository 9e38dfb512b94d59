/*
 * Adds a structure that embeds the vault in an existing cave. It produces nothing until `enable()`
 * is called. For each candidate chunk it aligns the layout's entry with the chunk centre and caps
 * the height below the ocean floor sampled over the footprint. It then scans heights from a random
 * start for a dry cave floor with an open mouth. The first match yields one `Piece`, which saves
 * only its origin and delegates every chunk's placement to `StillnessLayout.place`.
 */
package dev.arcana.magic.stillness;

import com.mojang.serialization.MapCodec;

import dev.arcana.magic.server.MagicContent;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.registries.RegisterEvent;

@EventBusSubscriber(modid = "arcana")
public final class StillnessStructure extends Structure {
    /**
     * The structure has no fields of its own, so the codec reads only the standard structure
     * settings.
     */
    public static final MapCodec<StillnessStructure> CODEC = simpleCodec(StillnessStructure::new);
    public static final StructureType<StillnessStructure> TYPE = () -> CODEC;
    /**
     * Rebuilds a saved piece from its tag; the deserialization context is ignored.
     */
    public static final StructurePieceType PIECE = (context, tag) -> new Piece(tag);
    /**
     * Defaults to false, so the structure type can be registered and referenced while never
     * producing a generation point until `enable()` runs.
     */
    private static boolean enabled;
    public StillnessStructure(StructureSettings settings) { super(settings); }
    public static void enable() { enabled = true; }

    @SubscribeEvent
    public static void register(RegisterEvent event) {
        // The type and the piece type are registered under the same id in their separate
        // registries.
        event.register(Registries.STRUCTURE_TYPE, h -> h.register(MagicContent.id("stillness_vault"), TYPE));
        event.register(Registries.STRUCTURE_PIECE, h -> h.register(MagicContent.id("stillness_vault"), PIECE));
    }

    @Override public StructureType<?> type() { return TYPE; }

    @Override
    protected Optional<GenerationStub> findGenerationPoint(GenerationContext context) {
        if (!enabled) return Optional.empty();
        // The entrance is block (8, 8) of the chunk; chunk (2, -1) has minimum x 32 and minimum z
        // -16, giving entrance (40, -8).
        int entranceX = context.chunkPos().getMinBlockX() + 8, entranceZ = context.chunkPos().getMinBlockZ() + 8;
        ChunkGenerator generator = context.chunkGenerator(); LevelHeightAccessor height = context.heightAccessor(); RandomState random = context.randomState();
        // Places the origin so that the layout's entry sits on the entrance column; with entry x 5
        // and z 30 and the entrance above, the origin is x 35, z -38.
        BlockPos originXZ = new BlockPos(entranceX - StillnessLayout.entry().getX(), 0, entranceZ - StillnessLayout.entry().getZ());
        int roof = height.getMaxBuildHeight() - 1;
        // The lowest ocean-floor height over a grid of footprint samples caps how high the vault may sit.
        for (int dx : new int[]{-16, 0, 16}) for (int dz : new int[]{-33, 0, 26}) roof = Math.min(roof, generator.getFirstOccupiedHeight(originXZ.getX() + dx, originXZ.getZ() + dz, Heightmap.Types.OCEAN_FLOOR_WG, height, random));
        // The vault stays at or above y -40 (and 8 above the world floor) and at most y 32, with
        // at least 24 blocks of clearance under the lowest ocean floor. With a world floor of -64
        // and an ocean floor of 10, low = -40 and high = -14.
        int low = Math.max(height.getMinBuildHeight() + 8, -40), high = Math.min(32, roof - 24); if (high <= low) return Optional.empty();
        Map<Long, NoiseColumn> columns = new HashMap<>();
        // Columns are cached by packed x and z (y fixed at 0), so repeated checks of one column
        // across many heights sample the generator only once.
        BiFunction<Integer, Integer, NoiseColumn> column = (x, z) -> columns.computeIfAbsent(BlockPos.asLong(x, 0, z), key -> generator.getBaseColumn(x, z, height, random));
        // Scan every height in range, starting at a random one and wrapping around.
        NoiseColumn middle = column.apply(entranceX, entranceZ - 1); int start = low + context.random().nextInt(high - low + 1);
        // Visits each height exactly once. The first height that passes builds the origin one
        // block below the feet height and reports the structure's position at the layout core.
        for (int i = 0; i <= high - low; i++) {
            // Wraps around past `high`; with low -40, high 32 (73 heights) and start 10, iteration
            // 22 checks y 32 and iteration 23 checks y -40.
            int y = low + Math.floorMod(start - low + i, high - low + 1); if (!caveFloor(middle, y)) continue; boolean mouth = true;
            // The five columns across x just inside the entrance only need air at feet and head
            // height, not a floor.
            for (int dx = -2; dx <= 2; dx++) if (!dryPassage(column.apply(entranceX + dx, entranceZ - 1), y)) mouth = false;
            // The cave floor must continue outward along the entrance axis.
            for (int dz : new int[]{-2,-4,-6}) if (!caveFloor(column.apply(entranceX, entranceZ + dz), y)) mouth = false; if (mouth) { BlockPos origin = new BlockPos(originXZ.getX(), y - 1, originXZ.getZ()); return Optional.of(new GenerationStub(origin.offset(StillnessLayout.core()), builder -> builder.addPiece(new Piece(origin)))); }
        }
        // Reached when no height in range had a cave floor with an open mouth.
        return Optional.empty();
    }

    /** Air at feet and head height. */
    static boolean dryPassage(NoiseColumn column, int feet) { return column.getBlock(feet).isAir() && column.getBlock(feet + 1).isAir(); }
    /**
     * A dry passage standing on a block that is neither air nor holds fluid.
     */
    static boolean caveFloor(NoiseColumn column, int feet) { return dryPassage(column, feet) && !column.getBlock(feet - 1).isAir() && column.getBlock(feet - 1).getFluidState().isEmpty(); }

    /**
     * A single piece that covers the whole layout box and always faces south.
     */
    public static final class Piece extends StructurePiece {
        private final BlockPos origin;
        /**
         * The piece's bounding box is the layout's overall bounds shifted to `origin`, which
         * decides which chunks receive `postProcess` calls.
         */
        public Piece(BlockPos origin) { super(PIECE, 0, StillnessLayout.bounds(origin)); this.origin = origin.immutable(); setOrientation(Direction.SOUTH); }
        /**
         * A saved piece with a different layout version is rejected with an exception rather than
         * loaded.
         */
        Piece(CompoundTag tag) { super(PIECE, tag); if (tag.getInt("layoutVersion") != StillnessLayout.VERSION) throw new IllegalArgumentException("Unsupported Stillness Vault piece"); this.origin = BlockPos.of(tag.getLong("layoutOrigin")); }
        /**
         * Only the version and the packed origin are added, since the layout itself is reloaded
         * from the resource.
         */
        @Override protected void addAdditionalSaveData(StructurePieceSerializationContext context, CompoundTag tag) { tag.putInt("layoutVersion", StillnessLayout.VERSION); tag.putLong("layoutOrigin", origin.asLong()); }
        /**
         * The random source and pivot are unused, so placement is fully determined by origin and
         * chunk.
         */
        @Override public void postProcess(WorldGenLevel level, StructureManager manager, ChunkGenerator generator, RandomSource random, BoundingBox chunk, ChunkPos chunkPos, BlockPos pivot) { StillnessLayout.place(level, origin, chunk); }
    }
}
