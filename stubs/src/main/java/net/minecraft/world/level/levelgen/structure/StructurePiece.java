// Stand-in for Minecraft's StructurePiece: one piece of a structure, with its box, its depth in the piece tree and its facing; saved as NBT.
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;

public abstract class StructurePiece {
    protected final StructurePieceType type;
    protected BoundingBox boundingBox;
    protected int genDepth;
    private Direction orientation;

    protected StructurePiece(StructurePieceType type, int genDepth, BoundingBox boundingBox) {
        this.type = type;
        this.genDepth = genDepth;
        this.boundingBox = boundingBox;
    }

    public StructurePiece(StructurePieceType type, CompoundTag tag) {
        // The box comes from six ints BB0..BB5 here; Minecraft reads one int array under BB.
        this(type, tag.getInt("GD"), new BoundingBox(tag.getInt("BB0"), tag.getInt("BB1"), tag.getInt("BB2"),
                tag.getInt("BB3"), tag.getInt("BB4"), tag.getInt("BB5")));
        int o = tag.getInt("O");
        setOrientation(o == -1 ? null : Direction.from2DDataValue(o));
    }

    protected abstract void addAdditionalSaveData(StructurePieceSerializationContext context, CompoundTag tag);

    public abstract void postProcess(WorldGenLevel level, StructureManager structures, ChunkGenerator generator, RandomSource random,
            BoundingBox chunkBox, ChunkPos chunkPos, BlockPos pivot);

    public BoundingBox getBoundingBox() {
        return boundingBox;
    }

    /**
     * Only stores the facing; Minecraft also sets mirror and rotation from it.
     */
    public void setOrientation(Direction orientation) {
        this.orientation = orientation;
    }
}
