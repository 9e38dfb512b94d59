/*
 * Declares a world-generation structure type whose generation search always returns empty, so the
 * structure is never placed, along with a structure piece type that can still be read from and
 * written to saved data. The structure type and the piece type are registered under the same id in
 * their two registries. A piece read from a tag gets layout version 1 when the tag has no version,
 * and any version outside 1 to 3 is rejected. Only version 3 pieces carry a graph, which is loaded
 * from the tag or rebuilt from the variant seed. Saving writes the same keys back, so a loaded
 * piece keeps its version.
 */
package dev.arcana.magic.skycastle;

import com.mojang.serialization.MapCodec;

import dev.arcana.magic.server.MagicContent;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePiecesBuilder;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * Registers the Overworld Sky Castle structure type and its piece.
 *
 * <p>The structure never generates. The piece stays registered so saved
 * pieces with layout versions 1 to 3 still load.
 */
@EventBusSubscriber(modid = "arcana")
public final class OverworldSkyCastleStructure extends Structure {
    /**
     * simpleCodec reads only the common structure settings, so there is no structure-specific
     * configuration to serialize.
     */
    public static final MapCodec<OverworldSkyCastleStructure> CODEC =
            simpleCodec(OverworldSkyCastleStructure::new);
    public static final StructureType<OverworldSkyCastleStructure> TYPE =
            () -> CODEC;
    /**
     * Piece deserializer ignores the serialization context and hands the whole tag to the tag
     * constructor, which does all version checks.
     */
    public static final StructurePieceType PIECE = (ctx, tag) -> new Piece(tag);

    public OverworldSkyCastleStructure(StructureSettings settings) {
        super(settings);
    }

    /**
     * Registering the piece type is what lets saved pieces find their deserializer on load, even
     * though findGenerationPoint never yields a stub.
     */
    @SubscribeEvent
    public static void register(RegisterEvent event) {
        event.register(Registries.STRUCTURE_TYPE, helper ->
                helper.register(MagicContent.id("overworld_sky_castle"), TYPE));
        event.register(Registries.STRUCTURE_PIECE, helper ->
                helper.register(MagicContent.id("overworld_sky_castle"), PIECE));
    }

    @Override
    public StructureType<?> type() {
        return TYPE;
    }

    @Override
    protected Optional<GenerationStub> findGenerationPoint(
            GenerationContext context) {
        // The structure is never placed.
        return Optional.empty();
    }

    private static void addPiece(
            BlockPos origin,
            long seed,
            OverworldSkyCastleV3.Graph graph,
            StructurePiecesBuilder builder) {
        // Unused while generation is off.
        builder.addPiece(new Piece(origin, 0, seed, graph));
    }

    public static final class Piece extends StructurePiece {
        private final BlockPos origin;
        private final int layoutVersion;
        private final int roomMask;
        private final long variantSeed;
        private volatile OverworldSkyCastleModules.Plan plan;
        private final OverworldSkyCastleV3.Graph reviewedGraph;
        private volatile OverworldSkyCastleV3.Plan reviewedPlan;

        /**
         * Builds the graph from the variant seed, so callers supply only origin, mask and seed.
         */
        public Piece(BlockPos origin, int roomMask, long variantSeed) {
            this(origin, roomMask, variantSeed,
                    OverworldSkyCastleV3.graph(variantSeed));
        }

        private Piece(
                BlockPos origin,
                int roomMask,
                long variantSeed,
                OverworldSkyCastleV3.Graph reviewedGraph) {
            // super must run first, so the bounding box is computed from the constructor arguments
            // rather than the fields; generation depth is 0.
            super(PIECE, 0, OverworldSkyCastleV3.bounds(origin, reviewedGraph));
            this.origin = origin.immutable();
            // Newly built pieces are always layout version 3, and orientation is fixed to south
            // regardless of input.
            this.layoutVersion = 3;
            this.roomMask = roomMask;
            this.variantSeed = variantSeed;
            this.reviewedGraph = reviewedGraph;
            setOrientation(net.minecraft.core.Direction.SOUTH);
        }

        Piece(CompoundTag tag) {
            super(PIECE, tag);
            // A tag without the key is treated as the earliest layout; for example an old tag with
            // only layoutOrigin, roomMask and variantSeed loads as version 1 with no graph.
            this.layoutVersion = tag.contains("layoutVersion") ? tag.getInt("layoutVersion") : 1;
            if (layoutVersion < 1
                    || layoutVersion > 3) {
                throw new IllegalArgumentException("Unsupported Overworld Sky Castle piece version");
            }
            // Origin is stored packed into one long by BlockPos.asLong, matching the write in
            // addAdditionalSaveData.
            this.origin = BlockPos.of(tag.getLong("layoutOrigin"));
            this.roomMask = tag.getInt("roomMask");
            this.variantSeed = tag.getLong("variantSeed");
            // Version 3 without a saved graph rebuilds it with the same call the public
            // constructor uses; versions 1 and 2 keep a null graph.
            this.reviewedGraph = layoutVersion == 3
                    ? (tag.contains("reviewedGraph")
                    ? OverworldSkyCastleV3.loadGraph(
                            tag.getCompound("reviewedGraph"))
                    : OverworldSkyCastleV3.graph(variantSeed))
                    : null;
        }

        public BlockPos origin() { return origin; }
        public int layoutVersion() { return layoutVersion; }
        public int roomMask() { return roomMask; }
        public long variantSeed() { return variantSeed; }

        /**
         * Keys mirror the tag constructor; the graph key is written only when a graph exists, so a
         * loaded version 1 or 2 piece is saved back without it and still reports its own version.
         */
        @Override
        protected void addAdditionalSaveData(
                StructurePieceSerializationContext ctx,
                CompoundTag tag) {
            tag.putInt("layoutVersion", layoutVersion);
            tag.putLong("layoutOrigin", origin.asLong());
            tag.putLong("variantSeed", variantSeed);
            tag.putInt("roomMask", roomMask);
            if (reviewedGraph != null) {
                tag.put(
                        "reviewedGraph",
                        OverworldSkyCastleV3.saveGraph(reviewedGraph));
            }
        }

        @Override
        public void postProcess(
                WorldGenLevel level,
                StructureManager manager,
                ChunkGenerator generator,
                RandomSource random,
                BoundingBox chunkBounds,
                ChunkPos chunk,
                BlockPos pivot) {
            // Placement is disabled; nothing is written to the chunk.
        }

    }
}
