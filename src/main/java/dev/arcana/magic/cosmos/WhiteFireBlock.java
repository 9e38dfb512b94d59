package dev.arcana.magic.cosmos;

import com.mojang.serialization.MapCodec;

import dev.arcana.magic.server.MagicContent;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * <b>White fire</b> - a fire that only survives on blocks in the
 * {@code white_fire_base_blocks} tag, and turns to air as soon as its base is gone.
 */
public final class WhiteFireBlock extends BaseFireBlock {
    public static final MapCodec<WhiteFireBlock> CODEC = simpleCodec(WhiteFireBlock::new);

    public WhiteFireBlock(BlockBehaviour.Properties properties) {
        // 2.0 is the contact damage the base fire class applies to entities inside it.
        super(properties, 2.0f);
    }

    @Override
    protected MapCodec<? extends BaseFireBlock> codec() {
        return CODEC;
    }

    @Override
    protected BlockState updateShape(BlockState state, Direction direction, BlockState neighbour,
            LevelAccessor level, BlockPos pos, BlockPos neighbourPos) {
        // Any neighbour change re-checks the base; losing it replaces the fire with air at once.
        return canSurvive(state, level, pos) ? this.defaultBlockState() : Blocks.AIR.defaultBlockState();
    }

    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        // Only the block directly below matters; side supports do not keep it alive.
        return canSurviveOn(level.getBlockState(pos.below()));
    }

    /** What it needs under it: a block in {@link #BASE}. */
    public static boolean canSurviveOn(BlockState below) {
        return below.is(BASE);
    }

    @Override
    protected boolean canBurn(BlockState state) {
        // Always true, so the fire is not limited by the normal flammability rule; placement is
        // bound only by the base tag.
        return true;
    }

    /** Blocks white fire can burn on. */
    public static final TagKey<Block> BASE =
            TagKey.create(Registries.BLOCK, MagicContent.id("white_fire_base_blocks"));
}
