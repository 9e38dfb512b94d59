/*
 * Defines an anchor block that owns a GravityAnchorBlockEntity, draws its own model and uses a
 * small inset shape. When it is replaced by a different block on the server, it reports the loss
 * to GravityAnchor through Guard before the normal removal runs.
 */
package dev.arcana.magic.cosmos.gravity;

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
 * The Gravity Anchor's stone. Its core and field are drawn by the block entity renderer; removing the
 * block collapses the anchor at once, while its entity can still tell the field's size.
 */
public final class GravityAnchorBlock extends BaseEntityBlock {
    public static final MapCodec<GravityAnchorBlock> CODEC = simpleCodec(GravityAnchorBlock::new);
    /**
     * Pixel bounds run from 2 to 14 on x and z and from 0 to 12 high. That makes a 0.75-block
     * square, inset 0.125 from each side and 0.75 tall.
     */
    private static final VoxelShape SHAPE = Block.box(2, 0, 2, 14, 12, 14);

    public GravityAnchorBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    /** Sturdy, glowing, no loot and not pushable: an anchor is cast, not carried. */
    static BlockBehaviour.Properties settings() {
        // Destroy time is 4 and blast resistance is 1200. noOcclusion keeps neighbouring faces
        // drawn around the partial shape, the light level is 7 in every state, and BLOCK stops
        // pistons from moving it.
        return BlockBehaviour.Properties.of()
                .mapColor(MapColor.COLOR_PURPLE)
                .strength(4.0F, 1200.0F).noLootTable().noOcclusion()
                .lightLevel(state -> 7)
                .sound(SoundType.LODESTONE)
                .pushReaction(PushReaction.BLOCK);
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // BaseEntityBlock defaults to an invisible render shape, so MODEL is needed for the block
        // model to appear beneath the renderer's effects.
        return RenderShape.MODEL;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new GravityAnchorBlockEntity(pos, state);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
        // This is skipped when only the state changes within the same block, and on the client.
        if (!state.is(newState.getBlock()) && level instanceof ServerLevel server) {
            Guard.run(GravityAnchor.FEATURE, () -> GravityAnchor.lost(server, pos));
        }
        super.onRemove(state, level, pos, newState, moved);
    }
}
