/*
 * Reads and writes an entity's cached position, block position, chunk position and in-block state
 * fields directly, as getter and setter pairs. Each setter writes only its own field, so callers
 * must keep the fields consistent themselves; for example, after setting a new position they must
 * also set the matching block and chunk positions.
 */
package dev.arcana.magic.mixin;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Direct access to an entity's cached position, block position, chunk position and in-block state. */
@Mixin(Entity.class)
public interface PastSelfPlacementAccess {
    @Accessor("position") Vec3 arcana$getPosition();
    @Accessor("position") void arcana$setPosition(Vec3 value);

    @Accessor("blockPosition") BlockPos arcana$getBlockPosition();
    @Accessor("blockPosition") void arcana$setBlockPosition(BlockPos value);

    @Accessor("chunkPosition") ChunkPos arcana$getChunkPosition();
    @Accessor("chunkPosition") void arcana$setChunkPosition(ChunkPos value);

    @Accessor("inBlockState") BlockState arcana$getInBlockState();
    @Accessor("inBlockState") void arcana$setInBlockState(BlockState value);
}
