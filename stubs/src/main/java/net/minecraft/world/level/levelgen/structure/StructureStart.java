// Stand-in for Minecraft's StructureStart: one generated instance of a structure (its pieces, the chunk it starts in).
package net.minecraft.world.level.levelgen.structure;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;

public class StructureStart {
    public static final StructureStart INVALID_START = new StructureStart(null, new ChunkPos(0, 0), List.of());
    private final Structure structure;
    private final ChunkPos chunkPos;
    private final List<StructurePiece> pieces;

    /**
     * Takes no reference count, unlike Minecraft, whose starts count the chunks referring to them.
     */
    public StructureStart(Structure structure, ChunkPos chunkPos, List<StructurePiece> pieces) {
        this.structure = structure;
        this.chunkPos = chunkPos;
        this.pieces = List.copyOf(pieces);
    }

    public boolean isValid() {
        return !pieces.isEmpty();
    }

    public Structure getStructure() { return structure; }
    public ChunkPos getChunkPos() { return chunkPos; }

    public boolean contains(BlockPos pos) {
        for (StructurePiece piece : pieces) if (piece.getBoundingBox().isInside(pos)) return true;
        return false;
    }
}
