/*
 * Defines the pedestal block with a fixed small box shape and a drawn model, and gives each placed
 * block a SpatialAnchorBlockEntity. When the server replaces it with a different block, onRemove
 * hands the position to SpatialAnchor.lost through Guard.run under the anchor feature. Only after
 * that does the base removal run.
 */
package dev.arcana.magic.arts.anchor;

import com.mojang.serialization.MapCodec;

import dev.arcana.util.Guard;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The Spatial Anchor's pedestal. Its star is drawn by the block entity renderer; removing the block
 * collapses the anchor at once.
 */
public final class SpatialAnchorBlock extends BaseEntityBlock {
    /**
     * The codec builds the block through its properties constructor; codec() returns it.
     */
    public static final MapCodec<SpatialAnchorBlock> CODEC = simpleCodec(SpatialAnchorBlock::new);
    /**
     * Block.box works in sixteenths of a block, so this is a 10 by 10 footprint centred on the
     * block, 10 pixels tall.
     */
    private static final VoxelShape SHAPE = Block.box(3, 0, 3, 13, 10, 13);

    public SpatialAnchorBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    /** Sturdy, glowing, no loot and not pushable: an anchor is cast, not carried. */
    static BlockBehaviour.Properties settings() {
        return BlockBehaviour.Properties.of()
                .mapColor(MapColor.COLOR_LIGHT_BLUE)
                .strength(4.0F, 1200.0F).noLootTable().noOcclusion()
                .lightLevel(state -> 11)
                .sound(SoundType.AMETHYST)
                .pushReaction(PushReaction.BLOCK);
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // BaseEntityBlock defaults to an invisible render shape; MODEL makes the pedestal's block
        // model draw.
        return RenderShape.MODEL;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new SpatialAnchorBlockEntity(pos, state);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
        // Comparing blocks skips state changes that keep the same block. The ServerLevel check
        // keeps clients from reacting.
        if (!state.is(newState.getBlock()) && level instanceof ServerLevel server) {
            Guard.run(SpatialAnchor.FEATURE, () -> SpatialAnchor.lost(server, pos));
        }
        // Calling super last means lost runs before the base removal handling for this position.
        super.onRemove(state, level, pos, newState, moved);
    }
}
