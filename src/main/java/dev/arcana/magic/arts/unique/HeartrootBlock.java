/*
 * A block entity block that serves as a redstone source and reports its own removal. Its signal
 * strength is read from the HeartrootBlockEntity at its position. Ticking is set up only on the
 * server, where it runs HeartrootBlockEntity.serverTick. When it is replaced by a different block,
 * HeartUnbound.removed is called with the position and the entity's owner.
 */
package dev.arcana.magic.arts.unique;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;

/**
 * The Heartroot: a bearer's heart in the ground. It gives the redstone signal its entity holds;
 * when it goes away, {@link HeartUnbound#removed} decides what that means for its bearer.
 */
public final class HeartrootBlock extends BaseEntityBlock {
    /**
     * Built by simpleCodec from the properties constructor.
     */
    public static final MapCodec<HeartrootBlock> CODEC = simpleCodec(HeartrootBlock::new);

    public HeartrootBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    /** Tough, faintly glowing, never dropped and never pushed. */
    static BlockBehaviour.Properties settings() {
        // Strength 6 to break and 1200 against explosions; the light level is 6 in every state.
        return BlockBehaviour.Properties.of()
                .mapColor(MapColor.COLOR_RED)
                .strength(6.0F, 1200.0F).noLootTable()
                .lightLevel(state -> 6)
                .sound(SoundType.ROOTED_DIRT)
                .pushReaction(PushReaction.BLOCK);
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new HeartrootBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // No ticker on the client, so serverTick runs only on the server; the helper also yields
        // none unless the type matches HEARTROOT_ENTITY.
        return level.isClientSide ? null : createTickerHelper(type, HeartUnboundContent.HEARTROOT_ENTITY,
                HeartrootBlockEntity::serverTick);
    }

    @Override
    protected boolean isSignalSource(BlockState state) {
        // Marking it a source makes neighbours ask getSignal for its power.
        return true;
    }

    @Override
    protected int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
        // A missing or foreign block entity gives no signal.
        return level.getBlockEntity(pos) instanceof HeartrootBlockEntity heart ? heart.signal : 0;
    }

    /**
     * The is check skips changes between states of this same block, so only a real removal or
     * replacement reports.
     */
    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
        // The owner is read while the entity still stands.
        if (!state.is(newState.getBlock()) && level instanceof ServerLevel server
                && level.getBlockEntity(pos) instanceof HeartrootBlockEntity heart) {
            HeartUnbound.removed(server, pos, heart.owner);
        }
        super.onRemove(state, level, pos, newState, moved);
    }
}
